/*
 * Keys a warning by its source file's base name and line, so paths that differ only in directory
 * match.
 */
package ru.lanbetor.svace.diff;

import java.io.File;

import ru.lanbetor.svace.location.SourceLocation;

class WarningLocation {
  private final String file;
  private final int line;

  public WarningLocation(SourceLocation loc) {
    this(loc.getSourceFile(), loc.getSourceLine());
  }
  public WarningLocation(String file, int line) {
    // Only the last path segment is kept, e.g. "/a/b/x.c" and "c/x.c" both become "x.c".
    this.file = new File(file).getName();
    this.line = line;
  }

  @Override
  public int hashCode() {
    // Shift binds looser than +, so this is (hash of file + line) << 6.
    return file.hashCode() + line << 6;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof WarningLocation))
      return false;
    final WarningLocation that = (WarningLocation)o;
    if (!this.file.equals(that.file))
      return false;
    if (this.line != that.line)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return file + ":" + line;
  }
}
