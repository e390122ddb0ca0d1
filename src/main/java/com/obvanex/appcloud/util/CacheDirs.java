/*
 * Resolves the app's storage folders, creating them if needed. They go under external storage when
 * it is mounted and under the internal files directory otherwise. clearTempCache deletes every
 * file in the temp subtree.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.Environment;

import com.obvanex.appcloud.app_appdiy3839.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CacheDirs {
	public static String tempDir = "temp";
	public static String publicDir = "public";
	public static String imagesDir = "images";
	public static String playerDir = "player";
	public static String dataDir = "data";
	public static String ebookDir = "eBook";
	public static String downloadDir = "download";
	public static String musicDir = "music";

	/**
	 * Depth-first walk that returns only regular files. Directories are descended into but never
	 * added. A directory that cannot be listed (listFiles returns null) contributes nothing.
	 */
	private static List listFilesRecursive(File root)
	  {
	    List    files=new ArrayList();
	    File[]  childs   = root.listFiles();

	    if(childs==null) return files;

	    for(int i=0; i<childs.length; i++)
	    {
	      if(childs[i].isDirectory()) files.addAll(listFilesRecursive(childs[i]));
	      if(!childs[i].isFile()) continue;
	      files.add(childs[i]);
	    }

	    return files;
	  }

	public static void clearTempCache(final Context ctx) {
		File cacheDir = new File(getCacheDir(ctx, tempDir));
		deleteFiles(cacheDir);
	}

	  private static void deleteFiles(File root)
	  {
	    List    files   = listFilesRecursive(root);
	    int     nfiles  = files.size();

	    // Deletes files from the end of the list, so files in nested folders go before their
	    // parents' files. The directories themselves are kept.
	    for(int index=nfiles; index>0; index--)
	    {
	      File    file = (File) files.get(index-1);
	      file.delete();
	      files.remove(index-1);
	    }

	  }

	/**
	 * On external storage this gives <storage>/<cache_dir_name>/public; otherwise
	 * <filesDir>/public.
	 */
	public static String getPublicDir(Context ctx) {
		File path = null;
		if (Environment.getExternalStorageState().equals("mounted")) {
			path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ctx.getString(R.string.cache_dir_name)
					+ File.separator + publicDir + File.separator);
		} else {
			path = new File(ctx.getFilesDir() + File.separator + publicDir + File.separator);
		}

		if (!path.exists()) {
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}

	public static String getCacheDir(Context ctx, String subdir) {
		File path = null;
		if (Environment.getExternalStorageState().equals("mounted")) {
			String pkg = ctx.getPackageName();
			// Only the last package segment names the folder. For example, "com.example.app" gives
			// <storage>/<cache_dir_name>/app/<subdir>. An empty subdir returns the app folder
			// itself.
			String[] splits = pkg.split("\\.");
			String myName = pkg;
			if (splits != null && splits.length > 0) {
				myName = splits[splits.length - 1];
			}
			path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ctx.getString(R.string.cache_dir_name) + File.separator + myName + File.separator
					+ subdir + File.separator);
		} else {
			path = new File(ctx.getFilesDir() + File.separator + subdir + File.separator);
		}

		if (!path.exists()) {
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}
}
