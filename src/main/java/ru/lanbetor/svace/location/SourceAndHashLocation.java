/*
 * Extends the file-and-line location with a file hash, kept in public fields alongside the file
 * path as given.
 */
package ru.lanbetor.svace.location;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;

public class SourceAndHashLocation extends SourceOnlyLocation{
  private static final long serialVersionUID = -6253739990291038539L;
  public final String fileHash;
  public final String file;
  
  public SourceAndHashLocation(String file, int line, String fileHash) {
    this(file, line, fileHash, false);
  }
  
  public SourceAndHashLocation(String file, int line, String fileHash, boolean isSpec) {
    // This constructor always sets the column to 0.
    super(file, line, 0, isSpec);
    this.fileHash = fileHash;
    this.file = file;
  }
  
  public SourceAndHashLocation(String file, int line, SvaceHash fileHash) throws SvaceProjectException {
    // A null SvaceHash yields a null fileHash; otherwise getAsciiHash supplies the string.
    this(file, line, fileHash == null ? null : fileHash.getAsciiHash());
  }

  @Override
  public SourceLocation createWithNewSource(String src) {
    // Keeps the hash, line and spec flag while replacing the path; the column is reset to 0.
    return new SourceAndHashLocation(src, getSourceLine(), fileHash, isSpecification());
  }
  
  /**
   * Equality and hash come from SourceOnlyLocation, so fileHash plays no part in them.
   */
  @Override
  public int hashCode() {
    return super.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    return super.equals(o);
  }
}
