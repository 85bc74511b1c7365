// Stand-in for the Baidu Map SDK (not served by any registry): a plain renderer over stubs/mapstub.
package com.baidu.mapapi;

public enum CoordType { BD09LL, GCJ02 }
