/*
 * Writes a location as "file:line", or "file:sline" for specification locations, which
 * loadFromString parses back; hashCode and equals are redeclared abstract so each concrete
 * location must define them.
 */
package ru.lanbetor.svace.location;

import ru.lanbetor.svace.serialization.ISerializable;

public abstract class SerializableSourceLocation implements SourceLocation, ISerializable<AbstractSourceLocation> {

  private static final long serialVersionUID = -3206404775830882939L;

  @Override
  public String saveToString() {
    if( isSpecification() ) {
      return getSourceFile() + ":s" + getSourceLine();
    } else {
      return getSourceFile() + ":" + getSourceLine();
    }
  }
  
  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object obj);

}
