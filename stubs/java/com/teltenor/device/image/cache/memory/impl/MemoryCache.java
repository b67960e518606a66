// Stands in for the ad SDK's own copy of Universal Image Loader's memory cache; hands on to the served library.
package com.teltenor.device.image.cache.memory.impl;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

public class MemoryCache extends LruMemoryCache {
    public MemoryCache() {
        super(2 * 1024 * 1024);
    }
}
