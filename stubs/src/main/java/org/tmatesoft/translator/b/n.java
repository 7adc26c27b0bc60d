// Stand-in for the translation engine: the key of an option in a config file.
package org.tmatesoft.translator.b;

import java.util.Locale;

/**
 * Keys are made only through a, and two keys are equal when section and name match without regard
 * to case and the subsection matches exactly, so "svn.URL" equals w; b(sectionName) copies a key
 * into another section.
 */
public class n {

    public static final n w = a(o.c, null, "url");
    public static final n B = a(o.c, null, "trunk");
    public static final n C = a(o.c, null, "branches");
    public static final n D = a(o.c, null, "tags");
    public static final n E = a(o.c, null, "shelves");
    public static final n G = a(o.c, null, "excludeBranches");
    public static final n K = a(o.c, null, "excludePath");
    public static final n J = a(o.c, null, "includePath");
    public static final n F = a(o.c, null, "minimalRevision");
    public static final n e = a(o.c, null, "proxyHost");
    public static final n f = a(o.c, null, "proxyPort");
    public static final n h = a(o.c, null, "proxyPassword");
    public static final n aa = a(o.a("translate"), null, "eols");
    public static final n ab = a(o.a("translate"), null, "ignores");
    public static final n am = a(o.a("daemon"), null, "classpath");

    public final o section;
    public final String subsection;
    public final String name;

    private n(o section, String subsection, String name) {
        this.section = section;
        this.subsection = subsection;
        this.name = name;
    }

    public static n a(o section, String subsection, String name) {
        return new n(section, subsection, name);
    }

    /** This key in the named section. */
    public n b(String sectionName) {
        return a(o.a(sectionName), subsection, name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof n && key().equals(((n) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    /** Section and name compare without case, as in git-config. */
    private String key() {
        return section.a().toLowerCase(Locale.ROOT) + "." + subsection + "." + name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return section.a() + (subsection != null ? "." + subsection : "") + "." + name;
    }
}
