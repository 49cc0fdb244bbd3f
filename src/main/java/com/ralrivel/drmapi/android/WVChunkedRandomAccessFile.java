/*
 * Declares what a player needs to read a file assembled from chunks as if it were local: set a
 * position, read from it, and ask the total length.
 */
package com.ralrivel.drmapi.android;

import java.io.IOException;

/**
 * A file that the caller assembles from chunks, served to the player like a local file.
 */
public interface WVChunkedRandomAccessFile {

    /**
     * Reads up to buffer.length bytes from the current position; -1 at the end.
     */
    int read(byte[] buffer) throws IOException;

    void seek(long position) throws IOException;

    long length() throws IOException;
}
