package oracle.spatial.georaster;

/**
 * The histogram of one band: cell counts in bins of equal width spread over the band's value
 * range, from its minimum to its maximum.
 */
public class GeorHistogram {

	private final double[] counts;

	public GeorHistogram(double[] counts) {
		this.counts = counts;
	}

	/** The share of cells (0 to 1) whose bin is at or below the bin of value in [min, max]. */
	public double cumulative(double value, double min, double max) {
		int bin = max > min ? (int) Math.floor((value - min) / (max - min) * counts.length) : 0;
		bin = Math.max(0, Math.min(counts.length - 1, bin));
		double below = 0, total = 0;
		for (int i = 0; i < counts.length; i++) {
			total += counts[i];
			if (i <= bin)
				below += counts[i];
		}
		return total > 0 ? below / total : 0;
	}
}
