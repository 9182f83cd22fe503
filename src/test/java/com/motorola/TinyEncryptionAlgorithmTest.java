package com.motorola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class TinyEncryptionAlgorithmTest {

    @Test
    public void decryptUndoesEncryptOfTheAuthenticationSeed() {
        byte[] seed = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        byte[] data = seed.clone();

        TinyEncryptionAlgorithm.encrypt(data);
        assertFalse(Arrays.equals(seed, data));

        TinyEncryptionAlgorithm.decrypt(data);
        assertArrayEquals(seed, data);
    }
}
