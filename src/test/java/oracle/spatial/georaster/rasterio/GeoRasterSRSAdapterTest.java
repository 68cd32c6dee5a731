/*
 * Checks that GeoRasterSRSAdapter reads world files and RPB text, computes the six world-file
 * values at a given cell with calcSRS, and writes RPB text back with getRPBString. It also checks
 * that the model is kept in a raster object's metadata and that malformed headers are rejected
 * with code -13464. worldFile and rpb build the inputs, and rpb is shared with the export test.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

public class GeoRasterSRSAdapterTest {

	/**
	 * Writes the text to a temporary .tfw file that is removed when the JVM exits, and returns its
	 * path.
	 */
	static String worldFile(String text) throws Exception {
		File f = File.createTempFile("world", ".tfw");
		f.deleteOnExit();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	/**
	 * Builds RPB text with offsets, scales and four arrays of 20 coefficients; without lineScale
	 * the text is one of the rejected inputs.
	 */
	static String rpb(boolean withLineScale) {
		StringBuilder sb = new StringBuilder("satId = \"X\";\nBEGIN_GROUP = IMAGE\nlineOffset = 1000.5;\nsampOffset = 2000;\n"
			+ "latOffset = 45.25;\nlongOffset = -122.5;\nheightOffset = 100;\n" + (withLineScale ? "lineScale = 900;\n" : "")
			+ "sampScale = 1900;\nlatScale = 0.05;\nlongScale = 0.07;\nheightScale = 500;\n");
		for (String name : new String[] { "lineNumCoef", "lineDenCoef", "sampNumCoef", "sampDenCoef" }) {
			sb.append(name).append(" = (\n");
			// Each coefficient is the name length (11 for all four names) plus i/100, so the
			// eighth is 11.08. All but the twentieth are followed by a comma, and the twentieth
			// closes the list.
			for (int i = 1; i <= 20; i++)
				sb.append(name.length() + i / 100.0).append(i < 20 ? ",\n" : ");\n");
		}
		return sb.append("END_GROUP = IMAGE\nEND;\n").toString();
	}

	@Test
	public void worldFileGivesBackItsValuesAtTheOriginAndTheCornerOfACell() throws Exception {
		GeoRasterSRSAdapter srs = GeoRasterSRSAdapter.create("WORLDFILE", worldFile("2\n0\n0\n-2\n100\n500\n"));
		assertArrayEquals(new double[] { 2, 0, 0, -2, 100, 500 }, srs.calcSRS(0, 0), 1e-9);
		// calcSRS takes the row, then the column. Row 3 moves y by 3 × −2 to 494, and column 1
		// moves x by 2 to 102.
		assertArrayEquals(new double[] { 2, 0, 0, -2, 102, 494 }, srs.calcSRS(3, 1), 1e-9);
		// World-file lines are in the order A, D, B, E, C, F, so a step along a row adds (2,1) and
		// a step down a column adds (0.5,−2); 0.25 + 4 gives the sqrt(4.25).
		GeoRasterSRSAdapter rotated = GeoRasterSRSAdapter.create("WORLDFILE", worldFile("2\n1\n0.5\n-2\n100\n500\n"));
		assertArrayEquals(new double[] { 2, 1, 0.5, -2, 100, 500 }, rotated.calcSRS(0, 0), 1e-9);
		// the model distances of a step along a row (2,1) and down a column (0.5,-2)
		assertEquals(Math.sqrt(5), rotated.getResolutionX(), 1e-9);
		assertEquals(Math.sqrt(4.25), rotated.getResolutionY(), 1e-9);
	}

	@Test
	public void rpbFileWrittenByGetRPBStringReadsBackTheSame() throws Exception {
		GeoRasterSRSAdapter srs = GeoRasterSRSAdapter.createRPB(new StringReader(rpb(true)));
		// Writes the model as text at zero offsets and parses it again, so each field must survive
		// the round trip.
		GeoRasterSRSAdapter back = GeoRasterSRSAdapter.createRPB(new StringReader(srs.getRPBString(0, 0, 0)));
		assertEquals(1000.5, back.getFunctionalFittingModel().getRowOff());
		assertEquals(2000, back.getFunctionalFittingModel().getColumnOff());
		assertEquals(-122.5, back.getFunctionalFittingModel().getXOff());
		assertEquals(0.05, back.getFunctionalFittingModel().getYScale());
		assertEquals(srs.getFunctionalFittingModel().getRowNumerator(), back.getFunctionalFittingModel().getRowNumerator());
		assertEquals(srs.getFunctionalFittingModel().getColDenominator(), back.getFunctionalFittingModel().getColDenominator());
		// the model keeps the RPB eighth coefficient third
		assertEquals(11.08, srs.getFunctionalFittingModel().getRowNumerator().elementAt(4 + 2));
		assertEquals(0, srs.isRationalPolynomialModel());
	}

	@Test
	public void srsKeptInTheMetadataOfARasterObject() throws Exception {
		GeoRasterSRSAdapter srs = GeoRasterSRSAdapter.create("WORLDFILE", worldFile("0.5\n0\n0\n-0.5\n10\n20\n"));
		srs.setSRID(4326);
		// Builds a raster object around a minimal metadata document. setSRS writes the model into
		// it, and toSTRUCT carries it to a fresh JGeoRaster for reading back.
		JGeoRaster geor = new JGeoRaster(new STRUCT(null, null, new Object[] { new NUMBER(20001), null, "RDT", new NUMBER(1), "<georasterMetadata/>" }));
		srs.setSRS(geor);
		GeoRasterSRSAdapter back = new GeoRasterSRSAdapter().getSRS(new JGeoRaster(geor.toSTRUCT()));
		assertEquals(4326, back.getSRID());
		assertEquals(0.5, back.getResolutionX());
		assertEquals("CENTER", back.getModelCoordinateLocation());
		assertEquals(srs.getFunctionalFittingModel().getRowNumerator(), back.getFunctionalFittingModel().getRowNumerator());
		assertArrayEquals(new double[] { 0.5, 0, 0, -0.5, 10, 20 }, back.calcSRS(0, 0), 1e-12);
	}

	@Test
	public void badGeoHeadersAreRejected() throws Exception {
		// The first text has five of the six lines. The second has A, D, B and E all equal to 1,
		// so A × E − B × D is 0.
		for (String text : new String[] { "2\n0\n0\n-2\n100\n", "1\n1\n1\n1\n0\n0\n" }) {
			GeoRasterException e = assertThrows(GeoRasterException.class, () -> GeoRasterSRSAdapter.create("WORLDFILE", worldFile(text)));
			// For world files only the code before the semicolon is checked; for the RPB text the
			// whole message is checked.
			assertEquals("-13464", e.getMessage().split(";")[0]);
		}
		GeoRasterException e = assertThrows(GeoRasterException.class, () -> GeoRasterSRSAdapter.createRPB(new StringReader(rpb(false))));
		assertEquals("-13464;the specified DGRPC file is incorrect", e.getMessage());
	}
}
