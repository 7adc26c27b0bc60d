// Stand-in for the translation engine: a Git object id.
package com.a.a.a.d;

import com.a.a.a.b.k;

import org.eclipse.jgit.lib.ObjectId;

public class N {

    private final ObjectId id;

    private N(ObjectId id) {
        this.id = id;
    }

    /** The zero id, standing for an absent ref end. */
    public static N a() {
        return new N(ObjectId.zeroId());
    }

    public static N b(ObjectId id) {
        return id == null ? null : new N(id.copy());
    }

    /** Parses a 40-digit hex id; null gives null. */
    public static N b(String hash) {
        if (hash == null) {
            return null;
        }
        if (!ObjectId.isId(hash)) {
            throw new k("Not a commit id: '" + hash + "'");
        }
        return new N(ObjectId.fromString(hash));
    }

    public ObjectId toObjectId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof N && id.equals(((N) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.name();
    }
}
