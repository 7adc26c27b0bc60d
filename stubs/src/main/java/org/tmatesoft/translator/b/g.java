// Stand-in for the translation engine: a config file of options in git-config syntax.
package org.tmatesoft.translator.b;

import com.a.a.a.d.au;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.util.f;
import org.tmatesoft.translator.util.p;

public class g {

    private static String globalName;

    private final FileBasedConfig config;

    private g(File file) {
        this.config = new FileBasedConfig(file, FS.DETECTED);
    }

    /** The config at that file; the repository directory is not needed here. */
    public static g a(File file, File repositoryDir) {
        return new g(file);
    }

    /** Names the global config file, relative to the platform's etc directory. */
    public static void b(String name) {
        globalName = name;
    }

    /** The global config file, or null when none is named. */
    public static File global() {
        return globalName == null || p.etc() == null ? null : new File(p.etc(), globalName);
    }

    public File a() {
        return config.getFile();
    }

    /** Loads the file; a missing file is empty. */
    public void b() {
        try {
            config.load();
        } catch (IOException | ConfigInvalidException e) {
            throw f.c(e, "Failed to read %s", a());
        }
    }

    public void c() {
        a().getParentFile().mkdirs();
        try {
            config.save();
        } catch (IOException e) {
            throw f.c(e, "Failed to write %s", a());
        }
    }

    /** Puts a header comment above the options. */
    public void e() {
        String text = config.toText();
        if (!text.startsWith("#")) {
            try {
                config.fromText("# Options of the Subversion mirror, in git-config syntax.\n" + text);
            } catch (ConfigInvalidException e) {
                throw f.c(e, "Failed to document %s", a());
            }
        }
    }

    public Set<String> f() {
        return new TreeSet<>(config.getSections());
    }

    public List<String> a(o section) {
        return new ArrayList<>(config.getSubsections(section.a()));
    }

    public Set<n> b(o section, String subsection) {
        Set<n> keys = new LinkedHashSet<>();
        for (String name : config.getNames(section.a(), subsection)) {
            keys.add(n.a(section, subsection, name));
        }
        return keys;
    }

    /** All values of the option. */
    public String[] b(n key) {
        return config.getStringList(key.section.a(), key.subsection, key.name);
    }

    public void a(n key, String[] values) {
        config.setStringList(key.section.a(), key.subsection, key.name, Arrays.asList(values));
    }

    public void a(n key, au url) {
        b(key, url.toString());
    }

    public void g(n key) {
        config.unset(key.section.a(), key.subsection, key.name);
    }

    public void b(n key, String value) {
        config.setString(key.section.a(), key.subsection, key.name, value);
    }

    /** Adds one more value to the option. */
    public void c(n key, String value) {
        List<String> values = new ArrayList<>(Arrays.asList(b(key)));
        values.add(value);
        a(key, values.toArray(new String[0]));
    }

    public void b(n key, long value) {
        config.setLong(key.section.a(), key.subsection, key.name, value);
    }

    public void e(n key, boolean value) {
        config.setBoolean(key.section.a(), key.subsection, key.name, value);
    }
}
