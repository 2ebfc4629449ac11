/*
 * Checks the static rest helper, note text at 480 ticks per quarter, and isDividable.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoteTest {

	@Test
	public void restMML() {
		// 160 is a third of 480 and 96 a fifth; 3120 = 1920 + 960 + 240, so it splits into R1R2R8.
		assertEquals("R12", Note.getRestMML(480, 160));
		assertEquals("R20", Note.getRestMML(480, 96));
		assertEquals("R1R2R8", Note.getRestMML(480, 3120));
	}

	@Test
	public void noteMML() {
		/* 全音符を超える分はタイでつなぎ、余りはそれを収める最も短い音価にする */
		assertEquals("C1&C1&C12", new Note(60, 0, 4000).getMML(480));
		/* ２分音符に満たず付点４分音符を超える余りは２分音符にする */
		assertEquals("C2", new Note(60, 0, 840).getMML(480));
		/* 音域外のノートはオクターブ単位で移す */
		assertEquals("F4", new Note(5, 0, 480).getMML(480));
	}

	@Test
	public void dividable() {
		// 720 ticks, a dotted quarter at 480, is expected to pass, while 490 is not.
		assertTrue(Note.isDividable(720, 480));
		assertFalse(Note.isDividable(490, 480));
	}
}
