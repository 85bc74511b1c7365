// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.map.sdk.comps.indoor;

public interface IIndoor {
    void setIndoorEnabled(boolean enabled);
}
