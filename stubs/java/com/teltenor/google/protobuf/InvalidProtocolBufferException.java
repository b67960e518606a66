// Stands in for the protobuf runtime's InvalidProtocolBufferException that the ad SDK carries under its own package.
package com.teltenor.google.protobuf;

import java.io.IOException;

public class InvalidProtocolBufferException extends IOException {
    public InvalidProtocolBufferException(String description) {
        super(description);
    }
}
