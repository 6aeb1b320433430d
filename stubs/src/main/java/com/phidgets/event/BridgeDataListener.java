/*
 * Stand-in for the vendor library Phidget21 (com.phidgets), which no package registry serves.
 * Not the vendor's code: it only carries the members this project calls.
 */
package com.phidgets.event;

public interface BridgeDataListener {
    void bridgeData(BridgeDataEvent ae);
}
