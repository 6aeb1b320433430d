/*
 * Adds nothing to UnkownOSSupport; setup, handlers and script come from it.
 */
package org.pelviria.roastingintelligence.util.impl;

public class WindowsX86Support extends UnkownOSSupport {
}
