/*
 * Declares a file destination that writes bytes and can seek back to an earlier position, refusing
 * any position past the current end.
 */
package com.teltenor.downloaderlib.output;

import java.io.IOException;

/**
 * 可定位的文件写入
 */
public interface OutputSink {
    void write(byte[] buffer, int offset, int length) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    /** 位置超出文件长度时抛IllegalAccessException */
    void seek(long position) throws IOException, IllegalAccessException;
}
