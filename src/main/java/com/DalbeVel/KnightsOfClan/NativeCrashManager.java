/*
 * Uploads native crash dumps and can write a placeholder trace file, all in the app's external
 * files directory. handleDumpFiles lists each file there ending in ".dmp" and starts one upload
 * thread per file. Each thread posts its file as a multipart form and then deletes it, whether or
 * not the post succeeded. createLogFile writes a short text file named by a random UUID with a
 * ".faketrace" suffix and returns that name.
 */
package com.DalbeVel.KnightsOfClan;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class NativeCrashManager {
	
	public static void handleDumpFiles(final Activity activity, final String app_id)
	{
		String[] filenames = searchForDumpFiles();
		for (String filename: filenames)
		{
			uploadDumpAndLog(activity, app_id, filename, "");
		}
	}
	
	public static String getDumpDir()
	{
		// Every dump search, write, upload and delete here uses this one directory.
		String extFilePath = MainActivity.m_this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
		return extFilePath;
	}
	
	public static String createLogFile()
	{

		 Date now = new Date();

	     String description = null;
		try {
			String filename = UUID.randomUUID().toString();

			String extFilePath = getDumpDir();

			Log.i("Moderato", "NativeCrashManager extDir "+ extFilePath);

			String path = extFilePath + "/" + filename + ".faketrace";

			Log.d("Moderato", "Writing unhandled exception to: " + path);
			
    	    BufferedWriter write = new BufferedWriter(new FileWriter(path));
    	    write.write("Date: " + now + "\n");    	   
    	    write.write("\n");
    	    write.write("MinidumpContainer");
    	    write.flush();
    	    write.close();
    	    
    	    description = filename + ".faketrace" ;
		} catch (Exception e) {
		}
    
		// Null when writing failed, because description is assigned only after the file has been
		// closed.
		return description;
	}

	public static void uploadDumpAndLog(final Activity activity, final String app_id, final String filename, final String description)
	{
		// The upload runs on its own thread so the network post does not block the caller, and no
		// result is returned.
		new Thread() {
			@Override
			public void run()
			{
				try {
					Log.i("Moderato", "uploadDumpAndLog ");

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(
							"http://errorreport.example/post");

					MultipartEntity entity = new MultipartEntity();        

					String extFilePath = getDumpDir();

					File dumpFile = new File(extFilePath,  filename);        
					// The dump goes in the part named attachment0, and app_id is sent as both the
					// prod and ver fields.
					entity.addPart("attachment0", new FileBody(dumpFile));
					entity.addPart("prod", new StringBody(app_id));
					entity.addPart("ver", new StringBody(app_id));
				
					httpPost.setEntity(entity);

					httpClient.execute(httpPost);
				} catch (Exception e) {

					Log.i("Moderato", "send Log got exception ");
					e.printStackTrace();
				} finally {
					
					//delete file regardless of server send result 			
					new File(getDumpDir(), filename).delete();
					
				}
			}
		}.start();
	}

	private static String[] searchForDumpFiles() {
		
		String externalFilePath = getDumpDir();
		
		Log.i("Moderato", "searchForDumpFiles externalFileDir is " + externalFilePath);
		
		if (externalFilePath != null) 
		{
			File dir = new File(externalFilePath + "/");
			// mkdir returns false when the directory already exists. An empty list is returned
			// only when the directory neither exists nor could be created.
			boolean created = dir.mkdir();
			if (!created && !dir.exists()) 
			{
				return new String[0];
			}
			
			FilenameFilter filter = new FilenameFilter()
			{
			    public boolean accept (File dir, String name)
			    {
			        return name.endsWith(".dmp");
			    }
			};
			return dir.list(filter);
		}
		else 
		{
			Log.d("Moderato", "Can't search for exception as file path is null.");
		}
		return new String[0];
	}	
}
