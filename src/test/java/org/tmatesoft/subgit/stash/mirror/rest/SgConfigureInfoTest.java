/*
 * Drives the REST configure call for repositories on a test host backed by one Subversion
 * repository. Bad paths and bodies get 404 or a 500 with a message. A good JSON body is scheduled
 * asynchronously, and its layout, author mapping and options then appear in the status;
 * configuring again is refused. An XML body configures a second repository and installs it.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.FORM;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.REST;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.awaitStage;
import static org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorTasksTest.status;

import org.junit.Test;

import standin.host.TestHost;

public class SgConfigureInfoTest {

    /** Bodies without URL or credentials or with a bad binding fail; a good one, JSON or XML, configures once, with the authors and options it names. */
    @Test
    public void configureChecksBodyAndStage() throws Exception {
        try (TestHost host = new TestHost()) {
            String svn = TestHost.svnRepository(host.dir, 1);
            host.post("/host/create-project", "admin", FORM, "key=K");
            host.post("/host/create-repository", "admin", FORM, "project=K&slug=s");
            String url = "\"url\":\"" + svn + "\",";
            String credentials = "\"credentials\":{\"type\":\"SIMPLE\"},";
            // An unknown slug gives 404 even though the body is complete.
            assertEquals(404, configure(host, "K/none", url + credentials).code);
            assertAnswer("SVN URL is required", configure(host, "K/s", credentials));
            assertAnswer("SVN credentials are required", configure(host, "K/s", url));
            // A trunk binding with no ref part is reported with the configure task's failure
            // prefix.
            assertAnswer("configure task failed: Invalid binding 'trunk'", configure(host, "K/s", url + credentials + "\"layout\":{\"type\":\"MANUAL\",\"trunk\":\"trunk\"}"));
            // A branches binding whose Git side has no wildcard is rejected as well.
            assertAnswer("Invalid binding 'branches/*:refs/heads/x'",
                    configure(host, "K/s", url + credentials + "\"layout\":{\"type\":\"MANUAL\",\"branches\":[\"branches/*:refs/heads/x\"]}"));

            // The good body adds a default domain, an author mapping keyed by a name with two
            // spaces, and a config holding a known option given as a string plus an unknown one.
            String good = url + credentials + "\"layout\":{\"type\":\"MANUAL\",\"trunk\":\"trunk:refs/heads/master\",\"branches\":[\"branches/*:refs/heads/*\"]},"
                    + "\"defaultDomain\":\"example.com\",\"authors\":{\"Jo  Doe\":[\"Jo Doe\"]},\"config\":{\"hookTimeout\":\"7\",\"unknown\":1}";
            // configure moves "&async=true" into the query, so the call returns at once saying the
            // task is scheduled, and the test then waits for the CONFIGURED stage.
            TestHost.Answer scheduled = configure(host, "K/s", good + "&async=true");
            assertEquals("200 Git/SVN mirror configure task scheduled for 'K/s' repository", scheduled.code + " " + scheduled.body);
            awaitStage(host, "K/s", "CONFIGURED");
            String status = status(host, "K/s");
            assertTrue(status, status.contains("trunk \\u003d trunk:refs/heads/master\\n\\tbranches \\u003d branches/*:refs/heads/*\\n"));
            // author0 comes from the Subversion history and is mapped to an address at the default
            // domain.
            assertTrue(status, status.contains("author0 \\u003d author0 \\u003cauthor0@example.com\\u003e\\n"));
            // The mapped author keeps its two-space key, and its address is built from the words
            // of the given name joined by a dot.
            assertTrue(status, status.contains("Jo  Doe \\u003d Jo Doe \\u003cJo.Doe@example.com \\u003e\\n"));
            // The option sent as the string "7" comes back as the number 7.
            assertTrue(status, status.contains("\"hookTimeout\":7,"));
            // Once the repository is configured, the same body is refused because its state no
            // longer allows a configure.
            assertAnswer("inapplicable target repository state", configure(host, "K/s", good));

            // an XML body configures and installs as a JSON one does
            host.post("/host/create-repository", "admin", FORM, "project=K&slug=x");
            // Unlike the helper, which sends start=NONE, this call sends start=MIRROR, and the
            // repository is then awaited in the INSTALLED stage for up to 60 seconds.
            TestHost.Answer xml = host.post(REST + "projects/K/repos/x/configure?start=MIRROR", "admin", "application/xml",
                    "<sgConfigureInfo><url>" + svn + "</url><credentials><type>SIMPLE</type></credentials><layout><type>MANUAL</type>"
                            + "<trunk>trunk:refs/heads/master</trunk><branches><branch>branches/*:refs/heads/*</branch></branches></layout></sgConfigureInfo>");
            assertEquals(xml.body, 200, xml.code);
            TestHost.await(60, "K/x INSTALLED", v -> status(host, "K/x").contains("\"stage\":\"INSTALLED\""));
            assertTrue(status(host, "K/x").contains("branches \\u003d branches/*:refs/heads/*\\n"));
        }
    }

    /** Posts the JSON fields; a "&..." after them goes to the query. */
    private static TestHost.Answer configure(TestHost host, String repository, String fields) throws Exception {
        // With a limit of 2, everything after the first "&" stays together as the query part; a
        // body without "&" gives one element and no extra query.
        String[] body = fields.split("&", 2);
        // "K/s" becomes "K/repos/s" in the path, and a trailing comma after the last field is
        // stripped before the fields are wrapped in braces, so fragments can be joined with their
        // commas.
        return host.post(REST + "projects/" + repository.replace("/", "/repos/") + "/configure?start=NONE" + (body.length > 1 ? "&" + body[1] : ""),
                "admin", "application/json", "{" + body[0].replaceFirst(",$", "") + "}");
    }

    private static void assertAnswer(String message, TestHost.Answer answer) {
        // An expected failure is a 500 whose body contains the message; the body is the assertion
        // message.
        assertTrue(answer.body, answer.code == 500 && answer.body.contains(message));
    }
}
