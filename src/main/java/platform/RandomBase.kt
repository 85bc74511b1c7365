package platform

import kotlin.random.Random

/**
 * A Kotlin Random that draws from the java.util.Random that [random] returns.
 */
abstract class RandomBase : Random() {
    abstract fun random(): java.util.Random

    override fun nextBits(bitCount: Int): Int =
        random().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
