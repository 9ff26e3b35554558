/*
 * Holds the permission node strings that gate commands and staff notifications. Each subcommand
 * has its own node under the base command node.
 */
package com.rallavel.plugin.common.platform;

/** Permission nodes. */
public final class Permissions {

    public static final String COMMAND = "kordon.command";
    public static final String RELOAD = "kordon.command.reload";
    public static final String LOOKUP = "kordon.command.lookup";
    public static final String LOOKUP_IP = "kordon.command.lookup.ip";
    public static final String WHITELIST = "kordon.command.whitelist";
    public static final String BLACKLIST = "kordon.command.blacklist";
    public static final String LINK = "kordon.command.link";
    /** Receives staff notifications. */
    public static final String NOTIFY = "kordon.notify";

    /**
     * Private constructor, so the class only serves as a holder of constants.
     */
    private Permissions() {}
}
