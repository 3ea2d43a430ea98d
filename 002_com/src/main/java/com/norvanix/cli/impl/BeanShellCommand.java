/*
 * Adapts one existing BaseCommand object into a CRaSH shell command: its class is introspected
 * once into a descriptor with help support, and each invocation is routed to a pipe match or a
 * producer match depending on the invoked method's signature. The same object serves all
 * invocations and completions, so state set on it, such as its context, is shared between them.
 */
package com.norvanix.cli.impl;

import java.lang.reflect.Type;

import org.crsh.cli.descriptor.CommandDescriptor;
import org.crsh.cli.impl.descriptor.HelpDescriptor;
import org.crsh.cli.impl.descriptor.IntrospectionException;
import org.crsh.cli.impl.invocation.CommandInvoker;
import org.crsh.cli.impl.invocation.InvocationMatch;
import org.crsh.cli.impl.lang.CommandFactory;
import org.crsh.cli.impl.lang.Instance;
import org.crsh.cli.impl.lang.ObjectCommandInvoker;
import org.crsh.cli.spi.Completer;
import org.crsh.command.BaseCommand;
import org.crsh.command.InvocationContext;
import org.crsh.command.Pipe;
import org.crsh.command.RuntimeContext;
import org.crsh.shell.impl.command.spi.Command;
import org.crsh.shell.impl.command.spi.CommandException;
import org.crsh.shell.impl.command.spi.CommandMatch;
import org.crsh.util.Utils;

public class BeanShellCommand<T extends BaseCommand> extends Command<Instance<T>> {

    /**
     * The instance value.
     */
    private final T bean;

    /**
     * The cached descriptor
     */
    private final CommandDescriptor<Instance<T>> descriptor;

    /**
     * Create a new bean command.
     *
     * @param bean the bean instance
     * @throws IntrospectionException any introspection exception
     */
    public BeanShellCommand(T bean) throws IntrospectionException {
        // The factory uses this class's loader, while the descriptor is built from the bean's
        // runtime class, so the annotated subcommands of a class such as StreamCommand are found
        // there.
        CommandFactory factory = new CommandFactory(getClass().getClassLoader());
        this.bean = bean;
        CommandDescriptor<Instance<T>> descriptor = factory.create((Class) bean.getClass());
        // HelpDescriptor wraps the introspected descriptor so the command also answers help; the
        // result is cached for getDescriptor.
        this.descriptor = HelpDescriptor.create(descriptor);
    }

    @Override
    public CommandDescriptor<Instance<T>> getDescriptor() {
        return descriptor;
    }

    /**
     * Redefine the method to return a completer typed instance when the target instance
     * implements the Completer type itself.
     *
     * @param context the runtime context
     */
    @Override
    protected Completer getCompleter(RuntimeContext context) throws CommandException {
        T cmd = createCommand();
        if (cmd instanceof Completer) {
            // The context is written onto the shared bean before the bean is returned as the
            // completer.
            cmd.context = context;
            return (Completer) cmd;
        } else {
            return null;
        }
    }


    @Override
    protected CommandMatch<?, ?> resolve(InvocationMatch<Instance<T>> match) {

        CommandInvoker invoker = match.getInvoker();

        // Methods returning a Pipe are treated as pipe stages; every other method becomes a
        // producer.
        if (Pipe.class.isAssignableFrom(invoker.getReturnType())) {
            return getPipeInvoker(invoker);
        } else {
            Class<?> c_;
            // A void method produces Object unless an InvocationContext parameter below says
            // otherwise.
            if (void.class.equals(invoker.getReturnType())) {
                c_ = Object.class;
            } else {
                c_ = invoker.getReturnType();
            }

            if (invoker instanceof ObjectCommandInvoker) {
                ObjectCommandInvoker objectInvoker = (ObjectCommandInvoker) invoker;
                Class[] parameterTypes = objectInvoker.getParameterTypes();
                Type[] genericParameterTypes = objectInvoker.getGenericParameterTypes();
                // The first InvocationContext parameter wins, and its first type argument becomes
                // the produced type. For example, StreamCommand.findAll returns void and takes
                // InvocationContext<Map>, so c_ starts as Object and ends as Map.
                for (int i = 0; i < parameterTypes.length; i++) {
                    Class<?> parameterType = parameterTypes[i];

                    // Adapt
                    if (InvocationContext.class.isAssignableFrom(parameterType)) {
                        Type type = genericParameterTypes[i];
                        c_ = Utils.resolveToClass(type, InvocationContext.class, 0);
                        break;
                    }
                }
            }

            return getProducerInvoker(invoker, c_);
        }
    }

    /**
     * Returns the command instance this command was created with.
     *
     * @return the command instance
     * @throws CommandException any exception
     */
    T createCommand() throws CommandException {
        return bean;
    }

    private <C, P, PC extends Pipe<C, P>> CommandMatch<C, P> getPipeInvoker(CommandInvoker<Instance<T>, PC> command) {
        return new PipeCommandMatch<>(this, command);
    }

    private <P> CommandMatch<Void, P> getProducerInvoker(CommandInvoker<Instance<T>, ?> invoker, final Class<P> produced) {
        return new ProducerCommandMatch<>(this, invoker, produced);
    }
}
