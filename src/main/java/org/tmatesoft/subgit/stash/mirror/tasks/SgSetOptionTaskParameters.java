/*
 * Serializable pair of a setting and the value to give it. A set-option task carries it as its
 * parameters and reads it back through the two getters.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.io.Serializable;

import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;

public class SgSetOptionTaskParameters implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final SgSetting setting;
    private final Object value;
    
    public SgSetOptionTaskParameters(SgSetting setting, Object value) {
        this.setting = setting;
        this.value = value;
    }
    
    public SgSetting getSetting() {
        return setting;
    }
    
    public Object getValue() {
        return value;
    }
    
}
