/*
 * Checks that SgRefChange.toRefChanges turns four ref deltas into changes in the same order, with
 * the change type decided by which end is empty.
 */
package org.tmatesoft.subgit.stash.web;

import static org.junit.Assert.assertEquals;

import com.a.a.a.d.N;
import com.a.a.a.d.U;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.RefChangeType;
import com.atlassian.bitbucket.repository.StandardRefType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.tmatesoft.translator.e.i;

public class SgRefChangeTest {

    /** A zero new end deletes (even when both ends are zero), a zero old end adds; every ref counts as a branch. */
    @Test
    public void refDeltasBecomeRefChanges() {
        // Two distinct ends used in the deltas below.
        N one = N.b("1111111111111111111111111111111111111111");
        N two = N.b("2222222222222222222222222222222222222222");
        // The result is cast to a List so that the order of changes can be compared with the order
        // of the input.
        List<RefChange> changes = (List<RefChange>) SgRefChange.toRefChanges(List.of(new i(U.b("refs/heads/a"), N.a(), one),
                new i(U.b("refs/heads/b"), one, N.a()), new i(U.b("refs/tags/c"), one, two), new i(U.b("refs/heads/d"), N.a(), N.a())));
        assertEquals(List.of(RefChangeType.ADD, RefChangeType.DELETE, RefChangeType.UPDATE, RefChangeType.DELETE),
                changes.stream().map(RefChange::getType).collect(Collectors.toList()));
        // Index 2 is the refs/tags/c delta: its id and display id both keep the full ref name, and
        // its hashes are the text of the two ends.
        RefChange tag = changes.get(2);
        assertEquals(List.of("refs/tags/c", "refs/tags/c", StandardRefType.BRANCH, one.toString(), two.toString()),
                List.of(tag.getRef().getId(), tag.getRef().getDisplayId(), tag.getRef().getType(), tag.getFromHash(), tag.getToHash()));
    }
}
