/*
 * Converts each indexed-color image listed in the cfg into packed screen bytes: pixels are matched
 * to the image palette, packed several per byte by getByteValue using the per-mode bit tables, and
 * ordered by convert according to the layout type. The constructor drives the whole run file by
 * file. For each file it writes that image's output (one .bin, split pieces through save, or two
 * frames through saveFrame for the two-frame modes), then rewrites the combined .bin with its
 * offset tables and the image's _pal.txt listing. The fields all, all_offsets and offsetPos carry
 * buffers and offsets from one file to the next, and sizes and palette numbers are written back
 * into myCfg. The static hash tables, and the luminance table the blend modes read, stay empty
 * until createPaletteHastables and createLuminances run, so those calls must come first.
 */
package valroro;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ImageConverter extends BaseLib
{
  /**
   * Sizes every table indexed by palette number: paletteRGB, paletteCMCodes and PALETTE_LUM each
   * have exactly 27 entries, and both hash tables are filled from indices 0 to 26.
   */
  static final int nPaletteMaxColors = 27; // Total number of colors in the palette (Basic)
  /**
   * Indexed by myCfg.mode; caps how many colors go to the _pal.txt listing and into myCfg.palette
   * for each file. Example: mode 1 lists at most 4 colors even if the source palette has 256.
   */
  public final static int nColorsMax[] = new int[] {
    16, 4, 2, // modes 0, 1, 2
    16, 16, 4 // modes 3, 4, 5 (4 for each frame)
  };

  /**
   * Bit pattern of a palette index when it sits in a byte's leftmost pixel; getByteValue shifts it
   * right by the pixel's place in the byte and ORs the results. Example for mode 0: indices 1 and
   * 2 give 0x80 | (8 >> 1) = 0x84. An index at or past a row's length throws, which ends the run
   * through the constructor's catch.
   */
  static final int pixelFormats[][] = new int[][]
  {
    // format for mode 0
    new int[] {
      0, 0x80, 8, 0x88, 32, 0xA0, 40, 0xA8, 2, 0x82, 10, 0x8A, 34, 0xA2, 42, 0xAA,
    },
    // format for mode 1
    new int[] {
      0, 0x80, 8, 0x88
    },
    // format for mode 2
    new int[] {0, 0x80},
    // format for mode 3 (even / odd)
    new int[] {
      0, 0x80, 8, 0x88, 32, 0xA0, 40, 0xA8, 2, 0x82, 10, 0x8A, 34, 0xA2, 42, 0xAA,
    },
    // format for mode 4
    new int[] {
      0, 0x80, 8, 0x88, 32, 0xA0, 40, 0xA8, 2, 0x82, 10, 0x8A, 34, 0xA2, 42, 0xAA,
    },
    // format for mode 5
    new int[] {
      0, 0x80, 8, 0x88
    }
  };

  /**
   * Parallel to paletteCMCodes: entry i is the plain RGB, without alpha, of palette number i, used
   * as the key of both hash tables and as the source of PALETTE_LUM[i].
   */
  static final Integer paletteRGB[] = {
    new Integer(0x000201), new Integer(0x00026B), new Integer(0x0C02F4), new Integer(0x6C0201),
    new Integer(0x690268), new Integer(0x6C02F2), new Integer(0xF30506), new Integer(0xF00268),
    new Integer(0xF302F4), new Integer(0x027801), new Integer(0x007868), new Integer(0x0C7BF4),
    new Integer(0x6E7B01), new Integer(0x6E7D6B), new Integer(0x6E7BF6), new Integer(0xF37D0D),
    new Integer(0xF37D6B), new Integer(0xFA80F9), new Integer(0x02F001), new Integer(0x00F36B),
    new Integer(0x0FF3F2), new Integer(0x71F504), new Integer(0x71F36B), new Integer(0x71F3F4),
    new Integer(0xF3F30D), new Integer(0xF3F36D), new Integer(0xFFF3F9)
  };
  /**
   * Exact matches come straight from CPCBasicPalette; anything else, including a value carrying
   * alpha bits, is first snapped to the nearest entry by getCPCNearColor. With the tables not yet
   * built, that search returns 0, the second lookup yields null and unboxing it throws.
   */
  public static int getCPCPaletteNumber(int _rgb)
  {
    Integer c = CPCBasicPalette.get(new Integer(_rgb));
    if (c != null) return c.intValue();
    return (CPCBasicPalette.get(new Integer(getCPCNearColor(_rgb)))).intValue();
  }
  
  /**
   * Code written to the _pal.txt listing for palette number i; the constructor reaches it by RGB
   * through CPCPalette, not by index.
   */
  static final Integer paletteCMCodes[] = new Integer[] {
      new Integer(0x54), new Integer(0x44), new Integer(0x55), new Integer(0x5C),
      new Integer(0x58), new Integer(0x5D), new Integer(0x4C), new Integer(0x45),
      new Integer(0x4D), new Integer(0x56), new Integer(0x46), new Integer(0x57),
      new Integer(0x5E), new Integer(0x40), new Integer(0x5F), new Integer(0x4E),
      new Integer(0x47), new Integer(0x4F), new Integer(0x52), new Integer(0x42),
      new Integer(0x53), new Integer(0x5A), new Integer(0x59), new Integer(0x5B),
      new Integer(0x4A), new Integer(0x43), new Integer(0x4B)
    };

    /**
     * Indexed by mode minus MODE_B0: a blended pixel's index splits into a low part (index & AND)
     * for one frame and a high part (index >>> ROT) for the other. Example for MODE_B0: index 0x2A
     * gives 0x0A and 0x02; for MODE_B1, index 9 gives 1 and 2.
     */
    private final static int  BLEND_MODE_ROT [] = {4, 2};
    private final static int  BLEND_MODE_AND [] = {0x0F, 0x03};
    /**
     * Indexed by (y & 1) * 2 + (x & 1); true at (x odd, y even) and (x even, y odd), the cells
     * where the two blended colors trade frames, so each frame gets a checkerboard of the darker
     * and lighter color.
     */
    private final static boolean MESH_2X2[] = {false, true, true, false};

    /**
     * Filled only by createPaletteHastables. CPCPalette maps RGB to its code from paletteCMCodes;
     * CPCBasicPalette maps RGB to its palette number.
     */
    private static Hashtable<Integer, Integer> CPCPalette = new Hashtable<Integer, Integer>();
    private static Hashtable<Integer, Integer> CPCBasicPalette = new Hashtable<Integer, Integer>();
    
    /**
     * Must run before the constructor or getCPCPaletteNumber; calling it again just rewrites the
     * same 27 keys.
     */
    static void createPaletteHastables()
    {
          // creating CPC reverse indexing hashtable
    for (int i=0;i<nPaletteMaxColors;i++)
        {
        CPCPalette.put(paletteRGB[i],paletteCMCodes[i]);
        CPCBasicPalette.put(paletteRGB[i],new Integer(i));
        }
    }

    /**
     * Weights for createLuminances; they sum to 1.0, so a grey of level v scores exactly v.
     */
    static double LUM_R_FACTOR = 0.299;
    static double LUM_G_FACTOR = 0.587;
    static double LUM_B_FACTOR = 0.114;
    /**
     * Brightness of palette number i; the blend modes compare two entries to decide which color is
     * darker.
     */
    static double PALETTE_LUM[] = new double[nPaletteMaxColors];

    /**
     * Computes sqrt(0.299 r² + 0.587 g² + 0.114 b²) for each palette entry. Example: entry 0,
     * 0x000201, has r 0, g 2, b 1 and scores sqrt(2.348 + 0.114), about 1.57. If it has not run,
     * every entry is 0 and the blend loop never swaps a pair.
     */
    static void createLuminances()
      {
      for (int _i=0;_i<nPaletteMaxColors;_i++)
          {
            double _r = (paletteRGB[_i].intValue() & 0xFF0000) >>> 16;
            double _g = (paletteRGB[_i].intValue() & 0x00FF00) >>> 8;
            double _b = (paletteRGB[_i].intValue() & 0x0000FF);
          
                PALETTE_LUM[_i] = Math.sqrt(
                    (LUM_R_FACTOR * _r * _r) +
                    (LUM_G_FACTOR * _g * _g) +
                    (LUM_B_FACTOR * _b * _b));
            }
      }
    
    /**
     * Per-file state, replaced for each image: the source color model, its ARGB palette from
     * getRGBs, and the sample size in bits summed over all bands, which is only printed.
     */
    IndexColorModel icm; // icm (Image Color Model)
    int palette[];
    int bpp;

    /**
     * Run configuration: the constructor reads the file list and options from it and writes back
     * each file's width, height, nBytesW and palette numbers.
     */
    cfg myCfg;

    /**
     * Shared across all files: each buffer produced is appended to all, its start in the combined
     * output goes to all_offsets, and offsetPos is the running total of their lengths. Example:
     * buffers of 16000 and 16336 bytes get offsets 0 and 16000.
     */
    int offsetPos;
    Vector<byte[]> all;
    Vector<Integer> all_offsets;

    /**
     * Set when a file is skipped or an exception ends the run; nothing in this class clears it.
     */
    boolean errors = false;

        /**
     * Creates a new instance of ImageConverter
     */
    public ImageConverter(cfg _myCfg)
    {
      myCfg = _myCfg;
      try
        {
        offsetPos = 0;
        all = new Vector<byte[]>();
        all_offsets = new Vector<Integer>();
        // Sum of the heights of the MODE_B1 images already converted, added to each row number in
        // the blend loop; it stays 0 in other modes.
        int mode_b1_total_y = 0;

        // The label lets the blend-mode pixel loop abandon the current image entirely.
        files:
        for (int _fi=0; _fi < myCfg.fileNames.length;_fi++)
        {
          String fileName = myCfg.fileNames[_fi]+"."+myCfg.fileExt;
          
          System.out.print("\nLoading "+fileName+" ... ");
        
          // ImageIO.read returns null when no reader recognises the file; the next line then
          // throws into the catch below, ending the run.
          BufferedImage src = ImageIO.read(new File(fileName));

          ColorModel cm = src.getColorModel();
          int imgType = src.getType();

          System.out.println("OK.");

      	  String imgTypeName;
      	  switch (imgType)
      	  	{
      		  		case BufferedImage.TYPE_CUSTOM: imgTypeName = "TYPE_CUSTOM";
      		  		    break;
      		  		case BufferedImage.TYPE_INT_RGB : imgTypeName = "TYPE_INT_RGB";
      		  		    break;
      		  		case BufferedImage.TYPE_INT_ARGB : imgTypeName = "TYPE_INT_ARGB";
      		  		    break;
      		  		case BufferedImage.TYPE_INT_ARGB_PRE : imgTypeName = "TYPE_INT_ARGB_PRE";
      		  		    break;
      		  		case BufferedImage.TYPE_INT_BGR : imgTypeName = "TYPE_INT_BGR";
      		  		    break;
      		  		case BufferedImage.TYPE_3BYTE_BGR : imgTypeName = "TYPE_3BYTE_BGR";
      		  		    break;
      		  		case BufferedImage.TYPE_4BYTE_ABGR : imgTypeName = "TYPE_4BYTE_ABGR";
      		  		    break;
      		  		case BufferedImage.TYPE_4BYTE_ABGR_PRE : imgTypeName = "TYPE_4BYTE_ABGR_PRE";
      		  		    break;
      		  		case BufferedImage.TYPE_USHORT_565_RGB : imgTypeName = "TYPE_USHORT_565_RGB";
      		  		    break;
      		  		case BufferedImage.TYPE_USHORT_555_RGB : imgTypeName = "TYPE_USHORT_555_RGB";
      		  		    break;
      		  		case BufferedImage.TYPE_BYTE_GRAY : imgTypeName = "TYPE_BYTE_GRAY";
      		  		    break;
      		  		case BufferedImage.TYPE_USHORT_GRAY : imgTypeName = "TYPE_USHORT_GRAY";
      		  		    break;
      		  		case BufferedImage.TYPE_BYTE_BINARY : imgTypeName = "TYPE_BYTE_BINARY";
      		  		    break;
      		  		case BufferedImage.TYPE_BYTE_INDEXED : imgTypeName = "TYPE_BYTE_INDEXED";
      		  		    break;
      		  		default : imgTypeName = "UNKNOW";
      		  		    break;
               }

          System.out.println("\nImage type = "+imgTypeName);
          // The pixel lookup below depends on the image palette, so other image types are skipped,
          // which also skips the combined save and palette listing for that pass.
          if ((imgType != BufferedImage.TYPE_BYTE_INDEXED) && (imgType != BufferedImage.TYPE_BYTE_BINARY))
              {
              System.out.println("\n*** ERROR !!! Source file "+fileName+" is not an indexed color image !!!\n");
              errors = true;
              continue;
              }
          // Both accepted image types use an IndexColorModel, so the cast holds.
          icm = (IndexColorModel) cm;

          int mapSize = icm.getMapSize();

          System.out.println("palette Size = "+mapSize);

          palette = new int[mapSize];
          // Entries are ARGB, the same form getRGB returns below, so pixels and palette compare as
          // whole ints, alpha included.
          icm.getRGBs(palette);

          Raster raster = src.getData();

    	  int transferType = raster.getTransferType();

    	  String imgTransferTypeName;
    	  switch (transferType)
    	  	{
    		  		case DataBuffer.TYPE_BYTE: imgTransferTypeName = "TYPE_BYTE";
    		  		    break;
    		  		case DataBuffer.TYPE_USHORT: imgTransferTypeName = "TYPE_USHORT";
    		  		    break;
    		  		case DataBuffer.TYPE_SHORT: imgTransferTypeName = "TYPE_SHORT";
    		  		    break;
    		  		case DataBuffer.TYPE_INT: imgTransferTypeName = "TYPE_INT";
    		  		    break;
    		  		case DataBuffer.TYPE_FLOAT: imgTransferTypeName = "TYPE_FLOAT";
    		  		    break;
    		  		case DataBuffer.TYPE_DOUBLE: imgTransferTypeName = "TYPE_DOUBLE";
    		  		    break;
    		  		case DataBuffer.TYPE_UNDEFINED: imgTransferTypeName = "TYPE_UNDEFINED";
    		  		    break;
    		  		default : imgTransferTypeName = "UNKNOW";
    		  		    break;
           }

        System.out.println("Transfer type = "+imgTransferTypeName);

        SampleModel sm = src.getSampleModel();

        int nBands = sm.getNumBands();
        int nDataElementsToTransfer = sm.getNumDataElements();
        System.out.println("Number of Data Elements needed to transfer a pixel = "+nDataElementsToTransfer);

        int [] sSizes = sm.getSampleSize();
        bpp = 0;
        for (int _i=0;_i<nBands;_i++)
            bpp += sSizes[_i];

        System.out.println("Size in bits of samples for all bands (bpp) = "+bpp);

      int srcWidth = src.getWidth();
      // Height is written back before the multiple-of-8 check, so a rejected file still leaves its
      // height in myCfg.
      int height = myCfg.height[_fi] = src.getHeight();
      // Source pixels per displayed pixel, by mode: entries 0 and 4 expect every pixel drawn twice
      // horizontally.
      int nSrcPixelReps = (new int[] {2,1,1,1, 2,1})[myCfg.mode];
      int nSrcPixels = srcWidth * height;
      int o_RGB_Pixels[] = new int[nSrcPixels];
      src.getRGB(0, 0, srcWidth, height, o_RGB_Pixels, 0, srcWidth);
      // Counts pairs (x, x + 1) at even x whose colors differ; a single mismatch means the image
      // was not drawn with doubled pixels.
      if (nSrcPixelReps == 2)
          {
             int _nErrors = 0;
             for (int _y=0;_y<height;_y++)
                 {
                 int _posy = _y * srcWidth;
                 for (int _x=0;_x<srcWidth;_x += nSrcPixelReps)
                     {
                     int _pos = _posy+_x;
                     if (o_RGB_Pixels[_pos] != o_RGB_Pixels[_pos+1]) _nErrors++;
                     }
                 }
             if (_nErrors > 0)
                 {
                 System.out.println("\n*** WARNING !!! Pixels in source image are not in the required pattern for destination format !");
                 System.out.println("Duplicating pixels of source image ...");
                 // Writes each pixel twice in a row, so a row [a, b] becomes [a, a, b, b]; rows
                 // stay contiguous, so the width simply doubles. Example: 160x200 becomes 320x200.
                 int o_RGB_Pixels_aux[] = new int[nSrcPixels*2];
                 int i,pixel;
                 for (i = 0;i < nSrcPixels; i++)
                     {
                     pixel = o_RGB_Pixels[i];
                     o_RGB_Pixels_aux[i+i+1] = pixel;
                     o_RGB_Pixels_aux[i+i] = pixel;
                     }
                 srcWidth *= 2;
                 nSrcPixels *= 2;
                 o_RGB_Pixels = o_RGB_Pixels_aux;
                 }
          }
      // Checked after any doubling, so the width tested is the doubled one.
      if (((srcWidth & 0x07) != 0) || (( height & 0x07) != 0))
          {
          System.out.println("\n*** ERROR !!! source image width and height should be multiple of 8 !!!\n");
          errors = true;
          continue;
         }
      
      // Warnings only; conversion still runs. The height warning appears only when the width is
      // within 384.
      if (srcWidth > (48*8))
        System.out.println("\n*** WARNING !!! source image width exceeds the limit !!!\n");
      else
        if (height > (34*8))
            System.out.println("\n*** WARNING !!! source image height exceeds the limit !!!\n");
          
      myCfg.width[_fi] = srcWidth;
      // Example for mode 0 with a 320-wide doubled source: width 160, nBytesW 160 / 2 = 80,
      // pixelsPerByte 2, realPixelsPerByte 4, nRealPixelPerPixel 2. For mode 1 at 320 wide:
      // nBytesW 80, pixelsPerByte 4, nRealPixelPerPixel 1.
      int width = srcWidth / nSrcPixelReps;
      int nPixels = width*height;
      int nCharsH = height / 8;
      // The divisor table is the number of pixels per byte for each mode.
      int nBytesW = myCfg.nBytesW[_fi] = width / (new int[] {2,4,8,2, 2,4})[myCfg.mode];
      int pixelsPerByte = width/nBytesW;
      int realPixelsPerByte = srcWidth/nBytesW;
      int nBytes = nPixels / pixelsPerByte;
      int nRealPixelPerPixel = realPixelsPerByte/pixelsPerByte ;

      System.out.println("srcWidth = "+srcWidth);
      System.out.println("width = "+width);
      System.out.println("height = "+height);

      System.out.println("mode = "+myCfg.mode);
      System.out.println("pixelsPerByte = "+pixelsPerByte);
      System.out.println("nBytesW = "+nBytesW);
      System.out.println("nPixels = "+nPixels);
      System.out.println("nBytes = "+nBytes);
      System.out.println("nRealPixelPerPixel = "+nRealPixelPerPixel);

      int nDesPixels = nSrcPixels/nRealPixelPerPixel;
      System.out.println("nDesPixels = "+nDesPixels);

      int Indexed_Pixels[] = new int[nDesPixels];
      int RGB_Pixels[] = new int[nDesPixels];
      int _c, _rgb, aux_pixels[], aux_pixels_eve[], aux_pixels_odd[];

      int minIndexColor = Integer.MAX_VALUE;
      int maxIndexColor = Integer.MIN_VALUE;

      // Samples the leftmost source pixel of each group and stores the first palette entry with
      // the same ARGB. When the divisions above are exact, srcWidth is width * nRealPixelPerPixel,
      // so _pos / nRealPixelPerPixel is y * width + x / nRealPixelPerPixel. A pixel with no match
      // keeps index 0 and RGB 0.
      for (int _y=0;_y<height;_y++)
          {
          int _offy = _y * srcWidth;
          int _x = 0;
          for (;_x<srcWidth;_x += nRealPixelPerPixel)
              {
              int _pos = _offy + _x;
              _rgb = o_RGB_Pixels[_pos];
              for (_c = 0;_c < mapSize; _c++)
                  {
                  if (_rgb == palette[_c])
                      {
                      // Tracked only to print which part of the palette the image uses.
                      minIndexColor = (minIndexColor > _c ? _c : minIndexColor);
                      maxIndexColor = (maxIndexColor < _c ? _c : maxIndexColor);
                      int _off = _pos/nRealPixelPerPixel;
                      Indexed_Pixels[_off] = _c;
                      RGB_Pixels[_off] = _rgb;
                      break;
                      }
                  }
              }
          }

        System.out.println("Indexed Color Range = "+minIndexColor+" - "+maxIndexColor);

    // Rebuilds the sampled image at the reduced width as debug.png in the working directory,
    // overwritten by every file.
    BufferedImage bim = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    bim.setRGB(0, 0, width, height,RGB_Pixels, 0, width);
    File file=new File("debug.png");
    ImageIO.write(bim, "png", file);

    System.out.println("Debug image file created !");
    
    System.out.println("Converting to required format...");

        switch (myCfg.mode)
            {
            // Splits the image into two complementary half-width checkerboards (see
            // getInterlaced); each frame has half the bytes and half of nBytesW and is saved as
            // .eve then .odd, which also fixes their order in the combined output.
            case cfg.MODE_R:
                int _par;
                System.out.println("Generating even frame ...");
                _par = 0;
                aux_pixels = getInterlaced(_par, width, height, Indexed_Pixels);
                saveFrame(".eve",_fi,aux_pixels,width/2,height,nBytes/2,nBytesW/2,pixelsPerByte,nRealPixelPerPixel);
                System.out.println("Generating odd frame ...");
                _par = 1;
                aux_pixels = getInterlaced(_par,width, height, Indexed_Pixels);
                saveFrame(".odd",_fi,aux_pixels,width/2,height,nBytes/2,nBytesW/2,pixelsPerByte,nRealPixelPerPixel);
                break;

            case cfg.MODE_B0:
            case cfg.MODE_B1:
                // These palette numbers for the current file index PALETTE_LUM.
                int _oCPCPaletteNumbers[] = myCfg.oCPCPaletteNumbers[_fi];
                int _rot = BLEND_MODE_ROT[myCfg.mode-cfg.MODE_B0];
                int _and = BLEND_MODE_AND[myCfg.mode-cfg.MODE_B0];
            int _eveColor,_oddColor,_aux;
            double _eveLum,_oddLum;
            aux_pixels_eve = new int[nDesPixels];
            aux_pixels_odd = new int[nDesPixels];
            int _x,_y, _bci;
            // Each pixel's blend index from myCfg.getIndexedColor (-1 for no match) splits into
            // two colors; the darker by PALETTE_LUM goes to the even frame, then MESH_2X2 swaps
            // them on alternate cells.
            for (int i=0;i<nDesPixels;i++)
                {
                _bci = myCfg.getIndexedColor(_fi, RGB_Pixels[i]);
                if (_bci == -1)
                    {
                    System.out.println("\n*** ERROR !!! The ACT file No."+(_fi+1)+" does not match !!!\n");
                    errors = true;
                    // Abandons this file with nothing saved for it, not even the frames already
                    // built.
                    continue files;
                    }
                _eveColor = _bci & _and;
                _oddColor = _bci >>> _rot;
                _eveLum = PALETTE_LUM[_oCPCPaletteNumbers[_eveColor]];
                _oddLum = PALETTE_LUM[_oCPCPaletteNumbers[_oddColor]];
                // the darker color always goes to the even frame
                if (_eveLum > _oddLum)
                    {
                    _aux = _oddColor;
                    _oddColor = _eveColor;
                    _eveColor = _aux;
                    }
                // Recovers the pixel's column and row from its flat index for the checkerboard
                // test.
                _x = i % width;
                _y = mode_b1_total_y + i / width;
                if (!MESH_2X2[(_y & 1) * 2 + (_x & 1)])
                    {
                    aux_pixels_eve[i] = _eveColor;
                    aux_pixels_odd[i] = _oddColor;
                    }
                else
                    {
                    aux_pixels_eve[i] = _oddColor;
                    aux_pixels_odd[i] = _eveColor;
                    }
                }
            if (myCfg.mode == cfg.MODE_B1) mode_b1_total_y += height;
                saveFrame(".eve",_fi,aux_pixels_eve,width,height,nBytes,nBytesW,pixelsPerByte,nRealPixelPerPixel);
                saveFrame(".odd",_fi,aux_pixels_odd,width,height,nBytes,nBytesW,pixelsPerByte,nRealPixelPerPixel);
                break;
            default:
                // Other modes produce one buffer per image, written whole as name.bin or, for
                // TYPE_SPLITTED_OVERSCAN, in pieces by save.
                byte []buffer = convert(Indexed_Pixels,height,nBytes,nBytesW,width,pixelsPerByte,nRealPixelPerPixel);
            switch (myCfg.type)
                {
                case cfg.TYPE_SPLITTED_OVERSCAN: // overscan saved in split pieces
                save(buffer,myCfg.fileNames[_fi]);
                break;
                default:
                    {
                    FileOutputStream fdatas = new FileOutputStream(myCfg.fileNames[_fi]+".bin");
                    DataOutputStream ddatas = new DataOutputStream(fdatas);
                    ddatas.write(buffer);
                    ddatas.close();
                    break;
                    }
                }
            all.addElement(buffer);
            all_offsets.addElement(new Integer(offsetPos));
            offsetPos += buffer.length;
        }
        
          System.out.println("Ok!");
          
          System.out.println("Saving all together ...");

                // This block sits inside the file loop, so after each converted image the combined
                // files are rewritten with every buffer so far; the last pass leaves all of them.
                int _n = all.size();
                FileOutputStream fdatas = new FileOutputStream(myCfg.output+".bin");
                DataOutputStream ddatas = new DataOutputStream(fdatas);
                  for (int i=0;i<_n; i++)
                    ddatas.write(all.elementAt(i));
                ddatas.close();
            
                // DataOutputStream.writeShort stores each offset big-endian and keeps only its low
                // 16 bits, so offsets of 65536 or more wrap.
                fdatas = new FileOutputStream(myCfg.output+"_offsets"+".bin");
                ddatas = new DataOutputStream(fdatas);
                  for (int i=0;i<_n; i++)
                    ddatas.writeShort(all_offsets.elementAt(i).intValue());
                ddatas.close();
                
                // The same offsets as assembler dw lines in decimal, one per buffer.
                fdatas = new FileOutputStream(myCfg.output+"_offsets"+".txt");
                ddatas = new DataOutputStream(fdatas);
                  for (int i=0;i<_n; i++)
                    ddatas.writeBytes("        dw      "+ all_offsets.elementAt(i).intValue()+"\n");
                ddatas.close();
          
          System.out.println("Salving palette info ...");

          // The listing is named after the current file.
          fdatas = new FileOutputStream(myCfg.fileNames[_fi]+"_pal.txt");
          ddatas = new DataOutputStream(fdatas);

          ddatas.writeBytes("        db ");
          int rgbColor;
          // Entries beyond nColorsMax for the mode are never written, nor, outside modes 4 and 5,
          // beyond the image's own palette.
          int _nListed = (myCfg.mode >= cfg.MODE_B0) ? nColorsMax[myCfg.mode] : Math.min(nColorsMax[myCfg.mode], palette.length);
          // Each color is written as & plus its code in hex, comma-separated, and its palette
          // number 0..26 is stored in myCfg.palette[_fi][i].
          for (int i=0;i<_nListed;i++)
              {
              switch (myCfg.mode)
                        {
                        case cfg.MODE_B0:
                        case cfg.MODE_B1:
                        // Blend modes list the colors configured in myCfg for this file rather
                        // than the image palette.
                        rgbColor = myCfg.oCPCPalette[_fi][i];
                        break;
                        default:
                        // Masks off alpha, since the hash tables are keyed by plain RGB.
                        rgbColor = palette[i] & 0xFFFFFF;
                        break;
                        }
              Integer c = CPCPalette.get(new Integer(rgbColor));
              if (i>0) ddatas.writeBytes(", ");
              if (c != null)
                  {
                  _c = c.intValue();
                  ddatas.writeByte('&');
                  }
              else
                  {
                  System.out.print("\n*** WARNING !!! Color out of the CPC palette ! : "+Integer.toHexString(rgbColor));
                  // The nearest color is itself a key, so the lookups that follow find it.
                  rgbColor = getCPCNearColor(rgbColor);
                  System.out.println(" -> converted to "+Integer.toHexString(rgbColor));
                  _c = CPCPalette.get(new Integer(rgbColor)).intValue();
                  ddatas.writeByte('&');
                  }
              // Every code in paletteCMCodes lies between 0x40 and 0x5F, so toHexString always
              // gives two digits, in lowercase, such as &54 or &4a.
              ddatas.writeBytes(Integer.toHexString(_c));
              
              // Uses rgbColor after any snapping, so the stored number matches the code just
              // written.
              myCfg.palette[_fi][i] = CPCBasicPalette.get(new Integer(rgbColor)).byteValue();
              }
              
          ddatas.close();

        System.out.println("Finished !!!");
          } // for ... all files
        }
      catch (Exception e)
        {
        // Any exception ends the whole run, including files not yet processed, and sets errors so
        // that no .pph header is written for it.
        System.out.println(e.getMessage());
        e.printStackTrace();
        errors = true;
        }
    }

    /**
     * Converts one frame, writes it under the file name plus _ext (no .bin suffix), or splits it
     * through save for TYPE_SPLITTED_OVERSCAN, then appends it to the combined list exactly like a
     * whole image.
     */
    private void saveFrame (String _ext, int _fi,int []_pixels, int width,int height, int nBytes,int nBytesW,int pixelsPerByte,int nRealPixelPerPixel)
            throws Exception
    {
            byte []buffer = convert(_pixels,height,nBytes,nBytesW,width,pixelsPerByte,nRealPixelPerPixel);

            switch (myCfg.type)
                {
                case cfg.TYPE_SPLITTED_OVERSCAN: // overscan saved in split pieces
                    save(buffer,myCfg.fileNames[_fi]+_ext);
                    break;
                default:
                    FileOutputStream fdatas = new FileOutputStream(myCfg.fileNames[_fi]+_ext);
                    DataOutputStream ddatas = new DataOutputStream(fdatas);
                    ddatas.write(buffer);
                    ddatas.close();
                    break;
                }
                
                all.addElement(buffer);
                all_offsets.addElement(new Integer(offsetPos));
                offsetPos += buffer.length;
    }

    /**
     * Keeps the key with the smallest getPixelsDifs_fast distance; on a tie the first key met
     * wins, and Hashtable enumeration order is unspecified. An empty table gives 0.
     */
    private static int getCPCNearColor(int rgb)
    {
      Enumeration<Integer> e = CPCPalette.keys();
      double minDif = Double.MAX_VALUE;
      int color=0;

      while (e.hasMoreElements())
          {
          Integer c = e.nextElement();
          int colorRgb = c.intValue();
          double dif = getPixelsDifs_fast(rgb,colorRgb);
          if (dif < minDif)
              {
              minDif = dif;
              color = colorRgb;
              }
          }
      return color;
    }

/**
 * Picks half the pixels in a checkerboard: _par 0 takes even columns on even rows and odd columns
 * on odd rows, _par 1 the opposite. Example with width 4: _par 0 reads 0 and 2, then 5 and 7; _par
 * 1 reads 1 and 3, then 4 and 6. Output rows are width / 2 long, so width must be even.
 */
private int [] getInterlaced (int _par, int width ,int height, int []pixels)
{
        int _p_src, _p_des;

        boolean inv = false; // true if the even / odd frames are inverted
      int aux_pixels[] = new int[(pixels.length)/2];

            if (inv) _par ^= 1;

            _p_src = _par;
            _p_des = 0;
            int _y, _x;
            for (_y=0;_y<height;_y++)
                {
                _x = 0;
                while (_x<width)
                    {
                    aux_pixels[_p_des] = pixels[_p_src];

                    _x += 2;
                    _p_src += 2;
                    _p_des++;
                        }
            // After a row the pointer sits at the next row's start plus this row's column parity;
            // adding or removing one flips that parity for the next row.
            if ((_y % 2) == _par) _p_src++;
            else _p_src --;
                }
    return aux_pixels;
    }

/**
 * Packs index pixels into bytes with getByteValue, ordered by myCfg.type; pos always points at the
 * first of the pixelsPerByte pixels forming one byte. Some types build their own order and return
 * inside the switch; the rest fall through to the common loop, which for each scanLine writes rows
 * scanLine, scanLine + addy, ... and then skips mod bytes.
 */
private byte[] convert(int []pixels, int height,int nBytes,int nBytesW,int width,int pixelsPerByte,int nRealPixelPerPixel)
  {
        int bufferPos = 0;
  
        int _pixelFormats[] = pixelFormats[myCfg.mode];
  
        int mod, addy;
        byte []buffer;
            switch (myCfg.type)
                {
                // Each of the 8 scanlines of a character row gets a 2048-byte block holding that
                // scanline for every character row; mod pads each block except the last. Example:
                // 80 bytes wide and 200 high give 25 * 80 = 2000 bytes per block, mod 48, buffer
                // 16000 + 7 * 48 = 16336.
                case cfg.TYPE_STANDAR_SCREEN: // standard screen, 8 scanlines per character row in 2048 byte blocks
                    System.out.println("Converting standar ... "+myCfg.type);
                    addy = 8;
                    mod = 2048 - (((height/addy))*(nBytesW));
                        buffer = new byte[nBytes+(((addy-1)*(mod)))];
                        System.out.println("*** buffer.length = "+buffer.length);
                    break;
                // Fills 2048-byte chunks, each walking one scanline through successive character
                // rows (y += 8) across the full width; a chunk that reaches the image bottom ends
                // early. Eight chunks make a 16384-byte bank, and the next bank restarts at
                // scanline 0 of the character row and byte column where the last chunk stopped.
                // Example: 96 bytes wide, a chunk holds character rows 0 to 20 plus 32 bytes of
                // row 21, so the next bank begins at row 21, byte 32.
                case cfg.TYPE_OVERSCAN:
                case cfg.TYPE_SPLITTED_OVERSCAN: // overscan
                    {
  System.out.println("Converting overscan ... "+myCfg.type);
                    int xo=0,yo=0,y,bx,byteProcessed_total = 0, byteProcessed_mod = 0;
                    int scanLine = 0, pos;
                        buffer = new byte[nBytes];
                        y = yo+scanLine;
                        bx = (xo/pixelsPerByte);
                        boolean end = false;
                    while (!end)
                        {
                                pos = y * width + bx*pixelsPerByte;
  buffer[bufferPos++] = (byte)getByteValue(_pixelFormats,pixels,pos);
                        bx++;
                        byteProcessed_mod++;
                        byteProcessed_total++;
                        // The loop ends on the byte count alone.
                        if (byteProcessed_total >= nBytes) end = true;
                        else
                            {
                            if (byteProcessed_mod >= 2048)
                                {
                                byteProcessed_mod = 0;
                                scanLine ++;
                                if (scanLine >= 8)
                                    {
                                    scanLine = 0;
                                    // xo is kept in pixels and turned back into a byte column by
                                    // xo / pixelsPerByte.
                                    xo = bx*pixelsPerByte;
                                    yo = y - 7;
                                    }
                                y = yo+scanLine;
                                bx = (xo/pixelsPerByte);
                                }
                            else
                                {
                                if (bx >= nBytesW)
                                    {
                                    bx = 0;
                                    y += 8;
                                    if (y >= height)
                                        {
                                        byteProcessed_mod = 0;
                                        scanLine ++;
                                        if (scanLine >= 8)
                                            {
                                            scanLine = 0;
                                            xo = bx*pixelsPerByte;
                                            yo = y - 7;
                                            }
                                        y = yo+scanLine;
                                        bx = (xo/pixelsPerByte);
                                        }
                                    }
                                }
                        }
                    }
                    return buffer;
                    }
                // For each strip lineal_v_w bytes wide, writes that strip's bytes of every row
                // from top to bottom. Example: nBytesW 80 and lineal_v_w 2 give 40 strips of
                // height * 2 bytes each. The buffer holds exactly nBytes, so the strips tile it
                // only when nBytesW is a multiple of lineal_v_w.
                case cfg.TYPE_LINEAL_V: // linear, in vertical strips of lineal_v_w bytes
                    System.out.println("Converting linear v ... "+myCfg.type);
                    buffer = new byte[nBytes];
                    for (int bx=0;bx<nBytesW;bx+=myCfg.lineal_v_w)
                        {
                        for (int y=0;y<height;y++)
                            {
                            int pos = y * width + bx*pixelsPerByte;
                            for (int x = 0; x< myCfg.lineal_v_w; x++)
                                {
                                buffer[bufferPos++] = (byte)getByteValue(_pixelFormats,pixels,pos);
                                pos += pixelsPerByte;
                                }
                            }
                        }
                    return buffer;
                // For each entry s of the order array, of length addy, writes rows s, s + addy, s
                // + 2 * addy, ... Example with order {0, 4, 1, 5, 2, 6, 3, 7}: rows 0, 8, 16, ...
                // first, then 4, 12, ... No gap separates the groups.
                case cfg.TYPE_CUSTOM_SCANLINE_ORDER:
                    System.out.println("Converting custom scanline order ... "+myCfg.type);
                    addy = myCfg.scanlines_per_char_order.length;
                    mod = 0;
                    buffer = new byte[nBytes];
                    for (int _y=0;_y<addy;_y++)
                        {
                        int scanLine = myCfg.scanlines_per_char_order[_y];
                        for (int y=scanLine;y<height;y+=addy)
                            {
                            for (int bx=0;bx<nBytesW;bx++)
                                {
                                int pos = y * width + bx*pixelsPerByte;
                                buffer[bufferPos++] = (byte)getByteValue(_pixelFormats,pixels,pos);
                                }
                            }
                        bufferPos+=mod;
                        }
                    return buffer;
                // addy 1 and mod 0 make the common loop below write every row top to bottom.
                default:
                    System.out.println("Converting linear ... "+myCfg.type);
                addy = 1;
                mod = 0;
                    buffer = new byte[nBytes];
                            break;
                }
            for (int scanLine = 0;scanLine<addy;scanLine++)
                {
                for (int y=scanLine;y<height;y+=addy)
                    {
                    for (int bx=0;bx<nBytesW;bx++)
                        {
                        int pos = y * width + bx*pixelsPerByte;
  buffer[bufferPos++] = (byte)getByteValue(_pixelFormats,pixels,pos);
                        }
                    }
              // Only TYPE_STANDAR_SCREEN sets a non-zero mod.
              bufferPos+=mod;
                }
            return buffer;
  }

  /**
   * Each pixel's pixelFormats bits are shifted right by its place in the byte and ORed. transform
   * picks the order: 0 keeps left to right, 1 reverses it, and 2 swaps the halves in four-pixel
   * modes (order 2, 3, 0, 1) while acting like 1 in two-pixel modes. Mode 2 has no case for
   * transform 2, and any unlisted mode or transform gives 0.
   */
  private int getByteValue(int [] _pixelFormats, int[]pixels, int pos)
  {
    int byteValue = 0;
    switch (myCfg.mode)
      {
        case cfg.MODE_0: // two pixels per byte
        case cfg.MODE_R:
        case cfg.MODE_B0:
          switch (myCfg.transform)
            {
          case 0:
          byteValue = _pixelFormats[pixels[pos]];
          byteValue |= (_pixelFormats[pixels[pos+1]]>>1);
          break;
        // Example: indices 1 and 2 give 8 | (0x80 >> 1) = 0x48 here, against 0x84 with transform
        // 0.
        case 1:
        case 2:
          byteValue = _pixelFormats[pixels[pos+1]];
          byteValue |= (_pixelFormats[pixels[pos]]>>1);
          break;
            }
            break;
        case cfg.MODE_1: // four pixels per byte
        case cfg.MODE_B1:
          switch (myCfg.transform)
            {
          // Example: indices 3, 0, 1, 2 give 0x88 | 0 | (0x80 >> 2) | (8 >> 3) = 0xA9.
          case 0:
          byteValue = _pixelFormats[pixels[pos]];
          byteValue |= (_pixelFormats[pixels[pos+1]]>>1);
          byteValue |= (_pixelFormats[pixels[pos+2]]>>2);
          byteValue |= (_pixelFormats[pixels[pos+3]]>>3);
            break;
        case 1:
          byteValue = _pixelFormats[pixels[pos+3]];
          byteValue |= (_pixelFormats[pixels[pos+2]]>>1);
          byteValue |= (_pixelFormats[pixels[pos+1]]>>2);
          byteValue |= (_pixelFormats[pixels[pos]]>>3);
            break;
        case 2:
          byteValue = _pixelFormats[pixels[pos+2]];
          byteValue |= (_pixelFormats[pixels[pos+3]]>>1);
          byteValue |= (_pixelFormats[pixels[pos]]>>2);
          byteValue |= (_pixelFormats[pixels[pos+1]]>>3);
            break;
            }
            break;
        case cfg.MODE_2: // eight pixels per byte
          switch (myCfg.transform)
            {
          case 0:
          byteValue = pixelFormats[myCfg.mode][pixels[pos]];
          byteValue |= (_pixelFormats[pixels[pos+1]]>>1);
          byteValue |= (_pixelFormats[pixels[pos+2]]>>2);
          byteValue |= (_pixelFormats[pixels[pos+3]]>>3);
          byteValue |= (_pixelFormats[pixels[pos+4]]>>4);
          byteValue |= (_pixelFormats[pixels[pos+5]]>>5);
          byteValue |= (_pixelFormats[pixels[pos+6]]>>6);
          byteValue |= (_pixelFormats[pixels[pos+7]]>>7);
            break;
        case 1:
          byteValue = pixelFormats[myCfg.mode][pixels[pos+7]];
          byteValue |= (_pixelFormats[pixels[pos+6]]>>1);
          byteValue |= (_pixelFormats[pixels[pos+5]]>>2);
          byteValue |= (_pixelFormats[pixels[pos+4]]>>3);
          byteValue |= (_pixelFormats[pixels[pos+3]]>>4);
          byteValue |= (_pixelFormats[pixels[pos+2]]>>5);
          byteValue |= (_pixelFormats[pixels[pos+1]]>>6);
          byteValue |= (_pixelFormats[pixels[pos]]>>7);
            break;
            }
        break;
        default:
          break;
      }
      return byteValue;
  }

  /**
   * Writes pieces name_split0.bin to name_split8.bin: piece 0 is the first 16384-byte bank and
   * pieces 1 to 8 share what follows it equally, so (length - 16384) % 8 trailing bytes are left
   * out. A failed write prints the exception and moves on to the next piece.
   */
  private void save(byte []buffer,String fileName)
  {
      int bankSize = 16384;
    FileOutputStream fdatas;
    DataOutputStream ddatas;

    // With param1 > 0, the last param1 bytes of each 2048-byte chunk in the bank go to the front
    // of the following piece. Example: length 24384 and param1 48 give opiece_len 1000; piece 0
    // holds 16336 bytes, and piece 1 is bytes 2000..2047 then 16384..17383, 1048 bytes.
    if (myCfg.param1 > 0)
        {
        System.out.println("(Saving overscan with offset ...)");
        int opiece_len = (buffer.length-bankSize)/8;
        int piece_len = opiece_len + myCfg.param1;
        byte []_buffers[] = new byte[9][];
        _buffers[0] = new byte[bankSize-myCfg.param1];
        // Each chunk keeps offset i * 2048 in piece 0; for chunks 0 to 6 the param1 bytes left
        // behind stay zero, and the shorter array drops the last chunk's tail.
        for (int i=0;i<8;i++)
            System.arraycopy(buffer,i*2048,_buffers[0],i*2048,2048-myCfg.param1);
        for (int i=1;i<9;i++)
            {
            _buffers[i] = new byte[piece_len];
            System.arraycopy(buffer,i*2048-myCfg.param1,_buffers[i],0,myCfg.param1);
            System.arraycopy(buffer,bankSize+(i-1)*opiece_len,_buffers[i],myCfg.param1,opiece_len);
            }

        String _name;
        for (int _i=0;_i<9;_i++)
            {
            _name = fileName+"_split"+_i+".bin";
            try
                {
                fdatas = new FileOutputStream(_name);
                ddatas = new DataOutputStream(fdatas);
                ddatas.write(_buffers[_i]);
                ddatas.close();
                }
            catch(Exception e)
                {
                System.out.println(e);
                }
            }
        }
        else
            {
            int piece_len = (buffer.length-bankSize)/8;
            int piece_pos = bankSize;
            String _name;
            // A buffer no longer than one bank gets no piece 0; its eight pieces are length / 8
            // bytes from the start. Example: 16000 bytes give eight 2000-byte pieces.
            if (buffer.length > bankSize)
                {
                _name = fileName+"_split"+0+".bin";
                try
                {
                fdatas = new FileOutputStream(_name);
                ddatas = new DataOutputStream(fdatas);
                ddatas.write(buffer,0,bankSize);
                ddatas.close();
                }
                catch(Exception e)
                {
                System.out.println(e);
                }
                }
                else 
                {
                  piece_len = buffer.length/8;
                  piece_pos = 0;
                }
            for (int _i=1;_i<9;_i++)
                {
                _name = fileName+"_split"+_i+".bin";
                try
                {
                fdatas = new FileOutputStream(_name);
                ddatas = new DataOutputStream(fdatas);
                ddatas.write(buffer,piece_pos,piece_len);
                piece_pos += piece_len;
                ddatas.close();
                }
                catch(Exception e)
                {
                System.out.println(e);
                }
                }
            }
      }
}
