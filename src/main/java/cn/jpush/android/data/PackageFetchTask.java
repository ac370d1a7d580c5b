/*
 * Downloads a package on an AsyncTask background thread into the app's private files directory and
 * reports the outcome to the PackageLoader it was built with. doInBackground hands the execute
 * arguments to downloadFile, which takes the first as the URL, reads the reported content length
 * and then either reuses an existing file of that length or streams the body into the file,
 * calling the owner's onFileReady. An exception deletes the target file and calls the owner's
 * onRequestResult with its request. onPostExecute and onProgressUpdate do nothing, so results
 * reach the caller only through those owner calls.
 */
package cn.jpush.android.data;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

final class PackageFetchTask extends AsyncTask
{
	final PackageLoader owner;

	// Strings used by this class, kept XOR-masked until the class is loaded
	private static final String[] STRINGS;

	static
	{
		String[] masked = {"", "", ""};
		STRINGS = new String[masked.length];
		for (int n = 0; n < masked.length; n++)
		{
			STRINGS[n] = decode(masked[n]);
		}
	}

	private static String decode(String value)
	{
		char[] chars = value.toCharArray();
		for (int n = 0; n < chars.length; n++)
		{
			int mask;
			// The mask is picked by the character's position modulo 5, so the five masks repeat
			// along the string; XOR undoes itself, so one pass both masks and unmasks.
			switch (n % 5)
			{
				case 0:
					mask = 31;
					break;
				case 1:
					mask = 34;
					break;
				case 2:
					mask = 63;
					break;
				case 3:
					mask = 14;
					break;
				default:
					mask = 68;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

	PackageFetchTask(final PackageLoader loader)
	{
		owner = loader;
	}
	
	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
	}
	
	private String downloadFile(final String... params)
	{
		InputStream is = null;
		OutputStream os = null;
		File pkg = null;
		String appName = "";
		long totals = 0;
		
		try
        {
            URL url = new URL(params[0]); //new一个URL对象
            URLConnection conn = url.openConnection();//打开链接
            conn.connect();//链接 
            int fileSize = conn.getContentLength();//获取下载文件的大小
            StringBuilder sb = new StringBuilder();
            sb.append(STRINGS[2]).append(fileSize).toString();
            
            String[] name = params[0].split("");//获取文件名。
            appName = name[name.length - 1];

            is = new BufferedInputStream(url.openStream());//输入流
            // The file is named after the last element of the split URL and placed in the app's
            // files directory; its full path is what the owner is given.
            pkg = new File(owner.context.getFilesDir().getAbsolutePath() + File.separator + appName);
            if (!pkg.exists()) {
            	 // The package does not exist. We need to execute the download
                pkg.createNewFile();//新建文件用于保存下载的内容
            }
            else {
            	// The package has been downloaded before. Check downloaded size and expected size
            	if(pkg.length() == fileSize) {
            		// A file already present whose length equals the reported content length
            		// counts as complete: the owner is told with false as the second argument and
            		// nothing is read, though the stream opened above is still closed in finally.
            		owner.onFileReady(owner.context.getFilesDir().getAbsolutePath() + File.separator + appName, false);
            		return null;
            	}
            }
            
            os = new FileOutputStream(pkg);//输出流
            byte[] bytes = new byte[1024];
            
            int length = 0;
            totals = length;
            // Copies the body in 1024-byte chunks until read returns -1, adding each chunk's size
            // to totals.
            while((length = is.read(bytes)) != -1) {
                totals += length;//累加已下载的大小
                sb = new StringBuilder();
                sb.append(STRINGS[1]).append(totals).toString();
                
                os.write(bytes,0,length);//边读边写
            }
            sb = new StringBuilder();
            sb.append(STRINGS[0]).append(totals).toString();
			os.flush();
            	
			// The output is flushed first so the whole body has been written out before the owner
			// is told, with true, that the file is ready; the streams are closed only afterwards
			// in finally.
			owner.onFileReady(owner.context.getFilesDir().getAbsolutePath() + File.separator + appName, true);
        }
        catch (Exception e)
        {
            if(pkg != null) {
            	pkg.delete();//下载失败之后，删除已下载的残余文件
            }
        	
        	owner.onRequestResult(owner.context.getFilesDir().getAbsolutePath() + File.separator + appName, owner.request);
        }
        finally
        {
            // Each stream is closed only if it was opened, and an error while closing is ignored
            // so it cannot replace the result already reported.
            try
            {
            	//关闭输入输出流
                if(os != null)os.close();
                if(is != null)is.close();
            }
            catch (IOException e){}
        }

		return null;
	}
	
	protected final void onPostExecute(Object result)
	{
	}
	
	protected final void onProgressUpdate(Object[] values)
	{
    }
	
	protected final Object doInBackground(Object[] params)
	{
		// execute must be given String arguments: the varargs array is cast to String[], which
		// throws for any other array type.
		return downloadFile((String[]) params);
	}
}
