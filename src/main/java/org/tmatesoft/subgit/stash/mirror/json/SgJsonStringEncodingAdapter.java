/*
 * Gson adapter that stores strings in URL-encoded form: write turns the UTF-8 bytes into percent
 * escapes, read turns them back, and nulls pass through as JSON null.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.util.BitSet;

import lombok.SneakyThrows;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;

public class SgJsonStringEncodingAdapter extends TypeAdapter<String> {

    private final BitSet safeCharacters;

    public SgJsonStringEncodingAdapter() {
        this.safeCharacters = initUriSafeChars();
    }

    /**
     * Only ASCII letters, digits and - _ . * are left as they are; every other byte becomes %XX,
     * and encodeUrl writes a space as '+'. Example: "a b/é" is written as "a+b%2F%C3%A9".
     */
    protected BitSet initUriSafeChars() {
        BitSet uriChars = new BitSet(256);
        uriChars.set('a', 'z' + 1, true);
        uriChars.set('A', 'Z' + 1, true);
        uriChars.set('0', '9' + 1, true);
        uriChars.set('-'); //mark
        uriChars.set('_'); //mark
        uriChars.set('.'); //mark
        uriChars.set('*'); //mark
        
        return uriChars;
    }

    @Override
    @SneakyThrows
    public void write(JsonWriter out, String value) {
        if (value == null) {
            out.nullValue();
            return;
        }
        byte[] src = value.getBytes("UTF-8");
        byte[] enc = URLCodec.encodeUrl(safeCharacters, src);
        out.value(new String(enc, "UTF-8"));
    }

    @Override
    @SneakyThrows
    public String read(JsonReader in) {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String value = in.nextString();
        byte[] src = value.getBytes("UTF-8");
        byte[] dec;
        // A malformed escape such as "%zz" throws DecoderException, and the text is then returned
        // as read, undecoded.
        try {
            dec = URLCodec.decodeUrl(src);
        } catch (DecoderException e) {
            return value;
        }

        return new String(dec, "UTF-8");
    }
}
