// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() { }

    public static BitmapDescriptor fromResource(int id) { return new BitmapDescriptor(mapstub.Icons.fromResource(id)); }
    public static BitmapDescriptor fromBitmap(android.graphics.Bitmap bitmap) { return new BitmapDescriptor(bitmap); }
}
