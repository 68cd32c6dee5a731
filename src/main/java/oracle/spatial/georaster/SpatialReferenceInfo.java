/*
 * Holds the spatial reference part of a raster's metadata and writes and reads it as XML through
 * the JGeoRasterMeta helpers. It records whether and how the raster is referenced, the model SRID
 * and type, the resolutions, the tolerance and an optional functional fitting model. Boxed fields
 * may be null and are then left out of the XML. referenced, modelSRID and modelType are
 * primitives, so they are always written. read needs SRID and modelType present, because
 * Integer.parseInt throws on a missing one.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The spatial reference part of a raster's metadata.
 */
public class SpatialReferenceInfo {

	/**
	 * The primitives default to false and 0; the Boolean, Double and String fields stay null until
	 * set, which keeps an unset value out of the XML.
	 */
	private boolean referenced;
	private Boolean rectified, orthoRectified;
	private String description, modelDimensionDescription, modelCoordinateLocation;
	private int modelSRID, modelType;
	private Double xResolution, yResolution, zResolution, tolerance;
	private GeorFunctionalFittingModel ffm;

	public boolean isReferenced() {
		return referenced;
	}

	public void setReferenced(boolean v) {
		referenced = v;
	}

	/**
	 * Null when the flag was never set or read.
	 */
	public Boolean isRectified() {
		return rectified;
	}

	public void setRectified(boolean v) {
		rectified = v;
	}

	public Boolean isOrthoRectified() {
		return orthoRectified;
	}

	public void setOrthoRectified(boolean v) {
		orthoRectified = v;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String v) {
		description = v;
	}

	public int getModelSRID() {
		return modelSRID;
	}

	public void setModelSRID(int v) {
		modelSRID = v;
	}

	public String getModelDimensionDescription() {
		return modelDimensionDescription;
	}

	public void setModelDimensionDescription(String v) {
		modelDimensionDescription = v;
	}

	public Double getSpatialTolerance() {
		return tolerance;
	}

	public void setSpatialTolerance(Double v) {
		tolerance = v;
	}

	public String getModelCoordinateLocation() {
		return modelCoordinateLocation;
	}

	public void setModelCoordinateLocation(String v) {
		modelCoordinateLocation = v;
	}

	public int getModelType() {
		return modelType;
	}

	public void setModelType(int v) {
		modelType = v;
	}

	public GeorFunctionalFittingModel getFunctionalFittingModel() {
		return ffm;
	}

	/**
	 * Stores the model object itself, so later changes to it appear in the next write.
	 */
	public void setFunctionFittingModel(GeorFunctionalFittingModel v) {
		ffm = v;
	}

	/** axis is "X", "Y" or "Z". */
	public Double getSpatialResolution(String axis) {
		// Any axis other than "X" or "Y", lower case included, selects Z; a null axis throws.
		return axis.equals("X") ? xResolution : axis.equals("Y") ? yResolution : zResolution;
	}

	/**
	 * Uses the same axis rule as the getter: anything but "X" or "Y" sets Z.
	 */
	public void setSpatialResolution(String axis, Double v) {
		if (axis.equals("X"))
			xResolution = v;
		else if (axis.equals("Y"))
			yResolution = v;
		else
			zResolution = v;
	}

	void write(StringBuilder sb) {
		sb.append("<spatialReferenceInfo>");
		// referenced is always written as true or false; rectified and orthoRectified are written
		// only when set.
		JGeoRasterMeta.element(sb, "isReferenced", referenced);
		JGeoRasterMeta.element(sb, "isRectified", rectified);
		JGeoRasterMeta.element(sb, "isOrthoRectified", orthoRectified);
		JGeoRasterMeta.element(sb, "description", description);
		// SRID and modelType are ints, so they are always written, as 0 when unset.
		JGeoRasterMeta.element(sb, "SRID", modelSRID);
		JGeoRasterMeta.element(sb, "modelType", modelType);
		JGeoRasterMeta.element(sb, "modelDimensionDescription", modelDimensionDescription);
		JGeoRasterMeta.element(sb, "xResolution", xResolution);
		JGeoRasterMeta.element(sb, "yResolution", yResolution);
		JGeoRasterMeta.element(sb, "zResolution", zResolution);
		JGeoRasterMeta.element(sb, "spatialTolerance", tolerance);
		JGeoRasterMeta.element(sb, "modelCoordinateLocation", modelCoordinateLocation);
		// The fitting model is nested inside this element, which is where read looks for it among
		// the descendants.
		if (ffm != null)
			ffm.write(sb);
		sb.append("</spatialReferenceInfo>");
	}

	static SpatialReferenceInfo read(Element e) {
		SpatialReferenceInfo s = new SpatialReferenceInfo();
		// Boolean.parseBoolean gives false for null or any text but "true" in any case, so a
		// missing element reads as not referenced.
		s.referenced = Boolean.parseBoolean(JGeoRasterMeta.text(e, "isReferenced"));
		String v = JGeoRasterMeta.text(e, "isRectified");
		// Keeps null when absent, so a later write leaves the flag out again.
		s.rectified = v == null ? null : Boolean.valueOf(v);
		v = JGeoRasterMeta.text(e, "isOrthoRectified");
		s.orthoRectified = v == null ? null : Boolean.valueOf(v);
		s.description = JGeoRasterMeta.text(e, "description");
		// parseInt throws on the null text of a missing element, and the metadata constructor
		// reports that as -13464.
		s.modelSRID = Integer.parseInt(JGeoRasterMeta.text(e, "SRID"));
		s.modelType = Integer.parseInt(JGeoRasterMeta.text(e, "modelType"));
		s.modelDimensionDescription = JGeoRasterMeta.text(e, "modelDimensionDescription");
		s.xResolution = JGeoRasterMeta.number(e, "xResolution");
		s.yResolution = JGeoRasterMeta.number(e, "yResolution");
		s.zResolution = JGeoRasterMeta.number(e, "zResolution");
		s.tolerance = JGeoRasterMeta.number(e, "spatialTolerance");
		s.modelCoordinateLocation = JGeoRasterMeta.text(e, "modelCoordinateLocation");
		NodeList ffm = e.getElementsByTagName("functionalFittingModel");
		if (ffm.getLength() > 0)
			s.ffm = GeorFunctionalFittingModel.read((Element) ffm.item(0));
		return s;
	}
}
