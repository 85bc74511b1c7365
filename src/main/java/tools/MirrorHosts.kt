package tools

import android.preference.PreferenceManager
import com.dorvodor.photographertools.common.PlanItApp

/**
 * The hosts that serve Google's map tiles and APIs where google.com can't be reached (Google maps
 * mode 1). The pool is the setting "googleMirrorHosts" (host names, comma separated), else
 * Google's own China host; the index is the host in use, moved on by next().
 */
object MirrorHosts {
    const val KEY_HOSTS = "googleMirrorHosts"
    private const val DEFAULT_HOSTS = "www.google.cn"

    private var index = 0

    class Pool(private val hosts: List<String>) {
        fun getHost(index: Int): String = hosts[Math.floorMod(index, hosts.size)]

        val size: Int
            get() = hosts.size
    }

    fun getPool(): Pool {
        val setting = PreferenceManager.getDefaultSharedPreferences(PlanItApp.getAppContext())
            .getString(KEY_HOSTS, null)
        val hosts = (setting ?: DEFAULT_HOSTS).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return Pool(hosts.ifEmpty { listOf(DEFAULT_HOSTS) })
    }

    fun getIndex(): Int = index

    /** Moves on to the pool's next host, after the current one failed. */
    fun next() {
        index = (index + 1) % getPool().size
    }
}
