/*
 * Stands in for BungeeCord's start: builds the proxy over a server folder (first argument, else
 * the working directory), loads and enables the jars in its plugins/, reads console lines from
 * stdin until "stop" or the end of input (or Ctrl-C), then stops the proxy and exits.
 */
package kordon.stubs.bungee;

import java.io.File;
import java.io.IOException;

import kordon.stubs.host.Console;

/**
 * Entry point of the BungeeCord host stand-in.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        HostProxy proxy = new HostProxy(new File(args.length > 0 ? args[0] : ".").getAbsoluteFile());
        proxy.start();
        Console.runStdin(proxy, () -> proxy.shutdown("Proxy stopping"));
    }
}
