/*
 * Collects notes in a growable array and renders them as an MML text string. add skips note number
 * 0 and grows the array through ensureCapacity. toMML copies the live notes, sorts them and closes
 * small gaps in adjustNotes. It then emits octave and length commands, rests, single notes and
 * brace-wrapped chords. Finally it strips any length suffix equal to the most common length, which
 * getModeLength picks. resolution is passed to every Note MML conversion, and tick is only ever
 * printed.
 */
import java.util.Arrays;

class NoteSet {

    private final static int DEFAULT_RESOLUTION = 480;
    private final static int DEFAULT_CAPACITY = 100;
    private final static int DEFAULT_INCREMENT = 10;

    private final static String MML_OCTAVE_PLUS = ">";
    private final static String MML_OCTAVE_MINUS = "<";
    private final static String MML_SET_OCTAVE = "O";
    private final static String MML_SET_LENGTH = "L";
    private final static String MML_HARMONY_START = "{";
    private final static String MML_HARMONY_END = "}";


    private Note[] notes;
    private int resolution;
    /**
     * Set to 0 by the constructor and otherwise only read by outputData.
     */
    private int tick;
    private int capacityIncrement; /* 容量を増大する量。 */
    /**
     * Slots at index count and above are unused; every loop over live notes stops at count except
     * outputData, which skips null slots instead.
     */
    private int count; /* 現に格納しているNoteの個数。 */


    /* constructors */
    public NoteSet() {
        this(DEFAULT_RESOLUTION, DEFAULT_CAPACITY, DEFAULT_INCREMENT);
    }

    public NoteSet(int resolution) {
        this(resolution, DEFAULT_CAPACITY, DEFAULT_INCREMENT);
    }

    public NoteSet(int resolution, int capacity) {
        this(resolution, capacity, DEFAULT_INCREMENT);
    }

    /**
     * A capacityIncrement of zero or less makes the array double when it grows instead of growing
     * by a fixed step.
     */
    public NoteSet(int resolution, int capacity, int capacityIncrement) {
        this.resolution = resolution;
        this.notes = new Note[capacity];
        this.capacityIncrement = capacityIncrement;
        this.tick = 0;
        this.count = 0;
    }


    public void add(int noteNo, long startTick, long stopTick) {
        this.add(new Note(noteNo, startTick, stopTick));
    }

    /**
     * Notes with number 0 are dropped silently, so count may end up lower than the number of add
     * calls.
     */
    public void add(Note note) {
        /* ノートNoが0のものは追加しない。 */
        if (note.getNoteNo() == 0) return;

        ensureCapacity(count + 1);
        notes[count] = note;
        count++;
    }

    /**
     * Growth example: a capacity of 100 grows to 110 with an increment of 10, or to 200 with an
     * increment of 0. If that is still below minCapacity, minCapacity itself is used. Only the
     * first count slots are copied across.
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = notes.length;

        /* 容量が十分なら何もしない。*/
        if (minCapacity <= oldCapacity) {
            return;
        }

        /* 容量不足ならば、初期化時に設定された capacityIncrement に応じて配列を拡充する。 */
        Note[] oldNotes = notes;
        int newCapacity = (capacityIncrement > 0) ? (oldCapacity + capacityIncrement) : (oldCapacity * 2);

        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }

        notes = new Note[newCapacity];
        System.arraycopy(oldNotes, 0, notes, 0, count);
    }


    public String toMML() {
        if (count==0) return "";

        // The copy holds the same Note objects, so sorting only reorders the copy, but stop ticks
        // changed in adjustNotes persist in this set.
        Note[] notes = new Note[count];
        System.arraycopy(this.notes, 0, notes, 0, count);

        /* 発音タイミングの調整 */
        notes = adjustNotes(notes);

        StringBuffer sb = new StringBuffer();

        // The starting octave is taken from the first note after sorting.
        int currentOctave = notes[0].getOctave();
        sb.append(MML_SET_OCTAVE + currentOctave);

        /* 最も多く使われる音長をデフォルトの音長として指定する。 */
        sb.append(MML_SET_LENGTH + getModeLength(notes));

        /* 直前に出力したノートの終了時刻。 */
        long latestTick = 0;

        for (int i=0; i<notes.length; i++) {
            // A note starting before the previous output ended emits nothing, so overlapping notes
            // are dropped.
            if (notes[i].getStartTick() < latestTick) {
            } else {
                /* 前のノートとの間が空いていれば休符を入れる */
                if (notes[i].getStartTick() != latestTick) {
                    sb.append(Note.getRestMML(resolution, notes[i].getStartTick() - latestTick));
                }

                /* コードにした時に、ノートオン時刻が同じになる連続範囲が何処から何処までか調べる */
                int j = i;
                // Extends j while the next note has the same start tick and the same getLength
                // value; the caught exception ends the scan when j+1 runs past the end.
                try {for(; notes[j].getStartTick() == notes[j+1].getStartTick() && notes[j].getLength() == notes[j+1].getLength(); j++) ;} catch(ArrayIndexOutOfBoundsException e) {};

                // A run only becomes a chord if its first and last note numbers differ. Otherwise
                // only note i is emitted, and the rest of the run is then skipped by the overlap
                // check above.
                if (j > i && notes[i].getNoteNo() != notes[j].getNoteNo()) {
                    /* コードがある場合 */

                    /* j との間にあるノートはコードで鳴らしたい。 */
                    sb.append(MML_HARMONY_START);

                    /* コードブロックの音同士はオクターブの関係にあるかもしれない。 */
                    for (int k=i; k<=j; k++) {
                        /* オクターブ処理 */
                        if ((notes[k].getOctave())!= currentOctave) {
                            /* オクターブ変化 */
                            if ((notes[k].getOctave()) == currentOctave+1) {
                                /* オクターブが１つ高い */
                                currentOctave++;
                                sb.append(MML_OCTAVE_PLUS);
                            } else if ((notes[k].getOctave()) == currentOctave-1) {
                                /* オクターブが１つ低い */
                                currentOctave--;
                                sb.append(MML_OCTAVE_MINUS);
                            } else {
                                /* オクターブが離れている */
                                currentOctave = (notes[k].getOctave());
                                sb.append(MML_SET_OCTAVE + currentOctave);
                            }
                        }
                        // Each chord member can emit its own octave change before it, so the
                        // octave stays tracked across chord notes.
                        sb.append(notes[k].getMML(resolution));
                    }
                    sb.append(MML_HARMONY_END);
                    // Skips the chord members already written; latestTick then comes from the
                    // run's last note.
                    i = j;
                    
                } else {
                    /* 単独ノートの場合 */
                    /* オクターブ処理 */
                    if ((notes[i].getOctave())!= currentOctave) {
                        /* オクターブ変化 */
                        if ((notes[i].getOctave()) == currentOctave+1) {
                            /* オクターブが１つ高い */
                            currentOctave++;
                            sb.append(MML_OCTAVE_PLUS);
                        } else if ((notes[i].getOctave()) == currentOctave-1) {
                            /* オクターブが１つ低い */
                            currentOctave--;
                            sb.append(MML_OCTAVE_MINUS);
                        } else {
                            /* オクターブが離れている */
                            currentOctave = (notes[i].getOctave());
                            sb.append(MML_SET_OCTAVE + currentOctave);
                        }
                    }

                    sb.append(notes[i].getMML(resolution));

                }
                latestTick = notes[i].getStopTick();

            }
        } /* for */


        /* デフォルトの音長と同じ音長指定は省略する。 */
        String modeLength = getModeLength(notes);
        int startFrom;
        int foundPos;
        String delString;
        // Example with a mode length of 8: "C8" becomes "C". With a mode length of 1, "C16" is
        // kept because a digit follows the match.
        for (int i=0; i<Note.NOTE_MML.length; i++){
            startFrom = 0;
            foundPos = 0;
            delString = Note.NOTE_MML[i] + modeLength;

            foundPos = sb.indexOf(delString, startFrom);
            while (foundPos != -1) {
                if (foundPos + delString.length() < sb.length() && Character.isDigit(sb.charAt(foundPos + delString.length()))) {
                    /* 後ろに数字が続くのはより長い音長指定の一部なので残す。 */
                    startFrom = foundPos + 1;
                } else {
                    sb = sb.replace(foundPos, foundPos + delString.length(), Note.NOTE_MML[i]);
                }
                // After a replacement, the search restarts from the same startFrom, which still
                // finds later matches because the replaced text is shorter.
                foundPos = sb.indexOf(Note.NOTE_MML[i] + modeLength, startFrom);
            }
        }
        return sb.toString();
    }



    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Only grows the backing array; it never shrinks it and does not change count.
     */
    public void setSize(int size) {
        this.ensureCapacity(size);
    }

    public boolean isEmpty() {
        return count <= 0;
    }


    /**
     * Concatenates every note's MML, then counts each LENGTH_MML entry from last to first. Each
     * match is deleted so it cannot be counted again under an earlier entry. Ties go to the lowest
     * index because the comparison is strict, and with no matches index 0 is returned.
     */
    private String getModeLength(Note[] notes) {
        StringBuffer sb = new StringBuffer();
        int[] tally = new int[Note.LENGTH_MML.length];

        int modeCount = 0;
        int modeIndex = 0;

        int foundPos = 0;

        for (int i=0; i<notes.length; i++){
            sb.append(notes[i].getMML(resolution));
        }

        for (int i=Note.LENGTH_MML.length -1; i>=0; i--) { /* 末尾の要素から順に数えて削除する。 */
            foundPos = 0;
            while ((foundPos = sb.indexOf(Note.LENGTH_MML[i],foundPos)) != -1) {
                sb = sb.delete(foundPos, foundPos + Note.LENGTH_MML[i].length());
                tally[i]++;
            }
            foundPos = 0;
        }

        for (int i=0; i<tally.length; i++){
            if (tally[i] > modeCount) {
                modeCount = tally[i];
                modeIndex = i;
            }
        }


        return Note.LENGTH_MML[modeIndex];
    }



    /**
     * 発音タイミングの調整を行います。
     */
    private Note[] adjustNotes(Note[] notes) {

        long endTick;           /* 前のノートの End Tick */
        long startTick;         /* 後のノートの Start Tick */

        /* 発音タイミング調整時のしきい値を決める */
        int threshold = (int)(Note.REST_RATIO[Note.REST_RATIO.length-1]  * resolution);


        /* ノートを整列する。 */
        Arrays.sort(notes);


        int i;
        int m;

        // For each group of notes sharing a start tick, the code looks at the first note after the
        // group. If the gap to it is positive and below the threshold, the stop ticks of notes
        // j..m are pulled up to its start so no rest is emitted, and j then skips ahead to m.
        for (int j=0; j<count; j++){
            endTick = notes[j].getStopTick();
            m = j;

            /* 開始時刻が同じノートの範囲を調べる */
            for (i = j; i<(count-1) && notes[i+1].getStartTick() == notes[j].getStartTick(); i++) {
                if (notes[i+1].getStopTick() == endTick) {
                    m = i;
                }
            }

            if (i<(count-1)) {
                startTick = notes[i+1].getStartTick();

                /* Rest が必要ない場合のEnd Tick設定 */
                if (startTick - endTick > 0 && startTick - endTick < threshold) {
                    for (int k=j; k<=m; k++) {
                        notes[k].setStopTick(startTick);
                    }
                    j = m;
                }
            }
        }



        return notes;
    }



    /**
     * Prints the header values, then one tab-separated row per non-null slot across the whole
     * array.
     */
    public void outputData(){
        System.out.println("Resolution:\t" + this.resolution);
        System.out.println("Tick:\t\t\t" + tick);
        System.out.println("Count:\t\t\t" + count);
        System.out.println("Size:\t\t\t" + notes.length);
        for (int i=0; i<notes.length; i++) {
            if (notes[i] != null){
                System.out.println(
                        notes[i].getNoteNo() + "\t" +
                        notes[i].getStartTick() + "\t" +
                        notes[i].getStopTick() + "\t" +
                        notes[i].getLength() + "\t" +
                        notes[i].getMML(this.resolution) + "\t" +
                        notes[i].getOctave()
                );
            }
        }
    }



}
