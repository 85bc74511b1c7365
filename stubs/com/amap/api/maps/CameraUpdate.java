// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps;

public final class CameraUpdate {
    final mapstub.CameraMove move;

    CameraUpdate(mapstub.CameraMove move) { this.move = move; }
}
