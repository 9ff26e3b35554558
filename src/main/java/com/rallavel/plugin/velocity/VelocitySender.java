/*
 * Adapts a Velocity command source to the common Sender interface, treating a source that is a
 * Player as a player and every other source as the console. The player reference is resolved once
 * in the constructor. Name, uuid, console and the two message methods all branch on that one
 * field, while permission checks always go straight to the source.
 */
package com.rallavel.plugin.velocity;

import com.rallavel.plugin.common.platform.Sender;
import com.rallavel.plugin.common.text.Legacy;
import com.rallavel.plugin.velocity.text.VelocityText;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public final class VelocitySender implements Sender {

    private final CommandSource source;
    private final Player player;

    public VelocitySender(CommandSource source) {
        this.source = source;
        // Null for every non-player source; the rest of the class reads a null player as the
        // console.
        this.player = source instanceof Player ? (Player) source : null;
    }

    @Override
    public String name() {
        return player != null ? player.getUsername() : "console";
    }

    @Override
    public UUID uuid() {
        return player != null ? player.getUniqueId() : null;
    }

    @Override
    public boolean console() {
        return player == null;
    }

    @Override
    public boolean hasPermission(String node) {
        return source.hasPermission(node);
    }

    @Override
    public void send(String legacySection) {
        if (player != null) {
            player.sendMessage(VelocityText.chat(legacySection));
        } else {
            // A non-player source gets the legacy text passed through Legacy.strip and wrapped as
            // a plain component, instead of going through VelocityText.
            source.sendMessage(Component.text(Legacy.strip(legacySection)));
        }
    }

    @Override
    public void sendLink(String legacySection, String url, String hoverLegacySection) {
        if (player == null) {
            // Without a player the link cannot be made clickable, so the url is appended after the
            // stripped text and the result goes through send's console branch.
            send(Legacy.strip(legacySection) + " " + url);
        } else {
            player.sendMessage(VelocityText.link(legacySection, url, hoverLegacySection));
        }
    }
}
