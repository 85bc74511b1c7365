// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public class MapView extends mapstub.StubMapView {
    private BaiduMap map;

    public MapView(android.content.Context context) { super(context); }

    public MapView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }

    public BaiduMap getMap() {
        if (map == null) map = new BaiduMap(this);
        return map;
    }

    public void showZoomControls(boolean show) { }
    public void showScaleControl(boolean show) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void onSaveInstanceState(android.os.Bundle outState) { }
}
