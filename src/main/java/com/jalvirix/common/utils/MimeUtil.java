/*
 * Maps the text after a path's last dot to a MIME type through Android's MimeTypeMap, and returns
 * application/octet-stream when there is no dot or no known type.
 */
package com.jalvirix.common.utils;

import android.webkit.MimeTypeMap;

public class MimeUtil {
    private MimeUtil (){}

    /**
     * 确定文件的Mime-Type；对于不能确定的，全部归为Octet Stream（二进制流）
     * @param path 文件完整路径
     * @return 文件的Mime Type
     */
    public static String getMimeType(String path) {
        String type = "application/octet-stream";

        // The search covers the whole path, so "a.d/file" yields extension "d/file" and usually
        // falls back to the default.
        int idx = path.lastIndexOf(".");
        if(idx!=-1){
            String extension = path.substring(idx+1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                type = mime;
            }
        }

        return type;
    }

}
