package com.velrator.platform.cli.internal;

import com.velrator.platform.cli.ICliCommandHandler;
import com.velrator.platform.cli.ISystemConsoleWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class CliApplication implements IApplication {

  private boolean fHasWorkspace = false;

  private ISystemConsoleWrapper fConsole;
  private static final String OUTPUT_FORMAT_SLF4J = "slf4j";
  private static final String PROPERTY_CLI_OUTPUT = "com.velrator.cli.output";


  private static final String PROP_CLI_COMMAND = "command";

  private static final String PROP_CLI_SUBCOMMAND = "subcommand";

  private static final String PROP_CLI_NEEDS_WORKSPACE = "needsWorkspace";

  public CliApplication() {
  }

  @Override
  public Object start(IApplicationContext context) throws Exception {

    fConsole = createConsoleWrapper();

    // This will always be set as the platform automatically passes this to the application
    String[] args = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
    
    // Tells the platform the application is up before any command runs.
    context.applicationRunning();

    // Computed once, before dispatch; callServiceExecute checks this flag rather than the location
    // itself.
    fHasWorkspace = hasWorkspace();
    Map<String, ArrayList<ServiceReference<ICliCommandHandler>>> commandMap = getAllCommandServiceReferences();

    // No arguments prints the command list and still exits with EXIT_OK.
    if(args.length < 1) {
      printHelp(commandMap);
    }
    else if(args.length > 1 && isHelpArg(args[0])) {
      if(commandMap.containsKey(args[1])) {
        printHelp(commandMap.get(args[1]), Arrays.copyOfRange(args, 1, args.length));
      }
      else {
        printf("Unknown command %s%n", args[1]);
        printHelp(commandMap);
      }
    }
    else if(isHelpArg(args[0])) {
      printHelp(commandMap);
    }
    else if(commandMap.containsKey(args[0])) {
      // Full args are passed on; executeCommand strips the command and subcommand itself.
      return executeCommand(commandMap.get(args[0]), args);
    }
    else {
      printf("Unknown command %s%n", args[0]);
      printHelp(commandMap);
    }

    // Help output and unknown commands both end here with EXIT_OK, not an error code.
    return IApplication.EXIT_OK;
  }

  /**
   * Creates an implementation of {@link ISystemConsoleWrapper} for the platform
   * that we should be running on. This is here in case we dont have access to
   * the System console. For example in unit tests
   */
  protected ISystemConsoleWrapper createConsoleWrapper() {
    // Only the exact value "slf4j" selects the logger; an unset or other value writes to the
    // standard streams.
    if(OUTPUT_FORMAT_SLF4J.equals(System.getProperty(PROPERTY_CLI_OUTPUT))) {
      return new Slf4jConsoleWriter();
    }
    else {
      return new SystemConsoleWriter();
    }

  }

  /**
   * True only when an instance location is set and its lock is acquired, so a true result means
   * this process now holds the workspace lock.
   */
  protected boolean hasWorkspace() {
    // Check if workspace is set
    Location instanceLoc = Platform.getInstanceLocation();
    if((instanceLoc != null) && instanceLoc.isSet()) {
      // Check that we can lock the workspace
      try {
        // lock() returns false when another process holds the workspace; an IOException means it
        // could not be locked at all.
        if(instanceLoc.lock()) {
          return true;
        }
        else {
          errorln("Workspace already in use");
          return false;
        }
      }
      catch(IOException ex) {
        errorln("Failed to lock workspace. Workspace may be read only.");
        return false;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Matching is exact and case-sensitive.
   */
  private boolean isHelpArg(String arg) {
    switch(arg) {
      case "help":
      case "-h":
      case "-help":
      case "--help":
        return true;
    }
    return false;
  }

  private void printHelp(Map<String, ArrayList<ServiceReference<ICliCommandHandler>>> serviceMap) {
    println("Commands:");
    // Commands appear in map iteration order, which is not sorted.
    serviceMap.forEach((k, v) -> println("  " + k));
    printf("%nRun 'help <command>' for help for each command%n");
  }

  private void printSubCommandsHelp(String parentCommand, ArrayList<ServiceReference<ICliCommandHandler>> services) {
    printf("Commands of %s:%n", parentCommand);
    // Handlers without a subcommand property are left out of the listing.
    services.stream().filter((sr) -> sr.getProperty(PROP_CLI_SUBCOMMAND) != null).forEach((sr) -> println(" - " + sr.getProperty(PROP_CLI_SUBCOMMAND)));
    printf("%nRun 'help %s <command>' for help for each command%n", parentCommand);
  }

  /**
   * Returns the handler's exit code when one runs. It returns -1 when a listing is printed
   * instead. A lone handler that has a subcommand is never run from here.
   */
  private int executeCommand(ArrayList<ServiceReference<ICliCommandHandler>> commands, String[] args) {

    String command = args[0];

    // If found just one command service with command property and no subcommand property we just run it
    if((commands.size() == 1) && (commands.getFirst().getProperty(PROP_CLI_SUBCOMMAND) == null)) {
      return callServiceExecute(commands.getFirst(), Arrays.copyOfRange(args, 1, args.length));
    }
    // Else we found only one command but with a subcommand property
    else if((commands.size() == 1) && (commands.getFirst().getProperty(PROP_CLI_SUBCOMMAND) != null)) {
      printSubCommandsHelp(command, commands);
    }
    // Else we have 2 or more services with that command but different subcommand
    else if(commands.size() > 1) {
      // If we dont receive a subcommand or received help flag
      if((args.length < 2) || isHelpArg(args[1])) {
        printSubCommandsHelp(command, commands);
      }
      // Else we check if we have the subcommand
      else {
        String subcommand = args[1];
        // If two handlers declare the same subcommand, the first one in registry order wins.
        Optional<ServiceReference<ICliCommandHandler>> subcommandSr = commands.stream().filter((sr) -> subcommand.equals(sr.getProperty(PROP_CLI_SUBCOMMAND))).findFirst();
        if(subcommandSr.isPresent()) {
          // Drops the command and subcommand, so ["db","init","x"] reaches the handler as ["x"].
          return callServiceExecute(subcommandSr.get(), Arrays.copyOfRange(args, 2, args.length));
        }
        else {
          printSubCommandsHelp(command, commands);
        }

      }
    }

    return -1;
  }

  private int callServiceExecute(ServiceReference<ICliCommandHandler> command, String[] args) {
    // If the command requires a workspace, check we have one
    if(command.getProperty(PROP_CLI_NEEDS_WORKSPACE) instanceof Boolean needsWorkspace) {
      if(needsWorkspace && (!fHasWorkspace)) {
        println("Command requires a workspace. Re-run passing -data <workspace>");
        return -1;
      }
    }

    // The service is fetched for this one call and released once execute returns.
    ICliCommandHandler service = FrameworkUtil.getBundle(this.getClass()).getBundleContext().getService(command);
    int retVal = service.execute(fConsole, args);
    FrameworkUtil.getBundle(this.getClass()).getBundleContext().ungetService(command);
    return retVal;
  }

  /**
   * Same selection rules as executeCommand, but it prints help instead of running anything;
   * args[0] must be the command.
   */
  private void printHelp(ArrayList<ServiceReference<ICliCommandHandler>> commands, String[] args) {

    String command = args[0];

    // If found just one command service with command property and no subcommand property we print its help
    if((commands.size() == 1) && (commands.getFirst().getProperty(PROP_CLI_SUBCOMMAND) == null)) {
      callServiceHelp(commands.getFirst());
    }
    // Else we found only one command but with a subcommand property
    else if((commands.size() == 1) && (commands.getFirst().getProperty(PROP_CLI_SUBCOMMAND) != null)) {
      printSubCommandsHelp(command, commands);
    }
    // Else we have 2 or more services with that command but different subcommand
    else if(commands.size() > 1) {
      // If we dont receive a subcommand or received help flag
      if((args.length < 2) || isHelpArg(args[1])) {
        printSubCommandsHelp(command, commands);
      }
      // Else we check if we have the subcommand
      else {
        String subcommand = args[1];
        Optional<ServiceReference<ICliCommandHandler>> subcommandSr = commands.stream().filter((sr) -> subcommand.equals(sr.getProperty(PROP_CLI_SUBCOMMAND))).findFirst();
        if(subcommandSr.isPresent()) {
          callServiceHelp(subcommandSr.get());
        }
        else {
          printSubCommandsHelp(command, commands);
        }
      }
    }
  }

  private void callServiceHelp(ServiceReference<ICliCommandHandler> command) {
    ICliCommandHandler service = FrameworkUtil.getBundle(this.getClass()).getBundleContext().getService(command);
    service.printHelp(fConsole);
    FrameworkUtil.getBundle(this.getClass()).getBundleContext().ungetService(command);
  }

  private Map<String, ArrayList<ServiceReference<ICliCommandHandler>>> getAllCommandServiceReferences() {
    try {
      // The filter keeps only handlers that carry a command property, so the toString below never
      // sees a missing value.
      Collection<ServiceReference<ICliCommandHandler>> services = FrameworkUtil.getBundle(this.getClass()).getBundleContext().getServiceReferences(ICliCommandHandler.class, "(command=*)");

      // Since it is allowed to have multiple services with the same command service property, we must take that into account
      return services.stream().collect(Collectors.toMap((sr) -> sr.getProperty(PROP_CLI_COMMAND).toString(),
          (sr) -> new ArrayList<ServiceReference<ICliCommandHandler>>(List.of(sr)),
          (existing, replacement) -> {
            // Each value starts as a fresh ArrayList, because List.of alone would be immutable, so
            // duplicates can be appended here.
            existing.addAll(replacement);
            return existing;
          }));
    }
    catch(InvalidSyntaxException ex) {
      ILog.of(getClass()).error("Error getting commands", ex);
    }
    // On failure every command is reported as unknown, and help lists none.
    return Map.of();
  }

  @Override
  public void stop() {
    println("Stop called!");
  }

  private void println(String message) {
    fConsole.println(message);
  }

  private void printf(String format, Object... args) {
    fConsole.printf(format, args);
  }

  private void errorln(String message) {
    fConsole.println(message);
  }

}
