/*
 * Holds a REST "configure" request body, bound from XML through JAXB annotations, and turns it
 * into an SgSettings for the mirror. toSettings is the single entry point: it checks the required
 * URL and credentials, fills in a default domain and layout, validates manual-layout bindings, and
 * builds an authors mapping text and typed config overrides. CredentialsInfo and LayoutInfo are
 * nested holders that toSettings reads. toSettings writes the resolved defaultDomain and layout
 * back into the fields, so a second call sees them as if they had been sent.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import com.a.a.a.b.k;
import com.a.a.a.d.a;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.tmatesoft.subgit.stash.mirror.SgAuthorsService;
import org.tmatesoft.subgit.stash.mirror.SgCredentials;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.settings.SgMapSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;

@XmlRootElement
public class SgConfigureInfo {
    @XmlElement(required = true)
    private String url;

    @XmlElement(required = true)
    private CredentialsInfo credentials;

    @XmlElement(required = true)
    private LayoutInfo layout;

    /**
     * Raw map from option key to value. Each key must be a String, and values are converted by the
     * option's declared type in toSettings.
     */
    @XmlElement
    private Map config;

    /**
     * Raw map from author id to a list. Each list is cast to List<String>, holding the display
     * name and, optionally, the email.
     */
    @XmlElement
    private Map authors;

    @XmlElement
    private String defaultDomain;

    /**
     * Each check throws before anything else is read, so a missing url is reported ahead of
     * missing credentials. Later steps rely on earlier ones: authors need the resolved
     * defaultDomain.
     */
    public SgSettings toSettings(SgAuthorsService authorsService) throws SgException {
        SgSettings settings = new SgMapSettings(SgMirrorOption.USER, null);

        if(url == null) throw new SgException("SVN URL is required for 'configure' end-point.");
        settings.set(SgMirrorOption.SVN_URL, url);

        if(credentials == null) throw new SgException("SVN credentials are required for 'configure' end-point.");
        settings.set(SgMirrorOption.CREDENTIALS, credentials.toCredentials());

        // The resolved domain is stored in the field, not just in the settings, because the author
        // email fallback below reads the field.
        if(defaultDomain == null) {
            defaultDomain = authorsService.findDefaultDomain();
        }
        settings.set(SgMirrorOption.CORE_DEFAULT_DOMAIN, defaultDomain);

        // An absent layout becomes AUTO with trunk "trunk". A layout sent without a trunkPath also
        // falls back to "trunk" in the AUTO branch.
        if(layout == null) {
            layout = new LayoutInfo();
            layout.type = SgLayoutType.AUTO;
            layout.trunkPath = "trunk";
        }
        settings.set(SgMirrorOption.LAYOUT_TYPE, layout.type);
        // Types other than AUTO and MANUAL set only LAYOUT_TYPE here; no paths or bindings are
        // stored for them.
        if(layout.type == SgLayoutType.AUTO) {
            settings.set(SgMirrorOption.TRUNK_PATH, (layout.trunkPath != null) ? layout.trunkPath : "trunk");
        } else if(layout.type == SgLayoutType.MANUAL) {
            if(layout.trunk != null) {
                validateBinding(layout.trunk);
                settings.set(SgMirrorOption.TRUNK_BINDING, layout.trunk);
            }
            if(layout.branches != null) {
                validateBindings(layout.branches);
                settings.set(SgMirrorOption.BRANCHES_BINDINGS, layout.branches.toArray(new String[layout.branches.size()]));
            }
            if(layout.tags != null) {
                validateBindings(layout.tags);
                settings.set(SgMirrorOption.TAGS_BINDINGS, layout.tags.toArray(new String[layout.tags.size()]));
            }
            if(layout.shelves != null) {
                validateBindings(layout.shelves);
                settings.set(SgMirrorOption.SHELVES_BINDINGS, layout.shelves.toArray(new String[layout.shelves.size()]));
            }

            // Exclude and include lists are passed through as arrays without validation.
            if(layout.excludeBranches != null) {
                settings.set(SgMirrorOption.EXCLUDE_BRANCHES, layout.excludeBranches.toArray(new String[layout.excludeBranches.size()]));
            }
            if(layout.excludePaths != null) {
                settings.set(SgMirrorOption.EXCLUDE_PATHS, layout.excludePaths.toArray(new String[layout.excludePaths.size()]));
            }
            if(layout.includePaths != null) {
                settings.set(SgMirrorOption.INCLUDE_PATHS, layout.includePaths.toArray(new String[layout.includePaths.size()]));
            }
        }

        // Produces one line per author with a non-empty alias list. Entries with a null or empty
        // list are skipped, and if none remain the option is set to an empty string.
        if(authors != null && !authors.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for(Object key : authors.keySet()) {
                String author = (String)key;
                List<String> alias = (List<String>)authors.get(key);
                if(alias != null && alias.size() >= 1) {
                    String name = alias.get(0);
                    String email = (alias.size() > 1) ? alias.get(1) : author.replaceAll("\\s+", ".") + "@" + defaultDomain;
                    // Each line has the form "id = name <email >" followed by a newline. The text
                    // is written exactly as appended here.
                    builder.append(author).append(" = ").append(name).append(" <").append(email).append(" >\n");
                }
            }
            settings.set(SgMirrorOption.USER_AUTHORS, builder.toString());
        }

        if(config != null && !config.isEmpty()) {
            for(Object key : config.keySet()) {
                Object value = config.get(key);
                // Keys that SgMirrorOption.byKey does not recognise return null and are skipped
                // without an error.
                SgSetting setting = SgMirrorOption.byKey((String)key);
                if(setting == null) {
                    continue;
                }
                // A null value is stored as null whatever the option type. Non-null values go
                // through toString and are then parsed.
                if(value == null) {
                    settings.set(setting, null);
                } else if(setting.getType() == String.class) {
                    settings.set(setting, value.toString());
                } else if(setting.getType() == Long.class) {
                    // parseLong and parseInt throw NumberFormatException on text such as "abc".
                    // Options whose type is none of the four listed are silently ignored.
                    settings.set(setting, Long.parseLong(value.toString()));
                } else if(setting.getType() == Integer.class) {
                    settings.set(setting, Integer.parseInt(value.toString()));
                } else if(setting.getType() == Boolean.class) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; "yes"
                    // or "1" become false.
                    settings.set(setting, Boolean.parseBoolean(value.toString()));
                }
            }
        }

        return settings;
    }

    /**
     * A null list is accepted and does nothing. Otherwise validation stops at the first binding
     * that fails.
     */
    private void validateBindings(List<String> bindings) throws SgException {
        if(bindings != null) {
            for(String binding : bindings) {
                validateBinding(binding);
            }
        }
    }

    // Parses the binding so that a malformed one is rejected early.
    private void validateBinding(String binding) throws SgException {
        try {
            new a(binding).d();
        } catch (k e) {
            // The caught exception is rewrapped as SgException, so callers of toSettings see a
            // single checked type.
            throw SgException.wrap(e);
        }
    }

    @Override
    public String toString() {
        return "SgConfigureInfo{" +
                "url='" + url + '\'' +
                ", credentials=" + credentials +
                ", layout=" + layout +
                ", config=" + config +
                ", authors=" + authors +
                ", defaultDomain='" + defaultDomain + '\'' +
                '}';
    }

    /**
     * The password and key fields are excluded from toString.
     */
    @XmlRootElement
    public static class CredentialsInfo {
        @XmlElement(required = true, type = SgCredentials.Type.class, defaultValue = "SIMPLE")
        private SgCredentials.Type type;

        @XmlElement
        private String username;

        @XmlElement
        private String password;

        @XmlElement
        private String sshPrivateKey;

        @XmlElement
        private String sslPrivateCert;

        @XmlElement
        private String passphrase;

        @XmlElement
        private String cachePath;

        @XmlElement(required = true, defaultValue = "false")
        private boolean useCache;

        /**
         * Only non-null fields are passed to the builder. Type and useCache are always set, with
         * useCache false when it was not sent.
         */
        public SgCredentials toCredentials() {
            SgCredentials.Builder builder = SgCredentials.builder();
            builder.setType(type);
            if(username != null) {
                builder.setUserName(username);
            }
            if(password != null) {
                // The same password serves as both the plain and the SSL password. Each
                // toCharArray call makes its own array, so the two are not shared.
                builder.setPassword(password.toCharArray());
                builder.setSslPassword(password.toCharArray());
            }
            if(passphrase != null) {
                builder.setPassphrase(passphrase.toCharArray());
            }
            builder.setUseCache(useCache);
            if(cachePath != null) {
                builder.setCachePath(new File(cachePath));
            }
            if(sshPrivateKey != null) {
                // UTF-8 is a charset every Java platform must support, so the ignored exception
                // cannot occur here.
                try {
                    builder.setSshKeyValue(sshPrivateKey.getBytes("UTF-8"));
                } catch(UnsupportedEncodingException ignore) {
                }
            }
            if(sslPrivateCert != null) {
                try {
                    builder.setSslCertValue(sslPrivateCert.getBytes("UTF-8"));
                } catch(UnsupportedEncodingException ignore) {
                }
            }
            return builder.build();
        }

        @Override
        public String toString() {
            return "CredentialsInfo{" +
                    "type=" + type +
                    ", cachePath='" + cachePath + '\'' +
                    ", useCache=" + useCache +
                    '}';
        }
    }

    /**
     * The fields are package-private so that SgConfigureInfo can create a default layout and read
     * the lists directly.
     */
    @XmlRootElement
    public static class LayoutInfo {
        @XmlElement(required = true, type = SgLayoutType.class, defaultValue = "AUTO")
        SgLayoutType type;

        @XmlElement
        String trunkPath;

        @XmlElement
        String trunk;

        /**
         * Each list is read from a wrapper element named after the field, holding repeated child
         * elements. For example, shelves contain "shelf" elements.
         */
        @XmlElementWrapper @XmlElement(name = "shelf", type = String.class)
        List shelves;

        @XmlElementWrapper @XmlElement(name = "branch", type = String.class)
        List branches;

        @XmlElementWrapper @XmlElement(name = "tag", type = String.class)
        List tags;

        @XmlElementWrapper @XmlElement(name = "excludePath", type = String.class)
        List excludePaths;

        @XmlElementWrapper @XmlElement(name = "excludeBranch", type = String.class)
        List excludeBranches;

        @XmlElementWrapper @XmlElement(name = "includePath", type = String.class)
        List includePaths;

        @Override
        public String toString() {
            return "LayoutInfo{" +
                    "type=" + type +
                    ", trunkPath=" + trunkPath +
                    ", trunk=" + trunk +
                    ", branches=" + branches +
                    ", tags=" + tags +
                    ", shelves=" + shelves +
                    ", excludePaths=" + excludePaths +
                    ", excludeBranches=" + excludeBranches +
                    ", includePaths=" + includePaths +
                    '}';
        }
    }
}
