// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.map.sdk.comps.mylocation;

import com.tencent.tencentmap.mapsdk.maps.LocationSource;

public interface IMyLocation {
    void setLocationSource(LocationSource source);

    boolean isMyLocationEnabled();

    void setMyLocationEnabled(boolean enabled);
}
