// Stands in for the ad SDK's own copy of Universal Image Loader's disk cache; hands on to the served library.
package com.teltenor.device.image.cache.disk.impl;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.teltenor.device.AppContext;

import java.io.File;

/**
 * Keeps the SDK's images under the app's cache folder, apart from the app's own images.
 */
public class DiskCache extends UnlimitedDiskCache {
    public DiskCache() {
        super(new File(AppContext.appContext.getCacheDir(), "addam_images"));
    }
}
