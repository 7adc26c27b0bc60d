/*
 * Active Objects entity mapped to the SvnMirrorMaster table, one row per node (the non-null
 * primary key), storing that node's last check timestamp and its check interval as longs.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("SvnMirrorMaster")
public interface SgMasterRecord extends RawEntity {
  @NotNull
  @PrimaryKey("Node")
  String getNode();

  @Accessor("LastCheckTimestamp")
  long getTimestamp();
  @Mutator("LastCheckTimestamp")
  void setTimestamp(long timestamp);

  @Accessor("CheckInterval")
  long getInterval();
  @Mutator("CheckInterval")
  void setInterval(long interval);
}
