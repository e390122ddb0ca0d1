/*
 * Extracts every entry of a zip archive into a subdirectory of the destination named after the
 * archive, and returns that subdirectory's absolute path. Each entry path is resolved against the
 * subdirectory and checked by canonical path, so entries that would land outside it are skipped
 * rather than written. Directories are created as needed before each file is written.
 */
package com.obvanex.appcloud.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 解压工具类
 *
 */
public final class ZipUtil {
	
	/**
	 * 解压到目标目录下以压缩包名（去掉扩展名）命名的子目录
	 * @param zipFile
	 * @param destination
	 * @return
	 * @throws IOException
	 */
	public static String unzip(File zipFile,String destination) throws IOException {
		String defaultName = zipFile.getName();
		ZipFile zfile = null;
		try {
			zfile = new ZipFile(zipFile);
			try {
				// Keeps the text before the first dot, so "pkg.v2.zip" gives "pkg" and ".zip"
				// gives "", in which case ensureDirectory extracts straight into destination.
				defaultName = defaultName.substring(0,defaultName.indexOf('.'));
			} catch (IndexOutOfBoundsException e1) {
				// 无扩展名时沿用完整文件名
			}
			String tmpDir = ensureDirectory(destination, defaultName);
			Enumeration<?> enums = zfile.getEntries();
			while(enums.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) enums.nextElement();
				if (entry.isDirectory()){
					// An entry such as "../x/" resolves outside tmpDir and is skipped.
					if (isWithin(tmpDir, new File(tmpDir + "/" + entry.getName()))) {
						ensureDirectory(tmpDir, entry.getName());
					}
					continue;
				}
				File file = new File(tmpDir + "/" + entry.getName());
				if (!isWithin(tmpDir, file)) {
					continue;
				}
				// Creates the parent here, since an archive may list a file without its directory
				// entry.
				ensureDirectory(file.getParent() + "/", null);
				InputStream zipIn = null;
				OutputStream out = null;
				try {
					zipIn = zfile.getInputStream(entry);
					out = new FileOutputStream(file);
					byte[] buf = new byte[2048];
					int len;
					while ((len = zipIn.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					if (zipIn != null) {
						zipIn.close();
					}
					if (out != null) {
						out.close();
					}
				}	
			}
			return tmpDir;
		} catch (IOException e) {
			// The original exception and its message are dropped, so callers only see this fixed
			// text.
			throw new IOException("unzip exception");
		} finally {
			if(null!=zfile){
				try {
					zfile.close();
				} catch (IOException e) {
					// Thrown from finally, this replaces the returned path or any earlier
					// exception.
					throw new IOException("close zip file exception");
				}
			}
		}
	}
	
	
	/**
	 * Canonical paths resolve ".", ".." and symlinks. The separator suffix stops "/data/app2" from
	 * passing for base "/data/app".
	 */
	private static boolean isWithin(final String baseDir, final File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}
	
	/**
	 * A null or blank node means the directory itself. A failed mkdirs is not checked, and the
	 * returned absolute path is not canonicalised.
	 */
	private static String ensureDirectory(final String directory, final String node) {
		File tmpDir = new File(directory);
		if (node != null && !node.trim().equals("")) {
			tmpDir = new File(directory + "/" + node);
		}
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		return tmpDir.getAbsolutePath();
	}
}
