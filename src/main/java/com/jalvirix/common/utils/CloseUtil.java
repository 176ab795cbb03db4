/*
 * Closes a stream or a database cursor, skipping null. An IOException from closing a stream is
 * printed and not passed on to the caller.
 */
package com.jalvirix.common.utils;

import android.database.Cursor;

import java.io.Closeable;
import java.io.IOException;

/**
 * 关闭工具
 * 
 */
public class CloseUtil {

	private CloseUtil() {
	}

	/**
	 * 关闭流
	 * 
	 * @param closeable
	 */
	public static void closeStream(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 关闭游标
	 * 
	 * @param cursor
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
}
