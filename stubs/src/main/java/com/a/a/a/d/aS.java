// Stand-in for the translation engine: which lock the SVN side of a repository is opened with.
package com.a.a.a.d;

public enum aS {
    a
}
