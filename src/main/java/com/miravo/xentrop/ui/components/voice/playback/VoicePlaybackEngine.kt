/*
 * Holds one MediaPlayer for the whole process, owned by at most one message id. Its state is
 * published as a single snapshot flow, from which the phase, the active message id and the
 * playback notification are derived. Positions per message live in a bounded stash, so a note that
 * loses the player resumes where it stopped. launchPrepare releases another owner's player,
 * prepares a new one off the main thread, requests focus, takes ownership, seeks to the stashed
 * position and starts a polling loop. Pause, seek, release and completion each write the snapshot
 * and the stash together. ensureInitialized must run before any call that needs focusHandle.
 */
package com.miravo.xentrop.ui.components.voice.playback

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.tracing.Trace
import com.miravo.xentrop.service.VoiceNotePlaybackNotifier
import com.miravo.xentrop.ui.components.voice.PlaybackAudioFocusHandle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cap on the stash. Because the map is access-ordered, inserting the 161st id evicts the least
 * recently used one, and a later timelineFlow call for that id gets a fresh flow starting at 0.
 */
private const val MAX_STASH_FLOWS = 160

/** Playback speeds. */
private val PLAYBACK_SPEEDS = listOf(1.0f, 1.5f, 2.0f)

/**
 * Negative positions are clamped to 0. SEEK_CLOSEST lands on the nearest frame rather than on a
 * sync frame.
 */
fun MediaPlayer.seekVoiceMs(positionMs: Long) {
    val p = positionMs.coerceAtLeast(0L)
    seekTo(p, MediaPlayer.SEEK_CLOSEST)
}

/**
 * Process-wide single [MediaPlayer], transport position, and per-message timeline stash for voice waveforms.
 */
object VoicePlaybackEngine {
  /**
   * Guards the one-time setup in ensureInitialized and the appContext checks inside posted
   * callbacks.
   */
  private val initLock = Any()
  private var appContext: Context? = null
  private var audioManager: AudioManager? = null
  private var playbackFocusHandle: PlaybackAudioFocusHandle? = null
  /**
   * Focus changes, background pauses and seek completions are all replayed on the main looper
   * through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * The focus listener calls into this bridge, whose lambdas ensureInitialized assigns after the
   * listener exists. Until then each lambda is a no-op.
   */
  private val focusBridge = EngineFocusBridge()

  /** Single active MediaPlayer and the message that owns it; guarded by [playerLock]. */
  private var mediaPlayer: MediaPlayer? = null
  /**
   * Set and cleared together with mediaPlayer. A matching owner is what lets playerFor, pause,
   * sync and release act.
   */
  private var owningMessageId: String? = null

  /**
   * Main.immediate runs the position loop and the notification collector on the main thread.
   * SupervisorJob keeps a failure in one from cancelling the other.
   */
  private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var positionJob: Job? = null

  /**
   * Null means no attempt is in progress. The position loop writes Playing ticks only here, while
   * pause, seek and release also copy positions into the stash.
   */
  private val _activePlayback = MutableStateFlow<ActivePlaybackSnapshot?>(null)
  val activePlayback: StateFlow<ActivePlaybackSnapshot?> = _activePlayback.asStateFlow()

  /**
   * Eager sharing keeps the value current even with no collectors. A null snapshot reads as Idle.
   */
  val phase: StateFlow<PlaybackPhase> =
    _activePlayback
      .map { it?.phase ?: PlaybackPhase.Idle }
      .stateIn(engineScope, SharingStarted.Eagerly, PlaybackPhase.Idle)

  val activeMessageId: StateFlow<String?> =
    _activePlayback
      .map { it?.messageId }
      .stateIn(engineScope, SharingStarted.Eagerly, null)

  /**
   * With no replay and DROP_OLDEST, tryEmit never fails. A 17th unread event pushes out the oldest
   * one. Events emitted while nobody collects are lost.
   */
  private val _playbackEvents = MutableSharedFlow<PlaybackEvent>(
    replay = 0,
    extraBufferCapacity = 16,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  val playbackEvents: SharedFlow<PlaybackEvent> = _playbackEvents.asSharedFlow()

  /**
   * Lock order is playerLock, then stashLock, because recordStashedTimeline runs inside playerLock
   * sections. No stashLock section ever takes playerLock.
   */
  private val playerLock = Any()
  private val stashLock = Any()
  /**
   * Access order (third argument true) means getOrPut and plain reads both refresh an entry.
   * Eviction therefore drops the id least recently read or written.
   */
  private val stashTimelineFlows = object : LinkedHashMap<String, MutableStateFlow<Long>>(256, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MutableStateFlow<Long>>): Boolean =
      size > MAX_STASH_FLOWS
  }

  /**
   * Callers register a handler keyed by message id so that when the
   * engine detects audio focus loss it can update the correct UI. Only one
   * message can own focus at a time so only the owner's lambda fires.
   */
  private val focusHandlers = ConcurrentHashMap<String, () -> Unit>()

  /** Whether the process is in the foreground; the position loop stops when backgrounded and idle. */
  @Volatile
  private var isAppForeground: Boolean = true

  /**
   * Returns the same flow for an id until it is evicted or removed. Collectors of a dropped flow
   * stop seeing updates, because later writes create a new flow.
   */
  fun timelineFlow(messageId: String): StateFlow<Long> {
    val flow =
      synchronized(stashLock) {
        stashTimelineFlows.getOrPut(messageId) { MutableStateFlow(0L) }
      }
    return flow
  }

  /**
   * Drops the cached timeline StateFlow for [messageId].
   * Active playback preserves stash data.
   */
  fun removeStashFlow(messageId: String) {
    // Checked under playerLock, which is released before stashLock is taken to keep the lock
    // order. Ownership can change between the two.
    synchronized(playerLock) {
      if (owningMessageId == messageId) return
    }
    synchronized(stashLock) {
      stashTimelineFlows.remove(messageId)
    }
  }

  /**
   * The live snapshot wins for its owner, because the position loop updates only the snapshot. Any
   * other id reads the stash, and an unknown id gives 0 without creating an entry.
   */
  fun timelineMsFor(messageId: String): Long {
    _activePlayback.value?.takeIf { it.messageId == messageId }?.let { return it.positionMs }
    return synchronized(stashLock) { stashTimelineFlows[messageId]?.value ?: 0L }
  }

  /**
   * Stores the clamped position for [messageId] in the timeline stash.
   */
  fun recordStashedTimeline(messageId: String, positionMs: Long) {
    val clamped = positionMs.coerceAtLeast(0L)
    synchronized(stashLock) {
      // getOrPut registers unknown ids, so recording a position can evict the eldest stashed flow.
      val flow = stashTimelineFlows.getOrPut(messageId) { MutableStateFlow(0L) }
      if (flow.value != clamped) flow.value = clamped
    }
  }

  /**
   * About 30 position updates per second while playing.
   */
  private const val POSITION_UPDATE_MS = 33L

  /**
   * Cancellation is cooperative, so a running loop stops at its next delay.
   */
  private fun stopPositionLoop() {
    positionJob?.cancel()
    positionJob = null
  }

  /**
   * A player that throws from isPlaying is treated as idle, and the loop stops.
   */
  private fun maybePausePositionLoopIfIdle() {
    synchronized(playerLock) {
      val mp = mediaPlayer
      if (mp != null && runCatching { mp.isPlaying }.getOrDefault(false)) return
    }
    stopPositionLoop()
  }

  /**
   * Skips when the player is absent or not playing, or when a loop is already active, so returning
   * to the foreground never starts a second loop.
   */
  private fun maybeRestartPositionLoopIfPlaying() {
    synchronized(playerLock) {
      val mp = mediaPlayer ?: return
      if (!runCatching { mp.isPlaying }.getOrDefault(false)) return
    }
    if (positionJob?.isActive == true) return
    startPositionLoop()
  }

  private fun emitPlaybackEvent(event: PlaybackEvent) {
    _playbackEvents.tryEmit(event)
  }

  /**
   * Each tick reads the owner and player under playerLock and ends once either is null. When not
   * playing, it polls every 120 ms, or stops for good while the app is in the background. When
   * playing, it waits 33 ms, rechecks, then publishes position and duration. If the player reports
   * a duration of 0 or less, it takes the snapshot's duration instead. Any exception ends the
   * loop, including the cancellation thrown from delay, and finally closes the trace section.
   */
  private fun startPositionLoop() {
    stopPositionLoop()
    positionJob = engineScope.launch {
      while (isActive) {
        val (owner, player) = synchronized(playerLock) {
          val o = owningMessageId ?: return@launch
          val p = mediaPlayer ?: return@launch
          o to p
        }
        Trace.beginSection("VoicePlaybackPosition")
        try {
          val playing = runCatching { player.isPlaying }.getOrDefault(false)
          if (!isAppForeground && !playing) {
            // Cancels its own job; the return ends it at once.
            stopPositionLoop()
            return@launch
          }
          if (!playing) {
            delay(120)
            continue
          }
          delay(POSITION_UPDATE_MS)
          // This check is not wrapped in runCatching, so a player released during the wait throws
          // and ends the loop through the outer catch.
          if (!player.isPlaying) continue
          val pos = player.currentPosition.toLong()
          val dur = try {
            val d = player.duration
            when {
              d > 0 -> d.toLong()
              else -> _activePlayback.value?.takeIf { it.messageId == owner }?.durationMs ?: 0L
            }
          } catch (_: Exception) {
            _activePlayback.value?.takeIf { it.messageId == owner }?.durationMs ?: 0L
          }
          _activePlayback.value =
            ActivePlaybackSnapshot(owner, pos, dur, PlaybackPhase.Playing)
        } catch (_: Exception) {
          return@launch
        } finally {
          Trace.endSection()
        }
      }
    }
  }

  /**
   * Only the first call takes effect. It keeps the application context, builds the focus handle,
   * and wires the focus, lifecycle and notification hooks. Adding a ProcessLifecycleOwner observer
   * requires the main thread, so the first call must come from it.
   */
  fun ensureInitialized(context: Context) {
    synchronized(initLock) {
      if (appContext != null) return
      appContext = context.applicationContext
      val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audioManager = am
      val changeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
          // Permanent and transient loss take the same path to the owner's UI handler.
          AudioManager.AUDIOFOCUS_LOSS,
          AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> focusBridge.onLoss()
          AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> focusBridge.onDuck()
          // Regaining focus only restores full volume; it does not restart playback.
          AudioManager.AUDIOFOCUS_GAIN -> focusBridge.onUnduck()
        }
      }
      playbackFocusHandle = PlaybackAudioFocusHandle(am, changeListener)
      // Wire focus bridge callbacks (always run on main thread via mainHandler).
      focusBridge.onLoss = {
        mainHandler.post {
          // The owner is read when the post runs, not when focus changed. With no owner or no
          // registered handler, the loss is ignored.
          val ownerId = synchronized(playerLock) { owningMessageId }
          if (ownerId != null) focusHandlers[ownerId]?.invoke()
        }
      }
      // Ducking lowers both channels to 0.3 on the current player, if there is one.
      focusBridge.onDuck = {
        mainHandler.post { try { synchronized(playerLock) { mediaPlayer?.setVolume(0.3f, 0.3f) } } catch (_: Exception) {} }
      }
      focusBridge.onUnduck = {
        mainHandler.post { try { synchronized(playerLock) { mediaPlayer?.setVolume(1f, 1f) } } catch (_: Exception) {} }
      }
      // Leaving the foreground stops the loop only when nothing is playing. Returning restarts it
      // only if playback is live.
      ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
          isAppForeground = true
          maybeRestartPositionLoopIfPlaying()
        }

        override fun onStop(owner: LifecycleOwner) {
          isAppForeground = false
          maybePausePositionLoopIfIdle()
        }
      })
      // Each Playing snapshot, including every 33 ms position tick, calls update. Any other phase,
      // or a null snapshot, dismisses the notification.
      engineScope.launch {
        _activePlayback.collect { snap ->
          val ctx = appContext ?: return@collect
          if (snap?.phase == PlaybackPhase.Playing) {
            VoiceNotePlaybackNotifier.update(ctx)
          } else {
            VoiceNotePlaybackNotifier.dismiss(ctx)
          }
        }
      }
    }
  }

  /**
   * Register a lambda that will be invoked on the main thread when audio focus
   * is lost for a playback session owned by [messageId].
   */
  fun registerFocusHandler(messageId: String, onFocusLossUi: () -> Unit) {
    // One handler per id; registering again replaces the previous one.
    focusHandlers[messageId] = onFocusLossUi
  }

  /** Remove the focus-loss callback for [messageId]. */
  fun unregisterFocusHandler(messageId: String) {
    focusHandlers.remove(messageId)
  }

  /** Pause voice playback when the process leaves the foreground. */
  fun pauseVoiceIfPlayingForBackground() {
    // Prefers the owner's UI handler so bubble state follows the pause. Without one, it pauses the
    // player directly and stores its position.
    mainHandler.post {
      if (synchronized(initLock) { appContext == null }) return@post
      val oid = synchronized(playerLock) { owningMessageId } ?: return@post
      val cb = focusHandlers[oid]
      if (cb != null) cb() else pauseForExclusivityStop(oid)
    }
  }

  /** Pauses the active voice note from the notification; uses the same path as the background pause. */
  fun pauseActiveVoiceFromNotification() {
    // Same path as the background pause: does nothing before initialization or when no message
    // owns the player.
    mainHandler.post {
      if (synchronized(initLock) { appContext == null }) return@post
      val oid = synchronized(playerLock) { owningMessageId } ?: return@post
      val cb = focusHandlers[oid]
      if (cb != null) cb() else pauseForExclusivityStop(oid)
    }
  }

  /** Refreshes the voice note notification while playback is active. */
  fun refreshVoiceNoteNotificationIfPlaying() {
    // Does nothing before initialization, or unless the current snapshot is Playing.
    mainHandler.post {
      val ctx = synchronized(initLock) { appContext } ?: return@post
      if (_activePlayback.value?.phase == PlaybackPhase.Playing) {
        VoiceNotePlaybackNotifier.update(ctx)
      }
    }
  }

  /**
   * Throws IllegalStateException until ensureInitialized has run.
   */
  internal fun focusHandle(): PlaybackAudioFocusHandle =
    playbackFocusHandle ?: error("VoicePlaybackEngine.ensureInitialized not called")

  /**
   * The reference is returned outside the lock and can be released meanwhile. The engine's own
   * uses of it are wrapped in try blocks.
   */
  fun playerFor(messageId: String): MediaPlayer? =
    synchronized(playerLock) {
      if (owningMessageId == messageId) mediaPlayer else null
    }

  /** Pauses the owner's player without releasing it and stores its position. */
  fun pauseForExclusivityStop(messageId: String) {
    // Stopped before the lock so the loop cannot overwrite the Paused snapshot with another
    // Playing tick.
    stopPositionLoop()
    synchronized(playerLock) {
      if (owningMessageId != messageId) return
      val mp = mediaPlayer
      try {
        mp?.pause()
      } catch (_: Exception) {
      }
      // If the player throws, the position falls back to 0.
      val pos =
        try {
          (mp?.currentPosition ?: 0).toLong()
        } catch (_: Exception) {
          0L
        }
      // Duration comes from the player when positive, else from this id's snapshot, else 0. A
      // player reporting -1 with a snapshot of 45000 keeps 45000.
      val dur =
        try {
          val d = mp?.duration ?: 0
          when {
            d > 0 -> d.toLong()
            else -> _activePlayback.value?.takeIf { it.messageId == messageId }?.durationMs ?: 0L
          }
        } catch (_: Exception) {
          _activePlayback.value?.takeIf { it.messageId == messageId }?.durationMs ?: 0L
        }
      // Snapshot and stash get the same position, so a later timelineMsFor agrees with either
      // source.
      _activePlayback.value =
        ActivePlaybackSnapshot(messageId, pos, dur.coerceAtLeast(0L), PlaybackPhase.Paused)
      recordStashedTimeline(messageId, pos)
    }
  }

  /** Writes [positionMs] into the snapshot and stash when [messageId] owns the player. */
  fun syncActiveTimelineIfOwner(messageId: String, positionMs: Long) {
    // Used by seekTo. The phase follows whether the player is actually running, so seeking while
    // paused stays Paused.
    synchronized(playerLock) {
      if (owningMessageId != messageId) return
      val mp = mediaPlayer
      val dur =
        try {
          val d = mp?.duration ?: 0
          when {
            d > 0 -> d.toLong()
            else -> _activePlayback.value?.takeIf { it.messageId == messageId }?.durationMs ?: 0L
          }
        } catch (_: Exception) {
          _activePlayback.value?.takeIf { it.messageId == messageId }?.durationMs ?: 0L
        }
      val clampedDur = dur.coerceAtLeast(0L)
      val phase =
        when {
          mp?.let { runCatching { it.isPlaying }.getOrDefault(false) } == true -> PlaybackPhase.Playing
          else -> PlaybackPhase.Paused
        }
      _activePlayback.value =
        ActivePlaybackSnapshot(messageId, positionMs.coerceAtLeast(0L), clampedDur, phase)
      recordStashedTimeline(messageId, positionMs.coerceAtLeast(0L))
    }
  }

  /**
   * Frees the shared player when nothing is playing on it, stashing the owner's position so the
   * note resumes where it stopped. Bubbles call this as they leave composition; a note that is
   * still playing keeps its player.
   */
  fun releasePlayerResources() {
    // Returns early when there is no player, while it plays, or when there is no owner. The lock
    // is dropped before releaseIfOwner, which checks ownership again.
    val owner = synchronized(playerLock) {
      val mp = mediaPlayer ?: return
      val playing = runCatching { mp.isPlaying }.getOrDefault(false)
      if (playing) return
      owningMessageId
    } ?: return
    releaseIfOwner(owner)
  }

  /** Stops the position loop once no message owns the player any more. */
  fun cancelPlaybackCleanup() {
    // Only stops the position loop, and only when the player is absent or not playing.
    maybePausePositionLoopIfIdle()
  }

  /**
   * Moves [messageId] to [positionMs]: the owner's player seeks there, and the stored timeline
   * follows either way, so a note that is not loaded starts from there next time.
   */
  fun seekTo(messageId: String, positionMs: Long) {
    // The stash is written first, so a note without the player moves too. Negative input becomes
    // 0; for example, -50 stores 0.
    val target = positionMs.coerceAtLeast(0L)
    recordStashedTimeline(messageId, target)
    playerFor(messageId)?.let { mp ->
      try {
        mp.seekVoiceMs(target)
      } catch (_: Exception) {
      }
    }
    // For the owner, this overwrites the snapshot with the target rather than the player's
    // reported position.
    syncActiveTimelineIfOwner(messageId, target)
  }

  /**
   * The loop is stopped even when messageId does not own the player. The snapshot position is
   * captured before the lock and stashed afterwards, or 0 when the snapshot belongs to another id.
   * Non-owners return before anything is cleared.
   */
  fun releaseIfOwner(messageId: String) {
    stopPositionLoop()
    val afterSnap =
      _activePlayback.value?.takeIf { it.messageId == messageId }
    synchronized(playerLock) {
      if (owningMessageId != messageId) return
      try {
        mediaPlayer?.setOnSeekCompleteListener(null)
      } catch (_: Exception) {
      }
      try {
        mediaPlayer?.release()
      } catch (_: Exception) {
      }
      mediaPlayer = null
      owningMessageId = null
    }
    val tStash = afterSnap?.positionMs ?: 0L
    recordStashedTimeline(messageId, tStash)
    _activePlayback.value = null
  }

  /**
   * Starts playback of audioPath for hooks.messageId. Another message's player is released first
   * and its position stashed, then a Preparing snapshot is published at once. The player is built
   * on IO, prepared asynchronously on Main, and takes ownership in the prepared callback. If this
   * message already owns a player, that player stays until the prepared callback replaces it.
   */
  fun launchPrepare(
    context: Context,
    scope: CoroutineScope,
    audioPath: String,
    hooks: VoicePlaybackUiHooks,
  ) {
    ensureInitialized(context)
    synchronized(playerLock) {
      val prevOwner = owningMessageId
      if (prevOwner != null && prevOwner != hooks.messageId) {
        // Prefers the snapshot position for the old owner, then the player's current position,
        // then 0.
        val tStash = _activePlayback.value?.takeIf { it.messageId == prevOwner }?.positionMs
          ?: try {
            (mediaPlayer?.currentPosition ?: 0).toLong()
          } catch (_: Exception) {
            0L
          }
        recordStashedTimeline(prevOwner, tStash.coerceAtLeast(0L))
        stopPositionLoop()
        _activePlayback.value = null
        try {
          mediaPlayer?.setOnSeekCompleteListener(null)
        } catch (_: Exception) {
        }
        try {
          mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
        owningMessageId = null
      }
    }
    // The old owner's snapshot was cleared above, so timelineMsFor reads this id's stash unless
    // this id already held the snapshot.
    _activePlayback.value =
      ActivePlaybackSnapshot(
        messageId = hooks.messageId,
        positionMs = timelineMsFor(hooks.messageId),
        durationMs = hooks.durationHintMs.coerceAtLeast(0L),
        phase = PlaybackPhase.Preparing,
      )

    // setDataSource can block on file access, so it runs on IO; the callbacks are installed back
    // on Main.
    scope.launch(Dispatchers.IO) {
      val freshPlayer = MediaPlayer()
      try {
        freshPlayer.setDataSource(audioPath)
        withContext(Dispatchers.Main) {
          // If the caller's scope has ended, the unprepared player is released and the Preparing
          // state cleared.
          if (!scope.isActive) {
            try {
              freshPlayer.release()
            } catch (_: Exception) {
            }
            hooks.setIsPreparing(false)
            _activePlayback.value = null
            return@withContext
          }
          // Captured once and shared by the completion and prepared callbacks.
          val handle = focusHandle()

          // On completion, focus is abandoned and the player is paused but kept owned. A Completed
          // snapshot is published, speed and route are reset, and the coordinator is released. The
          // player then seeks to 0. Once the seek completes, it is set to 1.0x, paused, stashed at
          // 0 and published as Paused at 0.
          freshPlayer.setOnCompletionListener {
            stopPositionLoop()
            try {
              handle.abandon()
            } catch (_: Exception) {
            }
            try {
              it.pause()
            } catch (_: Exception) {
            }
            val dur =
              try {
                // The position is the larger of the two durations: a player at 12000 with content
                // at 12040 gives 12040.
                maxOf(it.duration.takeIf { d -> d > 0 }?.toLong() ?: 0L, hooks.getContentDurationMs())
              } catch (_: Exception) {
                hooks.getContentDurationMs()
              }
            val durClamped = dur.coerceAtLeast(0L)
            _activePlayback.value =
              ActivePlaybackSnapshot(
                messageId = hooks.messageId,
                positionMs = durClamped,
                durationMs = hooks.getContentDurationMs().coerceAtLeast(0L),
                phase = PlaybackPhase.Completed,
              )
            hooks.setIsPlaying(false)
            recordStashedTimeline(hooks.messageId, durClamped)
            hooks.setSpeedIndex(0)
            hooks.coordinatorRelease()
            hooks.setLastAppliedSpeakerRouteNull()
            if (hooks.shouldFireOnListened()) {
              hooks.onListened()
            }

            // Lets resumePlayback restart from 0 if play is pressed before this seek finishes.
            hooks.setPendingSeekToStart(true)

            // Removes itself after one run, so later seeks do not repeat the reset.
            val installAfterCompletedSeek =
              MediaPlayer.OnSeekCompleteListener { mp ->
                mainHandler.post {
                  try {
                    mp.playbackParams = PlaybackParams().setSpeed(PLAYBACK_SPEEDS[0].toFloat())
                  } catch (_: Exception) {
                  }
                  try {
                    mp.pause()
                  } catch (_: Exception) {
                  }
                  // Replaces the end position stashed above, so the next play starts at 0.
                  recordStashedTimeline(hooks.messageId, 0L)
                  hooks.setPendingSeekToStart(false)
                  _activePlayback.value =
                    ActivePlaybackSnapshot(
                      messageId = hooks.messageId,
                      positionMs = 0L,
                      durationMs = hooks.getContentDurationMs().coerceAtLeast(0L),
                      phase = PlaybackPhase.Paused,
                    )
                  try {
                    mp.setOnSeekCompleteListener(null)
                  } catch (_: Exception) {
                  }
                }
              }

            it.setOnSeekCompleteListener(installAfterCompletedSeek)
            try {
              // If seeking throws, the same reset is posted directly instead of waiting for a seek
              // callback.
              it.seekVoiceMs(0L)
            } catch (_: Exception) {
              mainHandler.post {
                try {
                  it.playbackParams = PlaybackParams().setSpeed(PLAYBACK_SPEEDS[0].toFloat())
                } catch (_: Exception) {
                }
                try {
                  it.pause()
                } catch (_: Exception) {
                }
                recordStashedTimeline(hooks.messageId, 0L)
                hooks.setPendingSeekToStart(false)
                _activePlayback.value =
                  ActivePlaybackSnapshot(
                    messageId = hooks.messageId,
                    positionMs = 0L,
                    durationMs = hooks.getContentDurationMs().coerceAtLeast(0L),
                    phase = PlaybackPhase.Paused,
                  )
              }
            }
          }

          // Duration is the player's if positive, else the hint, else 0. Focus is requested only
          // now. On denial, the new player is released, ownership is cleared and FocusDenied is
          // emitted without starting playback.
          freshPlayer.setOnPreparedListener { mp ->
            val duration = when {
              mp.duration > 0 -> mp.duration.toLong()
              hooks.durationHintMs > 0L -> hooks.durationHintMs
              else -> 0L
            }
            hooks.setContentDurationMs(duration)
            hooks.setIsPreparing(false)
            hooks.applyAudioRouteIfChanged(hooks.isSpeakerOn())
            if (handle.request() != android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
              stopPositionLoop()
              try {
                mp.release()
              } catch (_: Exception) {
              }
              synchronized(playerLock) {
                mediaPlayer = null
                owningMessageId = null
              }
              _activePlayback.value = null
              hooks.coordinatorRelease()
              emitPlaybackEvent(PlaybackEvent.FocusDenied(hooks.messageId))
              return@setOnPreparedListener
            }
            synchronized(playerLock) {
              // Any different player still held is released, so only one stays live.
              if (mediaPlayer != null && mediaPlayer !== mp) {
                try {
                  mediaPlayer?.setOnSeekCompleteListener(null)
                } catch (_: Exception) {
                }
                try {
                  mediaPlayer?.release()
                } catch (_: Exception) {
                }
              }
              mediaPlayer = mp
              owningMessageId = hooks.messageId
            }
            // Resumes only from a position before the end. With a duration of 30000, a stash of
            // 12000 resumes there, while 30000 starts at 0. An unknown duration keeps any stash.
            val resumeMs = timelineMsFor(hooks.messageId).takeIf { duration <= 0L || it < duration } ?: 0L
            if (resumeMs > 0L) {
              try {
                mp.seekVoiceMs(resumeMs)
              } catch (_: Exception) {
              }
            }
            mp.start()
            // getSpeedIndex must be in 0..2 to index PLAYBACK_SPEEDS.
            hooks.applySpeed(PLAYBACK_SPEEDS[hooks.getSpeedIndex()])
            hooks.setIsPlaying(true)
            _activePlayback.value =
              ActivePlaybackSnapshot(
                messageId = hooks.messageId,
                positionMs = resumeMs,
                durationMs = duration,
                phase = PlaybackPhase.Playing,
              )
            // Playback after prepare resumes from the stashed position, and the stash keeps that
            // position.
            recordStashedTimeline(hooks.messageId, resumeMs)
            startPositionLoop()
          }

          // Returning true marks the error as handled, so MediaPlayer does not call OnCompletion.
          // Only a player that is not the current one is released; the owned player stays in
          // place.
          freshPlayer.setOnErrorListener { errPlayer, _, _ ->
            hooks.setIsPreparing(false)
            hooks.setIsError(true)
            if (synchronized(playerLock) { mediaPlayer !== errPlayer }) {
              try {
                errPlayer.release()
              } catch (_: Exception) {
              }
            }
            _activePlayback.value = null
            true
          }

          // All listeners are set before prepareAsync, so its callbacks find them installed.
          Trace.beginSection("MediaPrepare")
          try {
            freshPlayer.prepareAsync()
          } finally {
            Trace.endSection()
          }
        }
      } catch (e: Exception) {
        // Covers setDataSource and prepare failures and cancellation during the hop to Main. UI
        // flags change only while the scope is still active.
        Log.e("VoiceBubble", "Playback error", e)
        try {
          freshPlayer.release()
        } catch (_: Exception) {
        }
        if (scope.isActive) {
          withContext(Dispatchers.Main) {
            hooks.setIsPreparing(false)
            hooks.setIsError(true)
            _activePlayback.value = null
          }
        }
      }
    }
  }

  /**
   * Focus is requested before the ownership check; a denial emits FocusDenied and does nothing
   * else. For the owner, an unknown content duration is first filled from the player or the hint.
   */
  fun resumePlayback(hooks: VoicePlaybackUiHooks) {
    val handle = focusHandle()
    if (handle.request() != android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      emitPlaybackEvent(PlaybackEvent.FocusDenied(hooks.messageId))
      return
    }
    val player =
      synchronized(playerLock) {
        if (owningMessageId != hooks.messageId) return
        mediaPlayer
      } ?: return
    val durationMs = hooks.getContentDurationMs()
    if (durationMs <= 0L) {
      try {
        val d = player.duration
        hooks.setContentDurationMs(
          when {
            d > 0 -> d.toLong()
            hooks.durationHintMs > 0L -> hooks.durationHintMs
            else -> 0L
          }
        )
      } catch (_: Exception) {
      }
    }
    try {
      player.setOnSeekCompleteListener(null)
    } catch (_: Exception) {
    }

    // Restart from the beginning when a seek to start is pending or the player sits past the start with no stashed timeline.
    val seekToStart =
      hooks.getPendingSeekToStart() ||
        (timelineMsFor(hooks.messageId) == 0L &&
          runCatching { player.currentPosition.toLong() }.getOrDefault(0L) > 200L)
    // A pending post-completion seek, or a stash of 0 with the player at 5000 ms, restarts from 0.
    // A player at 150 ms with a stash of 0 just continues.
    if (seekToStart) {
      // The UI flag flips at once, while start, speed, route and the Playing snapshot wait for the
      // seek to complete.
      hooks.setIsPlaying(true)
      player.setOnSeekCompleteListener { mp ->
        mainHandler.post {
          try {
            mp.setOnSeekCompleteListener(null)
          } catch (_: Exception) {
          }
          hooks.setPendingSeekToStart(false)
          try {
            mp.start()
          } catch (_: Exception) {
          }
          hooks.applySpeed(PLAYBACK_SPEEDS[hooks.getSpeedIndex()])
          hooks.applyAudioRouteIfChanged(hooks.isSpeakerOn())
          val dur = hooks.getContentDurationMs().coerceAtLeast(0L)
          val curPos =
            try {
              mp.currentPosition.toLong()
            } catch (_: Exception) {
              0L
            }
          _activePlayback.value =
            ActivePlaybackSnapshot(hooks.messageId, curPos, dur, PlaybackPhase.Playing)
          startPositionLoop()
        }
      }
      // If the seek itself throws, playback starts from wherever the player is.
      try {
        player.seekVoiceMs(0L)
      } catch (_: Exception) {
        mainHandler.post {
          try {
            player.start()
          } catch (_: Exception) {
          }
          hooks.applySpeed(PLAYBACK_SPEEDS[hooks.getSpeedIndex()])
          hooks.applyAudioRouteIfChanged(hooks.isSpeakerOn())
          val dur = hooks.getContentDurationMs().coerceAtLeast(0L)
          val curPos =
            try {
              player.currentPosition.toLong()
            } catch (_: Exception) {
              0L
            }
          _activePlayback.value =
            ActivePlaybackSnapshot(hooks.messageId, curPos, dur, PlaybackPhase.Playing)
          startPositionLoop()
        }
      }
      return
    }

    // Direct resume from the player's current position.
    player.start()
    hooks.applySpeed(PLAYBACK_SPEEDS[hooks.getSpeedIndex()])
    hooks.applyAudioRouteIfChanged(hooks.isSpeakerOn())
    hooks.setIsPlaying(true)
    val dur = hooks.getContentDurationMs().coerceAtLeast(0L)
    val curPos =
      try {
        player.currentPosition.toLong()
      } catch (_: Exception) {
        0L
      }
    _activePlayback.value =
      ActivePlaybackSnapshot(hooks.messageId, curPos, dur, PlaybackPhase.Playing)
    startPositionLoop()
  }

  /**
   * Abandons focus and stops the loop for any id, but pauses only the owner's player. Position
   * comes from the owner's player, else the stored timeline. Duration comes from the player if
   * positive, else from the hooks. A Paused snapshot and stash entry are written for
   * hooks.messageId either way.
   */
  fun pausePlayback(hooks: VoicePlaybackUiHooks) {
    focusHandle().abandon()
    stopPositionLoop()
    synchronized(playerLock) {
      if (owningMessageId == hooks.messageId) {
        try {
          mediaPlayer?.pause()
        } catch (_: Exception) {
        }
      }
    }
    val mp = playerFor(hooks.messageId)
    val pos =
      try {
        mp?.currentPosition?.toLong() ?: timelineMsFor(hooks.messageId)
      } catch (_: Exception) {
        timelineMsFor(hooks.messageId)
      }
    val dur =
      try {
        val d = mp?.duration ?: 0
        when {
          d > 0 -> d.toLong()
          else -> hooks.getContentDurationMs()
        }
      } catch (_: Exception) {
        hooks.getContentDurationMs()
      }
    val durClamped = dur.coerceAtLeast(0L)
    _activePlayback.value =
      ActivePlaybackSnapshot(hooks.messageId, pos, durClamped, PlaybackPhase.Paused)
    recordStashedTimeline(hooks.messageId, pos)
    hooks.setIsPlaying(false)
    hooks.setLastAppliedSpeakerRouteNull()
    hooks.coordinatorRelease()
  }
}
