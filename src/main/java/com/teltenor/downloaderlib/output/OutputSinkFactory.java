/*
 * Wraps one RandomAccessFile, opened for reading and writing, in an OutputSink. Every call goes to
 * that same file, so the caller owns the sink and must close it once.
 */
package com.teltenor.downloaderlib.output;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OutputSinkFactory {
    public static OutputSink create(File file) throws IOException {
        // Mode "rw" creates the file when it is absent and keeps any existing bytes, so a resumed
        // write can seek to where it stopped.
        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        return new OutputSink() {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                raf.write(buffer, offset, length);
            }

            @Override
            public void flush() throws IOException {
                // Forces the written bytes to the storage device through the file descriptor, not
                // just out of a buffer.
                raf.getFD().sync();
            }

            @Override
            public void close() throws IOException {
                raf.close();
            }

            @Override
            public void seek(long position) throws IOException, IllegalAccessException {
                // A position equal to the length is allowed, so in a 100-byte file seek(100) moves
                // to the end and the next write appends.
                if (position > raf.length()) {
                    throw new IllegalAccessException("seek " + position + " beyond " + raf.length());
                }
                raf.seek(position);
            }
        };
    }
}
