/*
 * The default console: normal output goes to System.out, errors go to System.err, and input is
 * read from System.in through one Scanner.
 */
package com.velrator.platform.cli.internal;

import com.velrator.platform.cli.ISystemConsoleWrapper;

import java.io.IOException;
import java.util.Scanner;

public final class SystemConsoleWriter implements ISystemConsoleWrapper {

  private Scanner fSysInScanner = new Scanner(System.in);

  @Override
  public void println(String message) {
    System.out.println(message);
  }

  @Override
  public void printf(String format, Object... args) {
    System.out.printf(format, args);
  }

  @Override
  public void errorln(String message) {
    System.err.println(message);
  }

  @Override
  public void errorf(String format, Object... args) {
    System.err.printf(format, args);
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
      // Does not block: it returns true only if System.in already has bytes available, and an
      // IOException counts as no input.
      return System.in.available() > 0;
    }
    catch(IOException ex) {
      return false;
    }
  }
}
