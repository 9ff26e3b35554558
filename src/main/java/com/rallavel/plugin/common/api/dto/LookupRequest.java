package com.rallavel.plugin.common.api.dto;

/** A lookup query. */
public record LookupRequest(
        String query,
        boolean showIp,
        Actor actor) {}
