package com.velrator.platform.cli.sample;

import com.velrator.platform.cli.ICliCommandHandler;
import com.velrator.platform.cli.ISystemConsoleWrapper;
import com.velrator.platform.cli.annotations.CliSubcommandHandlerConfig;

import org.osgi.service.component.annotations.Component;

/**
 * Test fixture, contributed from the test bundle: prints the arguments it received and returns
 * {@link #EXIT_ECHO}, so that the exit code of a subcommand is seen.
 */
@Component(service = ICliCommandHandler.class)
@CliSubcommandHandlerConfig(command = "sample", subcommand = "echo", description = "Prints its arguments", needsWorkspace = false)
public class EchoCommand implements ICliCommandHandler {

  /**
   * Differs from 0 and from 255, so the test can tell this handler's return value apart from the
   * dispatcher's own exit codes.
   */
  public static final int EXIT_ECHO = 42;

  @Override
  public int execute(ISystemConsoleWrapper console, String[] args) {
    // Receives only the arguments after "echo"; "sample echo a b" prints "echo: a b".
    console.println("echo: " + String.join(" ", args));
    return EXIT_ECHO;
  }

  @Override
  public void printHelp(ISystemConsoleWrapper console) {
    console.println("Prints its arguments");
  }
}
