// Stand-in for the installer wizard, which is not available here: it installs nothing and only
// prints what the launcher handed on.
package com.bea.plateng.wizard;

public final class WizardController {

  /**
   * Print the system properties <code>os.name</code> and <code>space.detection</code> and the
   * maximum heap in MB on one line, then each argument on a line of its own. Returns normally, as
   * with <code>-norestart</code> this runs in the launcher's own JVM.
   */
  public static void main(final String[] args) {
    System.out.println("os.name=" + System.getProperty("os.name")
        + " space.detection=" + System.getProperty("space.detection")
        + " heap=" + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "m");
    for (int i = 0; i < args.length; i++) {
      System.out.println(args[i]);
    }
  }
}
