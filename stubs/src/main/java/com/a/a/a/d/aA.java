// Stand-in for the translation engine: how the SVN side of a repository is opened.
package com.a.a.a.d;

public enum aA {
    a
}
