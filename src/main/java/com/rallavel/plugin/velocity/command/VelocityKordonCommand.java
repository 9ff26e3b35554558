/*
 * Bridges the Velocity /kordon command to the common CommandService, wrapping each invocation's
 * source in a VelocitySender. The service is fetched from the supplier on every call. When it is
 * missing, execute answers with the network error message and suggest returns no suggestions. Both
 * paths check the kordon.command permission themselves, which is why hasPermission lets every
 * source through.
 */
package com.rallavel.plugin.velocity.command;

import com.rallavel.plugin.common.command.CommandService;
import com.rallavel.plugin.common.platform.Permissions;
import com.rallavel.plugin.common.text.MessageKey;
import com.rallavel.plugin.common.text.Messages;
import com.rallavel.plugin.common.util.ThrottledLog;
import com.rallavel.plugin.velocity.VelocitySender;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.List;
import java.util.function.Supplier;

public final class VelocityKordonCommand implements SimpleCommand {

    private final Supplier<CommandService> commands;
    private final Messages messages;
    private final ThrottledLog log;

    public VelocityKordonCommand(
            Supplier<CommandService> commands, Messages messages, ThrottledLog log) {
        this.commands = commands;
        this.messages = messages;
        this.log = log;
    }

    @Override
    public void execute(Invocation invocation) {
        VelocitySender sender = new VelocitySender(invocation.source());
        try {
            // Checked here, not in hasPermission, so a sender without permission gets the
            // no-permission message with kordon.command filled in as perm.
            if (!sender.hasPermission(Permissions.COMMAND)) {
                sender.send(messages.chat(MessageKey.CMD_NO_PERMISSION, "perm", Permissions.COMMAND));
                return;
            }
            CommandService service = commands.get();
            if (service == null) {
                sender.send(messages.chat(MessageKey.CMD_ERR_NETWORK));
                return;
            }
            service.execute(sender, invocation.arguments());
        } catch (Throwable t) {
            log.warn("command.kordon", "Kordon: /kordon failed: " + t);
            try {
                sender.send(messages.chat(MessageKey.CMD_ERR_NETWORK));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        try {
            VelocitySender sender = new VelocitySender(invocation.source());
            if (!sender.hasPermission(Permissions.COMMAND)) {
                return List.of();
            }
            CommandService service = commands.get();
            if (service == null) {
                return List.of();
            }
            List<String> out = service.complete(sender, invocation.arguments());
            // A null from the service becomes an empty list. An empty list is also returned for a
            // missing service, a missing permission and any error.
            return out == null ? List.of() : out;
        } catch (Throwable t) {
            return List.of();
        }
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // Always true; the real check is made inside execute and suggest.
        return true;
    }
}
