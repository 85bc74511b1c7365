// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(android.location.Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
