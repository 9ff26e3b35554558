/*
 * What the console lines (Console) need of a host stand-in. The BungeeCord and the Velocity
 * stand-ins' HostProxy implement it over their own proxy's types: the console and players as
 * command sources, their backends, and the steps the network would take (a client joining,
 * switching backend, sending its brand or settings, quitting).
 */
package kordon.stubs.host;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * A host stand-in as its console drives it.
 *
 * @param <S> who runs commands: the console or a player
 * @param <P> the host's player
 * @param <B> a backend server
 */
public interface Host<S, P extends S, B> {

    /** The backend a player is sent to after login: BungeeCord's default server, the first in Velocity's try list. */
    String DEFAULT_SERVER = "lobby";

    /** The host's logger. */
    Logger getLogger();

    /** The console as a command source. */
    S console();

    /** The online player of that name, matched regardless of case; null when there is none. */
    P player(String name);

    /** The online players. */
    Collection<P> players();

    /** The name the host shows for a command source. */
    String name(S source);

    /** A player as the players line shows it: name, address, backend, locale, brand and nodes. */
    String describe(P player);

    /** The protocol a client speaks unless its join line says otherwise. */
    int clientProtocol();

    /** The ping a player has unless its join line says otherwise. */
    long clientPing();

    /** A client logs in; returns once its login is decided. */
    void join(Join join);

    /** The backend of that name, made on first use. */
    B server(String name);

    /** The player reaches a backend. */
    void connect(P player, B target);

    /** The client sends its brand. */
    void brand(P player, String brand);

    /** The client sends its settings: locale ("en_US" or "en-US") and view distance. */
    void settings(P player, String locale, byte viewDistance);

    /** Grants or takes away a permission node. */
    void permission(P player, String node, boolean granted);

    /** The client closes its connection. */
    void quit(P player);

    /** Runs a command line as the source; {@code false} when no proxy command has that name. */
    boolean dispatch(S source, String line);

    /** Tab completion of a command line for the source, as the proxy answers a client. */
    List<String> complete(S source, String line);
}
