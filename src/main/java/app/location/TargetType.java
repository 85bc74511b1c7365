/*
 * Enumerates twelve constants, with Unknown first and Last at the end; the private EnumEntryList
 * is built once from values().
 */
package app.location;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum TargetType {
	Unknown,
	Search,
	GPS,
	Camera,
	Scene,
	Marker,
	POI,
	Map,
	EphemerisMode,
	WeatherStation,
	ElevationProfile,
	Last;
	
	private static final EnumEntryList LOOKUP = EnumEntryLists.of(values());
}
