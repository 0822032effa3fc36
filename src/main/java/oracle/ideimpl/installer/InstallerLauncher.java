package oracle.ideimpl.installer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launcher program for the installer wizard.
 */
public final class InstallerLauncher {

  /**
   * Volatile because the shutdown hook reads this from its own thread; it is non-null only while
   * the child runs.
   */
  private volatile Process installerProcess;

  /**
   * Launch the installer wizard.
   * <p/>
   * Any arguments are passed as arguments to the installer.
   * <p/>
   * The following extra arguments are supported:
   * <ul>
   * <li><code>-norestart</code> - Run the installer directly in the same JVM instead of forking a new
   * installer process.
   * <li><code>-Xmx<size></code> - Fork the installer with the given memory size, default is
   * <code>-Xmx512m</code>.
   * <li><code>-verboserestart</code> - Print to stdout the command used to restart.
   * </ul>
   * @throws Exception if an error occurs
   */
  public static void main(final String[] args) throws Exception {
    // Exact match ignoring case; only the first occurrence is stripped, and any later copies reach
    // the wizard.
    final int index = getArg(args, "-norestart");
    if (index != -1) {
      launchWithoutRestart(removeArg(args, index));
    }
    else {
      launchWithRestart(args);
    }
  }

  private static int getArg(final String[] args, final String name) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  private static int findArg(final String[] args, final String name) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith(name)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The index must be valid; the result is one element shorter, with the order kept.
   */
  private static String[] removeArg(final String[] args, final int index) {
    final String[] tmp = new String[args.length - 1];
    System.arraycopy(args, 0, tmp, 0, index);
    System.arraycopy(args, index + 1, tmp, index, args.length - index - 1);
    return tmp;
  }

  private static void launchWithoutRestart(final String[] args) throws Exception {
    final Class<?> clazz = Class.forName("com.bea.plateng.wizard.WizardController");
    final Method main = clazz.getMethod("main", String[].class);
    // A null receiver is needed because main is static.
    main.invoke(null, new Object[] { args });
  }

  private static void launchWithRestart(final String[] args) throws Exception {
    new InstallerLauncher().launch(args);
  }

  private void launch(String[] args) throws Exception {
    String[] cmdArray;
    int exitValue = -1;

    // Extract any JVM options to use
    String heapSize;
    // Prefix match, so "-Xmx1g" is found and used as given. Only the first match is removed and
    // the check is case-sensitive.
    int index = findArg(args, "-Xmx");
    if (index == -1) {
      heapSize = "-Xmx512m";
    }
    else {
      heapSize = args[index];
      args = removeArg(args, index);
    }

    // Support dumping the restart command
    final boolean verbose;
    index = getArg(args, "-verboserestart");
    if (index == -1) {
      verbose = false;
    }
    else {
      verbose = true;
      args = removeArg(args, index);
    }

    final String javaHome = System.getProperty("java.home");
    final File binDir = new File(javaHome, "bin");
    final File javaExecutable = new File(binDir, "java");

    final String classpath = System.getProperty("java.class.path");
    final String osName = System.getProperty("os.name");
    boolean isMac = osName.toLowerCase().startsWith("mac os");

    final List<String> command = new ArrayList<String>();
    if (isMac)
        // On Mac the OS name is forced to unix and space detection is turned off
        command.addAll(Arrays.asList(
            javaExecutable.getPath(), 
            heapSize,
            "-Dos.name=unix",
            "-Dspace.detection=false",
            "-classpath", classpath,
            "com.bea.plateng.wizard.WizardController"));
    else {
        command.add(javaExecutable.getPath());
        // pass the current OS name through to the child process
        command.add("-Dos.name=" + osName);
        
        // if this property is set, the child process should have it too
        String spaceDetection = System.getProperty("space.detection");
        // Forwarded only when set in this JVM.
        if (spaceDetection != null) 
        {
            command.add("-Dspace.detection=" + spaceDetection);
        }
        command.addAll(Arrays.asList(
                heapSize,
                "-classpath", classpath,
                "com.bea.plateng.wizard.WizardController"));
    }

    // Added after the main class, so they go to the wizard, not to the JVM.
    if (args.length > 0) {
      command.addAll(Arrays.asList(args));
    }
    cmdArray = command.toArray(new String[command.size()]);

    // Dump the command if verbose
    if (verbose) {
      final StringBuilder buff = new StringBuilder();
      for (int i = 0; i < cmdArray.length; i++) {
        buff.append(cmdArray[i]);
        if (i < cmdArray.length - 1) {
          buff.append(" ");
        }
      }
      System.out.println(buff.toString());
    }

    // Start the installer and pipe its output to ours
    installerProcess = Runtime.getRuntime().exec(cmdArray);
    final StreamHandler outStreamHandler = new StreamHandler(installerProcess.getInputStream(), System.out);
    final StreamHandler errStreamHandler = new StreamHandler(installerProcess.getErrorStream(), System.err);
    final ShutdownHook shutdownHook = new ShutdownHook();

    try {
      // If the launcher is killed or exits while waiting, the hook destroys the child so it is not
      // left running.
      Runtime.getRuntime().addShutdownHook(shutdownHook);

      final Thread outStreamThread = new Thread(outStreamHandler);
      // Daemon, so a copier stuck in read cannot keep the launcher JVM alive.
      outStreamThread.setDaemon(true);
      outStreamThread.start();

      final Thread errStreamThread = new Thread(errStreamHandler);
      errStreamThread.setDaemon(true);
      errStreamThread.start();

      exitValue = installerProcess.waitFor();

      // The copiers get a bounded wait to pass on what the child wrote before it exited; one still
      // blocked in read after that (a pipe held open elsewhere) stops writing after its next read
      // instead of echoing late output.
      outStreamThread.join(2000);
      errStreamThread.join(2000);
      outStreamHandler.finish();
      errStreamHandler.finish();

      close(installerProcess.getInputStream());
      close(installerProcess.getErrorStream());
    }
    catch (final InterruptedException e) {
      installerProcess.destroy();
    }
    catch (final ThreadDeath t) {
      installerProcess.destroy();
    }
    finally {
      // Cleared first so a hook that runs after this point does not destroy a process that has
      // already ended.
      installerProcess = null;

      try {
        // Throws IllegalStateException if the JVM is already shutting down, which is ignored here.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
      }
      catch (final IllegalStateException ignore) {}
    }

    // The child's nonzero exit code becomes ours. If the wait was interrupted, exitValue stays -1
    // and we exit with -1.
    if (exitValue != 0) {
      System.exit(exitValue);
    }
  }

  private static void close(final Closeable c) {
    try {
      c.close();
    }
    catch (final IOException ignore) {}
  }

  private static final class StreamHandler implements Runnable {

    private final InputStream in;
    private final OutputStream out;
    private volatile boolean finished;

    public StreamHandler(final InputStream in, final OutputStream out) {
      this.in = in;
      this.out = out;
    }

    public void run() {
      final byte[] buffer = new byte[256];

      try {
        int read;
        // Stops on end of stream and also on a zero-byte read. Stream errors end the copy
        // silently.
        while ((read = in.read(buffer)) > 0) {
          if (!finished) {
            out.write(buffer, 0, read);
          }
          else {
            break;
          }
        }
        out.flush();
      }
      catch (final IOException ignore) {}
    }

    public void finish() {
      finished = true;
    }
  } // class StreamHandler

  private final class ShutdownHook
    extends Thread
  {
    public void run() {
      if (installerProcess != null) {
        installerProcess.destroy();
      }
    }
  }
}
