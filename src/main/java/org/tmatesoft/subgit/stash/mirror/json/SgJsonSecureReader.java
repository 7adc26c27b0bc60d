package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.stream.JsonReader;

import java.io.Reader;

/**
 * JsonReader that carries the session's storage, so that adapters can exchange keys back for
 * the secrets they stand for.
 */
public class SgJsonSecureReader extends JsonReader {

    private final SgJsonSecureStorage storage;

    public SgJsonSecureReader(Reader in, SgJsonSecureStorage storage) {
        super(in);
        this.storage = storage;
    }

    public SgJsonSecureStorage getStorage() {
        return storage;
    }
}
