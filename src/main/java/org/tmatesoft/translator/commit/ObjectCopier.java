/*
 * Copies the Git objects that new commit ranges add in a source repository into a target
 * repository. syncRepositories lists the new commits with rev-list, collects the trees and blobs
 * they change with diff-tree, and reads each commit's root tree with cat-file --batch. It also
 * follows annotated tags at each range end and gathers all of these into one set. It logs how many
 * of them cat-file --batch-check reports absent in the target, then inserts the set through a JGit
 * inserter on the target and records each source id with its inserted id in IdMap. Each git
 * command gets its ids on stdin, one per line, and checked failures become TranslatorException.
 */
package org.tmatesoft.translator.commit;

import com.vcs.git.core.runtime.GitRepository;
import com.vcs.git.core.runtime.GitRunner;
import com.vcs.git.core.util.IdMap;
import com.vcs.git.core.util.Resources;
import com.vcs.git.core.util.Streams;
import com.vcs.git.core.model.RevisionObject;
import com.vcs.git.core.errors.PathResolutionException;
import com.vcs.git.core.errors.RepositoryException;
import org.tmatesoft.translator.history.CommitRange;
import org.tmatesoft.translator.logging.TranslatorLog;
import org.tmatesoft.translator.util.TranslatorException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectDatabase;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

public class ObjectCopier {

    public static void syncRepositories(
        @NotNull GitRunner sourceGit,
        @NotNull GitRepository sourceRepo,
        @NotNull GitRunner targetGit,
        @NotNull GitRepository targetRepo,
        @NotNull Collection<CommitRange> newRanges
    ) {
        // STEPS
        // 1. for each commit range, take all commits in it using rev-list command
        // 2. for the commits get non-root tree and blob IDs using diff-tree -t --root command
        // 3. get the root tree using cat-file --batch command
        // 4. check what IDs are missing in the target Git repository
        // 5. copy the objects, along with the annotated tags at the range ends,
        //    from the source repository to the target repository

        TranslatorLog.getLogger().info("Getting new commits list...");
        List<RevisionObject> newCommits = listNewCommits(sourceGit, newRanges);
        TranslatorLog.getLogger().info("...done (" + newCommits.size() + " commits)");

        // Tag peeling goes through JGit on the source repository rather than through a git
        // command.
        List<RevisionObject> tagChain = listTagChain(sourceRepo, newRanges);

        final List<RevisionObject> newNonTopTrees = new ArrayList<RevisionObject>();
        final List<RevisionObject> newBlobs = new ArrayList<RevisionObject>();

        TranslatorLog.getLogger().info("Getting new non-root trees and blobs...");
        collectTreesAndBlobs(newCommits, sourceGit, newNonTopTrees, newBlobs);
        TranslatorLog.getLogger().info("...done (" + newNonTopTrees.size() + " trees, " + newBlobs.size() + " blobs)");

        TranslatorLog.getLogger().info("Getting new root trees...");
        List<RevisionObject> newTopTrees = listRootTrees(newCommits, sourceGit);
        // Root trees join the other trees so that every tree ends up in the object set.
        newNonTopTrees.addAll(newTopTrees);
        TranslatorLog.getLogger().info("...done (" + newTopTrees.size() + ")");

        // The set merges commits, trees, blobs and tags; HashSet iteration has no defined order,
        // so copyObjects inserts them in arbitrary order.
        Set<RevisionObject> objects = new HashSet<RevisionObject>();

        objects.addAll(newCommits);
        objects.addAll(newNonTopTrees);
        objects.addAll(newBlobs);
        objects.addAll(tagChain);

        TranslatorLog.getLogger().info("Checking which objects are absent in the target repository...");
        Collection<RevisionObject> nonexistentObjects = findMissingObjects(targetGit, objects);
        TranslatorLog.getLogger().info("...done (" + nonexistentObjects.size() + ")");

        TranslatorLog.getLogger().info("Copying objects...");
        copyObjects(sourceRepo, targetRepo, objects);
        TranslatorLog.getLogger().info("...done");

    }


    /**
     * Several ranges on one rev-list stdin combine: the result is every commit reachable from any
     * "to" and from no "from". For example, ranges a..b and c..d list the commits reachable from b
     * or d but from neither a nor c.
     */
    @NotNull
    private static List<RevisionObject> listNewCommits(@NotNull GitRunner sourceGit,
        @NotNull Collection<CommitRange> newRanges) {

        StringBuilder input = new StringBuilder();

        for (CommitRange newRange : newRanges) {
            RevisionObject startCommit = newRange.getFrom();
            RevisionObject endCommit = newRange.getTo();

            input.append(startCommit);
            input.append("..");
            input.append(endCommit);
            input.append('\n');
        }

        try {
            byte[] inputBytes = input.toString().getBytes("UTF-8");
            InputStream inputBytesStream = new ByteArrayInputStream(inputBytes);
            byte[] outputBytes = sourceGit.run(Arrays.asList("rev-list", "--stdin"), null, inputBytesStream);
            // The output has one commit id per line; after trimming, empty lines such as the
            // trailing one are dropped before parsing.
            String[] outputLines = new String(outputBytes, "UTF-8").split("\n");

            List<RevisionObject> newCommits = new ArrayList<RevisionObject>(outputLines.length);

            for (String outputLine : outputLines) {
                outputLine = outputLine.trim();
                if (outputLine.length() != 0) {
                    newCommits.add(RevisionObject.parse(outputLine));
                }
            }

            return newCommits;

        } catch (UnsupportedEncodingException cause) {
            throw TranslatorException.wrap(cause);
        } catch (PathResolutionException cause) {
            throw TranslatorException.wrap(cause);
        } catch (RepositoryException cause) {
            throw TranslatorException.wrap(cause);
        }

    }


    /**
     * Peels each range end. While the object is an annotated tag, its id is added and its target
     * followed, so a tag pointing to a tag pointing to a commit adds both tag ids, and a plain
     * commit end adds nothing.
     */
    @NotNull
    private static List<RevisionObject> listTagChain(@NotNull GitRepository repo,
        @NotNull Collection<CommitRange> newRanges) {

        List<RevisionObject> tagChain = new ArrayList<RevisionObject>();

        // iterate over new ranges and peel their "to" IDs

        final RevWalk walk = new RevWalk(repo);

        try {

            try {

                for (CommitRange newRange : newRanges) {
                    RevisionObject rangeTo = newRange.getTo();

                    ObjectId target = rangeTo.toObjectId();

                    while (true) {
                        RevObject object = walk.parseAny(target);
                        boolean tag = object.getType() == Constants.OBJ_TAG;

                        if (tag) {
                            // copy() gives a standalone ObjectId, since target can be a RevObject
                            // held by the walk.
                            RevisionObject tagId = RevisionObject.of(target.copy());
                            tagChain.add(tagId);
                            target = ((RevTag)object).getObject();
                        }

                        if (!tag) {
                            break;
                        }
                    }

                }

                return tagChain;

            } catch (MissingObjectException cause) {
                throw TranslatorException.wrap(cause);
            } catch (IOException cause) {
                throw TranslatorException.wrap(cause);
            }

        } finally {
            // The walk is closed whether peeling succeeds or throws.
            Resources.close(walk);
        }

    }


    /**
     * Feeds the commit ids to diff-tree. -c gives combined records for merges, -t reports trees as
     * well as files, --root diffs a root commit against the empty tree, and --no-commit-id keeps
     * commit ids out of the output, so each non-empty line is one changed entry.
     */
    private static void collectTreesAndBlobs(@NotNull List<RevisionObject> commits, @NotNull GitRunner git,
        @NotNull List<RevisionObject> outNonTopTrees, @NotNull List<RevisionObject> outBlobs) {

        String inputStr = toIdLines(commits);

        try {
            byte[] inputBytes = inputStr.getBytes("UTF-8");
            InputStream inputBytesStream = new ByteArrayInputStream(inputBytes);
            byte[] outputBytes = git.run(Arrays.asList("diff-tree", "--stdin", "-c", "-t", "--root", "--no-commit-id"),
                null, inputBytesStream);
            String[] outputLines = new String(outputBytes, "UTF-8").split("\n");

            for (String outputLine : outputLines) {
                outputLine = outputLine.trim();
                if (outputLine.length() == 0) {
                    continue;
                }

                // A raw record such as ":000000 100644 <old> <new> A\tpath" splits on spaces into
                // the new mode at index 1 and the new id at index 3. A merge's combined record has
                // one colon, mode and id per parent before the result's, so with n colons the
                // result mode is at index n and its id at index 2n + 1.
                String[] parts = outputLine.split(" ");
                // For example, "::100644" has its last colon at index 1, so parents is 2, the mode
                // is parts[2] and the id is parts[5].
                int parents = parts[0].lastIndexOf(':') + 1;

                FileMode mode = parseFileMode(parts[parents]);
                // A mode with no object type, such as the 000000 new side of a deletion, and a
                // gitlink, whose commit lives in another repository, carry nothing to copy.
                if (mode.getObjectType() == -1 || mode == FileMode.GITLINK) {
                    continue;
                }

                RevisionObject objectId = RevisionObject.parse(parts[2 * parents + 1]);

                // Trees go to the tree list; regular files, executables and symlinks are blobs.
                if (mode == FileMode.TREE) {
                    outNonTopTrees.add(objectId);
                } else {
                    outBlobs.add(objectId);
                }

            }

        } catch (UnsupportedEncodingException cause) {
            throw TranslatorException.wrap(cause);
        } catch (PathResolutionException cause) {
            throw TranslatorException.wrap(cause);
        } catch (RepositoryException cause) {
            throw TranslatorException.wrap(cause);
        }

    }


    /**
     * Parses "cat-file --batch" output, where each object is "<id> <type> <size>\n", then <size>
     * content bytes, then "\n". For each commit it reads the header, then content lines until the
     * "tree " line, and skips what is left.
     */
    @NotNull
    private static List<RevisionObject> listRootTrees(@NotNull List<RevisionObject> commits,
        @NotNull GitRunner git) {

        List<RevisionObject> rootTrees = new ArrayList<RevisionObject>();

        String input = toIdLines(commits);

        TranslatorLog.getLogger().info("Running 'cat-file --batch'");
        TranslatorLog.getLogger().info("Feeding " + input + " as input");

        BufferedInputStream outputStream = null;

        try {
            // Ids are ASCII, so the platform default charset gives the same bytes as UTF-8.
            byte[] inputBytes = input.getBytes();
            InputStream inputBytesStream = new ByteArrayInputStream(inputBytes);
            outputStream = new BufferedInputStream(git.runStream(Arrays.asList("cat-file", "--batch"), null, inputBytesStream));

            // cat-file answers in input order with one record per commit, so the records are read
            // in the same order as the list.
            for (RevisionObject commit : commits) {
                String headerLine = readLine(outputStream);
                String[] headerLineParts = headerLine.split(" ");

                // An unknown id prints "<id> missing", whose second field also fails this check.
                if (!"commit".equals(headerLineParts[1])) {
                    throw new RepositoryException("The object was expected to be a commit but is " + headerLineParts[1] + " instead");
                }

                long objectSize = Long.parseLong(headerLineParts[2]);
                TranslatorLog.getLogger().info("objectSize = " + objectSize);

                long objectSizeRemaining = objectSize;

                while (true) {
                    String line = readLine(outputStream);
                    TranslatorLog.getLogger().info("Line = '" + line + "'");
                    TranslatorLog.getLogger().info("Line length = " + line.length());

                    // Only the text length is subtracted, not the newline that readLine consumed.
                    // A commit's content starts with its "tree " line, so the loop reads one line:
                    // for a 200-byte commit, readLine takes 46 bytes ("tree ", a 40-character id
                    // and the newline) and the counter drops to 155. The 155 bytes that remain are
                    // 154 content bytes plus the record's closing newline, which the skip below
                    // therefore also consumes.
                    objectSizeRemaining -= line.length();
                    TranslatorLog.getLogger().info("objectSizeRemaining = " + objectSizeRemaining);

                    if (line.startsWith("tree ")) {
                        String[] lineParts = line.split(" ");
                        RevisionObject treeId = RevisionObject.parse(lineParts[1]);
                        rootTrees.add(treeId);
                        break;
                    }
                }

                // skip() may stop short of the end, so the bytes are read one at a time. Fewer than
                // requested means truncated output.
                long skipped = 0;
                while (skipped < objectSizeRemaining && outputStream.read() >= 0) {
                    skipped++;
                }

                if (skipped < objectSizeRemaining) {
                    throw new RepositoryException("Premature end of input: " + skipped + " < " + objectSizeRemaining);
                }
            }

        } catch (IOException cause) {
            throw TranslatorException.wrap(cause);
        } catch (PathResolutionException cause) {
            throw TranslatorException.wrap(cause);
        } catch (RepositoryException cause) {
            throw TranslatorException.wrap(cause);
        } finally {
            // The stream is closed in finally, so this also runs when parsing throws.
            Streams.close(outputStream);
        }

        return rootTrees;

    }


    /**
     * cat-file --batch-check prints "<id> <type> <size>" for present objects and "<id> missing"
     * otherwise, so only the second field is checked, and the returned ids are the absent ones.
     */
    @NotNull
    private static Collection<RevisionObject> findMissingObjects(@NotNull GitRunner git,
        @NotNull Collection<RevisionObject> objects) {

        Collection<RevisionObject> nonexistent = new ArrayList<RevisionObject>();

        String input = toIdLines(objects);

        TranslatorLog.getLogger().info("Feeding " + input + " as input");

        try {
            byte[] inputBytes = input.getBytes("UTF-8");
            InputStream inputBytesStream = new ByteArrayInputStream(inputBytes);
            byte[] outputBytes = git.run(Arrays.asList("cat-file", "--batch-check"), null, inputBytesStream);
            String[] outputLines = new String(outputBytes, "UTF-8").split("\n");

            TranslatorLog.getLogger().info("output lines count = " + outputLines.length);

            for (String outputLine : outputLines) {
                outputLine = outputLine.trim();
                if (outputLine.length() == 0) {
                    continue;
                }

                TranslatorLog.getLogger().info("output line " + outputLine);
                String[] parts = outputLine.split(" ");
                if ("missing".equals(parts[1])) {
                    RevisionObject objectId = RevisionObject.parse(parts[0]);
                    nonexistent.add(objectId);
                }
            }

        } catch (UnsupportedEncodingException cause) {
            throw TranslatorException.wrap(cause);
        } catch (PathResolutionException cause) {
            throw TranslatorException.wrap(cause);
        } catch (RepositoryException cause) {
            throw TranslatorException.wrap(cause);
        }

        return nonexistent;

    }


    /**
     * Each object is read from the source database and inserted into the target with the same type
     * and content, so the target derives the same id from the same bytes. IdMap receives the
     * source id together with the id the inserter returned.
     */
    private static void copyObjects(@NotNull Repository sourceRepo, @NotNull Repository targetRepo, @NotNull Collection<RevisionObject> objects) {

        ObjectDatabase sourceDb = sourceRepo.getObjectDatabase();
        ObjectDatabase targetDb = targetRepo.getObjectDatabase();

        ObjectInserter inserter = null;

        try {
            inserter = targetDb.newInserter();

            for (RevisionObject object : objects) {
                TranslatorLog.getLogger().info("Processing object " + object);
                // An id absent from the source makes open throw MissingObjectException, an
                // IOException, which is wrapped below.
                ObjectLoader loader = sourceDb.open(object.toObjectId());

                // Large objects are streamed with their known type and size, because getBytes is
                // meant only for objects small enough to hold whole in memory.
                if (loader.isLarge()) {
                    TranslatorLog.getLogger().info("The object is large");
                    ObjectStream stream = loader.openStream();

                    try {
                        ObjectId insertedId = inserter.insert(loader.getType(), loader.getSize(), stream);
                        IdMap.record(object.toObjectId(), insertedId);
                    } finally {
                        // The stream is closed even if the insert fails.
                        stream.close();
                    }

                } else {
                    ObjectId insertedId = inserter.insert(loader.getType(), loader.getBytes());
                    IdMap.record(object.toObjectId(), insertedId);
                }

                TranslatorLog.getLogger().info("Done");
            }

            // Flushing after the loop makes the inserted objects available in the target; an
            // exception before this point skips the flush.
            inserter.flush();

        } catch (IOException cause) {
            throw TranslatorException.wrap(cause);
        } finally {
            if (inserter != null) {
                inserter.close();
            }
        }

    }


    /**
     * Writes each id's string form followed by a newline; for example, two ids give "a", newline,
     * "b", newline, and an empty collection gives an empty string. The final newline ends the last
     * line for the git commands that read stdin.
     */
    @NotNull
    private static String toIdLines(@NotNull Collection<RevisionObject> objects) {

        StringBuilder input = new StringBuilder();

        for (RevisionObject object : objects) {
            input.append(object);
            input.append('\n');
        }

        return input.toString();

    }


    /**
     * Git modes are octal, so "100644" gives a regular file, "040000" a tree and "160000" a
     * gitlink.
     */
    @NotNull
    private static FileMode parseFileMode(@NotNull String modeStr) {
        int mode = Integer.parseInt(modeStr, 8);
        return FileMode.fromBits(mode);
    }


    /**
     * Reads bytes one by one up to a newline, which is consumed but not returned. Each byte
     * becomes one char, which holds for the ASCII headers and lines parsed here, and end of input
     * before a newline throws.
     */
    @NotNull
    private static String readLine(@NotNull InputStream inputStream) throws IOException, TranslatorException {

        StringBuilder lineBuilder = new StringBuilder();

        while (true) {
            int b = inputStream.read();

            if (b < 0) {
                throw TranslatorException.wrap("Premature end of input while parsing command output");
            }

            char ch = (char)b;
            if (ch == '\n') {
                break;
            } else {
                lineBuilder.append(ch);
            }
        }

        return lineBuilder.toString();

    }

}
