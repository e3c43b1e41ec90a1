/*
 * Captures 16-bit PCM from the microphone on a worker thread, cuts it into fixed-length chunks,
 * runs each chunk through a voice-activity detector, and reports chunks, joined speech segments,
 * volume and start/stop events to an OnRecorderListener. record queues runRecord, which fills a
 * large sample array and posts each chunk to recorderHandler. The handler passes the chunk to
 * runStream on its own pool; runStream stores voiced chunks in buffers and posts the VAD result
 * back. The handler then calls onStreaming and, at the end of a segment, onRecordPart with all
 * stored chunks joined. buffers, bufferslength and buffer_part_index are shared across threads,
 * and release ends the executors for good.
 */
package itri.org.recoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import itri.org.hellowfstasr.HelloWFSTASR16K;
import itri.org.hellowfstasr.HelloWFSTASR8K;
import itri.org.hellowfstasr.WFSTASR;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Recorder {
	//錄音event
	final private static int MSG_START_RECORD = 2001;
	final private static int MSG_END_RECORD = 2002;
	final private static int MSG_RECORD_STREAM = 2003;
	/**
	 * Posted by runStream for every chunk, and once by runRecord after a user stop; the Bundle
	 * holds vadState, vadMsg, index and, from runStream only, voice_end.
	 */
	final private static int MSG_VAD_END=2005;
	/**
	 * The volume travels as a string in msg.obj and is parsed back in the handler.
	 */
	final private static int VOL_EVENT = 3001;
	//錯誤代碼
	final private static int MAXSEC2SHORT = 1001;
	final private static int SAVE2FILEERROR = 1002;
	
	/**
	 * Chosen in init by sample rate; only 8000 and 16000 get an instance.
	 */
	private WFSTASR ASR;
	
	AudioRecord audioRecord = null;
	/**
	 * With the default 8000 Hz, init gives streamLength 800 samples (100 ms) and maxLength 80000
	 * samples (10 s).
	 */
	private int audioFrequency= 8000;
	private int audioChannel = AudioFormat.CHANNEL_IN_MONO;//單聲道
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Set in init by AudioRecord.getMinBufferSize; runRecord also uses it as the length of its
	 * short read buffer and as the read size.
	 */
	private int minbuffersize;
	/**
	 * Seconds; it sets the default segment cap and the size of runRecord's capture array, which
	 * holds twice this many seconds.
	 */
	private int maxSec = 10;
	
	
	private boolean vadOpen=true;
	/**
	 * Samples per chunk handed to the VAD; init resets it to a tenth of a second whatever was set
	 * before.
	 */
	private int streamLength = audioFrequency/10;
	/**
	 * Cap in samples on one segment's length; runRecord recomputes it at the start of every
	 * recording.
	 */
	private int maxLength = audioFrequency*maxSec;
	/**
	 * Next write position in runRecord's capture array.
	 */
	private int Record_index = 0;	
	private boolean isRecording=false;
	private short[] vadStreamBuffer;
	/**
	 * Chunks of the current segment, created lazily by runStream and set to null by
	 * RecordPartEvent after they are joined.
	 */
	private ArrayList<short[]> buffers = null;
	/**
	 * Samples counted toward maxLength for the current segment; the handler resets it to 0 when a
	 * segment is delivered.
	 */
	private int bufferslength=0;	
	
	/**
	 * When true, the capture array is reused as a ring and recording carries on after a segment
	 * ends.
	 */
	private boolean noStop=false;
	
	/**
	 * Each pool has one thread, so reads, chunk analysis and volume work each run strictly in the
	 * order submitted.
	 */
	private ExecutorService recordThreadPool;
	private ExecutorService streamThreadPool;
	private ExecutorService volThreadPool;
	
	private String debugStr="Recorder";
	
	/**
	 * Handed back unchanged with every onRecordPart.
	 */
	private String otherParams = null;
	
	/**
	 * Every constructor assigns its fields before calling init, because init derives
	 * minbuffersize, maxLength and streamLength from them.
	 */
	public Recorder(){		
		init();
	}
	public Recorder(int audioFrequency){
		this.audioFrequency = audioFrequency;
		init();
	}
	public Recorder(int audioFrequency,int audioChannel,int audioEncoding){
		this.audioFrequency = audioFrequency;
		this.audioChannel = audioChannel;
		this.audioEncoding = audioEncoding;
		init();
	}
	
	public Recorder(int audioFrequency,int audioChannel,int audioEncoding,int maxSec,boolean vadOpen){
		this.audioFrequency = audioFrequency;
		this.audioChannel = audioChannel;
		this.audioEncoding = audioEncoding;
		this.maxSec=maxSec;
		this.vadOpen=vadOpen;
		init();
	}
	
	public Recorder(int maxSec,boolean vadOpen){		
		this.maxSec=maxSec;
		this.vadOpen=vadOpen;
		init();
	}
	public boolean isRecording(){
		return isRecording;
	}
	public void setFileType(){
		
	}
	/**
	 * runRecord recomputes maxLength anyway, but the new maxSec also changes the capture array
	 * size of the next recording.
	 */
	public void setMaxSec(int sec){
		maxSec=sec;
		maxLength = audioFrequency*maxSec;
	}
	public void setVADOpen(boolean open){
		vadOpen= open;
	}
	/**
	 * The argument is divided by 1000, so at 8000 Hz a value of 200 gives 8000*200/1000 = 1600
	 * samples per chunk.
	 */
	public void setStreamSec(int microsec) { 
		streamLength = audioFrequency*microsec/1000;
	}	
	/**
	 * Turns seconds into sample counts for the VAD. SecSamples parses audioFrequency+".0", so 8000
	 * becomes 8000.0 and silFrontSec 0.5 gives 4000 samples. The record limit is fixed at 50 s
	 * (400000 samples at 8000 Hz). Nothing happens while vadOpen is false, so setVADOpen must come
	 * first.
	 */
	public void setVADVariables(double silFrontSec,double silEndSec,double maxWaitSec){
		if(vadOpen){
			Double SecSamples=Double.valueOf(audioFrequency+".0");
			
			Double silFrontSimples=silFrontSec*SecSamples;
			Double silEndSimples=silEndSec*SecSamples;
			Double maxWaitSimples=maxWaitSec*SecSamples;
			
			Double maxRecSamples=50*SecSamples;
			
			Log.e("asrdev", "silFrontSimples:" + silFrontSimples.intValue());
			Log.e("asrdev", "silEndSimples:" + silEndSimples.intValue());
			Log.e("asrdev", "maxWaitSimples:" + maxWaitSimples.intValue());
			Log.e("asrdev", "maxRecSamples:" + maxRecSamples.intValue());
			
			ASR.ITRI_SetVariables(silFrontSimples.intValue(), silEndSimples.intValue(), maxWaitSimples.intValue(), maxRecSamples.intValue());
		}
	}
	public int getAudioFrequency(){
		return audioFrequency;
	}
	public void setOtherParams(String otherParams){
		this.otherParams = otherParams;
	}
	
	/**
	 * Returns -1 before any chunk is stored in this recording, then the number of stored chunks
	 * minus one.
	 */
	public int getNowIndex(){
		return buffer_part_index;
	}
	/**
	 * Passing Sec 0 makes runRecord use maxSec for the segment cap.
	 */
	public void startRecord(String otherParams, boolean isBeep){
		this.otherParams = otherParams;
		if(maxSec>=1){
			record(0,false,isBeep);
		}else{
			showErr(MAXSEC2SHORT,"[ recorder ]"+" record second should over 1 sec");
		}
	}
	/**
	 * Sec must be at least 2; runRecord then caps a segment at Sec*audioFrequency samples.
	 */
	public void startRecord(int Sec,String otherParams, boolean isBeep){
		if(Sec>1){
			this.otherParams = otherParams;
			record(Sec,false,isBeep);
		}else{
			showErr(MAXSEC2SHORT,"[ recorder ]"+" record second should over 1 sec");
		}
	}
	/**
	 * In noStop mode the segment cap is 15 s and no beep plays, whatever isBeep says.
	 */
	public void startRecord(boolean noStop,String otherParams, boolean isBeep){		
		this.otherParams = otherParams;				
		if(noStop){
			record(15,true,false);
		}else{
			record(0,false,isBeep);
		}
	}
	
	/**
	 * Only clears flags; runRecord leaves its loop after the current read, and user_stop_record
	 * makes it post a final end-of-voice message.
	 */
	public void stopRecord(){
		isRecording=false;
		ASR.ITRI_resetClientVAD();
		user_stop_record=true;
	}
	/**
	 * After the executors shut down they reject new tasks, so this Recorder cannot record again.
	 */
	public void release(){
		if(audioRecord!=null){
			record_stop();
			audioRecord.release();
		}
		audioRecord=null;
		recordThreadPool.shutdown();
		streamThreadPool.shutdown();
		volThreadPool.shutdown();
	}
	/**
	 * The beep plays synchronously on the caller's thread, including its busy wait and 100 ms
	 * sleep, so the microphone opens only after it finishes.
	 */
	private void record(int Sec,boolean noStopBoolean, boolean isBeep)
	{		
		isRecording=true;
		user_stop_record=false;
		noStop=noStopBoolean;
		if(isBeep)
			new playtoot().play();
		recordThreadPool.execute(new runRecord(Sec));
	}
	
	OnRecorderListener onRecorderListener = null;
	
	public void setOnRecorderListener(OnRecorderListener _OnRecorderListener){
		onRecorderListener = _OnRecorderListener;
	}
	
	/**
	 * Joins the arrays recursively, removing the head at each level, so the list is consumed.
	 * Chunks of 800, 800 and 400 give one 2000-sample array in order. Recursion depth equals the
	 * list size. A single remaining element is returned as is, and null or empty input gives an
	 * empty array.
	 */
	private short[] addAllarray(ArrayList<short[]> buffers){
		short[] array3={};
		if(buffers !=null&&buffers.size()!=0){
			if(buffers.size()>1){
				short[] array1 =buffers.get(0);
				buffers.remove(0);
				short[] array2=addAllarray(buffers);
				
				array3 = new short[array1.length + array2.length]; 

				System.arraycopy(array1, 0, array3, 0, array1.length); 
				System.arraycopy(array2, 0, array3, array1.length, array2.length); 
				
			}
			else if(buffers.size()==1){
				array3=buffers.get(0);				
			}
		}
		return array3;
	}
	/**
	 * Holds the same monitor as runStream, so chunks cannot be added while the list is joined.
	 * Setting buffers to null makes the next voiced chunk start a fresh segment. A listener must
	 * be set before recording.
	 */
	private synchronized void RecordPartEvent(String otherParams) {
		short[] wholeBuffer=new short[0];
		if(buffers!=null&&buffers.size()>0)
			wholeBuffer=addAllarray(buffers);
		onRecorderListener.onRecordPart(wholeBuffer,otherParams);
		buffers=null;
	}
	/**
	 * Sends the newest stored chunk. Right after RecordPartEvent, buffers is null, so that call
	 * sends an empty array. After an UNVOICE result the previous chunk is sent again.
	 */
	private synchronized void RecordStreamEvent(int vadState,String vadMsg,int index) {
		short[] vadStreamBuffer=new short[0];
		if(buffers!=null&&buffers.size()>0)
			vadStreamBuffer=buffers.get(buffers.size()-1);
		onRecorderListener.onStreaming(vadStreamBuffer,index,vadState,vadMsg);
	}
	private void RecordStopEvent() {
		onRecorderListener.onStopRecord();
	}
	private void RecordStartEvent() {
		onRecorderListener.onStartRecord();
	}
	private void volEvent(double db) {
		onRecorderListener.onVolume(db);
	}
	/**
	 * Every callback runs on recorderHandler's thread.
	 */
	public interface OnRecorderListener {
		public void onRecordPart(short[] buffer,String otherParams);	//傳回給外面一段speech的array
		public void onStreaming(short[] buffer,int index,int vadState,String vadMsg);
        public void onStartRecord();
        public void onStopRecord();
        public void onVolume(double vol);
        public void onErr(int code , String err);
    }
	
	/**
	 * Called from runRecord's thread and from the handler; clearing isRecording also ends
	 * runRecord's read loop.
	 */
	private void record_stop(){
		isRecording=false;
		audioRecord.stop();	
		System.gc();
	}
	
	
	/**
	 * Plays a fixed mono 16-bit 8000 Hz clip, stored as hex text, through a streaming AudioTrack.
	 */
	class playtoot {
		public static final int BigEndian = 1; 
		public static final int LittleEndian = 2; 
		public static final int PLAYEND = 3; 
		public static final int PLAYING = 4; 
		AudioTrack at = null;
		private int audioFrequency=8000;
		private int audioChannel=AudioFormat.CHANNEL_CONFIGURATION_MONO;//單聲道
		private int audioEncoding=AudioFormat.ENCODING_PCM_16BIT;
		private boolean isPlaying=false;
		public playtoot() {
			init();
		}
		/**
		 * isPlaying blocks re-entry. The track made in init is released at the end of each play,
		 * so a later call on the same object builds a new one. The loop busy-waits until the
		 * playback head, counted in frames of one 16-bit sample, reaches the byte count / 2.
		 */
		public void play(){			
			if(!isPlaying){
				isPlaying=true;
				Log.e("asrdev", "beep play start");
				byte[] data=hexStringToByteArray(tootHexStr);
				if(at == null){				
					 int bufsize = AudioTrack.getMinBufferSize(audioFrequency,  
							 audioChannel, audioEncoding);                                    
					 at = new AudioTrack(AudioManager.STREAM_MUSIC,  
							 audioFrequency, audioChannel, audioEncoding,  
							 bufsize, AudioTrack.MODE_STREAM);
				}
				// Setting the order of a wrapped buffer does not change its bytes, and array()
				// returns the same byte array, so newData is data.
				ByteBuffer buffer = ByteBuffer.wrap(data);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				byte[] newData = buffer.array();
				at.reloadStaticData();
				at.play();
				at.write(newData, 0,newData.length);	
				int x=0;
				// wait until the whole beep (16-bit samples) has been played
				do {
					x = at.getPlaybackHeadPosition();
				}while(x<(newData.length/2));
				at.release();
				at=null;
				isPlaying=false;
				try {
					Thread.sleep(100);
					Log.e("asrdev", "beep play end");
				} catch (InterruptedException e) {
					e.printStackTrace();				
				}
			}
		}
		private void init(){
			int bufsize = AudioTrack.getMinBufferSize(audioFrequency,  
					 audioChannel, audioEncoding);                                    
			 at = new AudioTrack(AudioManager.STREAM_MUSIC,  
					 audioFrequency, audioChannel, audioEncoding,  
					 bufsize, AudioTrack.MODE_STREAM);
		}
		/**
		 * Each pair of hex digits becomes one byte: "1A" gives (1<<4)+10 = 26. An odd length makes
		 * charAt throw on the last pair.
		 */
		public byte[] hexStringToByteArray(String s) { 
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) { 
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) 
				+ Character.digit(s.charAt(i + 1), 16)); 
			} 
			return data; 
		}
		/**
		 * The & 0xFF stops sign extension, so byte 0xAB gives v = 171, which maps to 'A' (171>>>4
		 * = 10) and 'B' (171&0x0F = 11).
		 */
		public String byteArrayToHexString(byte[] bytes){
		    char[] hexChars = new char[bytes.length * 2];
		    int v;
		    for ( int j = 0; j < bytes.length; j++ ) {
		        v = bytes[j] & 0xFF;
		        hexChars[j * 2] = hexArray[v >>> 4];
		        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		    }
		    return new String(hexChars);
		}
		protected char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		
		/**
		 * The array is sized from File.length and filled one byte at a time while available() > 0.
		 * Any exception returns an empty array.
		 */
		public byte[] file2byte(String filename){
			File file=new File(filename);           
            int FileLength = (int) file.length();
            byte[] buff =new byte[FileLength];
            try
            {
                InputStream is=new FileInputStream(file);
                BufferedInputStream bis=new BufferedInputStream(is);
                DataInputStream dis=new DataInputStream(bis);
                int i=0;
                while (dis.available()>0)                    
                {
                	buff[i] = dis.readByte(); 
                    i++;
                }
                dis.close();
            }
            catch(Exception e){
            	buff=new byte[0];
            }
            return buff;
		}
		
		/**
		 * The clip play converts with hexStringToByteArray, two hex characters per byte.
		 */
		private String tootHexStr="2901DA0DC61AB124392B632D362BB724B71A020E0600F1F153E53BDBD3D490D2D4D43DDB53E5F2F10500020EB51ABA24342B652D352BB924B61A050E0300F3F150E53EDBD2D492D2D2D43EDB50E5F5F10200060EB41ABA24332B672D332BBB24B21A070E0200F4F14FE540DBD0D493D2CFD441DB4FE5F6F10100080EB11ABD24302B692D322BBC24B11A070E0100F8F14EE541DBCFD495D2CED442DB4EE5F7F1FFFF080EB11ABD24302B682D312BBD24B11A080EFFFFF7F14EE541DBCED496D2CED442DB4EE5F6F1FFFF070EB21ABE24312B6A2D312BBE24B11A080E0000F7F14EE542DBCFD496D2CFD443DB4DE5F7F10000070EB21ABD24332B6A2D322BBD24B21A070EFFFFF7F14DE541DBCCD494D2CDD441DB4FE5F5F1FFFF060EB21ABC24312B6A2D312BBC24B11A080EFFFFF7F14FE541DBCED496D2CED442DB4EE5F6F10000090EB31ABF24322B692D302BBC24B11A070EFFFFF7F14FE542DBCED496D2CDD442DB4DE5F7F10000090EB01ABD24332B6A2D302BBE24AF1A080E0000F6F14EE541DBCFD495D2CDD440DB4DE5F6F10000070EB11ABE242F2B682D312BBD24B21A0A0EFFFFF6F14DE542DBCED494D2CFD442DB4EE5F8F1FFFF080EB21ABD24302B6A2D2F2BBB24B11A090EFFFFF7F14FE542DBCDD494D2D0D441DB4FE5F5F10000070EB11ABD24302B6A2D312BBC24B21A080E0000F7F14FE543DBCED496D2CFD442DB4EE5F7F1FFFF060EAF1ABF24312B6A2D312BBE24B11A080EFFFFF6F14FE542DBCDD496D2CFD442DB4EE5F7F1FFFF080EB21ABD24302B6A2D312BBE24B11A080E0000F7F14EE541DBCDD495D2CDD441DB4DE5F7F1FFFF080EB21ABD24312B6A2D2F2BBE24B11A080E0000F7F14EE542DBCED495D2CED441DB4EE5FAF1FFFF080EB11ABF24322B692D322BBF24B11A090EFFFFF7F14EE541DBCED495D2CFD442DB4EE5F7F1FFFF090EB11ABD24312B692D312BBD24B11A080EFFFFF7F14EE541DBCED494D2CED441DB50E5F8F1FFFF080EB11ABE24302B692D2F2BBC24B11A080E0000F5F14FE542DBCED496D2CFD440DB4FE5F6F10000080EB11ABE24302B6A2D2F2BBD24B21A080E0000F7F14EE543DBCED496D2CCD442DB4FE5F7F1FFFF080EB11ABE24302B6A2D312BBE24B11A090E0000F8F14EE541DBCFD495D2CFD442DB4EE5F7F10000080EB11ABC24312B6A2D312BBD24B11A080E0000F7F14EE542DBCFD497D2CFD442DB4EE5F6F1FFFF080EB11ABE24312B6A2D302BBE24B11A090E0000F6F14DE542DBCDD495D2CFD442DB4FE5F7F10000080EB11ABE24302B692D302BBD24B21A060E0000F7F14EE542DBCED495D2CED442DB4EE5F9F1FFFF070EB11ABF242F2B6A2D302BBE24B11A090E0000F8F14FE541DBD0D496D2CED442DB4DE5F6F10000080EB21ABD24302B6A2D312BBC24B11A080EFFFFF6F150E542DBCED495D2CFD441DB4EE5F8F1FFFF090EB21ABD24302B692D312BBC24B11A080E0000F7F14EE541DBCED496D2CED441DB4CE5F7F1FFFF080EB11ABD24302B6A2D312BBD24B21A070EFFFFF6F14EE542DBCFD497D2CFD442DB4DE5F6F1FEFF080EB11ABE24302B692D302BBD24B11A070EFFFFF7F14EE541DBCFD496D2CED443DB4FE5F6F1FFFF090EB21ABC24322B692D322BC024B11A090EFFFFF8F14EE542DBCED496D2CED443DB4EE5F8F100000A0EB31ABD24302B6A2D312BBC24B11A080E0000F7F14EE542DBCFD495D2D0D441DB4DE5F7F10100070EB21ABD24312B692D312BBC24B11A0A0EFEFFF8F14EE541DBCFD495D2CED440DB4DE5F8F1FFFF070EB21ABD24312B6A2D302BBD24B21A070EFFFFF7F14DE542DBCED495D2CFD442DB4DE5F6F1FFFF0A0EB11ABE24312B692D312BBD24B21A080E0100F7F14EE542DBCED497D2D0D442DB4DE5F7F1FFFF090EB21ABC24312B6A2D312BBF24B21A080EFFFFF6F14EE541DBCED495D2CDD443DB4DE5F7F1FFFF080EB11ABE24312B6A2D302BBC24B11A080E0000F6F14DE541DBCED496D2CED441DB4CE5F7F10000080EB11ABD24302B692D312BBD24B21A090E0000F7F14EE541DBD0D495D2CFD442DB4FE5F7F10100090EB11ABD24322B692D302BBC24B21A080EFEFFF7F14EE540DBCED495D2CED441DB4DE5F6F1FFFF080EB11ABD24322B6B2D312BBC24B11A080EFFFFF7F14EE543DBCFD495D2CED440DB4EE5F7F10000090EB11ABD24302B6A2D312BBD24B11A070E0000F8F14DE542DBCED496D2D0D442DB4EE5F7F1FEFF080EB11ABD24322B692D312BBC24B21A080E0000F8F14EE541DBCED496D2CED443DB4FE5F7F10000090EB11ABE24312B692D302BBD24B11A080EFFFFF8F14FE542DBCDD495D2CFD442DB4FE5F6F10000080EB01ABD24312B692D302BBF24B21A090E0000F7F14EE541DBCED495D2CDD441DB4EE5F8F1FEFF070EB11ABE24322B6B2D312BBD24B11A080E0000F6F14DE541DBCFD495D2CED442DB4DE5F6F10000070EB11ABE24312B682D302BBD24B11A080E0100F8F14EE544DBCDD495D2CDD443DB4EE5F8F1FFFF090EB21ABD24302B6A2D2F2BBE24B11A080E0000F8F14DE541DBCFD495D2CED442DB4FE5F6F1FFFF080EB21ABE24312B692D302BBF24B11A070E0100F6F14EE542DBCFD495D2CED441DB4FE5F6F1FFFF070EB11ABD24302B692D302BBC24B41A080EFFFFF6F14FE540DBCFD494D2D0D440DB4FE5F6F10200080EB31ABC24322B692D332BBC24B21A070E0200F4F150E540DBD0D492D2D0D440DB50E5F4F10100070EB41ABA24332B672D352BBB24B41A050E0300F3F151E53FDBD2D491D2D3D43BDB58E5DFF197008514C724D32C352B18200C0EE2F852E585D798D285D751E5E2F80A0E1820332BDA2CC1249A1403005FEB45DB22D3D0D4E1DFF9F11A07B41A76286D2D7528B21A1807F9F1E1DFCED424D343DB61EB00009D14BF24D92C312B1C20090EE4F84FE589D795D289D750E5E5F8090E1A20312BD82CBD249E14FEFF62EB42DB23D3CFD4E2DFF8F11A07B21A76286A2D7728B11A1A07F8F1E3DFCDD425D341DB60EBFFFF9E14BD24D92C312B1C20090EE4F84EE589D796D289D74EE5E6F8090E1C20312BDB2CBE249E14000062EB42DB26D3CED4E2DFF8F11B07B01A7728692D7828B21A1A07F7F1E3DFCFD424D342DB61EB00009E14BC24D92C302B1D20070EE5F84EE58AD795D288D74DE5E4F8090E1D20302BDB2CBF249E14000063EB43DB25D3CDD4E3DFF6F11A07B21A77286A2D7628B21A1B07F6F1E3DFD0D424D342DB62EB00009E14BE24DC2C302B1D20090EE7F84FE589D796D287D74EE5E4F8090E1D20312BDA2CBD249E14000061EB40DB24D3CED4E1DFF8F11B07B01A76286B2D7728B11A1B07F6F1E3DFCFD423D342DB61EB00009E14BE24DD2C312B1D20080EE4F84EE587D795D288D74CE5E5F80A0E1C20312BDB2CBE249F14FFFF61EB43DB25D3CED4E2DFF8F11A07B21A75286A2D7728B21A1907F7F1E4DFCFD424D342DB63EB00009F14BD24DA2C302B1D20080EE4F84EE58AD795D287D74DE5E5F8090E1D20302BDC2CBE249E14FFFF62EB41DB24D3CED4E3DFF7F11907B01A76286A2D7728B21A1B07F6F1E1DFCED424D342DB61EBFFFF9E14BE24DA2C302B1E20080EE5F84EE588D796D288D74DE5E4F8070E1D20312BDA2CBD249D14FFFF62EB3FDB24D3CDD4E2DFF6F11C07B01A7628692D7728AF1A1A07F7F1E3DFCFD424D342DB61EBFFFF9D14BE24DC2C312B1C20070EE4F84EE588D795D287D74DE5E3F8080E1C20312BDC2CBD249E14FFFF63EB41DB24D3CFD4E4DFF6F11B07B01A7728692D7528B21A1B07F6F1E4DFCFD423D344DB61EBFFFF9E14BD24DC2C322B1C20070EE4F84DE589D794D288D74CE5E5F8080E1D20302BDB2CBE249D14FFFF61EB41DB24D3CED4E4DFF6F11B07B11A76286A2D7628B11A1A07F8F1E2DFCDD422D342DB60EBFFFF9E14BC24DB2C302B1C20090EE5F84DE588D794D289D74EE5E3F8080E1C20312BDA2CBD249E14FFFF63EB40DB24D3CFD4E4DFF6F11A07B01A7628692D7528B01A1A07F6F1E2DFCED423D341DB62EBFFFF9E14BD24DA2C302B1D20080EE4F84DE587D795D289D74FE5E4F8090E1D20302BDA2CBE249E14020061EB40DB24D3CDD4E2DFF6F11A07B21A75286A2D7628B11A1A07F7F1E3DFCED425D344DB61EBFFFF9D14BF24DC2C302B1C20080EE5F84EE588D794D288D74CE5E5F8080E1C20312BDA2CBE249E14010062EB42DB24D3CED4E4DFF5F11B07B11A7628692D7628B01A1A07F6F1E3DFCED425D342DB60EB00009D14BE24DB2C302B1D20070EE4F84EE588D795D288D74DE5E5F8080E1E20312BDA2CBE249D14FFFF61EB42DB25D3CED4E1DFF8F11A07B21A7628692D7728B11A1B07F6F1E4DFCDD425D341DB61EBFFFF9E14BE24DA2C312B1D200A0EE7F84DE589D795D287D74DE5E5F8080E1B20322BDA2CBD249D14000061EB41DB23D3CED4E2DFF5F11A07B11A7728692D7628B01A1C07F7F1E2DFCFD425D340DB60EB01009D14BD24DB2C312B1B20070EE4F84DE588D797D287D74FE5E4F8080E1D20302BD92CBE249C14000061EB43DB24D3CDD4E3DFF7F11A07B11A7628692D7728B11A1B07F7F1E2DFCED423D342DB60EB00009E14BD24DC2C312B1C20090EE7F84EE589D795D288D74DE5E5F8080E1D20302BDC2CBD249D14010063EB42DB24D3CED4E2DFF8F11A07B11A76286B2D7728B11A1A07F7F1E2DFCED424D341DB62EBFFFF9D14BE24DB2C312B1B20090EE5F84EE589D796D288D74EE5E5F8080E1D20302BDA2CBF249E14000061EB42DB24D3CFD4E2DFF7F11A07B01A7828692D7628B11A1A07F7F1E2DFCED424D341DB62EBFFFF9F14BC24DA2C312B1C20080EE5F84FE58AD796D287D74DE5E4F8080E1C20302BDA2CBD249D14FFFF62EB41DB24D3D0D4E2DFF8F11A07B11A7628692D7628B11A1A07F8F1E3DFCED425D341DB62EB00009D14BE24DB2C302B1C20080EE5F84DE589D795D288D74EE5E5F8080E1D20312BDA2CBD249D14FFFF61EB41DB24D3CDD4E2DFF8F11B07B11A7628692D7728B11A1A07F7F1E3DFCED425D342DB62EB01009E14BE24DC2C312B1D20080EE4F84EE58AD795D289D74EE5E5F8090E1D20302BDB2CBE249C14000063EB42DB25D3CED4E3DFF7F11A07B11A7628692D7728B11A1907F7F1E2DFCED424D342DB63EBFFFFA014BD24DB2C312B1D20080EE5F84EE588D796D288D74EE5E4F8090E1B20302BDA2CBE249E14010060EB42DB24D3CED4E2DFF6F11A07B11A77286A2D7828AF1A1B07F7F1E2DFD0D423D342DB62EBFEFF9F14BC24DB2C312B1D20090EE4F84EE589D795D288D74FE5E5F8080E1C20312BDA2CBD249D14000063EB41DB25D3CED4E1DFF7F11A07AF1A75286A2D7628B11A1B07F7F1E4DFCED424D342DB62EBFFFF9D14BE24DA2C302B1E20060EE6F84DE58AD795D28AD74DE5E4F8080E1D20302BDC2CBD249E14FDFF62EB3FDB26D3CBD4E3DFF6F11C07AF1A7928682D7928AF1A1D07F4F1E5DFCCD428D33EDB65EBFDFFA114B924DF2C2C2B2020040EEAF849E58ED790D28ED748E5EAF8040E23202B2BE22CB724A514F9FF69EB3ADB2AD3C5D4EADFEDF12207A91A8028612D8028A71A2407EBF1F1DFC0D438D323DBA9EB";
		
	}
	
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the Recorder; that thread must have one, and all listener callbacks run there.
	 */
	private final Handler recorderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case MSG_START_RECORD:
				RecordStartEvent();
				break;
			// The VAD work is moved off the handler thread, one chunk at a time in arrival order.
			case MSG_RECORD_STREAM:
				short[] streambuffer = data.getShortArray("buffer");
				if(streambuffer!=null &&streambuffer.length>0)
					streamThreadPool.execute(new runStream(streambuffer));
				break;
			case MSG_END_RECORD:
				RecordStopEvent();				
				break;
			// Order matters: the joined segment goes out before onStreaming. Unless noStop is set,
			// record_stop clears isRecording, so runRecord ends after its current read. A message
			// without voice_end reads as false and only triggers onStreaming.
			case MSG_VAD_END:
				boolean voice_end=data.getBoolean("voice_end");
				if(voice_end){
					bufferslength=0;
					RecordPartEvent(otherParams);
					if (!noStop)
						record_stop();
				}
				int vadState = data.getInt("vadState");
				String vadMsg = data.getString("vadMsg");
				int index = data.getInt("index");
				RecordStreamEvent(vadState,vadMsg,index);
				break;
			case VOL_EVENT:
				double volume = Double.valueOf(msg.obj+"");
				volEvent(volume);
				break;
			}			
		}
	};
	
	/**
	 * Runs one chunk through the VAD, or stores it as is when the VAD is off, and posts the result
	 * to the handler.
	 */
	private class runStream implements Runnable {
		short[] streambuffer;
		public runStream(short[] streambuffer) {
			this.streambuffer=streambuffer;
		}
		@Override
		public void run() {
			// buffers is shared with the handler's thread, which joins and clears it.
			synchronized (Recorder.this) {
				Bundle data = new Bundle();
				boolean voice_end=false;
				if(vadOpen==true){				
					// result layout: [0] = VAD state, [1] = sample count, [2..] = samples
					short[] Resbuffer=ASR.ITRI_ClientVAD(streambuffer,streambuffer.length,streamLength);
				
					int vadState = Resbuffer[0];
					int vadBufferLength = Resbuffer[1];				
					vadStreamBuffer=new short[vadBufferLength];
					System.arraycopy(Resbuffer, 2, vadStreamBuffer, 0, vadBufferLength); 
					String vadMsg;
					// State 0 stores nothing. State 1 stores the chunk and, once bufferslength
					// reaches maxLength, is forced to end: with 800-sample results and maxLength
					// 80000, the 100th voiced chunk ends the segment. State 2 stores the chunk and
					// resets the VAD. Any other state ends the segment with nothing stored.
					switch(vadState){
					case 0:
						vadMsg = "UNVOICE";
						break;
					case 1:
						vadMsg = "VOICE";
						bufferslength+=vadStreamBuffer.length;
						if(bufferslength>=maxLength){
							vadState=2;
							vadMsg = "VOICE END";
							voice_end=true;
							ASR.ITRI_resetClientVAD();
							Log.e("asrdev", "voice over max sec");
						}			

						if(buffers==null)
							buffers=new ArrayList<short[]>();
						buffers.add(vadStreamBuffer);	
						buffer_part_index++;			
						break;
					case 2:
						vadMsg = "VOICE END";
						voice_end=true;
						if(buffers==null)
							buffers=new ArrayList<short[]>();
						buffers.add(vadStreamBuffer);	
						ASR.ITRI_resetClientVAD();
						buffer_part_index++;		
						break;
					default:
						vadMsg = "NO VOICE";
						voice_end=true;
						break;
					}
				
					data.putInt("vadState", vadState);
					data.putString("vadMsg", vadMsg);
				}else{		
					vadStreamBuffer=streambuffer;
					bufferslength+=vadStreamBuffer.length;
					if(bufferslength>=maxLength)
						voice_end=true;
					if(buffers==null)
						buffers=new ArrayList<short[]>();
					buffers.add(vadStreamBuffer);
			}
			
				data.putBoolean("voice_end", voice_end);
				data.putInt("index", buffer_part_index);
			
				Message msg = new Message();
				msg.what = MSG_VAD_END;
				msg.setData(data);
				recorderHandler.sendMessage(msg);
			}
		}
	}
	
	
	
	/**
	 * Gives the mean square of the samples in decibels: if every sample is ±100, the sum of
	 * squares over len equals 10000, which gives 40 dB. An all-zero buffer gives negative
	 * infinity.
	 */
	private class volEvent implements Runnable {
		short[] buffer;
		int len;
		public volEvent(short[] buffer,int len) {
			this.buffer = buffer;
			this.len = len;
		}
		@Override
		public void run() {
			long v = 0;
			for (int i = 0; i < buffer.length; i++) {
				v += buffer[i] * buffer[i];
			}
			double volume = 10 * Math.log10((double) v / len);
			recorderHandler.obtainMessage(VOL_EVENT,
					volume + "").sendToTarget();
		}
	}
	
	/**
	 * -1 means no chunk is stored in the current recording; runRecord resets it at each start.
	 */
	int buffer_part_index = -1;
	
	/**
	 * Set by stopRecord and cleared by record; after the loop it decides whether the final end
	 * message is sent.
	 */
	boolean user_stop_record=false;
	
	/**
	 * Owns the read loop: it fills the capture array from AudioRecord, cuts out streamLength
	 * chunks for the handler, and sends end events when isRecording turns false.
	 */
	private class runRecord implements Runnable {
		int Sec;
		public runRecord( int Sec) {
			this.Sec=Sec;
		}

		@Override
		public void run() {			
			Message msg = new Message();
			msg.what = MSG_START_RECORD;
			recorderHandler.sendMessage(msg);
			isRecording = true;
			
			// The AudioRecord is made once and reused by later recordings until release sets it to
			// null.
			if(audioRecord==null){
				audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.VOICE_RECOGNITION, 
						audioFrequency, audioChannel, audioEncoding, minbuffersize);
			}
			
			// A Sec above 1 overrides maxSec: noStop passes 15, giving 15*8000 = 120000 samples at
			// 8000 Hz.
			if(Sec>1){
				maxLength=audioFrequency*Sec;		
			}else{
				maxLength=audioFrequency*maxSec;
			}
			
			 
			// Holds twice maxSec seconds: at 8000 Hz and 10 s this is 160000 samples. Without
			// noStop, recording stops when it is full.
			int AudioBufferLength = audioFrequency*maxSec*2;
			short[] sAudioBuffer = new short[AudioBufferLength];
			short[] buffer = new short[minbuffersize];
			Record_index = 0;

			audioRecord.startRecording();
			buffer_part_index = -1;
			boolean wrapped = false;
			do {
				int bufferReadResult = audioRecord.read(buffer, 0, minbuffersize);
				// The clone keeps this read's samples for the volume task, because the next read
				// overwrites buffer.
				volThreadPool.execute(new volEvent(buffer.clone(),bufferReadResult));
				for (int i = 0 ; i < bufferReadResult ; i++) {
					
					// In noStop mode the index wraps to 0 after the last slot, so the buffer is
					// reused as a ring. Otherwise recording ends once the buffer is full.
					if (Record_index == AudioBufferLength) {						
						if(noStop){
							Record_index = 0;							
							wrapped = true;
						}else{
							isRecording = false;
							break;
						}
					}
					sAudioBuffer[Record_index] = buffer[i];
					
					// A chunk is emitted when the index is one past a multiple of streamLength. At
					// 8000 Hz streamLength is 800, so chunks fire at index 801, 1601 and so on,
					// and each copies the 800 samples ending at the current index (801 copies
					// 2..801). After a wrap, the chunk at index 1 takes its head from the end.
					if ((Record_index >= streamLength -1 || wrapped)&&Record_index%streamLength==1) {
						int startIndex = Record_index - streamLength +1;
						short[] streambuffer = new short[streamLength];
						// Only after a wrap: at index 1, startIndex = 1-800+1 = -798, so 798
						// samples come from the end of the array (from 159202 in a 160000 array)
						// and 2 from positions 0 and 1.
						if (startIndex < 0) {
							System.arraycopy(sAudioBuffer, AudioBufferLength + startIndex, streambuffer, 0, -startIndex);
							System.arraycopy(sAudioBuffer, 0, streambuffer, -startIndex, Record_index + 1);
						} else {
							System.arraycopy(sAudioBuffer, startIndex, streambuffer, 0, streamLength);
						}
						Message msg1 = new Message();
						Bundle data = new Bundle();						
						data.putShortArray("buffer", streambuffer);
						msg1.what = MSG_RECORD_STREAM;
						msg1.setData(data);
						
						recorderHandler.sendMessage(msg1);	
					}
					Record_index++;
				}

			} while (isRecording);
			record_stop();
			Message msg1 = new Message();	
			// A user stop has no VAD end, so an end message is made up here, but only if at least
			// one chunk was stored.
			if(user_stop_record&&buffer_part_index>-1){
				Log.e(debugStr, "user_stop_record");
				Bundle data = new Bundle();
				int vadState=-1;
				String vadMsg="VAD NOT OPEN";
				if(vadOpen){
					vadState=2;
					vadMsg = "VOICE END";
				}
				data.putInt("vadState", vadState);
				data.putString("vadMsg", vadMsg);
				data.putInt("index", buffer_part_index);
				msg1.what = MSG_VAD_END;
				msg1.setData(data);
				recorderHandler.sendMessage(msg1);
			}
			recorderHandler.obtainMessage(MSG_END_RECORD).sendToTarget();
		}
	}

	
	private void init(){
		// The minimum buffer size depends on rate, channel and encoding, so it must be computed
		// after those fields are set.
		minbuffersize=AudioRecord.getMinBufferSize(audioFrequency, audioChannel, audioEncoding);
		maxLength=audioFrequency*maxSec;

		// Only 8000 and 16000 map to a recognizer class.
		switch (audioFrequency) {
			case 8000   :  ASR = new HelloWFSTASR8K(); break;
			case 16000  :  ASR = new HelloWFSTASR16K(); break;
			default     :  break;
		}
		
		ASR.ITRI_initClientVAD();

		recordThreadPool = Executors.newFixedThreadPool(1);
		streamThreadPool = Executors.newFixedThreadPool(1);
		volThreadPool = Executors.newFixedThreadPool(1);
		// Resets the chunk size to 100 ms of samples for the configured rate.
		streamLength=audioFrequency/10;
		Log.e("asrdev","recorder init");
	}
	
	/**
	 * Formats the text as "[Recorder]" + message + "(code)"; it is always logged and also sent to
	 * onErr when a listener is set.
	 */
	private void showErr(int ret , String msg){
		String msg_str = "["+debugStr+"]"  +msg + "("+ret+")";
		if(onRecorderListener == null){
			Log.e(debugStr, "["+debugStr+"]"+ "onRecorderListener not Initialization");
			Log.e(debugStr, msg_str);
		}else{
			Log.e(debugStr, msg_str);
			onRecorderListener.onErr(ret, msg_str);
			
		}
	}
}
