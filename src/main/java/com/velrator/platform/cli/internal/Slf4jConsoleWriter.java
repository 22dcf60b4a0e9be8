/*
 * Sends console output to an SLF4J logger, with normal messages at info level and errors at error
 * level, while input is still read from standard input. The CLI application chooses this writer
 * when the output system property is set to slf4j.
 */
package com.velrator.platform.cli.internal;

import com.velrator.platform.cli.ISystemConsoleWrapper;

import java.io.IOException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Slf4jConsoleWriter implements ISystemConsoleWrapper {

  private static Logger logger = LoggerFactory.getLogger(Slf4jConsoleWriter.class);

  private Scanner fSysInScanner = new Scanner(System.in);

  @Override
  public void println(String message) {
    logger.info(message);
  }

  @Override
  public void printf(String format, Object... args) {
    // The text is formatted before logging because it goes to the logger as one finished string
    // rather than as logger placeholders.
    logger.info(String.format(format, args));
  }

  @Override
  public void errorln(String message) {
    logger.error(message);
  }

  @Override
  public void errorf(String format, Object... args) {
    logger.error(String.format(format, args));
  }

  @Override
  public String nextLine() {
    return fSysInScanner.nextLine();
  }

  @Override
  public String next() {
    return fSysInScanner.next();
  }

  @Override
  public boolean hasNext() {
    try {
      // Does not block: it returns true only if System.in has bytes available right now, and an
      // IOException counts as no input.
      return System.in.available() > 0;
    }
    catch(IOException ex) {
      return false;
    }
  }
}
