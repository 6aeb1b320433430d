/*
 * Windows x86 variant that inherits WindowsSupport unchanged.
 */
package org.pelviria.roastingintelligence.util.impl;

public class WindowsX86Support extends WindowsSupport {

}
