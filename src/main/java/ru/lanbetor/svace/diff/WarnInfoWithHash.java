/*
 * Pairs a warning record with the name of its project and computes the warning's comparison hash
 * from CompareHash once, at construction. Instances sort by that hash alone, while equality also
 * requires the same warning and project name.
 */
package ru.lanbetor.svace.diff;

import ru.lanbetor.svace.warning.WarningRecord;

public class WarnInfoWithHash implements Comparable<WarnInfoWithHash> {
  public final WarningRecord warn;
  public final String projectName;
  public final int hash;

  public WarnInfoWithHash(String projectName, WarningRecord warn) {
    this.projectName = projectName;
    this.warn = warn;
    this.hash = CompareHash.getWarningHash(warn);
  }

  public WarningRecord getWarning() {
    return warn;
  }
  public String getProjectName() {
    return projectName;
  }
  public int getWarningHash() {
    return this.hash;
  }

  /**
   * Uses < and > instead of subtraction, since subtracting ints of opposite sign can overflow.
   * Different warnings that share a hash compare as 0.
   */
  @Override
  public int compareTo(WarnInfoWithHash that) {
    if (this.hash < that.hash)
      return -1;
    else if (this.hash > that.hash)
      return 1;

    return 0;
  }

  @Override
  public int hashCode() {
    return this.warn.hashCode() + this.projectName.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof WarnInfoWithHash))
      return false;
    final WarnInfoWithHash that = (WarnInfoWithHash) o;
    if (this.hash != that.hash)
      return false;
    if (!this.warn.equals(that.warn))
      return false;
    if (!this.projectName.equals(that.projectName))
      return false;
    return true;
  }
}
