package valroro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** Jobs with files inside a .dsk image, through the stand-ins in stubs/. */
public class DiskTest extends Fixtures {

	/** A file's bytes inside a disk, read as the program reads a source. */
	static byte[] inDisk(String _path) throws Exception {
		VFile _f = new VFile(_path, VFile.SRC);
		byte[] _data = _f.getRawBytes();
		_f.close();
		return _data;
	}

	@Test(timeout = 60000)
	public void catalogueListsAFileWrittenIntoANewDisk() throws Exception {
		write("pic.pct", pct(table(CPC)));
		assertTrue(run("-p", "pic.pct", "new.dsk/colours.act").contains("ACT file generated!"));
		assertArrayEquals(table(CPC), inDisk("new.dsk/colours.act"));
		assertTrue(run("-c", "new.dsk").contains("colours.act"));
		// A tool's output is read while it runs, so more than a pipe holds does not stop it.
		assertTrue(BaseLib.exec(Arrays.asList("seq", "200000"), false));
	}

	@Test
	public void interlacedImageRoundTripThroughADisk() throws Exception {
		png("mr.png", 320, 200, CPC, JobsTest.FR);
		run("-i", "-png", "-pph", "-mr", "mr.png", "mr");
		run("-i", "-pph", "-raw", "-s", "mr.pph", "host");

		run("-i", "-png", "-pph", "-mr", "mr.png", "pics.dsk/pic");
		assertTrue(run("-i", "-pph", "-raw", "-s", "pics.dsk/pic.pph", "pics.dsk/raw").contains("Finished!"));
		assertArrayEquals(read("host.rwe"), inDisk("pics.dsk/raw.rwe"));
		assertArrayEquals(read("host.rwo"), inDisk("pics.dsk/raw.rwo"));
	}

	@Test
	public void gplFromADiskListsTheColoursOfItsAct() throws Exception {
		byte[] _pct = pct(table(CPC));
		new VFile("pics.dsk/pic.pct", VFile.DES).saveData(_pct, 0, _pct.length);

		run("-p", "pics.dsk/pic.pct", "pic.act");
		run("-p", "pics.dsk/pic.pct", "pic.gpl");
		JobsTest.assertGpl(read("pic.act"), Files.readAllLines(Paths.get("pic.gpl")));
	}
}
