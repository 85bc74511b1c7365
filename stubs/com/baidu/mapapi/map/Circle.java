// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class Circle extends Overlay {
    Circle(mapstub.StubMapView.Ring r) { item = r; r.owner = this; }
}
