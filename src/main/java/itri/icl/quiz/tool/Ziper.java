/*
 * Unpacks zip archives into a directory on a background thread and reports each extracted file and
 * the finish to a listener. unzip queues an unzipRun on a single-thread pool shared by all
 * instances. Its unpackZip walks the archive entries, writes each file under the target path and
 * calls compressprocess, which posts a message whose what is the state and whose bundle holds the
 * entry name and running entry count. compressHandler, bound to the thread that constructed the
 * Ziper, forwards these to onZiperListener when one is set.
 */
package itri.icl.quiz.tool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Ziper {
	
	public static final int StateFinish = 1;
	public static final int StateUnCompressing = 2;
	public static final int StateCompressing = 3;
	
	/**
	 * position receives the state code: StateUnCompressing per file, then StateFinish once at the
	 * end with an empty name; filecount is the number of entries seen so far.
	 */
	public interface OnZiperListener {
		public void onZiperProcess(int position,String name,int filecount);
	}

    OnZiperListener onZiperListener;
    /**
     * Static, so all instances share one pool and unzip in submission order.
     */
    private static ExecutorService ThreadPool ;
    
    public Ziper()
    {
    	// The first instance creates the pool lazily; unzip repeats the same check.
    	if (ThreadPool == null)
    		ThreadPool = Executors.newFixedThreadPool(1);
    }
	
	private final Handler compressHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String file_name = data.getString("filename");
			int file_count = data.getInt("filecount");
			if (onZiperListener!=null)
				onZiperListener.onZiperProcess(msg.what,file_name,file_count);
		};
	};
	
	public void setZiperListener(OnZiperListener _listener) 
	{
		onZiperListener = _listener;
	}
    
	/**
	 * type goes into Message.what, so it must be one of the State values for the listener to tell
	 * updates apart.
	 */
	public void compressprocess(int type,String name,int count){
		Message m = new Message(); 
		Bundle b = new Bundle(); 
		b.putString("filename",name); 
		b.putInt("filecount", count);
		m.what= type; 
		m.setData(b);
		compressHandler.sendMessage(m); 
	}
	
	private class unzipRun implements Runnable{
		String zipFile; 
		String location;
		public unzipRun(String _zipFile ,String _location){
			zipFile = _zipFile;
			location = _location;
		}
		@Override
		public void run() {
			unpackZip(location, zipFile);
		}
		
		 /**
		  * path is joined to entry names by plain concatenation, so it must end with a separator,
		  * e.g. "/sdcard/x/" plus "a/b.txt".
		  */
		 private boolean unpackZip(String path, String zipname)
	     { 
			 	
			 InputStream is;
		     ZipInputStream zis;
		     try 
		     {
		         String filename;
		         File dir = new File(path);
		         // mkdir creates only the last directory level, so the parent of path must already
		         // exist.
		         if(!dir.exists()) dir.mkdir();
		         is = new FileInputStream(zipname);
		         zis = new ZipInputStream(new BufferedInputStream(is));          
		         ZipEntry ze;
		         byte[] buffer = new byte[1024];
		         int count = 0;
		         
		         int file_count = 0;

		         while ((ze = zis.getNextEntry()) != null) 
		         {

		        	 // Counted before the skip and directory checks, so skipped entries and
		        	 // directories also raise file_count.
		        	 file_count++;
		             filename = ze.getName();

		             // Skip entries that would escape the target directory
		             if (("/" + filename.replace('\\', '/') + "/").contains("/../")) {
		                continue;
		             }

		             // Need to create directories if not exists, or
		             // it will generate an Exception...
		             if (ze.isDirectory()) {
		                File fmd = new File(path + filename);
		                fmd.mkdirs();
		                continue;
		             }
		             
		             // Sent before the file is written, so the listener learns of each entry as
		             // extraction starts.
		             compressprocess(StateUnCompressing,filename,file_count);

		             // The parent folders are made here too, as an archive need not list them.
		             new File(path + filename).getParentFile().mkdirs();
		             FileOutputStream fout = new FileOutputStream(path + filename);

		             while ((count = zis.read(buffer)) != -1) 
		             {
		                 fout.write(buffer, 0, count);             
		             }

		             fout.close();               
		             zis.closeEntry();
		         }
		         
		         compressprocess(StateFinish,"",file_count);
		         
		         zis.close();
		     }

		     catch(IOException e)
		     {
		         e.printStackTrace();
		         // On an IOException no StateFinish message is sent, so the listener gets no
		         // completion signal.
		         return false;
		     }

		     return true; 
	     }
		
	}
	
	public void unzip(String zipfile,String location)
	{
		if (ThreadPool == null)
			ThreadPool = Executors.newFixedThreadPool(1);
		
		ThreadPool.execute(new unzipRun(zipfile,location));	
	}
}
