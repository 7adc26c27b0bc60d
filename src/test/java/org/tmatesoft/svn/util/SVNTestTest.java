package org.tmatesoft.svn.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import standin.host.TestHost;

/**
 * SVNTest, unchanged, against its URL's host pointed at this machine, where Apache with mod_dav_svn serves
 * an SVN repository over HTTPS on 127.0.0.1:443. Needs root (port 443, /etc/hosts).
 */
public class SVNTestTest {

    /**
     * The certificate's CN and subjectAltName and the /etc/hosts entry all use this one name, so
     * the name in the URL matches the certificate.
     */
    private static final String HOST = "svn.codehost.example";

    @Test
    public void printsHeadRevision() throws Exception {
        // assumeTrue reports the test as skipped, not failed, for any other user.
        assumeTrue("needs root", "root".equals(System.getProperty("user.name")));
        File dir = Files.createTempDirectory("svntest").toFile();
        String repository = new File(URI.create(TestHost.svnRepository(dir, 2))).getPath(); // HEAD is 3
        // Apache runs as www-data per the config, so it needs read access to the files and search
        // access to the directories.
        TestHost.run(dir, "chmod", "-R", "a+rX", dir.getPath());
        // -nodes leaves the key without a passphrase, so Apache can start without a prompt.
        TestHost.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out",
                "cert.pem", "-days", "2", "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST);
        String conf = new File(dir, "httpd.conf").getPath();
        // In the format, %1$s is the temp directory, %2$s the host name, %3$s the module directory
        // and %4$s the repository path.
        Files.writeString(Paths.get(conf), """
                ServerRoot %1$s
                DefaultRuntimeDir %1$s
                PidFile %1$s/httpd.pid
                ErrorLog %1$s/error.log
                Listen 127.0.0.1:443
                ServerName %2$s
                User www-data
                Group www-data
                LoadModule mpm_event_module %3$s/mod_mpm_event.so
                LoadModule authz_core_module %3$s/mod_authz_core.so
                LoadModule ssl_module %3$s/mod_ssl.so
                LoadModule dav_module %3$s/mod_dav.so
                LoadModule dav_svn_module %3$s/mod_dav_svn.so
                SSLEngine on
                SSLCertificateFile %1$s/cert.pem
                SSLCertificateKeyFile %1$s/key.pem
                <Location /repos/project>
                  DAV svn
                  SVNPath %4$s
                  Require all granted
                </Location>
                """.formatted(dir, HOST, "/usr/lib/apache2/modules", repository));
        Path hosts = Paths.get("/etc/hosts");
        String home = System.getenv("HOME") != null ? System.getenv("HOME") : System.getProperty("user.home");
        Path servers = Paths.get(home, ".subversion", "servers");
        String hostsText = Files.readString(hosts);
        // null records that the file did not exist, so the cleanup deletes it instead of leaving
        // an empty file behind.
        String serversText = Files.exists(servers) ? Files.readString(servers) : null;
        try {
            // A newline is added first when the file lacks one, so the new entry starts its own
            // line.
            Files.writeString(hosts, hostsText + (hostsText.endsWith("\n") ? "" : "\n") + "127.0.0.1 " + HOST + "\n");
            // svn trusts the certificate through ~/.subversion/servers: SVNTest has no way to pass a --config-dir
            String text = serversText == null ? "" : serversText;
            String trust = "[global]\nssl-authority-files = " + dir + "/cert.pem";
            // (?m) lets ^ and $ match each line, so only the first "[global]" header is replaced
            // and the rest of that section stays; when there is no header, trusted equals text and
            // a new section is appended below.
            String trusted = text.replaceFirst("(?m)^\\[global\\].*$", trust);
            Files.createDirectories(servers.getParent());
            Files.writeString(servers, trusted.equals(text) ? text + "\n" + trust + "\n" : trusted);
            TestHost.run(dir, "apache2", "-f", conf, "-k", "start");
            try {
                // Polls every 200 ms for up to 30 s, and each connect attempt gives up after 1 s.
                TestHost.await(30, "Apache on port 443", v -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                });
            } catch (AssertionError e) {
                // The Apache error log becomes the message, so a startup failure shows its cause.
                throw new AssertionError(Files.readString(dir.toPath().resolve("error.log")), e);
            }
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            try {
                SVNTest.main(new String[0]);
            } finally {
                // Restored in finally, so the output of later tests is not captured even if main
                // throws.
                System.setOut(out);
            }
            // other tests' threads may print too
            assertTrue(printed.toString(), printed.toString().lines().anyMatch("rev 3"::equals));
        } finally {
            Files.writeString(hosts, hostsText);
            if (serversText == null) {
                Files.deleteIfExists(servers);
            } else {
                Files.writeString(servers, serversText);
            }
            // The exit status is ignored here, unlike in TestHost.run, so a failed stop cannot
            // replace the test's own failure.
            new ProcessBuilder("apache2", "-f", conf, "-k", "stop").inheritIO().start().waitFor();
            // Apache removes its pid file when it has shut down.
            TestHost.await(30, "Apache to stop", v -> !new File(dir, "httpd.pid").exists());
        }
    }
}
