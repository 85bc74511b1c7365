package app.location;

import com.dorvodor.photographertools.common.MapLayerItem;

import java.util.Locale;

/**
 * A base map drawn from an online tile server: name2 is the tile URL template, urlTemplate the
 * server letters that fill {server}, attribution the template of a label layer drawn over it, and
 * copyright the approval text to show. isOverlay is true when the tiles are in WGS-84, so points
 * reach the map unconverted. Java, so that callers read it both as getters and as properties.
 */
public class TileMapProvider extends BaseMapLayer {
	private final MapLayerItem item;

	public TileMapProvider(MapLayerItem item) {
		super(item.getTitle(), MapType.values()[item.getKind()]);
		this.item = item;
	}

	public String getName2() { return item.getUrl(); }
	public String getUrlTemplate() { return item.getServerPart(); }
	public String getAttribution() { return item.getExtra(); }
	public String getCopyright() { return item.getAttribution() == null ? "" : item.getAttribution(); }
	public int getMinZoom() { return item.getMinZoom(); }
	public int getMaxZoom() { return item.getMaxZoom(); }
	public boolean isOverlay() { return item.isOverlay(); }

	/**
	 * Fills {server} with one of the server letters, picked at random so that layers spread over
	 * the servers, and {locale} with the device language. {x}, {y} and {z} stay for each tile.
	 */
	public static String buildTileUrl(String template, String servers) {
		String url = template == null ? "" : template;
		if (servers != null && !servers.isEmpty()) {
			url = url.replace("{server}", String.valueOf(servers.charAt((int) (Math.random() * servers.length()))));
		}
		return url.replace("{locale}", Locale.getDefault().getLanguage());
	}
}
