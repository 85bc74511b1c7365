// Stand-in internal to stubs/: the plain heat map tile the map SDK stand-ins' heat map providers
// draw: each weighted point a disc of the gradient's last colour, as opaque as its weight allows.
package mapstub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public final class Heat {
    private Heat() { }

    /** points: lat, lng, weight triples. */
    public static byte[] tile(double[] points, int[] colors, int radius, double opacity, int x, int y, int zoom) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        double max = 0;
        for (int i = 2; i < points.length; i += 3) max = Math.max(max, points[i]);
        int color = colors != null && colors.length > 0 ? colors[colors.length - 1] : Color.RED;
        double size = 256 * Math.pow(2, zoom);
        for (int i = 0; i < points.length; i += 3) {
            double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, points[i]))));
            double px = (points[i + 1] + 180) / 360 * size - x * 256.0;
            double py = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size - y * 256.0;
            if (px < -radius || py < -radius || px > 256 + radius || py > 256 + radius) continue;
            int alpha = (int) (255 * Math.max(0, Math.min(1, opacity)) * (max > 0 ? points[i + 2] / max : 1));
            p.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
            c.drawCircle((float) px, (float) py, radius, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
