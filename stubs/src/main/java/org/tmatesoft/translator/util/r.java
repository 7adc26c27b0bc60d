// Stand-in for the translation engine: its bundled text resources.
package org.tmatesoft.translator.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class r {

    private static final r INSTANCE = new r();

    public static r a() {
        return INSTANCE;
    }

    /** The resource of that name beside this class, or null when there is none. */
    public String f(String name) {
        try (InputStream in = r.class.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
