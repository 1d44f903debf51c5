/*
 * Loads javac-related compilation settings from a UTF-8 JSON file and keeps them as a value
 * object. load parses the JSON into a raw map, runs the three jar-path lists through filterJars,
 * and hands everything to the private constructor. filterJars drops missing paths with an error
 * log and skips directories. dummy builds an instance with empty lists and fixed defaults. Only
 * the platform jars are wrapped in Optional, because an absent "platformEntries" key reaches the
 * constructor as null, and the list getters return unmodifiable views.
 */
package ru.lanbetor.svace.projectdir.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

import ru.lanbetor.svace.projectdir.api.ILogger;

public class JavaCompInfo {
  private final Optional<List<File>> platformJars;
  private final List<File> userJars;
  private final List<File> processorJars;
  private final List<String> processors;
  private final List<String> opaqueOptions;
  private final String interceptedJavaExePath;
  private final int tagsJavacMaxHeapMb;
  private final int sourceVersion;

  /**
   * Returns null rather than throwing when the file is absent, so callers must check the result;
   * JSON syntax errors are rethrown as an IOException wrapping the ParseException.
   */
  public static JavaCompInfo load(File compInfoFile, ILogger logger) throws IOException {
    if(!compInfoFile.exists()) {
      logger.logError("Java compilation info file '" + compInfoFile + "' doesn't exist");
      return null;
    }

    Map lst;
    try(BufferedReader in = new BufferedReader(new FileReader(compInfoFile, StandardCharsets.UTF_8))) {
      // The map is used raw and every value below is an unchecked cast. Numbers are read through
      // Number because json-simple returns Long for integers, and intValue narrows them.
      lst = (Map)JSONValue.parseWithException(in);
    }catch(ParseException e){
      throw new IOException(e);
    }
    return new JavaCompInfo(
        filterJars((List<String>) (lst.get("platformEntries")), logger),
        filterJars((List<String>) (lst.get("userEntries")), logger),
        filterJars((List<String>) (lst.get("processorEntries")), logger),
        (List<String>) (lst.get("processors")),
        (List<String>) (lst.get("opaqueOptions")),
        (String)(lst.get("interceptedJavaExePath")),
        ((Number)(lst.get("tagsJavacMaxHeapMb"))).intValue(),
        ((Number)(lst.get("sourceVersion"))).intValue());
  }

  /**
   * Gives a present but empty platform-jar list, empty lists elsewhere, an empty executable path,
   * a 1024 MB heap limit and source version 7.
   */
  public static JavaCompInfo dummy() {
    return new JavaCompInfo(
        new ArrayList<>(),
        new ArrayList<>(),
        new ArrayList<>(),
        new ArrayList<>(),
        new ArrayList<>(),
        "",
        1024,
        7
    );
  }

  /**
   * A null list passes through as null. Otherwise order is kept: for example ["a.jar", "gone.jar",
   * "classes"] yields [a.jar] when gone.jar is missing and classes is a directory, with one error
   * logged.
   */
  private static List<File> filterJars(List<String> paths,
      ILogger logger)
  {
    if (paths == null) return null;
    List<File> files = new ArrayList<>(paths.size());
    for(String path : paths){
      File f = new File(path);
      if(!f.exists()){
        logger.logError("File '"+f+"' doesn't exist");
        continue;
      }
      if(f.isDirectory()) continue;
      files.add(f);
    }

    return files;
  }

  private JavaCompInfo(
      List<File> platformJars,
      List<File> userJars,
      List<File> processorJars,
      List<String> processors,
      List<String> opaqueOptions,
      String interceptedJavaExePath,
      int tagsJavacMaxHeapMb,
      int sourceVersion)
  {
    // An empty Optional here means the key was absent, which getPlatformJars keeps distinct from a
    // present but empty list.
    this.platformJars = Optional.ofNullable(platformJars);
    this.userJars = userJars;
    this.processorJars = processorJars;
    this.processors = processors;
    this.opaqueOptions = opaqueOptions;
    this.interceptedJavaExePath = interceptedJavaExePath;
    this.tagsJavacMaxHeapMb = tagsJavacMaxHeapMb;
    this.sourceVersion = sourceVersion;
  }

  public Optional<List<File>> getPlatformJars() {
    // The list is wrapped in an unmodifiable view only when it is present.
    return platformJars.map(Collections::unmodifiableList);
  }

  public List<File> getUserJars() {
    return Collections.unmodifiableList(userJars);
  }

  public List<File> getProcessorJars() {
    return Collections.unmodifiableList(processorJars);
  }

  public List<String> getProcessors() {
    return Collections.unmodifiableList(processors);
  }

  public List<String> getOpaqueOptions() {
    return Collections.unmodifiableList(opaqueOptions);
  }

  public String getInterceptedJavaExePath() {
    return interceptedJavaExePath;
  }

  public int getTagsJavacMaxHeapMb() {
    return tagsJavacMaxHeapMb;
  }

  public int getSourceVersion() {
    return sourceVersion;
  }

}
