/*
 * Holds a functional fitting model's ten offsets and scales and its four polynomials, and carries
 * them to and from the metadata XML. write puts the offsets and scales as attributes of one
 * functionalFittingModel element and each polynomial as a child element of blank-separated
 * numbers. read parses that same layout back, so attribute names, tag names and the four-integer
 * header rule must match in both directions. The getters hand out the stored Vector itself, so a
 * caller that changes it changes the model.
 */
package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The functional fitting model of a raster's spatial reference: offsets and scales of the image
 * and ground coordinates, and the row and column polynomials as vectors of four Integer header
 * values followed by Double coefficients. A new model has offsets 0 and scales 1.
 */
public class GeorFunctionalFittingModel {

	/**
	 * Offsets default to 0 and scales to 1, but read overwrites every one of them, so each
	 * attribute must be present in the XML.
	 */
	private double rowOff, columnOff, xOff, yOff, zOff;
	private double rowScale = 1, columnScale = 1, xScale = 1, yScale = 1, zScale = 1;
	/**
	 * Each polynomial is null until set; a null one is left out of the XML and comes back null
	 * from read.
	 */
	private Vector rowNumerator, rowDenominator, colNumerator, colDenominator;

	public double getRowOff() {
		return rowOff;
	}

	public void setRowOff(double v) {
		rowOff = v;
	}

	public double getColumnOff() {
		return columnOff;
	}

	public void setColumnOff(double v) {
		columnOff = v;
	}

	public double getXOff() {
		return xOff;
	}

	public void setXOff(double v) {
		xOff = v;
	}

	public double getYOff() {
		return yOff;
	}

	public void setYOff(double v) {
		yOff = v;
	}

	public double getZOff() {
		return zOff;
	}

	public void setZOff(double v) {
		zOff = v;
	}

	public double getRowScale() {
		return rowScale;
	}

	public void setRowScale(double v) {
		rowScale = v;
	}

	public double getColumnScale() {
		return columnScale;
	}

	public void setColumnScale(double v) {
		columnScale = v;
	}

	public double getXScale() {
		return xScale;
	}

	public void setXScale(double v) {
		xScale = v;
	}

	public double getYScale() {
		return yScale;
	}

	public void setYScale(double v) {
		yScale = v;
	}

	public double getZScale() {
		return zScale;
	}

	public void setZScale(double v) {
		zScale = v;
	}

	public Vector getRowNumerator() {
		return rowNumerator;
	}

	public void setRowNumerator(Vector v) {
		rowNumerator = v;
	}

	public Vector getRowDenominator() {
		return rowDenominator;
	}

	public void setRowDenominator(Vector v) {
		rowDenominator = v;
	}

	public Vector getColNumerator() {
		return colNumerator;
	}

	public void setColNumerator(Vector v) {
		colNumerator = v;
	}

	public Vector getColDenominator() {
		return colDenominator;
	}

	public void setColDenominator(Vector v) {
		colDenominator = v;
	}

	/**
	 * Offsets and scales go out as attributes first, then the polynomials as child elements.
	 */
	void write(StringBuilder sb) {
		sb.append("<functionalFittingModel rowOff=\"").append(rowOff).append("\" columnOff=\"").append(columnOff)
			.append("\" xOff=\"").append(xOff).append("\" yOff=\"").append(yOff).append("\" zOff=\"").append(zOff)
			.append("\" rowScale=\"").append(rowScale).append("\" columnScale=\"").append(columnScale)
			.append("\" xScale=\"").append(xScale).append("\" yScale=\"").append(yScale)
			.append("\" zScale=\"").append(zScale).append("\">");
		// element skips a null value, so a polynomial that was never set produces no child
		// element.
		JGeoRasterMeta.element(sb, "rowNumerator", polynomial(rowNumerator));
		JGeoRasterMeta.element(sb, "rowDenominator", polynomial(rowDenominator));
		JGeoRasterMeta.element(sb, "colNumerator", polynomial(colNumerator));
		JGeoRasterMeta.element(sb, "colDenominator", polynomial(colDenominator));
		sb.append("</functionalFittingModel>");
	}

	/**
	 * Parses an element made by write. A missing attribute gives an empty string that
	 * Double.parseDouble rejects, and the metadata constructor turns that into a -13464 error.
	 */
	static GeorFunctionalFittingModel read(Element e) {
		GeorFunctionalFittingModel m = new GeorFunctionalFittingModel();
		m.rowOff = Double.parseDouble(e.getAttribute("rowOff"));
		m.columnOff = Double.parseDouble(e.getAttribute("columnOff"));
		m.xOff = Double.parseDouble(e.getAttribute("xOff"));
		m.yOff = Double.parseDouble(e.getAttribute("yOff"));
		m.zOff = Double.parseDouble(e.getAttribute("zOff"));
		m.rowScale = Double.parseDouble(e.getAttribute("rowScale"));
		m.columnScale = Double.parseDouble(e.getAttribute("columnScale"));
		m.xScale = Double.parseDouble(e.getAttribute("xScale"));
		m.yScale = Double.parseDouble(e.getAttribute("yScale"));
		m.zScale = Double.parseDouble(e.getAttribute("zScale"));
		// text gives null for an absent child, and polynomial(String) passes that null on.
		m.rowNumerator = polynomial(JGeoRasterMeta.text(e, "rowNumerator"));
		m.rowDenominator = polynomial(JGeoRasterMeta.text(e, "rowDenominator"));
		m.colNumerator = polynomial(JGeoRasterMeta.text(e, "colNumerator"));
		m.colDenominator = polynomial(JGeoRasterMeta.text(e, "colDenominator"));
		return m;
	}

	/** Header values as integers, coefficients as doubles, separated by blanks. */
	private static String polynomial(Vector v) {
		// A null polynomial stays null, so that element writes nothing for it.
		if (v == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Joins the elements' own text with single blanks: Integer 3, 1, 0, 2 and Double 0.5
		// become "3 1 0 2 0.5".
		for (Object o : v)
			sb.append(sb.length() > 0 ? " " : "").append(o);
		return sb.toString();
	}

	/**
	 * Splits on runs of whitespace after trimming, so "  3 1  0 2 0.5 " gives five parts. The
	 * first four become Integer and the rest Double, matching the header-then-coefficients layout.
	 * A header written as 3.0 makes Integer.valueOf throw.
	 */
	private static Vector polynomial(String s) {
		if (s == null)
			return null;
		Vector v = new Vector();
		String[] parts = s.trim().split("\\s+");
		for (int i = 0; i < parts.length; i++)
			v.add(i < 4 ? (Object) Integer.valueOf(parts[i]) : (Object) Double.valueOf(parts[i]));
		return v;
	}
}
