// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi.map;

public final class MyLocationConfiguration {
    public enum LocationMode { NORMAL, FOLLOWING, COMPASS }

    public final LocationMode locationMode;

    MyLocationConfiguration(LocationMode mode) { locationMode = mode; }

    public static final class Builder {
        private final LocationMode mode;

        public Builder(LocationMode mode, boolean enableDirection) { this.mode = mode; }
        public MyLocationConfiguration build() { return new MyLocationConfiguration(mode); }
    }
}
