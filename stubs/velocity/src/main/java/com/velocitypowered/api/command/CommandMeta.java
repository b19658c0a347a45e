// Stand-in for the Velocity API's command metadata, which here is its own builder.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public class CommandMeta {
    final List<String> aliases = new ArrayList<>();

    CommandMeta(String alias) {
        aliases.add(alias);
    }

    public CommandMeta aliases(String... more) {
        aliases.addAll(List.of(more));
        return this;
    }

    public CommandMeta plugin(Object plugin) {
        return this;
    }

    public CommandMeta build() {
        return this;
    }
}
