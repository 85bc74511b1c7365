// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Tile {
    public final int mWidth, mHeight;
    public final byte[] mData;

    public Tile(int width, int height, byte[] data) { mWidth = width; mHeight = height; mData = data; }

    public byte[] getData() { return mData; }
}
