package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Collects changes over a snapshot until save. get gives the changed values over the snapshot's,
 * before and after save.
 */
public class SgSettingsEditor extends SgSettings {

    private final SgSettingsSnapshot snapshot;
    private final Map<SgSetting<?>, Object> changes = new LinkedHashMap<>();

    SgSettingsEditor(SgSettingsSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(SgSetting<T> setting) {
        if (!changes.containsKey(setting)) {
            return snapshot.get(setting);
        }
        T value = (T) changes.get(setting);
        return (value != null) ? value : snapshot.fallback(setting);
    }

    @Override
    public void set(SgSetting<?> setting, Object value) {
        changes.put(setting, value);
    }

    /**
     * Makes the scope's values of the level's options what the given settings hold. A value the
     * scope would take from its parent or the default anyway is removed rather than kept, so the
     * scope follows later changes there. Synthetic options are left out.
     */
    public void set(SgSettingsSnapshot settings, SgSettingsLevel level) {
        Set<SgSetting<?>> present = settings.keySet();
        Set<SgSetting<?>> keys = settings.keySet();
        keys.addAll(snapshot.getValues().keySet());
        for (SgSetting<?> setting : keys) {
            if (setting.getLevel() == level && !setting.isSynthetic()) {
                Object value = present.contains(setting) ? settings.get(setting) : null;
                changes.put(setting, Objects.deepEquals(value, snapshot.fallback(setting)) ? null : value);
            }
        }
    }

    /**
     * Copies the values the given settings' scope holds itself, synthetic options left out.
     */
    public SgSettingsEditor set(SgSettingsSnapshot settings) {
        for (Map.Entry<SgSetting<?>, Object> value : settings.getValues().entrySet()) {
            if (!value.getKey().isSynthetic()) {
                changes.put(value.getKey(), value.getValue());
            }
        }
        return this;
    }

    public void save() {
        snapshot.save(changes);
    }

    @Override
    public SgSettingsSnapshot snapshot(Collection<? extends SgSetting> settings) {
        return snapshot.snapshot(settings).overlay(changes, settings);
    }
}
