// Stand-in for the translation engine: the area of a mirror installed outside the add-on, kept in the "svn" directory.
package com.a.a.a.c;

import java.io.File;

import org.tmatesoft.translator.m.l;

public class af extends l {

    private af(File repositoryDir) {
        super(repositoryDir, "svn");
    }

    public static af b(File repositoryDir) {
        return new af(repositoryDir);
    }
}
