// Stands in for the ad SDK's own copy of Universal Image Loader's DisplayImageOptions; hands on to the served library.
package com.teltenor.device.image.display;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class DisplayOptions {
    private final DisplayImageOptions options;

    private DisplayOptions(DisplayImageOptions options) {
        this.options = options;
    }

    public DisplayImageOptions getOptions() {
        return options;
    }

    public static class Builder {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public Builder setCacheInMemory(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        public Builder setCacheOnDisk(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        public Builder setConsiderExifParams(boolean consider) {
            builder.considerExifParams(consider);
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(builder.build());
        }
    }
}
