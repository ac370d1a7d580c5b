/*
 * Offers stateless file helpers: deleting a directory tree, reading a stream into trimmed
 * non-blank lines, writing a string or bytes over a file, and packing files and directory trees
 * into one zip archive. STRINGS is filled once when the class loads, each entry passed through
 * decode. Its entries serve as charset names and message text in the methods below.
 */
package cn.jpush.android.util;

import cn.jpush.android.helper.Logger;
import android.content.Context;
import android.text.TextUtils;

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
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {

	private static final String[] STRINGS;

	static {
		String[] encoded = new String[]{"", "", "", "", "", ""};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	// Each char is XOR-ed with a rotating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five chars, so chars 0 and 5 use the same key.
			switch (i % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 53;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 98;
					break;
				default:
					key = 59;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * 删除一个目录下面的所有文件以及其子文件夹，一次性把这些文件夹干掉
	 * @param path 目录路径
	 */
	public static void deleteDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) return;
		// Children go first because File.delete fails on a directory that is not empty; a plain
		// file skips this branch and is deleted directly.
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			// listFiles gives null when the directory can't be listed, which leaves only the final
			// delete attempt.
			if (files != null)
			for (File file : files) {
				deleteDir(file.getAbsolutePath());
				file.delete();
			}
		}
		dir.delete();
	}
	
	public static ArrayList<String> readLines(InputStream fileIn) {
		ArrayList<String> linesList = new ArrayList<String>();
		try {
			// STRINGS[2] is taken as a charset name; a name that isn't supported throws, is caught
			// below, and an empty list is returned.
			InputStreamReader inputStreamReader = new InputStreamReader(fileIn, STRINGS[2]);
			BufferedReader reader = new BufferedReader(inputStreamReader, 2048);
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed and blank ones dropped, e.g. the lines '  a ' and '' give just
				// 'a'.
				line = line.trim();
				if (!"".equals(line))
					linesList.add(line);
			}
			inputStreamReader.close();
			reader.close();
		} catch (Exception e) {
			e.getMessage();
			Logger.error();
		}
		return linesList;
	}

	public static boolean writeStringToFile(String filePath,String data,Context context){
		// A null context fails with an exception before the path or data are checked.
		if(context == null)
			throw new IllegalArgumentException(STRINGS[3]);
		new StringBuilder(STRINGS[4]).append(filePath).append(STRINGS[5]).append(data);
		Logger.verbose();
		boolean writeSuc = false;
		// An empty path or empty data returns false without touching the disk.
		if(TextUtils.isEmpty(filePath)||TextUtils.isEmpty(data))
			return writeSuc;
		
		try {
			File file = new File(filePath);
			if(!file.exists()){
				file.createNewFile();
			}
			FileOutputStream fos = null;
			try{
				// Opening without append truncates the file, so any earlier contents are replaced.
				fos=new FileOutputStream(file);
				fos.write(data.getBytes(STRINGS[2]));
				fos.flush();
			}finally{
				if(null!=fos){
					fos.close();
				}
			}
			// Set only once the write and the close both succeeded; an IOException leaves false.
			writeSuc = true;
		} catch (IOException e) {
			Logger.exception();
		}
		return writeSuc;
	}

	  public static boolean writeBytesToFile(String filePath,byte[] bytes){
	        boolean writeSuc = false;
	        // This guard gives the only false result, since every later failure is rethrown.
	        if(TextUtils.isEmpty(filePath)||bytes.length<=0)
	            return writeSuc;
	        
	        try {
	            File file = new File(filePath);
	            if(!file.exists()){
	                file.createNewFile();
	            }
	            FileOutputStream fos = null;
	            try{
	                fos=new FileOutputStream(file);
	                fos.write(bytes);
	                fos.flush();
	            }finally{
	                if(null!=fos){
	                    fos.close();
	                }
	            }
	            writeSuc = true;
	        }
	        catch(Throwable e) {
	            // The original throwable, checked or not, reaches the caller unchanged.
	            throw FileUtils.<RuntimeException>rethrow(e);
	        }
	        return writeSuc;
	    }

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static String getFileExtension(String filename) {
		if (StringUtils.isEmpty(filename))
			return "";
		int extensionPos = filename.lastIndexOf("");
		return (0 < extensionPos && extensionPos+1 != filename.length()) ? filename.substring(extensionPos, filename.length()) : "";
	}
	
	public static String getFileName(String path){
		if(StringUtils.isEmpty(path))
			return "";
		return path.substring(path.lastIndexOf("")+1, path.length());
	}

	public static void zipFiles(Collection<File> sources, File dest) throws IOException{
        ZipOutputStream zos = null;
        // One archive stream with a 1 MiB buffer covers all sources and is closed in the finally
        // block even if a source fails.
        zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest), 1 << 20));
        try {
            for(File source : sources){
                String relativePath = "";
                addToZip(source,zos,relativePath);
            }
        } finally {
            zos.close();
        }
    }

    private static void addToZip(File source, ZipOutputStream zos,String relativePath) throws IOException{
        // Entry paths grow with the tree: a top-level directory logs holding a.txt gives logs,
        // then logs, the separator and a.txt.
        relativePath = relativePath + (relativePath.trim().length() == 0 ? "" : File.separator) + source.getName();
        byte[] charSet = relativePath.getBytes(STRINGS[1]);
        String entryName = new String(charSet,STRINGS[0]);
        // A directory gets no entry of its own, so an empty directory adds nothing to the archive.
        if(source.isDirectory()){
            for(File file : source.listFiles()){
                addToZip(file,zos,entryName);
            }
        }else{
            byte buf[] = new byte[1 << 20];
            int len ;
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source),1 << 20);
            try {
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                while ((len = bis.read(buf))!=-1){
                    zos.write(buf,0,len);
                }
            } finally {
                bis.close();
            }
            zos.flush();
            zos.closeEntry();
        }
    }
}
