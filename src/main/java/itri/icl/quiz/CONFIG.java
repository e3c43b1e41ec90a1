/*
 * Holds app-wide settings in static fields: fixed data paths and server URLs built from one base,
 * plus user preferences that the constructor loads from a GameData store named "config". Each
 * setter saves the new value to that store and then updates the matching static field, so code
 * reading the statics sees what was persisted. Until a CONFIG is constructed, the statics keep
 * their declared defaults.
 */
package itri.icl.quiz;

import android.content.Context;

import itri.icl.quiz.tool.GameData;

public class CONFIG {
	public static final String rootPath = "/sdcard/quiz/data/";
	// The system property quiz.server points every server URL at another game server.
	public static final String remoteServerUrl = System.getProperty("quiz.server", "http://203.0.113.10/quiz/");
	public static final String remoteAPIUrl = remoteServerUrl + "api/";
	public static final String remotePAGEUrl = remoteServerUrl + "page/";
	public static final String remoteDownloadUrl = remoteServerUrl + "download/";
	public static boolean sound_effect = true;
	public static int ttsspeaker = 1;
	public static int adultchild = 0;
	public static final String initFolderAdult = rootPath + "resource16K";
	public static final String initFolderChild = rootPath + "resource16Kchild";
	public static final String initFolderSpkAtt = rootPath + "resource16KSpkAtt";
	/**
	 * Defaults for the expected total byte size of the three resource folders and for the number
	 * of zip entries. LaunchActivity overwrites both from the server login reply.
	 */
	public static long initFolderSize = 33403707;
	public static int initZipCount = 335;
	public static String initFolder = "";
	public static boolean needhint_1 = false;
	public static boolean needhint_2 = false;
	GameData gamedata;
	
	public CONFIG(Context act) {
		gamedata = new GameData(act, "config");
		sound_effect = gamedata.getBoolean("sound_effect");
		ttsspeaker =  gamedata.getInt("ttsspeaker", 1);	
		adultchild =  gamedata.getInt("adultchild");
		// Joins the three folder paths with single spaces, speaker-attribute folder first.
		initFolder = initFolderSpkAtt + " " + initFolderAdult + " " + initFolderChild;
		needhint_1 = gamedata.getBoolean("needhint_1", true);
		needhint_2 = gamedata.getBoolean("needhint_2", true);
	}
	
	public void setNeedhint_1(boolean onoff){
		gamedata.save("needhint_1", onoff);
		needhint_1 = onoff;
	}
	
	public void setNeedhint_2(boolean onoff){
		gamedata.save("needhint_2", onoff);
		needhint_2 = onoff;
	}
	
	public void setSound(boolean onoff){
		gamedata.save("sound_effect", onoff);
		sound_effect = onoff;
	}
	
	public void setTTSSpeaker(int tts){
		gamedata.save("ttsspeaker", tts);
		ttsspeaker = tts;
	}
	
	public void setSRAdultChild(int adultchild){
		gamedata.save("adultchild", adultchild);
		CONFIG.adultchild = adultchild;
	}
	
}
