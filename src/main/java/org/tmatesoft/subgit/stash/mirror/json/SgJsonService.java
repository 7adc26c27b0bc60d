/*
 * Holds two Gson instances built with the same extra adapter factories but different base
 * factories, and serializes objects per session: each session id maps to an SgJsonSecureStorage
 * that the secure reader and writer are given. Sessions are reference-counted: openSession
 * increments the count, and releaseSession decrements it and stamps a release time. cleanup drops
 * a session only once its count is zero and its last release is older than the TTL. writeDiff
 * renders the new state to a JsonElement tree, writes only what changed against a previous tree,
 * and returns a tree of the new state for the next call. All session maps are guarded by this
 * object's monitor.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.JsonTreeWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.output.NullWriter;
import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.util.ISgCleanable;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;

public class SgJsonService implements ISgCleanable {

    /**
     * 10000 ms, compared in cleanup against the time elapsed since the last releaseSession call.
     */
    private static final long SESSION_TTL = 5000 * 2;
    // value written in a diff for keys that no longer exist in the current state
    private static final JsonPrimitive DELETE_NODE_MARKER = new JsonPrimitive(new BigDecimal("2E+2048"));

    private final Gson gson;
    private final Gson encryptedGson;

    /**
     * Per-session count of open users; a session whose count is above zero is never removed by
     * cleanup.
     */
    private final Map<Object, Integer> users;
    /**
     * Only ids present here are examined by cleanup, so a session that was opened but never
     * released stays in memory.
     */
    private final Map<Object, Long> releaseTime;
    private final Map<Object, SgJsonSecureStorage> sessions;
    private final Logger log;

    public SgJsonService(SgLoggerFactory logFactory, ISgJsonAdapterFactoryService adapterService) {
        this.log = (logFactory != null) ? logFactory.getLogger("json") : null;

        Set<TypeAdapterFactory> adapters = adapterService.getTypeAdapterFactories();
        this.gson = createGson(new SgJsonAdapterFactory(), adapters);
        this.encryptedGson = createGson(new SgJsonEncryptionAdapterFactory(), adapters);

        this.sessions = new HashMap<>();
        this.users = new HashMap<>();
        this.releaseTime = new HashMap<>();
    }

    public Gson getGson() {
        return gson;
    }

    public Gson getEncryptedGson() {
        return encryptedGson;
    }

    private static Gson createGson(TypeAdapterFactory factory, Set<TypeAdapterFactory> adapters) {
        // serializeNulls makes null fields appear as explicit JSON nulls instead of being dropped.
        GsonBuilder builder = new GsonBuilder().serializeNulls().registerTypeAdapterFactory(factory);
        for (TypeAdapterFactory adapter : adapters) {
            builder.registerTypeAdapterFactory(adapter);
        }
        return builder.create();
    }

    /**
     * An unknown id gets a new empty storage, while an existing one is reused, so callers sharing
     * an id share stored data. Each call adds one user, which a matching releaseSession call
     * removes.
     */
    public synchronized SgJsonSecureStorage openSession(Object id) {
        if (!sessions.containsKey(id)) {
            sessions.put(id, new SgJsonSecureStorage());
        }
        users.put(id, (users.containsKey(id) ? users.get(id) + 1 : 1));
        return sessions.get(id);
    }

    /**
     * A missing id is opened through openSession, which also counts one user for it; the monitor
     * is reentrant, so the nested synchronized call does not block.
     */
    public synchronized SgJsonSecureStorage getStorage(Object id) {
        SgJsonSecureStorage storage = sessions.get(id);
        return (storage != null) ? storage : openSession(id);
    }

    public synchronized void releaseSession(Object sessionId) {
        // The count never goes below zero: releasing an id with no users, or an unknown id, stores
        // 0. Either way the release time is refreshed, so cleanup can later remove the session.
        if (users.containsKey(sessionId) && users.get(sessionId) > 0) {
            users.put(sessionId, users.get(sessionId) - 1);
        } else {
            users.put(sessionId, 0);
        }
        releaseTime.put(sessionId, System.currentTimeMillis());
    }

    @Override
    public synchronized void cleanup() {
        // Iterates over a copy because entries are removed from releaseTime inside the loop.
        Set<Object> sessionIds = new HashSet<>(releaseTime.keySet());
        long now = System.currentTimeMillis();
        for (Object id : sessionIds) {
            // Example: a session released at t=1000 with no users left survives a cleanup at
            // t=11000, where the elapsed 10000 is not above the TTL, and is removed at t=11001.
            if ((!users.containsKey(id) || users.get(id) == 0) && now - releaseTime.get(id) > SESSION_TTL) {
                users.remove(id);
                sessions.remove(id);
                releaseTime.remove(id);
                if (log != null) {
                    log.info("session data removed for [" + id + "]");
                }
            }
        }
    }

    public void write(Object obj, Object sessionId, Writer out) throws IOException {
        // A null object is written as the literal null without touching any session.
        if (obj == null) {
            out.write("null");
            return;
        }
        SgJsonSecureStorage storage = getStorage(sessionId);
        SgJsonSecureWriter writer = new SgJsonSecureWriter(out, storage);
        // The runtime class is passed so adapters for the concrete subtype are chosen rather than
        // those for the declared type.
        gson.toJson(obj, obj.getClass(), writer);
        writer.flush();
    }

    public Object read(Reader in, Object sessionId, Class clazz) {
        SgJsonSecureStorage storage = getStorage(sessionId);
        SgJsonSecureReader reader = new SgJsonSecureReader(in, storage);
        return gson.fromJson(reader, clazz);
    }

    /**
     * previousState is normally the tree returned by the prior call; with null the whole current
     * tree is written. When nothing changed the diff is null and nothing is written to out.
     */
    public JsonElement writeDiff(JsonElement previousState, Object newState, Object sessionId, Writer out) {
        JsonElement current = writeToTree(newState, sessionId);
        JsonElement diff = (previousState != null) ? computeDiff(current, previousState) : current;
        if (diff != null) {
            gson.toJson(diff, out);
        }
        return writeToTree(newState, sessionId);
    }

    private JsonElement computeDiff(JsonElement current, JsonElement previous) {
        // Different element kinds, e.g. an object replacing an array or JsonNull replacing a
        // primitive, send the full current value.
        if (current.getClass() != previous.getClass()) {
            return current;
        }

        if (current.isJsonPrimitive()) {
            JsonPrimitive cur = current.getAsJsonPrimitive();
            JsonPrimitive prev = previous.getAsJsonPrimitive();
            // Primitives of different kinds differ even if their text matches, e.g. the number 1
            // and the string "1". Same-kind values compare by string form, so 1 and 1.0 count as
            // changed.
            if (cur.isBoolean() != prev.isBoolean()
                    || cur.isNumber() != prev.isNumber()
                    || cur.isString() != prev.isString()) {
                return current;
            } else if (!current.getAsString().equals(previous.getAsString())) {
                return current;
            } else {
                return null;
            }
        } else if (current.isJsonObject()) {
            JsonObject co = current.getAsJsonObject();
            JsonObject po = previous.getAsJsonObject();
            Set<Entry<String, JsonElement>> unparsedCurrent = new HashSet<>(co.entrySet());
            Set<Entry<String, JsonElement>> unparsedPrevious = po.entrySet();
            JsonObject diff = new JsonObject();

            // Example: previous {"a":1,"b":2} and current {"a":1,"c":3} give {"b":marker,"c":3};
            // the unchanged key a is left out.
            for (Entry<String, JsonElement> entry : unparsedPrevious) {
                String key = entry.getKey();
                if (!co.has(key)) {
                    diff.add(key, DELETE_NODE_MARKER);
                }
            }

            for (Entry<String, JsonElement> entry : unparsedCurrent) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if (po.has(key)) {
                    JsonElement elementDiff = computeDiff(value, po.get(key));
                    if (elementDiff != null) {
                        diff.add(key, elementDiff);
                    }
                } else {
                    diff.add(key, value);
                }
            }
            // Null means the objects are equal, which lets a parent object omit this key.
            return (!diff.entrySet().isEmpty()) ? diff : null;
        } else if (current.isJsonArray()) {
            JsonArray a = current.getAsJsonArray();
            JsonArray pa = previous.getAsJsonArray();
            // Arrays are not diffed element by element: any length or element change sends the
            // whole current array, and if all elements match, control falls through to the final
            // null.
            if (a.size() != pa.size()) {
                return a;
            }
            for (int i = 0; i < a.size(); i++) {
                if (computeDiff(a.get(i), pa.get(i)) != null) {
                    return a;
                }
            }
        }

        // Reached for equal arrays and for two JsonNull values.
        return null;
    }

    private JsonElement writeToTree(Object obj, Object sessionId) {
        SgJsonSecureStorage storage = getStorage(sessionId);
        // NullWriter discards the text, so only the mirrored JsonTreeWriter result is kept.
        SgJsonSecureWriter writer = new SgJsonSecureWriter(new NullWriter(), storage, new JsonTreeWriter());
        gson.toJson(obj, obj.getClass(), writer);
        return writer.getTree();
    }
}
