/*
 * Stand-in for the vendor library Phidget22 (com.phidget22), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidget22;

public enum RTDWireSetup {
    WIRES_2, WIRES_3, WIRES_4
}
