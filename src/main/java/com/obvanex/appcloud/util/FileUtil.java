/*
 * Static helpers move bytes between streams, app assets and files, read files into strings, store
 * objects with Java serialization, and delete directory trees. Most methods catch their own
 * exceptions, print the stack trace and return null, "" or a partial result, so callers learn of
 * failure only through those values. readFileToStream and copyFile instead throw. Paths are mostly
 * built as directory plus File.separator plus name, and files written here are overwritten rather
 * than appended.
 */
package com.obvanex.appcloud.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;

import com.obvanex.appcloud.core.appui.clazz.lyric.EncodingDetector;

public final class FileUtil {
	
	/**
	 * 将制定InputStream存储到指定目录下
	 * @param destinationDir
	 * @param fileName
	 * @param inputStream
	 * @return 创建文件失败时返回null
	 */
	public static File saveStreamToFile(String destinationDir,String fileName,InputStream inputStream){
		byte[] buffer = new byte[8192];
		OutputStream output;
		int readlen;
		File file = null;
		try {
			// A false result from createNewFile for an existing file is ignored, and the
			// FileOutputStream below truncates that file. Null is returned only when creation
			// throws, e.g. for a missing directory.
			file = new File(destinationDir+File.separator+fileName);
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			output = new FileOutputStream(file);
			// Copies in 8192-byte chunks until read returns -1 or 0. A copy error is printed and
			// the possibly partial file is still returned.
			while ((readlen = inputStream.read(buffer, 0, 8192)) > 0) {
				output.write(buffer, 0, readlen);
			}
			output.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * 将制定文字写入指定文件
	 * @param destinationDir
	 * @param fileName
	 * @param toSave
	 */
	public static void writeStringToFile(String destinationDir,String fileName,String toSave){
		try {
			// Replaces any existing content, and the text is encoded with the platform default
			// charset.
			FileOutputStream fos = new FileOutputStream(destinationDir+File.separator+fileName);
			fos.write(toSave.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取指定文件 按照UTF-8编码常规字符串
	 * @param file
	 * @return
	 */
	private static String readFileUtf8(File file){
		String result = "";
		try {
			FileInputStream fin = new FileInputStream(file);
			// available() is taken as the file size and one read fills the buffer. Any exception
			// leaves the result as "".
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			result = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * 读取指定文件 自动识别编码
	 * @param file
	 * @return
	 */
	public static String readFileDetectCharset(File file){
		// The bytes are decoded with whatever charset name EncodingDetector.detectCharset gives
		// for this file; the reading is otherwise as in readFileUtf8.
		String charset = EncodingDetector.detectCharset(file);
		String result = "";
		try {
			FileInputStream fin = new FileInputStream(file);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			result = EncodingUtils.getString(buffer, charset);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}
	
	/**
	 * 读取指定文件  按照UTF-8编码常规字符串
	 * @param path
	 * @param fileName
	 * @return
	 */
	public static String readFileUtf8ByPath(String path,String fileName){
		// Uses the two-argument File constructor rather than string joining, so a separator is
		// placed between path and name either way.
		return readFileUtf8(new File(path,fileName));
	}
	
	
	/**
	 * 读取流文件数据
	 * @param inStream
	 * @return
	 */
	public static String readStreamToString(InputStream inStream){
		StringBuilder sb = null;
		try { 
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8")); 
			sb = new StringBuilder(); 
			String line = ""; 
			while ((line = reader.readLine()) != null) { 
				// Each line gets "\n", the last one too, so "a\r\nb" becomes "a\nb\n" and the
				// original line endings are not kept.
				sb.append(line + "\n"); 
			} 
		} catch (UnsupportedEncodingException e) { 
			e.printStackTrace(); 
		} catch (IOException e) { 
			e.printStackTrace(); 
		} finally { 
			try { 
				// The caller's stream is closed here even when reading fails.
				inStream.close(); 
			} catch (IOException e) { 
				e.printStackTrace(); 
			} 
		} 
		return sb.toString();  
	}
	
	/**
	 * 读入Object
	 * @param path
	 * @param fileName
	 * @return
	 */
	public static Object readObjectFromFile(String path,String fileName){
		ObjectInputStream inputStream = null;
		Object obj = null;
		try {
			inputStream = new ObjectInputStream(new FileInputStream(path+File.separator+fileName));
			// Any failure, including a missing file or an unknown class, yields null, so callers
			// must check before casting.
			obj = inputStream.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
     * 写入Object
     * @param object
     * @param path
     * @param fileName
     */
	public static void writeObjectToFile(Object object,String path,String fileName){
		ObjectOutputStream outputStream = null;
		try {
			outputStream = new ObjectOutputStream(new FileOutputStream(path+File.separator+fileName));
			// The object graph must be Serializable. Otherwise NotSerializableException, an
			// IOException, is printed after the file has already been created.
			outputStream.writeObject(object);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 复制程序中assets的文件到指定路径的文件
	 * @param context
	 * @param sourcePath
	 * @param destinationPath
	 */
	public static void copyAssetsToPath(Context context,String sourcePath,String destinationPath){
		InputStream in;
		OutputStream out;
		String[] files = null;
		try {
			// list gives the children of an asset directory and an empty array for a file, so an
			// empty result is copied as a file. An asset directory with no entries also lists
			// empty, so its open fails and the IOException is printed.
			files = context.getAssets().list(sourcePath);
			if(files.length>0){
				File target = new File(destinationPath);
				// Directories are created before recursing so each child's parent exists. Each
				// recursive call catches its own IOException, so one failed entry does not stop
				// its siblings, e.g. "web" holding "a.html" still copies to
				// destinationPath/a.html.
				target.mkdirs();
				for (String file : files){
					copyAssetsToPath(context,sourcePath+File.separator+file, destinationPath+File.separator+file);
				}
			}else{
				in = context.getAssets().open(sourcePath);
				out = new FileOutputStream(new File(destinationPath));
				byte[] buffer = new byte[1024];
				int read;
				while((read = in.read(buffer)) != -1){
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除指定目录下所有文件及目录
	 * @param rootPath
	 */
	public static void deleteRecursively(String rootPath) {
		  File dir = new File(rootPath);
		  // A path that is neither a file nor a directory, e.g. one that does not exist, is left
		  // alone, and delete results are ignored.
		  if (dir.isFile()) {
			  dir.delete();			    
		  } else if(dir.isDirectory()) {
		    File[] files = dir.listFiles();
		    if (files == null || files.length == 0) {
		      dir.delete();
		    } else {
		      for (int i = 0; i < files.length; i++) {
		    	  // Children go first because File.delete does not remove a non-empty directory.
		    	  deleteRecursively(files[i].getAbsolutePath());
		      }
		      dir.delete();
		    }
		  }		 
	}
	
	/**
	 * 读取本地文件
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static InputStream readFileToStream(File file) throws Exception { 
		// Loads the whole file into memory and closes it, so the returned stream holds no file
		// handle. Open or read errors propagate to the caller.
		FileInputStream fis = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = fis.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		byte[] data = bos.toByteArray();
		ByteArrayInputStream bis = new ByteArrayInputStream(data); 
		bos.close();
		fis.close();
		return bis;
	}
	
	/**
	 * 复制给定文件至指定路径
	 * @param source
	 * @param destination
	 * @throws IOException
	 */
	public static void copyFile(File source,File destination) throws IOException{
		// A null or missing source returns quietly and leaves the destination untouched.
		if(null==source||!source.exists()){
			return;
		}
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(destination);
		byte[] buffer = new byte[1024];
		int read;
		// An existing destination is overwritten, and I/O errors propagate to the caller.
		while((read = in.read(buffer)) > 0){
			out.write(buffer, 0, read);
		}
		in.close();
		out.close();
	}
}
