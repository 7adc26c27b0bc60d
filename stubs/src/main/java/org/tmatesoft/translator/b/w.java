// Stand-in for the translation engine: option keys that are bound to a section by name.
package org.tmatesoft.translator.b;

public class w {

    public static final n n = org.tmatesoft.translator.b.n.a(o.c, null, "excludePath");
    public static final n A = org.tmatesoft.translator.b.n.a(o.c, null, "includePath");
}
