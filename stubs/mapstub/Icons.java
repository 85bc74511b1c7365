// Stand-in internal to stubs/: the bitmaps behind the map SDK stand-ins' BitmapDescriptors, and
// the application context they read drawable resources with (kept from the first map view).
package mapstub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class Icons {
    static Context context;

    private Icons() { }

    public static void init(Context c) { if (c != null) context = c.getApplicationContext(); }

    public static Bitmap fromResource(int id) {
        if (context == null) return null;
        Drawable d = context.getDrawable(id);
        if (d == null) return null;
        int w = Math.max(1, d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48);
        int h = Math.max(1, d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return b;
    }
}
