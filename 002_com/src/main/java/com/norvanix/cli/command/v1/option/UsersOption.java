/*
 * A runtime-retained annotation that bundles a CRaSH option "-u"/"--users" with usage and manual
 * text, for reuse on command parameters.
 */
package com.norvanix.cli.command.v1.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.crsh.cli.Man;
import org.crsh.cli.Option;
import org.crsh.cli.Usage;

@Retention(RetentionPolicy.RUNTIME)
@Usage("valid users separated by comma")
@Man("Valid users separated by comma, for example staff,developer,admin")
@Option(names = {"u", "users"})
public @interface UsersOption {
}
