/*
 * Captures microphone PCM in fixed-size frames and hands each frame to a callback as Base64, and
 * plays Base64 PCM chunks pushed in by the caller through a streaming AudioTrack. Both directions
 * keep their state in process-wide top-level variables, and each runs one worker thread. Either
 * start switches the audio manager into communication mode, and the saved mode is restored only
 * once both capture and playback are idle. Playback runs off a queue: enqueue adds chunks and a
 * byte count, the worker waits for the prebuffer before calling play, and finish, clear and stop
 * steer it through flags and a generation counter. The ByJs functions turn UTS callbacks into
 * Kotlin lambdas and forward to the plain functions.
 */
package uts.sdk.modules.pcmRealtimeUtts

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Base64
import android.util.Log
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.toString
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

val TAG = "pcm-realtime-utts"

/**
 * The capture worker rereads this before every read, so nulling it ends the read loop.
 */
var recorder: AudioRecord? = null
var worker: Thread? = null
var running = false
var gainControl: AutomaticGainControl? = null
var echoCanceler: AcousticEchoCanceler? = null
var noiseSuppressor: NoiseSuppressor? = null
var frameHandler: ((FrameEvent) -> Unit)? = null
var frameErrorHandler: ((Any) -> Unit)? = null
var audioManager: AudioManager? = null
/**
 * The saved mode and speakerphone values below are taken only on the first entry, so a second
 * start cannot overwrite the state that will be restored.
 */
var communicationModeEntered = false
var previousAudioMode = AudioManager.MODE_NORMAL
var previousSpeakerphoneOn = false

var playbackTrack: AudioTrack? = null
var playbackWorker: Thread? = null
var playbackRunning = false
var playbackHandler: ((PlaybackEvent) -> Unit)? = null
var playbackErrorHandler: ((Any) -> Unit)? = null
/**
 * Holds even-length chunks. playbackQueuedBytes tracks their total and is adjusted under this
 * queue's lock.
 */
var playbackQueue = LinkedBlockingQueue<ByteArray>()
var playbackQueuedBytes = 0
var playbackWrittenFrames = 0
var playbackStarted = false
var playbackEndRequested = false
var playbackSampleRate = 24000
/**
 * With the 24000 Hz mono 16-bit default, 3840 bytes is 1920 samples, or 80 ms of audio.
 */
var playbackPrebufferBytes = 3840
/**
 * Bumped by start, clear and stop. The worker compares a captured copy to drop a chunk it is
 * partway through writing.
 */
var playbackGeneration = 0
/**
 * Zero means no chunk has been enqueued yet for the current utterance.
 */
var playbackFirstEnqueueAt: Long = 0

/**
 * Missing context or audio service returns quietly without setting the flag. A later call can
 * still turn the speakerphone on, but it never saves state again.
 */
fun enterCommunicationMode(enableSpeakerphone: Boolean) {
	try {
		val context = UTSAndroid.appContext ?: return
		val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager? ?: return
		if (!communicationModeEntered) {
			previousAudioMode = am.mode
			previousSpeakerphoneOn = am.isSpeakerphoneOn
			am.mode = AudioManager.MODE_IN_COMMUNICATION
			audioManager = am
			communicationModeEntered = true
		}
		if (enableSpeakerphone) {
			am.isSpeakerphoneOn = true
		}
	} catch (error: Throwable) {
		Log.w(TAG, "enter communication mode failed: " + error)
	}
}

/**
 * Does nothing while capture or playback is running. The flag is cleared even if restoring threw,
 * so the restore is attempted only once.
 */
fun leaveCommunicationModeIfIdle() {
	if (running || playbackRunning) return
	if (!communicationModeEntered) return
	try {
		audioManager?.let { am ->
			am.isSpeakerphoneOn = previousSpeakerphoneOn
			am.mode = previousAudioMode
		}
	} catch (error: Throwable) {
		Log.w(TAG, "restore audio mode failed: " + error)
	}
	audioManager = null
	communicationModeEntered = false
}

/**
 * Each effect is released in its own try, so one failure does not skip the others.
 */
fun releaseCaptureEffects() {
	try { gainControl?.release() } catch (_: Throwable) { }
	try { echoCanceler?.release() } catch (_: Throwable) { }
	try { noiseSuppressor?.release() } catch (_: Throwable) { }
	gainControl = null
	echoCanceler = null
	noiseSuppressor = null
}

/**
 * Latency is measured only for "playing". For example, a first enqueue at t=1000 ms and play at
 * t=1085 ms reports 85.
 */
fun emitPlaybackEvent(type: String) {
	val handler = playbackHandler ?: return
	var latency = 0
	if (type == "playing" && playbackFirstEnqueueAt > 0) {
		latency = (System.currentTimeMillis() - playbackFirstEnqueueAt).toInt()
	}
	val event = PlaybackEvent(
		type = type,
		queuedBytes = playbackQueuedBytes,
		startupLatencyMs = latency
	)
	try {
		handler.invoke(event)
	} catch (error: Throwable) {
		Log.w(TAG, "playback event callback failed: " + error)
	}
}

fun reportPlaybackError(error: Any) {
	Log.e(TAG, "playback error: " + error.toString(10))
	playbackErrorHandler?.let {
		try {
			it.invoke(error)
		} catch (_: Throwable) { }
	}
}

/**
 * The high byte keeps its sign through toInt() and the low byte is masked. Bytes 0x00, 0x80 give
 * -32768. Requires offset + 1 < size.
 */
fun readPcm16LE(buffer: ByteArray, offset: Int): Int {
	return ((buffer[offset + 1].toInt() shl 8) or (buffer[offset].toInt() and 0xFF))
}

/**
 * 单帧自适应增益：按峰值分档放大，峰值过小时不处理。
 */
fun applyAdaptiveGain(buffer: ByteArray) {
	var maxPeak = 0
	var i = 0
	while (i + 1 < buffer.size) {
		var sample = readPcm16LE(buffer, i)
		// -32768 becomes 32768, which still fits in Int.
		if (sample < 0) sample = -sample
		if (sample > maxPeak) maxPeak = sample
		i += 2
	}
	// Frames whose peak is below 8 are treated as silence and left unchanged.
	if (maxPeak < 8) return

	// The gain doubles for each halving of the peak, so the scaled peak stays below 16384. For
	// example, a peak of 700 takes gain 16 and becomes 11200.
	val gain: Int = when {
		maxPeak < 512 -> 32
		maxPeak < 1024 -> 16
		maxPeak < 2048 -> 8
		maxPeak < 4096 -> 4
		maxPeak < 8192 -> 2
		else -> 1
	}
	if (gain == 1) return

	var j = 0
	while (j + 1 < buffer.size) {
		var sample = readPcm16LE(buffer, j)
		sample *= gain
		if (sample > 32767) {
			sample = 32767
		} else if (sample < -32768) {
			sample = -32768
		}
		// Writes the sample back little-endian, low byte first.
		buffer[j] = (sample and 0xFF).toByte()
		buffer[j + 1] = ((sample shr 8) and 0xFF).toByte()
		j += 2
	}
}

/**
 * Reports only effects created for the current capture, so the result is false everywhere when no
 * capture is running. If reading enabled throws, that effect counts as available.
 */
fun getAudioCapabilities(): AudioCapabilities {
	return AudioCapabilities(
		aecAvailable = echoCanceler?.let {
			try { it.enabled } catch (_: Throwable) { true }
		} ?: false,
		noiseSuppressorAvailable = noiseSuppressor?.let {
			try { it.enabled } catch (_: Throwable) { true }
		} ?: false,
		agcAvailable = gainControl?.let {
			try { it.enabled } catch (_: Throwable) { true }
		} ?: false
	)
}

/**
 * Leaves running, worker and the communication mode alone; callers handle those.
 */
fun releaseCaptureRecorderOnly() {
	try {
		recorder?.let { rec ->
			if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
				rec.stop()
			}
			rec.release()
		}
	} catch (error: Throwable) {
		Log.w(TAG, "stop error: " + error)
	}
	releaseCaptureEffects()
	recorder = null
	frameHandler = null
	frameErrorHandler = null
}

/**
 * running is cleared before the recorder is released, so a read that fails on the released
 * recorder is not reported as an error. Joining is skipped on the worker itself, for example when
 * a frame callback stops capture, because a thread cannot wait for itself.
 */
fun forceStopCapture() {
	running = false
	releaseCaptureRecorderOnly()
	val oldWorker = worker
	worker = null
	if (oldWorker != null) {
		try { oldWorker.interrupt() } catch (_: Throwable) { }
		try {
			if (Thread.currentThread() != oldWorker) {
				oldWorker.join(500)
			}
		} catch (_: Throwable) { }
	}
	leaveCommunicationModeIfIdle()
}

/**
 * Tries VOICE_RECOGNITION, then MIC, and returns the first instance that initializes. Instances
 * that fail to initialize are released. Returns null if both sources fail.
 */
fun createCaptureRecorder(
	sampleRate: Int,
	channelConfig: Int,
	audioFormat: Int,
	bufferBytes: Int
): AudioRecord? {
	for (source in intArrayOf(
		MediaRecorder.AudioSource.VOICE_RECOGNITION,
		MediaRecorder.AudioSource.MIC
	)) {
		try {
			val rec = AudioRecord(
				source,
				sampleRate,
				channelConfig,
				audioFormat,
				bufferBytes
			)
			if (rec.state == AudioRecord.STATE_INITIALIZED) {
				Log.i(TAG, "AudioRecord ready source=" + source)
				return rec
			}
			try { rec.release() } catch (_: Throwable) { }
		} catch (error: Throwable) {
			Log.w(TAG, "AudioRecord source=" + source + " failed: " + error)
		}
	}
	return null
}

fun startRecordFrameStream(
	opts: FrameOptions,
	onFrame: (FrameEvent) -> Unit,
	onError: ((Any) -> Unit)?
): Boolean {
	if (running || recorder != null) {
		Log.w(TAG, "force stop stale capture before restart")
		forceStopCapture()
	}

	// The defaults give 640 bytes = 320 samples = 20 ms at 16 kHz mono.
	val sampleRate = (opts.sampleRate ?: 16000).toInt()
	val channels = (opts.channels ?: 1).toInt()
	val frameSize = (opts.frameSize ?: 640).toInt()
	// Any channel count other than 1 selects stereo.
	val channelConfig = if (channels == 1) {
		AudioFormat.CHANNEL_IN_MONO
	} else {
		AudioFormat.CHANNEL_IN_STEREO
	}
	val audioFormat = AudioFormat.ENCODING_PCM_16BIT

	val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
	// A non-positive result is an error code from the platform, not a size.
	if (minBuffer <= 0) {
		Log.e(TAG, "getMinBufferSize failed: " + minBuffer)
		onError?.invoke(UTSError("麦克风缓冲区初始化失败"))
		return false
	}

	// Sizes the buffer for at least four frames: 2560 bytes with the defaults, unless the platform
	// minimum is larger.
	val bufferBytes = maxOf(frameSize * 4, minBuffer)
	enterCommunicationMode(false)
	val rec = createCaptureRecorder(sampleRate, channelConfig, audioFormat, bufferBytes)
	if (rec == null) {
		Log.e(TAG, "AudioRecord init failed")
		onError?.invoke(UTSError("麦克风初始化失败，请检查录音权限后重试"))
		leaveCommunicationModeIfIdle()
		return false
	}

	// State is published before the effects are created, so the forceStopCapture failure paths
	// below release them too.
	recorder = rec
	frameHandler = onFrame
	frameErrorHandler = onError

	try {
		// Each effect is attached to the recorder's session. A failure leaves that effect null and
		// capture continues without it.
		if (AutomaticGainControl.isAvailable()) {
			gainControl = AutomaticGainControl.create(rec.audioSessionId)?.also {
				it.setEnabled(true)
			}
		}
	} catch (error: Throwable) {
		Log.w(TAG, "AGC unavailable: " + error)
		gainControl = null
	}
	try {
		if (AcousticEchoCanceler.isAvailable()) {
			echoCanceler = AcousticEchoCanceler.create(rec.audioSessionId)?.also {
				it.setEnabled(true)
			}
		}
	} catch (error: Throwable) {
		Log.w(TAG, "AEC unavailable: " + error)
		echoCanceler = null
	}
	try {
		if (NoiseSuppressor.isAvailable()) {
			noiseSuppressor = NoiseSuppressor.create(rec.audioSessionId)?.also {
				it.setEnabled(true)
			}
		}
	} catch (error: Throwable) {
		Log.w(TAG, "NS unavailable: " + error)
		noiseSuppressor = null
	}

	try {
		rec.startRecording()
	} catch (error: Throwable) {
		Log.e(TAG, "startRecording failed: " + error)
		// forceStopCapture clears frameErrorHandler, but onError is the local parameter, so it is
		// still called.
		forceStopCapture()
		onError?.invoke(UTSError("无法开始录音，请关闭其它占用麦克风的应用后重试"))
		return false
	}
	if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
		Log.e(TAG, "recording state invalid")
		forceStopCapture()
		onError?.invoke(UTSError("录音未能进入采集状态"))
		return false
	}
	// Set only after recording is confirmed. The worker loop runs while this stays true.
	running = true

	// One buffer is reused for every frame. This is fine because each frame is Base64-encoded into
	// a new string before the next read.
	val readBuf = ByteArray(frameSize)
	val captureThread = Thread(Runnable {
		try {
			while (running) {
				var offset = 0
				// read may return fewer bytes than asked, so this loop fills the whole frame
				// before emitting it.
				while (offset < frameSize) {
					if (!running) return@Runnable
					val current = recorder ?: return@Runnable
					val nRead = current.read(readBuf, offset, frameSize - offset)
					if (nRead < 0) {
						Log.e(TAG, "read error: " + nRead)
						// A stop releases the recorder under a running read; only a live capture reports.
						if (running) frameErrorHandler?.invoke(UTSError("录音读取失败: " + nRead))
						return@Runnable
					}
					offset += nRead
				}
				// Gain is chosen per frame, so the level can step from one frame to the next.
				applyAdaptiveGain(readBuf)
				val data = Base64.encodeToString(readBuf, Base64.NO_WRAP)
				frameHandler?.invoke(
					FrameEvent(
						pcmBase64 = data,
						isLastFrame = false
					)
				)
			}
		} catch (error: Throwable) {
			// This also catches exceptions thrown by the frame callback.
			frameErrorHandler?.invoke(error)
		} finally {
			// 采集线程意外退出时自行清理
			if (running) {
				Log.w(TAG, "capture worker exit while running; cleaning up")
				running = false
				releaseCaptureRecorderOnly()
				worker = null
				leaveCommunicationModeIfIdle()
			}
		}
	})
	worker = captureThread
	captureThread.start()
	return true
}

fun stopRecordFrameStream() {
	forceStopCapture()
}

/**
 * Polls the play head every 5 ms until it reaches the frames written, giving up after the
 * estimated duration plus 750 ms. For example, 48000 frames at 24000 Hz estimate 2000 ms, so the
 * timeout is 2750 ms. The wait ends early on stop, a generation change or an interrupt.
 */
fun waitForPlaybackDrain(track: AudioTrack, expectedFrames: Int, generation: Int) {
	if (!playbackStarted || expectedFrames <= 0) return
	val estimatedMs = expectedFrames * 1000L / playbackSampleRate
	val timeoutAt = System.currentTimeMillis() + (estimatedMs + 750)
	while (playbackRunning && generation == playbackGeneration && System.currentTimeMillis() < timeoutAt) {
		if (track.playbackHeadPosition >= expectedFrames) return
		try {
			Thread.sleep(5)
		} catch (_: Throwable) {
			return
		}
	}
}

/**
 * Keeps the track for the next utterance but resets the per-utterance counters. The next chunk
 * then waits for the prebuffer again and measures a new latency. playbackQueuedBytes is not
 * touched.
 */
fun resetPlaybackUtterance(track: AudioTrack) {
	try {
		if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
			track.pause()
		}
	} catch (_: Throwable) { }
	try {
		track.flush()
	} catch (_: Throwable) { }
	try {
		track.stop()
	} catch (_: Throwable) { }
	playbackStarted = false
	playbackEndRequested = false
	playbackWrittenFrames = 0
	playbackFirstEnqueueAt = 0
}

fun startPcmPlayback(
	opts: PlaybackOptions,
	onEvent: ((PlaybackEvent) -> Unit)?,
	onError: ((Any) -> Unit)?
): Boolean {
	// An active session only takes the non-null callbacks, and the new options are ignored.
	if (playbackRunning && playbackTrack != null) {
		if (onEvent != null) playbackHandler = onEvent
		if (onError != null) playbackErrorHandler = onError
		return true
	}

	val sampleRate = (opts.sampleRate ?: 24000).toInt()
	val channels = (opts.channels ?: 1).toInt()
	val prebufferBytes = (opts.prebufferBytes ?: 3840).toInt()
	val channelConfig = if (channels == 1) {
		AudioFormat.CHANNEL_OUT_MONO
	} else {
		AudioFormat.CHANNEL_OUT_STEREO
	}
	val audioFormat = AudioFormat.ENCODING_PCM_16BIT
	val minBuffer = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
	// Buffer is at least four prebuffers: 15360 bytes with the default.
	val bufferBytes = maxOf(minBuffer, prebufferBytes * 4)

	enterCommunicationMode(true)
	val track = AudioTrack(
		AudioManager.STREAM_MUSIC,
		sampleRate,
		channelConfig,
		audioFormat,
		bufferBytes,
		AudioTrack.MODE_STREAM
	)
	if (track.state != AudioTrack.STATE_INITIALIZED) {
		try { track.release() } catch (_: Throwable) { }
		onError?.invoke(UTSError("AudioTrack init failed"))
		leaveCommunicationModeIfIdle()
		return false
	}

	playbackTrack = track
	playbackHandler = onEvent
	playbackErrorHandler = onError
	playbackSampleRate = sampleRate
	// A non-positive prebuffer falls back to 3840 for the start threshold only. bufferBytes above
	// used the raw value.
	playbackPrebufferBytes = if (prebufferBytes > 0) prebufferBytes else 3840
	playbackQueuedBytes = 0
	playbackWrittenFrames = 0
	// The bump keeps any stale comparison from the previous session from matching.
	playbackGeneration += 1
	playbackEndRequested = false
	playbackStarted = false
	playbackFirstEnqueueAt = 0
	playbackQueue.clear()
	playbackRunning = true

	val playbackThread = Thread(Runnable {
		var underrunStartedAt = 0L
		var underrunEmitted = false
		try {
			while (playbackRunning && playbackTrack != null) {
				// 未开始播放时先攒够预缓冲
				if (!playbackStarted && !playbackEndRequested && playbackQueuedBytes < playbackPrebufferBytes) {
					try {
						Thread.sleep(4)
					} catch (_: Throwable) { }
					continue
				}
				// The 20 ms timeout lets the loop recheck the flags regularly.
				val data = playbackQueue.poll(20, TimeUnit.MILLISECONDS)
				if (data != null) {
					// Captured per chunk. A clear or stop during the write loop changes the
					// generation and abandons the rest of the chunk.
					val generation = playbackGeneration
					if (!playbackStarted) {
						playbackTrack!!.play()
						playbackStarted = true
						emitPlaybackEvent("playing")
					}
					var offset = 0
					while (offset < data.size && playbackRunning && generation == playbackGeneration) {
						val written = playbackTrack!!.write(data, offset, data.size - offset)
						if (written <= 0) {
							reportPlaybackError(UTSError("AudioTrack write failed: " + written))
							break
						}
						offset += written
						// A frame holds one 16-bit sample per channel.
						playbackWrittenFrames += written / (2 * track.channelCount)
					}
					// Subtracts the whole chunk even if writing stopped early. The clamp covers a
					// clear that zeroed the counter while this chunk was in flight.
					synchronized(playbackQueue) {
						playbackQueuedBytes -= data.size
						if (playbackQueuedBytes < 0) playbackQueuedBytes = 0
					}
					underrunStartedAt = 0L
					underrunEmitted = false
				} else if (playbackEndRequested && playbackQueue.isEmpty()) {
					val generation = playbackGeneration
					val track = playbackTrack!!
					waitForPlaybackDrain(track, playbackWrittenFrames, generation)
					if (generation == playbackGeneration) {
						resetPlaybackUtterance(track)
						emitPlaybackEvent("ended")
					}
				} else if (playbackStarted && playbackQueue.isEmpty()) {
					val now = System.currentTimeMillis()
					if (underrunStartedAt == 0L) {
						underrunStartedAt = now
					}
					if (!underrunEmitted && now - underrunStartedAt >= 120) {
						emitPlaybackEvent("underrun")
						underrunEmitted = true
					}
				}
			}
		} catch (error: Throwable) {
			// Errors raised after a stop are ignored.
			if (playbackRunning) {
				reportPlaybackError(error)
			}
		}
	})
	playbackWorker = playbackThread
	playbackThread.start()
	// Emitted on the caller's thread, right after the worker starts.
	emitPlaybackEvent("ready")
	return true
}

/**
 * Returns false when playback is not running, the input is empty, or fewer than 2 bytes decode. An
 * odd trailing byte is dropped to keep samples aligned, so 7 bytes become 6. Enqueuing cancels a
 * pending finish.
 */
fun enqueuePcmPlayback(pcmBase64: String): Boolean {
	if (!playbackRunning || playbackTrack == null || pcmBase64.isEmpty()) {
		return false
	}
	return try {
		val decoded = Base64.decode(pcmBase64, Base64.NO_WRAP)
		if (decoded.size < 2) return false
		val payload = if (decoded.size % 2 == 0) {
			decoded
		} else {
			decoded.copyOf(decoded.size - 1)
		}
		if (playbackFirstEnqueueAt == 0L) {
			playbackFirstEnqueueAt = System.currentTimeMillis()
		}
		playbackEndRequested = false
		// The count rises before the chunk is offered. The queue is unbounded, so offer returns
		// true.
		synchronized(playbackQueue) { playbackQueuedBytes += payload.size }
		playbackQueue.offer(payload)
	} catch (error: Throwable) {
		reportPlaybackError(error)
		false
	}
}

/**
 * Only sets a flag. The worker plays out the queue, waits for the drain, then emits "ended".
 */
fun finishPcmPlayback() {
	if (!playbackRunning) return
	playbackEndRequested = true
}

/**
 * Drops queued and buffered audio but keeps the track and worker alive. The generation bump makes
 * the worker abandon a chunk mid-write.
 */
fun clearPcmPlayback() {
	if (!playbackRunning || playbackTrack == null) return
	playbackGeneration += 1
	playbackQueue.clear()
	playbackQueuedBytes = 0
	playbackEndRequested = false
	playbackWrittenFrames = 0
	playbackFirstEnqueueAt = 0
	try {
		if (playbackTrack!!.playState == AudioTrack.PLAYSTATE_PLAYING) {
			playbackTrack!!.pause()
		}
	} catch (_: Throwable) { }
	try {
		playbackTrack!!.flush()
	} catch (_: Throwable) { }
	try {
		playbackTrack!!.stop()
	} catch (_: Throwable) { }
	playbackStarted = false
	emitPlaybackEvent("cleared")
}

/**
 * With nothing active, this still tries to restore the audio mode. The flag is cleared and the
 * generation bumped so the worker exits. The track is stopped, the worker joined for up to 500 ms,
 * and only then is the track released. "stopped" is delivered before the callbacks are dropped.
 */
fun stopPcmPlayback() {
	if (!playbackRunning && playbackTrack == null) {
		leaveCommunicationModeIfIdle()
		return
	}
	playbackRunning = false
	playbackGeneration += 1
	playbackQueue.clear()
	playbackQueuedBytes = 0
	playbackEndRequested = false
	val track = playbackTrack
	if (track != null) {
		try {
			track.pause()
		} catch (_: Throwable) { }
		try {
			track.flush()
		} catch (_: Throwable) { }
		try {
			track.stop()
		} catch (_: Throwable) { }
	}
	val oldWorker = playbackWorker
	if (oldWorker != null) {
		try { oldWorker.interrupt() } catch (_: Throwable) { }
		try { oldWorker.join(500) } catch (_: Throwable) { }
		playbackWorker = null
	}
	if (track != null) {
		try { track.release() } catch (_: Throwable) { }
		playbackTrack = null
	}
	playbackStarted = false
	playbackWrittenFrames = 0
	playbackFirstEnqueueAt = 0
	emitPlaybackEvent("stopped")
	playbackHandler = null
	playbackErrorHandler = null
	leaveCommunicationModeIfIdle()
}

fun getAudioCapabilitiesByJs(): AudioCapabilities {
	return getAudioCapabilities()
}

/**
 * Each UTSCallback is wrapped once and the lambda is stored on fnJS, so later calls reuse it.
 * onFrame is required; onError is optional.
 */
fun startRecordFrameStreamByJs(
	opts: FrameOptionsJSONObject,
	onFrame: UTSCallback,
	onError: UTSCallback?
): Boolean {
	val frameOpts = FrameOptions(
		sampleRate = opts.sampleRate,
		channels = opts.channels,
		frameSize = opts.frameSize
	)
	if (onFrame.fnJS == null) {
		onFrame.fnJS = { event: FrameEvent ->
			onFrame.invoke(event)
			Unit
		}
	}
	var errCb: ((Any) -> Unit)? = null
	if (onError != null) {
		if (onError.fnJS == null) {
			onError.fnJS = { error: Any ->
				onError.invoke(error)
				Unit
			}
		}
		errCb = onError.fnJS as (Any) -> Unit
	}
	return startRecordFrameStream(frameOpts, onFrame.fnJS as (FrameEvent) -> Unit, errCb)
}

fun stopRecordFrameStreamByJs() {
	stopRecordFrameStream()
}

/**
 * Wraps both callbacks the same way as capture. Each is optional and passed as null when absent.
 */
fun startPcmPlaybackByJs(
	opts: PlaybackOptionsJSONObject,
	onEvent: UTSCallback?,
	onError: UTSCallback?
): Boolean {
	val playbackOpts = PlaybackOptions(
		sampleRate = opts.sampleRate,
		channels = opts.channels,
		prebufferBytes = opts.prebufferBytes
	)
	var eventCb: ((PlaybackEvent) -> Unit)? = null
	if (onEvent != null) {
		if (onEvent.fnJS == null) {
			onEvent.fnJS = { event: PlaybackEvent ->
				onEvent.invoke(event)
				Unit
			}
		}
		eventCb = onEvent.fnJS as (PlaybackEvent) -> Unit
	}
	var errCb: ((Any) -> Unit)? = null
	if (onError != null) {
		if (onError.fnJS == null) {
			onError.fnJS = { error: Any ->
				onError.invoke(error)
				Unit
			}
		}
		errCb = onError.fnJS as (Any) -> Unit
	}
	return startPcmPlayback(playbackOpts, eventCb, errCb)
}

fun enqueuePcmPlaybackByJs(pcmBase64: String): Boolean {
	return enqueuePcmPlayback(pcmBase64)
}

fun finishPcmPlaybackByJs() {
	finishPcmPlayback()
}

fun clearPcmPlaybackByJs() {
	clearPcmPlayback()
}

fun stopPcmPlaybackByJs() {
	stopPcmPlayback()
}
