/*
 * A plain mutable record for one API method parameter, holding its name, description, whether it
 * is required and whether it comes from POST or GET.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods.util;

public class MethodParameter {

  public static enum ARGTYPE {
    POST,
    GET
  }

  public String name;
  public String description;
  public boolean isRequired;
  public ARGTYPE type;

  public MethodParameter(String name, String description, boolean isRequired, ARGTYPE type) {
    this.name = name;
    this.description = description;
    this.isRequired = isRequired;
    this.type = type;
  }
}
