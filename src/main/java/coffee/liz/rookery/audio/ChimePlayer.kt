/*
 * Plays a note list by rendering it to PCM on the caller's thread, then writing it to an audio
 * line on a background daemon thread so the caller never waits for playback.
 */
package coffee.liz.rookery.audio

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

/**
 * Plays a rendered chime through javax.sound on a daemon thread.
 */
object ChimePlayer {
  fun play(notes: List<Chime.Note>) {
    val pcm = Chime.render(notes)
    Thread {
      // Best-effort: any audio failure is swallowed.
      runCatching {
        val format = AudioFormat(Chime.SAMPLE_RATE.toFloat(), 16, 1, true, false)
        val bytes = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
          // Samples are written as signed little-endian to match the format: the low byte comes
          // first, then the high byte.
          bytes[2 * i] = pcm[i].toByte()
          bytes[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
        }
        val line = AudioSystem.getSourceDataLine(format)
        line.use {
          it.open(format)
          it.start()
          it.write(bytes, 0, bytes.size)
          it.drain()
        }
      }
    }.apply { isDaemon = true; name = "chime" }.start()
  }
}
