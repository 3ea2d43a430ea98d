/*
 * Implements the "passwd" command, which interactively sets a new password for an existing user.
 * It looks the user up, asks for a non-empty password and a confirmation with echo off, and stores
 * the change only when the two match, also marking the user active. An interrupted prompt ends the
 * command with no change and no message.
 */
package com.norvanix.cli.command.v1;

import com.norvanix.cli.command.WCSCommand;
import com.norvanix.persistence.service.UserService;
import com.norvanix.server.commons.model.User;

import java.io.IOException;
import java.util.Map;

import org.crsh.cli.Argument;
import org.crsh.cli.Command;
import org.crsh.cli.Man;
import org.crsh.cli.Named;
import org.crsh.cli.Usage;
import org.crsh.command.InvocationContext;
import org.crsh.shell.ErrorKind;
import org.crsh.shell.impl.command.spi.CommandException;

@Named("passwd")
public class PasswdCommand extends WCSCommand {

    @Command
    @Usage("change password")
    @Man("Change password for user, example:\n" +
            "passwd admin")
    public void main(
            InvocationContext<Map> context,
            @Usage("username") @Argument(name = "username") String username) throws CommandException {

        User domainUser = UserService.getInstance().get(username);
        if (null == domainUser) {
            throw new CommandException(ErrorKind.EVALUATION, "Can't find user " + username + " in system");
        }
        // update receives this new User built from the stored name and password, not the instance
        // returned by the lookup.
        User user = new User(domainUser.getUsername(), domainUser.getPassword());

        String password,confirm;
        try {
            // The false argument turns echo off, so the typed password is not shown.
            password = context.readLine(username + " password:", false);
            // Only an exactly empty line is asked again; a password of spaces is accepted.
            while ("".equals(password)) {
                printLn(context, "New password can't be empty");
                password = context.readLine(username + " password:", false);
            }
            confirm = context.readLine("confirm " + username + " password:", false);

        } catch (InterruptedException | IOException ignore) {
            return;
        }

        // A mismatch prints a message and returns normally, leaving the stored password unchanged.
        if (password.equals(confirm)) {
            user.setPassword(password);
            user.setActive(true);
            UserService.getInstance().update(user);
                            printLn(context, username + " password has been changed");
                            return;
        }
        printLn(context, "Password not matching");

    }
}
