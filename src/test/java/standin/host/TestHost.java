/*
 * Starts a HostMain with three fixed users, port setting 0 and a data directory inside a fresh
 * temporary directory, and builds url from the port that start returns. Being AutoCloseable, a
 * TestHost fits try-with-resources, and close stops the host. The static helpers serve any test:
 * call sends one HTTP request with Basic auth whose password equals the user name; await polls a
 * condition until a deadline; run executes a command and fails on error; svnRepository uses run to
 * build a repository with svnadmin and svn.
 */
package standin.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Test helper: the stand-in host on a free port with a fresh data directory, its users (admin, alice in
 * svn-importers, bob), plain HTTP calls, and SVN repositories made with svnadmin.
 */
public class TestHost implements AutoCloseable {
    public final File dir;
    public final HostMain host;
    public final String url;

    public TestHost(Properties extra) throws Exception {
        dir = Files.createTempDirectory("host").toFile();
        Properties settings = new Properties();
        settings.setProperty("data.dir", new File(dir, "data").getPath());
        settings.setProperty("port", "0");
        // Each password equals its user name, which call relies on when it builds the Basic token.
        settings.setProperty("user.admin.password", "admin");
        settings.setProperty("user.admin.admin", "true");
        settings.setProperty("user.alice.password", "alice");
        settings.setProperty("user.alice.groups", "svn-importers");
        settings.setProperty("user.bob.password", "bob");
        // extra is applied last, so it overrides any default here; a changed password no longer
        // matches the token that call sends.
        settings.putAll(extra);
        host = new HostMain(settings);
        url = "http://127.0.0.1:" + host.start();
    }

    public TestHost() throws Exception {
        this(new Properties());
    }

    public HostServices services() {
        return host.getServices();
    }

    @Override
    public void close() {
        host.stop();
    }

    /** An HTTP answer: status and body. */
    public static class Answer {
        public final int code;
        public final String body;
        /**
         * The Location header, or null when the answer has none.
         */
        public final String location;

        Answer(int code, String body, String location) {
            this.code = code;
            this.body = body;
            this.location = location;
        }
    }

    public Answer get(String path, String user) throws IOException {
        return call("GET", url + path, user, null, null);
    }

    public Answer post(String path, String user, String contentType, String body) throws IOException {
        return call("POST", url + path, user, contentType, body);
    }

    public static Answer call(String method, String url, String user, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so tests can see the 3xx code and its location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setReadTimeout(600_000);
        if (user != null) {
            // The password is the user name: "alice" is sent as Base64 of "alice:alice".
            String token = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above the body comes from the error stream, because getInputStream
        // throws for them; a null stream gives an empty body.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Answer(code, text, connection.getHeaderField("Location"));
    }

    /** Waits up to the given seconds until the condition holds; fails otherwise. */
    public static void await(int seconds, String what, Predicate<Void> condition) throws InterruptedException {
        // For example, 30 seconds gives a deadline 30000 ms from now; the condition is tested
        // before each sleep, so one that already holds returns at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.test(null)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /** Runs a command in a directory and returns its output; fails when it exits with an error. */
    public static String run(File dir, String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout, so the failure message shows both.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is read to its end before waitFor, so a process that writes a lot cannot stall on
        // a full pipe; the 300 s limit only starts once the output has closed.
        process.getInputStream().transferTo(out);
        // exitValue is only read after waitFor has seen the process end.
        if (!process.waitFor(300, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError(String.join(" ", command) + " failed: " + out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Creates an SVN repository with trunk, branches and tags, and commits files to trunk, one revision a file
     * (a.txt, b.txt, ...): HEAD is commits + 1. Returns its file:// URL.
     */
    public static String svnRepository(File parent, int commits) throws IOException, InterruptedException {
        File repository = Files.createTempDirectory(parent.toPath(), "svn").toFile();
        run(parent, "svnadmin", "create", repository.getPath());
        String url = repository.toURI().toString().replace("file:/", "file:///");
        // This layout commit is revision 1.
        run(parent, "svn", "mkdir", "-q", "-m", "layout", url + "/trunk", url + "/branches", url + "/tags");
        // The working copy sits beside the repository, inside parent.
        File wc = new File(repository.getPath() + "-wc");
        run(parent, "svn", "checkout", "-q", url + "/trunk", wc.getPath());
        for (int i = 0; i < commits; i++) {
            // i = 0 gives a.txt and i = 1 gives b.txt.
            String name = (char) ('a' + i) + ".txt";
            Files.writeString(new File(wc, name).toPath(), "line " + i + "\n");
            run(wc, "svn", "add", "-q", name);
            // Each commit is one revision, so commit i becomes revision i + 2, with author
            // "author" + i.
            run(wc, "svn", "commit", "-q", "--username", "author" + i, "-m", "add " + name);
        }
        return url;
    }
}
