package org.tmatesoft.subgit.stash.mirror.settings;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Option values of one scope over the parent scope's snapshot. A snapshot opened from a settings
 * file (or copied from one) stores what set and its editor save in that file; synthetic options
 * stay in the snapshot.
 */
public class SgSettingsSnapshot extends SgSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<SgSetting<?>, Object> values;
    private final SgSettingsSnapshot parent;
    private final transient SgSettingsFile file;

    SgSettingsSnapshot(Map<SgSetting<?>, Object> values, SgSettingsSnapshot parent, SgSettingsFile file) {
        this.values = values;
        this.parent = parent;
        this.file = file;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(SgSetting<T> setting) {
        T value = (T) values.get(setting);
        return (value != null) ? value : fallback(setting);
    }

    /**
     * The value this scope holds itself, without parent or default, for a setting of the given
     * level; null for settings of other levels.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(SgSetting<T> setting, SgSettingsLevel level) {
        return (setting.getLevel() == level) ? (T) values.get(setting) : null;
    }

    /**
     * The value the scope takes when it holds none itself.
     */
    <T> T fallback(SgSetting<T> setting) {
        return (parent != null) ? parent.get(setting) : setting.getDefault();
    }

    @Override
    public void set(SgSetting<?> setting, Object value) {
        Map<SgSetting<?>, Object> change = Collections.singletonMap(setting, value);
        apply(change);
        if (file != null) {
            file.save(change);
        }
    }

    void save(Map<SgSetting<?>, Object> changes) {
        if (file != null) {
            file.save(changes);
        } else {
            apply(changes);
        }
    }

    @Override
    public SgSettingsSnapshot snapshot(Collection<? extends SgSetting> settings) {
        Map<SgSetting<?>, Object> copy = new LinkedHashMap<>(values);
        copy.keySet().retainAll(settings);
        return new SgSettingsSnapshot(copy, (parent != null) ? parent.snapshot(settings) : null, file);
    }

    /**
     * Puts the changes of the given settings on this snapshot's own values, leaving the file alone.
     */
    SgSettingsSnapshot overlay(Map<SgSetting<?>, Object> changes, Collection<? extends SgSetting> settings) {
        Map<SgSetting<?>, Object> listed = new LinkedHashMap<>(changes);
        listed.keySet().retainAll(settings);
        apply(listed);
        return this;
    }

    private void apply(Map<SgSetting<?>, Object> changes) {
        for (Map.Entry<SgSetting<?>, Object> change : changes.entrySet()) {
            if (change.getValue() == null) {
                values.remove(change.getKey());
            } else {
                values.put(change.getKey(), change.getValue());
            }
        }
    }

    /**
     * The settings that hold a value here or in the parent snapshots; defaults are not counted.
     */
    public Set<SgSetting<?>> keySet() {
        Set<SgSetting<?>> keys = (parent != null) ? parent.keySet() : new LinkedHashSet<>();
        keys.addAll(values.keySet());
        return keys;
    }

    public SgSettingsEditor editor() {
        return new SgSettingsEditor(this);
    }

    /**
     * Takes the values of the defaults for the settings that hold none here.
     */
    public void setDefaults(SgSettingsSnapshot defaults) {
        Set<SgSetting<?>> present = keySet();
        for (SgSetting<?> setting : defaults.keySet()) {
            if (!present.contains(setting)) {
                values.put(setting, defaults.get(setting));
            }
        }
    }

    /**
     * The values this scope holds itself.
     */
    Map<SgSetting<?>, Object> getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SgSettingsSnapshot) || !keySet().equals(((SgSettingsSnapshot) o).keySet())) {
            return false;
        }
        for (SgSetting<?> setting : keySet()) {
            if (!Objects.deepEquals(get(setting), ((SgSettingsSnapshot) o).get(setting))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return keySet().hashCode();
    }
}
