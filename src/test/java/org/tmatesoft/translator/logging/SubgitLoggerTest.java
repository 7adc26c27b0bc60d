package org.tmatesoft.translator.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.tmatesoft.subgit.stash.web.hooks.SgExtendedPreReceiveHook;
import org.tmatesoft.translator.b.G;

/**
 * The engine logger as the tasks and the pre-receive hook process use it.
 */
public class SubgitLoggerTest {

    /**
     * A task thread logs as the sync task does; the hook process sends that and what follows to a fresh log in the
     * repository's logs directory, which is zipped on demand. Another thread keeps its own logger and memory cache.
     */
    @Test
    public void hookLogsToRepositoryFileAndThreadsKeepTheirOwnLogger() throws Throwable {
        File dir = Files.createTempDirectory("logs").toFile();
        Path log = dir.toPath().resolve("repo/logs/pre-receive-hook.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, "old run\n");
        String written = onThread(() -> {
            SubgitLogger.getLogger().info("about to refresh repository");
            new SgExtendedPreReceiveHook(null, null, List.of()) {{
                configureHookProcess(null, new G(log.getParent().toFile()));
            }};
            SubgitLogger.getLogger().info("progress range: %s", "r1-r2");
            String text = Files.readString(log);
            assertEquals(text, unzip(SubgitLogger.getLogger().archiveLogs(dir, "push")).get("pre-receive-hook.log"));
            SubgitLogger.getLogger().deleteLogs();
            return text;
        });
        assertFalse(Files.exists(log));
        assertTrue(written, written.matches("(?s).*about to refresh repository.*Initialized file logger.*progress range: r1-r2\n"));
        assertFalse(written.contains("old run"));
        String cached = onThread(() -> {
            SubgitLogger.getLogger().info("other task");
            return unzip(SubgitLogger.getLogger().archiveLogs(dir, "other")).get("cached.log");
        });
        assertTrue(cached.contains("other task"));
        assertFalse(cached.contains("about to refresh repository"));
    }

    /**
     * The memory cache keeps the earliest records within its estimate of 512 KiB (the newest give way), and starts
     * afresh after close.
     */
    @Test
    public void memoryCacheKeepsEarliestRecordsWithinLimit() throws Throwable {
        File dir = Files.createTempDirectory("logs").toFile();
        String[] cached = onThread(() -> {
            SubgitLogger logger = SubgitLogger.getLogger();
            String[] archived = new String[2];
            for (int round = 0; round < 2; round++) {
                logger.info(round == 0 ? "first" : "after close");
                for (int i = 0; i < 600; i++) {
                    logger.info("big %d %s", i, "x".repeat(2000));
                }
                logger.info("last");
                archived[round] = unzip(logger.archiveLogs(dir, "round" + round)).get("cached.log");
                logger.close();
            }
            return archived;
        });
        long big = cached[0].lines().filter(line -> line.contains(" big ")).count();
        // each is estimated at about 4 KiB
        assertTrue(String.valueOf(big), big > 120 && big < 135);
        assertTrue(cached[0].contains("] first\n") && cached[0].contains(" big 0 ") && cached[0].endsWith("] last\n"));
        assertFalse(cached[0].contains(" big 599 "));
        assertEquals(big, cached[1].lines().filter(line -> line.contains(" big ")).count());
        assertTrue(cached[1].contains("] after close\n"));
        assertFalse(cached[1].contains("first"));
    }

    /** Runs the body on a new thread that starts without a logger. */
    private static <T> T onThread(Callable<T> body) throws Throwable {
        SubgitLogger.resetThreadLogger();
        FutureTask<T> task = new FutureTask<>(body);
        new Thread(task).start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    private static Map<String, String> unzip(File zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
