/*
 * Describes one list change. op and list are meant to hold the ADD/REMOVE and WHITELIST/BLACKLIST
 * tokens below, but the record validates neither.
 */
package com.rallavel.plugin.common.api.dto;

/** A lists write. */
public record ListsRequest(
        /** add | remove. */
        String op,
        /** whitelist | blacklist. */
        String list,
        String value,
        String kind,
        String expiry,
        String note,
        Actor actor,
        String instance) {

    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String WHITELIST = "whitelist";
    public static final String BLACKLIST = "blacklist";
}
