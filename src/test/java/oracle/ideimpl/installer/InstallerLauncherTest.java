/*
 * Runs the launcher class in a java process of its own and checks what the wizard's main class
 * prints back: one line with os.name, space.detection and the maximum heap, then each argument it
 * received. Each test calls java(...), which overwrites the shared fields exitValue, out and err,
 * so every assertion checks the java call just before it.
 */
package oracle.ideimpl.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Starts the launcher as its users do, in a java process of its own, with the wizard stand-in
 * from stubs/ on the classpath.
 */
public final class InstallerLauncherTest {

  /**
   * Built from java.home so the child runs the same JRE as the tests; the verbose test also
   * expects the launcher to print this exact path.
   */
  private static final String JAVA = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
  /**
   * Relative paths, so the tests must run from the project root; target/test-classes supplies the
   * wizard class.
   */
  private static final String CLASSPATH = "target/classes" + File.pathSeparator + "target/test-classes";
  private static final String LAUNCHER = "oracle.ideimpl.installer.InstallerLauncher";
  private static final String OS_NAME = System.getProperty("os.name");

  private int exitValue;
  private String out;
  private String err;

  /** Runs java with the given arguments, keeping its exit value, stdout and stderr. */
  private void java(final String... args) throws Exception {
    final List<String> command = new ArrayList<String>();
    command.add(JAVA);
    command.addAll(Arrays.asList(args));
    // Output goes to temp files rather than pipes, so the child cannot block on a full pipe buffer
    // while waitFor runs.
    final File outFile = File.createTempFile("launcher", ".out");
    final File errFile = File.createTempFile("launcher", ".err");
    try {
      exitValue = new ProcessBuilder(command).redirectOutput(outFile).redirectError(errFile).start().waitFor();
      out = new String(Files.readAllBytes(outFile.toPath()));
      err = new String(Files.readAllBytes(errFile.toPath()));
    }
    finally {
      // Deleted in finally, even when start or reading fails.
      outFile.delete();
      errFile.delete();
    }
  }

  private void assertOutput(final String... lines) {
    assertEquals(err, 0, exitValue);
    // \R matches any line break, so Windows output also splits correctly, and split drops the
    // trailing empty string left by the final newline.
    assertEquals(Arrays.asList(lines), Arrays.asList(out.split("\\R")));
  }

  @Test
  public void forksTheWizardWithDefaultHeapAndArguments() throws Exception {
    java("-cp", CLASSPATH, LAUNCHER, "a", "b");
    assertOutput("os.name=" + OS_NAME + " space.detection=null heap=512m", "a", "b");
  }

  @Test
  public void heapOptionSetsTheWizardHeapAndIsNotPassedOn() throws Exception {
    java("-cp", CLASSPATH, LAUNCHER, "-Xmx64m", "a");
    assertOutput("os.name=" + OS_NAME + " space.detection=null heap=64m", "a");
  }

  @Test
  public void verboseRestartPrintsTheCommandFirst() throws Exception {
    java("-cp", CLASSPATH, LAUNCHER, "-verboserestart", "a");
    assertOutput(JAVA + " -Dos.name=" + OS_NAME + " -Xmx512m -classpath " + CLASSPATH
        + " com.bea.plateng.wizard.WizardController a",
        "os.name=" + OS_NAME + " space.detection=null heap=512m", "a");
  }

  @Test
  public void noRestartRunsTheWizardInTheLauncherJvm() throws Exception {
    // The first -NoRestart is removed whatever its case, while the later -norestart is passed on;
    // heap=100m shows the wizard ran in this JVM.
    java("-Xmx100m", "-cp", CLASSPATH, LAUNCHER, "-NoRestart", "a", "-norestart");
    assertOutput("os.name=" + OS_NAME + " space.detection=null heap=100m", "a", "-norestart");
  }

  @Test
  public void osSettingsReachTheWizard() throws Exception {
    java("-Dspace.detection=true", "-cp", CLASSPATH, LAUNCHER);
    assertOutput("os.name=" + OS_NAME + " space.detection=true heap=512m");

    java("-Dos.name=Mac OS X", "-cp", CLASSPATH, LAUNCHER);
    // With os.name set to Mac OS X, the wizard is expected to see os.name=unix and
    // space.detection=false.
    assertOutput("os.name=unix space.detection=false heap=512m");
  }

  @Test
  public void wizardFailuresReachTheLauncherUser() throws Exception {
    // The child JVM refuses a heap option without a size; what it prints before exiting is kept.
    java("-cp", CLASSPATH, LAUNCHER, "-Xmx", "a");
    assertEquals(1, exitValue);
    assertTrue(err, err.contains("Invalid maximum heap size"));

    // Only target/classes is on the classpath here, so the wizard class cannot be loaded in the
    // launcher JVM.
    java("-cp", "target/classes", LAUNCHER, "-norestart");
    assertNotEquals(0, exitValue);
    assertTrue(err, err.contains("ClassNotFoundException"));
  }
}
