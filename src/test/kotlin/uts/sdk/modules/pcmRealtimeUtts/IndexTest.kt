/*
 * Tests the module's capture and playback entry points under Robolectric, with the shadowed
 * microphone repeating a fixed two-sample pattern. JsCallback collects what each callback
 * receives, so tests can wait for frames, errors and events in order. Each test starts capture or
 * playback through the ...ByJs functions, then checks the audio mode, speakerphone, recorder,
 * worker, track and queue state. tearDown stops both, so no state leaks into the next test. The
 * last two tests call applyAdaptiveGain directly to pin down its gain bands.
 */
package uts.sdk.modules.pcmRealtimeUtts

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AudioEffect
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** A JavaScript callback as the host hands it in: it keeps what it receives. */
class JsCallback : UTSCallback() {
	/**
	 * Thread-safe and unbounded, so values from callbacks on worker threads reach the test thread
	 * in arrival order.
	 */
	val received = LinkedBlockingQueue<Any>()

	override fun invoke(vararg args: Any?): Any? {
		// The first argument must be non-null, since !! throws otherwise.
		received.add(args[0]!!)
		return null
	}

	/**
	 * Blocks up to 5 s for the next received value and fails the test if none arrives.
	 */
	fun next(): Any = received.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no callback within 5 s")

	/**
	 * Discards events of other types until one of the given type arrives. Each wait is bounded by
	 * next, and any value that is not a PlaybackEvent fails the cast.
	 */
	fun nextEvent(type: String): PlaybackEvent {
		while (true) {
			val event = next() as PlaybackEvent
			if (event.type == type) return event
		}
	}
}

@RunWith(RobolectricTestRunner::class)
class IndexTest {
	private lateinit var audio: AudioManager

	@Before
	fun setUp() {
		UTSAndroid.appContext = RuntimeEnvironment.getApplication()
		audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
		// The microphone gives samples of +700 and -350 without end.
		ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
			override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
				for (i in 0 until sizeInBytes step 2) {
					// Byte offsets divisible by 4 start a +700 sample and all others a -350 one,
					// so the pattern stays aligned across reads at even offsets. Every read fills
					// the whole request.
					val sample = if ((offsetInBytes + i) % 4 == 0) 700 else -350
					audioData[offsetInBytes + i] = (sample and 0xFF).toByte()
					audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
				}
				return sizeInBytes
			}
		})
	}

	@After
	fun tearDown() {
		// Both stops run after every test, including tests that never started capture or playback.
		stopRecordFrameStreamByJs()
		stopPcmPlaybackByJs()
	}

	/**
	 * Packs samples as little-endian 16-bit bytes; shr 8 keeps the sign in the high byte, so -350
	 * becomes 0xA2, 0xFE.
	 */
	private fun pcm(vararg samples: Int): ByteArray {
		val bytes = ByteArray(samples.size * 2)
		samples.forEachIndexed { i, s ->
			bytes[2 * i] = (s and 0xFF).toByte()
			bytes[2 * i + 1] = (s shr 8).toByte()
		}
		return bytes
	}

	private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

	private fun makeEffectsAvailable() {
		for (type in listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS)) {
			ShadowAudioEffect.addEffect(AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "effect", "test"))
		}
	}

	private fun playbackOptions(sampleRate: Int? = null, channels: Int? = null) =
		PlaybackOptionsJSONObject().also {
			it.sampleRate = sampleRate
			it.channels = channels
		}

	@Test
	fun captureSendsGainedFramesOfDefaultSize() {
		val frames = JsCallback()
		assertTrue(startRecordFrameStreamByJs(FrameOptionsJSONObject(), frames, JsCallback()))
		// Starting capture switches to in-communication mode and records from the
		// voice-recognition source.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
		assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, recorder!!.audioSource)
		val frame = frames.next() as FrameEvent
		assertFalse(frame.isLastFrame)
		val bytes = Base64.decode(frame.pcmBase64, Base64.NO_WRAP)
		// 640 bytes, 320 samples, is the expected default frame size.
		assertEquals(640, bytes.size)
		// Peak 700 lies in the band below 1024, amplified 16 times.
		assertArrayEquals(pcm(11200, -5600), bytes.copyOf(4))
	}

	@Test
	fun captureReportsAFailureToOnError() {
		val errors = JsCallback()
		// A sample rate of 1 makes start fail at once: it returns false, reports a UTSError and
		// leaves the mode normal.
		val opts = FrameOptionsJSONObject().also { it.sampleRate = 1 }
		assertFalse(startRecordFrameStreamByJs(opts, JsCallback(), errors))
		assertTrue(errors.next() is UTSError)
		assertEquals(AudioManager.MODE_NORMAL, audio.mode)
		// A read error while capturing ends the stream and reaches onError.
		ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
			override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
		})
		// Here start still succeeds, and the dead-object read error arrives later through the same
		// errors callback.
		assertTrue(startRecordFrameStreamByJs(FrameOptionsJSONObject(), JsCallback(), errors))
		assertTrue(errors.next() is UTSError)
	}

	@Test
	fun stopCaptureReleasesRecorderEndsWorkerAndRestoresMode() {
		val frames = JsCallback()
		startRecordFrameStreamByJs(FrameOptionsJSONObject(), frames, null)
		frames.next()
		// Taken before stop, which is expected to clear recorder; join then checks that the worker
		// thread exits within 5 s.
		val captureWorker = worker!!
		stopRecordFrameStreamByJs()
		assertNull(recorder)
		captureWorker.join(5000)
		assertFalse(captureWorker.isAlive)
		assertEquals(AudioManager.MODE_NORMAL, audio.mode)
	}

	@Test
	fun capabilitiesReportTheEffectsOfTheRunningCapture() {
		makeEffectsAvailable()
		// Registered effects alone report nothing: availability follows a running capture, true
		// while it runs and false again after stop.
		val none = getAudioCapabilitiesByJs()
		assertFalse(none.aecAvailable || none.noiseSuppressorAvailable || none.agcAvailable)
		startRecordFrameStreamByJs(FrameOptionsJSONObject(), JsCallback(), null)
		val running = getAudioCapabilitiesByJs()
		assertTrue(running.aecAvailable)
		assertTrue(running.noiseSuppressorAvailable)
		assertTrue(running.agcAvailable)
		stopRecordFrameStreamByJs()
		val stopped = getAudioCapabilitiesByJs()
		assertFalse(stopped.aecAvailable || stopped.noiseSuppressorAvailable || stopped.agcAvailable)
	}

	@Test
	fun playbackStreamsEnqueuedPcmWithEvents() {
		val played = AtomicInteger()
		ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
		val events = JsCallback()
		assertTrue(startPcmPlaybackByJs(playbackOptions(), events, null))
		assertEquals("ready", (events.next() as PlaybackEvent).type)
		assertTrue(audio.isSpeakerphoneOn)
		// Default options play at 24000 Hz.
		assertEquals(24000, playbackTrack!!.sampleRate)
		assertTrue(enqueuePcmPlaybackByJs(base64(ByteArray(1920))))
		// One 1920-byte chunk does not start playback, so after 50 ms nothing has been written.
		Thread.sleep(50)
		assertEquals(0, played.get())
		assertTrue(enqueuePcmPlaybackByJs(base64(ByteArray(1920))))
		// The second chunk starts playback. Once both chunks are written the queue runs dry,
		// underrun is reported and 3840 bytes have been played.
		assertTrue(events.nextEvent("playing").startupLatencyMs.toInt() >= 0)
		events.nextEvent("underrun")
		assertEquals(3840, played.get())
		finishPcmPlaybackByJs()
		events.nextEvent("ended")
	}

	@Test
	fun stereoPlaybackEndsOnceItsAudioHasDrained() {
		val events = JsCallback()
		// 128000 bytes is 32000 stereo frames of 4 bytes each, two seconds at 16000 Hz.
		startPcmPlaybackByJs(playbackOptions(16000, 2), events, null)
		// Two seconds of stereo audio.
		assertTrue(enqueuePcmPlaybackByJs(base64(ByteArray(128000))))
		events.nextEvent("playing")
		val finishedAt = System.currentTimeMillis()
		finishPcmPlaybackByJs()
		events.nextEvent("ended")
		// A frame miscounted as one sample waits for the 4750 ms drain timeout instead.
		assertTrue(System.currentTimeMillis() - finishedAt < 3000)
	}

	@Test
	fun enqueueRefusesEmptyOrOneByteInputAndNoPlayback() {
		// Refused because no playback has been started.
		assertFalse(enqueuePcmPlaybackByJs(base64(ByteArray(4))))
		startPcmPlaybackByJs(playbackOptions(), null, null)
		assertFalse(enqueuePcmPlaybackByJs(""))
		assertFalse(enqueuePcmPlaybackByJs(base64(ByteArray(1))))
		// Three bytes are accepted, but only whole samples are queued: 3 rounds down to 2 and the
		// odd byte is dropped.
		assertTrue(enqueuePcmPlaybackByJs(base64(ByteArray(3))))
		assertEquals(2, playbackQueuedBytes)
	}

	@Test
	fun clearDropsQueuedAudioAndKeepsPlaybackOpen() {
		val events = JsCallback()
		startPcmPlaybackByJs(playbackOptions(), events, null)
		enqueuePcmPlaybackByJs(base64(ByteArray(1000)))
		clearPcmPlaybackByJs()
		// Clear reports queuedBytes 0 and empties the queue, yet playback stays open for later
		// enqueues.
		val cleared = events.nextEvent("cleared")
		assertEquals(0, cleared.queuedBytes.toInt())
		assertTrue(playbackQueue.isEmpty())
		assertTrue(enqueuePcmPlaybackByJs(base64(ByteArray(4))))
	}

	@Test
	fun stopPlaybackReleasesTrackAndRestoresMode() {
		val events = JsCallback()
		startPcmPlaybackByJs(playbackOptions(), events, null)
		val track = playbackTrack!!
		stopPcmPlaybackByJs()
		events.nextEvent("stopped")
		// Stop releases the track, which then reports STATE_UNINITIALIZED, and resets
		// playbackTrack, speakerphone and mode.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
		assertNull(playbackTrack)
		assertFalse(audio.isSpeakerphoneOn)
		assertEquals(AudioManager.MODE_NORMAL, audio.mode)
	}

	@Test
	fun audioModeIsRestoredOnlyWhenCaptureAndPlaybackHaveBothStopped() {
		startRecordFrameStreamByJs(FrameOptionsJSONObject(), JsCallback(), null)
		startPcmPlaybackByJs(playbackOptions(), null, null)
		// Stopping one side while the other still runs keeps in-communication mode. While playback
		// is active after capture stops, the speakerphone stays on as well. Both revert only on
		// the last stop.
		stopPcmPlaybackByJs()
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
		startPcmPlaybackByJs(playbackOptions(), null, null)
		stopRecordFrameStreamByJs()
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
		assertTrue(audio.isSpeakerphoneOn)
		stopPcmPlaybackByJs()
		assertEquals(AudioManager.MODE_NORMAL, audio.mode)
		assertFalse(audio.isSpeakerphoneOn)
	}

	@Test
	fun adaptiveGainLeavesQuietAndLoudFramesAndAnOddByteUntouched() {
		// Peak 7 gets no gain, and peak 8192 lies at or above the top of the range, so both frames
		// stay unchanged.
		val quiet = pcm(7, -7, 3)
		applyAdaptiveGain(quiet)
		assertArrayEquals(pcm(7, -7, 3), quiet)
		val loud = pcm(8192, -100)
		applyAdaptiveGain(loud)
		assertArrayEquals(pcm(8192, -100), loud)
		// Peak 500 lies below 512 and gets gain 32: 8 becomes 256 and -500 becomes -16000, while
		// the odd trailing byte is left alone.
		val odd = pcm(8, -500) + byteArrayOf(99)
		applyAdaptiveGain(odd)
		assertArrayEquals(pcm(256, -16000) + byteArrayOf(99), odd)
	}

	@Test
	fun adaptiveGainHalvesPerBandUpToTheTopOfTheRange() {
		// Gain halves at each power of two from 512. Peak 511 gets 32, 512 to 1023 get 16, 1024
		// gets 8, 2048 gets 4, and 4096 up to 8191 get 2, so 8191 becomes 16382.
		for ((peak, gain) in listOf(511 to 32, 512 to 16, 1023 to 16, 1024 to 8, 2048 to 4, 4096 to 2, 8191 to 2)) {
			val frame = pcm(peak, -peak)
			applyAdaptiveGain(frame)
			assertArrayEquals("peak $peak", pcm(peak * gain, -peak * gain), frame)
		}
	}
}
