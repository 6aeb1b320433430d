/*
 * Chooses one platform-specific subclass when the class is initialized, from the running OS and,
 * on Windows, from the JVM architecture or the ProgramW6432 variable; get() then returns that one
 * shared instance. The base class is the fallback for other systems, with empty setup hooks and no
 * touch keyboard.
 */
package org.pelviria.roastingintelligence.util;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.util.impl.LinuxSupport;
import org.pelviria.roastingintelligence.util.impl.MacSupport;
import org.pelviria.roastingintelligence.util.impl.WindowsX64Support;
import org.pelviria.roastingintelligence.util.impl.WindowsX86Support;

public class OSSupport {

  private static OSSupport INSTANCE;

  static {
    String arch = System.getProperty("os.arch");

    if (SystemUtils.IS_OS_LINUX) {
      INSTANCE = new LinuxSupport();
    } else if (SystemUtils.IS_OS_WINDOWS) {
      // A 32-bit JVM on 64-bit Windows reports an arch without "64", but ProgramW6432 is still
      // defined there, so it gets the x64 support.
      if (arch.contains("64") || System.getenv("ProgramW6432") != null) {
        INSTANCE = new WindowsX64Support();
      } else {
        INSTANCE = new WindowsX86Support();
      }
    } else if (SystemUtils.IS_OS_MAC) {
      INSTANCE = new MacSupport();
    } else {
      INSTANCE = new OSSupport();
    }
  }

  public static OSSupport get() {
    return INSTANCE;
  }

  public void setup() {
  }

  public void setupHandlers(ApplicationController controller) {
  }

  public boolean isTouchKeyboardAvailable() {
    return false;
  }

  public void showTouchKeyboard() {
    // Reached only if callers skip isTouchKeyboardAvailable(), which returns false here.
    throw new UnsupportedOperationException();
  }
}
