package ru.lanbetor.svace.location;

import ru.lanbetor.svace.serialization.IAnnotSerializable;
import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.util.debug.DeterministicHashCode;

/**
 * The interface for a source location description.
 * 
 */
@DeterministicHashCode
public interface SourceLocation extends Comparable<SourceLocation>, ISvaceSerializable, IAnnotSerializable {

  /**
   * Returns the source line number.
   * 
   * @return the source line number.
   */
  public int getSourceLine();

  /**
   * Returns the source column number (0..M, where 0 means unknown) or 0 if unknown.
   * 
   * @return the source column number.
   */
  public int getSourceCol();
  
  /**
   * Returns the source file path or <code>null</code>.
   * 
   * @return the source file path or <code>null</code>.
   */
  public String getSourceFile();

  /**
   * Returns the string like <i>base-file-name:NNN</i>.
   * 
   * @return the short string form.
   */
  public String toShortString();

  /**
   * Returns the string like <i>source-file:NNN</i>.
   * 
   * @return the complete string form.
   */
  public String toCompleteString();

  /**
   * Checks whether this is a source location parsed from the specification text or not.
   * 
   * @return <code>true</code> when this is a specification location.
   */
  public boolean isSpecification();

  /**
   * Returns the copy of this object with another source file.
   * 
   * @param src the source file name
   * @return the copy with another source file
   */
  SourceLocation createWithNewSource(String src);
}
