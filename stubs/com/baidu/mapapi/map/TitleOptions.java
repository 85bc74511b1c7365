// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class TitleOptions {
    private String text;

    public TitleOptions text(String text) { this.text = text; return this; }
    public String getText() { return text; }
}
