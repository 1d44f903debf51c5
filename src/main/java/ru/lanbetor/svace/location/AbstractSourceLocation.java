/*
 * Provides the shared base for source locations: a singleton stub standing for an unknown
 * location, factory methods that normalise a path and build a SourceOnlyLocation, ordering by file
 * path then line, and short, complete and parseable string forms. Every factory sends its path
 * through handlePath before construction. loadFromString reads back the "file:line" or "file:sNNN"
 * form that saveToString writes. Comparison, toShortString and toCompleteString use only
 * getSourceFile and getSourceLine, which subclasses supply.
 */
package ru.lanbetor.svace.location;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.lanbetor.svace.projectdir.util.Platform;

/**
 * The abstract implementation for the {@link SourceLocation} interface.
 * 
 */
public abstract class AbstractSourceLocation extends SerializableSourceLocation {

  private static final long serialVersionUID = 1123787503748857039L;

  /**
   * Subclasses without column data inherit 0, which SourceLocation treats as an unknown column.
   */
  @Override
  public int getSourceCol() {
    // No column information.
    return 0;
  }
  
  /**
   * 
   * Возвращает информационный объект SourceLocation. Используется как внешнее представление
   * нулевого объекта.
   * 
   */
  static public SourceLocation stub() {
    return stub;
  }
  
  /**
   * Compares by identity, which still holds after deserialization because the stub's readResolve
   * hands back the same singleton.
   */
  static public boolean isStub(SourceLocation loc) {
    if( loc == stub ) {
      return true;
    }
    return false;
  }

  public static class SourceLocationStub extends AbstractSourceLocation {

    private static final long serialVersionUID = -4864576407373478143L;
    
    private SourceLocationStub() {
    }

    /**
     * Replaces every deserialized copy with the singleton, so identity checks in isStub keep
     * working.
     */
    private Object readResolve() {
      return stub;
    }

    @Override
    public int getSourceLine() {
      return -1;
    }

    @Override
    public boolean isSpecification() {
      return false;
    }

    @Override
    public String getSourceFile() {
      return "<UNKNOWN>";
    }
    
    /**
     * All stubs hash to 0, which is consistent with equals accepting any SourceLocationStub
     * instance.
     */
    @Override
    public int hashCode() {
      return 0;
    }
    
    @Override
    public boolean equals(Object o) {
      return o instanceof SourceLocationStub;
    }

    /**
     * The stub has no source to replace, so it returns itself.
     */
    @Override
    public SourceLocation createWithNewSource(String src) {
      return stub;
    }
    
  }

  /**
   * Используется для обозначения объектов, которые не имеют реального объекта представления.
   */
  private static final SourceLocation stub  = new SourceLocationStub();
  
  /**
   * A shortcut for creating a {@link SourceOnlyLocation}.
   * 
   * @param file
   *          The path to the source file.
   * @param line
   *          The line number.
   * @return The location.
   */
  public static SerializableSourceLocation createFor(final String file, final int line) {
    final String path = handlePath(file);
    return new SourceOnlyLocation(path, line, 0, false);
  }

  /**
   * A shortcut for creating a {@link SourceOnlyLocation}.
   * 
   * @param file
   *          The path to the source file.
   * @param line
   *          The line number.
   * @param isSpec
   *          A specification flag.
   * @return The location.
   */
  public static SerializableSourceLocation createFor(final String file, final int line, final boolean isSpec) {
    final String path = handlePath(file);
    return new SourceOnlyLocation(path, line, 0, isSpec);
  }
  
  /**
   * The two shorter overloads pass a column of 0; this one keeps the caller's column.
   */
  public static SerializableSourceLocation createFor(final String file, final int line, final int col, final boolean isSpec) {
    final String path = handlePath(file);
    return new SourceOnlyLocation(path, line, col, isSpec);
  }

  private static final Pattern PATTERN_CWD = Pattern.compile("/./", Pattern.LITERAL);
  private static final String replacement = Matcher.quoteReplacement("/");
  /**
   * Runs the path through Platform.fixWindowsPath and then collapses each literal "/./" into "/",
   * so "src/./a/Foo.java" becomes "src/a/Foo.java".
   */
  public static String handlePath(final String file) {
    final String fixedFile = Platform.fixWindowsPath(file);
    final String filteredFile = PATTERN_CWD.matcher(fixedFile).replaceAll(replacement);
    return filteredFile;
  }
  
  /**
   * Orders by source file, placing a null path before any non-null one and treating two null paths
   * as equal without looking at lines; equal or identical paths fall through to the line
   * difference, so "A.java:3" sorts before "A.java:10".
   */
  private static final Comparator<SourceLocation> SOURCE_COMPARATOR = new Comparator<SourceLocation>() {
    public int compare(SourceLocation loc1, SourceLocation loc2) {
      final String path1 = loc1.getSourceFile();
      final String path2 = loc2.getSourceFile();
      final int fileCmp;
      if( path1 != null && path2 != null ) {
        if( path1 == path2 ) fileCmp = 0;
        else {
          fileCmp = path1.compareTo(path2);
          if( fileCmp != 0 ) {
            return fileCmp;
          }
        }
      } else {
        if( path1 != null ) {
          return 1;
        } else if( path2 != null ) {
          return -1;
        } else {
          return 0;
        }
      }
      return loc1.getSourceLine() - loc2.getSourceLine();
    }
  };
  
  public static Comparator<SourceLocation> sourceComparator() {
    return SOURCE_COMPARATOR;
  }
  
  @Override
  public int compareTo(SourceLocation o) {
    return SOURCE_COMPARATOR.compare(this, o);
  }

  /**
   * Returns only filename from path (even path containing both windows and linux slashes).
   */
  public static String getFileName(String mixedPath) {
    int lastSlash = mixedPath.lastIndexOf('/');
    int lastBackSlash = mixedPath.lastIndexOf('\\');
    // Takes whichever separator comes last, so "dir\sub/Foo.c" yields "Foo.c"; with no separator
    // the whole string is returned.
    final int maxSlash = Math.max(lastSlash, lastBackSlash);
    if (maxSlash == -1) {
      return mixedPath;
    }
    return mixedPath.substring(maxSlash + 1);
  }

  @Override
  public String toShortString() {
    return getFileName(getSourceFile()) + ":" + getSourceLine();
  }

  @Override
  public String toCompleteString() {
    return getSourceFile() + ":" + getSourceLine();
  }

  @Override
  public String toString() {
    return toShortString();
  }
  
  static public SerializableSourceLocation loadFromString(String str) {
    if( str == null ) {
      return null;
    }
    int delimiter = str.lastIndexOf(":");
    if( delimiter == -1 ) {
      return null;
    }
    String lineStr = str.substring(delimiter + 1);
    boolean isSpec = lineStr.startsWith("s");
    if( isSpec ) {
      lineStr = lineStr.substring(1);
    }
    int line = Integer.parseInt(lineStr);
    return createFor(str.substring(0, delimiter), line, isSpec);
  }

}
