package com.jalvirix.common.image;

import com.jalvirix.common.loader.image.ImageLoaderUtils;

/**
 * The name most screens use for the universal-image-loader helpers of ImageLoaderUtils
 * (display, stop, clearMemoryCache, cancelDisplay); getInstance hands out the loader itself.
 */
public class ImageLoader extends ImageLoaderUtils {

    /**
     * Returns the universal-image-loader singleton, not this class; the fully qualified name is
     * needed because this class has the same simple name.
     */
    public static com.nostra13.universalimageloader.core.ImageLoader getInstance() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }
}
