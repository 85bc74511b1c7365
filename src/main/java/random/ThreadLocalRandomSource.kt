/*
 * Supplies the calling thread's ThreadLocalRandom as this RandomBase's generator.
 */
package random

import platform.RandomBase
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomBase() {
    public override fun random(): java.util.Random = ThreadLocalRandom.current()
}
