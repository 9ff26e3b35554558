package com.rallavel.plugin.common.api.dto;

import java.util.List;

/** Heartbeat body: presence plus a few facts about the server. */
public record HeartbeatRequest(
        String platform,
        String serverVersion,
        String pluginVersion,
        boolean onlineMode,
        int playersOnline,
        String instance,
        List<String> features,
        String node,
        String host,
        /** Latency in milliseconds; null when unknown. */
        Integer pingMs) {}
