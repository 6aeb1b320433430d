package org.pelviria.roastingintelligence.model;

/**
 * A group (account) of the server, addressed by its code.
 */
public class Group {

    private String _code;

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        _code = code;
    }
}
