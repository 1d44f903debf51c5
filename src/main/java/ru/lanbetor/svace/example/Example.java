/*
 * Demonstrates a round trip through the svres API: test() builds a result set with one project and
 * three warnings and saves it to the given file. It then reads the same file back and prints every
 * project, warning and trace location to standard output. main takes the file path from its first
 * argument and prints any I/O or class-loading failure to standard error.
 */
package ru.lanbetor.svace.example;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.SvResAPI;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResReader;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.Warning;

public class Example {
  private final SvResAPI api = new SvResAPI();

  public static void main(String[] args) {
    try {
      new Example().test(args[0]);
    } catch (IOException | ClassNotFoundException e) {
      e.printStackTrace(System.err);
    }
  }
  public void test(String path) throws IOException, ClassNotFoundException {
    File file = new File(path);
    write(file);
    read(file);
  }

  public void write(File file) throws IOException {
    SvResAPI api = new SvResAPI();
    SvResBuilder builder = api.createSvResBuilder();
    SvResBuilder.ProjectBuilder prBuilder = builder.addProject("test1",
            new File("/home/user1/test1"));
    String srcFile = "/home/user1/test1/file1.c";
    SvResBuilder.WarningBuilder warnBuilder = prBuilder.addWarning(
            "DEREF_OF_NULL", 7, srcFile, "Possible null pointer dereference." );
    // The first warning gets one trace with two locations in the same source file. Its trace
    // builder is finished before the function name and language are set and the warning itself is
    // built.
    SvResBuilder.TraceBuilder traceBuilder = warnBuilder.addTrace("Trace role(header)")
            .addLoc(srcFile, 100, 10, false, "set to null");
    traceBuilder.addLoc(srcFile, 120, 10, false, "call func").build();
    warnBuilder.setFunc("foo").setLanguage("CXX").build();
    // The remaining two warnings carry no trace, function or language and are built immediately.
    prBuilder.addWarning(
            "DEREF_OF_NULL", 16, srcFile, "Possible null pointer dereference.").build();
    prBuilder.addWarning(
            "DEREF_OF_NULL", 106, srcFile, "Possible null pointer dereference too.").build();
    // The project is built after all its warnings, and only then is the whole result built with
    // the current format version and saved.
    prBuilder.build();

    SvResResults svRes = builder.build(SvResVersion.curVersion());

    api.saveFile(file, svRes);
  }

  public void read(File file) throws ClassNotFoundException, IOException {
    SvResReader reader = api.getReaderForFile(file);
    // The reader is loaded before its projects are iterated.
    reader.load();
    System.out.println("Content of svres file:");
    Iterator<ProjectResult> prIt = reader.projectIterator();
    while (prIt.hasNext()) {
      ProjectResult pr = prIt.next();
      System.out.println("======================================");
      System.out.println("Project: " + pr.getProjectName());
      Iterator<Warning> it = pr.warningIterator();
      while (it.hasNext()) {
        Warning warn = it.next();
        // Each warning prints as "CLASS at file:line:" with its message on the next line, then
        // each trace role and its locations, indented by one and two tabs.
        System.out.print(warn.getWarnClass());
        System.out.print(" at ");
        System.out.print(warn.getFile());
        System.out.print(":");
        System.out.print(warn.getLine());
        System.out.println(":");
        System.out.println(warn.getMsg());
        for (RoleTraceInfo trace : warn.getTraces()) {
          System.out.print("\tTrace '");
          System.out.println(trace.getRole() + "':");
          for (LocInfo info : trace.getLocations()) {
            System.out.print("\t\t");
            System.out.print(info.getFile());
            System.out.print(":");
            System.out.print(info.getLine());
            System.out.print(": ");
            System.out.println(info.getInfo());
          }
        }
      }
    }
    System.out.println("======================================");
  }
}
