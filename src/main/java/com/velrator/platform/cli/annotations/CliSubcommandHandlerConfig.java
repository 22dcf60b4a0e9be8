/*
 * Same as the command config, but adds a subcommand property so several handlers can share one
 * command.
 */
package com.velrator.platform.cli.annotations;

import org.osgi.service.component.annotations.ComponentPropertyType;

@ComponentPropertyType
public @interface CliSubcommandHandlerConfig {

  String command();

  String subcommand();

  String description();

  boolean needsWorkspace();
}
