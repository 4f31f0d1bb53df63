package valroro;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.Before;

/**
 * Inputs made in code and runs of the program as a user types them. Surefire starts each test
 * class in target/test-work, which every test empties first.
 */
abstract class Fixtures {

	/** Sixteen CPC colours, darkest first, and their numbers in the CPC basic palette. */
	static final int[] CPC = { 0x000201, 0x00026B, 0x6C0201, 0x690268, 0x0C02F4, 0x027801, 0x6C02F2, 0x6E7B01,
			0xF30506, 0x6E7BF6, 0xF302F4, 0xF37D0D, 0x02F001, 0x71F504, 0xF3F30D, 0xFFF3F9 };
	static final byte[] CPC_NUMBERS = { 0, 1, 3, 4, 2, 9, 5, 12, 6, 14, 8, 15, 18, 21, 24, 26 };

	/** Where each colour bit of a byte's first pixel goes, in modes 0, 1 and 2. */
	static final int[] MODE0 = { 7, 3, 5, 1 }, MODE1 = { 7, 3 }, MODE2 = { 7 };

	@Before
	public void emptyFolder() {
		for (File _f : new File(".").listFiles()) _f.delete();
	}

	static String run(String... _args) {
		PrintStream _out = System.out;
		ByteArrayOutputStream _bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(_bos, true));
		try {
			ValroRo.main(_args);
		} finally {
			System.setOut(_out);
		}
		return _bos.toString();
	}

	/** An indexed PNG or GIF, by its name, whose pixel (x, y) takes colour _index(x, y) of _colours. */
	static void png(String _name, int _w, int _h, int[] _colours, IntBinaryOperator _index) throws Exception {
		int _n = _colours.length;
		byte[] _r = new byte[_n], _g = new byte[_n], _b = new byte[_n];
		for (int i = 0; i < _n; i++) {
			_r[i] = (byte)(_colours[i] >> 16);
			_g[i] = (byte)(_colours[i] >> 8);
			_b[i] = (byte)_colours[i];
		}
		BufferedImage _im = new BufferedImage(_w, _h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, _n, _r, _g, _b));
		for (int y = 0; y < _h; y++)
			for (int x = 0; x < _w; x++) _im.getRaster().setSample(x, y, 0, _index.applyAsInt(x, y));
		ImageIO.write(_im, _name.substring(_name.lastIndexOf('.') + 1), new File(_name));
	}

	/** A 256-colour table of RGB triplets, padded with the first colour. */
	static byte[] table(int... _colours) {
		byte[] _t = new byte[768];
		for (int i = 0; i < 256; i++) {
			int _c = _colours[(i < _colours.length) ? i : 0];
			_t[i * 3] = (byte)(_c >> 16);
			_t[i * 3 + 1] = (byte)(_c >> 8);
			_t[i * 3 + 2] = (byte)_c;
		}
		return _t;
	}

	/** A .pct file: 18 bytes before the colour table. */
	static byte[] pct(byte[] _table) {
		byte[] _pct = new byte[18 + 768];
		System.arraycopy(_table, 0, _pct, 18, 768);
		return _pct;
	}

	/** The screen byte for the given pixels' colour indices: 2, 4 or 8 pixels. */
	static int encode(int[] _bits, int... _pixels) {
		int _v = 0;
		for (int k = 0; k < _pixels.length; k++)
			for (int b = 0; b < _bits.length; b++)
				if (((_pixels[k] >> b) & 1) != 0) _v |= 1 << (_bits[b] - k);
		return _v;
	}

	/** Line k of every character row, one row after another. */
	static byte[] scanline(byte[] _src, int _widthBytes, int k) {
		int _rows = _src.length / _widthBytes / 8;
		byte[] _line = new byte[_rows * _widthBytes];
		for (int r = 0; r < _rows; r++) System.arraycopy(_src, (r * 8 + k) * _widthBytes, _line, r * _widthBytes, _widthBytes);
		return _line;
	}

	static void write(String _name, byte[] _data) throws Exception {
		Files.write(Paths.get(_name), _data);
	}

	static byte[] read(String _name) throws Exception {
		return Files.readAllBytes(Paths.get(_name));
	}

	/** The image's pixels as 24-bit RGB, row after row. */
	static int[] rgbs(String _name) throws Exception {
		BufferedImage _im = ImageIO.read(new File(_name));
		int[] _rgb = _im.getRGB(0, 0, _im.getWidth(), _im.getHeight(), null, 0, _im.getWidth());
		for (int i = 0; i < _rgb.length; i++) _rgb[i] &= 0xFFFFFF;
		return _rgb;
	}
}
