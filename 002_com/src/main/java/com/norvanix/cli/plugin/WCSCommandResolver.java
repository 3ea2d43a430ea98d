/*
 * Builds the shell's command table for one CLI version. The constructor picks that version's
 * command list, wraps each command in a BeanShellCommand, and stores the wrapper and its
 * description under the command's name. resolveCommand then finds commands by name and returns
 * null for unknown names, while getDescriptions exposes the stored texts. A command whose wrapping
 * throws is logged and skipped. A command whose describe call throws stays resolvable but has no
 * description.
 */
package com.norvanix.cli.plugin;

import com.norvanix.cli.CliVersion;
import com.norvanix.cli.command.GrepCommand;
import com.norvanix.cli.command.WCSCommand;
import com.norvanix.cli.command.v1.AddCommand;
import com.norvanix.cli.command.v1.PasswdCommand;
import com.norvanix.cli.command.v1.ReloadCommand;
import com.norvanix.cli.command.v1.RemoveCommand;
import com.norvanix.cli.command.v1.SaveCommand;
import com.norvanix.cli.command.v1.ShowCommand;
import com.norvanix.cli.command.v1.StartCommand;
import com.norvanix.cli.command.v1.StopCommand;
import com.norvanix.cli.command.v1.UpdateCommand;
import com.norvanix.cli.command.v2.CdnCommand;
import com.norvanix.cli.command.v2.ConnectionCommand;
import com.norvanix.cli.command.v2.StreamCommand;
import com.norvanix.cli.impl.BeanShellCommand;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.crsh.cli.descriptor.Format;
import org.crsh.command.BaseCommand;
import org.crsh.plugin.CRaSHPlugin;
import org.crsh.shell.impl.command.spi.Command;
import org.crsh.shell.impl.command.spi.CommandException;
import org.crsh.shell.impl.command.spi.CommandResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WCSCommandResolver extends CRaSHPlugin<WCSCommandResolver> implements CommandResolver {

  private static final Logger log = LoggerFactory.getLogger("WCSCommandResolver");

  /**
   * Keyed by command name, so a later command with the same name replaces an earlier one.
   */
  private final HashMap<String, BeanShellCommand<? extends BaseCommand>> commands = new HashMap<>();
  private final HashMap<String, String> descriptions = new HashMap<>();

  public WCSCommandResolver(CliVersion version) {
    Collection<WCSCommand> commandList = getCommands(version);
    
    for (WCSCommand command : commandList) {
      final String name = command.getName();

      try {
        BeanShellCommand<?> shellCommand = new BeanShellCommand<>(command);
        commands.put(name, shellCommand);
        // describe runs after the put, so if it throws, the command remains in commands but is
        // missing from descriptions.
        descriptions.put(name, shellCommand.describe(name, Format.DESCRIBE));
      } catch (Exception e) {
        log.error("Can't load command " + name, e);
      }
    }
  }

  private Collection<WCSCommand> getCommands(CliVersion version ) {
    // Stays null for any version without a case below, and the constructor iterates the result
    // directly.
    ArrayList<WCSCommand> result = null;
    switch(version) {
      case V1:
        result = Lists.<WCSCommand>newArrayList(
        new AddCommand(),
        new GrepCommand(),
        new PasswdCommand(),
        new ReloadCommand(),
        new RemoveCommand(),
        new SaveCommand(),
        new ShowCommand(),
        new StartCommand(),
        new StopCommand(),
        new UpdateCommand()
        );
        break;
      case V2:
        result = Lists.<WCSCommand>newArrayList(
        new StreamCommand(),
        new CdnCommand(),
        new GrepCommand(),
        new ConnectionCommand()
        );
        break;
    }
    
    return result;
  }

  public WCSCommandResolver getImplementation() {
    return this;
  }

  public Iterable<Map.Entry<String, String>> getDescriptions() {
    return descriptions.entrySet();
  }

  @Override
  public Command<?> resolveCommand(String commandName) throws CommandException, NullPointerException {
    // No null values are stored, so a name that was never registered or failed to wrap yields null
    // here.
    if (commands.containsKey(commandName)) {
      return commands.get(commandName);
    } else {
      return null;
    }
  }
}
