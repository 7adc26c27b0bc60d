package org.tmatesoft.subgit.stash.mirror.json;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the secrets of one session (uploaded keys and certificates, passwords in settings) and
 * hands out a random key for each, so that only the key reaches the client. The same secret always
 * gets the same key, so repeated writes of unchanged settings stay equal.
 */
public class SgJsonSecureStorage {

    private final Map<String, byte[]> secrets = new HashMap<>();
    private final Map<ByteBuffer, String> keys = new HashMap<>();

    public synchronized String exchangeForKey(byte[] secret) {
        ByteBuffer content = ByteBuffer.wrap(secret.clone());
        String key = keys.get(content);
        if (key == null) {
            key = "secret:" + UUID.randomUUID();
            keys.put(content, key);
            secrets.put(key, content.array());
        }
        return key;
    }

    /**
     * Null when the key is not one of this storage's.
     */
    public synchronized byte[] exchangeForSecret(String key) {
        byte[] secret = secrets.get(key);
        return (secret != null) ? secret.clone() : null;
    }
}
