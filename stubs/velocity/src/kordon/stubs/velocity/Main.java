/*
 * Stands in for Velocity's start: builds the proxy over a server folder (first argument, else the
 * working directory), loads the plugins in its plugins/ and fires ProxyInitializeEvent, reads
 * console lines from stdin until "stop" or the end of input (or Ctrl-C), then stops the proxy and
 * exits.
 */
package kordon.stubs.velocity;

import java.io.IOException;
import java.nio.file.Path;

import kordon.stubs.host.Console;

/**
 * Entry point of the Velocity host stand-in.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        HostProxy proxy = new HostProxy(Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize());
        proxy.start();
        Console.runStdin(proxy, proxy::shutdown);
    }
}
