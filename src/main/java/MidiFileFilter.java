/*
 * Chooser filter that accepts directories, plus files whose lower-cased extension is mid or rmi.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * MIDIファイルとディレクトリだけを表示するファイルフィルタです。
 */
class MidiFileFilter extends FileFilter{
	public MidiFileFilter(){}
	public boolean accept(File f){
		if(f != null && f.isDirectory())return true;
		String ext = getExtension(f);
		if("mid".equals(ext) || "rmi".equals(ext)) return true;

		return false;
	}
	public String getDescription() {
		return "MIDIファイル(*.mid;*.rmi)";
	}
	/**
	 * Returns null when the dot is first or last, e.g. ".mid" or "song.", so such files are
	 * rejected; "SONG.MID" gives "mid".
	 */
	private String getExtension(File f){ 
		String name = f.getName(); 
		int lastIndex = name.lastIndexOf('.'); 
		if ( (0 < lastIndex) && (lastIndex < name.length()-1) ){
			return name.substring(lastIndex+1).toLowerCase(); 
		}
		return null;
	}
}
