/*
 * Turns 8-bit sRGB into CIE L*a*b* and measures the CIEDE2000 distance between two such colours.
 * fromRGB linearises each channel, maps it to XYZ, divides by the chosen white and applies f;
 * ciede2000 reads only L, a and b, so values built by the constructor skip the conversion.
 */
package valroro;

/**
 * A colour in CIE L*a*b*, made from 8-bit sRGB, and the CIEDE2000 difference between two of them.
 */
public class LAB {

	/**
	 * Reference whites (X, Y, Z) chosen by the last argument of fromRGB; 0 is D65, the only one.
	 */
	static final double[][] WHITES = { { 95.047, 100.0, 108.883 } };

	public double L, a, b;

	public LAB(double _L, double _a, double _b) {
		L = _L;
		a = _a;
		b = _b;
	}

	// 8-bit sRGB to L*a*b* against the reference white _white
	public static LAB fromRGB(int _r, int _g, int _b, int _white) {
		double _lr = linear(_r), _lg = linear(_g), _lb = linear(_b);
		double[] _w = WHITES[_white];
		// The matrix maps sRGB to XYZ, so white 255,255,255 gives ratios near 1, f(1) = 1 and L =
		// 100, while black gives f(0) = 16/116 and L = 0.
		double _x = f(((_lr * 0.4124564) + (_lg * 0.3575761) + (_lb * 0.1804375)) * 100.0 / _w[0]);
		double _y = f(((_lr * 0.2126729) + (_lg * 0.7151522) + (_lb * 0.0721750)) * 100.0 / _w[1]);
		double _z = f(((_lr * 0.0193339) + (_lg * 0.1191920) + (_lb * 0.9503041)) * 100.0 / _w[2]);
		return new LAB((116.0 * _y) - 16.0, 500.0 * (_x - _y), 200.0 * (_y - _z));
	}

	// Undoes the sRGB gamma curve
	private static double linear(int _c) {
		double _v = _c / 255.0;
		// Example: 10 gives 0.0392 / 12.92, about 0.003; 128 takes the power branch, about 0.216.
		return (_v <= 0.04045) ? _v / 12.92 : Math.pow((_v + 0.055) / 1.055, 2.4);
	}

	private static double f(double _t) {
		return (_t > 216.0 / 24389.0) ? Math.cbrt(_t) : ((24389.0 / 27.0 * _t) + 16.0) / 116.0;
	}

	// CIEDE2000 colour difference (kL = kC = kH = 1)
	public static double ciede2000(LAB _c1, LAB _c2) {
		double _C1 = Math.hypot(_c1.a, _c1.b), _C2 = Math.hypot(_c2.a, _c2.b);
		double _Cm7 = Math.pow((_C1 + _C2) / 2.0, 7);
		double _G = 0.5 * (1 - Math.sqrt(_Cm7 / (_Cm7 + Math.pow(25, 7))));
		double _a1 = (1 + _G) * _c1.a, _a2 = (1 + _G) * _c2.a;
		double _C1p = Math.hypot(_a1, _c1.b), _C2p = Math.hypot(_a2, _c2.b);
		double _h1p = hue(_c1.b, _a1), _h2p = hue(_c2.b, _a2);

		double _dLp = _c2.L - _c1.L;
		double _dCp = _C2p - _C1p;
		double _dhp = 0;
		if (_C1p * _C2p != 0) {
			_dhp = _h2p - _h1p;
			// Taken the short way round: hues 350 and 10 give -340, wrapped to 20. It stays 0 when
			// either chroma is 0.
			if (_dhp > 180) _dhp -= 360;
			else if (_dhp < -180) _dhp += 360;
		}
		double _dHp = 2 * Math.sqrt(_C1p * _C2p) * Math.sin(Math.toRadians(_dhp / 2));

		double _Lm = (_c1.L + _c2.L) / 2.0;
		double _Cm = (_C1p + _C2p) / 2.0;
		double _hm = _h1p + _h2p;
		if (_C1p * _C2p != 0) {
			// Mean across the seam: 350 and 10 sum to 360, not below it, so the mean is 0; 10 and
			// 200 give (210 + 360) / 2 = 285.
			if (Math.abs(_h1p - _h2p) <= 180) _hm /= 2;
			else if (_hm < 360) _hm = (_hm + 360) / 2;
			else _hm = (_hm - 360) / 2;
		}

		double _T = 1 - (0.17 * Math.cos(Math.toRadians(_hm - 30)))
				+ (0.24 * Math.cos(Math.toRadians(2 * _hm)))
				+ (0.32 * Math.cos(Math.toRadians((3 * _hm) + 6)))
				- (0.20 * Math.cos(Math.toRadians((4 * _hm) - 63)));
		double _dTheta = 30 * Math.exp(-Math.pow((_hm - 275) / 25, 2));
		double _Cm7p = Math.pow(_Cm, 7);
		double _RC = 2 * Math.sqrt(_Cm7p / (_Cm7p + Math.pow(25, 7)));
		double _Lm50 = (_Lm - 50) * (_Lm - 50);
		double _SL = 1 + ((0.015 * _Lm50) / Math.sqrt(20 + _Lm50));
		double _SC = 1 + (0.045 * _Cm);
		double _SH = 1 + (0.015 * _Cm * _T);
		double _RT = -Math.sin(Math.toRadians(2 * _dTheta)) * _RC;

		double _l = _dLp / _SL, _c = _dCp / _SC, _h = _dHp / _SH;
		return Math.sqrt((_l * _l) + (_c * _c) + (_h * _h) + (_RT * _c * _h));
	}

	// Hue angle in degrees, 0..360
	private static double hue(double _b, double _a) {
		// A grey's hue is fixed at 0, since atan2 of a negative zero would give 180.
		if (_a == 0 && _b == 0) return 0;
		double _h = Math.toDegrees(Math.atan2(_b, _a));
		return (_h < 0) ? _h + 360 : _h;
	}
}
