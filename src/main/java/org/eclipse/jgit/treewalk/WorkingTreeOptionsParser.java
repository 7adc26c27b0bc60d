/*
 * Adapts WorkingTreeOptions2 to Config's section-parser interface by building it from a Config.
 */
package org.eclipse.jgit.treewalk;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Config.SectionParser;

final class WorkingTreeOptionsParser implements SectionParser<WorkingTreeOptions2>{

    @Override
    public WorkingTreeOptions2 parse(Config cfg) {
        // Each call builds a new instance from the whole Config it is given.
        return new WorkingTreeOptions2(cfg);
    }
}
