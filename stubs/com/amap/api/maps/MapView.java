// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps;

public class MapView extends mapstub.StubMapView {
    private AMap map;

    public MapView(android.content.Context context) { super(context); }

    public MapView(android.content.Context context, android.util.AttributeSet attrs) { super(context, attrs); }

    public AMap getMap() {
        if (map == null) map = new AMap(this);
        return map;
    }

    public void onCreate(android.os.Bundle savedInstanceState) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(android.os.Bundle outState) { }
}
