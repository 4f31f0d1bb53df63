package valroro;

/**
 * Conversion settings; the per-image arrays are indexed by image position and sized in
 * setFileNames.
 */
public class cfg extends BaseLib {

	// -------------------------- constants --------------------------

	// Tipos de salida
	static final int TYPE_LINEAL          = 0;
	static final int TYPE_STANDAR_SCREEN  = 1;
	static final int TYPE_OVERSCAN        = 2;
	static final int TYPE_LINEAL_V        = 3;
	static final int TYPE_SPLITTED_OVERSCAN = 4;
	static final int TYPE_CUSTOM_SCANLINE_ORDER = 5;
	static final int TYPE_PPH             = 6;

	// Modos de CPC
	static final int MODE_0 = 0;
	static final int MODE_1 = 1;
	static final int MODE_2 = 2;
	static final int MODE_R = 3;
	static final int MODE_B0 = 4;
	static final int MODE_B1 = 5;

	// ------------------------- instance vars ------------------------

	// mode (Modo CPC: [MODE_0], [MODE_1], [MODE_2], [MODE_R], [MODE_B0], [MODE_B1])
	int mode;

	// type (Tipo de salida: [TYPE_LINEAL], [TYPE_STANDAR_SCREEN], [TYPE_OVERSCAN], [TYPE_LINEAL_V], [TYPE_SPLITTED_OVERSCAN], [TYPE_CUSTOM_SCANLINE_ORDER], [TYPE_PPH])
	int type;

	int lineal_v_w = 1;

	// Extensión de archivos de salida
	String fileExt;

	// Nombres de los archivos de salida (sin extensión): <nombre_imagen_0>, <nombre_imagen_1>, ..., <nombre_imagen_n>
	String fileNames[];

	// Número de bytes de ancho de cada gráfico
	int[] nBytesW;

	// output (salida [all], c, txt)
	String output = "all";

	int param1;

	// Transformación (reflexión, rotación, etc)
	// Por defecto 0
	int transform = 0;

	// Orden de las líneas raster que componen un caracter
	int[] scanlines_per_char_order = { 0, 1, 2, 3, 4, 5, 6, 7 };

	// Orden de bytes necesario para ciertos tipos de salida
	int[] bytes_order;

	// Anchura (píxeles) y altura (píxeles) de cada gráfico
	int width[], height[];
	byte[][] palette;
	int[][] oCPCPaletteNumbers;
	int[][] oCPCPalette;
	int[][] oACTPalette;

	// ----------------------- constructor/init -----------------------

	public cfg(int _mode, int _type, String _fileExt) {
		mode = _mode;
		type = _type;
		fileExt = _fileExt;
	}

	// -------------------------- methods ----------------------------

	public void setFileNames(String[] _fileNames) {
		// Must run after mode is set and before getPPH or savePPH, because the palette width
		// depends on mode.
		fileNames = new String[_fileNames.length];
		for (int i = 0; i < _fileNames.length; i++) {
			fileNames[i] = ValroRo.getFileNameWithoutExtension(_fileNames[i]);
		}
		int _nFiles = _fileNames.length;
		nBytesW = new int[_nFiles];
		palette = new byte[_nFiles][ImageConverter.nColorsMax[mode]];
		width = new int[_nFiles];
		height = new int[_nFiles];
	}

	public void setPalettes(String[] _fileNames) throws Exception {
		byte[] _data;
		int _rgb, _oPos, _colorSize, _off, _pos;
		int c, _nCols, _j;

		int _nFiles = _fileNames.length;
		oCPCPalette = new int[_nFiles][];
		oCPCPaletteNumbers = new int[_nFiles][];
		oACTPalette = new int[_nFiles][ValroRo.N_PALETTE_COLORS];
		// The first file's extension applies to every image; with no extension "act" is assumed.
		String _srcFile_ext = ValroRo.getFileExtension(_fileNames[0]);
		if (_srcFile_ext == null) _srcFile_ext = "act";
		// Los .pal tienen una cabecera de 24 bytes y 4 bytes por color
		_oPos = 0;
		// An .act file has no header and 3 bytes per colour.
		_colorSize = 3;
		if (_srcFile_ext.equals("pal")) {
			_oPos = 24;
			_colorSize = 4;
		}

		for (int i = 0; i < _nFiles; i++) {

			VFile src = new VFile(ValroRo.getFileNameWithoutExtension(_fileNames[i]) + "." + _srcFile_ext, VFile.SRC);
			_data = src.getRawBytes();
			// Four colours per palette, or 16 in MODE_B0.
			_nCols = 4;
			if (mode == MODE_B0) _nCols = 16;
			oCPCPalette[i] = new int[_nCols];
			oCPCPaletteNumbers[i] = new int[_nCols];
			_pos = 0;
			for (c = 0; c < _nCols; c++) {
				// Entries are taken every _nCols+1 slots: with 4 colours entries 0, 5, 10 and 15,
				// so in an .act file bytes 0, 15, 30 and 45. With 16 colours the last entry is
				// 255.
				_off = _oPos + (_pos * _colorSize);
				// Arguments are evaluated left to right, so the three bytes are read in file
				// order.
				_rgb = oCPCPalette[i][c] = getRGBInt(_data[_off++], _data[_off++], _data[_off]);
				oCPCPaletteNumbers[i][c] = ImageConverter.getCPCPaletteNumber(_rgb);
				_pos += (_nCols + 1);
			}
			_pos = _oPos;
			// The whole table is kept as it stands, for getIndexedColor.
			for (_j = 0; _j < ValroRo.N_PALETTE_COLORS; _j++) {
				oACTPalette[i][_j] = getRGBInt(_data[_pos], _data[_pos + 1], _data[_pos + 2]);
				_pos += _colorSize;
			}
			src.close();

		}

	}

	// obtiene el índice en la paleta ACT para un color (RGB).
	// Retorna -1 si no se encuentra
	public int getIndexedColor(int _id, int _rgb) {
		// The top byte is dropped, so table entries must hold 24-bit values to match.
		_rgb &= 0xffffff;
		int[] _oACTPalette = oACTPalette[_id];
		for (int i = 0; i < ValroRo.N_PALETTE_COLORS; i++) {
			if (_oACTPalette[i] == _rgb) return i;
		}
		return -1;
	}

	// Guarda en disco la cabecera .pph y los datos de los ficheros .eve y .odd
	public void savePPH(String _dskPath, boolean _multiple) throws Exception {
		// The .pph, .eve and .odd outputs share this base name.
		_dskPath = ValroRo.getFileNameWithoutExtension(_dskPath);
		VFile des = new VFile(_dskPath + ".pph", VFile.DES);
		byte[] _pph = getPPH();
		des.saveData(_pph, 0, _pph.length);
		des.close();

		// Each image's .eve and .odd data are concatenated, in fileNames order, into one .eve and
		// one .odd file.
		if (_multiple) {

			int _nFiles = fileNames.length;
			int _nTotalEveData = 0, _nTotalOddData = 0;
			byte[][] _srcDataEve = new byte[_nFiles][];
			byte[][] _srcDataOdd = new byte[_nFiles][];
			for (int i = 0; i < _nFiles; i++) {
				VFile src = new VFile(fileNames[i] + ".eve", VFile.SRC);
				_srcDataEve[i] = src.getRawBytes();
				_nTotalEveData += _srcDataEve[i].length;
				src = new VFile(fileNames[i] + ".odd", VFile.SRC);
				_srcDataOdd[i] = src.getRawBytes();
				_nTotalOddData += _srcDataOdd[i].length;
			}
			byte[] _totalEveData = new byte[_nTotalEveData];
			byte[] _totalOddData = new byte[_nTotalOddData];
			int _totalEveDataPos = 0, _totalOddDataPos = 0;
			for (int i = 0; i < _nFiles; i++) {
				System.arraycopy(_srcDataEve[i], 0, _totalEveData, _totalEveDataPos, _srcDataEve[i].length);
				_totalEveDataPos += _srcDataEve[i].length;
				System.arraycopy(_srcDataOdd[i], 0, _totalOddData, _totalOddDataPos, _srcDataOdd[i].length);
				_totalOddDataPos += _srcDataOdd[i].length;
			}
			des = new VFile(_dskPath + ".eve", VFile.DES);
			des.saveData(_totalEveData, 0, _totalEveData.length);
			des.close();
			des = new VFile(_dskPath + ".odd", VFile.DES);
			des.saveData(_totalOddData, 0, _totalOddData.length);
			des.close();

		} else {

			// For a single image, data is copied only when the target is inside a disk image.
			if (des.inDsk) {
				VFile src = new VFile(fileNames[0] + ".eve", VFile.SRC);
				des = new VFile(_dskPath + ".eve", VFile.DES);
				des.copy(src);
				des.close();

				src = new VFile(fileNames[0] + ".odd", VFile.SRC);
				des = new VFile(_dskPath + ".odd", VFile.DES);
				des.copy(src);
				des.close();
			}
		}

	}

	// Cabecera PPH: modo, ancho, alto total, número de paletas y paletas con sus alturas
	public byte[] getPPH() {
		int _nPals = palette.length;
		int _height = 0;
		for (int _i = 0; _i < _nPals; _i++) {
			_height += height[_i];
		}
		int _nColorsPerPal = palette[0].length;
		int _pph_len;
		// Each later palette adds its colours less entry 0, and each palette but the last a 2-byte
		// height. For example, 4 colours and n=3 give 6 + 4 + 2(3 + 2) = 20.
		if (_nPals == 1) _pph_len = 6 + _nColorsPerPal;
		else _pph_len = 6 + _nColorsPerPal + ((_nPals - 1) * (_nColorsPerPal + 1));
		byte[] _pph = new byte[_pph_len];
		int _off = 0;
		_pph[_off++] = (byte)mode;
		// 16-bit values are stored low byte first; a width of 320 gives 64, 1.
		_pph[_off++] = (byte)(width[0] % 256);
		_pph[_off++] = (byte)(width[0] / 256);
		_pph[_off++] = (byte)(_height % 256);
		_pph[_off++] = (byte)(_height / 256);
		_pph[_off++] = (byte)_nPals;
		if (_nPals == 1) {
			System.arraycopy(palette[0], 0, _pph, _off, _nColorsPerPal);
		} else {
			System.arraycopy(palette[0], 0, _pph, _off, _nColorsPerPal);
			_off += _nColorsPerPal;
			int _pal_h = height[0];
			_pph[_off++] = (byte)(_pal_h % 256);
			_pph[_off++] = (byte)(_pal_h / 256);
			for (int _i = 1; _i < _nPals; _i++) {
				// Later palettes skip entry 0, which is shared with the first palette.
				System.arraycopy(palette[_i], 1, _pph, _off, _nColorsPerPal - 1);
				_off += (_nColorsPerPal - 1);
				// The last palette gets no height; it is implied by the total height.
				if (_i < _nPals - 1) {
					_pal_h = height[_i];
					_pph[_off++] = (byte)(_pal_h % 256);
					_pph[_off++] = (byte)(_pal_h / 256);
				}
			}
		}
		return _pph;
	}

}
