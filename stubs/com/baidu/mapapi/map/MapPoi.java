// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final String uid, name;
    private final LatLng position;

    public MapPoi(String uid, String name, LatLng position) { this.uid = uid; this.name = name; this.position = position; }

    public String getUid() { return uid; }
    public String getName() { return name; }
    public LatLng getPosition() { return position; }
}
