// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class MyLocationStyle {
    int type;

    public MyLocationStyle myLocationType(int type) { this.type = type; return this; }
}
