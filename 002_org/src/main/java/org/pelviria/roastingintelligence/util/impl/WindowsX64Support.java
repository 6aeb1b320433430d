/*
 * Inherits every behaviour of UnkownOSSupport unchanged, including the startup script.
 */
package org.pelviria.roastingintelligence.util.impl;

public class WindowsX64Support extends UnkownOSSupport {

}
