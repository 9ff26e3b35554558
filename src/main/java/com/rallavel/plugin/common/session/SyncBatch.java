package com.rallavel.plugin.common.session;

import java.util.List;

/**
 * One flush worth of work: the events taken from the head of the queue, the online listing when
 * a snapshot was attached (otherwise null), and how many events are held.
 */
public record SyncBatch(List<SessionEvent> events, List<String> onlineSids, int drained) {}
