/*
 * Extends Gson's streaming JsonWriter so that every token written to the output stream can also be
 * mirrored into an optional in-memory JsonTreeWriter. A caller thus gets both the text and a
 * JsonElement of the same document from one serialization pass. Each override first calls the base
 * writer, which checks token order and may throw, and only then forwards the same call to the
 * tree, so the tree never receives a token the base writer rejected. A session storage object is
 * carried along and exposed through getStorage; this class itself never reads it.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.SneakyThrows;

public class SgJsonSecureWriter extends JsonWriter {

    private final SgJsonSecureStorage storage;
    /**
     * Null when built by the two-argument constructor; then every override below only writes to
     * the stream and getTree returns null.
     */
    private final JsonTreeWriter tree;

    public SgJsonSecureWriter(Writer out, SgJsonSecureStorage storage) {
        this(out, storage, null);
    }

    public SgJsonSecureWriter(Writer out, SgJsonSecureStorage storage, JsonTreeWriter tree) {
        super(out);
        this.storage = storage;
        this.tree = tree;
    }

    /**
     * Gives the element assembled from the mirrored calls, or null when no tree writer was
     * supplied.
     */
    public JsonElement getTree() {
        return (tree != null) ? tree.get() : null;
    }

    public SgJsonSecureStorage getStorage() {
        return storage;
    }

    @Override
    public JsonWriter beginArray() throws IOException {
        super.beginArray();
        if (tree != null) {
            tree.beginArray();
        }
        return this;
    }

    @Override
    public JsonWriter endArray() throws IOException {
        super.endArray();
        if (tree != null) {
            tree.endArray();
        }
        return this;
    }

    @Override
    public JsonWriter beginObject() throws IOException {
        super.beginObject();
        if (tree != null) {
            tree.beginObject();
        }
        return this;
    }

    @Override
    public JsonWriter endObject() throws IOException {
        super.endObject();
        if (tree != null) {
            tree.endObject();
        }
        return this;
    }

    @Override
    public JsonWriter name(String name) throws IOException {
        super.name(name);
        if (tree != null) {
            tree.name(name);
        }
        return this;
    }

    @Override
    public JsonWriter value(String value) throws IOException {
        super.value(value);
        if (tree != null && value != null) {
            tree.value(value);
        }
        return this;
    }

    @Override
    public JsonWriter nullValue() throws IOException {
        super.nullValue();
        if (tree != null) {
            tree.nullValue();
        }
        return this;
    }

    @Override
    public JsonWriter value(boolean value) throws IOException {
        super.value(value);
        if (tree != null) {
            tree.value(value);
        }
        return this;
    }

    @Override
    public JsonWriter value(double value) throws IOException {
        super.value(value);
        if (tree != null) {
            tree.value(value);
        }
        return this;
    }

    @Override
    public JsonWriter value(long value) throws IOException {
        super.value(value);
        if (tree != null) {
            tree.value(value);
        }
        return this;
    }

    @Override
    public JsonWriter value(Number value) throws IOException {
        super.value(value);
        if (tree != null && value != null) {
            tree.value(value);
        }
        return this;
    }

    @SneakyThrows
    public JsonWriter jsonValue(String value) {
        if (value == null) {
            return nullValue();
        }
        // writes the raw JSON text through the writer internals, and the parsed value into the
        // tree, which takes no raw text; reflection failures are ignored
        try {
            // The deferred name must be emitted and beforeValue must run before the raw text is
            // appended, so that the pending field name, colon or comma and the writer's nesting
            // state are updated just as for an ordinary value.
            Method mDeferredName = JsonWriter.class.getDeclaredMethod("writeDeferredName");
            mDeferredName.setAccessible(true);
            mDeferredName.invoke(this);

            Method mBeforeValue = JsonWriter.class.getDeclaredMethod("beforeValue");
            mBeforeValue.setAccessible(true);
            mBeforeValue.invoke(this);

            // The private out field holds the Writer passed to the constructor; appending to it
            // directly bypasses the string escaping that value(String) would apply.
            Field fOut = JsonWriter.class.getDeclaredField("out");
            fOut.setAccessible(true);
            Object out = fOut.get(this);
            if (out instanceof Writer) {
                ((Writer) out).append(value);
            }
            if (tree != null) {
                Streams.write(JsonParser.parseString(value), tree);
            }
        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
        }
        return this;
    }
    
    /**
     * A null Boolean becomes nullValue so both the stream and the tree get an explicit null;
     * otherwise it goes through the boolean overload and is mirrored there.
     */
    public JsonWriter value(Boolean value) throws IOException {
        if (value == null) {
            return nullValue();
        }
        return value(value.booleanValue());
    }

    @Override
    public void flush() throws IOException {
        super.flush();
        if (tree != null) {
            tree.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the base writer checks that the document is complete and throws otherwise,
        // before the tree is touched.
        super.close();
        if (tree != null) {
            tree.close();
        }
    }
}
