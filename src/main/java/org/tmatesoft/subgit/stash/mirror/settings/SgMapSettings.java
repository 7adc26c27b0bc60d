package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings in memory, over optional parent settings. Given a level, it takes only the values of
 * that level's options.
 */
public class SgMapSettings extends SgSettings {

    private final Map<SgSetting<?>, Object> values = new LinkedHashMap<>();
    private final SgSettingsLevel level;
    private final SgSettings parent;

    public SgMapSettings() {
        this(null, null);
    }

    public SgMapSettings(SgSettingsLevel level, SgSettings parent) {
        this.level = level;
        this.parent = parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(SgSetting<T> setting) {
        T value = (T) values.get(setting);
        if (value != null) {
            return value;
        }
        return (parent != null) ? parent.get(setting) : setting.getDefault();
    }

    @Override
    public void set(SgSetting<?> setting, Object value) {
        if (level != null && setting.getLevel() != level) {
            return;
        }
        if (value == null) {
            values.remove(setting);
        } else {
            values.put(setting, value);
        }
    }

    /**
     * The values set here, without parent or defaults.
     */
    public SgSettingsSnapshot snapshot() {
        return new SgSettingsSnapshot(new LinkedHashMap<>(values), null, null);
    }

    /**
     * The parent's snapshot with the values set here put on top.
     */
    @Override
    public SgSettingsSnapshot snapshot(Collection<? extends SgSetting> settings) {
        SgSettingsSnapshot snapshot = (parent != null) ? parent.snapshot(settings)
                : new SgSettingsSnapshot(new LinkedHashMap<>(), null, null);
        return snapshot.overlay(values, settings);
    }
}
