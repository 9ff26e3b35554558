/*
 * Stands in for Velocity's start: builds the proxy over a server folder (first argument, else the
 * working directory), loads the plugins in its plugins/ and fires ProxyInitializeEvent, reads
 * console lines from stdin until "stop" or the end of input (or Ctrl-C), then stops the proxy and
 * exits.
 */
package kordon.stubs.velocity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * Entry point of the Velocity host stand-in.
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
        Path folder = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        HostProxy proxy = new HostProxy(folder);
        proxy.start();
        // Ctrl-C stops the proxy as "stop" does.
        Runtime.getRuntime().addShutdownHook(new Thread(proxy::shutdown, "Shutdown Hook"));
        // -Dkordon.host.echo=true repeats each line read, for input that is not typed.
        Console console = new Console(proxy, Boolean.getBoolean("kordon.host.echo"));
        console.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        proxy.shutdown();
        System.exit(0);
    }
}
