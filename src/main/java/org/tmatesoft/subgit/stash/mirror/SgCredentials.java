/*
 * Immutable SVN login data, built through a Lombok builder whose setters are named setX; Lombok's
 * equality compares every field, including array contents. When serialized, its char[] and byte[]
 * fields go through SgJsonAdapterFactory's secret handling.
 */
package org.tmatesoft.subgit.stash.mirror;

import java.io.File;
import java.io.Serializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * SVN credentials, the value of CREDENTIALS.
 */
@Builder(builderClassName = "Builder", setterPrefix = "set")
@EqualsAndHashCode
public class SgCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        SIMPLE,
        SSH,
        SSL
    }

    private final Type type;
    @Getter
    private final String userName;
    @Getter
    private final char[] password;
    private final char[] sslPassword;
    private final char[] passphrase;
    private final boolean useCache;
    private final File cachePath;
    private final byte[] sshKeyValue;
    private final byte[] sslCertValue;
}
