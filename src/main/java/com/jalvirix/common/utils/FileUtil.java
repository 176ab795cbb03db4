/*
 * Static helpers for files: they measure a file or a directory tree, find mounted external
 * storage, delete or copy files and folders, and write bitmaps as PNG into
 * StorageConstants.imageCacheDir. I/O failures are logged or printed and not rethrown. Callers see
 * them only as -1 for a size, a null path for a bitmap or false for a file copy; deletion and
 * folder copies report nothing. The recursive methods call themselves on each child, depth first.
 */
package com.jalvirix.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.jalvirix.common.constants.StorageConstants;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.ui.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Manage file operation helper
 * 
 */
public class FileUtil {
	/**
	 * 计算某个文件的大小
	 * 
	 * @param context
	 */
	public static long readFileSize(Context context, File file) {
		// Stays -1 when the file cannot be opened or its size cannot be read.
		long fileSize = -1;
		FileInputStream fis = null;
		try {
			// 创建指向该文件的FileInputStream对象
			fis = new FileInputStream(file);
			// 获得FileChannel对象
			FileChannel fc = fis.getChannel();
			if (fis != null) {
				// 访问fc的size属性即可返回文件的大小
				fileSize = fc.size();
				fis.close();
				if (fc != null) {
					fc.close();
					fc = null;
				}
			}
		} catch (FileNotFoundException e) {
			LogManager.logErrorWithContext(MyApplication.getAppContext(),
					"FileUtil", "计算日志文件：" + file.getAbsolutePath()
							+ "大小:没有找到对应的文件", e);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
					fis = null;
				} catch (IOException e) {
					e.printStackTrace();
					LogManager.logErrorWithContext(MyApplication.getAppContext(),
							"FileUtil",
							"" + file.getAbsolutePath()
									+ "", e);
				}
			}
		}

		return fileSize;
	}

	/**
	 * 获取外部储存路径 如果SD卡存在则返回路径，否则不存在，返回为空
	 * 
	 * @return
	 */
	public static String getExternalStoragePath() {
		// Returns null unless the state is exactly MEDIA_MOUNTED, so a read-only mount also gives
		// null.
		String equipId = null;
		boolean exist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (exist) {
			equipId = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		return equipId;
	}

	/**
	 * 取得文件夹大小
	 * 
	 * @param f
	 * @return
	 */
	public static long getFolderSize(File f) {
		long size = 0;

		try {
			// listFiles gives null for a plain file or an unreadable directory. The exception this
			// raises is caught here, so such a path contributes 0.
			File[] flist = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFolderSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 递归删除目录下的所有文件及子目录下所有文件
	 * 
	 * @param dirpath
	 *            将要删除的文件目录
	 */
	public static void deleteRecursively(String dirpath, boolean deleteFile) {
		// With deleteFile false, the named directory itself is kept and only its contents are
		// removed. Each child is visited with true, so the children are removed as well.
		if (!TextUtils.isEmpty(dirpath)) {
			try {
				File dir = new File(dirpath);
				if (dir.isDirectory()) {
					File[] files = dir.listFiles();
					for (int i = 0; i < files.length; i++) {
						File tmpWorkingThumbnailFile = files[i];

						deleteRecursively(
								tmpWorkingThumbnailFile.getAbsolutePath(), true);
					}
				}
				// 删除自身文件，true
				if (deleteFile) {
					// A directory is deleted only once it is empty. If a child could not be
					// deleted, its parent stays in place and no error is reported.
					if (!dir.isDirectory()) {
						dir.delete();
					} else if (dir.listFiles().length == 0) {
						dir.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 压缩头像保存至SD卡
	 * 
	 * @param bm
	 */
	public static String saveHeadThumbnail(Bitmap bm) {
		LogManager.logError("FileUtil", "saveBitmap");

		String path = null;
		// The file name is fixed, so each call replaces the previous thumbnail. The old file is
		// deleted first; if there was none, the cache directory is created instead.
		File f = new File(StorageConstants.imageCacheDir, "headthumbnail.png");
		if (f.exists()) {
			f.delete();
		} else {
			File parentfile = new File(StorageConstants.imageCacheDir);
			if (!parentfile.exists()) {
				parentfile.mkdirs();
			}
		}

		try {
			FileOutputStream out = new FileOutputStream(f);
			// PNG is lossless, so the quality value 100 does not change the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			path = f.getAbsolutePath();
			LogManager.logTrace("FileUtil", "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Follows the same steps as saveHeadThumbnail with a caller-chosen name. Only the cache
	 * directory itself is created, so name should be a plain file name.
	 */
	public static String saveBitmapAs(Bitmap bm, String name) {
		LogManager.logError("FileUtil", "saveBitmap name : " + name);

		String path = null;
		File f = new File(StorageConstants.imageCacheDir, name);

		if (f.exists()) {
			f.delete();
		} else {
			File parentfile = new File(StorageConstants.imageCacheDir);
			if (!parentfile.exists()) {
				parentfile.mkdirs();
			}
		}

		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			path = f.getAbsolutePath();
			LogManager.logTrace("FileUtil", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径 如：c:/fqf.txt
	 * @param newPath
	 *            String 复制后路径 如：f:/fqf.txt
	 * @return boolean
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		boolean isSuccess = false;
		File file2 = new File(newPath);
		// An existing target is deleted even when the source later turns out to be missing. In
		// that case the method returns false and the old target is already gone.
		if (file2.exists()) {
			file2.delete();
		} else {
			// This runs outside the try, so newPath must contain '/'. Everything before the last
			// '/' is the parent directory: "/sdcard/a/b.txt" gives "/sdcard/a".
			String tmpPath = newPath.substring(0, newPath.lastIndexOf("/"));
			LogManager.logDebug("FileUtil", " tmpPath : " + tmpPath);
			File parentfile = new File(tmpPath);
			if (!parentfile.exists()) {
				parentfile.mkdirs();
			}

		}
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
				InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[4024];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				isSuccess = true;
			}
		} catch (Exception e) {
			LogManager.logError("FileUtil", "复制单个文件操作出错");
			e.printStackTrace();

		}

		return isSuccess;

	}

	/**
	 * 复制整个文件夹内容
	 * 
	 * @param oldPath
	 *            String 原文件路径 如：c:/fqf
	 * @param newPath
	 *            String 复制后路径 如：f:/fqf/ff
	 */
	public static void copyFolder(String oldPath, String newPath) {

		try {
			(new File(newPath)).mkdirs(); //如果文件夹不存在 则建立新文件夹
			File oldDir = new File(oldPath);
			// list returns null when oldPath is not a readable directory. The exception from the
			// loop is then caught and logged, and nothing is copied.
			String[] file = oldDir.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				if (temp.isFile()) {
					FileInputStream input = new FileInputStream(temp);
					FileOutputStream output = new FileOutputStream(
							newPath + "/" + (temp.getName()).toString());
					byte[] b = new byte[1024 * 5];
					int len;
					while ((len = input.read(b)) != -1) {
						output.write(b, 0, len);
					}
					output.flush();
					output.close();
					input.close();
				}
				if (temp.isDirectory()) { //如果是子文件夹
					// Recurses with '/'-joined names, which recreates the same subfolder under
					// newPath before its contents are copied.
					copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
				}
			}
		} catch (Exception e) {
			LogManager.logError("FileUtil", "复制整个文件夹内容操作出错");
			e.printStackTrace();

		}
	}

}
