/*
 * create picks an adapter from the requested raw type and returns null for every other type, so
 * that Gson moves on to its next factory. Secrets go through the protected writeSecret and
 * readSecret pair, which SgJsonEncryptionAdapterFactory overrides. The settings and runtime-type
 * adapters call back into the same Gson, so nested values get whatever adapters that Gson has
 * registered, this factory's included.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.settings.SgMapSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;

/**
 * Binds what Gson cannot by reflection. Secrets (char[] and byte[]) travel as keys of the
 * session's SgJsonSecureStorage; a string that is no key is read as the secret itself, as typed.
 * A settings snapshot is an object of option keys to values, unknown keys are skipped. A scope or
 * Serializable field is written by its runtime type and read as SgMirrorScope or as a settings
 * snapshot (the scheduler's data).
 */
public class SgJsonAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        TypeAdapter<?> adapter;
        // Only the exact array classes match; char[] is turned into UTF-8 bytes so that both kinds
        // share one secret path.
        if (raw == char[].class || raw == byte[].class) {
            adapter = new SecretAdapter(raw == char[].class);
        } else if (SgSettingsSnapshot.class.isAssignableFrom(raw)) {
            adapter = new SettingsAdapter(gson);
        } else if (raw == Serializable.class) {
            adapter = new RuntimeTypeAdapter(gson, SgSettingsSnapshot.class);
        } else if (raw == SgTaskScope.class) {
            adapter = new RuntimeTypeAdapter(gson, SgMirrorScope.class);
        } else {
            // Null means this factory does not handle the type.
            return null;
        }
        // nullSafe writes a Java null as JSON null and reads it back as null without calling the
        // adapter, so write and read here never see null.
        return (TypeAdapter<T>) adapter.nullSafe();
    }

    /**
     * Writes the storage key of the secret; with no storage at hand, the secret is left out.
     */
    protected void writeSecret(JsonWriter out, byte[] secret) throws IOException {
        if (out instanceof SgJsonSecureWriter) {
            out.value(((SgJsonSecureWriter) out).getStorage().exchangeForKey(secret));
        } else {
            out.nullValue();
        }
    }

    protected byte[] readSecret(JsonReader in, String value) {
        // The secure reader's storage gives null when the string is no key; then the string itself
        // becomes the secret, so reading "abc" through a plain JsonReader yields the UTF-8 bytes
        // of "abc".
        byte[] secret = (in instanceof SgJsonSecureReader) ? ((SgJsonSecureReader) in).getStorage().exchangeForSecret(value) : null;
        return (secret != null) ? secret : value.getBytes(StandardCharsets.UTF_8);
    }

    private class SecretAdapter extends TypeAdapter<Object> {

        private final boolean chars;

        SecretAdapter(boolean chars) {
            this.chars = chars;
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            writeSecret(out, chars ? new String((char[]) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value);
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            // A secret is always a JSON string here; JSON null never reaches this point because of
            // nullSafe.
            byte[] secret = readSecret(in, in.nextString());
            return chars ? new String(secret, StandardCharsets.UTF_8).toCharArray() : secret;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class SettingsAdapter extends TypeAdapter<SgSettingsSnapshot> {

        private final Gson gson;

        SettingsAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, SgSettingsSnapshot settings) throws IOException {
            out.beginObject();
            // Writes only the options present in the snapshot, each under its string key, with the
            // value's adapter taken from the option's declared type.
            for (SgSetting setting : settings.keySet()) {
                Object value = settings.get(setting);
                out.name(setting.getKey());
                if (value == null) {
                    out.nullValue();
                } else {
                    gson.getAdapter(setting.getType()).write(out, value);
                }
            }
            out.endObject();
        }

        @Override
        public SgSettingsSnapshot read(JsonReader in) throws IOException {
            SgMapSettings settings = new SgMapSettings();
            in.beginObject();
            while (in.hasNext()) {
                // Unknown names are skipped rather than failing the whole read.
                SgSetting setting = SgMirrorOption.byKey(in.nextName());
                if (setting == null) {
                    in.skipValue();
                } else {
                    // The value is parsed with the adapter for the option's type, so SgCredentials
                    // fields reach SecretAdapter through Gson's reflection.
                    settings.set(setting, gson.getAdapter(setting.getType()).read(in));
                }
            }
            in.endObject();
            return settings.snapshot();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class RuntimeTypeAdapter extends TypeAdapter<Object> {

        private final Gson gson;
        private final Class readType;

        RuntimeTypeAdapter(Gson gson, Class readType) {
            this.gson = gson;
            this.readType = readType;
        }

        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            // Writing by the runtime class includes the fields of the concrete type, while read
            // below always yields readType, whatever was written.
            gson.getAdapter((Class) value.getClass()).write(out, value);
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            return gson.getAdapter(readType).read(in);
        }
    }
}
