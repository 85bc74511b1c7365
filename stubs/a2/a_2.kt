// Stand-in: the image pager's adapter (celerysoft ImagePager) under the obfuscated name a2.a_2 that
// the first commit names: getCount pictures, c makes the view of one picture, g is told when that
// view leaves the pager.
package a2

import android.view.View

@Suppress("ClassName", "FunctionName")
abstract class a_2 {
    abstract fun getCount(): Int

    abstract fun c(position: Int): View

    open fun g(position: Int) {
    }
}
