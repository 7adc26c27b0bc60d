// Stand-in for the translation engine: the platform's directories.
package org.tmatesoft.translator.util;

import java.io.File;

public class p {

    private static File etc;
    private static File usr;

    public static void b(File etcDir) {
        etc = etcDir;
    }

    public static void c(File usrDir) {
        usr = usrDir;
    }

    public static File etc() {
        return etc;
    }

    public static File usr() {
        return usr;
    }
}
