/*
 * Runs the module end to end under Robolectric, with shadowed audio in place of a device. A PCM
 * buffer is read from the file named by the pcm property, or synthesized if none is given. That
 * buffer is fed in as the microphone to a frame stream, and each frame is printed with its peak.
 * The same buffer is then streamed back through playback, whose events are printed. Two latches
 * order the phases: capture stops once the source is used up, and playback stops after its ended
 * event.
 */
package uts.sdk.modules.pcmRealtimeUtts

import android.media.audiofx.AudioEffect
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Does the host app's part: `mvn -q test -Dtest=HostExample [-Dpcm=FILE]`, FILE being raw 16-bit
 * little-endian mono PCM at 16000 Hz; without it, a one-second quiet tone.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * Adapts a Kotlin lambda to the host callback type; only the first argument reaches the
	 * lambda, and invoke always returns null.
	 */
	private fun callback(onEach: (Any?) -> Unit) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			onEach(args[0])
			return null
		}
	}

	private fun printer(name: String) = callback { println(name + ": " + it) }

	/**
	 * Gives the largest absolute sample, reading whole little-endian 16-bit samples at even
	 * offsets. The range stops before size - 1, so a trailing odd byte is skipped and an empty
	 * array gives 0.
	 */
	private fun peak(pcm: ByteArray): Int {
		var peak = 0
		for (i in 0 until pcm.size - 1 step 2) peak = maxOf(peak, Math.abs(readPcm16LE(pcm, i)))
		return peak
	}

	@Test
	fun run() {
		UTSAndroid.appContext = RuntimeEnvironment.getApplication()
		// The default is 32000 bytes: 16000 samples, one second at 16000 Hz, of a 440 Hz sine with
		// amplitude 700, each sample written low byte first.
		val input = System.getProperty("pcm")?.let { File(it).readBytes() } ?: ByteArray(32000).also {
			for (i in 0 until 16000) {
				val sample = (700 * Math.sin(2 * Math.PI * 440 * i / 16000)).toInt()
				it[2 * i] = (sample and 0xFF).toByte()
				it[2 * i + 1] = (sample shr 8).toByte()
			}
		}
		println("input: " + input.size + " bytes")

		// Capture: the input is the microphone, with the three effects available.
		for (type in listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_NS)) {
			ShadowAudioEffect.addEffect(AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "effect", "host"))
		}
		val usedUp = CountDownLatch(1)
		// Read offset into input, shared with the source below and advanced only by it.
		var position = 0
		ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
			override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
				// The worker asks for more only after it has sent every full frame.
				if (position == input.size) {
					usedUp.countDown()
					// Once the input is used up, each read releases the latch, pauses 5 ms and
					// returns no bytes.
					LockSupport.parkNanos(5_000_000)
					return 0
				}
				// The last read may return fewer bytes than were requested.
				val n = minOf(sizeInBytes, input.size - position)
				System.arraycopy(input, position, audioData, offsetInBytes, n)
				position += n
				return n
			}
		})
		val onFrame = callback {
			val pcm = Base64.decode((it as FrameEvent).pcmBase64, Base64.NO_WRAP)
			println("frame: " + pcm.size + " bytes, peak " + peak(pcm))
		}
		println("startRecordFrameStream: " + startRecordFrameStreamByJs(FrameOptionsJSONObject(), onFrame, printer("capture error")))
		val caps = getAudioCapabilitiesByJs()
		println("capabilities: aec=" + caps.aecAvailable + " ns=" + caps.noiseSuppressorAvailable + " agc=" + caps.agcAvailable)
		// The wait result is ignored, so after 30 s capture is stopped even if input remains.
		usedUp.await(30, TimeUnit.SECONDS)
		stopRecordFrameStreamByJs()

		// Playback: the input streamed back in chunks of 100 ms.
		val played = AtomicInteger()
		// Sums every byte written to any shadowed AudioTrack.
		ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
		val ended = CountDownLatch(1)
		val onEvent = callback {
			val event = it as PlaybackEvent
			println("event: " + event.type + " queuedBytes=" + event.queuedBytes + " startupLatencyMs=" + event.startupLatencyMs)
			if (event.type == "ended") ended.countDown()
		}
		val opts = PlaybackOptionsJSONObject().also { it.sampleRate = 16000; it.channels = 1 }
		println("startPcmPlayback: " + startPcmPlaybackByJs(opts, onEvent, printer("playback error")))
		// 3200 bytes is 1600 samples, 100 ms at 16000 Hz mono; the default input gives ten chunks,
		// and minOf cuts a last partial chunk short.
		for (offset in input.indices step 3200) {
			enqueuePcmPlaybackByJs(Base64.encodeToString(input.copyOfRange(offset, minOf(offset + 3200, input.size)), Base64.NO_WRAP))
		}
		// Finishing lets the queued audio drain, and only then is ended expected; stop follows
		// after it or after the 30 s timeout.
		finishPcmPlaybackByJs()
		ended.await(30, TimeUnit.SECONDS)
		stopPcmPlaybackByJs()
		println("played: " + played.get() + " bytes")
	}
}
