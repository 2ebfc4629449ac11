/*
 * Builds NoteSets at 480 ticks per quarter from note, start and end triples and compares their MML
 * text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoteSetTest {

    private static NoteSet notes(int[]... notes) {
        NoteSet ns = new NoteSet(480);
        for (int[] n : notes) {
            ns.add(n[0], n[1], n[2]);
        }
        return ns;
    }

    @Test
    public void chordOnlyWhenStartAndLengthMatch() {
        assertEquals("O5L4{CE}", notes(new int[]{60, 0, 480}, new int[]{64, 0, 480}).toMML());
        // The same start with different lengths gives no braces; the expected text is exactly
        // O5L2E4.
        assertEquals("O5L2E4", notes(new int[]{60, 0, 960}, new int[]{64, 0, 480}).toMML());
    }

    @Test
    public void octaveStepsAndJump() {
        // A step of one octave is written as > or <, but 96 lies three octaves above 60, so O8 is
        // written instead.
        assertEquals("O5L4C>C<CO8C",
                notes(new int[]{60, 0, 480}, new int[]{72, 480, 960}, new int[]{60, 960, 1440}, new int[]{96, 1440, 1920}).toMML());
    }

    @Test
    public void gapShorterThanShortestRestIsClosed() {
        /* 1000 で終わるノートと 1020 から始まるノートの間の 20 tick は休符にせず前のノートを延ばす */
        assertEquals("O5L2C&C32D4", notes(new int[]{60, 0, 1000}, new int[]{62, 1020, 1500}).toMML());
    }

    @Test
    public void defaultLengthIsDroppedOnlyWhereItIsTheWholeLength() {
        // Three whole notes make L1 the default, and the last 120 ticks are a sixteenth, F16.
        assertEquals("O5L1CDEF16",
                notes(new int[]{60, 0, 1920}, new int[]{62, 1920, 3840}, new int[]{64, 3840, 5760}, new int[]{65, 5760, 5880}).toMML());
    }
}
