// Stand-in for the Tencent Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.tencent.tencentmap.mapsdk.maps;

public final class TencentMapInitializer {
    private TencentMapInitializer() { }

    public static void setAgreePrivacy(boolean agreed) { }

    public static void addExtra(String key, String value) { }
}
