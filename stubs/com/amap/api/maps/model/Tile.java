// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class Tile {
    public final int width, height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) { this.width = width; this.height = height; this.data = data; }

    public static Tile obtain(int width, int height, byte[] data) { return new Tile(width, height, data); }
}
