// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class BitmapDescriptor {
    final android.graphics.Bitmap bitmap;

    BitmapDescriptor(android.graphics.Bitmap bitmap) { this.bitmap = bitmap; }
}
