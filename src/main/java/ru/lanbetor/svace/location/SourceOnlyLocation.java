package ru.lanbetor.svace.location;

import ru.lanbetor.svace.util.HashUtils;
import ru.lanbetor.svace.util.StringCache;

/**
 * The source location implementation that only uses source file path, line
 * and column numbers to identify a location.
 * 
 */
public class SourceOnlyLocation extends AbstractSourceLocation {

  private static final long serialVersionUID = -8098619787418579937L;

  private final String file;
  private final int line;
  /**
   * 0 бит - признак спецификации
   * остальные биты - номер колонки
   */
  private final int colAndIsSpec;

  protected SourceOnlyLocation(String file, int line, int col, boolean isSpec) {
    this.file = StringCache.intern(file);
    this.line = line;
    // Bit 0 is the specification flag and the higher bits hold the column: col 5 with isSpec gives
    // 11 (5<<1|1).
    this.colAndIsSpec = col << 1 | (isSpec ? 1 : 0);
  }
  
  /**
   * Takes an already packed value and stores file as given, without StringCache.
   */
  private SourceOnlyLocation(String file, int line, int colAndIsSpec) {
    this.file = file;
    this.line = line;
    this.colAndIsSpec = colAndIsSpec;
  }
  
  @Override
  public int getSourceLine() {
    return line;
  }

  public int getSourceCol() {
    // The arithmetic shift undoes the packing and keeps a negative column's sign.
    return colAndIsSpec >> 1;
  }

  @Override
  public String getSourceFile() {
    return file;
  }

  /**
   * Returns <code>true</code> when the specification bit is set.
   * 
   * @return <code>true</code> for a specification location.
   */
  public boolean isSpecification() {
    if( (colAndIsSpec & 0x1) == 0x1 ) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public SourceLocation createWithNewSource(String src) {
    // Keeps column and specification flag; only the file changes.
    return new SourceOnlyLocation(src, line, colAndIsSpec);
  }
  
  @Override
  public int hashCode() {
    // Uses only file and line, a subset of what equals compares, so equal objects still hash
    // alike.
    return HashUtils.hash(file, line);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if( !(o instanceof SourceOnlyLocation) ) return false;
    
    final SourceOnlyLocation that = (SourceOnlyLocation)o;
    if (line != that.line) return false;
    if (colAndIsSpec != that.colAndIsSpec) return false;
    // file must be non-null here, otherwise this throws NullPointerException.
    if (!file.equals(that.file)) return false;
    
    return true;
  }

  

}
