/*
 * A sample subcommand registered as an OSGi component and marked as needing a workspace. It prints
 * the workspace URL, and CliIT uses it to check the -data requirement and the workspace lock.
 */
package com.velrator.platform.cli.sample;

import com.velrator.platform.cli.ICliCommandHandler;
import com.velrator.platform.cli.ISystemConsoleWrapper;
import com.velrator.platform.cli.annotations.CliSubcommandHandlerConfig;

import org.eclipse.core.runtime.Platform;
import org.osgi.service.component.annotations.Component;

/**
 * Test fixture, contributed from the test bundle: a subcommand that needs a workspace and prints it.
 */
@Component(service = ICliCommandHandler.class)
@CliSubcommandHandlerConfig(command = "sample", subcommand = "where", description = "Prints the workspace", needsWorkspace = true)
public class WhereCommand implements ICliCommandHandler {

  @Override
  public int execute(ISystemConsoleWrapper console, String[] args) {
    // The instance location is the workspace given with -data, and its URL is printed as it is.
    console.println("workspace: " + Platform.getInstanceLocation().getURL());
    return EXIT_OK;
  }

  @Override
  public void printHelp(ISystemConsoleWrapper console) {
    console.println("Prints the workspace");
  }
}
