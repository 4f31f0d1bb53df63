/*
 * Static helpers that run an external command, test file names, write little-endian integers and,
 * mostly, turn packed RGB pixels into indices into a palette. Each of the three mapping routines
 * (plain, error diffusion with one of the matrices, or a tiled 8x8 pattern) asks getNearColorIndex
 * for the closest entry per pixel, and that method picks its distance measure from the global
 * NC_Method. NC_Method and the CIEDE2000 weights set by setCIEDE_prop are global, so set them
 * before a conversion; they apply to every later call.
 */
package valroro;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class BaseLib {

	/**
	 * Returns true whenever the process could be started and waited for; its exit code is not
	 * checked. Both outputs are read to their end while the process runs, so neither pipe can fill
	 * and stop it, and each stream is closed once read.
	 */
	public static boolean exec(List<String> _command, boolean _showOutput){
		try{
			Process _process = new ProcessBuilder(_command).start();
			// Closing the child's standard input at once lets a command that reads it see end of
			// input rather than wait.
			_process.getOutputStream().close();
			CompletableFuture<String> _err = CompletableFuture.supplyAsync(() -> getStringFromInputStream(_process.getErrorStream()));
			String _out = getStringFromInputStream(_process.getInputStream());
			_process.waitFor();

			if(_showOutput){
				System.out.println(_err.get());
				System.out.println(_out);
			}
			return true;
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return false;
	}
	/**
	 * Matches .dsk anywhere in the path, ignoring case, not only at the end, so "A.DSK/x" is also
	 * true.
	 */
	public static boolean pathInDsk(String _path){
		return (_path.toLowerCase().indexOf(".dsk")>=0);
	}

	/**
	 * Reads lines in the platform default charset and ends each with the platform line separator,
	 * so text lacking a final newline gains one; an IOException stops reading but keeps what was
	 * gathered.
	 */
	private static String getStringFromInputStream(InputStream is){
		BufferedReader br = null;
		String line;
		StringBuilder sb = new StringBuilder();
		try{
			br = new BufferedReader(new InputStreamReader(is));
			while((line = br.readLine()) != null)
				sb.append(line).append(System.lineSeparator());
		}catch(IOException e){
			System.out.println(e.getMessage());
		}finally{
			if(br != null){
				try{
					br.close();
				}catch(final IOException e){
					System.out.println(e.getMessage());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * A dot marks an extension only when exactly three characters follow it: "Title.SCR" gives
	 * "title", lower-cased, while "photo.jpeg" and "README" come back unchanged, case included.
	 */
	public static String getFileNameWithoutExtension(String fileName){
		int _i = fileName.lastIndexOf('.');
		return (_i >= 0 && _i == fileName.length() - 4)
				? fileName.substring(0,_i).toLowerCase()
				: fileName;
	}
	public static boolean hasExtension(String fileName){
		int _i = fileName.lastIndexOf('.');
		return (_i >= 0 && _i == fileName.length() - 4);
	}
	public static String getFileExtension(String fileName){
		if(hasExtension(fileName))
			return fileName.substring(fileName.lastIndexOf('.')+1).toLowerCase();
		else
			return null;
	}


	/**
	 * Writes low byte first, so 0x12345678 becomes 78 56 34 12; writeIShort does the same with the
	 * low two bytes and drops the rest.
	 */
	public static void writeIInt(DataOutputStream _dos, int _v) throws Exception{
		_dos.writeByte(_v&0xff);
		_dos.writeByte((_v>>8)&0xff);
		_dos.writeByte((_v>>16)&0xff);
		_dos.writeByte((_v>>24)&0xff);
	}
	public static void writeIShort(DataOutputStream _dos, int _v) throws Exception{
		_dos.writeByte(_v&0xff);
		_dos.writeByte((_v>>8)&0xff);
	}





	public static final int NEAR_COLOR_FAST = 0;
	public static final int NEAR_COLOR_CIEDE2000 = 1;
	public static final int NEAR_COLOR_FAST_MIX_CIEDE2000 = 2;
	/**
	 * Scans from the last palette entry to the first and takes any distance equal or smaller, so
	 * ties end on the lowest index; an empty palette gives -1. Values of NC_Method other than the
	 * two CIEDE2000 ones use the fast measure.
	 */
	public static int getNearColorIndex(int rgb, int[] pal){
		double dif, minDif = Double.MAX_VALUE;
		int index = -1;
		for(int i=pal.length-1;i>=0;i--){
			switch(NC_Method){
			case NEAR_COLOR_CIEDE2000:
				dif = getPixelsDifs_ciede2000(rgb, pal[i]);
				break;
			case NEAR_COLOR_FAST_MIX_CIEDE2000:
				dif = getPixelsDifs_fast_mix_ciede2000(rgb, pal[i]);
				break;
			default:
				dif = getPixelsDifs_fast(rgb, pal[i]);
				break;
			}
			if(dif<=minDif){
				minDif = dif;
				index = i;
			}
		}
		return index;
	}

	public static int NC_Method = NEAR_COLOR_FAST;
	/**
	 * These cache the first colour's channels, keyed by its packed value, so comparing one pixel
	 * against a whole palette splits it only once. The first key, -1, is opaque white, so the
	 * channels start at 255. The fast measure drops the LAB when the key changes, and the CIEDE2000
	 * measures make it again when it is missing.
	 */
	private static int cachedRGB = -1;
	private static int cachedR = 255;
	private static int cachedG = 255;
	private static int cachedB = 255;
	private static LAB rgbLAB = null;
	// Splits a new first colour into the cached channels and drops its LAB
	private static void cache(int argb1){
		// The key compares all 32 bits, so colours differing only in the top byte are cached apart
		// though their channels match.
		if(cachedRGB != argb1){
			cachedRGB = argb1;
			cachedR = (argb1>>16)&0xff;
			cachedG = (argb1>>8)&0xff;
			cachedB = (argb1)&0xff;
			rgbLAB = null;
		}
	}
	// As cache, and makes the first colour's LAB when it is missing
	private static void cacheLAB(int argb1){
		cache(argb1);
		if(rgbLAB == null) rgbLAB = LAB.fromRGB(cachedR, cachedG, cachedB, 0);
	}
	// Weighted RGB distance
	public static double getPixelsDifs_fast(int argb1, int argb2){
		cache(argb1);
		int r2 = (argb2>>16)&0xff;
		int g2 = (argb2>>8)&0xff;
		int b2 = (argb2)&0xff;

		// The result is a squared distance, with red and blue weights that move with the mean red.
		// Black against pure red: rmean 127.5, r -255, 639.5*65025/256, about 162435; against pure
		// green, 4*65025 = 260100.
		double rmean = (cachedR + r2)*0.5;
		double r = cachedR - r2;
		double g = cachedG - g2;
		double b = cachedB - b2;
		return  (((512+rmean)*r*r)/256.0)
			+ (4*g*g)
			+ (((767-rmean)*b*b)/256.0);
	}
	// CIEDE2000
	public static double getPixelsDifs_ciede2000(int argb1, int argb2){
		cacheLAB(argb1);
		int r2 = (argb2>>16)&0xff;
		int g2 = (argb2>>8)&0xff;
		int b2 = (argb2)&0xff;
		return LAB.ciede2000(rgbLAB, LAB.fromRGB(r2,g2,b2, 0));
	}

	public static double getPixelsDifs_fast_mix_ciede2000(int argb1, int argb2){
		// A proportion of exactly 0 or 1 uses that one measure alone and skips the other.
		if(NC_CIEDE_prop == 0)
			return getPixelsDifs_fast(argb1,argb2);
		else if(NC_CIEDE_prop == 1)
			return getPixelsDifs_ciede2000(argb1,argb2);
		cacheLAB(argb1);
		int r2 = (argb2>>16)&0xff;
		int g2 = (argb2>>8)&0xff;
		int b2 = (argb2)&0xff;

		double rmean = (cachedR + r2)*0.5;
		double r = cachedR - r2;
		double g = cachedG - g2;
		double b = cachedB - b2;

		double d1 = (((512+rmean)*r*r)/256.0)
			+ (4*g*g)
			+ (((767-rmean)*b*b)/256.0);
		double d3 = LAB.ciede2000(rgbLAB, LAB.fromRGB(r2,g2,b2, 0));
		return (d1*NC_CIEDE_f1) + (d3*NC_CIEDE_f2);
	}
	/**
	 * Change it only through setCIEDE_prop: assigning this field directly moves the 0 and 1
	 * shortcuts but leaves both weights as they were.
	 */
	public static double NC_CIEDE_prop = 0.5;
	private static double NC_CIEDE_f1 = 1;
	private static double NC_CIEDE_f2 = 52.77755393265;
	/**
	 * f1 = 1 - prop and f2 = prop times a fixed factor, so 0.25 gives 0.75 and about 13.194.
	 */
	public static void setCIEDE_prop(double _prop){
		NC_CIEDE_prop = _prop;
		NC_CIEDE_f1 = 1-NC_CIEDE_prop;
		NC_CIEDE_f2 = NC_CIEDE_prop*52.77755393265;
	}

	public static final int NO_DITHER = 0;
	public static final int DIFFUSION_DITHER = 1;
	public static final int ORDERED_DITHER = 2;

	/**
	 * desIndex must be at least as long as srcRGB. Progress prints when i is a multiple of 256,
	 * e.g. 50% at pixel 512 of 1024; 100% is never printed.
	 */
	public static void RGBToIndexed(int[] srcRGB, int[] desIndex, int[] pal){
		int nPixels = srcRGB.length;
		for(int i=0;i<nPixels;i++){
			int index = getNearColorIndex(srcRGB[i],pal);
			desIndex[i] = index;
			if((i&255)==0){
				int progress = (int)((i*100.0)/nPixels);
				System.out.print("Completed " + progress + "%\r");
			}
		}
	}

	/**
	 * In these diffusion matrices the first row's centre column is the current pixel and later
	 * rows are the lines below. Entries up to that centre are zero, so error only reaches pixels
	 * not yet mapped, and each matrix sums to 1.
	 */
	public static double[][] FloydSteinberg_dm = {
		{0,0,0.4375},
		{0.1875,0.3125,0.0625}};
	public static double[][] JarvisJudiceNinke_dm = {
		{0,0,0,0.14583333333333334,0.10416666666666667},
		{0.0625,0.10416666666666667,0.14583333333333334,0.10416666666666667,0.0625},
		{0.020833333333333332,0.0625,0.10416666666666667,0.0625,0.020833333333333332}};
	public static double[][] Stucki_dm = {
		{0.0,0.0,0.0,0.19047619047619047,0.09523809523809523},
		{0.047619047619047616,0.09523809523809523,0.19047619047619047,0.09523809523809523,0.047619047619047616},
		{0.023809523809523808,0.047619047619047616,0.09523809523809523,0.047619047619047616,0.023809523809523808}};
	public static double[][] Sierra_dm = {
		{0.0,0.0,0.0,0.15625,0.09375},
		{0.0625,0.125,0.15625,0.125,0.0625},
		{0.0,0.0625,0.09375,0.0625,0.0}};
	/**
	 * Works on double copies of the channels, so spread error may push them past 0..255 and keep
	 * building; composeRGB clamps only the colour looked up, while the error is taken from the
	 * unclamped value. The palette must not be empty, as the chosen index reads palR. A
	 * ditherLevel of zero or below makes every _df not positive, so nothing spreads.
	 */
	public static void diffusionRGBToIndexed(int[] srcRGB, int[] desIndex, int[] pal, int width, int height, double[][] ditherMatrix, double ditherLevel){
		int dm_h = ditherMatrix.length;
		int dm_w = ditherMatrix[0].length;
		// dm_w2 is the centre column, 1 for three-wide and 2 for five-wide matrices; dm_h2+1 is
		// the row count for two or three rows, as (2+1)>>1 = 1 and (3+1)>>1 = 2.
		int dm_w2 = dm_w>>1;
		int dm_h2 = (dm_h+1)>>1;

		int nPixels = srcRGB.length;
		double srcR[] = new double[nPixels];
		double srcG[] = new double[nPixels];
		double srcB[] = new double[nPixels];
		decomposeRGB_array(srcRGB, srcR, srcG, srcB, nPixels);
		int nPalColors = pal.length;
		double palR[] = new double[nPalColors];
		double palG[] = new double[nPalColors];
		double palB[] = new double[nPalColors];
		decomposeRGB_array(pal, palR, palG, palB, nPalColors);

		for(int y=0;y<height;y++){
			for(int x=0;x<width;x++){
				int i = (y*width)+x;
				double o_r = srcR[i];
				double o_g = srcG[i];
				double o_b = srcB[i];

				int oRGB = composeRGB(o_r,o_g,o_b);
				int index = getNearColorIndex(oRGB,pal);
				desIndex[i] = index;

				double dif_r = o_r - palR[index];
				double dif_g = o_g - palG[index];
				double dif_b = o_b - palB[index];

				int xi = Math.max(0, x - (dm_w2));
				int xf = Math.min(width, x + dm_w2 + 1);
				int yf = Math.min(height, y + dm_h2 + 1);

				for(int _y = y; _y < yf; _y++){
					int _yo = _y-y;
					int _cpo = _y*width;
					double[] _dml = ditherMatrix[_yo];
					for(int _x = xi; _x < xf; _x++){
						// matrix column relative to the current pixel, also at the left edge
						int _xo = _x-(x-dm_w2);
						double _df = _dml[_xo]*ditherLevel;
						if(_df>0){
							int cp = _cpo+_x;
							srcR[cp] += dif_r*_df;
							srcG[cp] += dif_g*_df;
							srcB[cp] += dif_b*_df;
						}
					}
				}
			}
			int progress = (int)((y*100.0)/height);
			System.out.print("Completed " + progress + "%\r");
		}
	}

	/**
	 * Threshold pattern for patternRGBToIndexed, tiled by y%8 and x%8; every entry lies between 0
	 * and 1.
	 */
	public static double[][] Ordered_8x8 = {
		{0.015384615384615385,0.7538461538461538,0.2,0.9384615384615385,0.06153846153846154,0.8,0.24615384615384617,0.9846153846153847},
		{0.5076923076923077,0.26153846153846155,0.6923076923076923,0.4461538461538462,0.5538461538461539,0.3076923076923077,0.7384615384615385,0.49230769230769234},
		{0.13846153846153847,0.8769230769230769,0.07692307692307693,0.8153846153846154,0.18461538461538463,0.9230769230769231,0.12307692307692308,0.8615384615384616},
		{0.6307692307692307,0.38461538461538464,0.5692307692307692,0.3230769230769231,0.676923076923077,0.4307692307692308,0.6153846153846154,0.36923076923076925},
		{0.046153846153846156,0.7846153846153846,0.23076923076923078,0.9692307692307692,0.03076923076923077,0.7692307692307693,0.2153846153846154,0.9538461538461539},
		{0.5384615384615384,0.2923076923076923,0.7230769230769231,0.47692307692307695,0.5230769230769231,0.27692307692307694,0.7076923076923077,0.46153846153846156},
		{0.16923076923076924,0.9076923076923077,0.1076923076923077,0.8461538461538461,0.15384615384615385,0.8923076923076924,0.09230769230769231,0.8307692307692308},
		{0.6615384615384615,0.4153846153846154,0.6,0.35384615384615387,0.6461538461538462,0.4,0.5846153846153846,0.3384615384615385}};
	/**
	 * Each channel is raised by its pattern entry times half of ditherLevel, shifted by
	 * -20*ditherLevel, pulled toward mid-grey by c_f and clamped. With ditherLevel 1, a channel of
	 * 100 at entry 0.5 goes to 125, then 105, then about 106.3 with c_f near 0.942; at ditherLevel
	 * 0, c_f is 1 and pixels map as they are.
	 */
	public static void patternRGBToIndexed(int[] srcRGB, int[] desIndex, int[] pal, int width, int height, double[][] ditherMatrix, double ditherLevel){
		int dm_h = ditherMatrix.length;
		int dm_w = ditherMatrix[0].length;

		double brightness = -20*ditherLevel;
		double contrast = -0.03*ditherLevel;
		double max_c = (255.0/255.0)+(4.0/255.0);
		double c_f = max_c*(contrast+1)/(max_c-contrast);
		ditherLevel *= 0.5;

		for(int y=0;y<height;y++){
			double[] dmy = ditherMatrix[y%dm_h];

			for(int x=0;x<width;x++){
				int i = (y*width)+x;
				int oRGB = srcRGB[i];
				double o_r = (oRGB>>16)&0xff;
				double o_g = (oRGB>>8)&0xff;
				double o_b = (oRGB)&0xff;

				double dp = dmy[x%dm_w]*ditherLevel;

				double n_r = o_r+(o_r*dp);
				double n_g = o_g+(o_g*dp);
				double n_b = o_b+(o_b*dp);

				n_r = n_r+brightness;
				n_g = n_g+brightness;
				n_b = n_b+brightness;

				n_r = (c_f*((n_r/255.0)-0.5) + 0.5)*255.0;
				n_g = (c_f*((n_g/255.0)-0.5) + 0.5)*255.0;
				n_b = (c_f*((n_b/255.0)-0.5) + 0.5)*255.0;

				n_r = (n_r>255)?255:((n_r<0)?0:n_r);
				n_g = (n_g>255)?255:((n_g<0)?0:n_g);
				n_b = (n_b>255)?255:((n_b<0)?0:n_b);

				int index = getNearColorIndex(composeRGB(n_r,n_g,n_b),pal);
				desIndex[i] = index;
			}
			int progress = (int)((y*100.0)/height);
			System.out.print("Completed " + progress + "%\r");
		}
	}

	private static void decomposeRGB_array(int[] rgb, double[] r, double[] g, double[] b, int n){
		for(int i=0;i<n;i++){
			int oRGB = rgb[i];
			r[i] = (oRGB>>16)&0xff;
			g[i] = (oRGB>>8)&0xff;
			b[i] = (oRGB)&0xff;
		}
	}

	private static void composeRGB_array(int[] rgb, double[] r, double[] g, double[] b, int n){
		for(int i=0;i<n;i++){
			rgb[i] = composeRGB(r[i], g[i], b[i]);
		}
	}

	/**
	 * Clamps to 0..255 and rounds half up before packing, so 254.6 gives 255 and -3 gives 0; the
	 * top byte stays zero.
	 */
	private static int composeRGB(double c_r, double c_g, double c_b){
		int _r = (int)(((c_r<0)?0:((c_r>255)?255:c_r))+0.5);
		int _g = (int)(((c_g<0)?0:((c_g>255)?255:c_g))+0.5);
		int _b = (int)(((c_b<0)?0:((c_b>255)?255:c_b))+0.5);
		return (_r<<16)|(_g<<8)|(_b);
	}




	/**
	 * Masking with 255 undoes sign extension, so a byte of -1 gives channel 255.
	 */
	public static int getRGBInt(byte _r, byte _g, byte _b){
		return ((_r&255)<<16)
			|((_g&255)<<8)
			|(_b&255);
	}

}
