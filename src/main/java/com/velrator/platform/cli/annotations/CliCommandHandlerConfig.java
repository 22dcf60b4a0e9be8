/*
 * Declares a handler's command name, description and workspace requirement as OSGi component
 * properties for lookup.
 */
package com.velrator.platform.cli.annotations;

import org.osgi.service.component.annotations.ComponentPropertyType;

@ComponentPropertyType
public @interface CliCommandHandlerConfig {

  String command();

  String description();

  boolean needsWorkspace();
}
