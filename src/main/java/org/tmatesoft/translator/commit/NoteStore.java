/*
 * Keeps the Git notes for one ref in an in-memory NoteMap and writes them back as commits. open2
 * resolves the ref and reads its commit's tree, after which getNote and setNote work on the map.
 * commitNotes writes the map as a tree, commits it with the previous commit as parent, and passes
 * the ref and the new commit to ObjectWriter.write. One reader and one inserter are created on
 * first use and shared by all calls until reset closes them and empties the map; checked errors
 * are rethrown wrapped in TranslatorException.
 */
package org.tmatesoft.translator.commit;

import com.vcs.git.core.errors.RepositoryException;
import com.vcs.git.core.util.RepositoryFacade;
import com.vcs.git.core.util.Resources;
import com.vcs.git.core.model.ObjectWriter;
import com.vcs.git.core.model.Ref;
import com.vcs.git.core.model.Repository2;
import com.vcs.git.core.model.RevisionObject;
import org.tmatesoft.translator.util.TranslatorException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ConfigIllegalValueException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NoteStore {

    /**
     * JGit's UTF-8 name, used both to decode note text and as the encoding of notes commits.
     */
    private static final String encoding = Constants.CHARACTER_ENCODING;

    private final Repository2 repository;
    private final Ref ref;

    /**
     * A zero revision means there is no parent commit yet, so commitNotes then writes a root
     * commit.
     */
    private RevisionObject commitId;
    private NoteMap notes;

    private ObjectReader reader;
    private ObjectInserter inserter;

    public static NoteStore open2(Repository2 repository, Ref ref) {
        return new NoteStore(repository, ref).load();
    }

    @Nullable
    private static String decode(@Nullable byte[] data) {
        if (data == null) return null;
        try {
            return new String(data, encoding);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if the named one is unsupported.
            return new String(data);
        }
    }

    private NoteStore(Repository2 repository, Ref ref) {
        this.repository = repository;
        this.ref = ref;
        this.commitId = RevisionObject.zero();
        this.notes = NoteMap.newEmptyMap();
    }

    private NoteStore load() {
        try {
            RepositoryFacade facade = repository.getFacade();
            this.commitId = facade.resolve(ref);

            // A ref that does not resolve means no notes exist yet, so the store starts empty with
            // no parent.
            if (commitId == null) {
                this.notes = NoteMap.newEmptyMap();
                this.commitId = RevisionObject.zero();
            } else {
                RevTree tree = facade.parseCommit(commitId).getTree();
                // An absent tree, or one with the zero id, is taken as empty instead of being
                // read.
                if (tree == null || ObjectId.zeroId().equals(tree.copy())) {
                    this.notes = NoteMap.newEmptyMap();
                } else {
                    this.notes = NoteMap.readTree(getReader(), tree);
                }
            }

            return this;
        } catch (RepositoryException e) {
            throw TranslatorException.wrap(e);
        } catch (IncorrectObjectTypeException e) {
            throw TranslatorException.wrap(e);
        } catch (CorruptObjectException e) {
            throw TranslatorException.wrap(e);
        } catch (MissingObjectException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public String getNote(RevisionObject objectId) {
        try {
            ObjectId nid = notes.get(objectId.toObjectId());
            // Returns null when the object has no note or when the note's blob is not in the
            // object database.
            if (nid == null || !getReader().has(nid)) {
                return null;
            }

            final ObjectLoader ol = getReader().open(nid);
            if (ol == null) {
                return null;
            }

            // Integer.MAX_VALUE lifts the size limit, so the whole note is loaded into memory.
            byte[] data = ol.getCachedBytes(Integer.MAX_VALUE);
            return decode(data);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void setNote(RevisionObject objectId, @NotNull String message) {
        try {
            // The note text is written as a blob through the shared inserter, but the map change
            // stays in memory until commitNotes writes the tree.
            notes.set(objectId.toObjectId(), message, getInserter());
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void commitNotes(@NotNull PersonIdent author, @NotNull String message) {
        try {
            RepositoryFacade facade = repository.getFacade();

            ObjectInserter inserter = getInserter();
            ObjectId noteTree = notes.writeTree(inserter);

            CommitBuilder cb = new CommitBuilder();
            cb.setAuthor(author);
            cb.setCommitter(author);
            cb.setTreeId(noteTree);
            cb.setEncoding(encoding);
            cb.setMessage(message);

            // Only a commit loaded or written earlier becomes the parent.
            if (!commitId.equals(RevisionObject.zero())) {
                cb.setParentId(commitId.toObjectId());
            }

            // Keeping the new id makes the next commitNotes chain onto this commit.
            this.commitId = facade.commit(cb);
            ObjectWriter.write(facade, ref, commitId, true, author, message);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (RepositoryException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private ObjectReader getReader() {
        if (reader == null) {
            // Created once and reused; reset closes it and clears the field, so the next call
            // opens a fresh one.
            reader = repository.getFacade().getRepository().newObjectReader();
        }
        return reader;
    }

    private ObjectInserter getInserter() {
        if (inserter == null) {
            try {
                inserter = repository.getFacade().getRepository().newObjectInserter();
            } catch (ConfigIllegalValueException e) {
                throw TranslatorException.wrap(e);
            }
        }
        return inserter;
    }

    public void reset() {
        // After reset the store holds no notes and no parent, so getNote returns null and the next
        // commitNotes writes a root commit.
        this.notes = NoteMap.newEmptyMap();
        this.commitId = RevisionObject.zero();

        if (reader != null) {
            Resources.close(reader);
            reader = null;
        }

        if (inserter != null) {
            Resources.close(inserter);
            inserter = null;
        }
    }

}
