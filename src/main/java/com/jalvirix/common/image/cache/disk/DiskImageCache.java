package com.jalvirix.common.image.cache.disk;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.io.IOException;

/**
 * 图片的磁盘缓存，交给 universal-image-loader 使用；cacheMaxSize 为 0 表示不限大小
 */
public class DiskImageCache extends LruDiskCache {

    /**
     * Passes straight through; any IOException from LruDiskCache while setting up cacheDir reaches
     * the caller.
     */
    public DiskImageCache(File cacheDir, FileNameGenerator fileNameGenerator, long cacheMaxSize)
            throws IOException {
        super(cacheDir, fileNameGenerator, cacheMaxSize);
    }
}
