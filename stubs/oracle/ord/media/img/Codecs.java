package oracle.ord.media.img;

import javax.imageio.ImageIO;

/**
 * Stand-in for the database maker's media library codec registry: ImageIO picks up the codecs
 * on the class path.
 */
public class Codecs {

	public static void registerCodecs(boolean verbose) {
		ImageIO.scanForPlugins();
	}
}
