/*
 * Checks that the filter accepts .mid and .rmi names in any letter case, and also folders, and
 * rejects other extensions and names without one.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MidiFileFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptsOnlyMidiFilesAndFolders() {
		MidiFileFilter filter = new MidiFileFilter();
		// These files are never created, so acceptance must come from the name alone.
		assertTrue(filter.accept(new File(tmp.getRoot(), "song.mid")));
		assertTrue(filter.accept(new File(tmp.getRoot(), "SONG.RMI")));
		assertTrue(filter.accept(tmp.getRoot()));
		assertFalse(filter.accept(new File(tmp.getRoot(), "song.txt")));
		assertFalse(filter.accept(new File(tmp.getRoot(), "song")));
	}
}
