/*
 * Plain bean holding only a full name, which stays null until setFullName.
 */
package org.pelviria.roastingintelligence.model;

/**
 * A user of the server.
 */
public class User {

    private String _fullName;

    public String getFullName() {
        return _fullName;
    }

    public void setFullName(String fullName) {
        _fullName = fullName;
    }
}
