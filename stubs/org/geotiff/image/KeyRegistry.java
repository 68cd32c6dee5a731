package org.geotiff.image;

import java.util.Properties;

/**
 * Stand-in for the GeoTIFF plugin's KeyRegistry: the names of the GeoTIFF geokeys by code.
 */
public class KeyRegistry {

	public static final String GEOKEY = "geokey";

	private static final KeyRegistry registry = new KeyRegistry();
	private final Properties geoKeys = new Properties();

	private KeyRegistry() {
		String[] names = { "1024", "GTModelTypeGeoKey", "1025", "GTRasterTypeGeoKey", "2048", "GeographicTypeGeoKey",
			"2050", "GeogGeodeticDatumGeoKey", "2051", "GeogPrimeMeridianGeoKey", "2054", "GeogAngularUnitsGeoKey",
			"2056", "GeogEllipsoidGeoKey", "3072", "ProjectedCSTypeGeoKey", "3074", "ProjectionGeoKey",
			"3075", "ProjCoordTransGeoKey", "3076", "ProjLinearUnitsGeoKey" };
		for (int i = 0; i < names.length; i += 2)
			geoKeys.setProperty(names[i], names[i + 1]);
	}

	public static KeyRegistry getKeyRegistry() {
		return registry;
	}

	/** The map of a key kind (GEOKEY): code to name. */
	public static Properties getKeyMap(String kind) {
		return GEOKEY.equals(kind) ? registry.geoKeys : new Properties();
	}
}
