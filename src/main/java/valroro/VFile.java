package valroro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Gives access to a file either on the host file system or inside a .dsk image, which is reached
 * through a temporary copy and the cpcxfs.exe tool.
 */
public class VFile extends BaseLib {

	// -------------------------- constants --------------------------

	static final boolean DEBUG = true;
	static final String FILE_TEMP1 = "temp1.bin";
	static final String FILE_TEMP2 = "temp2.bin";

	// Tipo de acceso: CAT (catálogo), SRC (fichero de entrada), DES (fichero de salida)
	static final int CAT = 0, SRC = 1, DES = 2;

	public static final int AMSDOS_HEADER_SIZE = 128;

	// ----------------------- instance vars -----------------------

	boolean ready, inDsk, removeTempFileOnClose;
	String mPath, mDskPath, mFilenameInDSK;
	File mFile, mDskFile;
	byte[] data;

	// --------------------- constructor/init ---------------------

	// _type: [CAT], [SRC], [DES]
	public VFile(String _path, int _type) {
		try {
			ready = false;
			removeTempFileOnClose = false;

			// The path is lowercased first, so ".dsk" is found in any case, and the name inside
			// the image is lowercased too.
			mPath = _path.toLowerCase();

			// Is file inside a DSK?
			int _i = mPath.indexOf(".dsk");
			inDsk = (_i >= 0);
			if (inDsk) {
				// For "pics.dsk/logo.scr" this gives "pics.dsk", and the name in the image is
				// "logo.scr", skipping the one separator character after ".dsk".
				mDskPath = mPath.substring(0, _i + 4);
System.out.println("mDskPath = " + mDskPath);
				if (_type != CAT) {
					mFilenameInDSK = mPath.substring(_i + 5);
System.out.println("mFilenameInDSK = " + mFilenameInDSK);
				}

				mDskFile = new File(mDskPath);
				if (!mDskFile.exists()) {
System.out.println("mDskPath no exists!");
					if (_type != DES) {
						System.out.println("Source file not found!");
						return;
					}
					// Only a destination may create a missing disk image, so writing to a new .dsk
					// works.
					exec(Arrays.asList("cpcxfs.exe", "-nd", mDskPath), true);
				}

				// Every DSK access uses this same temp file, so a source reads it fully in this
				// constructor before another DSK-backed VFile is created.
				mPath = FILE_TEMP1;
				removeTempFileOnClose = true;

				// The extracted copy keeps its AMSDOS header, which getRawBytes strips.
				if (_type == SRC) exec(Arrays.asList("cpcxfs.exe", mDskPath, "-b", "-f", "-g", mFilenameInDSK, mPath), true);
			}

			mFile = new File(mPath);
			// Catalog and destination are ready even if the file does not exist yet; a source must
			// exist.
			ready = (_type == CAT) || (_type == DES) || mFile.exists();
			if (ready && _type == SRC) {
				data = new byte[(int)mFile.length()];
				FileInputStream _fis = new FileInputStream(mFile);
				DataInputStream _dis = new DataInputStream(_fis);
				_dis.readFully(data);
				_dis.close();
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			ready = false;
		}
	}

	// Datos del fichero, sin la cabecera AMSDOS si viene de un .dsk
	public byte[] getRawBytes() throws Exception {
		// Only valid on a ready SRC instance, since data is only loaded there; a source that could
		// not be read throws with its name, and DSK data shorter than 128 bytes throws here.
		if (!ready) throw new FileNotFoundException(inDsk ? mFilenameInDSK : mPath);
		if (inDsk) {
			byte[] _data = new byte[data.length - AMSDOS_HEADER_SIZE];
			System.arraycopy(data, AMSDOS_HEADER_SIZE, _data, 0, _data.length);
			return _data;
		}
		return data;
	}

	// --------------------------- copy ---------------------------

	// Guarda una parte del contenido de otro fichero (sin cabecera AMSDOS si está en un .dsk)
	public boolean save(VFile _src, int _off, int _len) {
		try {
			byte[] _data = _src.getRawBytes();
			return saveData(_data, _off, _len);
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return false;
	}

	// Guarda el contenido de un array de bytes dentro de un fichero .dsk o fuera
	public boolean saveData(byte[] _data, int _off, int _len) {
		try {
System.out.println("Saving data...");
			// Order matters: write the plain bytes, have addhead.exe add a header into temp2, then
			// put that into the image.
			FileOutputStream _fos = new FileOutputStream(mFile);
			DataOutputStream _dos = new DataOutputStream(_fos);
			_dos.write(_data, _off, _len);
			_dos.flush();
			_dos.close();
			if (inDsk) {
				exec(Arrays.asList("addhead.exe", "-a", mPath, FILE_TEMP2), true);
				exec(Arrays.asList("cpcxfs.exe", mDskPath, "-b", "-f", "-p", FILE_TEMP2, mFilenameInDSK), true);
				(new File(FILE_TEMP2)).delete();
			}
			return true;
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	public boolean copy(VFile _src) {
		try {
			byte[] _data = _src.getRawBytes();
			return saveData(_data, 0, _data.length);
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}

	// Método auxiliar de cierre: borra el fichero temporal creado al acceder a un .dsk
	public void close() {
		// Only the temp copy is deleted; a plain host file is never removed.
		if (removeTempFileOnClose && mFile != null) mFile.delete();
	}

	public void cat() {
		if (ready) {
			if (inDsk) { // DSK
				// Only disk images are listed; a plain path prints nothing.
				exec(Arrays.asList("cpcxfs.exe", mDskPath, "-d"), true);
			}
		}
	}
}
