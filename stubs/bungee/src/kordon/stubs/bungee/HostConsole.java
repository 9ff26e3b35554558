/*
 * Stands in for BungeeCord's console command sender. It holds every permission, as the real
 * console does, and prints what it is sent as plain text.
 */
package kordon.stubs.bungee;

import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

/**
 * The console as a command sender.
 */
@SuppressWarnings("deprecation")
final class HostConsole implements CommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(String message) {
        Out.line("[to console] " + Out.plain(message));
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        Out.line("[to console] " + Out.plain(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(new BaseComponent[] {message});
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    // Groups and permission edits do not apply to the console.
    @Override public Collection<String> getGroups() { return List.of(); }
    @Override public void addGroups(String... groups) { }
    @Override public void removeGroups(String... groups) { }
    @Override public void setPermission(String permission, boolean value) { }
    @Override public Collection<String> getPermissions() { return List.of(); }
}
