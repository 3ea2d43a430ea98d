/*
 * Base for the command matches that BeanShellCommand builds: each getInvoker call fetches the
 * command object from the shell command and hands it to the subclass's own invoker. The inner
 * invoker doubles as the Instance of that command used when binding arguments.
 */
package com.norvanix.cli.impl;

import org.crsh.cli.impl.lang.Instance;
import org.crsh.command.BaseCommand;
import org.crsh.command.InvocationContext;
import org.crsh.shell.impl.command.spi.CommandException;
import org.crsh.shell.impl.command.spi.CommandInvoker;
import org.crsh.shell.impl.command.spi.CommandMatch;

abstract class BaseCommandMatch<T extends BaseCommand, C, P> extends CommandMatch<C, P> {

    private final BeanShellCommand<T> baseShellCommand;

    public BaseCommandMatch(BeanShellCommand<T> baseShellCommand) {
        this.baseShellCommand = baseShellCommand;
    }

    @Override
    public CommandInvoker<C, P> getInvoker() throws CommandException {
        T cmd = baseShellCommand.createCommand();
        return getInvoker(cmd);
    }

    abstract BaseCommandMatch<T, C, P>.BaseInvoker getInvoker(T cmd) throws CommandException;

    abstract class BaseInvoker extends CommandInvoker<C, P> implements Instance<T> {

        final T command;

        protected BaseInvoker(T command) {
            this.command = command;
        }

        /**
         * Only InvocationContext parameters are supplied here, taken from the command's current
         * context through peekContext; any other type resolves to null.
         */
        public <U> U resolve(Class<U> type) {
            if (type.equals(InvocationContext.class)) {
                return type.cast(command.peekContext());
            }
            return null;
        }

        @Override
        public T get() throws Exception {
            return command;
        }
    }
}
