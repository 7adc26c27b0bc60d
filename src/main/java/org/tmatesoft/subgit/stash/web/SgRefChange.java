/*
 * Converts ref deltas of type i into Bitbucket RefChange objects so they can be carried by
 * repository events. Each change is presented as a branch ref whose id and display id are both the
 * ref name, with from and to hashes taken as strings. The change type comes from comparing the
 * delta's two hashes with N.a().
 */
package org.tmatesoft.subgit.stash.web;

import com.a.a.a.d.N;
import com.atlassian.bitbucket.repository.MinimalRef;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.SimpleMinimalRef;
import com.atlassian.bitbucket.repository.StandardRefType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.tmatesoft.translator.e.i;

public class SgRefChange implements RefChange {
    private final String refId;
    private final String fromHash;
    private final String toHash;
    private final RefChangeType type;
    private final SimpleMinimalRef minimalRef;

    /**
     * Takes a raw List whose elements are cast to i, so any other element type fails with
     * ClassCastException; the result keeps input order and size.
     */
    public static Collection toRefChanges(List refChanges) {
        List result = new ArrayList(refChanges.size());
        for (i svnChange : (List<i>) refChanges) {
            result.add(toRefChange(svnChange));
        }

        return result;
    }

    public static RefChange toRefChange(i refDelta) {
        // refDelta.a().a() supplies the ref id, b() the from hash and c() the to hash.
        return new SgRefChange(refDelta.a().a(), refDelta.b().toString(), refDelta.c().toString(), getRefChangeType(refDelta));
    }

    public static RefChangeType getRefChangeType(i delta) {
        // The target is checked first, so a delta whose both hashes equal N.a() is DELETE; then a
        // source equal to N.a() gives ADD, and anything else UPDATE.
        if (N.a().equals(delta.c())) {
            return RefChangeType.DELETE;
        } else if (N.a().equals(delta.b())) {
            return RefChangeType.ADD;
        } else {
            return RefChangeType.UPDATE;
        }
    }

    public SgRefChange(String refId, String fromHash, String toHash, RefChangeType type) {
        this.refId = refId;
        this.fromHash = fromHash;
        this.toHash = toHash;
        this.type = type;

        // Built once per instance and always typed BRANCH, whatever kind of ref refId names.
        minimalRef = new SimpleMinimalRef.Builder()
                .type(StandardRefType.BRANCH)
                .id(refId)
                .displayId(refId)
                .build();
    }

    @Nonnull
    @Override
    public MinimalRef getRef() {
        return minimalRef;
    }

    @Nonnull
    public String getRefId() {
        return refId;
    }

    @Nonnull
    public String getFromHash() {
        return fromHash;
    }

    @Nonnull
    public String getToHash() {
        return toHash;
    }

    @Nonnull
    public RefChangeType getType() {
        return type;
    }
}
