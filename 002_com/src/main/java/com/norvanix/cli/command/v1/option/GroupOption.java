/*
 * A runtime-retained annotation that bundles a CRaSH option "-g"/"--groups" with usage and manual
 * text, for reuse on command parameters.
 */
package com.norvanix.cli.command.v1.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.crsh.cli.Man;
import org.crsh.cli.Option;
import org.crsh.cli.Usage;

@Retention(RetentionPolicy.RUNTIME)
@Usage("valid groups separated by comma")
@Man("Valid groups separated by comma, for example DEVELOPER,STAFF")
@Option(names = {"g", "groups"})
public @interface GroupOption {
}
