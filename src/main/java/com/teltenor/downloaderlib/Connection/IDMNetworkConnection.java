/*
 * The steps a download takes with a connection: add request headers, execute, then read the status
 * code, header fields and body stream.
 */
package com.teltenor.downloaderlib.Connection;

import java.io.IOException;
import java.io.InputStream;

public interface IDMNetworkConnection {
    void addHeader(String name, String value);

    void execute() throws IOException;

    int getResponseCode() throws IOException;

    String getResponseHeaderField(String name);

    InputStream getInputStream() throws IOException;
}
