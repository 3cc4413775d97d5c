/*
 * Synthesizes short chiptune cues from note lists into 16-bit mono PCM at 44100 Hz. Each melody is
 * a list of Note values timed in sixteenth-notes. render converts those steps to sample offsets
 * from the tempo, generates each note's oscillator with an envelope, and sums every note into one
 * double buffer. It then scales and clamps that buffer to shorts. Rests are skipped, and notes may
 * overlap because their samples are added together.
 */
package coffee.liz.rookery.audio

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Short chiptune melodies, synthesized at runtime from note data and rendered as PCM.
 */
object Chime {
  const val SAMPLE_RATE = 44100

  enum class Voice { PULSE25, PULSE50, TRIANGLE }

  /** [midi] null is a rest. [start] and [len] are in sixteenth-notes. */
  data class Note(
    val midi: Int?,
    val start: Int,
    val len: Int,
    val voice: Voice = Voice.PULSE25,
    val vol: Double = 0.5,
  )

  val PB: List<Note> = listOf(
    Note(72, 0, 1), Note(76, 1, 1), Note(79, 2, 1), Note(84, 3, 3, Voice.PULSE50),
    Note(83, 6, 1), Note(84, 7, 4, Voice.PULSE50),
    Note(48, 0, 3, Voice.TRIANGLE, 0.6), Note(55, 3, 3, Voice.TRIANGLE, 0.6),
    Note(60, 6, 5, Voice.TRIANGLE, 0.6),
    Note(91, 8, 1, Voice.PULSE25, 0.25), Note(96, 9, 2, Voice.PULSE25, 0.2),
  )

  val AVERAGE_PB: List<Note> = listOf(
    Note(67, 0, 1), Note(72, 1, 1), Note(76, 2, 1), Note(79, 3, 2),
    Note(76, 5, 1), Note(79, 6, 4, Voice.PULSE50),
    Note(77, 10, 1), Note(81, 11, 1), Note(84, 12, 1), Note(89, 13, 5, Voice.PULSE50),
    Note(43, 0, 5, Voice.TRIANGLE, 0.6), Note(48, 5, 5, Voice.TRIANGLE, 0.6),
    Note(53, 10, 3, Voice.TRIANGLE, 0.6), Note(48, 13, 5, Voice.TRIANGLE, 0.6),
    Note(96, 14, 1, Voice.PULSE25, 0.2), Note(100, 15, 1, Voice.PULSE25, 0.2),
    Note(103, 16, 2, Voice.PULSE25, 0.2),
  )

  val EIGHT: List<Note> = listOf(Note(81, 0, 1, Voice.PULSE50, 0.3))
  val TWELVE: List<Note> = listOf(Note(81, 0, 1, Voice.PULSE50, 0.3), Note(81, 2, 1, Voice.PULSE50, 0.3))
  val DNF: List<Note> = listOf(Note(64, 0, 1, Voice.PULSE50, 0.35), Note(57, 1, 2, Voice.PULSE50, 0.35))

  /** 16-bit mono PCM. [bpm] counts quarter notes. */
  fun render(notes: List<Note>, bpm: Int = 150, volume: Double = 0.35): ShortArray {
    /**
     * Samples per sixteenth-note: at the default 150 bpm this is 60 * 44100 / 150 / 4 = 4410.
     */
    val spb = 60.0 * SAMPLE_RATE / bpm / 4
    /**
     * The length in sixteenths comes from the latest note end; an empty list makes maxOf throw
     * NoSuchElementException.
     */
    val end = notes.maxOf { it.start + it.len }
    /**
     * Two extra sixteenths leave room for release tails; at 150 bpm that is 8820 samples, more
     * than the 1764-sample release.
     */
    val mix = DoubleArray(((end + 2) * spb).toInt())

    fun th(freq: Double, t: Double): Double = (freq * t / SAMPLE_RATE) % 1.0

    for (n in notes) {
      val midi = n.midi ?: continue
      // Equal-tempered pitch relative to MIDI 69 at 440 Hz, so 81 gives 440 * 2 = 880 Hz.
      val freq = 440.0 * 2.0.pow((midi - 69) / 12.0)
      val start = (n.start * spb).toInt()
      val len = (n.len * spb).toInt()
      val release = (0.04 * SAMPLE_RATE).toInt()
      for (i in 0 until len + release) {
        val idx = start + i
        if (idx >= mix.size) break
        val t = i.toDouble()
        val ph = th(freq, t)
        val osc = when (n.voice) {
          Voice.PULSE25 -> if (ph < 0.25) 1.0 else -1.0
          Voice.PULSE50 -> if (ph < 0.5) 1.0 else -1.0
          Voice.TRIANGLE -> 4 * abs(ph - 0.5) - 1
        }
        val attack = min(1.0, t / (0.004 * SAMPLE_RATE))
        val decay = exp(-t / (len * 0.9 + 1))
        val tail = if (i < len) 1.0 else 1.0 - (i - len).toDouble() / release
        // Faint vibrato on notes held past 0.1 s.
        val vib = if (t > 0.1 * SAMPLE_RATE) 1 + 0.003 * sin(2 * Math.PI * 6 * t / SAMPLE_RATE) else 1.0
        mix[idx] += osc * vib * n.vol * attack * (0.35 + 0.65 * decay) * tail
      }
    }
    /**
     * Overlapping notes can sum past 1, so the scaled value is clamped to the 16-bit range before
     * narrowing.
     */
    return ShortArray(mix.size) { (mix[it] * volume * 32767).coerceIn(-32767.0, 32767.0).toInt().toShort() }
  }
}
