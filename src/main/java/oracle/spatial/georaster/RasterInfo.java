/*
 * Holds the raster part of the metadata and writes and reads it as XML. Each of the three
 * dimensions keeps its size, first coordinate, block size and block count in parallel arrays
 * indexed by dimension. setDimension fills all four at once. write emits a dimension element only
 * where a size is set, so a raster without a band dimension writes two.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The raster part of a raster's metadata: cell depth, dimensions (0 = row, 1 = column,
 * 2 = band, absent for one band), blocking, interleaving and compression.
 */
public class RasterInfo {

	/**
	 * A new object defaults to BSQ, no blocking and no compression. read replaces each of these
	 * with the element text, which is null where the element is absent.
	 */
	private String cellDepth, interleaving = "BSQ", blocking = "NONE", compressionType = "NONE";
	private Integer compressionQuality;
	/**
	 * Index d of each array describes the same dimension, and every entry is null until set.
	 */
	private final Long[] dimensionSize = new Long[3], ultCoordinate = new Long[3], blockSize = new Long[3],
			totalBlockNumber = new Long[3];

	public String getCellDepth() {
		return cellDepth;
	}

	public void setCellDepth(String v) {
		cellDepth = v;
	}

	public void setBlocking(String v) {
		blocking = v;
	}

	public String getCompressionType() {
		return compressionType;
	}

	/**
	 * The result is boxed and null for an unset dimension, so a caller that unboxes it needs that
	 * dimension present.
	 */
	public Long getDimensionSize(int d) {
		return dimensionSize[d];
	}

	public Long getULTCoordinate(int d) {
		return ultCoordinate[d];
	}

	public Long getBlockSize(int d) {
		return blockSize[d];
	}

	public Long getTotalBlockNumber(int d) {
		return totalBlockNumber[d];
	}

	public void setCompression(String type, Integer quality) {
		compressionType = type;
		compressionQuality = quality;
	}

	/** Sets dimension d of the given size, cut into blocks of blockSize cells, its first cell 0. */
	public void setDimension(int d, long size, long blockSize) {
		dimensionSize[d] = size;
		ultCoordinate[d] = 0L;
		this.blockSize[d] = blockSize;
		// Rounds up: a size of 1000 in blocks of 256 gives (1000 + 255) / 256 = 4 blocks, the last
		// one partly filled. blockSize must not be 0.
		totalBlockNumber[d] = (size + blockSize - 1) / blockSize;
	}

	void write(StringBuilder sb) {
		sb.append("<rasterInfo>");
		JGeoRasterMeta.element(sb, "cellDepth", cellDepth);
		for (int d = 0; d < 3; d++)
			if (dimensionSize[d] != null)
				sb.append("<dimension index=\"").append(d).append("\" size=\"").append(dimensionSize[d])
					.append("\" ULT=\"").append(ultCoordinate[d]).append("\" blockSize=\"").append(blockSize[d])
					.append("\" totalBlockNumber=\"").append(totalBlockNumber[d]).append("\"/>");
		JGeoRasterMeta.element(sb, "interleaving", interleaving);
		JGeoRasterMeta.element(sb, "blocking", blocking);
		JGeoRasterMeta.element(sb, "compression", compressionType);
		JGeoRasterMeta.element(sb, "compressionQuality", compressionQuality);
		sb.append("</rasterInfo>");
	}

	/**
	 * Missing elements give nulls, while missing dimension attributes make the number parsing
	 * throw.
	 */
	static RasterInfo read(Element e) {
		RasterInfo r = new RasterInfo();
		r.cellDepth = JGeoRasterMeta.text(e, "cellDepth");
		NodeList dims = e.getElementsByTagName("dimension");
		for (int i = 0; i < dims.getLength(); i++) {
			Element dim = (Element) dims.item(i);
			// The index comes from the attribute; one outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			int d = Integer.parseInt(dim.getAttribute("index"));
			r.dimensionSize[d] = Long.valueOf(dim.getAttribute("size"));
			r.ultCoordinate[d] = Long.valueOf(dim.getAttribute("ULT"));
			r.blockSize[d] = Long.valueOf(dim.getAttribute("blockSize"));
			r.totalBlockNumber[d] = Long.valueOf(dim.getAttribute("totalBlockNumber"));
		}
		r.interleaving = JGeoRasterMeta.text(e, "interleaving");
		r.blocking = JGeoRasterMeta.text(e, "blocking");
		r.compressionType = JGeoRasterMeta.text(e, "compression");
		r.compressionQuality = JGeoRasterMeta.integer(e, "compressionQuality");
		return r;
	}
}
