/*
 * Runs the program through Fixtures.run with typed arguments and checks the files it writes
 * against values rebuilt in the test. Source images come from index functions such as FR, and
 * helpers rebuild the expected screen bytes with encode, so layouts, interlaced frames and .pph
 * headers are compared byte by byte. The tests share nothing but the working folder, which
 * Fixtures empties before each one.
 */
package valroro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntBinaryOperator;

import org.junit.Test;

/** Each job of the program on host files, as a user types it. */
public class JobsTest extends Fixtures {

	/**
	 * FR spans all sixteen colours; F0 repeats each FR value over two source pixels, as a mode 0
	 * pixel is twice as wide; F1 stays in 0..3 and F2 in 0..1 to fit modes 1 and 2.
	 */
	static final IntBinaryOperator FR = (x, y) -> (x * 3 + y * 5 + x * y / 7) % 16;
	static final IntBinaryOperator F0 = (x, y) -> FR.applyAsInt(x / 2, y);
	static final IntBinaryOperator F1 = (x, y) -> (x * x + 3 * y + x / 5) % 4;
	static final IntBinaryOperator F2 = (x, y) -> (x * y / 3 + x) % 2;

	@Test
	public void usage() {
		assertTrue(run().contains("java -jar ppc.jar -c <file.dsk>"));
	}

	@Test
	public void paletteExtraction() throws Exception {
		byte[] _table = table(CPC);
		write("pic.pct", pct(_table));

		assertTrue(run("-p", "pic", "out").contains("ACT file generated!"));
		assertArrayEquals(_table, read("out.act"));

		assertTrue(run("-p", "pic.pct", "out.pal").contains("PAL file generated!"));
		byte[] _pal = read("out.pal");
		assertEquals(1048, _pal.length);
		assertEquals("RIFF", new String(_pal, 0, 4));
		// The RIFF size is little-endian and counts what follows its own 8 bytes: 1048 - 8 = 1040.
		// Colours start at 24, four bytes each with a zero last byte: 24 + 256 * 4 = 1048.
		assertEquals(1040, (_pal[4] & 255) + ((_pal[5] & 255) << 8));
		assertEquals("PAL data", new String(_pal, 8, 8));
		for (int i = 0; i < 256; i++) {
			assertArrayEquals(Arrays.copyOfRange(_table, i * 3, i * 3 + 3), Arrays.copyOfRange(_pal, 24 + i * 4, 27 + i * 4));
			assertEquals(0, _pal[27 + i * 4]);
		}

		assertTrue(run("-p", "pic.pct", "out.gpl").contains("GPL file generated!"));
		assertGpl(_table, Files.readAllLines(Paths.get("out.gpl")));
	}

	static void assertGpl(byte[] _table, List<String> _gpl) {
		// Three header lines precede the 256 colour lines, each three right-aligned numbers, so
		// 0x6C0201 reads "108   2   1".
		assertEquals(3 + 256, _gpl.size());
		assertEquals("GIMP Palette", _gpl.get(0));
		for (int i = 0; i < 256; i++)
			assertEquals(String.format("%3d%4d%4d", _table[i * 3] & 255, _table[i * 3 + 1] & 255, _table[i * 3 + 2] & 255), _gpl.get(3 + i));
	}

	@Test
	public void colourReductionPicksTheNearestColour() throws Exception {
		// Columns 0-3 are dark red and 4-7 grey; with dithering off (-dn) each pixel takes one
		// palette colour.
		png("photo.png", 8, 8, new int[] { 0x800000, 0x808080 }, (x, y) -> x / 4);
		write("pal.act", table(0x000000, 0xFFFFFF, 0xFF0000));

		assertTrue(run("-i", "-png", "-png", "photo.png", "pal.act", "out.png", "-ce", "-dn").contains("Finished!"));
		int[] _out = rgbs("out.png");
		for (int i = 0; i < 64; i++) assertEquals((i % 8 < 4) ? 0x000000 : 0xFFFFFF, _out[i]);
	}

	@Test
	public void ditherSpreadsAFlatGreyOverBothColours() throws Exception {
		png("grey.png", 16, 16, new int[] { 0x808080 }, (x, y) -> 0);
		write("bw.act", table(0x000000, 0xFFFFFF));

		run("-i", "-png", "-gif", "grey.png", "bw.act", "none.gif", "-dn");
		// Undithered grey maps to one colour; diffusion (-dd1) and ordered (-do1) dithering must
		// each produce both black and white.
		assertEquals(1, Arrays.stream(rgbs("none.gif")).distinct().count());
		run("-i", "-png", "-gif", "grey.png", "bw.act", "diffusion.gif", "-dd1");
		assertEquals(2, Arrays.stream(rgbs("diffusion.gif")).distinct().count());
		run("-i", "-png", "-gif", "grey.png", "bw.act", "ordered.gif", "-do1");
		assertEquals(2, Arrays.stream(rgbs("ordered.gif")).distinct().count());
	}

	@Test
	public void linearScreensInEveryMode() throws Exception {
		// Every mode fills 80 bytes per line: 320 pixels in modes 0 and 1, 640 in mode 2; s.png is
		// one 8-line strip.
		png("m0.png", 320, 200, CPC, F0);
		png("m1.png", 320, 200, Arrays.copyOf(CPC, 4), F1);
		png("m2.png", 640, 200, Arrays.copyOf(CPC, 2), F2);
		png("mr.png", 320, 200, CPC, FR);
		png("s.png", 320, 8, Arrays.copyOf(CPC, 4), F1);

		run("-i", "-png", "-l", "-m0", "m0.png");
		assertLinear(read("m0.bin"), MODE0, 2, F0);
		run("-i", "-png", "-l", "-m2", "m2.png");
		assertLinear(read("m2.bin"), MODE2, 1, F2);
		run("-i", "-png", "-l", "-mr", "mr.png");
		assertArrayEquals(interlaced(FR), new byte[][] { read("mr.eve"), read("mr.odd") });

		// Two sources in one run also give all.bin: m1's 16000 bytes followed by s.png's 80 * 8 =
		// 640.
		run("-i", "-png", "-l", "-m1", "m1.png", "s.png");
		byte[] _m1 = read("m1.bin");
		assertLinear(_m1, MODE1, 1, F1);
		byte[] _all = read("all.bin");
		assertEquals(16000 + 640, _all.length);
		assertArrayEquals(_m1, Arrays.copyOf(_all, 16000));
		// Start offsets as big-endian 16-bit words: 0 and 0x3E80 = 16000.
		assertArrayEquals(new byte[] { 0, 0, 0x3E, (byte)0x80 }, read("all_offsets.bin"));
		assertEquals("        dw      0\n        dw      16000\n", new String(read("all_offsets.txt")));
		assertEquals("        db &54, &44, &5c, &58", new String(read("m1_pal.txt")));
		assertEquals(320 * 8, rgbs("debug.png").length);

		// A two-colour GIF keeps a palette of two: mode 0 lists those alone.
		png("two.gif", 16, 8, Arrays.copyOf(CPC, 2), (x, y) -> x / 8);
		assertTrue(run("-i", "-gif", "-l", "-m0", "two.gif").contains("Finished !!!"));
		// Only two palette entries are written, one per GIF colour.
		assertEquals("        db &54, &44", new String(read("two_pal.txt")));
	}

	/** A 320x200 screen of 80-byte lines; _step source pixels make one screen pixel. */
	static void assertLinear(byte[] _bin, int[] _bits, int _step, IntBinaryOperator _f) {
		// Pixels per byte: 2 in mode 0, 4 in mode 1, 8 in mode 2; pixel k of byte bx reads source
		// x = (bx * _n + k) * _step, so in mode 0 byte 3's second pixel reads x = 14.
		int _n = 8 / _bits.length;
		assertEquals(16000, _bin.length);
		for (int y = 0; y < 200; y++)
			for (int bx = 0; bx < 80; bx++) {
				int[] _p = new int[_n];
				for (int k = 0; k < _n; k++) _p[k] = _f.applyAsInt((bx * _n + k) * _step, y);
				assertEquals(encode(_bits, _p), _bin[y * 80 + bx] & 255);
			}
	}

	/** The even and odd mode R frames of a 320x200 image: every second pixel, on alternate columns. */
	static byte[][] interlaced(IntBinaryOperator _f) {
		byte[][] _frames = new byte[2][16000];
		for (int y = 0; y < 200; y++)
			for (int bx = 0; bx < 80; bx++) {
				// On even lines the even frame takes x = bx*4 and bx*4+2 and the odd frame bx*4+1
				// and bx*4+3; odd lines swap them, giving each frame a checkerboard of pixels.
				int _x = bx * 4 + (y & 1);
				_frames[0][y * 80 + bx] = (byte)encode(MODE0, _f.applyAsInt(_x, y), _f.applyAsInt(_x + 2, y));
				_x = bx * 4 + 1 - (y & 1);
				_frames[1][y * 80 + bx] = (byte)encode(MODE0, _f.applyAsInt(_x, y), _f.applyAsInt(_x + 2, y));
			}
		return _frames;
	}

	/** The screen binary that a mode 1 conversion of _name.png gives. */
	static byte[] mode1(String _type, String _name) throws Exception {
		run("-i", "-png", _type, "-m1", _name + ".png");
		return read(_name + ".bin");
	}

	@Test
	public void screenLayoutsReorderTheLines() throws Exception {
		png("m1.png", 320, 200, Arrays.copyOf(CPC, 4), F1);
		byte[] _l = mode1("-l", "m1"), _s = mode1("-s", "m1"), _cl = mode1("-cl", "m1"), _vl = mode1("-vl", "m1");

		// -s puts line y in block y % 8 at row y / 8, blocks 2048 apart with the last cut at 2000:
		// 7 * 2048 + 2000 = 16336. -cl packs the blocks 2000 apart; -vl stores 200-byte columns.
		assertEquals(16336, _s.length);
		assertEquals(16000, _cl.length);
		for (int y = 0; y < 200; y++)
			for (int bx = 0; bx < 80; bx++) {
				byte _v = _l[y * 80 + bx];
				int _r = y / 8, _k = y % 8;
				assertEquals(_v, _s[_k * 2048 + _r * 80 + bx]);
				assertEquals(_v, _cl[_k * 2000 + _r * 80 + bx]);
				assertEquals(_v, _vl[bx * 200 + y]);
			}
	}

	@Test
	public void overscanFillsTwoBanksAndSplits() throws Exception {
		png("ov.png", 384, 272, Arrays.copyOf(CPC, 4), F1);
		// 384x272 in mode 1 is 96 bytes per line and 34 character rows, 26112 bytes; each scanline
		// group of 34 * 96 = 3264 bytes splits as 2048 + 1216, and 16384 + 8 * 1216 = 26112.
		byte[] _l = mode1("-l", "ov"), _o = mode1("-o", "ov");

		// Scanline k of every character row, one row after another: its first 2048 bytes are block
		// k of the first bank, the rest follows the first bank, scanline after scanline.
		assertEquals(26112, _o.length);
		for (int k = 0; k < 8; k++) {
			byte[] _line = scanline(_l, 96, k);
			assertArrayEquals(Arrays.copyOf(_line, 2048), Arrays.copyOfRange(_o, k * 2048, k * 2048 + 2048));
			assertArrayEquals(Arrays.copyOfRange(_line, 2048, 3264), Arrays.copyOfRange(_o, 16384 + k * 1216, 16384 + k * 1216 + 1216));
		}

		run("-i", "-png", "-so", "-m1", "ov.png");
		// -so writes the first bank as split0 and each scanline's second-bank part as split1 to
		// split8.
		assertArrayEquals(Arrays.copyOf(_o, 16384), read("ov_split0.bin"));
		for (int i = 1; i < 9; i++)
			assertArrayEquals(Arrays.copyOfRange(_o, 16384 + (i - 1) * 1216, 16384 + i * 1216), read("ov_split" + i + ".bin"));

		// With -off 48 each block's last 48 bytes move to the front of the matching split file;
		// split0 keeps blocks 2048 apart and ends at 8 * 2048 - 48 = 16336.
		run("-i", "-png", "-so", "-m1", "-off", "48", "ov.png");
		byte[] _split0 = read("ov_split0.bin");
		assertEquals(16336, _split0.length);
		for (int i = 1; i < 9; i++) {
			assertArrayEquals(Arrays.copyOfRange(_o, (i - 1) * 2048, i * 2048 - 48), Arrays.copyOfRange(_split0, (i - 1) * 2048, i * 2048 - 48));
			byte[] _split = read("ov_split" + i + ".bin");
			assertArrayEquals(Arrays.copyOfRange(_o, i * 2048 - 48, i * 2048), Arrays.copyOf(_split, 48));
			assertArrayEquals(Arrays.copyOfRange(_o, 16384 + (i - 1) * 1216, 16384 + i * 1216), Arrays.copyOfRange(_split, 48, _split.length));
		}
	}

	@Test
	public void interlacedModeR() throws Exception {
		png("mr.png", 320, 200, CPC, FR);
		run("-i", "-png", "-pph", "-mr", "mr.png", "mr");

		byte[] _pph = read("mr.pph");
		// Mode byte 3, width 320 as little-endian 64, 1, height 200, one palette, then the sixteen
		// CPC numbers.
		assertArrayEquals(new byte[] { 3, 64, 1, (byte)200, 0, 1 }, Arrays.copyOf(_pph, 6));
		assertArrayEquals(CPC_NUMBERS, Arrays.copyOfRange(_pph, 6, _pph.length));
		assertArrayEquals(interlaced(FR), new byte[][] { read("mr.eve"), read("mr.odd") });

		run("-i", "-png", "-pph", "-mr", "none.png", "none");
		assertFalse(new File("none.pph").exists());
	}

	/** Entry odd * n + even of a blend table: the CPC colour itself where both are the same. */
	static byte[] blendTable(int _n, int _first) {
		// For n = 16, entry 17 (1,1) is CPC[1] and entry 18 is the filler 0x400012.
		int[] _colours = new int[_n * _n];
		for (int i = 0; i < _colours.length; i++)
			_colours[i] = (i / _n == i % _n) ? CPC[_first + i % _n] : 0x400000 | i;
		return table(_colours);
	}

	/** Each pixel's darker colour on the even frame and the lighter on the odd, swapped on a checkerboard. */
	static byte[][] blended(IntBinaryOperator _f, int _n, int[] _bits, int _step, int _w, int _h) {
		int _perByte = 8 / _bits.length, _bw = _w / _perByte;
		byte[][] _frames = new byte[2][_bw * _h];
		for (int y = 0; y < _h; y++)
			for (int bx = 0; bx < _bw; bx++) {
				int[][] _p = new int[2][_perByte];
				for (int k = 0; k < _perByte; k++) {
					int _x = bx * _perByte + k, _i = _f.applyAsInt(_x * _step, y);
					// odd = i / n and even = i % n; with CPC ordered darkest first, the lower
					// index is the darker. For n = 4, i = 6: dark 1, light 2, and at x = 1, y = 0
					// the swap puts 2 on the even frame.
					int _dark = Math.min(_i % _n, _i / _n), _light = Math.max(_i % _n, _i / _n);
					boolean _swap = ((_x ^ y) & 1) == 1;
					_p[0][k] = _swap ? _light : _dark;
					_p[1][k] = _swap ? _dark : _light;
				}
				_frames[0][y * _bw + bx] = (byte)encode(_bits, _p[0]);
				_frames[1][y * _bw + bx] = (byte)encode(_bits, _p[1]);
			}
		return _frames;
	}

	static int[] colours(byte[] _table, int _n) {
		int[] _c = new int[_n];
		for (int i = 0; i < _n; i++) _c[i] = BaseLib.getRGBInt(_table[i * 3], _table[i * 3 + 1], _table[i * 3 + 2]);
		return _c;
	}

	@Test
	public void interlacedModeB0WithAPalFile() throws Exception {
		byte[] _table = blendTable(16, 0);
		// x / 2 because a mode 0 pixel covers two source pixels, matching step 2 in blended.
		IntBinaryOperator _f = (x, y) -> ((x / 2) * 7 + y * 3) % 256;
		png("b0.png", 320, 200, colours(_table, 256), _f);
		write("b0.pct", pct(_table));
		run("-p", "b0.pct", "b0.pal");

		run("-i", "-png", "-pph", "-mb0", "b0.png", "b0.pal", "b0");
		byte[] _pph = read("b0.pph");
		assertArrayEquals(new byte[] { 4, 64, 1, (byte)200, 0, 1 }, Arrays.copyOf(_pph, 6));
		assertArrayEquals(CPC_NUMBERS, Arrays.copyOfRange(_pph, 6, _pph.length));
		assertArrayEquals(blended(_f, 16, MODE0, 2, 160, 200), new byte[][] { read("b0.eve"), read("b0.odd") });

		write("other.act", table(CPC));
		new File("b0.pph").delete();
		// A table whose blend entries differ is refused, and no .pph is written.
		assertTrue(run("-i", "-png", "-pph", "-mb0", "b0.png", "other.act", "b0").contains("The ACT file No.1 does not match"));
		assertFalse(new File("b0.pph").exists());
	}

	@Test
	public void interlacedModeB1JoinsImagesOneBelowTheOther() throws Exception {
		byte[] _ta = blendTable(4, 0), _tb = blendTable(4, 4);
		IntBinaryOperator _fa = (x, y) -> (x / 3 + y) % 16, _fb = (x, y) -> (x * 5 + y / 2) % 16;
		png("a.png", 320, 104, colours(_ta, 16), _fa);
		png("b.png", 320, 96, colours(_tb, 16), _fb);
		write("a.act", _ta);
		write("b.act", _tb);

		run("-i", "-png", "-pph", "-mb1", "a.png", "b.png", "a.act", "b.act", "both");
		// Mode 5, width 320, height 104 + 96 = 200, two palettes: CPC numbers 0, 1, 3, 4, then the
		// first image's height 104, 0 and the second palette without its first colour, 9, 5, 12.
		assertArrayEquals(new byte[] { 5, 64, 1, (byte)200, 0, 2, 0, 1, 3, 4, 104, 0, 9, 5, 12 }, read("both.pph"));
		byte[][] _a = blended(_fa, 4, MODE1, 1, 320, 104), _b = blended(_fb, 4, MODE1, 1, 320, 96);
		for (int _frame = 0; _frame < 2; _frame++) {
			byte[] _both = read("both" + ((_frame == 0) ? ".eve" : ".odd"));
			assertArrayEquals(_a[_frame], Arrays.copyOf(_both, 104 * 80));
			assertArrayEquals(_b[_frame], Arrays.copyOfRange(_both, 104 * 80, _both.length));
		}
	}

	@Test
	public void interlacedToRaw() throws Exception {
		png("mr.png", 320, 200, CPC, FR);
		run("-i", "-png", "-pph", "-mr", "mr.png", "mr");
		byte[][] _frames = interlaced(FR);

		// -s gives one file per frame in the 2048-block layout; -f gives eight 2000-byte files per
		// frame, f0 to f7, one scanline group each.
		assertTrue(run("-i", "-pph", "-raw", "-s", "mr.pph", "r").contains("Finished!"));
		assertTrue(run("-i", "-pph", "-raw", "-f", "mr.pph", "f").contains("Finished!"));
		for (int _frame = 0; _frame < 2; _frame++) {
			String _ext = (_frame == 0) ? ".rwe" : ".rwo";
			byte[] _raw = read("r" + _ext);
			assertEquals(16336, _raw.length);
			for (int k = 0; k < 8; k++) {
				byte[] _block = scanline(_frames[_frame], 80, k);
				assertArrayEquals(_block, Arrays.copyOfRange(_raw, k * 2048, k * 2048 + 2000));
				assertArrayEquals(_block, read("f" + k + _ext));
			}
		}
		// 100 bytes into each 2048-byte block, 2000 bytes run into the next.
		assertTrue(run("-i", "-pph", "-raw", "-f", "-off100", "mr.pph", "o").contains("ERROR! Invalid offset : 100"));
	}

	@Test
	public void errorsAreReported() throws Exception {
		assertTrue(run("-x").contains("ERROR! First argument should be -c, -p or -i !"));
		assertTrue(run("-c").contains("ERROR! Invalid arguments! : 1"));
		assertTrue(run("-p", "none.pct", "out.act").contains("ERROR! Invalid source path!"));
		write("pic.pct", pct(table(CPC)));
		assertTrue(run("-p", "pic.pct", "out.txt").contains("ERROR! only .act (Adobe Color Table), .pal (Microsoft) or .gpl (GIMP)"));
		assertTrue(run("-i", "-tga", "-l", "a.tga").contains("ERROR! Invalid fileformat!: -tga"));
		assertTrue(run("-i", "-png", "-xx", "a.png").contains("ERROR! Invalid output type!"));
		assertTrue(run("-i", "-png", "-l", "-m9", "a.png").contains("ERROR! Invalid output mode!"));
		assertTrue(run("-i", "-png", "-pph", "-m1", "a.png", "b").contains("ERROR! Invalid output type/mode combination!"));
		assertTrue(run("-i", "-png", "-pph", "-mr", "a.png").contains("ERROR! Invalid arguments! : 5"));
		assertTrue(run("-i", "-png", "-raw", "-s", "a.pph", "b").contains("ERROR! Invalid source fileformat! : png"));
		assertTrue(run("-i", "-pph", "-raw", "-x", "a.pph", "b").contains("ERROR! First argument should be -s or -f !"));
		assertTrue(run("-i", "-pph", "-raw", "-s", "none.pph", "b").contains("ERROR! Invalid source filename! : none.pph"));

		png("odd.png", 12, 8, Arrays.copyOf(CPC, 4), F1);
		// A 12-pixel width is refused, and no .bin is written.
		assertTrue(run("-i", "-png", "-l", "-m1", "odd.png").contains("should be multiple of 8"));
		assertFalse(new File("odd.bin").exists());
	}
}
