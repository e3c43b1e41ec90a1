/*
 * Runs HTTP GET or POST requests one at a time on a single-thread pool and reports each request's
 * progress to one listener on the thread that created this object. get and post queue a runConnect
 * task. Its run opens the connection and then either saves the response body to a file under a
 * fixed data directory or collects it as text, calling downloadProcess at each stage.
 * downloadProcess packs the state, id, method, text, file path and percent into a Bundle message;
 * myHandler unpacks it and calls onRemoteDownloadProcess, so setRemoteListener must be called
 * before any request's first message is handled.
 */
package itri.icl.quiz.tool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Remote{

	public static final int MethodGET = 1;
	public static final int MethodPOST = 2;
	
	/**
	 * Receives every update for a request: id is the caller's own tag, state is one of the *_STATE
	 * values, and process carries a percent only with Downloading_STATE, else 0.
	 */
	public interface OnRemoteListener {
		public void onRemoteDownloadProcess(int id,int state,String result,int Method,String path,int process);
	}
	
	public static final int START_LINK_STATE = 5;
	public static final int SUCCESS_STATE = 6;
	public static final int Downloading_STATE = 7;
	public static final int URL_ERROR_STATE = 8;
	public static final int CONNECT_FAIL_STATE = 9;
	
	/**
	 * Read and connect timeouts in milliseconds, applied to every connection this instance opens.
	 */
	int ReadTimeout = 10000;
	int ConnectTimeout = 15000;
	/**
	 * The Message.what used for every update; the handler passes on nothing for other codes.
	 */
	static final int Download_Process = 4;
	
	/**
	 * A Handler built with no Looper argument binds to the creating thread's Looper, so the
	 * listener runs on that thread, not on the pool thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case Download_Process: {
				int state = data.getInt("state", -1);
				int method = data.getInt("method", 0);
				String result = data.getString("result", "");
				String filepath = data.getString("filepath", "");
				int process_number = data.getInt("process");
				int remoteid = data.getInt("id",0);
				onRemoteListener.onRemoteDownloadProcess(remoteid,state,result,method,filepath,process_number);
				break;
			}
			}
			super.handleMessage(msg);
		};
	};

	OnRemoteListener onRemoteListener;
	
	/**
	 * One worker, so queued requests run one after another in submission order.
	 */
	ExecutorService RemoteThreadPool = Executors.newFixedThreadPool(1);
	
    Compressor compressor = new Compressor(); 
    
    class runConnect implements Runnable{
    	int remoteid;
        int method;
    	String url;
        String params;
    	boolean download;
    	boolean resultUnCompress;
    	
    	public runConnect(int remoteid,int method,String url ,String params,boolean download,boolean resultUnCompress){
    		if (method == MethodGET){
				if (!params.isEmpty()){
					this.url = url + "?"+ params;
				}
				else
					this.url = url;
			} else{
				this.url = url;
				this.params = params;
			}
			this.download = download;
			this.remoteid  =remoteid;
			this.resultUnCompress = resultUnCompress;
			this.method = method;
		}
		@Override
		public void run() {
			 String result = "";
			 HttpURLConnection conn = null;
			 String filePath="";
			 // START_LINK_STATE is sent before the URL is parsed, so a malformed URL still yields
			 // a start followed by URL_ERROR_STATE.
			 downloadProcess(START_LINK_STATE,remoteid,method,result,filePath,0);
	    	 try{
	    		 URL Url = new URL(url);
	    		 conn = (HttpURLConnection) Url.openConnection();
		         conn.setReadTimeout(ReadTimeout);
		         conn.setConnectTimeout(ConnectTimeout);
		         conn.setRequestProperty("accept", "*/*");
		         conn.setRequestProperty("connection", "Keep-Alive");
		         conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		         conn.setRequestProperty("charset","utf-8");
		         
		         if (method == MethodGET){
		        	 conn.setRequestMethod("GET");
		         } else{
		        	 conn.setRequestMethod("POST");
		        	 conn.setDoOutput(true);
		        	 conn.setDoInput(true);

		        	 // The body is written before connect(), as getOutputStream itself opens the
		        	 // connection; empty or blank params send no body.
		        	 if (params != null && !params.trim().equals("")) {
		        		 PrintWriter out = new PrintWriter(conn.getOutputStream());
		        	 	 out.print(params);
		        	 	 out.flush();
		        	 }
		         }

		         conn.connect();

		         if (download){
			         // A file_name response header takes precedence; otherwise the text after the
			         // last slash is used, which for GET includes the query, e.g. "a.zip?k=1".
			         String saveFileName = conn.getHeaderField("file_name");
		        	
		        	 if (saveFileName == null)
		        		 saveFileName = url.substring(url.lastIndexOf("/") + 1);
		        	 
					 int fileLength = conn.getContentLength();
					 filePath= "/sdcard/quiz/data/"+saveFileName;
					 File baseDir = new File("/sdcard/quiz/data/");
					 String basePath = baseDir.getCanonicalPath() + File.separator;
					 // Canonical paths resolve any "..", so a name such as "../x" lands outside
					 // the base and the IOException below reports CONNECT_FAIL_STATE.
					 if (!new File(filePath).getCanonicalPath().startsWith(basePath))
						 throw new IOException("Invalid file name: " + saveFileName);
					 
					 // The body is read from conn, so the file is fetched once.
					 InputStream input = new BufferedInputStream(conn.getInputStream());
					 OutputStream output = new FileOutputStream(filePath);
					
					 byte data[] = new byte[1024];
					 long total = 0;
					 int len =0;
					 while ((len = input.read(data)) != -1) {
						 total += len;
						 // The percent uses long arithmetic, e.g. 512 of 2048 bytes gives 25; with
						 // an unknown length (-1) no progress is sent.
						 if (fileLength > 0)
							 downloadProcess(Downloading_STATE,remoteid,MethodGET,result,filePath, (int) (total * 100 / fileLength));
						 output.write(data, 0, len);
					 }
					 output.flush();
					 output.close();
					 input.close();
			     }
			     else{
			    	 StringBuilder sb = new StringBuilder();
				     String line;
				     BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				     // readLine drops line terminators, so a multi-line body arrives joined with
				     // no newlines.
				     while ((line = rd.readLine()) != null) {
				    	 sb.append(line);
			         }
				     result = sb.toString();
			     }
		         // Sent for both branches: result stays empty after a download and filePath stays
		         // empty for text.
		         downloadProcess(SUCCESS_STATE,remoteid,method,result,filePath,0);
	    	 } catch(MalformedURLException e){
	    		 // MalformedURLException is an IOException, so it is caught first to report
	    		 // URL_ERROR_STATE instead of CONNECT_FAIL_STATE.
	    		 Log.e("quizdev","MalformedURLException");
	    		 e.printStackTrace();
	    		 downloadProcess(URL_ERROR_STATE,remoteid,method,result,filePath,0);
	    	 } catch (IOException e) {   
		 		 e.printStackTrace();
		 		 downloadProcess(CONNECT_FAIL_STATE,remoteid,method,result,filePath,0);
		 		 Log.e("quizdev","IOException");
		 	 } finally {
		         if(conn!= null)
		        	 conn.disconnect();
		     }
		 }

    }

    public void get(int id,String url ,String params,boolean download,boolean resultUnCompress){
    	RemoteThreadPool.execute(new runConnect(id,MethodGET,url,params,download,resultUnCompress));
	}
	
	public void post(int id,String url , String params ,boolean download,boolean resultUnCompress){
		 RemoteThreadPool.execute(new runConnect(id,MethodPOST,url,params,download,resultUnCompress));
	 }
	
    public void downloadProcess(int state,int remoteid,int method,String result,String filePath, int process_number){
		Message msg = new Message();
		msg.what = Download_Process;
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		bundle.putInt("method", method);
		bundle.putInt("id",remoteid);
		bundle.putString("result", result);
		// Concatenating with an empty string turns a null path into the text "null" rather than
		// storing null.
		bundle.putString("filepath", "" + filePath);
		bundle.putInt("process", process_number);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
	
    public void setRemoteListener(OnRemoteListener _listener) {
		onRemoteListener = _listener;
    }
}
