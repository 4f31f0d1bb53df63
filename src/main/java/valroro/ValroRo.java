/*
 * Command-line entry point that picks one of three jobs from its first argument: listing a .dsk
 * through VFile.cat, exporting the 256-colour table held in a .pct file as a raw RGB, RIFF or
 * plain-text palette, or converting images. Image conversion has three routes. It can map a bitmap
 * onto a fixed .act palette, with a chosen colour-difference measure and dithering, and write an
 * indexed GIF or PNG. It can split a .pph picture's .eve and .odd data into raw chunks. Or it can
 * hand a cfg holding layout type, mode and file names to ImageConverter. The cursor cp walks the
 * argument array as each route consumes its positional arguments and options, and each route
 * leaves its result in one message printed at the end. Missing arguments and parse failures that
 * are not caught locally end in one outer catch that prints the exception.
 */
package valroro;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Constants such as NEAR_COLOR_FAST and DIFFUSION_DITHER, the NC_Method and NC_CIEDE_prop fields,
 * the dithering matrices and helpers like getFileNameWithoutExtension, writeIInt and RGBToIndexed
 * are used here without qualification and without imports, so they reach this class through
 * BaseLib.
 */
public class ValroRo extends BaseLib {

    /**
     * Public, static and not final. It sets how many colours the -p export copies (768 bytes at 3
     * per colour) and how many palette entries the -i GIF/PNG conversion scans.
     */
    public static int N_PALETTE_COLORS = 256;

    /**
     * Defaults for -i conversions: Euclidean colour difference, diffusion dither, 0.2 prints as
     * 20% dither, and a mixture of 0.5 is 50% CIEDE2000.
     */
    private static int DEFAULT_NC_Method = NEAR_COLOR_FAST;
    /**
     * Applies when no -dn, -dd or -do option is given on the command line.
     */
    private static int DEFAULT_ditherMethod = DIFFUSION_DITHER;
    /**
     * Used both as the starting strength and as the fallback when the number after -dd or -do
     * fails to parse, for example a bare "-dd" with nothing after it.
     */
    private static double DEFAULT_ditherPercent = 0.2d;
    /**
     * Read only when the number after -cm fails to parse. If no -cm option is given, setCIEDE_prop
     * is never called, and NC_CIEDE_prop keeps whatever value BaseLib holds.
     */
    private static double DEFAULT_colorMixturePercent = 0.5d;

    /**
     * Takes no return path for errors: each branch writes its outcome into outputMsg, or throws
     * into the outer catch, and main always returns normally.
     */
    public static void main(String[] args) {

        // One catch covers the whole command. An ArrayIndexOutOfBoundsException from too few
        // arguments, a NumberFormatException from Integer.parseInt, or an I/O error all end the
        // run with the exception printed and no partial message.
        try {
            // These locals are shared across branches and reassigned in each one, so a value left
            // by one branch is never meaningful to another.
            String _srcFileName, _desFileName, _palFileName, _srcExt, _desExt;
            byte[] _srcPal, _srcBytes, _ba;


            // With no arguments, only the usage text in the else part is printed, and none of the
            // tables below are built.
            if (args != null && args.length > 0) {

                // Both ImageConverter tables are built here for every command, including -c and
                // -p, before the first argument is even checked.
                ImageConverter.createPaletteHastables();
                ImageConverter.createLuminances();

                // Each positional read uses args[cp++], so after every read cp points at the next
                // unconsumed argument. Branches that peek without consuming use args[cp] and
                // advance cp themselves.
                int cp = 0; // Command pointer

                VFile src, des;
                String outputMsg = "";

                // The command letter is lowercased, so -C, -P and -I are accepted as well.
                switch ((args[cp++]).toLowerCase()) {

                    case "-c":
                        // -c takes exactly one path after it. Extra or missing arguments are
                        // rejected with the count in the message.
                        if (args.length == 2) {

                            // The path is used exactly as typed. VFile.CAT selects the listing
                            // mode, and ready reports whether the file could be opened.
                            src = new VFile(args[cp], VFile.CAT);

                            if (src.ready) {
                                src.cat();
                            } else {
                                outputMsg = "ERROR! Invalid source path!";
                            }

                        } else {
                            // The reported number is the full argument count, including the -c
                            // itself.
                            outputMsg = "ERROR! Invalid arguments! : " + args.length;
                        }

                        break;

                    case "-p":
                        // At least a source and a destination must follow -p. Any further
                        // arguments are ignored.
                        if (args.length >= 3) {

                            // The source is always opened as a .pct file, whatever extension was
                            // typed.
                            src = new VFile(getFileNameWithoutExtension(args[cp++]) + ".pct", VFile.SRC);

                            if (src.ready) {

                                // The destination's own extension picks the output format. A name
                                // without one, such as "colors", is treated as .act.
                                String _desFilename = args[cp++];
                                String _desFile_ext = getFileExtension(_desFilename);

                                if (_desFile_ext == null) {
                                    _desFile_ext = "act";
                                }

                                // The comparison is exact, so the extension must match these
                                // lowercase spellings as returned by getFileExtension.
                                if (!_desFile_ext.equals("act") && !_desFile_ext.equals("pal") && !_desFile_ext.equals("gpl")) {
                                    outputMsg = "ERROR! only .act (Adobe Color Table), .pal (Microsoft) or .gpl (GIMP) destination palette file format supported!";
                                } else {

                                    // Offset of the color table in the .pct data
                                    int _srcColorsPos = 18;

                                    // The destination is rebuilt from its base name plus the
                                    // checked extension, so a name given without an extension
                                    // still gets ".act" on disk.
                                    des = new VFile(getFileNameWithoutExtension(_desFilename) + "." + _desFile_ext, VFile.DES);

                                    // When the destination cannot be opened, no format branch
                                    // runs, but the source is still closed further down.
                                    if (des.ready) {

                                        ByteArrayOutputStream _bos;
                                        DataOutputStream _dos;

                                        // Each branch reads 256 RGB triplets starting at offset
                                        // 18. The .pct data therefore needs at least 18 + 768 =
                                        // 786 bytes; with shorter data the pal and gpl loops throw
                                        // into the outer catch.
                                        switch ((_desFile_ext)) {

                                            case "act":

                                                // Copies the 768-byte colour table at
                                                // _srcColorsPos. ACT output is the raw RGB triplets
                                                // with no header.
                                                if (des.save(src, _srcColorsPos, N_PALETTE_COLORS * 3)) {
                                                    // The destination is closed only after a successful
                                                    // save. The source is closed once, after the format
                                                    // switch, whatever happened here.
                                                    des.close();
                                                    outputMsg = "ACT file generated!";
                                                } else {
                                                    outputMsg = "ERROR! file sizes do not match!";
                                                }

                                                break;

                                            case "pal":

                                                // Worked sizes: 256 entries of 4 bytes give _clen =
                                                // 1024, and the RIFF size field counts everything
                                                // after its own 8-byte header. That is "PAL " (4) +
                                                // "data" (4) + chunk size (4) + two shorts (4) +
                                                // 1024 = 1040 = 16 + _clen.
                                                int _clen = N_PALETTE_COLORS * 4;
                                                int _len = 16 + _clen;

                                                // RIFF PAL header
                                                _bos = new ByteArrayOutputStream();
                                                _dos = new DataOutputStream(_bos);

                                                // Header order is the RIFF tag, the total size, the
                                                // "PAL " form type, the "data" chunk tag and its
                                                // size. The size is _clen + 4, because the two
                                                // shorts written next sit inside the data chunk
                                                // ahead of the entries.
                                                _dos.writeBytes("RIFF");
                                                writeIInt(_dos, _len);
                                                _dos.writeBytes("PAL ");
                                                _dos.writeBytes("data");
                                                writeIInt(_dos, _clen + 4);
                                                // The first of the two shorts is the fixed 0x0300
                                                // value and the second is the entry count (256).
                                                // Both go through writeIShort, just as the sizes go
                                                // through writeIInt.
                                                writeIShort(_dos, 0x0300);
                                                writeIShort(_dos, N_PALETTE_COLORS);

                                                // getRawBytes returns the whole .pct content. Only
                                                // the 768 bytes from offset 18 onward are read.
                                                _srcBytes = src.getRawBytes();

                                                // Each colour becomes four bytes, R, G, B and a
                                                // zero, so 256 colours give exactly the 1024 bytes
                                                // declared in _clen. _srcColorsPos moves 3 per
                                                // colour, ending at 18 + 768 = 786.
                                                for (int _i = 0; _i < N_PALETTE_COLORS; _i++) {

                                                    _dos.writeByte(_srcBytes[_srcColorsPos++]);
                                                    _dos.writeByte(_srcBytes[_srcColorsPos++]);
                                                    _dos.writeByte(_srcBytes[_srcColorsPos++]);
                                                    _dos.writeByte(0);
                                                }

                                                // The DataOutputStream is flushed into _bos before
                                                // toByteArray, so the array holds every byte written
                                                // above (24 header bytes + 1024 = 1048).
                                                _dos.flush();
                                                _bos.flush();
                                                _ba = _bos.toByteArray();

                                                // saveData gets the whole assembled array. A false
                                                // return is reported as a size mismatch, and the
                                                // destination is then left open.
                                                if (des.saveData(_ba, 0, _ba.length)) {
                                                    des.close();
                                                    outputMsg = "PAL file generated!";
                                                } else {
                                                    outputMsg = "ERROR! file sizes do not match!";
                                                }

                                                // Closing the in-memory streams only releases them;
                                                // the file itself was already written by saveData.
                                                _dos.close();

                                                break;

                                            case "gpl":

                                                _bos = new ByteArrayOutputStream();
                                                _dos = new DataOutputStream(_bos);

                                                // writeBytes keeps only the low eight bits of each
                                                // char, so a destination name with non-ASCII
                                                // characters appears altered on the "Name:" line.
                                                _dos.writeBytes("GIMP Palette\n");
                                                _dos.writeBytes("Name: " + getFileNameWithoutExtension(_desFilename) + "\n");
                                                _dos.writeBytes("#\n");

                                                _srcBytes = src.getRawBytes();

                                                // Each colour becomes one text line of three
                                                // right-aligned decimal numbers. Bytes are masked
                                                // with 0xFF so values above 127 print as 128 to 255
                                                // instead of negative.
                                                for (int _i = 0; _i < N_PALETTE_COLORS; _i++) {

                                                    // The red value is left-padded to width 3 by
                                                    // prefixing two spaces and keeping the last three
                                                    // characters: 5 becomes "  5" and 255 stays "255".
                                                    String _value = "  " + (_srcBytes[_srcColorsPos++] & 0xFF);
                                                    _dos.writeBytes(_value.substring(_value.length() - 3));


                                                    // Green and blue are padded to width 4 with three
                                                    // spaces, which also gives the separating space. For
                                                    // example 0 becomes "   0" and 200 becomes " 200",
                                                    // so a line reads like "255   0 200".
                                                    _value = "   " + (_srcBytes[_srcColorsPos++] & 0xFF);
                                                    _dos.writeBytes(_value.substring(_value.length() - 4));

                                                    _value = "   " + (_srcBytes[_srcColorsPos++] & 0xFF);
                                                    _dos.writeBytes(_value.substring(_value.length() - 4) + "\n");
                                                }

                                                _dos.flush();
                                                _bos.flush();
                                                _ba = _bos.toByteArray();

                                                // As in the pal branch, the text is built fully in
                                                // memory and written with one saveData call.
                                                if (des.saveData(_ba, 0, _ba.length)) {
                                                    des.close();
                                                    outputMsg = "GPL file generated!";
                                                } else {
                                                    outputMsg = "ERROR! file sizes do not match!";
                                                }

                                                _dos.close();

                                                break;
                                        }

                                    } else {
                                        outputMsg = "ERROR! Invalid destination path!";
                                    }

                                }

                                // Reached for every extension outcome, including an unsupported
                                // extension or an unopenable destination, so an opened source is
                                // always released.
                                src.close();

                            } else {
                                outputMsg = "ERROR! Invalid source path!";
                            }

                        } else {
                            // The count shown is the full argument count, including -p.
                            outputMsg = "ERROR! Invalid arguments! : " + args.length;
                        }

                        break;

                    case "-i":
                        // Three arguments are only the floor. Each route reads more by position,
                        // and a missing one throws ArrayIndexOutOfBoundsException into the outer
                        // catch.
                        if (args.length >= 3) {

                            // The source option is lowercased, so -PNG is accepted. The dash is
                            // kept until a valid value is confirmed by the cases below.
                            _srcExt = (args[cp++]).toLowerCase();

                            switch (_srcExt) {

                                case "-gif":
                                case "-png":
                                case "-jpg":
                                case "-bmp":
                                case "-pph":
                                    
                                    // Dropping the dash turns "-png" into "png", which is both
                                    // appended to the source name and passed to cfg.
                                    _srcExt = _srcExt.substring(1);
                                    // The second option is either an output layout, -raw, or a
                                    // bitmap format, and is matched in lowercase.
                                    _desExt = args[cp++].toLowerCase();

                                    // -1 marks "no cfg layout". Only the seven layout options set
                                    // it to a cfg constant, so the -raw and -gif/-png routes skip
                                    // the cfg code after this switch.
                                    int _type = -1;

                                    switch (_desExt) {

                                        case "-l":
                                            _type = cfg.TYPE_LINEAL;
                                            break;
                                            
                                        case "-s":
                                            _type = cfg.TYPE_STANDAR_SCREEN;
                                            break;
                                            
                                        case "-o":
                                            _type = cfg.TYPE_OVERSCAN;
                                            break;
                                            
                                        case "-vl":
                                            _type = cfg.TYPE_LINEAL_V;
                                            break;
                                            
                                        case "-so":
                                            _type = cfg.TYPE_SPLITTED_OVERSCAN;
                                            break;
                                            
                                        case "-cl":
                                            _type = cfg.TYPE_CUSTOM_SCANLINE_ORDER;
                                            break;
                                            
                                        case "-pph":
                                            _type = cfg.TYPE_PPH;
                                            break;
                                            
                                        case "-raw":

                                            // -raw is accepted only when the source format is pph;
                                            // any other source sets the invalid fileformat message
                                            // instead.
                                            if (_srcExt.equals("pph")) {

                                                // Six arguments cover "-i -pph -raw -s src des" and
                                                // "-i -pph -raw -f src des". Seven allow "-f -offN"
                                                // between them. With "-s" a seventh argument is
                                                // simply left unread. This break leaves the layout
                                                // switch with the message already set, so the later
                                                // "Invalid output type" check does not overwrite it.
                                                if (args.length < 6 || args.length > 7) {
                                                    outputMsg = "ERROR! Invalid arguments! : " + args.length;
                                                    break;
                                                }
                                                
                                                // -f asks getRAW to split into fragments and may be
                                                // followed by an offset; -s asks for the plain form.
                                                String desFormat = args[cp++].toLowerCase();

                                                int offset = 0;
                                                boolean forceFragment = false;

                                                switch (desFormat) {

                                                    case "-f":
                                                        // The offset is written joined to its flag, as in
                                                        // "-off16", unlike the cfg route, which takes "-off"
                                                        // and the number as two separate arguments. The
                                                        // argument must have at least four characters for
                                                        // the substring call.
                                                        if (args[cp].substring(0, 4).toLowerCase().equals("-off")) {
                                                            try {
                                                                // Masking with 0x7FE keeps bits 1 to 10. This makes
                                                                // the offset even and below 2048. Examples: 16 stays
                                                                // 16, 17 becomes 16, 3000 (0xBB8) becomes 952
                                                                // (0x3B8), and -2 becomes 2046.
                                                                offset = Integer.valueOf(args[cp].substring(4)) & 0x7FE;
                                                                System.out.println("offset = " + offset);
                                                            } catch (Exception e) {
                                                                offset = 0;
                                                                System.out.println("WARNING! Invalid offset param, applying " + offset + " ...");
                                                            }

                                                            // cp moves past the offset argument only when one
                                                            // was present, so the two file names below are read
                                                            // from the right positions in both forms.
                                                            cp++;
                                                        }

                                                        forceFragment = true;
                                                        break;

                                                    case "-s":
                                                        break;

                                                    default:
                                                        // The file names are still read below so cp stays
                                                        // consistent. The non-empty message then blocks all
                                                        // file work.
                                                        outputMsg = "ERROR! First argument should be -s or -f !";
                                                        break;
                                                }

                                                // Both names are reduced to base names. The source
                                                // base gets .pph, .eve and .odd appended, and the
                                                // destination base gets an index and .rwe or .rwo.
                                                _srcFileName = getFileNameWithoutExtension(args[cp++]);
                                                _desFileName = getFileNameWithoutExtension(args[cp++]);

                                                if (outputMsg.equals("")) {

                                                    // The header is read first and closed before any
                                                    // data file is opened, since one PPH object built
                                                    // from it is reused for both the .eve and .odd data.
                                                    VFile src_h = new VFile(_srcFileName + ".pph", VFile.SRC);

                                                    if (src_h.ready) {

                                                        PPH src_pph = new PPH(src_h.getRawBytes());

                                                        src_h.close();

                                                        VFile src_eve = new VFile(_srcFileName + ".eve", VFile.SRC);

                                                        if (src_eve.ready) {

                                                            // Both data files are cut with the same
                                                            // forceFragment flag and offset. A null result is
                                                            // reported as an invalid offset, with the masked
                                                            // value shown.
                                                            byte[][] eves = src_pph.getRAW(forceFragment, offset, src_eve.getRawBytes());
                                                            if (eves != null) {

                                                                // With a destination base "out", one chunk is saved
                                                                // as out.rwe. Three chunks become out0.rwe, out1.rwe
                                                                // and out2.rwe; the index is added only when there
                                                                // is more than one.
                                                                for (int i = 0; i < eves.length;i++) {
                                                                    String sfileName = _desFileName;
                                                                    
                                                                    if (eves.length > 1) {
                                                                        sfileName += i;
                                                                    }
                                                                    
                                                                    sfileName += ".rwe";
                                                                    des = new VFile(sfileName, VFile.DES);

                                                                    if (des.ready) {
                                                                        // A failed open or save stops the loop at that
                                                                        // chunk. Chunks already written stay on disk, and
                                                                        // the message blocks the .odd stage.
                                                                        if (!des.saveData(eves[i], 0, eves[i].length)) {
                                                                            outputMsg = "ERROR! saving " + sfileName;
                                                                            break;
                                                                        }
                                                                    } else {
                                                                        outputMsg = "ERROR! saving " + sfileName;
                                                                        break;
                                                                    }

                                                                    des.close();
                                                                }
                                                            
                                                                src_eve.close();
                                                                
                                                                // The .odd file is processed only when every .eve
                                                                // chunk was saved without error.
                                                                if (outputMsg.equals("")) {

                                                                    VFile src_odd = new VFile(_srcFileName + ".odd", VFile.SRC);

                                                                    if (src_odd.ready) {

                                                                        // The same naming rule applies, with the .rwo
                                                                        // extension, so matching even and odd chunks share
                                                                        // an index.
                                                                        byte[][] odds = src_pph.getRAW(forceFragment, offset, src_odd.getRawBytes());
                                                                        if (odds != null) {

                                                                            for (int i = 0; i < odds.length;i++) {
                                                                                String sfileName = _desFileName;

                                                                                if (odds.length > 1) {
                                                                                    sfileName += i;
                                                                                }

                                                                                sfileName += ".rwo";
                                                                                des = new VFile(sfileName, VFile.DES);

                                                                                if (des.ready) {
                                                                                    if (!des.saveData(odds[i], 0, odds[i].length)) {
                                                                                        outputMsg = "ERROR! saving " + sfileName;
                                                                                        break;
                                                                                    }
                                                                                } else {
                                                                                    outputMsg = "ERROR! saving " + sfileName;
                                                                                    break;
                                                                                }

                                                                                des.close();
                                                                            }

                                                                            src_odd.close();

                                                                            // "Finished!" is set only when no chunk failed, so
                                                                            // an earlier save error stays as the printed
                                                                            // message.
                                                                            if (outputMsg.equals("")) {
                                                                                outputMsg = "Finished!";
                                                                            }

                                                                        } else {
                                                                            src_odd.close();
                                                                            outputMsg = "ERROR! Invalid offset : " + offset;
                                                                        }

                                                                    } else {
                                                                        outputMsg = "ERROR! Invalid source filename! : " + _srcFileName + ".odd";
                                                                    }

                                                                }
                                                            } else {
                                                                src_eve.close();
                                                                outputMsg = "ERROR! Invalid offset : " + offset;
                                                            }

                                                        } else {
                                                            outputMsg = "ERROR! Invalid source filename! : " + _srcFileName + ".eve";
                                                        }

                                                    } else {
                                                        outputMsg = "ERROR! Invalid source filename! : " + _srcFileName + ".pph";
                                                    }

                                                }

                                            } else {
                                                outputMsg = "ERROR! Invalid source fileformat! : " + _srcExt;
                                            }

                                            break;

                                        case "-gif":
                                        case "-png":

                                            // Dropping the dash gives the ImageIO format name,
                                            // "gif" or "png", which is used both as the output
                                            // extension and as the writer name.
                                            _desExt = _desExt.substring(1);

                                            // Three positional names follow the options: the
                                            // source, the palette and the destination. Each one is
                                            // passed through getFileNameWithoutExtension and then
                                            // gets a forced extension. The palette is therefore
                                            // always looked up as .act, whatever was typed.
                                            _srcFileName = getFileNameWithoutExtension(args[cp++]) + "." + _srcExt;
                                            _palFileName = getFileNameWithoutExtension(args[cp++]) + ".act";
                                            _desFileName = getFileNameWithoutExtension(args[cp++]) + "." + _desExt;

                                            int _nColors, _nReducedColors, _i, _srcImageW, _srcImageH, _srcImageSize, _rgb;
                                            int _srcPal_rgb_int[];
                                            int _srcImageRGB[];
                                            int _desImageIndexed[];
                                            int __srcPal_rgb_int[];
                                            double mix;

                                            byte _srcPal_r[], _srcPal_g[], _srcPal_b[];

                                            System.out.println("\nConverting " + _srcFileName
                                                    + " with " + _palFileName + " palette to " + _desFileName
                                                    + " ...");

                                            // NC_Method is reset to the default before the options
                                            // are read, so only options on this command line
                                            // affect it.
                                            NC_Method = DEFAULT_NC_Method;
                                            int ditherMethod = DEFAULT_ditherMethod;
                                            double ditherPercent = DEFAULT_ditherPercent;
                                            boolean getDitherPercent;

                                            // Every argument after the three names is treated as
                                            // an option and applied in order, so a later -dd
                                            // overrides an earlier -do. A prefix that matches no
                                            // case below is ignored without a message.
                                            for (; args.length > cp; cp++) {

                                                getDitherPercent = false;

                                                // Only the first three characters select the option,
                                                // and the rest is its number. For example "-dd0.35"
                                                // picks diffusion with 0.35, and "-cm0.25" picks the
                                                // mix with 0.25. An argument shorter than three
                                                // characters throws into the outer catch.
                                                switch (args[cp].substring(0, 3).toLowerCase()) {

                                                    case "-ce":
                                                        NC_Method = NEAR_COLOR_FAST;
                                                        break;

                                                    case "-cc":
                                                        NC_Method = NEAR_COLOR_CIEDE2000;
                                                        break;

                                                    case "-cm":

                                                        NC_Method = NEAR_COLOR_FAST_MIX_CIEDE2000;

                                                        try {
                                                            // No range check is made. Any parsable double,
                                                            // including values outside 0 to 1, is passed on to
                                                            // setCIEDE_prop.
                                                            mix = Double.valueOf(args[cp].substring(3));
                                                        } catch (Exception e) {
                                                            mix = DEFAULT_colorMixturePercent;
                                                            System.out.println("WARNING! Invalid color mixture ratio, applying " + (mix * 100) + "% ...");
                                                        }

                                                        // The percentages printed later come from
                                                        // NC_CIEDE_prop, not from mix, so they show whatever
                                                        // setCIEDE_prop left there.
                                                        setCIEDE_prop(mix);

                                                        break;

                                                    case "-dn":
                                                        ditherMethod = NO_DITHER;
                                                        break;

                                                    case "-dd":
                                                        ditherMethod = DIFFUSION_DITHER;
                                                        getDitherPercent = true;
                                                        break;

                                                    case "-do":
                                                        ditherMethod = ORDERED_DITHER;
                                                        getDitherPercent = true;
                                                        break;
                                                }

                                                // Only -dd and -do read a strength. -dn keeps the
                                                // previous ditherPercent, which is then unused
                                                // because no dithering runs.
                                                if (getDitherPercent) {
                                                    try {
                                                        ditherPercent = Double.valueOf(args[cp].substring(3));
                                                    } catch (Exception e) {
                                                        ditherPercent = DEFAULT_ditherPercent;
                                                        System.out.println("WARNING! Invalid dithering ratio, applying " + (ditherPercent * 100) + "% ...");
                                                    }
                                                }

                                            }

                                            // The palette file is read whole and closed before any
                                            // image work. Every 3 bytes form one RGB entry, so a
                                            // 768-byte file gives 256 colours; any leftover bytes
                                            // are dropped by the integer division.
                                            VFile _palF = new VFile(_palFileName, VFile.SRC);
                                            _srcPal = _palF.getRawBytes();
                                            _palF.close();
                                            _nColors = _srcPal.length / 3;

                                            _srcPal_r = new byte[_nColors];
                                            _srcPal_g = new byte[_nColors];
                                            _srcPal_b = new byte[_nColors];
                                            _srcPal_rgb_int = new int[_nColors];

                                            // The interleaved R, G, B bytes are split into three
                                            // parallel arrays, which later feed both getRGBInt and
                                            // IndexColorModel.
                                            for (_i = 0; _i < _nColors; _i++) {

                                                _srcPal_r[_i] = _srcPal[_i * 3];
                                                _srcPal_g[_i] = _srcPal[(_i * 3) + 1];
                                                _srcPal_b[_i] = _srcPal[(_i * 3) + 2];

                                            }

                                            // Exactly 256 entries are scanned whatever _nColors
                                            // is. A palette with fewer than 256 entries makes the
                                            // loop throw, and entries past 256 are ignored.
                                            _nReducedColors = 0;

                                            for (_i = 0; _i < N_PALETTE_COLORS; _i++) {

                                                _rgb = getRGBInt(_srcPal_r[_i], _srcPal_g[_i], _srcPal_b[_i]);
                                                // An entry is kept if it is the first one, or if its
                                                // colour differs from the first kept colour; only
                                                // repeats of entry 0's colour are dropped. For
                                                // example black, red, black, black, blue reduces to
                                                // black, red, blue, giving 3 colours.
                                                if (_nReducedColors == 0 || _rgb != _srcPal_rgb_int[0]) {

                                                    // Compaction happens in place. The write index never
                                                    // exceeds the read index, so no unread entry is
                                                    // overwritten. Entries past _nReducedColors keep
                                                    // stale values, which the colour model later
                                                    // ignores.
                                                    _srcPal_r[_nReducedColors] = _srcPal_r[_i];
                                                    _srcPal_g[_nReducedColors] = _srcPal_g[_i];
                                                    _srcPal_b[_nReducedColors] = _srcPal_b[_i];
                                                    _srcPal_rgb_int[_nReducedColors++] = _rgb;

                                                }

                                            }

                                            // The packed colours are copied into an array of
                                            // exactly _nReducedColors entries, so the conversion
                                            // routines see only the reduced palette.
                                            __srcPal_rgb_int = new int[_nReducedColors];
                                            System.arraycopy(_srcPal_rgb_int, 0, __srcPal_rgb_int, 0, _nReducedColors);
                                            _srcPal_rgb_int = __srcPal_rgb_int;


                                            System.out.println("Loading " + _srcFileName + " ...");

                                            // ImageIO.read returns null when no installed reader
                                            // handles the file, and the getWidth call then throws
                                            // into the outer catch.
                                            BufferedImage _srcImage = ImageIO.read(new File(_srcFileName));

                                            System.out.println("Number of colors = " + _nReducedColors);

                                            _srcImageW = _srcImage.getWidth();
                                            _srcImageH = _srcImage.getHeight();

                                            // Worked size: a 320 x 200 source gives 64000 entries
                                            // in both the RGB array and the index array.
                                            _srcImageSize = _srcImageW * _srcImageH;

                                            _srcImageRGB = new int[_srcImageSize];
                                            _desImageIndexed = new int[_srcImageSize];

                                            // getRGB fills the array row by row, with a scan
                                            // length equal to the width, so pixel (x, y) sits at y
                                            // * width + x. The index array must use the same
                                            // layout.
                                            _srcImage.getRGB(0, 0, _srcImageW, _srcImageH, _srcImageRGB, 0, _srcImageW);

                                            // This switch only prints the selected method; the
                                            // conversion routines below are not passed NC_Method
                                            // as an argument.
                                            switch (NC_Method) {

                                                case NEAR_COLOR_FAST:
                                                    System.out.println("Euclidean color difference");
                                                    break;

                                                case NEAR_COLOR_CIEDE2000:

                                                    System.out.println("CIEDE2000 color difference");
                                                    break;

                                                case NEAR_COLOR_FAST_MIX_CIEDE2000:

                                                    System.out.println("Euclidean " + ((1.0d - NC_CIEDE_prop) * 100.0d) + "% mix CIEDE2000 " + (NC_CIEDE_prop * 100.0d) + "% color difference");
                                                    break;
                                            }

                                            // Each routine fills _desImageIndexed with positions
                                            // into _srcPal_rgb_int, one per pixel. Those positions
                                            // map directly onto the reduced R, G and B arrays used
                                            // for the colour model.
                                            switch (ditherMethod) {

                                                case NO_DITHER:

                                                    System.out.println("No dither");

                                                    RGBToIndexed(_srcImageRGB, _desImageIndexed, _srcPal_rgb_int);
                                                    break;

                                                case DIFFUSION_DITHER:

                                                    System.out.println("Diffusion dither " + (ditherPercent * 100) + "%");

                                                    // Width and height are passed so the diffusion
                                                    // matrix can address neighbouring pixels in the flat
                                                    // row-major arrays; ditherPercent scales the
                                                    // dithering strength.
                                                    diffusionRGBToIndexed(_srcImageRGB, _desImageIndexed, _srcPal_rgb_int, _srcImageW, _srcImageH, FloydSteinberg_dm, ditherPercent);
                                                    break;

                                                case ORDERED_DITHER:

                                                    System.out.println("Ordered dither " + (ditherPercent * 100) + "%");

                                                    // The same call shape is used with the 8x8 ordered
                                                    // matrix in place of the diffusion matrix.
                                                    patternRGBToIndexed(_srcImageRGB, _desImageIndexed, _srcPal_rgb_int, _srcImageW, _srcImageH, Ordered_8x8, ditherPercent);
                                                    break;
                                            }

                                            System.out.println("Completed 100%");

                                            System.out.println("Saving " + _desFileName + " ...");

                                            // The colour model uses 8-bit indices and only the
                                            // first _nReducedColors entries of the compacted
                                            // arrays. Every index produced above must therefore be
                                            // below that count.
                                            BufferedImage bim = new BufferedImage(_srcImageW, _srcImageH, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, _nReducedColors, _srcPal_r, _srcPal_g, _srcPal_b));

                                            WritableRaster wr = bim.getRaster();
                                            // setPixels takes one sample per pixel from the int
                                            // array, in the same row-major order that getRGB
                                            // produced.
                                            wr.setPixels(0, 0, _srcImageW, _srcImageH, _desImageIndexed);

                                            File _desFile = new File(_desFileName);
                                            // The format name is the dash-less option, "gif" or
                                            // "png", which matches the extension already put on
                                            // _desFileName.
                                            ImageIO.write(bim, _desExt, _desFile);

                                            outputMsg = "Finished!";

                                            break;
                                    }

                                    // Only the seven layout options get this far with a type. The
                                    // mode comes next, then an optional "-off", then file names
                                    // whose count depends on type and mode.
                                    if (_type >= 0) {

                                        int _mode = -1;

                                        // Fall-through: each label adds one to the mode index (-m0 = 0 ... -mb1 = 5)
                                        switch ((args[cp++]).toLowerCase()) {

                                            // A mode string that matches no label leaves _mode at
                                            // -1. The check after this switch reports that as an
                                            // invalid output mode.
                                            case "-mb1":
                                                _mode++;
                                            case "-mb0":
                                                _mode++;
                                            case "-mr":
                                                _mode++;
                                            case "-m2":
                                                _mode++;
                                            case "-m1":
                                                _mode++;
                                            case "-m0":
                                                _mode++;

                                                // -pph output only accepts -mr, -mb0 and -mb1. This
                                                // break leaves the mode switch.
                                                if (_type == cfg.TYPE_PPH && _mode < cfg.MODE_R) {
                                                    // _mode is at least 0 here, so this message is not
                                                    // replaced by the invalid-mode check after the
                                                    // switch.
                                                    outputMsg = "ERROR! Invalid output type/mode combination!";
                                                    break;
                                                } else {

                                                    // cfg gets the source format without its dash, for
                                                    // example "png", together with the mode index and
                                                    // the layout type.
                                                    cfg _mcfg = new cfg(_mode, _type, _srcExt);

                                                    // An optional "-off" is followed by its number as a
                                                    // separate argument. There must be at least one
                                                    // argument after the mode, and a non-integer value
                                                    // throws into the outer catch.
                                                    switch (args[cp].toLowerCase()) {

                                                        case "-off":

                                                            cp++;
                                                            // Integer.parseInt accepts any int here; no masking
                                                            // is applied, unlike the raw offset.
                                                            _mcfg.param1 = Integer.parseInt(args[cp]);
                                                            cp++;

                                                            break;
                                                    }

                                                    // Only the three PPH modes can reach this switch,
                                                    // because lower modes were rejected above.
                                                    if (_type == cfg.TYPE_PPH) {

                                                        switch (_mode) {

                                                            case cfg.MODE_R:

                                                                // -mr needs exactly a source and a
                                                                // destination after the options.
                                                                if (args.length == cp + 2) {

                                                                    // After the source is consumed, args[cp] is the last
                                                                    // argument, which is the .pph destination.
                                                                    _mcfg.setFileNames(new String[]{args[cp++]});
                                                                    // The ImageConverter constructor is handed the cfg,
                                                                    // and its errors flag decides whether savePPH runs.
                                                                    // A failed conversion writes nothing, and no message
                                                                    // is set.
                                                                    ImageConverter _ic = new ImageConverter(_mcfg);
                                                                    if (!_ic.errors) {
                                                                        _mcfg.savePPH(args[cp], false);
                                                                    }

                                                                } else {
                                                                    outputMsg = "ERROR! Invalid arguments! : " + args.length;
                                                                }

                                                                break;

                                                            // Unlike -mr, this mode takes one palette file
                                                            // alongside the single source image.
                                                            case cfg.MODE_B0:

                                                                // -mb0 needs a source, a palette and a
                                                                // destination.
                                                                if (args.length == cp + 3) {

                                                                    // Source and palette are read in that order, which
                                                                    // leaves cp on the destination for savePPH.
                                                                    _mcfg.setFileNames(new String[]{args[cp++]});
                                                                    _mcfg.setPalettes(new String[]{args[cp++]});

                                                                    ImageConverter _ic = new ImageConverter(_mcfg);
                                                                    if (!_ic.errors) {
                                                                        _mcfg.savePPH(args[cp], false);
                                                                    }
                                                                } else {
                                                                    outputMsg = "ERROR! Invalid arguments! : " + args.length;
                                                                }

                                                                break;

                                                            case cfg.MODE_B1:

                                                                // At least one source, one palette and a destination
                                                                // must follow. Extra arguments are allowed and are
                                                                // split evenly below.
                                                                if (args.length >= cp + 3) {

                                                                    // All remaining arguments except the last are split
                                                                    // into equal halves of sources and palettes. For
                                                                    // example, 2 sources + 2 palettes + 1 destination
                                                                    // gives (5 - 1) / 2 = 2. With an odd leftover, such
                                                                    // as 4 remaining, _nFiles is 1 and the final
                                                                    // argument is left unread.
                                                                    int _nFiles = (args.length - cp - 1) / 2;

                                                                    String[] _files = new String[_nFiles];

                                                                    // Sources come first and palettes second, in
                                                                    // matching order. The first source pairs with the
                                                                    // first palette, and so on.
                                                                    System.arraycopy(args, cp, _files, 0, _nFiles);
                                                                    cp += _nFiles;

                                                                    _mcfg.setFileNames(_files);

                                                                    System.arraycopy(args, cp, _files, 0, _nFiles);
                                                                    cp += _nFiles;

                                                                    _mcfg.setPalettes(_files);

                                                                    ImageConverter _ic = new ImageConverter(_mcfg);
                                                                    if (!_ic.errors) {
                                                                        // After both copies, args[cp] is the argument right
                                                                        // after the last palette. The second flag is true
                                                                        // only when more than one image is composed.
                                                                        _mcfg.savePPH(args[cp], _nFiles > 1);
                                                                    }

                                                                } else {
                                                                    outputMsg = "ERROR! Invalid arguments! : " + args.length;
                                                                }

                                                                break;
                                                        }
                                                    } else {

                                                        // The other layouts take every remaining argument as
                                                        // a source file name, for example "-i -png -s -m0
                                                        // a.png b.png" gives [a.png, b.png]. The converter's
                                                        // errors flag is not checked, no .pph is saved, and
                                                        // outputMsg stays empty.
                                                        String[] _files = new String[args.length - cp];

                                                        System.arraycopy(args, cp, _files, 0, _files.length);
                                                        _mcfg.setFileNames(_files);

                                                        new ImageConverter(_mcfg);

                                                    }
                                                }

                                                // Ends the mode switch after the fall-through chain,
                                                // so the combination check and cfg route run once
                                                // for any valid mode.
                                                break;
                                        }

                                        // Reached both after a successful cfg route and when no
                                        // label matched; only the unmatched case still holds -1.
                                        if (_mode < 0) {
                                            outputMsg = "ERROR! Invalid output mode!";
                                        }

                                    } else if (outputMsg.equals("")) {
                                        // Reached only when no layout matched and no branch set a
                                        // message. The -raw and -gif/-png routes always set their
                                        // own message before arriving here.
                                        outputMsg = "ERROR! Invalid output type!";
                                    }

                                    break;

                                default:
                                    // Shows the source option as typed in lowercase, dash
                                    // included, since the dash is stripped only for accepted
                                    // formats.
                                    outputMsg = "ERROR! Invalid fileformat!: " + _srcExt;
                                    break;
                            }

                        } else {
                            // The count shown is the full argument count, including -i.
                            outputMsg = "ERROR! Invalid arguments! : " + args.length;
                        }

                        break;

                    default:
                        // Lists the three commands accepted as the first argument.
                        outputMsg = "ERROR! First argument should be -c, -p or -i !";
                        break;
                }

                // One message is printed per run. Paths that never set one, such as a successful
                // -c listing, a PPH save, or the other cfg layouts, print an empty line.
                System.out.println(outputMsg);

            } else {

                // The usage text documents the argument positions that the code above reads by
                // index. The order shown here must stay in step with the cp reads.
                System.out.println("\n\nPerfect Pix Converter v1.03");
                System.out.println("---------------------------");
                System.out.println("\n> Show files in a dsk (CAT):");
                System.out.println("\n    java -jar ppc.jar -c <file.dsk>");
                System.out.println("\n> Extract an ACT/PAL/GPL palette from a .pct file in a dsk:");
                System.out.println("\n    java -jar ppc.jar -p <file.dsk\\file.pct> <file.act/pal/gpl>");
                System.out.println("\n> Convert image:");
                System.out.println("\n    java -jar ppc.jar -i -<src_format> -<des_format> (params...)");
                System.out.println("\n    Usage examples:");
                System.out.println("\n    * Convert a PC image to ACT palette with default params:");
                System.out.println("\n        java -jar ppc.jar -i -<gif/png/jpg/bmp> -<gif/png> <src_file> <act_file> <des_file>");
                System.out.println("\n    * Convert a PC image to ACT palette with Euclidean 50% mixed with CIEDE 2000 color difference and 30% of diffusion dither:");
                System.out.println("\n        java -jar ppc.jar -i -<gif/png/jpg/bmp> -<gif/png> <src_file> <act_file> <des_file> -cm0.5 -dd0.3");
                System.out.println("\n        - Color difference methods:");
                System.out.println("\n          -ce = Euclidean");
                System.out.println("          -cc = CIEDE 2000");
                System.out.println("          -cm<x.xx> = CIEDE 2000 mixed Euclidean");
                System.out.println("\n        - Dithering methods:");
                System.out.println("\n          -dn = No dither");
                System.out.println("          -dd<x.xx> = Diffusion");
                System.out.println("          -do<x.xx> = Ordered");
                System.out.println("\n    * Convert a PC image to CPC in pph format and mode R:");
                System.out.println("\n        java -jar ppc.jar -i -<gif/png> -pph -mr <src_file> <file.dsk\\des_file>");
                System.out.println("\n    * Convert a PC image to CPC in pph format and mode B0 or B1:");
                System.out.println("\n        java -jar ppc.jar -i -<gif/png> -pph -<mb0/mb1> <src_file> <act/pal_file> <file.dsk\\des_file>");
                System.out.println("\n    * Compose a CPC pph image in mode B1 with multiples palettes from multiples PC images (one below the other):");
                System.out.println("\n        java -jar ppc.jar -i -<gif/png> -pph -mb1 <src_file1> <src_file2> ... <act/pal_file1> <act/pal_file2> ... <file.dsk\\des_file>");
                System.out.println("\n    * Convert a PPH image to RAW in standar screen format:");
                System.out.println("\n        java -jar ppc.jar -i -pph -raw -s <file.dsk\\src_file> <des_file>");
                System.out.println("\n    * Convert a PPH image to RAW in overscan screen format and an offset of 16 bytes:");
                System.out.println("\n        java -jar ppc.jar -i -pph -raw -f -off16 <file.dsk\\src_file> <des_file>");
                System.out.println("\n        - Raw modes:");
                System.out.println("\n          -s = Standar CPC screen (for screens of 16kb or less per frame)");
                System.out.println("          -f = fragments (each fragment up to 2048 bytes is saved separately to optimize memory usage)");
                System.out.println("\n        - Options:");
                // This joined "-off<x>" form belongs to the -raw route. The cfg route instead
                // expects "-off" followed by the number as its own argument.
                System.out.println("\n          -off<x> = fragments offset in video memory");
                
            }

        } catch (Exception e) {
            // Only the exception's toString is printed, with no stack trace, and main then returns
            // normally.
            System.out.println(e);
        }

    }
}
