package com.pelviria.roastingintelligence.system;

/**
 * Services of the installation the application runs in.
 */
public interface SystemSupport {

    void restart();
}
