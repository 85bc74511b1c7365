// Stand-in internal to stubs/: a camera change as the map SDK stand-ins' CameraUpdate objects
// carry it (a target with zoom, bearing and tilt, NaN keeping the current value, or a box to fit).
package mapstub;

public class CameraMove {
    double lat = Double.NaN, lng = Double.NaN;
    float zoom = Float.NaN, bearing = Float.NaN, tilt = Float.NaN;
    double[] box;
    int[] padding;

    public static CameraMove to(double lat, double lng, float zoom, float bearing, float tilt) {
        CameraMove m = new CameraMove();
        m.lat = lat; m.lng = lng; m.zoom = zoom; m.bearing = bearing; m.tilt = tilt;
        return m;
    }

    public static CameraMove fit(double lat1, double lng1, double lat2, double lng2, int left, int top, int right, int bottom) {
        CameraMove m = new CameraMove();
        m.box = new double[]{lat1, lng1, lat2, lng2};
        m.padding = new int[]{left, top, right, bottom};
        return m;
    }

    public void apply(StubMapView v) {
        if (box == null) {
            v.moveCamera(lat, lng, zoom, bearing, tilt);
            return;
        }
        int pad = Math.max(Math.max(padding[0], padding[1]), Math.max(padding[2], padding[3]));
        v.moveCamera((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, v.zoomFor(box[0], box[1], box[2], box[3], pad), Float.NaN, Float.NaN);
    }
}
