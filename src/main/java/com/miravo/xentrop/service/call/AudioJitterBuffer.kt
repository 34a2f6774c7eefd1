/*
 * Reorders incoming Opus frames by sequence number and decides, on each playout tick, whether to
 * play, wait, conceal a loss or recover it from the next frame's forward error correction. offer
 * admits frames from one active stream at a time, rejecting stale, duplicate and retired-stream
 * input, and updates a smoothed jitter estimate that sets the target buffer depth. poll reads the
 * same state and advances an expected-sequence cursor as it plays frames or gives up on them. Both
 * methods take the instance lock, so every read and change of the shared fields happens under it.
 */
package com.miravo.xentrop.service.call

import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.ceil

internal class AudioJitterBuffer(
    private val frameMs: Int = 20,
    private val minDepthFrames: Int = 2,
    private val maxDepthFrames: Int = 8,
    private val maxRetainedFrames: Int = 64,
    private val maxWaitMs: Long = 80L,
) {
    data class Frame(
        val streamId: Long = LEGACY_STREAM_ID,
        val sequence: Long,
        val frameIndex: Long,
        val opusPayload: ByteArray,
        val durationMs: Int,
    )

    sealed class PollResult {
        data class Play(val frame: Frame) : PollResult()

        data object Wait : PollResult()

        /**
         * A null sequence means no frame has been accepted yet, so there is no cursor to report.
         */
        data class Conceal(val missingSequence: Long?) : PollResult()

        /**
         * fecFrame is the frame after the missing one; it stays buffered and plays normally on the
         * next poll.
         */
        data class RecoverWithFec(val missingSequence: Long, val fecFrame: Frame) : PollResult()
    }

    data class OfferResult(
        val accepted: Boolean,
        val duplicate: Boolean = false,
        val stale: Boolean = false,
    )

    private data class SequenceKey(val streamId: Long, val sequence: Long)

    private var activeStreamId: Long? = null
    private val frames = TreeMap<Long, Frame>()
    /**
     * Remembers recently accepted keys, so a frame already played and removed from frames is still
     * caught as a duplicate; capped at twice maxRetainedFrames, dropping the oldest first.
     */
    private val seenSequences = LinkedHashSet<SequenceKey>()
    private val retiredStreamIds = LinkedHashSet<Long>()
    private var expectedSequence: Long? = null
    /**
     * Set when the first frame of a stream arrives; poll only waits within maxWaitMs of this
     * instant, so later underruns conceal instead of waiting again.
     */
    private var primingStartedAtMs: Long = 0L
    private var lastArrivalNs: Long = 0L
    private var lastArrivalSequence = -1L

    private var jitterMs = 0.0
    private var targetDepthFrames: Int = minDepthFrames

    @Synchronized
    fun currentJitterMs(): Double = jitterMs

    @Synchronized
    fun targetDepth(): Int = targetDepthFrames

    @Synchronized
    fun size(): Int = frames.size

    @Synchronized
    fun clear() {
        frames.clear()
        seenSequences.clear()
        retiredStreamIds.clear()
        activeStreamId = null
        expectedSequence = null
        primingStartedAtMs = 0L
        lastArrivalNs = 0L
        lastArrivalSequence = -1L
        jitterMs = 0.0
        targetDepthFrames = minDepthFrames
    }

    @Synchronized
    fun offer(frame: Frame, nowNs: Long = System.nanoTime(), nowMs: Long = nowNs / 1_000_000L): OfferResult {
        val current = activeStreamId
        if (current != null && frame.streamId != current) {
            // A frame from a recently replaced stream is dropped, so late packets cannot switch
            // back to it; any other new stream id retires the current stream and restarts the
            // buffer.
            if (frame.streamId in retiredStreamIds) return OfferResult(accepted = false, stale = true)
            retireActiveStream(current)
            resetActiveWindow(frame.streamId, nowMs)
        } else if (current == null) {
            activeStreamId = frame.streamId
        }
        val expected = expectedSequence
        // Frames behind the playout cursor have already been played or concealed.
        if (expected != null && frame.sequence < expected) return OfferResult(accepted = false, stale = true)
        val sequenceKey = SequenceKey(frame.streamId, frame.sequence)
        if (frames.containsKey(frame.sequence) || sequenceKey in seenSequences) {
            return OfferResult(accepted = false, duplicate = true)
        }

        // Only a forward step in sequence updates jitter; reordered arrivals still become the new
        // reference point below.
        if (lastArrivalNs > 0L && lastArrivalSequence >= 0L && frame.sequence > lastArrivalSequence) {
            // Smoothed deviation between actual and expected inter-arrival time.
            val arrivalDeltaMs = (nowNs - lastArrivalNs) / 1_000_000.0
            val sequenceDelta = frame.sequence - lastArrivalSequence
            val expectedMs = sequenceDelta * frameMs.toDouble()
            val transitMs = abs(arrivalDeltaMs - expectedMs)
            // Exponential smoothing with weight 0.08: a frame arriving 35 ms after its predecessor
            // instead of 20 ms deviates by 15 ms, which raises jitter from 0 to 1.2 ms.
            jitterMs = (transitMs * 0.08) + (jitterMs * 0.92)
            // Buffer about twice the jitter, plus one frame.
            targetDepthFrames = (ceil((jitterMs * 2.0) / frameMs.toDouble()).toInt() + 1)
                .coerceIn(minDepthFrames, maxDepthFrames)
        }
        lastArrivalNs = nowNs
        lastArrivalSequence = frame.sequence
        frames[frame.sequence] = frame
        seenSequences.add(sequenceKey)
        trimSeenWindow()

        if (expectedSequence == null) {
            expectedSequence = frame.sequence
            primingStartedAtMs = nowMs
        }
        trimFutureWindow()
        return OfferResult(accepted = true)
    }

    @Synchronized
    fun poll(nowMs: Long = System.nanoTime() / 1_000_000L): PollResult {
        val expected = expectedSequence ?: return PollResult.Conceal(missingSequence = null)
        // Priming: hold off until the target depth is buffered or maxWaitMs has passed since
        // priming began.
        if (frames.size < targetDepthFrames && (nowMs - primingStartedAtMs) < maxWaitMs) {
            return PollResult.Wait
        }

        frames.remove(expected)?.let {
            expectedSequence = expected + 1L
            return PollResult.Play(it)
        }

        frames[expected + 1L]?.let {
            expectedSequence = expected + 1L
            return PollResult.RecoverWithFec(expected, it)
        }

        val firstAvailable = firstKeyOrNull(frames)
        if (firstAvailable == null) return PollResult.Conceal(missingSequence = expected)

        // A gap wider than maxDepthFrames is skipped: with expected 10 and the first buffered
        // frame at 19, frame 19 plays and the cursor jumps to 20.
        if (firstAvailable > expected + maxDepthFrames) {
            val frame = frames.remove(firstAvailable)
            expectedSequence = firstAvailable + 1L
            return frame?.let { PollResult.Play(it) } ?: PollResult.Conceal(missingSequence = expected)
        }

        // A smaller gap is concealed one frame per poll, so frames for the sequences in between
        // can still arrive and play.
        if (firstAvailable > expected) {
            expectedSequence = expected + 1L
            return PollResult.Conceal(missingSequence = expected)
        }

        // Only frames below the cursor remain here; they are discarded and the cursor stays put,
        // so the next poll retries the same sequence.
        trimStaleFrames(expected)
        return PollResult.Conceal(missingSequence = expected)
    }

    private fun resetActiveWindow(newStreamId: Long, nowMs: Long) {
        frames.clear()
        seenSequences.clear()
        activeStreamId = newStreamId
        expectedSequence = null
        primingStartedAtMs = nowMs
        lastArrivalNs = 0L
        lastArrivalSequence = -1L
        jitterMs = 0.0
        targetDepthFrames = minDepthFrames
    }

    private fun retireActiveStream(streamId: Long) {
        retiredStreamIds.add(streamId)
        // Keeps only the most recent RETIRED_STREAM_WINDOW ids, evicting in insertion order.
        while (retiredStreamIds.size > RETIRED_STREAM_WINDOW) {
            val oldest = retiredStreamIds.firstOrNull() ?: break
            retiredStreamIds.remove(oldest)
        }
    }

    private fun trimFutureWindow() {
        while (frames.size > maxRetainedFrames) {
            // Drops the highest sequences, keeping the frames nearest the playout cursor.
            frames.pollLastEntry()
        }
    }

    private fun trimStaleFrames(expected: Long) {
        while (frames.isNotEmpty()) {
            val firstKey = frames.firstKey()
            if (firstKey >= expected) return
            frames.remove(firstKey)
        }
    }

    private fun trimSeenWindow() {
        val maxSeen = maxRetainedFrames * 2
        while (seenSequences.size > maxSeen) {
            val oldest = seenSequences.firstOrNull() ?: return
            seenSequences.remove(oldest)
        }
    }

    private fun firstKeyOrNull(map: TreeMap<Long, Frame>): Long? = if (map.isEmpty()) null else map.firstKey()

    companion object {
        const val LEGACY_STREAM_ID = 0L
        private const val RETIRED_STREAM_WINDOW = 4
    }
}
