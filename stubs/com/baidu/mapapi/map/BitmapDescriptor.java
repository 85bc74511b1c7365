// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final android.graphics.Bitmap bitmap;

    BitmapDescriptor(android.graphics.Bitmap bitmap) { this.bitmap = bitmap; }
}
