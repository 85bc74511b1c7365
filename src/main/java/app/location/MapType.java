/*
 * Lists map display types in declaration order; lookup() returns a shared EnumEntryList built once
 * from values().
 */
package app.location;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum MapType {
	None,
    Normal,
    Satellite,
    Terrain,
    Hybrid,
	Cycle,
	Navigation,
	Night;
	
	private static final EnumEntryList LOOKUP = EnumEntryLists.of(MapType.values());
	public static EnumEntryList lookup() { return LOOKUP; }
}
