package org.tmatesoft.subgit.stash.mirror.settings;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;

/**
 * The stored settings of one scope: a file of option keys and values. Each file is read once and
 * shared by everything that opens it in this process; synthetic options are never stored.
 */
public class SgSettingsFile {

    private static final Map<File, SgSettingsFile> FILES = new ConcurrentHashMap<>();

    private final File file;
    private HashMap<String, Object> values;

    private SgSettingsFile(File file) {
        this.file = file;
    }

    /**
     * The settings stored in the file (none when it does not exist yet) over the parent scope's
     * settings (the options' defaults when null). set on the result stores at once, its editor on
     * save.
     */
    public static SgSettingsSnapshot open(File file, SgSettingsSnapshot parent) {
        SgSettingsFile settingsFile = FILES.computeIfAbsent(file.getAbsoluteFile(), SgSettingsFile::new);
        return new SgSettingsSnapshot(settingsFile.load(), parent, settingsFile);
    }

    private synchronized Map<SgSetting<?>, Object> load() {
        Map<SgSetting<?>, Object> settings = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : read().entrySet()) {
            SgSetting<?> setting = SgMirrorOption.byKey(value.getKey());
            if (setting != null) {
                settings.put(setting, value.getValue());
            }
        }
        return settings;
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    private Map<String, Object> read() {
        if (values == null) {
            values = new HashMap<>();
            if (file.isFile()) {
                try (ObjectInputStream input = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
                    values = (HashMap<String, Object>) input.readObject();
                }
            }
        }
        return values;
    }

    /**
     * Writes a new file next to the old one and moves it in place, so a failed write leaves the
     * old file.
     */
    @SneakyThrows
    synchronized void save(Map<SgSetting<?>, Object> changes) {
        read();
        for (Map.Entry<SgSetting<?>, Object> change : changes.entrySet()) {
            if (change.getKey().isSynthetic()) {
                continue;
            }
            if (change.getValue() == null) {
                values.remove(change.getKey().getKey());
            } else {
                values.put(change.getKey().getKey(), change.getValue());
            }
        }
        Files.createDirectories(file.getParentFile().toPath());
        File temporary = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream output = new ObjectOutputStream(Files.newOutputStream(temporary.toPath()))) {
            output.writeObject(values);
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
