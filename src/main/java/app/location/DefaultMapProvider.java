package app.location;

/**
 * A base map drawn by the engine itself; mapTypeId is the engine's own map type value. Java, so
 * that callers read it both as getMapTypeId() and as mapTypeId.
 */
public class DefaultMapProvider extends BaseMapLayer {
	private final int mapTypeId;

	public DefaultMapProvider(String name, MapType mapType, int mapTypeId) {
		super(name, mapType);
		this.mapTypeId = mapTypeId;
	}

	public int getMapTypeId() {
		return mapTypeId;
	}
}
