/*
 * Parses and writes a raster's metadata XML, holding its object, raster, spatial reference and
 * colormap parts. It also gives the part classes shared helpers for writing and reading child
 * elements. The constructor reads each part from the first element with its tag found anywhere
 * under the root. A part whose element is absent keeps its default, which is null for the spatial
 * reference and the colormap. toXML writes the parts back in a fixed order and leaves out the null
 * ones.
 */
package oracle.spatial.georaster;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A raster's metadata, kept as XML text in the metadata attribute of the raster object.
 */
public class JGeoRasterMeta {

	/**
	 * objectInfo and rasterInfo are never null, as read always returns a new object, so toXML
	 * writes them unconditionally.
	 */
	private ObjectInfo objectInfo = new ObjectInfo();
	private RasterInfo rasterInfo = new RasterInfo();
	private SpatialReferenceInfo spatialReferenceInfo;
	private GeorColormap colormap;

	public JGeoRasterMeta() {
	}

	/** Reads the metadata from its XML text. */
	public JGeoRasterMeta(String xml) throws GeoRasterException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			Element e = child(root, "objectInfo");
			if (e != null)
				objectInfo = ObjectInfo.read(e);
			e = child(root, "rasterInfo");
			if (e != null)
				rasterInfo = RasterInfo.read(e);
			e = child(root, "spatialReferenceInfo");
			if (e != null)
				spatialReferenceInfo = SpatialReferenceInfo.read(e);
			e = child(root, "colorMap");
			if (e != null)
				colormap = GeorColormap.read(e);
		} catch (Exception e) {
			// Any failure while parsing or reading a part, such as a bad number, becomes a -13464
			// error carrying the cause's message.
			throw new GeoRasterException("-13464;invalid raster metadata: " + e.getMessage());
		}
	}

	public ObjectInfo getObjectInfo() {
		return objectInfo;
	}

	public RasterInfo getRasterInfo() {
		return rasterInfo;
	}

	public SpatialReferenceInfo getSpatialReferenceInfo() {
		return spatialReferenceInfo;
	}

	/** The palette of a one-band image, null for none. */
	public GeorColormap getColormap() {
		return colormap;
	}

	public void setColormap(GeorColormap v) {
		colormap = v;
	}

	/**
	 * Replaces any existing spatial reference with an empty one, whose flags are false or null and
	 * whose numbers are 0 or null.
	 */
	public void initSpatialReferenceInfo() {
		spatialReferenceInfo = new SpatialReferenceInfo();
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<georasterMetadata>");
		objectInfo.write(sb);
		rasterInfo.write(sb);
		if (spatialReferenceInfo != null)
			spatialReferenceInfo.write(sb);
		if (colormap != null)
			colormap.write(sb);
		return sb.append("</georasterMetadata>").toString();
	}

	/**
	 * Writes nothing for a null value. Otherwise & is escaped before <, so the entity just added
	 * is not escaped again.
	 */
	static void element(StringBuilder sb, String tag, Object value) {
		if (value != null)
			sb.append('<').append(tag).append('>').append(value.toString().replace("&", "&amp;").replace("<", "&lt;"))
				.append("</").append(tag).append('>');
	}

	/**
	 * getElementsByTagName searches all descendants in document order; this returns the first
	 * match, or null when there is none.
	 */
	private static Element child(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	static String text(Element parent, String tag) {
		Element e = child(parent, tag);
		return e == null ? null : e.getTextContent();
	}

	/**
	 * A missing tag gives null; present but non-numeric text throws NumberFormatException.
	 */
	static Double number(Element parent, String tag) {
		String v = text(parent, tag);
		return v == null ? null : Double.valueOf(v);
	}

	static Integer integer(Element parent, String tag) {
		String v = text(parent, tag);
		return v == null ? null : Integer.valueOf(v);
	}
}
