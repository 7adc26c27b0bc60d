package org.tmatesoft.subgit.stash.mirror.json;

import com.google.common.primitives.Bytes;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import lombok.SneakyThrows;

/**
 * Like SgJsonAdapterFactory, but secrets are written encrypted (AES-GCM, base64 of IV and cipher
 * text) instead of as storage keys. The key is made with the factory and kept in memory only, so
 * only this instance reads back what it wrote.
 */
public class SgJsonEncryptionAdapterFactory extends SgJsonAdapterFactory {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();
    private final SecretKey key;

    @SneakyThrows
    public SgJsonEncryptionAdapterFactory() {
        this.key = KeyGenerator.getInstance("AES").generateKey();
    }

    @Override
    @SneakyThrows
    protected void writeSecret(JsonWriter out, byte[] secret) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        out.value(Base64.getEncoder().encodeToString(Bytes.concat(iv, cipher.doFinal(secret))));
    }

    @Override
    @SneakyThrows
    protected byte[] readSecret(JsonReader in, String value) {
        byte[] data = Base64.getDecoder().decode(value);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
