// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class Stroke {
    public final int strokeWidth, color;

    public Stroke(int strokeWidth, int color) { this.strokeWidth = strokeWidth; this.color = color; }
}
