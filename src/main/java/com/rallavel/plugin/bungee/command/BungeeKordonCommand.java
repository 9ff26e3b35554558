/*
 * Registers /kordon under the kordon.command permission. Execution and tab completion go to
 * whatever CommandService the supplier returns at that moment, with the sender wrapped in a
 * BungeeSender. Any throwable, including one from the supplier itself, is caught so it never
 * reaches the proxy. Execution then falls back to the network-error message, and completion falls
 * back to an empty list.
 */
package com.rallavel.plugin.bungee.command;

import com.rallavel.plugin.bungee.BungeeSender;
import com.rallavel.plugin.common.command.CommandService;
import com.rallavel.plugin.common.platform.Permissions;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;

import java.util.List;
import java.util.function.Supplier;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * {@code /kordon}, backed by the shared {@link CommandService}.
 * <p>
 * The service is read through a {@link Supplier} on every call, so a replaced service is picked up.
 * A {@code null} answer is reported as a plain error line.
 */
public final class BungeeKordonCommand extends Command implements TabExecutor {

    private final Supplier<CommandService> commands;
    private final Messages messages;
    private final ThrottledLog log;

    public BungeeKordonCommand(Supplier<CommandService> commands, Messages messages, ThrottledLog log) {
        super("kordon", Permissions.COMMAND);
        this.commands = commands;
        this.messages = messages;
        this.log = log;
        // The denial text is rendered once, at construction, with the perm placeholder filled with
        // the same node passed to super. If the setter is missing, the LinkageError is swallowed
        // and the proxy keeps its own message.
        try { setPermissionMessage(messages.chat(MessageKey.CMD_NO_PERMISSION, "perm", Permissions.COMMAND)); }
        catch (LinkageError ignored) { /* the proxy API lacks this method */ }
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        BungeeSender wrapped = new BungeeSender(sender);
        try {
            CommandService service = commands.get();
            if (service == null) {
                // A missing service gets the same reply as a failed command, so the sender cannot
                // tell the two apart.
                wrapped.send(messages.chat(MessageKey.CMD_ERR_NETWORK));
                return;
            }
            service.execute(wrapped, args);
        } catch (Throwable t) { // report any failure as an error line instead of propagating it
            // The first argument is a fixed key, so every /kordon failure is logged under the same
            // one.
            log.warn("command.kordon", "Kordon: /kordon failed: " + t);
            // Sending the reply has its own catch because sending can fail as well. Without it,
            // that second failure would escape to the proxy.
            try { wrapped.send(messages.chat(MessageKey.CMD_ERR_NETWORK)); } catch (Throwable ignored) { /* nobody can hear us */ }
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        try {
            CommandService service = commands.get();
            // A fresh BungeeSender is built for each completion request, separate from the one
            // execute creates.
            return service == null ? List.of() : service.complete(new BungeeSender(sender), args);
        } catch (Throwable t) {
            return List.of();
        }
    }
}
