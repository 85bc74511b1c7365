// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final mapstub.CameraMove move;

    MapStatusUpdate(mapstub.CameraMove move) { this.move = move; }
}
