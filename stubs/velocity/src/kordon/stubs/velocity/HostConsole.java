/*
 * Stands in for Velocity's console command source. It holds every permission, as the real console
 * does, and prints what it is sent as plain text.
 */
package kordon.stubs.velocity;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;

/**
 * The console as a command source.
 */
final class HostConsole implements CommandSource {

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        Out.line("[to console] " + Out.plain(message));
    }

    @Override
    public String toString() {
        return "CONSOLE";
    }
}
