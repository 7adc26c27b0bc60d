/*
 * Pairs a JGit ReceivePack with the ReceiveCommand collection pushed through it, and compares such
 * command sets in three ways. isSame matches commands by object identity, includes matches them by
 * ref name and new object id, and equals/hashCode compare the pack by identity and the commands
 * field by field in iteration order. The collections are raw and are cast to ReceiveCommand on
 * every read.
 */
package org.tmatesoft.subgit.gerrit;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;

public class ReceiveData {
  private final ReceivePack receivePack;
  /**
   * Stored as given; its iteration order drives equals, hashCode and toString.
   */
  private final Collection commands;

  public ReceiveData(ReceivePack receivePack, Collection commands) {
    this.receivePack = receivePack;
    this.commands = commands;
  }

  public ReceivePack getReceivePack() {
    return receivePack;
  }

  public Collection getCommands() {
    return commands;
  }

  /**
   * True when every command in other is the very same object as one held here; extra held commands
   * are ignored, and an empty other yields true.
   */
  public boolean isSame(Collection other) {
    outer:
    for (Iterator iterator = other.iterator(); iterator.hasNext();) {
      ReceiveCommand otherCommand = (ReceiveCommand) iterator.next();
      for (Iterator commandIterator = commands.iterator(); commandIterator.hasNext();) {
        ReceiveCommand command = (ReceiveCommand) commandIterator.next();
        if (otherCommand == command)
          continue outer;
      }

      return false;
    }

    return true;
  }

  /**
   * Counts the commands of other that match a held command by ref name and new id; each element
   * counts on its own, so a duplicate in other adds twice. Example: held {refs/heads/a to X},
   * other {a to X, a to X, b to Y} gives 2.
   */
  public int includes(Collection other) {
    int includes = 0;
    for (Iterator iterator = other.iterator(); iterator.hasNext();) {
      ReceiveCommand otherCommand = (ReceiveCommand) iterator.next();
      if (includes(otherCommand))
        includes++;
    }

    return includes;
  }

  public boolean includes(ReceiveCommand other) {
    // A null element in other simply does not count.
    if (other == null)
      return false;
    for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
      ReceiveCommand command = (ReceiveCommand) iterator.next();
      // Old id and command type are not compared, so a separately built command with the same ref
      // and target still matches.
      if (other.getNewId().equals(command.getNewId()) && other.getRefName().equals(command.getRefName()))
        return true;
    }

    return false;
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    ReceiveData that = (ReceiveData) o;
    // The pack is compared by identity, so equal objects share the pack whose hash starts
    // hashCode.
    if (receivePack != that.receivePack)
      return false;
    if (commands.size() != that.commands.size())
      return false;
    Iterator iterator1 = commands.iterator();
    Iterator iterator2 = that.commands.iterator();
    // Walks both collections in step: true once both are exhausted, false at the first pair that
    // equal rejects, so the same commands in a different order are unequal.
    do
      if (!iterator1.hasNext() && !iterator2.hasNext())
        return true;
    while (equal(iterator1.hasNext() ? (ReceiveCommand) iterator1.next() : null, iterator2.hasNext() ? (ReceiveCommand) iterator2
        .next() : null));
    return false;
  }

  private static boolean equal(ReceiveCommand command1, ReceiveCommand command2) {
    if (command1 == null && command2 == null)
      return true;
    if (command1 != null && command2 == null)
      return false;
    if (command1 == null && command2 != null)
      return false;
    // Two commands match only when type, old id, new id and ref name all agree.
    return command1.getType() == command2.getType() && command1.getOldId().equals(command2.getOldId()) && command1.getNewId().equals(command2.getNewId()) && command1.getRefName().equals(command2.getRefName());
  }

  public int hashCode() {
    int result = receivePack.hashCode();
    for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
      ReceiveCommand command = (ReceiveCommand) iterator.next();
      // Order-sensitive like equals: each command's hash is folded in with the usual 31
      // multiplier.
      result = 31 * result + hashCode(command);
    }

    return result;
  }

  private static int hashCode(ReceiveCommand command) {
    int result = command.getType().hashCode();
    result = 31 * result + command.getType().hashCode();
    result = 31 * result + command.getOldId().hashCode();
    result = 31 * result + command.getNewId().hashCode();
    result = 31 * result + command.getRefName().hashCode();
    return result;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[Pack size: ");
    // Prints the pack size and then each command's own string form, comma-separated.
    sb.append(receivePack.getPackSize());
    sb.append("; commands: ");
    for (Iterator iterator = commands.iterator(); iterator.hasNext();) {
      ReceiveCommand command = (ReceiveCommand) iterator.next();
      sb.append(command);
      if (iterator.hasNext())
        sb.append(", ");
    }

    sb.append("]");
    return sb.toString();
  }
}
