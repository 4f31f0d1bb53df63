/*
 * Calls the library directly instead of through the command line: BaseLib's nearest-colour search,
 * cfg building a .pph header and PPH parsing it and cutting a frame into raw bank blocks. Fixed
 * random seeds give the same frames on every run.
 */
package valroro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The rules the jobs rest on: nearest colour, the .pph header and the raw screen layouts. */
public class RulesTest extends Fixtures {

	@Test
	public void nearestColourPrefersTheLowestIndexOnATie() {
		// NC_Method is a static setting, so it is set before searching.
		BaseLib.NC_Method = BaseLib.NEAR_COLOR_FAST;
		// 0x818181 and 0x7F7F7F are both one step per channel from 0x808080, and the tie goes to
		// index 1.
		assertEquals(1, BaseLib.getNearColorIndex(0x808080, new int[] { 0x000000, 0x818181, 0x7F7F7F }));
		assertEquals(-1, BaseLib.getNearColorIndex(0x808080, new int[0]));
	}

	@Test
	public void pphHeaderForOneAndSeveralPalettes() throws Exception {
		cfg _one = new cfg(cfg.MODE_R, cfg.TYPE_PPH, "png");
		_one.setFileNames(new String[] { "a.png" });
		_one.width[0] = 320;
		_one.height[0] = 200;
		for (int i = 0; i < 16; i++) _one.palette[0][i] = (byte)(i + 10);
		byte[] _header = _one.getPPH();
		assertArrayEquals(new byte[] { 3, 64, 1, (byte)200, 0, 1 }, Arrays.copyOf(_header, 6));
		assertArrayEquals(_one.palette[0], Arrays.copyOfRange(_header, 6, _header.length));

		cfg _three = new cfg(cfg.MODE_B1, cfg.TYPE_PPH, "png");
		_three.setFileNames(new String[] { "a.png", "b.png", "c.png" });
		_three.width[0] = 320;
		_three.height = new int[] { 8, 264, 16 };
		_three.palette = new byte[][] { { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 11, 12 } };
		_header = _three.getPPH();
		// Each later palette starts with the previous image's height, little-endian, then its
		// colours without the first: 8, 0 then 6, 7, 8; 264 is 8, 1; total 288 is 32, 1.
		assertArrayEquals(new byte[] { 5, 64, 1, 32, 1, 3, 1, 2, 3, 4, 8, 0, 6, 7, 8, 8, 1, 10, 11, 12 }, _header);

		PPH _pph = new PPH(_header);
		assertEquals(5, _pph.mode);
		assertEquals(320, _pph.width);
		assertEquals(288, _pph.height);
		assertEquals(3, _pph.nPalettes);
		assertEquals(80 * 288, _pph.frameSize);

		cfg _sixteen = new cfg(cfg.MODE_B0, cfg.TYPE_PPH, "png");
		_sixteen.setFileNames(new String[] { "a.png", "b.png" });
		_sixteen.width[0] = 320;
		_sixteen.height = new int[] { 8, 16 };
		// B0 palettes hold sixteen colours, so the second adds 2 height bytes and 15 colours.
		assertEquals(6 + 16 + 2 + 15, _sixteen.getPPH().length);
	}

	static byte[] header(int _width, int _height) {
		byte[] _h = new byte[6 + 16];
		_h[0] = PPH.PPH_MODE_R;
		_h[1] = (byte)_width;
		_h[2] = (byte)(_width >> 8);
		_h[3] = (byte)_height;
		_h[4] = (byte)(_height >> 8);
		_h[5] = 1;
		return _h;
	}

	@Test
	public void rawOfOneBankGivesItsBlocksOrFragments() throws Exception {
		PPH _pph = new PPH(header(320, 200));
		byte[] _src = new byte[16000];
		new Random(1).nextBytes(_src);

		byte[][] _one = _pph.getRAW(false, 0, _src);
		byte[][] _fragments = _pph.getRAW(true, 0, _src);
		// Each scanline group is 25 rows of 80 bytes, 2000: one bank is 7 * 2048 + 2000, or eight
		// fragments.
		assertEquals(16336, _one[0].length);
		assertEquals(8, _fragments.length);
		for (int k = 0; k < 8; k++) {
			assertArrayEquals(scanline(_src, 80, k), Arrays.copyOfRange(_one[0], k * 2048, k * 2048 + 2000));
			assertArrayEquals(scanline(_src, 80, k), _fragments[k]);
		}
		// With this offset the frame no longer fits one bank.
		assertNull(_pph.getRAW(true, 500, _src));
	}

	@Test
	public void rawOfOverscanSpansTwoBanks() throws Exception {
		PPH _pph = new PPH(header(384, 272));
		byte[] _src = new byte[26112];
		new Random(2).nextBytes(_src);

		byte[][] _nine = _pph.getRAW(false, 0, _src);
		byte[][] _sixteen = _pph.getRAW(true, 32, _src);
		// Offset 32 splits each 3264-byte group at 2048 - 32 = 2016, leaving 1248; offset 1000
		// would leave 2216.
		assertEquals(9, _nine.length);
		assertEquals(16, _sixteen.length);
		for (int k = 0; k < 8; k++) {
			byte[] _line = scanline(_src, 96, k);
			assertArrayEquals(Arrays.copyOf(_line, 2048), Arrays.copyOfRange(_nine[0], k * 2048, k * 2048 + 2048));
			assertArrayEquals(Arrays.copyOfRange(_line, 2048, _line.length), _nine[1 + k]);
			assertArrayEquals(Arrays.copyOf(_line, 2016), _sixteen[k]);
			assertArrayEquals(Arrays.copyOfRange(_line, 2016, _line.length), _sixteen[8 + k]);
		}
		// The second bank's blocks would pass 2048 bytes.
		assertNull(_pph.getRAW(true, 1000, _src));
	}
}
