package com.velrator.platform.cli;

import org.eclipse.equinox.app.IApplication;

/**
 * A CLI command published as an OSGi service. The application finds it by its command property and
 * holds the service only for the length of one call.
 */
public interface ICliCommandHandler {

  /**
   * Exit code returned if there are more command args than expected.
   * Example is passing more arguments to the help command than it expects
   */
  public static final int EXIT_TOO_MANY_ARGS = -10;
  /**
   * Same value as IApplication.EXIT_OK, so a handler may return either.
   */
  public static final int EXIT_OK = IApplication.EXIT_OK;

  /**
   * Executes the command
   *
   * @param console Wrapper for the eclipse system console
   * @param args    Arguments passed to the command
   * @return Return code to be performed by application. Can either be
   *         IApplication.EXIT_OK / ICliCommandHandler.EXIT_OK to exit normally,
   *         ICliCommandHandler.EXIT_TOO_MANY_ARGS to exit after command received
   *         too many arguments, or any other integer for application to return exit
   *         code.
   */
  public abstract int execute(ISystemConsoleWrapper console, String args[]);

  /**
   * Prints the commands help
   */
  public abstract void printHelp(ISystemConsoleWrapper console);
}
