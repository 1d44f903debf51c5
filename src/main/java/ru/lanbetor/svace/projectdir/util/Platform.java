/*
 * Chooses executable and library file extensions from the os.name property, and normalizes Windows
 * paths to a form with forward slashes and an uppercase drive letter.
 */
package ru.lanbetor.svace.projectdir.util;

public class Platform {
  public static final String svaceExtension = System.getProperty("os.name").contains("Windows") ? ".exe" : "";
  public static final String svaceLibExtension = System.getProperty("os.name").contains("Windows") ? ".dll" : ".so";
  public static final String WIN32_NS_PREFIX = "\\\\?\\";

  public static String fixWindowsPath(String path) {
    if (path == null) return null;

    if (path.startsWith(WIN32_NS_PREFIX)) {
      path = path.substring(WIN32_NS_PREFIX.length());
    }

    // For example "\\?\c:\work\a.c" loses its prefix to become "c:\work\a.c", then "C:\work\a.c",
    // then "C:/work/a.c". The length check leaves a bare "c:" unchanged.
    if (path.length() >= 3 && path.charAt(1) == ':') {
      path = Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    path = path.replace('\\', '/');

    return path;
  }
}
