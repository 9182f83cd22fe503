/*
 * Checks that encrypt turns an 8-byte block, in place, into one fixed expected block, and that
 * decrypt turns it back into the input.
 */
package com.motorola;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TinyEncryptionAlgorithmTest {

    @Test
    public void encryptGivesTheTeaCipherAndDecryptUndoesIt() {
        byte[] seed = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        // A copy, because encrypt and decrypt work on the array itself.
        byte[] data = seed.clone();

        TinyEncryptionAlgorithm.encrypt(data);
        // 32 rounds of TEA on two big-endian words with the all-zero key
        assertArrayEquals(new byte[]{(byte) 0xFC, (byte) 0x8A, 0x06, (byte) 0x8B, 0x3D, 0x17, (byte) 0xF0, 0x63}, data);

        TinyEncryptionAlgorithm.decrypt(data);
        assertArrayEquals(seed, data);
    }
}
