package com.rallavel.plugin.common.api.dto;

/** A disconnect instruction carried on sync/lists responses. */
public record Kick(
        String sid,
        String message,
        String reason) {}
