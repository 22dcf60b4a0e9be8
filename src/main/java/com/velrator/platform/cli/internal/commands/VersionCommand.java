/*
 * A declarative-services component registered as the version CLI command, which needs no
 * workspace. It prints the product or host bundle name and version, then Java and OS details. With
 * --detailed it also lists every installed bundle, using the bundle context that activate stores.
 */
package com.velrator.platform.cli.internal.commands;

import com.velrator.platform.cli.ICliCommandHandler;
import com.velrator.platform.cli.ISystemConsoleWrapper;
import com.velrator.platform.cli.annotations.CliCommandHandlerConfig;

import java.util.Arrays;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(service = ICliCommandHandler.class)
@CliCommandHandlerConfig(command = "version", description = "Prints version information", needsWorkspace = false)
public class VersionCommand implements ICliCommandHandler {

  protected BundleContext bundleContext;

  @Activate
  private void activate(ComponentContext context) {
    // Set only when the component runtime activates this instance; if it is null, --detailed
    // prints nothing extra.
    bundleContext = context.getBundleContext();
  }

  @Override
  public int execute(ISystemConsoleWrapper console, String[] args) {
    IProduct product = Platform.getProduct();

    // Platform.getProduct returns null when no product is defined, so the name and version of the
    // bundle that holds this class are used instead.
    if(product != null) {
      console.printf("%s\nVersion: %s\n", product.getName(), product.getDefiningBundle().getVersion().toString());
    }
    else {
      Bundle hostBundle = FrameworkUtil.getBundle(this.getClass());
      console.printf("%s\nVersion: %s\n", hostBundle.getSymbolicName(), hostBundle.getVersion().toString());
    }

    console.printf("\nJava: %s %s \n", System.getProperty("java.vendor"), System.getProperty("java.version"));
    console.printf("OS: %s (%s) [%s]\n", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));

    // Only the first argument is checked and any others are ignored, so this command always
    // returns EXIT_OK and never EXIT_TOO_MANY_ARGS.
    if((args.length > 0) && ("--detailed".equals(args[0]))) {
      if(bundleContext != null) {
        Bundle bundles[] = bundleContext.getBundles();
        console.printf("\n%d bundles installed:\n", bundles.length);
        // Bundles are sorted by symbolic name, so the list is alphabetical, for example
        // org.eclipse.core.runtime before org.osgi.service.component.
        Arrays.asList(bundles).stream().sorted((b1, b2) -> b1.getSymbolicName().compareTo(b2.getSymbolicName())).forEach((b) -> console.printf(" - %s (%s)\n", b.getSymbolicName(), b.getVersion().toString()));
      }
    }

    return ICliCommandHandler.EXIT_OK;
  }

  @Override
  public void printHelp(ISystemConsoleWrapper console) {
    console.println("Prints version information of this program. Arguments:\n--detailed to print installed bundle versions");
  }
}
