// Stand-in for the Velocity API's command manager: it runs command lines by their first word.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public class CommandManager {
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta metaBuilder(String alias) {
        return new CommandMeta(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        meta.aliases.forEach(alias -> commands.put(alias, command));
    }

    /** Runs the line for the source; an unknown command gets a one-line answer. */
    public void execute(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0]);
        SimpleCommand.Invocation invocation = new Call(source, Arrays.copyOfRange(words, 1, words.length));
        if (command != null && command.hasPermission(invocation)) {
            command.execute(invocation);
        } else {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
        }
    }

    private record Call(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }
}
