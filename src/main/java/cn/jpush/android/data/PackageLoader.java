package cn.jpush.android.data;

import android.content.Context;
import android.database.Cursor;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads zipped packages, extracts them and restores the cached tasks
 * they contain.
 */
public abstract class PackageLoader {

	// Holds the current context
	Context context = null;
	
	// Holds the reference to the request information
	Request request;	

	static String TAG;

	// Strings used by this class, kept XOR-masked until the class is loaded
	private static final String[] STRINGS;

	static {
		String[] masked = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
		STRINGS = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			STRINGS[n] = decode(masked[n]);
		}
		TAG = decode("");
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 57;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 76;
					break;
				case 3:
					mask = 78;
					break;
				default:
					mask = 102;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public PackageLoader(Context context, Request request){
		this.context = context;
		this.request = request;

		if(request.loadType == 0) {
			DownloadRequest downloadRequest = (DownloadRequest) request;
			StringBuilder sb = new StringBuilder();
			sb.append(STRINGS[5]).append(downloadRequest.url).toString();
			
			// Start downloading the package
			new PackageFetchTask(this).execute(new String[]{downloadRequest.url});
		}
		else {
			// Hand the request id to the service
			ServiceInterface.reportStatus(request.id, 996, context);
		}
	}
	
	/**
	 * Extract a specific entry of the zip file.
	 */
	private void extractEntry(final ZipFile zip, final ZipEntry entry, final String path) throws IOException {

		// create a directory if necessary
		if (entry.isDirectory()) {
			ensureDirectory(resolveEntry(path, entry));
			return;
		}
		else {
			// make sure the parent directory of the file exists
			File outFile = resolveEntry(path, entry);
			if (!outFile.getParentFile().exists()) {
				ensureDirectory(outFile.getParentFile());
			}

			StringBuilder sb = new StringBuilder();
			sb.append(STRINGS[4]).append(entry.toString()).toString();

			// copies the uncompressed file to the new location
			BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
			int total = 0;
			int count;
			int len = 1024;
			byte data[] = new byte[len];
			try {
				while ((count = is.read(data, total, len)) != -1) {
					os.write(data, total, count);
					
					count = 0;
					total = 0;
				}
			} finally {
				os.close();
				is.close();
			}
		}
	}

	/**
	 * Resolves the location of a zip entry, which must lie within the given directory.
	 */
	private static File resolveEntry(final String path, final ZipEntry entry) throws IOException {
		File base = new File(path).getCanonicalFile();
		File target = new File(path, entry.getName()).getCanonicalFile();
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside of target directory: " + entry.getName());
		}
		return target;
	}

	/**
	 * Immediately make sure the directory exists.
	 * 
	 * @param dir The directory to ensure.
	 * 
	 * @throws RuntimeException If the directory could not be created.
	 */
	private static void ensureDirectory(final File dir) {
		if (dir.exists()) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(STRINGS[7]).append(dir.getName()).toString();
		
		if (!dir.mkdirs()) {
			sb = new StringBuilder();
			sb.append(STRINGS[8]).append(dir).toString();

			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Unzip a zip file.
	 * 
	 * @param src  The zipped file.
	 * @param path The directory where the file will be unzipped.
	 * 
	 * @return Return true if the file was unpacked successfully otherwise return false.
	 */
	private boolean unzip(File src, String path) throws IOException {
		ZipFile  zip = null;
		Enumeration<? extends ZipEntry> entries;
		boolean ok = true;

		try {
			zip = new ZipFile(src);

			entries = zip.entries();
			while (entries.hasMoreElements()) {
				extractEntry(zip, entries.nextElement(), path);
        	}
		}
		catch (Exception ex) {
			ok = false;
		}
		finally {
			// makes sure the file will be closed
			if (zip != null) {
				zip.close();
			}
		}

		return ok;
	}

	/**
	 * Restores the tasks cached in a text file. Each line of this file is the 
	 * set of properties of a task or a single object.
	 * 
	 * @param context The current context.
	 * 
	 * @param filePath The file with the cached tasks.
	 */
	private static void restoreCachedTasks(Context context, final String filePath) {

		JSONObject obj = null;
		InputStream is = null;
		BufferedReader reader = null;
		String lineInfo = null;
			
		try {
			is = new FileInputStream(filePath);
			reader = new BufferedReader( new InputStreamReader(is, STRINGS[12]) );

			while ((lineInfo = reader.readLine()) != null){
				try {
					obj = new JSONObject(lineInfo.trim());
					
					String id = obj.optString(STRINGS[0], "");
						
					if(StringUtils.isEmpty(id)) {
						continue;
					}
						
					TaskStore.save(context, id, obj.toString(),
						obj.optString(STRINGS[10], ""), obj.optInt(STRINGS[9], -1), obj.optInt(STRINGS[11], 4000));
				}
				catch (JSONException ex) {
					// skip lines that are not valid JSON
				}
			}
		}
		catch (Exception ex) {
			// the file could not be read; nothing to restore
		}
		finally {
			// makes sure the file will be closed
			try {
				if (is != null) {
					is.close();
				}

				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				// ignore failures while closing
			}
		}
	}
	
	/**
	 * Retrieve all tasks from the database.
	 */
	 public final List loadRecords() {

		 List tasks = new ArrayList();
		
		 Cursor cursor = TaskStore.query(context);
		 if(cursor != null && cursor.getCount() > 0) {
			 
			 TaskRecord record = null;
			 while(cursor.moveToNext()){
				 String lineInfo = cursor.getString(cursor.getColumnIndex(STRINGS[1]));
				
				 try{
			        JSONObject obj = new JSONObject(lineInfo.trim());
		        	
			        record = new TaskRecord();	
		        
		        	record.id = obj.getString(STRINGS[0]);
		        	record.type = obj.getString(STRINGS[3]);
		        	String value = obj.getString(STRINGS[2]);
		        	record.content.parse(new JSONObject(value));   

		        	tasks.add(record);
			     }
		         catch(JSONException e){
		        	 // skip rows that cannot be parsed
		         }
			 } 
		 }
		        
		 if(cursor != null) {
			 cursor.close();
		 }
		 
		 return tasks;
	 }

	/**
	 * Called when the package file is available; downloaded tells whether it
	 * was fetched just now.
	 */
	public abstract void onFileReady(final String filePath, final boolean downloaded);
	
	/**
	 * Called when the package could not be downloaded.
	 */
	public abstract void onRequestResult(final String filePath, final Request request);

	/**
	 * Unzips the file and recovers the cached tasks so that we can execute them
	 * at anytime.
	 * 
	 * @param zippedFile The zip file to extract.
	 * 
	 * @return Return true if the file was unpacked successfully otherwise return false.
	 */
	public final boolean unpack(final String zippedFile) {
		File zipFile;
		boolean unzipped = false;

		zipFile = new File(zippedFile);

		try {
			unzipped = unzip(zipFile, context.getFilesDir().getAbsolutePath() + File.separator);
		} catch (ZipException e) {
			unzipped = false;
		} catch (IOException e) {
			unzipped = false;
		}

		if (unzipped) {
			String tasksFile = context.getFilesDir().getAbsolutePath() + File.separator + STRINGS[6];
			restoreCachedTasks(context, tasksFile);
		}

		return unzipped;
	}
}
