/*
 * Runs the built program as a separate process through ./cli and checks what it prints and the
 * exit code it returns. addTestBundle runs once before the tests and writes a copy of the
 * runtime's config.ini with the test bundle added. Every call to cli then points the launcher at
 * that copy with -configuration, and the copy must exist before the first call. Each run writes
 * its stdout and stderr to temporary files and waits up to 60 seconds. A Run record then holds the
 * exit code and both texts, and the assertions check them.
 */
package com.velrator.platform.cli;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velrator.platform.cli.sample.EchoCommand;

import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does, with ./cli on the runtime that `mvn package` laid out, and the
 * test bundle (target/test-classes, which contributes the "sample" command) added to its bundles.
 */
class CliIT {

  /**
   * Directory passed to -configuration on every run. addTestBundle fills it, so
   * target/runtime/configuration/config.ini itself is never rewritten.
   */
  private static final Path CONFIGURATION = Path.of("target/test-configuration");

  /** -1 as the shell sees it. */
  private static final int EXIT_FAILED = 255;

  /** Holds what each run printed; JUnit deletes it after the tests. */
  @TempDir
  static Path outputs;

  /**
   * Exit code and full stdout and stderr of one process, read only after it has exited.
   */
  record Run(int exitCode, String out, String err) {
  }

  @BeforeAll
  static void addTestBundle() throws Exception {
    Properties config = new Properties();
    // The file is loaded as Properties, so only osgi.bundles changes and every other key is stored
    // back with the value it was read with.
    try(Reader in = Files.newBufferedReader(Path.of("target/runtime/configuration/config.ini"))) {
      config.load(in);
    }
    // With the Equinox reference: prefix the directory is used where it lies, and @start starts
    // the bundle so its @Component handlers, such as EchoCommand and WhereCommand, are registered.
    String testBundle = "reference:file:" + Path.of("target/test-classes").toAbsolutePath() + "@start";
    config.setProperty("osgi.bundles", config.getProperty("osgi.bundles") + "," + testBundle);
    Files.createDirectories(CONFIGURATION);
    try(Writer out = Files.newBufferedWriter(CONFIGURATION.resolve("config.ini"))) {
      config.store(out, null);
    }
  }

  static Run cli(Map<String, String> environment, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("./cli", "-configuration", CONFIGURATION.toAbsolutePath().toString()));
    command.addAll(List.of(args));
    // Redirecting to files rather than pipes means a child that prints a lot cannot stall on a
    // full pipe while waitFor blocks.
    Path out = Files.createTempFile(outputs, "cli", ".out");
    Path err = Files.createTempFile(outputs, "cli", ".err");
    ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile());
    // Makes ./cli use the JVM running the test. The caller's entries are put afterwards, so they
    // win over this and over inherited variables.
    builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
    builder.environment().putAll(environment);
    Process process = builder.start();
    // On timeout waitFor returns false and the test fails here, before exitValue, which throws
    // while the process is still running.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "./cli did not return by itself");
    return new Run(process.exitValue(), Files.readString(out), Files.readString(err));
  }

  static Run cli(String... args) throws Exception {
    return cli(Map.of(), args);
  }

  /**
   * Checks only that the header and two entries are present, not their order. Finding "sample"
   * proves the test bundle was loaded.
   */
  static void assertListsCommands(Run run) {
    assertAll(() -> assertTrue(run.out().contains("Commands:\n"), run.out()),
        () -> assertTrue(run.out().contains("  version\n"), run.out()),
        () -> assertTrue(run.out().contains("  sample\n"), run.out()));
  }

  @Test
  void listsTheCommandsWithoutArgumentsAndForEachHelpFlag() throws Exception {
    // Five argument sets are tried: none, help, -h, -help and --help. Each must print the list
    // first and exit with 0.
    for(String[] args : List.of(new String[0], new String[] {"help"}, new String[] {"-h"}, new String[] {"-help"}, new String[] {"--help"})) {
      Run run = cli(args);
      assertTrue(run.out().startsWith("Commands:\n"), run.out());
      assertListsCommands(run);
      assertEquals(0, run.exitCode());
    }
  }

  @Test
  void helpOfACommandOrAnUnknownOne() throws Exception {
    Run run = cli("help", "version");
    assertTrue(run.out().contains("Prints version information of this program."), run.out());
    assertFalse(run.out().contains("Commands:"), run.out());

    run = cli("help", "nope");
    assertTrue(run.out().startsWith("Unknown command nope\n"), run.out());
    assertListsCommands(run);
  }

  @Test
  void runsACommandOrRefusesAnUnknownOne() throws Exception {
    Run run = cli("version");
    // Plain version output must leave out the bundle list that --detailed adds.
    assertAll(() -> assertEquals(0, run.exitCode()),
        () -> assertTrue(run.out().startsWith("com.velrator.platform.cli\nVersion: 1.0.0\n"), run.out()),
        () -> assertTrue(run.out().contains("\nJava: "), run.out()),
        () -> assertTrue(run.out().contains("\nOS: "), run.out()),
        () -> assertFalse(run.out().contains("bundles installed"), run.out()));

    Run unknown = cli("nope");
    assertTrue(unknown.out().startsWith("Unknown command nope\n"), unknown.out());
    assertListsCommands(unknown);
  }

  @Test
  void detailedVersionListsTheInstalledBundles() throws Exception {
    Run run = cli("version", "--detailed");
    assertEquals(0, run.exitCode());
    assertTrue(run.out().contains(" bundles installed:\n"), run.out());
    assertTrue(run.out().contains(" - com.velrator.platform.cli (1.0.0)\n"), run.out());
    assertTrue(run.out().contains(" - org.eclipse.osgi ("), run.out());
  }

  @Test
  void dispatchesSubcommandsAndExplainsThem() throws Exception {
    Run run = cli("sample", "echo", "a", "b");
    assertEquals("echo: a b\n", run.out());
    // The 42 returned by EchoCommand.execute reaches the shell unchanged as the process exit code.
    assertEquals(EchoCommand.EXIT_ECHO, run.exitCode());

    // Both a missing and an unknown subcommand list the subcommands of sample and end with -1,
    // seen as 255.
    for(String[] args : List.of(new String[] {"sample"}, new String[] {"sample", "nope"})) {
      Run list = cli(args);
      assertTrue(list.out().startsWith("Commands of sample:\n"), list.out());
      assertTrue(list.out().contains(" - echo\n") && list.out().contains(" - where\n"), list.out());
      assertEquals(EXIT_FAILED, list.exitCode());
    }

    assertEquals("Prints its arguments\n", cli("help", "sample", "echo").out());
  }

  @Test
  void runsACommandThatNeedsAWorkspaceOnlyWithOneThatCanBeLocked(@TempDir Path workspace) throws Exception {
    Run run = cli("sample", "where");
    assertTrue(run.out().contains("Command requires a workspace. Re-run passing -data <workspace>"), run.out());
    assertEquals(EXIT_FAILED, run.exitCode());

    run = cli("-data", workspace.toString(), "sample", "where");
    assertEquals("workspace: " + workspace.toUri().toString().replace("file:///", "file:/") + "\n", run.out());
    assertEquals(0, run.exitCode());

    // The run before this one created .metadata/.lock. Opening it with WRITE and no CREATE depends
    // on that. Holding the lock from the test JVM makes the next run report the workspace as in
    // use.
    try(FileChannel channel = FileChannel.open(workspace.resolve(".metadata/.lock"), StandardOpenOption.WRITE);
        FileLock lock = channel.lock()) {
      Run locked = cli("-data", workspace.toString(), "sample", "where");
      assertTrue(locked.out().contains("Workspace already in use"), locked.out());
      assertFalse(locked.out().contains("workspace: "), locked.out());
      assertEquals(EXIT_FAILED, locked.exitCode());
    }
  }

  @Test
  void writesThroughSlf4jWhenAsked() throws Exception {
    // The child JVM reads JAVA_TOOL_OPTIONS at start, which sets the property without changing the
    // arguments of ./cli. The command list then goes to stderr at INFO level instead of stdout.
    Run run = cli(Map.of("JAVA_TOOL_OPTIONS", "-Dcom.velrator.cli.output=slf4j"));
    assertFalse(run.out().contains("Commands:"), run.out());
    assertTrue(run.err().contains(" INFO ") && run.err().contains("Commands:"), run.err());
  }
}
