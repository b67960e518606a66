// Stands in for the ad SDK's own copy of Universal Image Loader's ImageLoader; hands on to the served library.
package com.teltenor.device.image.core;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The SDK's own loader instance, kept apart from the app's ImageLoader.getInstance().
 */
public class ImageLoader2 extends ImageLoader {
    private static volatile ImageLoader2 instance;

    public static ImageLoader2 getInstance() {
        if (instance == null) {
            synchronized (ImageLoader2.class) {
                if (instance == null) {
                    instance = new ImageLoader2();
                }
            }
        }
        return instance;
    }
}
