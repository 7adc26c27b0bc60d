/*
 * Creates an SVN repository of 1001 empty revisions from a generated dump and tries to configure a
 * mirror for it. The configure must fail with the evaluation revision-count error carrying the
 * count, and the repository must stay in the INITIAL stage.
 */
package org.tmatesoft.subgit.stash.web;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import standin.host.TestHost;

import static org.junit.Assert.*;

public class SgLicenseManagerTest {

    @Test
    public void evaluationRefusesRepositoriesOverTheRevisionLimit() throws Exception {
        try (TestHost host = new TestHost()) {
            host.services().createProject("PRJ", "Project");
            host.services().createRepository("PRJ", "big");
            File svn = new File(host.dir, "big"), dump = new File(host.dir, "big.dump");
            TestHost.run(host.dir, "svnadmin", "create", svn.getPath());
            // Each revision record carries only a property block of 10 bytes, the length of
            // "PROPS-END\n", so revisions 1 to 1001 change nothing.
            Files.writeString(dump.toPath(), "SVN-fs-dump-format-version: 2\n\n" + IntStream.rangeClosed(1, 1001)
                    .mapToObj(i -> "Revision-number: " + i + "\nProp-content-length: 10\nContent-length: 10\n\nPROPS-END\n\n")
                    .collect(Collectors.joining()));
            // The load must exit with 0; --no-flush-to-disk makes it quicker, and its output is
            // discarded.
            assertEquals(0, new ProcessBuilder("svnadmin", "load", "-q", "--no-flush-to-disk", svn.getPath())
                    .redirectInput(dump).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());

            TestHost.Answer answer = host.post("/rest/svnmirror/1.0/projects/PRJ/repos/big/configure", "admin", "application/json",
                    "{\"url\":\"" + svn.toURI().toString().replace("file:/", "file:///") + "\",\"credentials\":{\"type\":\"SIMPLE\"},"
                            + "\"layout\":{\"type\":\"AUTO\",\"trunkPath\":\"trunk\"}}");
            assertEquals(500, answer.code);
            // The error code carries the repository's revision count of 1001 as a parameter.
            assertTrue(answer.body, answer.body.contains("EVALUATION_REVISION_COUNT_EXCEEDED?revisionCount=1001"));
            // still unconfigured, and without a licence the add-on is evaluated rather than locked
            assertTrue(host.get("/rest/svnmirror/1.0/projects/PRJ/repos/big/status", "admin").body.contains("\"stage\":\"INITIAL\""));
        }
    }
}
