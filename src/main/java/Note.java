/**
 * Holds one MIDI note as a note number with start and stop ticks, and renders notes and rests as
 * MML for a given ticks-per-quarter resolution. Lengths are turned into quarter-note units and
 * split greedily into the values of the ratio and MML tables. getMML also shifts notes outside 12
 * to 108 by octaves and resets the stop tick to the rendered length. Notes order by start tick,
 * then length, then note number.
 */
class Note implements Comparable{
	
	public static final String[] NOTE_MML = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	private static final int BASE_C		= 60;
	private static final int MIN_NOTE_OF_MML = 12;
	private static final int MAX_NOTE_OF_MML = 108;
	
	/* 各音価の長さ（４分音符を１とした比）と、それに対応するMML表記 */
	public static final double[] LENGTH_RATIO = {4.0, 3.0, 2.0, 1.5, 1.0, 0.75, 0.5, 0.375, 0.3334, 0.25, 0.2, 0.1875,
			0.125, 0.09375, 0.0625};
	/**
	 * Parallel to LENGTH_RATIO, e.g. 1.5 quarters is "4." and 0.3334 is "12", a triplet eighth.
	 */
	public static final String[] LENGTH_MML = {"1", "2.", "2", "4.", "4", "8.", "8", "16.", "12", "16", "20", "32.",
			"32", "64.", "64"};
	public static final double[] REST_RATIO = {4, 2, 1, 0.5, 0.25, 0.125, 0.0625};
	private static final String[] REST_MML = {"1", "2", "4", "8", "16", "32", "64"};
	
	public static final String TIE_MML = "&";
	
	private int noteNo;
	private long startTick;
	private long stopTick;
	public Note(){ super();}
	public Note(int noteNo, long startTick, long stopTick){
		super();
		this.noteNo = noteNo;
		this.startTick = startTick;
		this.stopTick = stopTick;
	}
	public int getNoteNo(){return noteNo;}
	public long getStartTick(){return startTick;}
	public long getStopTick(){return stopTick;}
	public long getLength(){ return stopTick - startTick;}
	
	private void setNoteNo(int noteNo){this.noteNo = noteNo;}
	public void setStopTick(long stopTick) {this.stopTick = stopTick;}
	private void setStartTick(long startTick){this.startTick = startTick;}
	
	public static String getRestMML(int resolution, long rest){
		StringBuffer sb = new StringBuffer("");
		int length = (int)rest;
		// Triplet and quintuplet rests are matched exactly first: at resolution 480, 160 ticks
		// gives R12 and 96 gives R20.
		if(length == (int)(resolution/3.)){
			sb.append("R12");
			return sb.toString();
		}
		if(length == (int)(resolution/5.)){
			sb.append("R20");
			return sb.toString();
		}
		// Greedy split, largest value first: at resolution 480, a rest of 720 ticks gives R4 (480)
		// and then R8 (240). Anything still left over is only logged.
		while(length > REST_RATIO[REST_RATIO.length - 1] * resolution){
			for(int i = 0; i < REST_RATIO.length; i ++){
				if(length >= REST_RATIO[i] * resolution){
					length -= REST_RATIO[i] * resolution;
					sb.append("R"+REST_MML[i]);
					break;
				}
			}
		}
		if(length > 0){
			String msg = "休符長に不正な数値が指定されています。\tLength:\t"+rest;
			System.out.println(msg);
		}
		return sb.toString();
	}
	
	public String getMML(int resolution){
		
		// Each step moves the note by an octave and stores the new number, repeating until the
		// note lies within 12 to 108.
		if(getNoteNo() < MIN_NOTE_OF_MML){
			setNoteNo(getNoteNo() + NOTE_MML.length);
			return getMML(resolution);
		}else if(getNoteNo() > MAX_NOTE_OF_MML){
			setNoteNo(getNoteNo() - NOTE_MML.length);
			return getMML(resolution);
		}
		
		// For example, note 60 gives (60 - 12) % 12 = 0, which is "C".
		String note = NOTE_MML[(getNoteNo() - MIN_NOTE_OF_MML) % NOTE_MML.length];
		
		StringBuffer sb = new StringBuffer();
		boolean isTied = false;
		float actualLength = (float)getLength() / resolution;
		float tick = 0;
		
		// 無条件で２分音符まで区切る
		for(int i = 0; i < 3; i ++){
			while(actualLength >= LENGTH_RATIO[i]){
				if(isTied) sb.append(TIE_MML);
				sb.append(note+LENGTH_MML[i]);
				actualLength -= LENGTH_RATIO[i];
				tick += LENGTH_RATIO[i];
				isTied = true;
			}
		}
		// 余りがあれば、それを収められる最も短い音価を一つ付け足す
		if(actualLength > 0){
			// Scans from the shortest value upward, so 0.3 of a quarter is rounded up to 0.3334,
			// "12".
			for(int i = LENGTH_RATIO.length - 1; i >= 2; i --){
				if(actualLength <= LENGTH_RATIO[i]){
					if(isTied) sb.append(TIE_MML);
					sb.append(note+LENGTH_MML[i]);
					tick += LENGTH_RATIO[i];
					break;
				}
			}
		}
		// The stop tick now reflects the rounded-up length, so later reads of getLength see the
		// rendered duration.
		setStopTick(getStartTick()+(int)(resolution*tick));
		
		return sb.toString();
	}
	
	public int getOctave(){
		for(int i = 1; i <= 8; i ++){
			// Counts octaves from note 12, e.g. note 60: 4*12 = 48 is not above 48, but 5*12 is,
			// so the result is 5.
			if(i * NOTE_MML.length > getNoteNo() - MIN_NOTE_OF_MML) return i;
		}
		return 8;
	}
	public static boolean isDividable(long rest, int resolution){
		// True only when greedy subtraction of the LENGTH_RATIO values brings the remainder to
		// zero or below.
		while(rest > LENGTH_RATIO[LENGTH_RATIO.length -1] * resolution){
			for(int i = 0; i < LENGTH_RATIO.length; i ++){
				if(rest >= LENGTH_RATIO[i] * resolution){
					rest -= LENGTH_RATIO[i] * resolution;
					break;
				}
			}
		}
		return (rest <= 0);
	}
	
	/**
	 * Raw Comparable entry point; any object that is not a Note throws ClassCastException.
	 */
	public int compareTo(Object o) {
		if(o instanceof Note){
			return compareTo((Note)o);
		}
		throw new ClassCastException();
	}
	public int compareTo(Note o) {
		if(this.getStartTick() < o.getStartTick()){return -1;}
		else if(this.getStartTick() > o.getStartTick()){return 1;}
		else{
			if(this.getLength() < o.getLength()){return -1;}
			else if(this.getLength() > o.getLength()){return 1;}
			else{
				if(this.getNoteNo() < o.getNoteNo()) return -1;
				else if(this.getNoteNo() > o.getNoteNo()) return 1;
				else return 0;
			}
		}
	}
}
