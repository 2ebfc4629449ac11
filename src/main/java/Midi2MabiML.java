/*
 * Shows a small Swing window that converts a MIDI file into a text file of MML, one block per
 * track and channel. The Open button fills the input path from a file chooser and suggests an
 * output path with a .txt extension. The Convert button calls toMML, which first builds a NoteSet
 * per track and channel through the two analyzeTrack overloads and then writes each non-empty
 * NoteSet's MML. Every failure is turned into an error dialog, and a successful save shows a
 * randomly chosen message.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class Midi2MabiML extends JFrame implements ActionListener {
	
	/**
	 * Set in main and used as the parent of every dialog shown from actionPerformed.
	 */
	private static JFrame mainFrame;
	
	private JFileChooser chooser = new JFileChooser();
	private JTextField loadFrom;
	private JTextField saveTo;
	private static final String AC_OPEN = "Open";
	private static final String AC_CONVERT = "Convert";
	
	/**
	 * 変換用のウィンドウを表示します。
	 *
	 * @param args コマンドライン引数
	 */
	public static void main(String[] args){
		mainFrame = new Midi2MabiML();
		mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		mainFrame.pack();
		// Runs after pack, so the window always opens at 200 by 150 rather than at its packed
		// size.
		mainFrame.setSize(200, 150);
		mainFrame.setVisible(true);
	}
	Midi2MabiML(){
		super("MIDI2MabiML ver1.0");
		// Limits the chooser listing to directories and .mid or .rmi files.
		chooser.setFileFilter(new MidiFileFilter());
		JLabel inLabel = new JLabel("入");
		JLabel outLabel = new JLabel("出");
		JButton open = new JButton("開く");
		open.setActionCommand(AC_OPEN);
		open.addActionListener(this);
		JButton convert = new JButton("変換");
		convert.setActionCommand(AC_CONVERT);
		convert.addActionListener(this);
		loadFrom = new JTextField();
		loadFrom.setSize(new Dimension(200, 15));
		loadFrom.setEditable(true);
		saveTo = new JTextField();
		saveTo.setSize(new Dimension(200, 15));
		saveTo.setEditable(true);
		Box loadFromBox = new Box(BoxLayout.X_AXIS);
		loadFromBox.add(inLabel);
		loadFromBox.add(loadFrom);
		loadFromBox.add(Box.createGlue());
		loadFromBox.add(open);
		Box saveToBox = new Box(BoxLayout.X_AXIS);
		saveToBox.add(outLabel);
		saveToBox.add(saveTo);
		saveToBox.add(Box.createGlue());
		Container outer = getContentPane();
		// The rows are stacked vertically in the order they are added: input row, output row, then
		// the convert button.
		outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
		outer.add(loadFromBox, BorderLayout.NORTH);
		outer.add(saveToBox, BorderLayout.CENTER);
		outer.add(convert, BorderLayout.SOUTH);
	}
	/**
	 * 特定のイベントを処理を行うメソッドです。
	 *
	 * @param e イベント
	 * @see java.awt.event.ActionEvent
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand()==AC_OPEN){
			if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
				String inFile = chooser.getSelectedFile().toString();
				loadFrom.setText(inFile);
				// Swaps a trailing letters-only extension for .txt, e.g. "song.mid" becomes
				// "song.txt"; a name without such an ending is copied unchanged.
				saveTo.setText(inFile.replaceFirst("\\.[a-zA-Z]*\\z", "\\.txt"));
			}
		}else if(e.getActionCommand()==AC_CONVERT){
			// FileNotFoundException is caught before IOException because it is a subclass of it.
			// Each failure returns early, so the success dialog only appears after toMML finishes.
			try	{
				toMML(loadFrom.getText(), saveTo.getText());
			} catch(NullPointerException npe) {
				JOptionPane.showMessageDialog(mainFrame, "ファイル名が入っとらん！", "えら～", JOptionPane.ERROR_MESSAGE);
				return;
			} catch(FileNotFoundException fnfe) {
				JOptionPane.showMessageDialog(mainFrame, "そんなファイルうちにいませんから！", "ERRooooooooooooR!", JOptionPane.ERROR_MESSAGE);
				return;
			} catch(IOException ioe) {
				JOptionPane.showMessageDialog(mainFrame, "出力ファイル名が不正じゃぁ！", "え、らぁ？", JOptionPane.ERROR_MESSAGE);
				return;
			} catch(Exception ex) {
				JOptionPane.showMessageDialog(mainFrame, "謎のエラーが起きたらしいぞ兄者。\n焦るな弟者よ、作者に連絡だ。", "Eらァ", JOptionPane.ERROR_MESSAGE);
				return;
			}
			String msg;
			// Math.random() is in [0, 1), so the cast gives 0 to 9, e.g. 0.57 becomes 5.7 and then
			// 5.
			switch((int)(Math.random()*10)){
				case 0: msg = "に保存しました。これも一つの巡り合わせ。";	break;
				case 1: msg = "に保存したぜよ。"; break;
				case 2: msg = " saved. Thank you for your use."; break;
				case 3: msg = "に保存されたという可能性もなきにしもあらず。"; break;
				case 4: msg = "に保存されたと言っておこう。"; break;
				case 5: msg = "に保存されました。"; break;
				case 6: msg = "に対象（ターゲット）を確認。捕捉します。"; break;
				case 7: msg = "に目標を保存しました。"; break;
				case 8: msg = "に保存しました隊長！"; break;
				case 9: msg = "に保存。任務完了！（ミッションコンプリート）"; break;
				default: msg = "ひょっとして・・・うざい？"; break;
			}
			// The chosen message is appended directly to the output path.
			JOptionPane.showMessageDialog(mainFrame, saveTo.getText()+msg, "正常に保存完了しました。", JOptionPane.INFORMATION_MESSAGE);
		}
	}
/**
	 * MidiファイルをMMLに変換。
	 *
	 * @param fileName 変換するMidiファイルの名前（パスとか拡張子は付けといてくれ）
	 * @param outName 出力ファイルの名前（パスとか拡張子は付けといてくれ）
	 * @throws IOException ファイルを読み書きできなかったときに投げられます。
	 */
	private static void toMML(String fileName, String outName)throws Exception {
		BufferedWriter bw = null;
		// The MIDI file is parsed before the output file is opened, so a bad input never creates
		// an output file.
		NoteSet[][] nsArray = analyzeTrack(new File(fileName));
		// Rewrapped so that actionPerformed reports an unopenable output file as a bad output name
		// rather than as a missing input.
		try{bw	= new BufferedWriter(new FileWriter(new File(outName)));}catch(FileNotFoundException fnfe){throw new IOException(fnfe);}
		bw.write("★注意★"); bw.newLine();
		bw.write("本プログラムは１００％完全な変換を保障するものではありません。"); 
		bw.write("その点をご理解の上でお使いください。"); 
		bw.newLine();
		bw.flush();
		
		for(int i = 0; i < nsArray.length; i ++){
			// Track and channel numbers are written 1-based, and channels with no notes are
			// skipped.
			bw.write("Track: "+(i+1)); bw.newLine();
			bw.flush();
			for(int ch = 0; ch < nsArray[i].length; ch ++){
				if(!nsArray[i][ch].isEmpty()){
					bw.write("Channel: "+(ch+1)); bw.newLine();
					bw.write(nsArray[i][ch].toMML()); 
					bw.newLine();bw.newLine();
					bw.flush();
				}
			}
			bw.newLine();
			bw.flush();
		}
		try{if(bw != null){bw.flush();bw.close();}}catch(Exception e){}
	}
	/**
	 * Reads the sequence only to count its tracks, then parses each track through the per-track
	 * overload, which reads the file again. The result is indexed [track][channel], with 16
	 * channels per track.
	 */
	public static NoteSet[][] analyzeTrack(File midiFile) throws Exception{
		Sequence seq = MidiSystem.getSequence(midiFile);
		int maxNumOfTrack = seq.getTracks().length;
		NoteSet[][] result = new NoteSet[maxNumOfTrack][];
		for(int i = 0; i < result.length; i ++){result[i] = analyzeTrack(midiFile, i);}
		return result;
	}
	/**
	 * Midiファイルを解析し、指定トラックの内容をチャンネルごとのNoteSetにして返します。
	 *
	 * @param midiFile 分析するMidiファイル
	 * @param trackNo 分析するトラックの番号
	 * @throws InvalidMidiDataException Midiじゃねぇ（ｷﾀﾞﾕｰ）
	 */
	public static NoteSet[] analyzeTrack(File midiFile, int trackNo)throws Exception {
		try{
			// The returned format is discarded; the call only makes a file that is not recognised
			// as MIDI fail before the sequence is read.
			MidiSystem.getMidiFileFormat(midiFile);
			Sequence seq = MidiSystem.getSequence(midiFile);
			
			Track[] trackArray = seq.getTracks();
			// One NoteSet for each MIDI channel 0 to 15, each given the sequence's
			// ticks-per-quarter resolution.
			NoteSet[] nsys = new NoteSet[16];
			int resolution = seq.getResolution();
			for(int i = 0; i < 16; i ++){
				nsys[i] = new NoteSet(resolution);
			}
			//チャンネル分
			long[][] startTimes = new long[16][128];
			for(int ch = 0; ch < 16; ch ++){
				for(int i = 0;i < 128; i ++){
					startTimes[ch][i] = 0L;
				}
			}

			int channel;
			System.out.println("TrackNumber:\t"+(trackNo+1));
			for(int j = 0; j < trackArray[trackNo].size(); j ++){
				MidiEvent event = trackArray[trackNo].get(j);
				MidiMessage message = event.getMessage();
				
				if (message instanceof ShortMessage) {
					ShortMessage sm = (ShortMessage) message;
					int cmd = sm.getCommand();
					int noteNo = sm.getData1();
					int velocity = sm.getData2();
					long tick = event.getTick();
					channel = sm.getChannel();
					
					switch (cmd) {
						case ShortMessage.NOTE_ON:
						case ShortMessage.NOTE_OFF:
							// A note-on with velocity 0 acts as a note-off. The note is recorded
							// from its stored start to this tick, e.g. an on at 480 and an off at
							// 960 give 480 ticks, then the slot is cleared.
							if(cmd != ShortMessage.NOTE_ON || velocity == 0x00){
								//変な話だけど val==0 で NOTE_OFF代わりです（
								nsys[channel].add(noteNo, startTimes[channel][noteNo], tick);
								startTimes[channel][noteNo] = 0L;
							}else{
								//NOTE_ON
								startTimes[channel][noteNo] = tick;
							}
						break;
						case ShortMessage.CONTROL_CHANGE:
							// All Sound Off / All Notes Off
							if(sm.getData1() == 120 || sm.getData1() == 123){
								for(int chh = 0; chh < 16; chh ++){
									for(int nn = 0;nn < 128; nn ++){
										if(startTimes[chh][nn] != 0L){
											nsys[chh].add(nn, startTimes[chh][nn], tick);
											startTimes[chh][nn] = 0L;
										}
									}
								}
							}
						break;
					}
				}
				else if (message instanceof MetaMessage){
					// メタメッセージは無視
				}
				else {
					// Reached by messages that are neither short nor meta, such as SysEx; they are
					// only logged.
					System.out.println("Message is unknown.");
				}
			}
			
			return nsys;
		} catch (Exception ex) {
			// Rethrown unchanged so that actionPerformed can pick the dialog by exception type.
			throw ex;
		}
	}
}
