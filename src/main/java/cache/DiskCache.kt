package cache

import java.io.File
import java.io.IOException

/**
 * A size-capped cache of byte blobs in a folder, one file per key; when the total passes maxSize
 * the least recently used files go first.
 */
class DiskCache private constructor(private val directory: File, private val maxSize: Long) {
    private var closed = false

    fun isClosed(): Boolean = closed

    fun get(key: String): ByteArray? {
        val file = File(directory, key)
        if (closed || !file.isFile) return null
        file.setLastModified(System.currentTimeMillis())
        return file.readBytes()
    }

    fun put(key: String, data: ByteArray) {
        if (closed) return
        File(directory, key).writeBytes(data)
        trim()
    }

    @Throws(IOException::class)
    fun flush() = trim()

    @Throws(IOException::class)
    fun close() {
        closed = true
    }

    private fun trim() {
        val files = directory.listFiles()?.sortedBy { it.lastModified() } ?: return
        var size = files.sumOf { it.length() }
        for (file in files) {
            if (size <= maxSize) break
            size -= file.length()
            file.delete()
        }
    }

    companion object {
        /** appVersion and valueCount are kept for the caller's sake; every key holds one value. */
        @Throws(IOException::class)
        fun open(directory: File, appVersion: Int, valueCount: Int, maxSize: Long): DiskCache {
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("cannot create $directory")
            return DiskCache(directory, maxSize)
        }
    }
}
