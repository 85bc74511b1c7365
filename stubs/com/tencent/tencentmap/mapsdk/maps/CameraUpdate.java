// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps;

public final class CameraUpdate {
    final mapstub.CameraMove move;

    CameraUpdate(mapstub.CameraMove move) { this.move = move; }
}
