/*
 * Checks that GeoRasterAdapter.parseStorageParam fills a JGeoRasterAdapter from a storage
 * parameter string, or throws an exception whose message is a code and text.
 */
package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ParseStorageParamTest {

	static JGeoRasterAdapter parse(String param) throws Exception {
		return GeoRasterAdapter.parseStorageParam(param, new JGeoRasterAdapter());
	}

	@Test
	public void blockingSettings() throws Exception {
		JGeoRasterAdapter a = parse("blocksize=(10,20,2), compression=JPEG-B");
		// blocksize is given as rows, columns, bands; JPEG-B comes back as JPEG-F.
		assertEquals(10, a.getBlockSizeY());
		assertEquals(20, a.getBlockSizeX());
		assertEquals(2, a.getBlockSizeB());
		assertTrue(a.getMustBlock());
		assertEquals("JPEG-F", a.getCompressionFormat());
		a = parse("blocking=true");
		// blocking=true without a size gives 256 by 256 blocks.
		assertEquals(256, a.getBlockSizeX());
		assertEquals(256, a.getBlockSizeY());
		assertTrue(parse("blocking=optimalpadding blocksize=(64,64)").optimizeBlock);
	}

	@Test
	public void badParametersAreRejected() {
		assertEquals("-13407;: colour", assertThrows(Exception.class, () -> parse("colour=red")).getMessage());
		// A zero block size and an unknown blocking value both give -13408.
		assertEquals("-13408;", assertThrows(Exception.class, () -> parse("blocksize=(0,5)")).getMessage());
		assertEquals("-13408;", assertThrows(Exception.class, () -> parse("blocking=maybe")).getMessage());
		// The message names the compression in lower case.
		assertEquals("-13464;lzw not supported", assertThrows(Exception.class, () -> parse("compression=LZW")).getMessage());
	}
}
