// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps;

public class MapView extends mapstub.StubMapView {
    private TencentMap map;

    public MapView(android.content.Context context) { super(context); }

    public MapView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }

    public TencentMap getMap(TencentMapOptions options) {
        if (map == null) map = new TencentMap(this);
        return map;
    }

    public TencentMap getMap() { return getMap(null); }

    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
}
