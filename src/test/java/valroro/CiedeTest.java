package valroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Colour reduction by CIEDE2000, alone and mixed with the Euclidean measure. */
public class CiedeTest extends Fixtures {

	@Test
	public void colourReductionByCiede2000PicksOtherColours() throws Exception {
		// Opaque white first, by the Euclidean measure and then by CIEDE2000, in a fresh run.
		png("white.png", 8, 8, new int[] { 0xFFFFFF }, (x, y) -> 0);
		write("pal.act", table(0x000000, 0xFFFFFF, 0xFF0000));
		run("-i", "-png", "-png", "white.png", "pal.act", "ce.png", "-ce", "-dn");
		run("-i", "-png", "-png", "white.png", "pal.act", "cw.png", "-cc", "-dn");
		for (int _rgb : rgbs("ce.png")) assertEquals(0xFFFFFF, _rgb);
		for (int _rgb : rgbs("cw.png")) assertEquals(0xFFFFFF, _rgb);

		// By the Euclidean measure dark red is nearest to black and grey to white.
		png("photo.png", 8, 8, new int[] { 0x800000, 0x808080 }, (x, y) -> x / 4);

		assertTrue(run("-i", "-png", "-png", "photo.png", "pal.act", "cc.png", "-cc", "-dn").contains("CIEDE2000 color difference"));
		for (int _rgb : rgbs("cc.png")) assertEquals(0xFF0000, _rgb);
		assertTrue(run("-i", "-png", "-png", "photo.png", "pal.act", "cm.png", "-cm0.99", "-dn").contains("mix CIEDE2000 99.0%"));
		for (int _rgb : rgbs("cm.png")) assertEquals(0xFF0000, _rgb);
	}

	@Test
	public void ciede2000MatchesReferenceValues() {
		assertEquals(100, LAB.ciede2000(LAB.fromRGB(0, 0, 0, 0), LAB.fromRGB(255, 255, 255, 0)), 1e-4);
		// L1, a1, b1, L2, a2, b2 and the difference, from the standard CIEDE2000 test data
		double[][] _pairs = {
			{ 50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425 },
			{ 50, -1.3802, -84.2814, 50, 0, -82.7485, 1.0000 },
			{ 50, 0, 0, 50, -1, 2, 2.3669 },
			{ 50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792 },
			{ 50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195 },
			{ 50, 2.5, 0, 73, 25, -18, 27.1492 },
			{ 50, 2.5, 0, 56, -27, -3, 31.9030 },
			{ 60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644 } };
		for (double[] _p : _pairs)
			assertEquals(_p[6], LAB.ciede2000(new LAB(_p[0], _p[1], _p[2]), new LAB(_p[3], _p[4], _p[5])), 1e-4);
	}
}
