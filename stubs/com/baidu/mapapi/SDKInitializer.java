// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi;

public final class SDKInitializer {
    private static CoordType coordType = CoordType.BD09LL;

    private SDKInitializer() { }

    public static void initialize(android.content.Context context) { mapstub.Icons.init(context); }
    public static void setCoordType(CoordType type) { coordType = type; }
    public static CoordType getCoordType() { return coordType; }
    public static void setAgreePrivacy(android.content.Context context, boolean agreed) { }
}
