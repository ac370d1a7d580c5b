/*
 * Downloads the file named by a push task into app storage, retrying and resuming until it
 * succeeds, fails for good, or is stopped. The constructor runs the whole retry loop on the
 * calling thread. Each pass calls download, which returns a status code, and the loop turns that
 * code into a sleep and retry, a counted retry, or a final onFinish result. download stores the
 * expected total length in the caller's Bundle under the URL, so a later pass can send a Range
 * request and append to the partial file instead of starting over. The static running flag and the
 * instance cancelled flag are checked between attempts, and cancelled is also checked before each
 * 1 KB chunk is written.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.PackageDownloadTask;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.HttpUtils;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.Md5Utils;
import cn.jpush.android.util.StoragePathHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public final class DownloadWorker {
	/**
	 * Shared by every worker and set true during class initialization; once it is cleared, a
	 * running constructor stops before its next attempt and reports onFinish(1).
	 */
	public static boolean running;

	/**
	 * Table of 22 strings that serve as log prefixes, request header names and values, and
	 * exception messages; the code reads entries only by index.
	 */
	private final static String[] STRINGS;

	static {
		// Decodes the string table; each entry is XOR-ed with a repeating five-value key.
		String[] strings = new String[22];
		int index = 0;
		// Step -1 sends the first pass to the default branch, which fills slot 0; each case then
		// fills the current slot and points index at the next one, so slots fill in order from 0
		// to 21, and case 20 leaves the loop after the last.
		int step = -1;
		String s = "";
		decode:
		while (true) {
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				switch (i % 5) {
					case 0: 
						chars[i] ^= 8;
						break;
						
					case 1: 
						chars[i] ^= 103;
						break;
						
					case 2: 
						chars[i] ^= 15;
						break;
						
					case 3: 
						chars[i] ^= 111;
						break;
						
					default: 
						chars[i] ^= 46;
				}
			}
	
			s = new String(chars).intern();
	
			switch (step) { 
			case 0: 
				strings[index] = s;
				index = 2; 
				s = "";
				step = 1;
				break;
				
			case 1: 
				strings[index] = s;
				index = 3; 
				s = "";
				step = 2;
				break;
				
			case 2: 
				strings[index] = s;
				index = 4; 
				s = "";
				step = 3;
				break;
				
			case 3: 
				strings[index] = s;
				index = 5; 
				s = "";
				step = 4;
				break;
				
			case 4: 
				strings[index] = s;
				index = 6; 
				s = "";
				step = 5;
				break;
				
			case 5: 
				strings[index] = s;
				index = 7; 
				s = "";
				step = 6;
				break;
				
			case 6: 
				strings[index] = s;
				index = 8; 
				s = "";
				step = 7;
				break;
				
			case 7: 
				strings[index] = s;
				index = 9; 
				s = "";
				step = 8;
				break;
				
			case 8: 
				strings[index] = s;
				index = 10; 
				s = "";
				step = 9;
				break;
				
			case 9: 
				strings[index] = s;
				index = 11; 
				s = "";
				step = 10;
				break;
				
			case 10: 
				strings[index] = s;
				index = 12; 
				s = "";
				step = 11;
				break;
				
			case 11: 
				strings[index] = s;
				index = 13; 
				s = "";
				step = 12;
				break;
				
			case 12: 
				strings[index] = s;
				index = 14; 
				s = "";
				step = 13;
				break;
				
			case 13: 
				strings[index] = s;
				index = 15; 
				s = "";
				step = 14;
				break;
				
			case 14: 
				strings[index] = s;
				index = 16; 
				s = "";
				step = 15;
				break;
				
			case 15: 
				strings[index] = s;
				index = 17; 
				s = "";
				step = 16;
				break;
				
			case 16: 
				strings[index] = s;
				index = 18; 
				s = "";
				step = 17;
				break;
				
			case 17: 
				strings[index] = s;
				index = 19; 
				s = "";
				step = 18;
				break;
				
			case 18: 
				strings[index] = s;
				index = 20; 
				s = "";
				step = 19;
				break;
				
			case 19: 
				strings[index] = s;
				index = 21; 
				s = "";
				step = 20;
				break;
				
			case 20: 
				strings[index] = s;
				break decode;
			default:
				strings[index] = s;
				index = 1; 
				s = "";
				step = 0;
				break;
			}
		}
		STRINGS = strings;
		DownloadWorker.running = true;
	}
	
	/**
	 * Progress values rewritten after each chunk with the bytes in the file so far and the
	 * expected total; on the resume path downloadedBytes includes the bytes already on disk.
	 */
	long downloadedBytes = 0L;
	
	long totalBytes = 0L;
	
	/**
	 * Setting this mid-copy makes download throw DownloadException, which returns -2, so the
	 * constructor then ends with onFinish(2), not 1.
	 */
	public boolean cancelled = false;
	DownloadHandler handler = null;
	/**
	 * Caller-owned Bundle mapping each URL to the total length taken from its first 200 response;
	 * a positive entry switches download to the resume path, and the entry is removed on success
	 * or when the server's answer no longer fits it.
	 */
	private Bundle lengthCache;
	
	/**
	 * Returns only when the task is finished, so it blocks its thread, including the 3-second
	 * sleeps. Results from download: 1 ends the loop without onFinish; -1 and 0 sleep and retry; 2
	 * retries at once but counts toward a cap of three; -3 ends with onFinish(3); any other code
	 * ends with onFinish(2).
	 */
	public DownloadWorker(Context context, DownloadTask downloadTask, Bundle bundle, DownloadCallback2 callback, int maxRetries) {
		Logger.verbose();
		cancelled = false;
		lengthCache = bundle;
		handler = new DownloadHandler(this, context.getMainLooper(), callback);
		boolean shouldRetry = true;
		int retryCount = 0;
		
		// Every exit path below removes pending handler callbacks and messages, so this delayed
		// message cannot arrive for a finished worker.
		handler.sendEmptyMessageDelayed(0, 2000L);
		
		while (shouldRetry) {
			if(! running){
				Logger.info();
				handler.removeCallbacksAndMessages(null);
				cancelled = true;
				callback.onFinish(1);
				return;
			}
			if (cancelled) {
				
				Logger.info();
				handler.removeCallbacksAndMessages(null);
				callback.onFinish(1);
				return;
			} 
			// The loop stops here only when retryTimes lands exactly on 0; download may reset
			// retryTimes from the file size through calcRetryTimes.
			if (0 == downloadTask.retryTimes) {
				
				Logger.warn();
				if(callback != null){
					cancelled = true;
					DownloadService.pendingTasks.remove(downloadTask);
					handler.removeCallbacksAndMessages(null);
					callback.onFinish(2);
				}
				return;
			} 
			// retryCount grows only on result 2, where a bad local file was deleted. After three
			// such results in a row, the fourth pass ends here with onFinish(2).
			if(retryCount >= 3){
				Logger.warn();
				if(callback != null){
					cancelled = true;
					DownloadService.pendingTasks.remove(downloadTask);
					handler.removeCallbacksAndMessages(null);
					callback.onFinish(2);
				}
				return;
			
			}
			int downloadResult = download(context, callback, downloadTask);
			// The decrement happens after every result, including success.
			downloadTask.retryTimes = downloadTask.retryTimes-1;
			if (-1 == downloadResult) {
				new StringBuilder(STRINGS[1]).append(downloadTask.retryTimes);
				Logger.debug();
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					
				}
			} else if (0 == downloadResult) {
				new StringBuilder(STRINGS[2]).append(downloadTask.retryTimes);
				Logger.debug();
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					
				}
			} else if (1 == downloadResult) {
				// The result was already delivered through onDownloaded inside download, so no
				// onFinish call is made here.
				shouldRetry = false;
				Logger.debug();
				handler.removeCallbacksAndMessages(null);
				cancelled = true;
			} else if (2 == downloadResult) {
				retryCount++;
				new StringBuilder(STRINGS[0]).append(downloadTask.retryTimes);
				Logger.debug();
			} else if (-3 == downloadResult) {
				cancelled = true;
				DownloadService.pendingTasks.remove(downloadTask);
				handler.removeCallbacksAndMessages(null);
				callback.onFinish(3);
				return;
			} else {
				Logger.debug();
				cancelled = true;
				DownloadService.pendingTasks.remove(downloadTask);
				handler.removeCallbacksAndMessages(null);
				callback.onFinish(2);
				return;
			}
			

		}
	}

	/**
	 * Status codes: 1 means the file is complete and verified; 2 means the local file was deleted
	 * after a mismatch; 0 means repeat the attempt (no stream, a length mismatch, or 416); -1
	 * means an I/O error; -3 means HTTP 404; -2 means any other failure. A positive cached length
	 * selects the resume branch, otherwise the fresh branch runs.
	 */
	private int download(Context context, DownloadCallback2 callback, DownloadTask task) {
		File targetFile = null;
		InputStream networkInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		HttpURLConnection rangeConnection = null;
		
		String downloadUrl = task.getUrl();
		String expectedMd5 = "";
		
		// A missing or empty MD5 becomes null, and a non-empty one is trimmed before it is
		// compared.
		if (task.isPackage()) {
			expectedMd5 = ((PackageDownloadTask)task).md5;
			if (expectedMd5 == null || "".equals(expectedMd5)) {
				expectedMd5 = null;
			} else {
				expectedMd5 = expectedMd5.trim();
			} 
		} else if (task.isPushMessage()) {
			expectedMd5 = ((PushMessage)task).md5;
			if (expectedMd5 == null || "".equals(expectedMd5)) {
				expectedMd5 = null;
			} else {
				expectedMd5 = expectedMd5.trim();
			} 
		}
		
		String saveDirectory = "";
		String saveFileName = "";
		// Packages go to the external dir with a fixed suffix, push messages to the external data
		// dir under their bare id, and resources to a per-id subdirectory with the URL's
		// extension; any other task type leaves both empty and returns -2 below.
		if (task.isPackage()) {
			saveDirectory = StoragePathHelper.getExternalDir(context);
			saveFileName = task.id + STRINGS[14];
		} 
		else if (task.isPushMessage()) {
			saveDirectory = StoragePathHelper.getExternalDataDir(context);
			saveFileName = task.id;
		} 
		else if (task.isResource()) {
			saveDirectory = StoragePathHelper.getAppSubDir(context, task.id);
			saveFileName = task.id + FileUtils.getFileExtension(task.getUrl());
		}
		
		if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(saveDirectory) || TextUtils.isEmpty(saveFileName)) {
			new StringBuilder(STRINGS[21]).append(downloadUrl).append(STRINGS[9]).append(saveDirectory).append(STRINGS[18]).append(saveFileName);
			Logger.error();
			return -2;
		}
		
		new StringBuilder(STRINGS[12]).append(downloadUrl).append(STRINGS[10]).append(saveDirectory).append(STRINGS[19]).append(saveFileName);
		Logger.info();
		
		File saveFolder = new File(saveDirectory);
		if (!saveFolder.isDirectory()) {
			saveFolder.mkdirs();
		}
		
		// -1 is the default when the URL has no entry; a missing entry and a stored value of 0 or
		// less both take the fresh path.
		long previouslyDownloadedBytes = lengthCache.getLong(downloadUrl, -1L);
		
		if (0 >= previouslyDownloadedBytes) {
			
			long rangeDownloadedBytes = 0L;	
			targetFile = new File(saveDirectory, saveFileName);
			// With no cached length, an existing file is checked against a plain request's
			// Content-Length and the MD5 instead of being downloaded again. Only headers are read,
			// and the body is closed unread. A match returns 1 with onDownloaded(path, true);
			// otherwise the file is deleted and 2 makes the constructor start over.
			if (targetFile.exists() && 0 < targetFile.length()) {
				if (0 < targetFile.length()) {
					rangeConnection = openConnection(downloadUrl, -1L);
					if (rangeConnection == null) return -2;
					try {
						networkInputStream = rangeConnection.getInputStream();
						long remoteFileSize = getContentLength(rangeConnection);
						if (targetFile.length() == remoteFileSize && Md5Utils.matches(expectedMd5, targetFile)) {
							Logger.debug();
							if(callback != null){
								callback.onDownloaded(targetFile.getAbsolutePath(), true);
							}
							
							return 1;
						}
						new StringBuilder(STRINGS[13]).append(targetFile.length()).append(STRINGS[17]).append(remoteFileSize);
						Logger.info();
						
						if (targetFile.delete()) {
							return 2;
						}
						Logger.error();
						return -2;
					} catch (NumberFormatException e) {
						Logger.exception();
						return -2;
					} catch (ProtocolException e) {
						Logger.exception();
						return -2;
					} catch (IOException err) {
						Logger.networkError();
						return -1;
					} catch (DownloadException err) {
						Logger.downloadError();
						return -2;
					} finally {
						// Only the input stream and connection are passed, because this branch
						// opens nothing for writing.
						closeQuietly(networkInputStream, null, null, null, rangeConnection);
					}
				} else {
					Logger.error();
					return -2;
				}
			} else {
				HttpURLConnection connection = null;
				Logger.verbose();		
				connection = openConnection(downloadUrl, -1L);
				if (connection == null) return -2;
				try {
					networkInputStream = connection.getInputStream();
					if (networkInputStream != null) {
						int responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							
							long calculatedTotalBytes = getContentLength(connection);
							// The total is cached before any bytes are written, so if this attempt
							// is cut off, the next one resumes with a Range request; retryTimes is
							// also reset from the size.
							lengthCache.putLong(downloadUrl, calculatedTotalBytes);
							task.retryTimes = calcRetryTimes(calculatedTotalBytes);
							if (networkInputStream != null) {
								bufferedInputStream = new BufferedInputStream(networkInputStream);
								// Deleting and recreating the file discards any leftover bytes, so
								// the copy starts at offset 0.
								targetFile.delete();
								targetFile.createNewFile();
								fileOutputStream = new FileOutputStream(targetFile);
								bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
								byte[] dataBuffer = new byte[1024];
								int bytesReadCount = 0;
								while ((bytesReadCount = bufferedInputStream.read(dataBuffer)) != -1) {
									if (cancelled) {
										Logger.warn();
										throw new DownloadException(STRINGS[20]);
									} 
									bufferedOutputStream.write(dataBuffer, 0, bytesReadCount);
									rangeDownloadedBytes += bytesReadCount;
									downloadedBytes = rangeDownloadedBytes;
									totalBytes = calculatedTotalBytes;
								}
								bufferedOutputStream.flush();
								// Success needs an exact length match and a passing MD5 check;
								// dropping the cache entry makes a later download of the same URL
								// start fresh.
								if (targetFile != null && targetFile.length() == calculatedTotalBytes && Md5Utils.matches(expectedMd5, targetFile)) {
									lengthCache.remove(downloadUrl);
									if(callback != null){
										callback.onDownloaded(targetFile.getAbsolutePath(), false);
									}
									
									return 1;
								} 
								Logger.warn();		
								if (targetFile.delete()) {	
									return 2;
								}
								Logger.error();
								return -2;
							} else {
								Logger.warn();
								return 0;	
							}
						} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {	
							
							new StringBuilder(STRINGS[16]).append(downloadUrl);
							Logger.debug();
							// -3 makes the constructor end at once with onFinish(3) instead of
							// retrying.
							return -3;	
						} else {
							new StringBuilder(STRINGS[15]).append(responseCode);
							Logger.warn();
							return -2;	
						}
					} else {
						Logger.warn();
						return 0;	
					} 
				} catch (NumberFormatException e) {
					Logger.exception();
					return -2;
				} catch (ProtocolException e) {
					Logger.exception();
					return -2;
				} catch (IllegalStateException e) {
					Logger.exception();
					return -2;
				} catch (FileNotFoundException e) {
					Logger.exception();
					return -2;
				} catch (IOException err) {
					Logger.networkError();
					return -1;
				} catch (DownloadException err) {
					Logger.downloadError();
					return -2;
				} finally {
					try {
						if (networkInputStream != null) {
							networkInputStream.close();
						}
					} catch (IOException e) {
					}
					closeQuietly(networkInputStream, bufferedInputStream, fileOutputStream, bufferedOutputStream, connection);
				}
			} 
		} else {
			InputStream networkInputStream2 = null;
			BufferedInputStream bufferedInputStream2 = null;
			FileOutputStream fileOutputStream2 = null;
			BufferedOutputStream bufferedOutputStream2 = null;
			HttpURLConnection connection2 = null;
			Logger.info();
			// Resume path: the cached total exists, so only the bytes after the current file
			// length are requested.
			File targetFileRecheck = new File(saveDirectory, saveFileName);
			long currentFileLength;
			
			long actualResumeBytes = 0L;
			if (targetFileRecheck.exists()) {
				
				Logger.verbose();
				currentFileLength = targetFileRecheck.length();
				actualResumeBytes = currentFileLength;
			} else {
				Logger.verbose();
				currentFileLength = 0L;
				try {
					targetFileRecheck.createNewFile();
				} catch (IOException e) {
					Logger.exception();
					return -2;
				}
			}
			
			new StringBuilder(STRINGS[11]).append(currentFileLength);
			Logger.info();			
			
			// A task still at -1 gets a size-based budget from the cached total.
			if (-1 == task.retryTimes) {
				Logger.debug();
				task.retryTimes = calcRetryTimes(previouslyDownloadedBytes);
			}
			
			// The Range offset is the current file length; a newly created empty file still sends
			// a Range starting at 0.
			connection2 = openConnection(downloadUrl, currentFileLength);
			if (connection2 == null) return -2;
			try {
				networkInputStream2 = connection2.getInputStream();
				if (networkInputStream2 != null) {
					int responseCode2 = connection2.getResponseCode();
					if (responseCode2 == HttpURLConnection.HTTP_OK || responseCode2 == HttpURLConnection.HTTP_PARTIAL) {
						long contentLength = getContentLength(connection2);
						// The response must hold exactly the missing tail. Example: cached total
						// 1000 and 400 bytes on disk need a Content-Length of 600, since 600 + 400
						// = 1000. A server ignoring Range and sending all 1000 bytes gives 1400,
						// which takes the reset branch below.
						if (contentLength + actualResumeBytes == previouslyDownloadedBytes) {	
							if (networkInputStream2 != null) {
								bufferedInputStream2 = new BufferedInputStream(networkInputStream2);							
								
								// Opened in append mode so the new bytes follow the partial
								// content already on disk.
								fileOutputStream2 = new FileOutputStream(targetFileRecheck, true);
								bufferedOutputStream2 = new BufferedOutputStream(fileOutputStream2);	
								byte[] dataBuffer2 = new byte[1024];
								int bytesReadCount2 = 0;
								while ((bytesReadCount2 = bufferedInputStream2.read(dataBuffer2)) != -1) {
									if (cancelled) {
										Logger.warn();
										throw new DownloadException(STRINGS[20]);
									} 
									bufferedOutputStream2.write(dataBuffer2, 0, bytesReadCount2);
									actualResumeBytes += bytesReadCount2;
									downloadedBytes = actualResumeBytes;
									totalBytes = previouslyDownloadedBytes;
								} 
								bufferedOutputStream2.flush();
								Logger.debug();
								// The file is checked against the cached total, not the response
								// length, because it holds both the old and the new bytes.
								if (targetFileRecheck != null && targetFileRecheck.length() == previouslyDownloadedBytes && Md5Utils.matches(expectedMd5, targetFileRecheck)) {
									lengthCache.remove(downloadUrl);
									if(callback != null){
										callback.onDownloaded(targetFileRecheck.getAbsolutePath(), false);
									}
									
									return 1;
								}
								else {
									Logger.warn();
									if (!targetFileRecheck.delete()) {
										Logger.error();
										return -2;
									} 
									return 2;
								} 
							} else {
								Logger.warn();
								return 0;	
							} 
						} else {
							// The cache entry and the file are dropped, so the 0 result leads the
							// next attempt down the fresh path.
							Logger.error();
							lengthCache.remove(downloadUrl);
							if (!targetFileRecheck.delete()) {
								Logger.error();
							} 
							return 0;
						} 
					} 
					else if (responseCode2 == 416) {	
						Logger.error();
						lengthCache.remove(downloadUrl);
						if (!targetFileRecheck.delete()) {
							Logger.error();
						} 
						return 0;	
					} else if (responseCode2 == HttpURLConnection.HTTP_NOT_FOUND) {	
						
						new StringBuilder(STRINGS[16]).append(downloadUrl);
						Logger.debug();
						return -3;	
					} else {
						new StringBuilder(STRINGS[15]).append(responseCode2);
						Logger.warn();
						return -2;	
					} 
				} 
				else {
					Logger.warn();
					return 0;	
				} 
			} catch (NumberFormatException e) {
				Logger.exception();
				return -2;
			} catch (ProtocolException e) {
				Logger.exception();
				return -2;
			} catch (IllegalStateException e) {
				Logger.exception();
				return -2;
			} catch (FileNotFoundException e) {
				Logger.exception();
				return -2;
			} catch (IOException err) {
				Logger.networkError();
				return -1;
			} catch (DownloadException err) {
				Logger.downloadError();
				return -2;
			} finally {
				try {
					if (networkInputStream2 != null) {
						networkInputStream2.close();
					}
				} catch (IOException e) {
				}
				closeQuietly(networkInputStream2, bufferedInputStream2, fileOutputStream2, bufferedOutputStream2, connection2);
			} 
		} 
	}
	
	/**
	 * The buffered output is closed first so its buffered bytes are flushed into the file stream
	 * before that stream is closed; the connection is disconnected last.
	 */
	private static void closeQuietly(InputStream inputStream, BufferedInputStream bufferedInputStream, FileOutputStream fileOutputStream, BufferedOutputStream bufferedOutputStream, HttpURLConnection httpUrlConnection) {
		if (bufferedOutputStream != null) {
			try { 
				bufferedOutputStream.close(); 
			} catch (IOException e) {			
				
			} 
		}
		
		if (fileOutputStream != null) {
			try { 
				fileOutputStream.close(); 
			} catch (IOException e) {			
				
			} 
		}
		
		if (bufferedInputStream != null) {
			try { 
				bufferedInputStream.close(); 
			} catch (IOException e) {			
				
			} 
		}
		
		if (inputStream != null) {
			try { 
				inputStream.close(); 
			} catch (IOException e) {			
				
			} 
		}
		
		if (httpUrlConnection != null) {
			httpUrlConnection.disconnect();
		} 
	}
		
	/**
	 * Returns null only when the URL cannot be parsed or opened. Once the connection object
	 * exists, a later IOException is printed and the object is still returned.
	 */
	private static HttpURLConnection openConnection(String urlString, long startRange) {
		HttpURLConnection httpUrlConnection = null;	 
		try {
			URL url = new URL(urlString);
			httpUrlConnection = (HttpURLConnection)url.openConnection();
			httpUrlConnection.setRequestProperty(STRINGS[3], STRINGS[5]);
			// An offset of -1 sends no Range header; an offset of 0 or above sends the prefix from
			// STRINGS[4] followed by the offset.
			if (0 <= startRange) {
				
				String rangeHeaderValue = STRINGS[4] + startRange + "";
				
				httpUrlConnection.setRequestProperty(STRINGS[6], rangeHeaderValue);
			} 
			
			HttpUtils.setupConnection(httpUrlConnection, false);
		} catch (IOException exception) {
			
			exception.printStackTrace();
		}
		
		return httpUrlConnection;
	}
	
	/**
	 * A missing or non-numeric header makes Long.valueOf throw NumberFormatException, and a value
	 * of 0 or less throws DownloadException; callers map both to -2.
	 */
	private static long getContentLength(HttpURLConnection connection) throws DownloadException {
		
		String contentLengthValue = connection.getHeaderField(STRINGS[8]);
		long calculatedLength = 0L;
		
		calculatedLength = Long.valueOf(contentLengthValue);
		if (calculatedLength <= 0L) {
			throw new DownloadException(STRINGS[7]);
		} 
		return calculatedLength;
	}
	
	// 10 attempts per started 10 MB, between 10 and 50, plus 10 percent.
	private static int calcRetryTimes(long totalBytes) {
		// Integer division counts whole 10 MB units: 15 MB gives 1, so 10 becomes 11; 25 MB gives
		// 2, so 20 becomes 22; anything of 60 MB or more gives over 5, so 50 becomes 55.
		long tenMegabyteUnits = totalBytes / 10485760L;
		int baseCount;
		if (tenMegabyteUnits < 1L) {
			baseCount = 10;
		} else if (tenMegabyteUnits > 5L) {
			baseCount = 50;
		} else {
			baseCount = (int) (10L * tenMegabyteUnits);
		}
		
		return (int) (baseCount * 1.1);
	}
	
	/**
	 * Codes 2 and 3 match the onFinish values the constructor passes for failure and HTTP 404; 1
	 * is not treated as final by this check.
	 */
	public static boolean isFinalState(int i) {
		if (2 == i || 3 == i) {
			return true;
		}
		return false;
	}
}
