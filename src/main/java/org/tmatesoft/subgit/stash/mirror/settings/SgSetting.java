package org.tmatesoft.subgit.stash.mirror.settings;

import java.io.Serializable;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;

/**
 * A typed option key. Settings are equal when their keys are, and a deserialized setting resolves
 * to the SgMirrorOption constant of its key.
 */
public final class SgSetting<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Class<T> type;
    private final T defaultValue;
    private final SgSettingsLevel level;
    private final boolean synthetic;

    /**
     * A synthetic setting is computed for each snapshot and never stored.
     */
    public SgSetting(String key, Class<T> type, T defaultValue, SgSettingsLevel level, boolean synthetic) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.level = level;
        this.synthetic = synthetic;
    }

    public String getKey() {
        return key;
    }

    public String getConfigKey() {
        return key;
    }

    public Class<T> getType() {
        return type;
    }

    public T getDefault() {
        return defaultValue;
    }

    public SgSettingsLevel getLevel() {
        return level;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SgSetting && key.equals(((SgSetting<?>) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }

    private Object readResolve() {
        SgSetting<?> option = SgMirrorOption.byKey(key);
        return (option != null) ? option : this;
    }
}
