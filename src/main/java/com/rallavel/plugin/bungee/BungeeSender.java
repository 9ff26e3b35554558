/*
 * Adapts a proxy command sender to the common Sender interface, splitting every operation on
 * whether the sender is a player. Players get formatted components, including clickable links with
 * optional hover text; every other sender is treated as the console and gets plain text with the
 * formatting stripped.
 */
package com.rallavel.plugin.bungee;

import com.rallavel.plugin.bungee.text.BungeeText;
import com.rallavel.plugin.common.platform.Sender;
import com.rallavel.plugin.common.text.Legacy;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * {@link CommandSender} adapter.
 *
 * <p>Non-player senders receive plain text with formatting stripped.
 */
public final class BungeeSender implements Sender {

    private final CommandSender sender;
    /**
     * Null for any sender that is not a player; every method branches on this.
     */
    private final ProxiedPlayer player;

    /**
     * Wraps a sender, detecting whether it is a player.
     *
     * @param sender the BungeeCord sender
     */
    public BungeeSender(CommandSender sender) {
        this.sender = sender;
        // Decided once at construction, so later calls never re-check the sender type.
        this.player = sender instanceof ProxiedPlayer p ? p : null;
    }

    @Override
    public String name() {
        // Every non-player sender reports the fixed name "console".
        return player != null ? player.getName() : "console";
    }

    @Override
    public UUID uuid() {
        // Non-players have no id, so callers must handle null.
        return player != null ? player.getUniqueId() : null;
    }

    @Override
    public boolean console() {
        return player == null;
    }

    @Override
    public boolean hasPermission(String node) {
        return sender.hasPermission(node);
    }

    @Override
    public void send(String legacySection) {
        if (player != null) {
            player.sendMessage(BungeeText.chat(legacySection));
        } else {
            console(Legacy.strip(legacySection));
        }
    }

    @Override
    public void sendLink(String legacySection, String url, String hoverLegacySection) {
        if (player == null) {
            // A console cannot click: it gets the link as plain text.
            console(Legacy.strip(legacySection) + " " + url);
            return;
        }
        // BungeeCord's own component.
        BaseComponent link = BungeeText.of(legacySection);
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        // A null or empty hover text adds no hover event at all.
        if (hoverLegacySection != null && !hoverLegacySection.isEmpty()) {
            link.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[] {new Text(new BaseComponent[] {BungeeText.of(hoverLegacySection)})}));
        }
        player.sendMessage(link);
    }

    /**
     * Sends a raw string through the wrapped sender; callers strip formatting first.
     */
    private void console(String plain) {
        sender.sendMessage(plain);
    }
}
