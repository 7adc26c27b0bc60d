/*
 * Backs up files or directory trees before they change, and can later restore or discard those
 * backups. backup() records each original path once in backupFiles, mapped to its backup copy, or
 * to null when the original did not exist. restore() moves each backup back over its original, or
 * deletes an original that had no backup, and delete() removes the backup copies. All three rely
 * on the private copy(), a tree walk that copies, moves or deletes depending on its arguments.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgException;

public class SgBackup {

    /**
     * Maps each original path to its backup path; a null value marks an original that did not
     * exist at backup time. Entries leave the map once restored or deleted, so failed ones are
     * tried again on the next call.
     */
    private final Map<Path, Path> backupFiles = new HashMap<Path, Path>();

    public void backup(File originalFile) {
        backup(originalFile, null);
    }

    public void backup(File originalFile, File backupFile) {
        if (originalFile != null) {
            backup(originalFile.toPath(), backupFile != null ? backupFile.toPath() : null);
        }
    }

    public void backup(Path originalFile, Path backupFile) {
        // Only the first backup of a path counts, so repeated calls keep the oldest copy.
        if (originalFile != null && !backupFiles.containsKey(originalFile)) {
            if (Files.exists(originalFile, LinkOption.NOFOLLOW_LINKS)) {
                // forced backup, don't care if file exists or not, override
                if (backupFile != null) {
                    try {
                        // Deletes any existing file or tree at the explicit target first, so the
                        // new copy does not mix with old content.
                        copy(backupFile, null, true);
                    } catch (IOException e) {
                        throw new SgException("Failed to back up, cannot delete file '" + backupFile + "'");
                    }
                }

                // Without an explicit target, getBackupPath picks an unused sibling name.
                Path actualBackup = backupFile != null ? backupFile : getBackupPath(originalFile);
                try {
                    copy(originalFile, actualBackup, false);
                    backupFiles.put(originalFile, actualBackup);
                } catch (IOException ex) {
                    throw new SgException("Failed to back up file '" + originalFile + "'");
                }
            } else {
                // put a marker that there was no original file, so it can be delete during restore
                backupFiles.put(originalFile, null);
            }
        }
    }

    public void restore() {
        for (Path originalFile : new HashSet<Path>(backupFiles.keySet())) {
            Path backupFile = backupFiles.get(originalFile);
            try {
                if (backupFile == null) {
                    // The original did not exist when it was backed up, so whatever is there now
                    // is deleted.
                    copy(originalFile, null, true);
                } else {
                    // Moves the backup contents over the original, and the emptied backup
                    // directories are then removed.
                    copy(backupFile, originalFile, true);
                }
                // Removed only after success; a failed entry stays in the map for a later
                // restore() call.
                backupFiles.remove(originalFile);
            } catch (IOException ex) {
                // cannot restore for now
            }
        }
    }

    public void delete() {
        for (Path originalFile : new HashSet<Path>(backupFiles.keySet())) {
            Path backupFile = backupFiles.get(originalFile);
            if (backupFile != null) {
                try {
                    copy(backupFile, null, true);
                    backupFiles.remove(originalFile);
                } catch (IOException ex) {
                    // we will try next time
                }
            } else {
                backupFiles.remove(originalFile);
            }
        }
    }

    /**
     * Walks sourcePath in one of three modes. With no target and deleteOriginal it deletes the
     * tree. With a target and deleteOriginal it moves each file over and removes the source
     * directories. With a target and no deleteOriginal it copies. Directories are created under
     * the target before their files arrive.
     */
    private static void copy(Path sourcePath, Path targetPath, boolean deleteOriginal) throws IOException {
        Files.walkFileTree(sourcePath, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (targetPath != null) {
                    Path targetDirPath = targetPath.resolve(sourcePath.relativize(dir));
                    Files.createDirectories(targetDirPath);
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relativeFilePath = sourcePath.relativize(file);

                if (targetPath == null && deleteOriginal) {
                    // delete
                    Files.deleteIfExists(file);
                } else if (deleteOriginal) {
                    // restore
                    Files.move(file, targetPath.resolve(relativeFilePath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } else if (targetPath != null) {
                    // backup
                    Files.copy(file, targetPath.resolve(relativeFilePath), StandardCopyOption.REPLACE_EXISTING);
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // An unreadable or missing path stops the walk without throwing, so deleting a
                // backup that does not exist does nothing.
                return FileVisitResult.TERMINATE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException noexc) throws IOException {
                // Runs after the directory's contents have been handled, so the directory is
                // already empty when it is deleted.
                if (deleteOriginal) {
                    Files.deleteIfExists(dir);
                }

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Example: for settings.xml it tries settings.xml.bak, then settings.xml.1.bak,
     * settings.xml.2.bak and so on, returning the first name that does not exist.
     */
    private static Path getBackupPath(Path path) {
        int index = 0;
        Path tempPath;
        do {
            String extension = (index > 0 ? "." + index : "") + ".bak";
            // make sure we do not override existing backup, so we have prev version in case of all errors
            tempPath = path.resolveSibling(path.getFileName() + extension);
            ++index;
        } while (Files.exists(tempPath, LinkOption.NOFOLLOW_LINKS));

        return tempPath;
    }
}
