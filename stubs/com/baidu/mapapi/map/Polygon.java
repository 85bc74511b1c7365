// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class Polygon extends Overlay {
    Polygon(mapstub.StubMapView.Shape s) { item = s; s.owner = this; }
}
