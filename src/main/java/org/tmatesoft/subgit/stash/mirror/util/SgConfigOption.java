/*
 * Declares shared constant keys for Subversion credential, HTTP spooling, timeout and
 * fetch-interval entries, each created once from a section, an optional subsection and an entry
 * name.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import org.tmatesoft.translator.b.n;
import org.tmatesoft.translator.b.o;

/**
 * Credential entries live in o.d under the "default" subsection. Timeout, spooling and fetch
 * entries live in o.c with no subsection.
 */
public class SgConfigOption {

    public static final n SVN_AUTH_CONFIG_DIRECTORY = n.a(o.d, "default", "subversionConfigurationDirectory");
    public static final n SVN_AUTH_USE_DEFAULT_CONFIG_DIRECTORY = n.a(o.d, "default", "useDefaultSubversionConfigurationDirectory");
    public static final n SVN_AUTH_USER_NAME = n.a(o.d, "default", "userName");
    public static final n SVN_AUTH_PASSWORD = n.a(o.d, "default", "password");
    public static final n SVN_AUTH_SSH_PASSPHRASE = n.a(o.d, "default", "sshKeyFilePassphrase");
    public static final n SVN_AUTH_SSH_KEY_FILE = n.a(o.d, "default", "sshKeyFile");
    public static final n SVN_AUTH_SSL_PASSPHRASE = n.a(o.d, "default", "sslClientCertPassphrase");
    public static final n SVN_AUTH_SSL_CERT_FILE = n.a(o.d, "default", "sslClientCertFile");
    /**
     * The entry name differs from SVN_AUTH_PASSWORD only by a trailing s, so the two keys are easy
     * to confuse.
     */
    public static final n SVN_AUTH_PASSWORDS = n.a(o.d, "default", "passwords");
    public static final n SVN_HTTP_SPOOLING = n.a(o.c, null, "httpSpooling");
    public static final n SVN_READ_TIMEOUT = n.a(o.c, null, "readTimeout");
    public static final n SVN_CONNECT_TIMEOUT = n.a(o.c, null, "connectTimeout");
    /**
     * This is a separate constant from SgMirrorOption.SVN_FETCH_INTERVAL, which SgVerifyTask reads
     * when deciding whether to schedule a sync.
     */
    public static final n SVN_FETCH_INTERVAL = n.a(o.c, null, "fetchInterval");
}
