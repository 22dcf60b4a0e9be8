/*
 * Abstracts console input and output so command handlers can print normal and error text and read
 * input without using the System streams directly.
 */
package com.velrator.platform.cli;

public interface ISystemConsoleWrapper {

  public void println(String message);

  public void printf(String format, Object... args);

  public void errorln(String message);

  public void errorf(String format, Object... args);

  public String nextLine();

  public boolean hasNext();

  public String next();
}
