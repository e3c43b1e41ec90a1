/*
 * Holds the player's profile in static fields shared by every UserInfo instance and by the static
 * getters. Constructing an instance reloads experience, score, name, question counts and email
 * from GameData, overwriting the shared values; the instance setters and add methods update the
 * shared value and save it back. LoginID, RemoteID, device and android_id have only static setters
 * and are never saved, so they live only in memory.
 */
package itri.icl.quiz.tool;

import android.content.Context;

public class UserInfo {
	
	static final String TAG = "userinfo";
	static final String KEY_EXP = "exp";
	static final String KEY_NAME = "name";
	static final String KEY_SCOPE = "scope";
	static final String KEY_qaCount = "qaCount";
	static final String KEY_qaSuccess = "qaSuccess";
	static final String KEY_email = "email";
	
	/**
	 * Until the first UserInfo is constructed, the static getters return 0 for the counters and
	 * null for name.
	 */
	private static int exp;
	private static int scope;
	private static String name;
	private static int qaCount;
	private static int qaSuccess;
	private static String LoginID;
	private static String RemoteID;
	private static String email = "";
	private static String device = "" ;
	private static String android_id = "" ;
	/**
	 * A public flag with no logic here; callers read and write it directly.
	 */
	public static boolean logining = false;
	
	GameData gamedata;
	
	public UserInfo(Context context){
		gamedata = new GameData(context,TAG);
		
		exp = gamedata.getInt(KEY_EXP, 0);
		scope = gamedata.getInt(KEY_SCOPE, 0);
		// The label is passed as the fallback for a name never saved.
		name = gamedata.getString(KEY_NAME,"挑戰者");
		qaCount = gamedata.getInt(KEY_qaCount, 0);
		qaSuccess = gamedata.getInt(KEY_qaSuccess, 0);
		email = gamedata.getString(KEY_email,"");
	}
	
	public static void setRemoteID(String _RemoteID)
	{
		RemoteID = _RemoteID;
	}
	
	public static String getRemoteID()
	{
		return RemoteID ;
	}
	
	public static void setLoginID(String _LoginID)
	{
		LoginID = _LoginID;
	}
	
	public static String getLoginID()
	{
		return LoginID;
	}
	
	public String setEmail(String _email)
	{
		email = _email;
		gamedata.save(KEY_email, email);
		return email;
	}
	
	public static String getEmail()
	{
		return email ;
	}
	
	
	public static void setAndroid_id(String _android_id)
	{
		android_id =_android_id;
	}
	
	public static String getAndroid_id()
	{
		return android_id ;
	}
	
	public static void setDevice(String _device)
	{
		device =_device;
	}
	
	public static String getDevice()
	{
		return device ;
	}
	
	/**
	 * Adds to the shared total and saves the sum, e.g. exp 40 plus 15 stores and returns 55; a
	 * negative add_exp lowers it.
	 */
	public int addExp (int add_exp){
		exp = exp+add_exp;
		gamedata.save(KEY_EXP, exp);
		return exp;
	}
	
	/**
	 * Replaces exp outright.
	 */
	public int setExp (int _exp){
		exp = _exp ;
		gamedata.save(KEY_EXP, exp);
		return exp;
	}
	
	public static int getExp(){
		return exp;
	}
	
	public String setName(String _name){
		name = _name;
		gamedata.save(KEY_NAME, name);
		return name;
	}
	
	public static String getName(){
		return name;
	}
	
	/**
	 * qaCount and qaSuccess are separate running totals; adding to one never changes the other.
	 */
	public int addQaCount(int count){
		qaCount += count;
		gamedata.save(KEY_qaCount, qaCount);
		return qaCount;
	}
	
	public static int getQaCount(){
		return qaCount;
	}
	
	public int addQaSuccess(int count){
		qaSuccess += count;
		gamedata.save(KEY_qaSuccess,qaSuccess);
		return qaSuccess;
	}
	
	public static int getQaSuccess(){
		return qaSuccess;
	}
}
