// Stand-in for the SVN client library: a URI-encoded repository URL.
package org.tmatesoft.svn.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SVNURL {

    private final String url;
    private final String protocol;
    private final String host;
    private final int port;
    private final String path;

    private SVNURL(String url) throws URISyntaxException {
        URI uri = new URI(url);
        protocol = uri.getScheme().toLowerCase(Locale.ROOT);
        host = uri.getHost() == null ? "" : uri.getHost();
        port = uri.getPort() >= 0 ? uri.getPort() : protocol.equals("http") ? 80 : protocol.equals("https") ? 443
                : protocol.equals("svn") ? 3690 : protocol.equals("svn+ssh") ? 22 : 0;
        path = uri.getPath().replaceAll("/+$", "");
        this.url = protocol + "://" + (uri.getRawAuthority() == null ? "" : uri.getRawAuthority())
                + uri.getRawPath().replaceAll("/+$", "");
    }

    /** Accepts http, https, svn, svn+tunnel and file URLs; a trailing slash is dropped. */
    public static SVNURL parseURIEncoded(String url) throws SVNException {
        try {
            SVNURL result = new SVNURL(url);
            if (result.protocol.matches("https?|svn(\\+\\w+)?|file") && (!result.host.isEmpty() || result.protocol.equals("file"))) {
                return result;
            }
        } catch (URISyntaxException | RuntimeException e) {
            // malformed
        }
        throw new SVNException("Malformed URL '" + url + "'");
    }

    /** The URL with the path segment(s) added; an unencoded segment is encoded first. */
    public SVNURL appendPath(String segment, boolean uriEncoded) {
        if (segment == null || segment.isEmpty()) {
            return this;
        }
        StringBuilder encoded = new StringBuilder();
        for (byte c : segment.getBytes(StandardCharsets.UTF_8)) {
            if (uriEncoded || Character.isLetterOrDigit(c) || "/-_.~!$&'()*+,;=:@".indexOf(c) >= 0) {
                encoded.append((char) c);
            } else {
                encoded.append(String.format("%%%02X", c & 0xff));
            }
        }
        try {
            return new SVNURL(url + (segment.startsWith("/") ? "" : "/") + encoded);
        } catch (URISyntaxException e) {
            // A result that is not a valid URI throws IllegalArgumentException in this stub, while
            // SVNKit's appendPath declares SVNException instead.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    /** The explicit port, or the protocol's default one. */
    public int getPort() {
        return port;
    }

    /** The decoded path. */
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNURL && url.equals(((SVNURL) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
