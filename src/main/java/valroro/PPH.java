/*
 * Parses a header of mode, size and palettes, then cuts a frame of packed pixel bytes into pieces
 * laid out as eight 2048-byte blocks of a 16384-byte bank. The constructor sets widthBytes and
 * frameSize, which getRAW and getOrderedFrame rely on. getRAW chooses the piece count, fills the
 * shared orderedFrame through getOrderedFrame, and copies each piece out of it.
 */
package valroro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class PPH {

	public static final int PPH_MODE_R = 3;
	public static final int PPH_MODE_B0 = 4;
	public static final int PPH_MODE_B1 = 5;

	public int mode;
	public int width;
	public int height;

	public int widthBytes;
	public int frameSize;
	public int nPalettes;

	public byte[] palettes;


	/**
	 * Width and height are two-byte little-endian values. Modes 3 and 4 read a 16-byte first
	 * palette, others 4 bytes, and each later palette is one byte shorter, so three palettes in
	 * mode 3 take 16+15+15 bytes; a count of 0 throws at pals[0].
	 */
	public PPH(byte[] header) throws Exception{
		ByteArrayInputStream bai = new ByteArrayInputStream(header);
		DataInputStream dis = new DataInputStream(bai);


		mode = dis.readUnsignedByte();
		width = dis.readUnsignedByte() + dis.readUnsignedByte()*256;
		height = dis.readUnsignedByte() + dis.readUnsignedByte()*256;
		nPalettes = dis.readUnsignedByte();
		System.out.println("mode = "+mode);
		System.out.println("width = "+width);
		System.out.println("height = "+height);


		widthBytes = width/4;
		frameSize = widthBytes * height;

		int nColorsPerPal;
		switch(mode){
			case PPH_MODE_R:
			case PPH_MODE_B0:
				nColorsPerPal = 16;
				break;
			default:
				nColorsPerPal = 4;
				break;
		}

		byte[][] pals = new byte[nPalettes][];
		pals[0] = new byte[nColorsPerPal];
		dis.readFully(pals[0]);
		for(int i=1;i<nPalettes;i++){
			pals[i] = new byte[nColorsPerPal-1];
			dis.readFully(pals[i]);
		}

		dis.close();

	}

	/**
	 * True when the frame would run past one 16384-byte bank with each of its eight 2048-byte
	 * blocks starting at offset.
	 */
	public boolean twoBanks(int offset){
		return ((offset*8)+frameSize>16384);
	}
	/**
	 * Returns null when a frame that fits one bank would cross it at this offset, or when the part
	 * past the first bank needs over 2048 bytes per block. Frames over 16384 bytes give 9 pieces
	 * at offset 0, one full bank then eight blocks, or 16 blocks at a positive offset.
	 */
	public  byte[][] getRAW(boolean forceFragment, int offset, byte[] src){
		boolean overscan = (frameSize>16384);
		int nFrames;
		if(overscan){
			if(offset>0){
				nFrames = 16;
			}else{
				nFrames = 9;
			}
		}else if(twoBanks(offset)){
			return null;
		}else if(forceFragment){
			nFrames = 8;
		}else{
			nFrames = 1;
		}

		byte[][] des = new byte[nFrames][];
		int fsize, fbr, sbo;
		byte[] srcb;

		switch(nFrames){
			case 1:
				getOrderedFrame(src, 0, 2048);
				fsize = frameSize/8;
				des[0] = new byte[16384-2048+fsize];
				for(int f=0, pos=0;f<8;f++, pos+=2048){
					System.arraycopy(orderedFrame, pos, des[0], pos, fsize);
				}
				break;
			case 8:
				getOrderedFrame(src, 0, 2048);
				fsize = frameSize/8;
				for(int f=0, pos=0;f<8;f++, pos+=2048){
					des[f] = new byte[fsize];
					System.arraycopy(orderedFrame, pos, des[f], 0, fsize);
				}
				break;
			case 9:
				getOrderedFrame(src, 0, 2048);
				des[0] = new byte[16384];
				System.arraycopy(orderedFrame, 0, des[0], 0, 16384);

				// sbo covers the whole 8-line rows that fit the first bank: widthBytes 96 gives
				// 170 lines, 21 rows, sbo 16128, fbr 32.
				sbo = (((16384/widthBytes)/8)*8)*widthBytes;
				fbr = (16384-sbo)/8;
				srcb = new byte[src.length-sbo];
				System.arraycopy(src, sbo, srcb, 0, srcb.length);
				fsize = (srcb.length/8) - fbr;
				getOrderedFrame(srcb, fbr, fsize);
				for(int f=1, pos=0;f<9;f++, pos+=2048){
					des[f] = new byte[fsize];
					System.arraycopy(orderedFrame, pos, des[f], 0, fsize);
				}
				break;
			case 16:

				fsize = 2048-offset;
				getOrderedFrame(src, 0, fsize);
				for(int f=0, pos=0;f<8;f++, pos+=2048){
					des[f] = new byte[fsize];
					System.arraycopy(orderedFrame, pos, des[f], 0, fsize);
				}

				sbo = ((((16384-(offset*8))/widthBytes)/8)*8)*widthBytes;
				fbr = ((16384-sbo)/8) - offset;
				srcb = new byte[src.length-sbo];
				System.arraycopy(src, sbo, srcb, 0, srcb.length);
				fsize = (srcb.length/8) - fbr;
				if(fsize>2048){
					return null;
				}

				getOrderedFrame(srcb, fbr, fsize);
				for(int f=8, pos=0;f<16;f++, pos+=2048){
					des[f] = new byte[fsize];
					System.arraycopy(orderedFrame, pos, des[f], 0, fsize);
				}
				break;
		}
		return des;
	}

	/**
	 * Shared by every instance and overwritten by each getOrderedFrame call, so pieces are copied
	 * out before the next call.
	 */
	private static byte[] orderedFrame = new byte[2048*8];
	// Reorders the lines of src into eight 2048-byte blocks, one per line of each 8-line character row
	private byte[] getOrderedFrame(byte[] src, int srcPos, int flimit){
		int off = srcPos;
		int o_srcPos = srcPos, o_desPos = 0, fcopied = 0;
		// Block f takes source lines f, f+8, f+16 and on; when the next whole line would pass
		// flimit only its first part is copied. With widthBytes 80 and flimit 2048, 25 lines fill
		// 2000 bytes and 48 bytes of the next end the block.
		for(int desPos = o_desPos;desPos<16384 && srcPos<src.length;){
			int len = widthBytes;
			if(off == 0){
				System.arraycopy(src, srcPos, orderedFrame, desPos, len);
			}else{
				System.arraycopy(src, srcPos, orderedFrame, desPos, len-off);
				System.arraycopy(src, srcPos+(8*widthBytes)-off, orderedFrame, desPos+len-off, off);
			}
			fcopied += widthBytes;
			desPos += widthBytes;
			srcPos += (8*widthBytes);
			if(fcopied+widthBytes>flimit){
				len = Math.min(flimit-fcopied, src.length-srcPos);
				if(len>0){
					System.arraycopy(src, srcPos, orderedFrame, desPos, len);
				}
				o_desPos += 2048;
				desPos = o_desPos;
				o_srcPos += widthBytes;
				srcPos = o_srcPos;
				fcopied = 0;
			}
		}
		return orderedFrame;
	}



}
