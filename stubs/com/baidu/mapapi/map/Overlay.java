// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

/** Something added with BaiduMap.addOverlay. */
public abstract class Overlay {
    mapstub.StubMapView.Item item;

    public void remove() { if (item != null) item.remove(); }
}
