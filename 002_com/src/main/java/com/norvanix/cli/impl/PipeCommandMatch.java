/*
 * Adapts a bean command method that returns a Pipe to the shell's invoker model. The constructor
 * reads the pipe's consumed and produced element types once from the method's generic return type.
 * getInvoker then builds one invoker per invocation. Its open pushes an invocation context onto
 * the command, calls the method to get the pipe and opens it; provide and flush forward to that
 * pipe, and close closes it and pops the context. Failures other than IOException come out as
 * CommandException with SYNTAX or EVALUATION kind.
 */
package com.norvanix.cli.impl;

import java.io.IOException;

import org.crsh.cli.impl.SyntaxException;
import org.crsh.cli.impl.invocation.CommandInvoker;
import org.crsh.cli.impl.invocation.InvocationException;
import org.crsh.cli.impl.lang.Instance;
import org.crsh.command.BaseCommand;
import org.crsh.command.CommandContext;
import org.crsh.command.Pipe;
import org.crsh.shell.ErrorKind;
import org.crsh.shell.impl.command.InvocationContextImpl;
import org.crsh.shell.impl.command.spi.CommandException;
import org.crsh.text.ScreenContext;
import org.crsh.util.Utils;

/**
 * Match of a bean command method that returns a Pipe: the pipe is created on open, receives the
 * elements of the previous command and hands its own to the next one.
 */
class PipeCommandMatch<T extends BaseCommand, C, P, PC extends Pipe<C, P>> extends BaseCommandMatch<T, C, P> {

    /**
     * Shared by every invoker this match creates; it calls the command method that yields the
     * pipe.
     */
    private final CommandInvoker<Instance<T>, PC> invoker;
    private final Class<C> consumedType;
    private final Class<P> producedType;

    @SuppressWarnings("unchecked")
    PipeCommandMatch(BeanShellCommand<T> command, CommandInvoker<Instance<T>, PC> invoker) {
        super(command);
        this.invoker = invoker;
        // Type argument 0 of Pipe is the consumed element type and argument 1 the produced type,
        // both read from the method's declared return type.
        this.consumedType = (Class<C>) Utils.resolveToClass(invoker.getGenericReturnType(), Pipe.class, 0);
        this.producedType = (Class<P>) Utils.resolveToClass(invoker.getGenericReturnType(), Pipe.class, 1);
    }

    @Override
    public Class<P> getProducedType() {
        return producedType;
    }

    @Override
    public Class<C> getConsumedType() {
        return consumedType;
    }

    @Override
    BaseInvoker getInvoker(T cmd) {
        // Each call returns a new invoker with its own pipe field, so two invocations of the same
        // command never share a pipe; open must run before provide, flush or close, because pipe
        // stays null until then.
        return new BaseInvoker(cmd) {

            private Pipe<C, P> pipe;

            @Override
            public Class<P> getProducedType() {
                return producedType;
            }

            @Override
            public Class<C> getConsumedType() {
                return consumedType;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void open(CommandContext<? super P> consumer) throws CommandException {
                // The downstream consumer is wrapped and pushed onto the command before the method
                // runs, so the command body can reach its context during invoke; close pops it
                // again.
                InvocationContextImpl<P> context = new InvocationContextImpl<P>((CommandContext<P>) consumer);
                command.pushContext(context);
                try {
                    // The invoker itself is passed as the Instance<T> argument, and the returned
                    // pipe is opened against the same context that was just pushed.
                    pipe = invoker.invoke(this);
                    pipe.open(context);
                } catch (SyntaxException e) {
                    throw new CommandException(ErrorKind.SYNTAX, e.getMessage(), e);
                } catch (InvocationException e) {
                    // When the InvocationException has a cause, that cause is attached instead of
                    // the wrapper, so the reported error is the one raised inside the command.
                    throw new CommandException(ErrorKind.EVALUATION, e.getMessage(), e.getCause() != null ? e.getCause() : e);
                } catch (Exception e) {
                    throw new CommandException(ErrorKind.EVALUATION, e.getMessage(), e);
                }
            }

            @Override
            public ScreenContext getScreenContext() {
                // Only a pipe that also implements ScreenContext supplies one; with no pipe yet,
                // the instanceof test is false and null is returned.
                return pipe instanceof ScreenContext ? (ScreenContext) pipe : null;
            }

            @Override
            public void provide(C element) throws IOException, CommandException {
                try {
                    pipe.provide(element);
                } catch (IOException e) {
                    // IOException passes through unchanged so stream errors keep their type;
                    // anything else becomes an EVALUATION CommandException below.
                    throw e;
                } catch (Exception e) {
                    throw new CommandException(ErrorKind.EVALUATION, e.getMessage(), e);
                }
            }

            @Override
            public void flush() throws IOException {
                pipe.flush();
            }

            @Override
            public void close() throws IOException, CommandException {
                try {
                    pipe.close();
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CommandException(ErrorKind.EVALUATION, e.getMessage(), e);
                } finally {
                    // Runs in finally, so the context pushed in open is removed even when closing
                    // the pipe throws.
                    command.popContext();
                }
            }
        };
    }
}
