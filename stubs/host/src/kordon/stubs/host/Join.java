/*
 * A client's arrival as a join console line describes it, for either host stand-in, and the
 * permission nodes its staff option grants.
 */
package kordon.stubs.host;

import java.net.InetAddress;
import java.util.List;

/**
 * The settings a client arrives with.
 */
public record Join(String name, InetAddress ip, boolean bedrock, boolean staff, String locale,
                   String brand, int protocol, String virtualHost, long ping) {

    /**
     * The nodes the {@code staff} join option grants: Kordon's command and notice nodes
     * (common/platform/Permissions).
     */
    public static final List<String> STAFF_PERMISSIONS = List.of(
            "kordon.command",
            "kordon.command.reload",
            "kordon.command.lookup",
            "kordon.command.lookup.ip",
            "kordon.command.whitelist",
            "kordon.command.blacklist",
            "kordon.command.link",
            "kordon.notify");
}
