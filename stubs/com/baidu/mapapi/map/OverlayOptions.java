// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create(mapstub.StubMapView view);
}
