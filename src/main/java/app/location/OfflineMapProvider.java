package app.location;

/**
 * A base map drawn from an offline .mbtiles file. offsetCoordinates is true when the tiles are in
 * WGS-84, so points reach the map unconverted; false when they carry the China (GCJ-02) offset.
 */
public class OfflineMapProvider extends BaseMapLayer {
	private final int minZoom;
	private final int maxZoom;
	private String filePath;
	private boolean offsetCoordinates = true;

	public OfflineMapProvider(String name, MapType mapType, int minZoom, int maxZoom) {
		super(name, mapType);
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	public int getMinZoom() { return minZoom; }
	public int getMaxZoom() { return maxZoom; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public boolean isOffsetCoordinates() { return offsetCoordinates; }
	public void setOffsetCoordinates(boolean offsetCoordinates) { this.offsetCoordinates = offsetCoordinates; }
}
