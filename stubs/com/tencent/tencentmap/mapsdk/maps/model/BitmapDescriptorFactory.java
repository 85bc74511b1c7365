// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() { }

    public static BitmapDescriptor fromResource(int id) { return new BitmapDescriptor(mapstub.Icons.fromResource(id)); }

    public static BitmapDescriptor fromBitmap(android.graphics.Bitmap bitmap) { return new BitmapDescriptor(bitmap); }
}
