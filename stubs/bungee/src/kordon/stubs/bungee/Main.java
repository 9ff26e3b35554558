/*
 * Stands in for BungeeCord's start: builds the proxy over a server folder (first argument, else
 * the working directory), loads and enables the jars in its plugins/, reads console lines from
 * stdin until "stop" or the end of input (or Ctrl-C), then stops the proxy and exits.
 */
package kordon.stubs.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Entry point of the BungeeCord host stand-in.
 */
public final class Main {

    /**
     * The nodes the {@code staff} join option grants: Kordon's command and notice nodes
     * (common/platform/Permissions).
     */
    static final List<String> STAFF_PERMISSIONS = List.of(
            "kordon.command",
            "kordon.command.reload",
            "kordon.command.lookup",
            "kordon.command.lookup.ip",
            "kordon.command.whitelist",
            "kordon.command.blacklist",
            "kordon.command.link",
            "kordon.notify");

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        HostProxy proxy = new HostProxy(folder);
        proxy.start();
        // Ctrl-C stops the proxy as "stop" does.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> proxy.shutdown("Proxy stopping"), "Shutdown Hook"));
        // -Dkordon.host.echo=true repeats each line read, for input that is not typed.
        Console console = new Console(proxy, Boolean.getBoolean("kordon.host.echo"));
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        proxy.shutdown("Proxy stopping");
        System.exit(0);
    }
}
