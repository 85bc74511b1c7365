package clustering;

import app.location.LocationMarker;

import ephemeris.geo.GeoPoint;

import java.util.List;

/**
 * Markers close together on the map at some zoom, standing at their mean position. Java, so that
 * callers read its size both as getSize() and as size.
 */
public class Cluster {
	private final GeoPoint position;
	private final List<LocationMarker> items;

	public Cluster(GeoPoint position, List<LocationMarker> items) {
		this.position = position;
		this.items = items;
	}

	public GeoPoint getPosition() { return position; }
	public List<LocationMarker> getItems() { return items; }
	public int getSize() { return items.size(); }
}
