package com.jalvirix.common.image.loader;

import com.jalvirix.common.loader.image.ImageLoaderUtils;

/**
 * Another name some screens use for the display helpers of ImageLoaderUtils.
 */
public class ImageHelper extends ImageLoaderUtils {
}
