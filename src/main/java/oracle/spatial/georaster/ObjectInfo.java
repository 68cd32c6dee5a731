/*
 * Holds a raster's default red, green and blue band numbers and writes and reads them as an
 * objectInfo element. Each band left null is omitted by write and comes back null from read, so an
 * unset colour survives a round trip.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;

/**
 * The object part of a raster's metadata: its default red, green and blue bands (1-based,
 * null when not set).
 */
public class ObjectInfo {

	private Integer defaultRed, defaultGreen, defaultBlue;

	public Integer getDefaultRed() {
		return defaultRed;
	}

	public Integer getDefaultGreen() {
		return defaultGreen;
	}

	public Integer getDefaultBlue() {
		return defaultBlue;
	}

	/**
	 * All three are replaced together; passing null clears a band.
	 */
	public void setDefaultRGB(Integer red, Integer green, Integer blue) {
		defaultRed = red;
		defaultGreen = green;
		defaultBlue = blue;
	}

	void write(StringBuilder sb) {
		sb.append("<objectInfo>");
		JGeoRasterMeta.element(sb, "defaultRed", defaultRed);
		JGeoRasterMeta.element(sb, "defaultGreen", defaultGreen);
		JGeoRasterMeta.element(sb, "defaultBlue", defaultBlue);
		sb.append("</objectInfo>");
	}

	/**
	 * A missing child gives null; non-integer text throws, and the metadata constructor reports it
	 * as -13464.
	 */
	static ObjectInfo read(Element e) {
		ObjectInfo o = new ObjectInfo();
		o.defaultRed = JGeoRasterMeta.integer(e, "defaultRed");
		o.defaultGreen = JGeoRasterMeta.integer(e, "defaultGreen");
		o.defaultBlue = JGeoRasterMeta.integer(e, "defaultBlue");
		return o;
	}
}
