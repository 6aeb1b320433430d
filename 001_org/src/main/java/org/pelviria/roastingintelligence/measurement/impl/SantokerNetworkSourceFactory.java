package org.pelviria.roastingintelligence.measurement.impl;

/**
 * Santoker roaster whose data link reaches the computer over the network. The link must show up as
 * a serial port (a virtual COM port or pseudo terminal of the network bridge), which is read by
 * the same source as the Bluetooth variant.
 */
public class SantokerNetworkSourceFactory extends SantokerSourceFactory {
}
