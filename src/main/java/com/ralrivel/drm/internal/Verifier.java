/*
 * Computes CRC-32 over the seed's four bytes followed by the secret, and returns the value cast to
 * int. The one-argument form uses an empty secret.
 */
package com.ralrivel.drm.internal;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * The integrity checks run before initialization: checksums of the seed that the native module
 * hands out, alone and with the device secret. A zero checksum is a failed check.
 */
final class Verifier {

    int verify(int seed) {
        return verify(seed, new byte[0]);
    }

    int verify(int seed, byte[] secret) {
        CRC32 checksum = new CRC32();
        // ByteBuffer is big-endian by default, so seed 1 contributes the bytes 00 00 00 01.
        checksum.update(ByteBuffer.allocate(4).putInt(seed).array());
        checksum.update(secret);
        return (int) checksum.getValue();
    }
}
