// Stands in for the ad SDK's own copy of Universal Image Loader's QueueProcessingType.
package com.teltenor.device.image.core.assist;

public enum QueueProcessingType {
    FIFO, LIFO
}
