/*
 * Defines three offline map levels. Each carries a zoom range, a quality value, a size value and
 * string resource ids for its name and description, all set only in the constructor.
 */
package app.location;

import com.dorvodor.photographertools.common.R;

import enums.EnumEntryList;
import enums.EnumEntryLists;

public enum OfflineMapLevel {
	/**
	 * The zoom ranges overlap: Overview covers 7–13, Detailed 12–18 and Hires 15–21, so zoom 15
	 * falls in both Detailed and Hires. Quality is 100 for all three.
	 */
	Overview(7, 13, 100, 256, R.string.text_offline_map_overview, R.string.text_offline_map_description_overview),
	Detailed(12, 18, 100, 8, R.string.text_offline_map_detailed, R.string.text_offline_map_description_detailed),
	Hires(15, 21, 100, 1, R.string.text_offline_map_hires, R.string.text_offline_map_description_hires);
	
	private int minZoom;
	private int maxZoom;
	private int quality;
	private int size;
	private int nameId;
	private int descriptionId;
	
	private static final EnumEntryList LOOKUP = EnumEntryLists.of(values());
	
	private OfflineMapLevel(int minZoom, int maxZoom, int quality, int size, int nameId, int descriptionId) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.quality = quality;
		this.size = size;
		this.nameId = nameId;
		this.descriptionId = descriptionId;
	}

	public final int getDescriptionId() {
		return descriptionId;
	}
	
	public final int getQuality() {
		return quality;
	}
	
	public final int getSize() {
		return size;
	}
	
	public final int getMaxZoom() {
		return maxZoom;
	}

	public final int getMinZoom() {
		return minZoom;
	}
	
}
