// Stand-in for the translation engine: a full Git ref name.
package com.a.a.a.d;

public class U {

    private final String name;

    private U(String name) {
        this.name = name;
    }

    public static U b(String name) {
        return new U(name);
    }

    public String a() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof U && name.equals(((U) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
