// Stand-in for the translation engine: a cancellation raised below the translator.
package com.a.a.a.b;

public class e extends RuntimeException {
}
