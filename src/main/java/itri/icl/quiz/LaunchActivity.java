/*
 * Launch screen that obtains six runtime permissions, signs in, and makes sure the speech resource
 * folders are present before opening HomeActivity. Once every permission is granted, init() builds
 * the shared helpers and starts a Google sign-in; its callback posts a login request to the game
 * server through Remote. The login reply updates user data and the expected resource size.
 * checkFile() then either opens the home screen or triggers a zip download, which Ziper unpacks
 * before the home screen opens. Progress and errors appear in loading_msg, and the activity
 * finishes when HomeActivity returns.
 */
package itri.icl.quiz;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import itri.icl.quiz.tool.Google_plus;
import itri.icl.quiz.tool.Prop;
import itri.icl.quiz.tool.Remote;
import itri.icl.quiz.tool.UserInfo;
import itri.icl.quiz.tool.Ziper;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends Activity implements Remote.OnRemoteListener, Ziper.OnZiperListener, Google_plus.OnGoogleListener{

	private static int SPLASH_TIME_OUT = 2000;
	TextView loading_msg;
	Remote remote;
	Ziper ziper;
	UserInfo userinfo;
	Google_plus google;
	boolean login = false;
	boolean init = false;
	
	private static final int RECORD_AUDIO_REQUEST_CODE = 2001;
	private static final int ACCESS_NETWORK_STATE_REQUEST_CODE = 2002;
	private static final int ACCESS_WIFI_STATE_REQUEST_CODE = 2003;
	private static final int INTERNET_REQUEST_CODE = 2004;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 2005;
	private static final int GET_ACCOUNTS_REQUEST_CODE = 2006;
	private static final int USE_CREDENTIALS_REQUEST_CODE = 2007;
	/**
	 * Number of grants needed before init() runs. It matches the six checks in onCreate and the
	 * six entries of REQUEST_PERMISSIONS.
	 */
	private static final int AllPermissionCheck = 6;
	/**
	 * Counts permissions that were already granted or granted in a callback. A denial never
	 * increments it, so one refused permission halts startup at the denial message.
	 */
	private int NowPermissionCheck = 0;
	// 同時只能有一個權限請求；請求中再要求的權限會立刻以空陣列取消，等前一個回覆後再要求
	private static final String[] REQUEST_PERMISSIONS = { Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS };
	/**
	 * Holds request codes whose dialogs came back cancelled. onRequestPermissionsResult replays
	 * them one at a time, in arrival order.
	 */
	private final LinkedList<Integer> waitingRequests = new LinkedList<Integer>();
	
	private static final int LOADING_Login = 1001;
	private static final int LOADING_Download = 1002;
	private static final int LOADING_Unzip = 1003;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		// 設定為全螢幕
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().hide();
        
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

		// Each of the six blocks either requests a missing permission or counts one that is
		// already granted. When all six are granted up front, the sixth PermissionCheck call runs
		// init() inside onCreate.
		if (ContextCompat.checkSelfPermission(
		        this, Manifest.permission.RECORD_AUDIO)
		        != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.RECORD_AUDIO }, RECORD_AUDIO_REQUEST_CODE);
		}else{
			NowPermissionCheck++;
			PermissionCheck();
		}
		
		if (ContextCompat.checkSelfPermission(
		        this, Manifest.permission.ACCESS_NETWORK_STATE)
		        != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_NETWORK_STATE }, ACCESS_NETWORK_STATE_REQUEST_CODE);
		}else{
			Log.e("quiz_dev", "sdfdfsdf");
			NowPermissionCheck++;
			PermissionCheck();
		}
		
		if (ContextCompat.checkSelfPermission(
		        this, Manifest.permission.ACCESS_WIFI_STATE)
		        != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_WIFI_STATE }, ACCESS_WIFI_STATE_REQUEST_CODE);
		}else{
			NowPermissionCheck++;
			PermissionCheck();
		}
		
		if (ContextCompat.checkSelfPermission(
		        this, Manifest.permission.INTERNET)
		        != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.INTERNET }, INTERNET_REQUEST_CODE);
		}else{
			NowPermissionCheck++;
			PermissionCheck();
		}
		
		if (ContextCompat.checkSelfPermission(
		        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
		}else{
			NowPermissionCheck++;
			PermissionCheck();
		}
		
		if (ContextCompat.checkSelfPermission(
		        this, Manifest.permission.GET_ACCOUNTS)
		        != PackageManager.PERMISSION_GRANTED) {
		    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.GET_ACCOUNTS }, GET_ACCOUNTS_REQUEST_CODE);
		}else{
			NowPermissionCheck++;
			PermissionCheck();
		}
		
		loading_msg = (TextView) findViewById(R.id.loading_msg);
			
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array is queued instead of being treated as a denial, so that permission
		// is requested again later.
		if( grantResults.length == 0 ){
			waitingRequests.add(requestCode);
			return;
		}
		// Only the first entry is checked, because every request here carries exactly one
		// permission.
		if( grantResults[0] == PackageManager.PERMISSION_DENIED ){
			String msg = "";
			switch(requestCode){
			case RECORD_AUDIO_REQUEST_CODE:
				msg = getString(R.string.RECORD_AUDIO_DENIED);
				break;
			case ACCESS_NETWORK_STATE_REQUEST_CODE:
				msg = getString(R.string.ACCESS_NETWORK_STATE_DENIED);
				break;
			case ACCESS_WIFI_STATE_REQUEST_CODE:
				msg = getString(R.string.ACCESS_WIFI_STATE_DENIED);
				break;
			case INTERNET_REQUEST_CODE:
				msg = getString(R.string.INTERNET_DENIED);
				break;
			case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
				msg = getString(R.string.WRITE_EXTERNAL_STORAGE_DENIED);
				break;
			case GET_ACCOUNTS_REQUEST_CODE:
				msg = getString(R.string.GET_ACCOUNTS_DENIED);
				break;
			
			}
			loading_msg.setText(msg);
		}else{
			NowPermissionCheck++;
			PermissionCheck();
		}
		// This runs after both a grant and a denial, so queued requests keep advancing even after
		// an earlier permission was refused.
		if( !waitingRequests.isEmpty() ){
			int code = waitingRequests.poll();
			// The code maps back to its permission by its offset from 2001. For example, 2005
			// gives index 4, WRITE_EXTERNAL_STORAGE, so only codes 2001 to 2006 index the array.
			ActivityCompat.requestPermissions(this, new String[]{ REQUEST_PERMISSIONS[code - RECORD_AUDIO_REQUEST_CODE] }, code);
		}
	}
	
	// 所有權限都取得後才初始化
	public void PermissionCheck(){
		if( NowPermissionCheck == AllPermissionCheck ){
			init();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	// 結束時 登出USER INFO
	@Override
	protected void onStop() {
		// Ends the Google sign-in session each time the activity stops. google stays null until
		// init() has run.
		super.onStop();
		if (google != null) {
			google.endLogin();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing this flag makes the next onLoginComplete send a server login again.
		UserInfo.logining = false;
	}
	
	/**
	 * Remote is created before startLogin because onLoginComplete calls login(), which posts
	 * through remote. The init flag is reset here and set true only after the files are confirmed
	 * or unpacked.
	 */
	public void init(){
		google = new Google_plus(this);
		google.setOnGoogleListener(this);
		google.init();

		new Prop(this);
		userinfo = new UserInfo(this);
		new CONFIG(this);

		remote = new Remote();
		remote.setRemoteListener(this);

		ziper = new Ziper();
		ziper.setZiperListener(this);
		
		String  android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Joins DEVICE, MODEL and PRODUCT with "|". Both this string and the ID are stored
		// statically for login().
		String  device = Build.DEVICE + "|" + Build.MODEL + "|" + Build.PRODUCT; 
		UserInfo.setDevice(device);
		UserInfo.setAndroid_id(android_id);
		init = false;
		google.startLogin();
		
	}

	@Override
	public void onRemoteDownloadProcess(int remoteid, int state, String result, int method,
			String filepath, int process) {
		int res =0;
		// Each case label is a Remote state constant multiplied by a request id (1001 for login,
		// 1002 for download), so one switch dispatches on both values. Java rejects duplicate
		// labels, so these products must stay distinct.
		switch(remoteid*state){
			case Remote.START_LINK_STATE * LOADING_Login:
				loading_msg.setText("登入服務中");
				break;
			case Remote.START_LINK_STATE * LOADING_Download:
				loading_msg.setText("開始下載必要檔案");
				break;
			case Remote.SUCCESS_STATE * LOADING_Login:
				// RemoteID, LoginID
				Log.e("quiz_dev","success");
				JSONObject login_ret = null;
				String login_status = "";
				try {
					login_ret = new JSONObject(result);
					// Status "0" or "1" means success; any other value shows the login failure
					// message.
					login_status = login_ret.getString("status");
					// 成功
					if ( login_status.equals("0") || login_status.equals("1") ){
						// 有email且是同一人
						if ( !login_ret.getString("email").isEmpty() && UserInfo.getEmail().equals(login_ret.getString("email") ) ){
							// For the same account, the server's exp replaces the local value.
							userinfo.setExp(login_ret.getInt("exp")); 
						}
						else{
							// For a different or empty email, the reply's email is adopted and the
							// server exp is added to the local one; for example, local 30 plus
							// server 50 gives 80.
							userinfo.setEmail(login_ret.getString("email"));
							userinfo.setExp(UserInfo.getExp() + login_ret.getInt("exp"));
						}
						UserInfo.setRemoteID(login_ret.getString("user_sn"));
						UserInfo.setLoginID(login_ret.getString("login_id"));		
						
						// These server values replace the CONFIG defaults before checkFile()
						// compares folder sizes and before unzip progress divides by the entry
						// count.
						CONFIG.initFolderSize = Integer.valueOf(login_ret.getString("init_file_size"));
						CONFIG.initZipCount = Integer.valueOf(login_ret.getString("init_file_count"));
						UserInfo.logining = true;
						loading_msg.setText("登入服務完成");
						loading_msg.setText("檢查檔案");
						// 0 opens the home screen, 1 downloads the zip, and any other value means
						// the data root could not be created.
						res = checkFile();
						if (res == 0) {
							loading_msg.setText("檢查檔案完成");
							init = true;
							goHome();
						} else if(res == 1){
							download();
						} else {
							loading_msg.setText("發生錯誤，請重新啟動程式");
						}
					}  else {
						loading_msg.setText("登入失敗，請重新啟動程式");
					}
					
					
					
				} catch (JSONException e) {
					e.printStackTrace();
					loading_msg.setText("登入失敗，請重新啟動程式");
				}
				break;
			case Remote.SUCCESS_STATE * LOADING_Download:
				loading_msg.setText("下載完成");
				// 開始解壓縮檔案
				File zipfile = new File(filepath);
				
				if (zipfile.exists()) {
					loading_msg.setText("解壓縮檔案");
					// Unpacks next to the zip. For a path like /sdcard/quiz/data/resource16K.zip,
					// the target is /sdcard/quiz/data/ with the trailing slash kept. If the file
					// is absent, nothing is unpacked.
					String path = filepath.substring( 0, filepath.lastIndexOf("/") + 1 );
					ziper.unzip(filepath, path);
				}
				break;
			case Remote.Downloading_STATE * LOADING_Download:
				loading_msg.setText("開始下載必要檔案(" + process + "%)");
				break;
			case Remote.URL_ERROR_STATE * LOADING_Login:
			case Remote.URL_ERROR_STATE * LOADING_Download:
				loading_msg.setText("無法連線，請確認網路狀況");
				break;
			case Remote.CONNECT_FAIL_STATE * LOADING_Login:
			case Remote.CONNECT_FAIL_STATE * LOADING_Download:
				loading_msg.setText("無法連上網路，請確認網路狀況");
				break;
			default:
				break;
		}
	}

	@Override
	public void onZiperProcess(int state, String file, int filecount) {
		switch(state){
			case Ziper.StateUnCompressing:
				// Shows an integer percent of CONFIG.initZipCount. With 335 entries, 100 unpacked
				// files show 29%, since 10000 / 335 is truncated.
				loading_msg.setText("正在解壓縮(" +  filecount * 100 / CONFIG.initZipCount + "%)");
				break;
			case Ziper.StateFinish:
				loading_msg.setText("解壓縮完成");
				init = true;
				goHome();
				break;
			default:
				break;
		}
	}
	
	// remote request 登入
	public void login(String android_id, String device, String email) {
		String url = CONFIG.remoteAPIUrl + "login";
		// Only device and email are URL-encoded; android_id is inserted as is. The email is empty
		// when Google sign-in did not report a login.
		String params = "android_id=" + android_id + "&" + "device=" + Uri.encode(device)
				+ "&" + "gmail=" + Uri.encode(email);
		// Request id LOADING_Login routes the reply to the login cases of onRemoteDownloadProcess.
		remote.post(LOADING_Login, url, params, false, false);
	}

	
	// 檢查舊檔案
	public int checkFile() {
		// Returns 0 when all three resource folders exist and their combined size equals
		// CONFIG.initFolderSize exactly. Returns 1 when any folder is missing or the size differs;
		// for example, 33403700 against 33403707 forces a new download. Returns -1 when the data
		// root still does not exist after mkdirs.
		int res = 0;
		File folder = new File(CONFIG.rootPath);
        if ( !folder.exists() ){
            folder.mkdirs();
        }
        if( folder.exists() ){
        	File initFolderAdultFile = new File(CONFIG.initFolderAdult);
        	File initFolderChildFile = new File(CONFIG.initFolderChild);
        	File initSpkAtt = new File(CONFIG.initFolderSpkAtt);

        	if ( initFolderAdultFile.exists() && initFolderChildFile.exists() && initSpkAtt.exists()) {
        		long size = folderSize(initFolderAdultFile);
        		size += folderSize(initFolderChildFile);
            	size += folderSize(initSpkAtt);
            	if (size == CONFIG.initFolderSize) {
            		res = 0;
            	} else {
            		res = 1;
            	}
        	} else { 
        		res = 1;
        	}
        	
        } else {
        	res = -1;
        }
        
		return res;
	}

	// 計算資料夾大小
	public static long folderSize(File directory) {
	    // Sums file sizes recursively through subfolders. The argument must be an existing
	    // directory, since listFiles returns null for anything else.
	    long length = 0;
	    for (File file : directory.listFiles()) {
	        if (file.isFile())
	            length += file.length();
	        else
	            length += folderSize(file);
	    }
	    return length;
	}
	
	// remote request 下載檔案
	public void download() {
		// 取得 resource16K檔案
		String url = CONFIG.remoteDownloadUrl + "resource16K.zip";
		// Request id LOADING_Download routes progress and completion to the download cases; the
		// success case starts the unzip.
		remote.get(LOADING_Download, url, "", true, false);
	}

	// 去主畫面
	public void goHome(){
		Intent i = new Intent(LaunchActivity.this,  HomeActivity.class);
		// Uses request code 1. onActivityResult finishes this activity for any result, so leaving
		// the home screen does not return to the launch screen.
		startActivityForResult(i,1);
	}
	
	 protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 finish();
	}
	 
	@Override
	public void onLoginComplete(int status, Bundle msg) {
		String email = "";
		// The email stays empty unless Google reports STATUS_LOGIN.
		if(status == Google_plus.STATUS_LOGIN){
			email = msg.getString("email");
		}
		// 沒有登入或者不同帳號 重新登入
		if ( !UserInfo.getEmail().equals(email) || !UserInfo.logining )
		{
			// When the email matches and a session is active, no request is sent, so no reply
			// reaches onRemoteDownloadProcess.
			login(UserInfo.getAndroid_id(), UserInfo.getDevice(), email);
		}
	}

	@Override
	public void onLogout() {
		
	}
	

}
