// Stand-in for the translation engine: its name and version.
package org.tmatesoft.translator.util;

public class w {

    private static final w INSTANCE = new w();

    public static w p() {
        return INSTANCE;
    }

    public String e() {
        return "translator";
    }

    public String f() {
        return "1.0";
    }
}
