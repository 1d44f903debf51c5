/*
 * Stores registered extensions in a map sorted by each extension's resource string and finds them
 * by that exact key.
 */
package ru.lanbetor.svace.projectdir.network.web;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

class ExtentableHttpdImpl implements ExtentableHttpd {

  private final Map<String, SvaceHTTPDExtension> extensions = new TreeMap<>();

  @Override
  public void registerExtension(SvaceHTTPDExtension extension) {
    // An extension with the same resource string replaces the one registered earlier.
    extensions.put(extension.getResourse(), extension);
  }

  public SvaceHTTPDExtension getByResource(String key) {
    return extensions.get(key);
  }

  public Collection<SvaceHTTPDExtension> allExtentions() {
    // Values come in ascending resource order, because the map is a TreeMap.
    return extensions.values();
  }

}
