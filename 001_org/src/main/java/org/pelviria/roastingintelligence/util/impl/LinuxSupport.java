/*
 * Linux variant of OSSupport that overrides nothing, so it keeps all inherited behaviour.
 */
package org.pelviria.roastingintelligence.util.impl;

import org.pelviria.roastingintelligence.util.OSSupport;

public class LinuxSupport extends OSSupport {

}
