package org.tmatesoft.subgit.stash.mirror.settings;

import java.util.Collection;

/**
 * Typed option values over optional parent settings. A null value removes the option, so that get
 * falls back to the parent settings or to the option's default.
 */
public abstract class SgSettings {

    public abstract <T> T get(SgSetting<T> setting);

    public abstract void set(SgSetting<?> setting, Object value);

    /**
     * A copy of the given settings' values held here and in the parent settings, defaults left
     * out. A copy of settings opened from a file still saves through that file.
     */
    public abstract SgSettingsSnapshot snapshot(Collection<? extends SgSetting> settings);
}
