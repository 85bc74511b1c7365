package app.streetview

import cache.DiskCache
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider

/** Serves tiles from the disk cache, asking the wrapped provider for those it lacks and keeping them. */
class CachedTileProvider(private val name: String, private val provider: TileProvider, private val cache: DiskCache?) : TileProvider {
    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val key = "$name-$zoom-$x-$y"
        cache?.get(key)?.let { return Tile(256, 256, it) }
        val tile = provider.getTile(x, y, zoom)
        val data = tile?.data
        if (tile != null && tile !== TileProvider.NO_TILE && data != null && data.isNotEmpty()) cache?.put(key, data)
        return tile
    }
}
