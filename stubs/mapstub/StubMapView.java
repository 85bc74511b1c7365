// Stand-in internal to stubs/: the one plain map renderer that the Tencent, Baidu and AMap SDK
// stand-ins share (no registry serves those SDKs). A View that keeps a camera (centre, zoom,
// bearing, tilt), converts between screen and map with a plain Web Mercator projection (256-pixel
// tiles, north up), holds the items it is given (markers, lines, polygons, circles, tile layers),
// asks tile layers for their tiles and draws everything plainly. Taps, long presses, pans and
// marker drags go to the one Callbacks the SDK map object sets.
package mapstub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map items join through add, which records this view so that remove and changed can redraw it,
 * and onDraw paints the background grid, then the visible items ordered by rank and then zIndex.
 * While a marker is being dragged, onTouchEvent moves it to the finger and skips the gesture
 * detector. Otherwise the detector handles input: a tap goes to the topmost marker hit, and
 * becomes a map tap when no marker is hit or the callback declines it; a long press on a draggable
 * marker starts a drag; a scroll pans the centre. Every finger lift reports the camera as
 * finished.
 */
public class StubMapView extends View {
    public interface Callbacks {
        void onMapTap(double lat, double lng);
        boolean onMarkerTap(Mark mark);
        void onLongPress(double lat, double lng);
        void onDrag(Mark mark, int phase); // 0 start, 1 move, 2 end
        void onCamera(boolean finished);
        void onLoaded();
    }

    /** Something drawn on the map; owner is the SDK object standing for it. */
    public abstract static class Item {
        public float zIndex;
        public boolean visible = true;
        public Object owner;
        StubMapView view;

        public void remove() { if (view != null) { view.items.remove(this); view.invalidate(); } }
        public void changed() { if (view != null) view.invalidate(); }
        abstract void draw(StubMapView v, Canvas c, Paint p);
    }

    private static int nextId = 1;

    public static class Mark extends Item {
        public final String id = "m" + (nextId++);
        public double lat, lng;
        public Bitmap icon;
        public float anchorU = 0.5f, anchorV = 1f, rotation;
        public boolean draggable, flat;
        public String title, snippet;

        void draw(StubMapView v, Canvas c, Paint p) {
            Point s = v.toScreen(lat, lng);
            if (icon != null) {
                c.save();
                c.rotate(rotation, s.x, s.y);
                c.drawBitmap(icon, s.x - anchorU * icon.getWidth(), s.y - anchorV * icon.getHeight(), null);
                c.restore();
            } else {
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.RED);
                c.drawCircle(s.x, s.y - 12, 10, p);
            }
        }
    }

    /** A polyline, or a polygon when closed. Points are lat, lng pairs. */
    public static class Shape extends Item {
        public double[] points = new double[0];
        public int color = Color.BLACK, fillColor;
        public float width = 4;
        public boolean closed;

        public void setPoints(List<double[]> list) {
            points = new double[list.size() * 2];
            for (int i = 0; i < list.size(); i++) { points[2 * i] = list.get(i)[0]; points[2 * i + 1] = list.get(i)[1]; }
            changed();
        }

        void draw(StubMapView v, Canvas c, Paint p) {
            if (points.length < 4) return;
            Path path = new Path();
            for (int i = 0; i < points.length; i += 2) {
                Point s = v.toScreen(points[i], points[i + 1]);
                if (i == 0) path.moveTo(s.x, s.y); else path.lineTo(s.x, s.y);
            }
            if (closed) {
                path.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(fillColor);
                c.drawPath(path, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
            p.setColor(color);
            c.drawPath(path, p);
        }
    }

    public static class Ring extends Item {
        public double lat, lng, radiusMeters;
        public int color = Color.BLACK, fillColor;
        public float width = 2;

        void draw(StubMapView v, Canvas c, Paint p) {
            Point s = v.toScreen(lat, lng);
            double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, v.zoom);
            float r = (float) (radiusMeters / metersPerPixel);
            p.setStyle(Paint.Style.FILL);
            p.setColor(fillColor);
            c.drawCircle(s.x, s.y, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
            p.setColor(color);
            c.drawCircle(s.x, s.y, r, p);
        }
    }

    /** A tile layer: asks its source for z/x/y tiles (PNG or JPEG bytes) and draws them. */
    public static class Tiles extends Item {
        public interface Source { byte[] tile(int x, int y, int zoom); }

        public final Source source;
        public float transparency;
        public int minLevel = 0, maxLevel = 22;
        private final Map<String, Bitmap> cache = new HashMap<>();

        public Tiles(Source source) { this.source = source; }

        public void clearCache() { cache.clear(); changed(); }

        Bitmap bitmap(int x, int y, int z) {
            String key = z + "/" + x + "/" + y;
            if (cache.containsKey(key)) return cache.get(key);
            Bitmap b = null;
            try {
                byte[] data = source.tile(x, y, z);
                if (data != null && data.length > 0) b = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (RuntimeException e) {
                b = null;
            }
            if (cache.size() > 256) cache.clear();
            cache.put(key, b);
            return b;
        }

        void draw(StubMapView v, Canvas c, Paint p) {
            int z = Math.max(minLevel, Math.min(maxLevel, Math.round(v.zoom)));
            int n = 1 << z;
            double scale = Math.pow(2, v.zoom - z) ;
            double size = 256 * scale;
            double[] w0 = v.toWorld(v.centerLat, v.centerLng, z);
            double left = w0[0] - v.getWidth() / 2.0 / scale, top = w0[1] - v.getHeight() / 2.0 / scale;
            int x0 = (int) Math.floor(left / 256), y0 = (int) Math.floor(top / 256);
            int x1 = (int) Math.floor((left + v.getWidth() / scale) / 256), y1 = (int) Math.floor((top + v.getHeight() / scale) / 256);
            p.setAlpha((int) (255 * (1 - transparency)));
            for (int ty = Math.max(0, y0); ty <= Math.min(n - 1, y1); ty++) {
                for (int tx = x0; tx <= x1; tx++) {
                    Bitmap b = bitmap(tx, ty, z);
                    if (b == null) continue;
                    float sx = (float) ((tx * 256 - left) * scale), sy = (float) ((ty * 256 - top) * scale);
                    c.drawBitmap(b, null, new android.graphics.RectF(sx, sy, (float) (sx + size), (float) (sy + size)), p);
                }
            }
            p.setAlpha(255);
        }
    }

    public double centerLat = 35, centerLng = 105;
    public float zoom = 4, bearing, tilt, minZoom = 3, maxZoom = 20;
    /** 0: no base map, 1: normal, 2: satellite. Drawn as a plain background. */
    public int baseStyle = 1;
    public boolean gestures = true;
    public Callbacks callbacks;
    public final List<Item> items = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector detector;
    private Mark dragging;
    private boolean loaded;

    public StubMapView(Context context) { this(context, null); }

    public StubMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Icons.init(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                Mark m = markAt(e.getX(), e.getY());
                if (callbacks == null) return true;
                if (m == null || !callbacks.onMarkerTap(m)) {
                    double[] ll = fromScreen(e.getX(), e.getY());
                    callbacks.onMapTap(ll[0], ll[1]);
                }
                return true;
            }

            @Override public void onLongPress(MotionEvent e) {
                Mark m = markAt(e.getX(), e.getY());
                if (m != null && m.draggable) {
                    dragging = m;
                    if (callbacks != null) callbacks.onDrag(m, 0);
                } else if (callbacks != null) {
                    double[] ll = fromScreen(e.getX(), e.getY());
                    callbacks.onLongPress(ll[0], ll[1]);
                }
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (dragging != null || !gestures) return true;
                double[] ll = fromScreen(getWidth() / 2f + dx, getHeight() / 2f + dy);
                moveCamera(ll[0], ll[1], zoom, bearing, tilt);
                if (callbacks != null) callbacks.onCamera(false);
                return true;
            }
        });
    }

    public <T extends Item> T add(T item) {
        item.view = this;
        items.add(item);
        invalidate();
        return item;
    }

    public void moveCamera(double lat, double lng, float zoom, float bearing, float tilt) {
        if (!Double.isNaN(lat)) centerLat = Math.max(-85, Math.min(85, lat));
        if (!Double.isNaN(lng)) centerLng = lng;
        if (!Float.isNaN(zoom)) this.zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        if (!Float.isNaN(bearing)) this.bearing = bearing;
        if (!Float.isNaN(tilt)) this.tilt = tilt;
        invalidate();
    }

    /** The zoom that shows the box from (lat1, lng1) to (lat2, lng2) with padding on each side. */
    public float zoomFor(double lat1, double lng1, double lat2, double lng2, int padding) {
        double[] a = toWorld(lat1, lng1, 0), b = toWorld(lat2, lng2, 0);
        double w = Math.max(Math.abs(a[0] - b[0]), 1e-9), h = Math.max(Math.abs(a[1] - b[1]), 1e-9);
        int vw = Math.max(getWidth(), 256) - 2 * padding, vh = Math.max(getHeight(), 256) - 2 * padding;
        return (float) (Math.log(Math.max(1, Math.min(vw / w, vh / h))) / Math.log(2));
    }

    public double[] toWorld(double lat, double lng, double z) {
        double size = 256 * Math.pow(2, z);
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return new double[]{(lng + 180) / 360 * size, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size};
    }

    public Point toScreen(double lat, double lng) {
        double[] c = toWorld(centerLat, centerLng, zoom), w = toWorld(lat, lng, zoom);
        return new Point((int) Math.round(w[0] - c[0] + getWidth() / 2.0), (int) Math.round(w[1] - c[1] + getHeight() / 2.0));
    }

    public double[] fromScreen(float x, float y) {
        double size = 256 * Math.pow(2, zoom);
        double[] c = toWorld(centerLat, centerLng, zoom);
        double wx = c[0] + x - getWidth() / 2.0, wy = c[1] + y - getHeight() / 2.0;
        double lng = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new double[]{lat, lng};
    }

    Mark markAt(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Item it = items.get(i);
            if (!(it instanceof Mark) || !it.visible) continue;
            Mark m = (Mark) it;
            Point s = toScreen(m.lat, m.lng);
            int w = m.icon != null ? m.icon.getWidth() : 20, h = m.icon != null ? m.icon.getHeight() : 24;
            float left = s.x - m.anchorU * w, top = s.y - m.anchorV * h;
            if (x >= left - 8 && x <= left + w + 8 && y >= top - 8 && y <= top + h + 8) return m;
        }
        return null;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (dragging != null) {
            double[] ll = fromScreen(e.getX(), e.getY());
            dragging.lat = ll[0];
            dragging.lng = ll[1];
            invalidate();
            int action = e.getActionMasked();
            if (callbacks != null) callbacks.onDrag(dragging, action == MotionEvent.ACTION_UP ? 2 : 1);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) dragging = null;
            return true;
        }
        boolean handled = detector.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP && callbacks != null) callbacks.onCamera(true);
        return handled;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            post(() -> { if (callbacks != null) callbacks.onLoaded(); });
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(baseStyle == 2 ? Color.rgb(46, 74, 62) : baseStyle == 1 ? Color.rgb(238, 234, 222) : Color.WHITE);
        if (baseStyle != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(baseStyle == 2 ? Color.rgb(70, 100, 88) : Color.rgb(210, 204, 190));
            double[] c = toWorld(centerLat, centerLng, zoom);
            for (double x = (256 - (c[0] - getWidth() / 2.0) % 256) % 256; x < getWidth(); x += 256) canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
            for (double y = (256 - (c[1] - getHeight() / 2.0) % 256) % 256; y < getHeight(); y += 256) canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);
        }
        List<Item> sorted = new ArrayList<>(items);
        Collections.sort(sorted, (a, b) -> Integer.compare(rank(a), rank(b)) != 0 ? Integer.compare(rank(a), rank(b)) : Float.compare(a.zIndex, b.zIndex));
        for (Item it : sorted) if (it.visible) it.draw(this, canvas, paint);
    }

    /** Tile layers under shapes, shapes under markers, as the SDKs draw them. */
    private static int rank(Item it) { return it instanceof Tiles ? 0 : it instanceof Mark ? 2 : 1; }
}
