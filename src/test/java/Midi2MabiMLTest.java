/*
 * Builds small MIDI sequences in memory with javax.sound.midi, saves them to a temporary folder
 * and checks the converter's text output and the NoteSet arrays that analyzeTrack returns per
 * track and channel. note and event add ShortMessage events to a track, write saves the sequence
 * as a MIDI file, and toMML calls the private conversion method by reflection. Every test gets a
 * fresh TemporaryFolder, so the fixed file names never clash between tests.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Midi2MabiMLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Channels are zero-based here, so channel 0 appears as "Channel: 1" in the converted text.
	 */
	private static void event(Track track, int cmd, int ch, int data1, int data2, long tick) throws Exception {
		track.add(new MidiEvent(new ShortMessage(cmd, ch, data1, data2), tick));
	}

	/**
	 * Velocity 100 opens the note and a NOTE_OFF closes it; ticks count in the sequence's
	 * resolution, 480 per quarter note in every test.
	 */
	private static void note(Track track, int ch, int noteNo, long start, long stop) throws Exception {
		event(track, ShortMessage.NOTE_ON, ch, noteNo, 100, start);
		event(track, ShortMessage.NOTE_OFF, ch, noteNo, 0, stop);
	}

	private File write(Sequence seq) throws Exception {
		File file = tmp.newFile("song.mid");
		// A type 0 file holds only one track, so any sequence with more than one track must be
		// written as type 1.
		MidiSystem.write(seq, seq.getTracks().length > 1 ? 1 : 0, file);
		return file;
	}

	/** 変換ボタンが呼ぶ private static toMML(String, String) を呼び出します。 */
	private static void toMML(String in, String out) throws Exception {
		// The method is private, so setAccessible is required, and invoke takes null as the target
		// because it is static.
		Method m = Midi2MabiML.class.getDeclaredMethod("toMML", String.class, String.class);
		m.setAccessible(true);
		try {
			m.invoke(null, in, out);
		} catch (InvocationTargetException e) {
			// Unwrapping the cause lets tests catch FileNotFoundException or
			// InvalidMidiDataException directly.
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void convertWritesEveryTrackAndChannel() throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track t1 = seq.createTrack();
		note(t1, 0, 60, 0, 480);
		note(t1, 0, 64, 480, 960);
		note(t1, 0, 67, 960, 1440);
		note(t1, 0, 72, 1440, 1920);
		// The B starts 480 ticks after the previous note ends, which gives R4; 240 ticks of sound
		// give B8; and the gap up to 2880 gives R8.
		note(t1, 0, 71, 2400, 2640);
		// These three notes share start and end, so they become one chord, {C2E2G2}, of 960 ticks.
		note(t1, 0, 60, 2880, 3840);
		note(t1, 0, 64, 2880, 3840);
		note(t1, 0, 67, 2880, 3840);
		// 720 ticks is a dotted quarter, C., and the 240-tick gap up to 4800 becomes R8.
		note(t1, 0, 48, 3840, 4560);
		// 2400 ticks = 1920 + 480, so the note is written D1 tied to a D whose quarter length
		// matches L4 and is left out.
		note(t1, 0, 62, 4800, 7200);
		Track t2 = seq.createTrack();
		event(t2, ShortMessage.NOTE_ON, 1, 36, 100, 0);
		// A NOTE_ON with velocity 0 ends note 36, giving C2; with G2 the track's default length
		// becomes L2.
		event(t2, ShortMessage.NOTE_ON, 1, 36, 0, 960);
		note(t2, 1, 43, 960, 1920);
		File out = new File(tmp.getRoot(), "song.txt");

		toMML(write(seq).getPath(), out.getPath());

		// Rows 0 to 4 are the notice, a gap, the track header, the channel header and the MML; the
		// second track's block starts at row 7.
		List<String> lines = Files.readAllLines(out.toPath(), Charset.defaultCharset());
		assertEquals("★注意★", lines.get(0));
		assertEquals("Track: 1", lines.get(2));
		assertEquals("Channel: 1", lines.get(3));
		assertEquals("O5L4CEG>CR4<B8R8{C2E2G2}<C.R8>D1&D", lines.get(4));
		assertEquals("Track: 2", lines.get(7));
		assertEquals("Channel: 2", lines.get(8));
		assertEquals("O3L2CG", lines.get(9));
	}

	@Test
	public void convertErrorsWriteNothing() throws Exception {
		File out = new File(tmp.getRoot(), "out.txt");
		try {
			toMML(new File(tmp.getRoot(), "missing.mid").getPath(), out.getPath());
			fail();
		} catch (FileNotFoundException expected) {
		}
		File notMidi = tmp.newFile("text.mid");
		Files.write(notMidi.toPath(), "not a midi file".getBytes("UTF-8"));
		try {
			toMML(notMidi.getPath(), out.getPath());
			fail();
		} catch (InvalidMidiDataException expected) {
		}
		// Neither failed conversion may leave an output file behind.
		assertFalse(out.exists());
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		note(seq.createTrack(), 0, 60, 0, 480);
		try {
			toMML(write(seq).getPath(), new File(tmp.getRoot(), "no/such/dir/out.txt").getPath());
			fail();
		} catch (IOException expected) {
			// A missing output folder must raise an IOException that is not a
			// FileNotFoundException, so it can be told apart from a missing input.
			assertFalse(expected instanceof FileNotFoundException);
		}
	}

	@Test
	public void analyzeTrackSplitsTracksAndChannels() throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track t1 = seq.createTrack();
		note(t1, 0, 60, 0, 480);
		note(t1, 3, 62, 0, 480);
		Track t2 = seq.createTrack();
		note(t2, 9, 64, 0, 480);
		File file = write(seq);

		NoteSet[][] result = Midi2MabiML.analyzeTrack(file);

		// The one-argument form returns one row per track with 16 channels in each; the
		// two-argument form returns only the given track's channels.
		assertEquals(2, result.length);
		assertEquals(16, result[0].length);
		assertEquals("O5L4C", result[0][0].toMML());
		assertEquals("O5L4D", result[0][3].toMML());
		assertTrue(result[0][9].isEmpty());
		assertEquals("O5L4E", Midi2MabiML.analyzeTrack(file, 1)[9].toMML());
		assertTrue(Midi2MabiML.analyzeTrack(file, 1)[0].isEmpty());
	}

	@Test
	public void allNotesOffEndsHeldNotesInTheirOwnChannel() throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track track = seq.createTrack();
		note(track, 0, 60, 0, 480);
		event(track, ShortMessage.NOTE_ON, 0, 62, 100, 480);
		event(track, ShortMessage.NOTE_ON, 1, 67, 100, 480);
		// Controller 123 on channel 0 closes D, held since 480 without a note-off; the G on
		// channel 1 is still expected as R4G.
		event(track, ShortMessage.CONTROL_CHANGE, 0, 123, 0, 960);

		NoteSet[] result = Midi2MabiML.analyzeTrack(write(seq), 0);

		assertEquals("O5L4CD", result[0].toMML());
		assertEquals("O5L4R4G", result[1].toMML());
	}
}
