/*
 * Windows x64 variant that inherits WindowsSupport unchanged.
 */
package org.pelviria.roastingintelligence.util.impl;

public class WindowsX64Support extends WindowsSupport {

}
