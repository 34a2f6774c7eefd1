package com.miravo.xentrop.service.messaging

/**
 * Outcome of processing one outbox entry in a pass. [NotClaimed] = a concurrent
 * processor holds the entry (skip it).
 */
internal enum class OutboxProcessResult { Delivered, NotDelivered, NotClaimed }
