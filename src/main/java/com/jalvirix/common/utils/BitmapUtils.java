package com.jalvirix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 图片文件解码
 */
public class BitmapUtils {

    /**
     * 解码图片文件。reqWidth、reqHeight 大于0时按2的幂缩小到不小于该尺寸，为0时按原图解码。
     * 文件不是图片时返回null.
     */
    public static Bitmap decodeFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            // The first pass reads only the dimensions into options and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int sampleSize = 1;
            // Example: 4000x3000 with req 1000x700: 2 gives 2000x1500 and 4 gives 1000x750, but 8
            // would give 500 wide, so sampleSize is 4.
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap decodeBitmap(File file, int reqWidth, int reqHeight) {
        return decodeFile(file, reqWidth, reqHeight);
    }
}
