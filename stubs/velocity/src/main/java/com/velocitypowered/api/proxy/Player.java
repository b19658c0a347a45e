// Stand-in for the Velocity API's player: one who holds no permission; what it receives is printed.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

/**
 * A class with a public constructor here, whereas Velocity's Player is an interface.
 */
public class Player implements CommandSource {
    private final String name;
    private final ProxyServer proxy;
    private final BossBar.Listener listener = new BossBar.Listener() {
        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            print("bossbar renamed " + ProxyServer.text(newName));
        }

        @Override
        public void bossBarProgressChanged(BossBar bar, float oldProgress, float newProgress) {
            print(String.format("bossbar progress %.2f", newProgress));
        }
    };

    public Player(String name, ProxyServer proxy) {
        this.name = name;
        this.proxy = proxy;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every check fails here, whereas Velocity answers from the player's permission function.
        return false;
    }

    @Override
    public void sendMessage(Component message) {
        print(ProxyServer.text(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        print(String.format("bossbar shown %s %s %.2f %s", bar.color(), bar.overlay(), bar.progress(), ProxyServer.text(bar.name())));
        bar.addListener(listener);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bar.removeListener(listener);
        print("bossbar hidden");
    }

    private void print(String what) {
        proxy.print("[" + name + "] " + what);
    }
}
