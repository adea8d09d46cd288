/*
 * Runs one HTTP request per instance on an AsyncTask background thread and reports the outcome to
 * native code through MainActivity. A caller first picks the mode with a Set method, which stores
 * the handle, address and payload in fields, and then executes the task. doInBackground branches
 * on m_type: it fetches text with a GET or a form POST, or it streams a download into a temporary
 * file that is renamed into place. Text replies go to nativeOnReceivedHttpRequest from the
 * background thread, and onPostExecute reports failures using m_succeed. The task registers with
 * MainActivity before it runs and unregisters when it finishes or is cancelled.
 */
package com.DalbeVel.KnightsOfClan;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpRequester extends AsyncTask<String, Void, Void>
{
    private final HttpClient Client;
    private String Error = null;
    private String m_content = null;
    
	private String m_type = "";
	private int m_handle = 0;
	private String m_address = "";
	private String m_data = "";
	private String m_filename = "";
	/**
	 * Starts at 1 and is set to 0 on every failure path; onPostExecute reads it to decide whether
	 * to send the failure callback.
	 */
	private int m_succeed = 1;
	/**
	 * Only the value 1 turns on CRC32 verification, and only in DOWNLOAD_BINARY mode.
	 */
	private int m_needToCheckChecksum = 0;
	/**
	 * Expected checksum as the decimal text of the unsigned CRC32 value; for example, a CRC of
	 * 0xFFFFFFFF must be given as "4294967295".
	 */
	private String m_checksumString = "";
    
    public HttpRequester()
	{ 
      HttpParams httpParameters = new BasicHttpParams();
      // Times are in milliseconds: 3 s to connect and 5 s between reads. A stalled request ends in
      // an IOException, which each mode catches.
      HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
      HttpConnectionParams.setSoTimeout(httpParameters, 5000);   
      Client = new DefaultHttpClient(httpParameters);
	}
	public void SetGET(int handle, String address)
	{
		m_type = "GET";
		m_handle = handle;
		m_address = address;
	}
	public void SetPOST(int handle, String address, String data)
	{
		m_type = "POST";
		m_handle = handle;
		m_address = address;
		m_data = data;
	}
	
	public void SetDownload(int handle, String address, String filename)
	{
		m_type = "DOWNLOAD";
		m_handle = handle;
		m_address = address;
		m_filename = filename;
		m_needToCheckChecksum = 0;
	}
	public void SetDownloadBinary(int handle, String address, String filename, int needToCheckChecksum, String checksumString)
	{
		m_type = "DOWNLOAD_BINARY";
		m_handle = handle;
		m_address = address;
		m_filename = filename;
		m_needToCheckChecksum = needToCheckChecksum;
		m_checksumString = checksumString;
	}
    
    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison, so a
     * filename such as "../x" that escapes the directory fails the check. Adding the separator
     * keeps a sibling such as "/data/files2/a" from counting as inside "/data/files".
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException
    {
    	String base = new File(baseDir).getCanonicalPath();
    	String target = new File(path).getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return target.startsWith(prefix);
    }
    
    @Override
    protected void onPreExecute()
    {
    	// This registration pairs with RemoveAsyncTask in onPostExecute and onCancelled.
    	MainActivity.AddAsyncTask(this);
    }
    
    @Override
    protected Void doInBackground(String... uri) 
    {
    	// Modes are compared by reference. This matches because m_type holds either "" or one of
    	// the string literals assigned by the Set methods, and Java interns literals.
    	if ("DOWNLOAD" == m_type || "DOWNLOAD_BINARY" == m_type)
    	{
    		try
    		{
    			// An empty filename or address fails at once, with no network access.
    			if (0 >= m_filename.length() || 0 >= m_address.length())
    			{
    				m_succeed = 0;
    				return null;
    			}
    			
    			String TempFileName = null;
    			String OriginalFileName = null;
    			if ("DOWNLOAD" == m_type)
    			{
    				// Plain downloads go to the external cache dir and binary ones to the external
    				// files dir. Data first lands in a name with a "tmp" suffix, so a partial
    				// download never replaces the final file.
    				TempFileName = MainActivity.m_this.getExternalCacheDir() + "/" + m_filename + "tmp";
    				OriginalFileName = MainActivity.m_this.getExternalCacheDir() + "/" + m_filename;
    			}
    			else
    			{
    				TempFileName = MainActivity.m_this.getExternalFilesDir(null) + "/" + m_filename + "tmp";
    				OriginalFileName = MainActivity.m_this.getExternalFilesDir(null) + "/" + m_filename;
    			}
    			
    			// Removes the filename and its slash to recover the directory: "/x/cache/a.bin"
    			// (14 chars) minus 5 for "a.bin" minus 1 gives "/x/cache".
    			String BaseDirName = OriginalFileName.substring(0, OriginalFileName.length() - m_filename.length() - 1);
    			// Rejects a filename whose temporary or final name resolves outside the base
    			// directory.
    			if (!isInsideDirectory(BaseDirName, TempFileName) || !isInsideDirectory(BaseDirName, OriginalFileName))
    			{
    				m_succeed = 0;
    				return null;
    			}
    			
    			HttpUriRequest httpGet = new HttpGet(m_address);
    			// Gzip is requested. The stream is unwrapped only when the response declares
    			// Content-Encoding gzip; any other body is written as received.
    			httpGet.addHeader("Accept-Encoding", "gzip");
    			
    			HttpResponse response = Client.execute(httpGet);
    			InputStream is = null;
    			OutputStream out = null;
    			
				// The CRC is computed over the bytes after gzip decoding, so the expected checksum
				// must be that of the decompressed file.
				CRC32 crc = new CRC32();
				crc.reset();				
						
    			try
    			{
    				is = response.getEntity().getContent();
    				final Header contentEncoding = response.getFirstHeader("Content-Encoding");
    				if (null != contentEncoding && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
    				{
    					is = new GZIPInputStream(is);
    				}
    				
    				File file = new File(TempFileName);
    				    				
    				out = new FileOutputStream(file);
    				
    				byte data[] = new byte[1024 * 4];
    				int count;
    				
    				// Copies in 4 KB chunks and polls for cancellation after each chunk.
    				while ((count = is.read(data, 0, data.length)) != -1) 
    				{
    					out.write(data, 0, count);
    					if ("DOWNLOAD_BINARY" == m_type && m_needToCheckChecksum == 1)
    					{
    						crc.update(data, 0, count);
    					}
    	                if (isCancelled()) 
    	                {
    	                	// This return still runs the finally block, which closes both streams
    	                	// and returns again before the rename, so the tmp file stays in place.
    	                	return null;
    	                }
    				}
    			} finally
    			{
    				if (null != out)
    				{
    					out.flush();    					
    					out.close();
    				}
    				if (null != is)
    				{
    					is.close();
    				}

	                // A cancelled download skips both the checksum check and the rename.
	                if (isCancelled()) 
	                {
	                	return null; 
	                }
    				int renameFlag = 1;
    				if ("DOWNLOAD_BINARY" == m_type && m_needToCheckChecksum == 1)
    				{						
						// getValue gives the unsigned 32-bit CRC as a long, so it is compared in
						// plain decimal form, with no sign and no leading zeros.
						String downloadedChecksum = String.valueOf(crc.getValue());
						// A mismatch keeps the tmp file, skips the rename and marks the request
						// failed.
						if (!m_checksumString.equals(downloadedChecksum))
						{
							renameFlag = 0;
							m_succeed = 0;
						}
					}
    				
	                if (renameFlag == 1)
	                {
	    				File from = new File(TempFileName);
	    				File to = new File(OriginalFileName);
	    				from.renameTo(to);
	                }
    			}
    		} catch (Exception e)
    		{
    			// Any exception marks the download failed, including one thrown while the finally
    			// block closes the streams.
    			m_succeed = 0;
    		}
    		
    	} 
    	else if ("GET" == m_type)
    	{
	    	try  
	    	{  
	    		if (0 < m_address.length())
	    		{
		    		HttpGet httpGet = new HttpGet(m_address);
		    		httpGet.addHeader("Accept-Encoding", "gzip");
		    		HttpResponse response = Client.execute(httpGet);	    		
		    		InputStream is = response.getEntity().getContent();
		    		
	    			final Header contentEncoding = response.getFirstHeader("Content-Encoding");
	    			if (null != contentEncoding && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
	    			{
	    				is = new GZIPInputStream(is); 
	    			}	    			    		
		    		
		    		// m_content is set to empty before reading. A read error after this point
		    		// therefore leaves it non-null, and onPostExecute sends only the failure
		    		// callback.
		    		m_content = "";
		    		
		    		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    		StringBuilder sb = new StringBuilder();
		    		
		    		String line = null;
		    		// readLine drops line terminators, so a reply with the two lines "a" and "b"
		    		// reaches native code as "ab".
		    		while((line = br.readLine()) != null) 
		    		{
		    						sb.append(line);
		    		}

		    		m_content = sb.toString();
		    		// The reply is delivered from the background thread. It is not sent if the
		    		// task was cancelled or the renderer was destroyed.
		    		if (!isCancelled() && false == DemoRenderer.ms_isDestroied)
		    			MainActivity.nativeOnReceivedHttpRequest(m_handle, m_content, m_content.length());
	    		}
	    		else
	    		{
	    			m_succeed = 0;
	    		}
	    	}
	        catch (ClientProtocolException e) 
	        {  
	        	Log.i("Moderato", "ClientProtocolException");
	        	m_succeed = 0;
	        } 
	        catch (IOException e) 
	        {  
	        	Log.i("Moderato", "IOException");
	        	m_succeed = 0;
	        }    		
    	}
    	else if ("POST" == m_type )
    	{
    		try
    		{    			    			    			
	    		if (0 < m_address.length() && 0 < m_data.length())
	    		{
	    			HttpPost httpPost = new HttpPost(m_address);
	    			httpPost.addHeader("Accept-Encoding", "gzip");
	    			
	    			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
	    			
	    			// Splits m_data into form fields. '&' ends a pair, and only the first '=' of a
	    			// pair switches from key to value, so any later '=' stays in the value. Pairs
	    			// with an empty key or value are dropped: "a=1&b=&c=x=y" yields (a,1) and
	    			// (c,x=y). Characters are taken literally, with no URL decoding, and the
	    			// entity then encodes them as UTF-8.
	    			String sentence = m_data;  
	    			String key = "";  
	    			String value = "";  
	    			int state_key = 1; // 1:key state, 0: value state  
	    			for (int i = 0; i < sentence.length(); i++) {  
	    				if ('&' == sentence.charAt(i)) {  
	    					state_key = 1;  
	    					if (0 < key.length() && 0 < value.length())  
	    					{  
	    						nameValuePairs.add(new BasicNameValuePair(key, value));  
	    					}  
	    					key = "";  
	    					value = "";  
	    					continue;  
	    				} else if ('=' == sentence.charAt(i) && state_key == 1) {  
	    					state_key = 0;  
	    					continue;  
	    				}  

	    				if (state_key == 1)
	    					key += sentence.charAt(i);  
	    				else
	    					value += sentence.charAt(i);  
	    			}  
	    			// Adds the last pair, which has no trailing '&'.
	    			if (0 < key.length() && 0 < value.length())  
	    				nameValuePairs.add(new BasicNameValuePair(key, value));  	    			
	    			    	    			
	    			UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
	    			httpPost.setEntity(entityRequest);							    	    			
	    			
	    			httpPost.addHeader("Accept-Encoding", "gzip");
	    			HttpResponse response = Client.execute(httpPost);
	    			InputStream is = response.getEntity().getContent();
	    				

	    			final Header contentEncoding = response.getFirstHeader("Content-Encoding");
	    			if (null != contentEncoding && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	    				is = new GZIPInputStream(is); 
	    			}
	    			
	    			m_content = "";
	    			
	    			BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    			StringBuilder sb = new StringBuilder();
	    			
	    			String line = null;
	    			while((line = br.readLine()) != null) 
	    			{
	    				sb.append(line);
	    			}

	    			m_content = sb.toString();
	    			if (!isCancelled() && false == DemoRenderer.ms_isDestroied)
	    				MainActivity.nativeOnReceivedHttpRequest(m_handle, m_content, m_content.length());
	    		}
	    		else
	    		{
	    			m_succeed = 0;
	    		}
    		}
    		catch (ClientProtocolException e) 
    		{  
    			Log.i("Moderato", "ClientProtocolException");
       			m_succeed = 0;
         	} 
    		catch (IOException e) 
    		{  
    	       	Log.i("Moderato", "IOException");
       			m_succeed = 0;
         	} 
    		
    	}    	
    	return null;  	
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
    	if (isCancelled())
    		MainActivity.RemoveAsyncTask(this);
    	else
    	{
    		if (null != Error)
    		{
    			System.out.println(Error);
    		}
    		else
    		{
    			if (false == DemoRenderer.ms_isDestroied)
    			{
    				if (0 == m_succeed)
    				{
    					MainActivity.nativeOnFailedToReceiveHttpRequest(m_handle);
    				}
    				// m_content stays null in download modes and in a GET or POST that failed
    				// before reading a body. Those runs get an empty reply of length 0, and when
    				// m_succeed is also 0 the failure callback is sent first.
    				if (null == m_content)
    				{
    					MainActivity.nativeOnReceivedHttpRequest(m_handle, "", 0);
    				}
    			}
       		}
    		
    		MainActivity.RemoveAsyncTask(this);
    	}
    }
    
    @Override 
    protected void onCancelled(Void result)
    {
		// A cancelled task sends no callbacks to native code; it only unregisters.
		if (null != Error)
			System.out.println(Error);
		
		MainActivity.RemoveAsyncTask(this);
    }
}
