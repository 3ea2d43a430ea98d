/*
 * Wraps a command method that consumes nothing and produces values of type P. getInvoker returns
 * an invoker with three steps that share the command's context stack. open pushes an invocation
 * context built on the downstream consumer. flush forwards to that context. close runs the method,
 * passes a non-null result downstream, then pops and closes the context. So open must come before
 * flush and close.
 */
package com.norvanix.cli.impl;

import java.io.IOException;

import org.crsh.cli.impl.SyntaxException;
import org.crsh.cli.impl.invocation.CommandInvoker;
import org.crsh.cli.impl.invocation.InvocationException;
import org.crsh.cli.impl.lang.Instance;
import org.crsh.command.BaseCommand;
import org.crsh.command.CommandContext;
import org.crsh.command.InvocationContext;
import org.crsh.shell.ErrorKind;
import org.crsh.shell.impl.command.InvocationContextImpl;
import org.crsh.shell.impl.command.spi.CommandException;

/**
 * Match of a bean command method that takes no input: on close the method runs and whatever it
 * returns goes to the next command of the pipeline (or the terminal).
 */
class ProducerCommandMatch<T extends BaseCommand, P> extends BaseCommandMatch<T, Void, P> {

    private final CommandInvoker<Instance<T>, ?> invoker;
    private final Class<P> producedType;

    ProducerCommandMatch(BeanShellCommand<T> command, CommandInvoker<Instance<T>, ?> invoker, Class<P> producedType) {
        super(command);
        this.invoker = invoker;
        this.producedType = producedType;
    }

    @Override
    public Class<P> getProducedType() {
        return producedType;
    }

    @Override
    public Class<Void> getConsumedType() {
        return Void.class;
    }

    @Override
    BaseInvoker getInvoker(T cmd) {
        return new BaseInvoker(cmd) {

            @Override
            public Class<P> getProducedType() {
                return producedType;
            }

            @Override
            public Class<Void> getConsumedType() {
                return Void.class;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void open(CommandContext<? super P> consumer) {
                // The unchecked cast narrows the consumer to the exact produced type the context
                // needs. It is checked only by erasure.
                command.pushContext(new InvocationContextImpl<P>((CommandContext<P>) consumer));
            }

            @Override
            public void provide(Void element) {
                // nothing is consumed
            }

            @Override
            public void flush() throws IOException {
                command.peekContext().flush();
            }

            @Override
            @SuppressWarnings("unchecked")
            public void close() throws IOException, CommandException {
                InvocationContext<P> context = (InvocationContext<P>) command.peekContext();
                try {
                    Object result = invoker.invoke(this);
                    // A null result, as from a method returning nothing, sends nothing downstream.
                    if (result != null) {
                        context.provide((P) result);
                    }
                } catch (SyntaxException e) {
                    throw new CommandException(ErrorKind.SYNTAX, e.getMessage(), e);
                } catch (InvocationException e) {
                    // The cause of the invocation failure is reported when there is one, so the
                    // user sees the method's own exception rather than the wrapper.
                    throw new CommandException(ErrorKind.EVALUATION, e.getMessage(), e.getCause() != null ? e.getCause() : e);
                } catch (IOException | CommandException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CommandException(ErrorKind.EVALUATION, e.getMessage(), e);
                } finally {
                    // Popping before closing keeps the context stack balanced even when the method
                    // failed. A failure in close is thrown from finally, so it replaces any
                    // exception thrown above.
                    command.popContext();
                    try {
                        context.close();
                    } catch (Exception e) {
                        throw new CommandException(ErrorKind.EVALUATION, e.getMessage(), e);
                    }
                }
            }
        };
    }
}
