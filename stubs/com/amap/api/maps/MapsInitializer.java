// Stand-in for the AMap (Gaode) Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.amap.api.maps;

public final class MapsInitializer {
    private MapsInitializer() { }

    public static void updatePrivacyShow(android.content.Context context, boolean shown, boolean hasPolicy) { }
    public static void updatePrivacyAgree(android.content.Context context, boolean agreed) { }
}
