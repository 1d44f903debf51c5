/*
 * Reads, merges and rewrites SpotBugs XML bug reports through XStream, mapping the XML elements
 * onto the nested SB* classes. makeAliases sets up the type permissions and the element and
 * attribute mappings, and it must run on an XStream instance before that instance parses or writes
 * a report. mergeSBA parses an old and a new report with one configured instance, combines their
 * bug lists, and writes the result to a temporary file. SBBugInstance turns its recorded source
 * lines into a RoleLocationPair trace. For each line it resolves the class name to a file through
 * JvmLangSourceMap and falls back to the sourcepath written in the report.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.ir.JvmLangSourceMap;
import ru.lanbetor.svace.location.AbstractSourceLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.warning.RoleLocationPair;

public class SpotBugsResults {

    /**
     * Returns a temp file holding every bug of the new report plus the old report's bugs whose
     * first class maps to an ordinal source outside files, or null on any failure. Project,
     * summary and other metadata come only from the new report, because newC is the object written
     * back. Example: an old bug in class a.A maps to ordinal source A.java; with files = {B.java}
     * it is kept, and with files = {A.java} it is dropped.
     */
    public static File mergeSBA(File oldSba, File newSba, Set<String> files, JvmLangSourceMap map) {
    	try {
            XStream xstream = new XStream();
            makeAliases(xstream);
            // Both reports go through the same configured instance, so a disallowed type or bad
            // XML in either one throws into the catch below.
            SBBugCollection oldC = (SBBugCollection) xstream.fromXML(new FileInputStream(oldSba));
            SBBugCollection newC = (SBBugCollection) xstream.fromXML(new FileInputStream(newSba));
            // New bugs are added first, so the merged list keeps the new report's order and puts
            // the kept old bugs after it.
            List<SBBugInstance> newRes = CollectionUtils.createArrayList();
            if (newC.bugInstanceList != null) {
                newRes.addAll(newC.bugInstanceList);
            }
            // keep old bugs only for ordinal sources that are not among the given files
            if (oldC.bugInstanceList != null) {
                for (SBBugInstance bug: oldC.bugInstanceList) {
                    // An old bug with no Class element is never carried over.
                    if (bug.classList != null && !bug.classList.isEmpty()) {
                        String clazz = bug.classList.get(0).classname;
                        // Only the first Class entry decides whether the bug is kept; a
                        // non-ordinal source also drops it.
                        JvmLangSourceMap.TaggedSource src = map.getSource(clazz);
                        if (src.isOrdinal() && !files.contains(src.getSource())) {
                            newRes.add(bug);
                        }
                    }
                }
            }
            // Only the bug list is replaced; every other field of the new report is serialized
            // unchanged.
            newC.bugInstanceList = newRes;
            File result = File.createTempFile("svace", "spotbugs.merge");
            // The file is removed when the JVM exits, so callers must read or copy it before then.
            result.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(result)) {
                // The same aliases are used for writing, so the output uses the same element and
                // attribute names that were read.
                xstream.toXML(newC, out);
            }
            return result;
        }
            catch (Throwable e) {
                CommonSvLogUtils.writeExceptionToErrLog("Cannot merge SpotBugs results ", e);
                return null;
            }

    }

    /**
     * Installs a deny-all type policy and then allows only null, primitives, List implementations,
     * String and the SB* classes, so any other type named in the XML is rejected. It then maps
     * element and attribute names onto fields. Fields not registered here keep XStream's default
     * mapping, a child element named after the field.
     */
    public static void makeAliases(XStream xstream) {
        // NONE goes first because it clears earlier permissions; each later call widens the
        // policy.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(List.class);
        xstream.allowTypes(new Class[] {
                String.class,
                SBBugCollection.class,
                SBProject.class,
                SBBugInstance.class,
                SBSourceLine.class,
                SBClassInstance.class,
                SBMethodInstance.class,
                SBFieldInstance.class,
                SBLocalVariable.class
        });
        // BugCollection is the root element name of the report.
        xstream.alias("BugCollection", SBBugCollection.class);
        xstream.alias("Project", SBProject.class);
        xstream.useAttributeFor(SBProject.class, "projectName");
        // Implicit collections gather repeated children such as Jar straight under Project into
        // the list, with no wrapper element.
        xstream.addImplicitCollection(SBProject.class, "jarList", "Jar", String.class);
        xstream.addImplicitCollection(SBProject.class, "auxClasspathEntryList", "AuxClasspathEntry", String.class);
        xstream.addImplicitCollection(SBProject.class, "aaptList", "Aapt", String.class);
        xstream.addImplicitCollection(SBProject.class, "srcDirList", "SrcDir", String.class);
        xstream.addImplicitCollection(SBBugCollection.class, "bugInstanceList", "BugInstance", SBBugInstance.class);
        xstream.useAttributeFor(SBBugInstance.class, "type");
        xstream.addImplicitCollection(SBBugInstance.class, "propertyList", "Property", String.class);
        xstream.addImplicitCollection(SBBugInstance.class, "stringList", "String", String.class);
        // SourceLine is registered per owner class: under BugInstance it fills sourceLines, and
        // under Class, Method or Field it fills that owner's sourceLineList.
        xstream.addImplicitCollection(SBBugInstance.class, "sourceLines", "SourceLine", SBSourceLine.class);
        // start stays a String attribute here and is converted to a number only in generateTrace.
        xstream.useAttributeFor(SBSourceLine.class, "start");
        xstream.useAttributeFor(SBSourceLine.class, "sourcepath");
        xstream.useAttributeFor(SBSourceLine.class, "classname");
        xstream.addImplicitCollection(SBBugInstance.class, "typeList", "Type", String.class);
        // Here the field name and the element name are both Int.
        xstream.addImplicitCollection(SBBugInstance.class, "Int", "Int", String.class);
        xstream.addImplicitCollection(SBBugInstance.class, "localVariable", "LocalVariable", SBLocalVariable.class);
        xstream.addImplicitCollection(SBBugCollection.class, "bugCategoryList", "BugCategory", String.class);
        xstream.addImplicitCollection(SBBugCollection.class, "bugPatternList", "BugPattern", String.class);
        xstream.addImplicitCollection(SBBugCollection.class, "bugCodeList", "BugCode", String.class);
        xstream.addImplicitCollection(SBBugInstance.class, "classList", "Class", SBClassInstance.class);
        xstream.useAttributeFor(SBClassInstance.class, "classname");
        xstream.addImplicitCollection(SBClassInstance.class, "sourceLineList", "SourceLine", SBSourceLine.class);
        xstream.addImplicitCollection(SBClassInstance.class, "msg", "Message", String.class);
        xstream.addImplicitCollection(SBBugInstance.class, "methodList", "Method", SBMethodInstance.class);
        xstream.useAttributeFor(SBMethodInstance.class, "classname");
        xstream.useAttributeFor(SBMethodInstance.class, "name");
        xstream.useAttributeFor(SBMethodInstance.class, "signature");
        xstream.addImplicitCollection(SBMethodInstance.class, "sourceLineList", "SourceLine", SBSourceLine.class);
        xstream.addImplicitCollection(SBMethodInstance.class, "msg", "Message", String.class);
        xstream.addImplicitCollection(SBBugInstance.class, "fieldList", "Field", SBFieldInstance.class);
        xstream.useAttributeFor(SBFieldInstance.class, "name");
        xstream.useAttributeFor(SBFieldInstance.class, "classname");
        xstream.addImplicitCollection(SBFieldInstance.class, "sourceLineList", "SourceLine", SBSourceLine.class);
        xstream.addImplicitCollection(SBFieldInstance.class, "msg", "Message", String.class);
    }

    /**
     * Root of a parsed report; the capitalized fields match element names because XStream names
     * elements after fields by default.
     */
    public static class SBBugCollection {
        public SBProject Project;
        public String version;
        public String timestamp;
        public String analysisTimestamp;
        public String release;
        /**
         * May be null after parsing, which mergeSBA checks before reading it.
         */
        public List<SBBugInstance> bugInstanceList;
        public List<String> bugCategoryList;
        public List<String> bugPatternList;
        public List<String> bugCodeList;
        public String Errors;
        public String FindBugsSummary;
        public String ClassFeatures;
        public String History;
    }

    public static class SBProject {
        public String projectName;
        public List<String> jarList;
        public List<String> auxClasspathEntryList;
        public List<String> aaptList;
        public List<String> srcDirList;
    }

    /**
     * One reported bug; the helper methods below read only the first element of each list.
     */
    public static class SBBugInstance {
        public List<SBMethodInstance> methodList;
        public String ShortMessage;
        public String type;
        public String LongMessage;
        public List<SBClassInstance> classList;
        public List<String> Int;
        public List<SBFieldInstance> fieldList;
        public List<String> typeList;
        public List<SBLocalVariable> localVariable;
        public List<String> stringList;
        public List<SBSourceLine> sourceLines;
        public List<String> propertyList;
        
        /**
         * Gives "classname.name:signature" of the first method when all three are non-empty, and
         * otherwise the class name, or "--" if that is empty too. Example: classname a.B, name
         * run, signature ()V gives a.B.run:()V; with no methods and class a.B it gives a.B.
         */
        public String getFullFuncName() {
            String funcName = "--";
            String className = getClassName();
            if (methodList == null || methodList.isEmpty()) {
                if (!className.isEmpty()) {
                    funcName = className;
                }
            } else {
                if (methodList.get(0).classname.isEmpty() || methodList.get(0).name.isEmpty() ||
                        methodList.get(0).signature.isEmpty()) {
                    if (!className.isEmpty()) {
                        funcName = className;
                    }
                } else {
                    funcName = methodList.get(0).classname + "." + methodList.get(0).name + ":" +
                            methodList.get(0).signature;
                }
            }
            return funcName;
        }

        /**
         * Returns "" when there is no Class entry or its classname is empty, so callers test
         * isEmpty rather than null.
         */
        public String getClassName() {
            String className = "";
            if (classList == null || classList.isEmpty() || classList.get(0).classname.isEmpty()) {
                return className;
            }
            className = classList.get(0).classname;
            return className;
        }

        /**
         * Same rule as getClassName, applied to the first Field's name.
         */
        public String getFieldName() {
            String fieldName = "";
            if (fieldList == null || fieldList.isEmpty() || fieldList.get(0).name.isEmpty()) {
                return fieldName;
            }
            fieldName = fieldList.get(0).name;
            return fieldName;
        }

        public String getFuncName() {
            String funcName = "";
            if (methodList == null || methodList.isEmpty() || methodList.get(0).name.isEmpty()) {
                return funcName;
            }
            funcName = methodList.get(0).name;
            return funcName;
        }

        /**
         * Joins the three parts without separators; for example, field x, no method and class a.B
         * give xa.B.
         */
        public String getDetails() {
            return getFieldName() + getFuncName() + getClassName();
        }

        /**
         * Builds the error text logged when a class has no ordinal source, quoting the tag the map
         * returned.
         */
        private static String sourceFileCantBeFoundMsg(String className, String tag) {
            return new StringBuilder("Source file for ").append(className).
                    append(" can't be found! Source tag is '").append(tag).append("'").
                    toString();
        }

        /**
         * Builds locations in a fixed order: bug-level SourceLines first, then those of the first
         * field, first method and first class. With a map, each file comes from an ordinal source,
         * or an error is logged and the report's sourcepath is used instead; with a null map,
         * sourcepath is used directly. Lines without start are skipped, and a non-numeric start
         * throws NumberFormatException out of this method.
         */
        public List<RoleLocationPair> generateTrace(JvmLangSourceMap sourceMap) throws Exception {
            List<RoleLocationPair> origins = CollectionUtils.createArrayList();
            if (sourceLines != null) {
                for (SBSourceLine sourceLine: sourceLines) {
                    String sourceFile;
                    if (sourceMap != null) {
                        String className = sourceLine.classname;
                        JvmLangSourceMap.TaggedSource taggedSourceFile = sourceMap.getSource(className);
                        if (taggedSourceFile.isOrdinal()) {
                            sourceFile = taggedSourceFile.getSource();
                        } else {
                            SvLog.error.println(sourceFileCantBeFoundMsg(className, taggedSourceFile.getTag()));
                            sourceFile = sourceLine.sourcepath;
                        }
                    } else {
                        sourceFile = sourceLine.sourcepath;
                    }
                    // A missing start yields no location, so a line with no number never reaches
                    // createFor.
                    if (sourceLine.start != null) {
                        int line = Integer.parseInt(sourceLine.start);
                        SourceLocation loc = AbstractSourceLocation.createFor(sourceFile, line, false);
                        // Bug-level lines carry their own Message; the lines of the owner sections
                        // below use the owner's first message instead.
                        String description = sourceLine.Message;
                        origins.add(RoleLocationPair.create(description,loc));
                    }
                }
            }

            if (fieldList!=null && !fieldList.isEmpty()) {
                // Only the first field's lines are traced, and each is described by that field's
                // first message, or "" if it has none.
                for (SBSourceLine sourceLine : fieldList.get(0).sourceLineList) {
                    String sourceFile;
                    if (sourceMap != null) {
                        String className = sourceLine.classname;
                        JvmLangSourceMap.TaggedSource taggedSourceFile = sourceMap.getSource(className);
                        if (taggedSourceFile.isOrdinal()) {
                            sourceFile = taggedSourceFile.getSource();
                        } else {
                            SvLog.error.println(sourceFileCantBeFoundMsg(className, taggedSourceFile.getTag()));
                            sourceFile = sourceLine.sourcepath;
                        }
                    } else {
                        sourceFile = sourceLine.sourcepath;
                    }
                    if (sourceLine.start != null) {
                        int line = Integer.parseInt(sourceLine.start);
                        SourceLocation loc = AbstractSourceLocation.createFor(sourceFile, line, false);
                        String description = fieldList.get(0).getMsg();
                        origins.add(RoleLocationPair.create(description,loc));
                    }
                }
            }

            if (methodList!=null && !methodList.isEmpty()) {
                // Same resolution as above, for the first method's lines, described by that
                // method's first message.
                for (SBSourceLine sourceLine : methodList.get(0).sourceLineList) {
                    String sourceFile;
                    if (sourceMap != null) {
                        String className = sourceLine.classname;
                        JvmLangSourceMap.TaggedSource taggedSourceFile = sourceMap.getSource(className);
                        if (taggedSourceFile.isOrdinal()) {
                            sourceFile = taggedSourceFile.getSource();
                        } else {
                            SvLog.error.println(sourceFileCantBeFoundMsg(className, taggedSourceFile.getTag()));
                            sourceFile = sourceLine.sourcepath;
                        }
                    } else {
                        sourceFile = sourceLine.sourcepath;
                    }
                    if (sourceLine.start != null) {
                        int line = Integer.parseInt(sourceLine.start);
                        SourceLocation loc = AbstractSourceLocation.createFor(sourceFile, line, false);
                        String description = methodList.get(0).getMsg();
                        origins.add(RoleLocationPair.create(description,loc));
                    }
                }
            }

            if (classList!=null && !classList.isEmpty()) {
                // Same resolution for the first class's lines, described by that class's first
                // message.
                for (SBSourceLine sourceLine : classList.get(0).sourceLineList) {
                    String sourceFile;
                    if (sourceMap != null) {
                        String className = sourceLine.classname;
                        JvmLangSourceMap.TaggedSource taggedSourceFile = sourceMap.getSource(className);
                        if (taggedSourceFile.isOrdinal()) {
                            sourceFile = taggedSourceFile.getSource();
                        } else {
                            SvLog.error.println(sourceFileCantBeFoundMsg(className, taggedSourceFile.getTag()));
                            sourceFile = sourceLine.sourcepath;
                        }
                    } else {
                        sourceFile = sourceLine.sourcepath;
                    }
                    if (sourceLine.start != null) {
                        int line = Integer.parseInt(sourceLine.start);
                        SourceLocation loc = AbstractSourceLocation.createFor(sourceFile, line, false);
                        String description = classList.get(0).getMsg();
                        origins.add(RoleLocationPair.create(description,loc));
                    }
                }
            }
            return origins;
        }
    }

    /**
     * start, sourcepath and classname are XML attributes, while Message is a child element; start
     * is kept as text and parsed only when traced.
     */
    public static class SBSourceLine {
        public String start;
        public String sourcepath;
        public String classname;
        public String Message;
    }

    public static class SBClassInstance {
        public List<SBSourceLine> sourceLineList;
        public String classname;
        public List<String> msg;

        /**
         * Returns the first Message, or "" when there is none, so trace descriptions are never
         * null from this path.
         */
        public String getMsg() {
            if (msg == null || msg.isEmpty()) {
                return "";
            }
            return msg.get(0);
        }
    }

    public static class SBMethodInstance {
        public List<SBSourceLine> sourceLineList;
        public List<String> msg;
        public String classname;
        public String name;
        public String signature;

        /**
         * First Message of the method, or "" when absent.
         */
        public String getMsg() {
            if (msg == null || msg.isEmpty()) {
                return "";
            }
            return msg.get(0);
        }
    }

    public static class SBFieldInstance {
        public List<SBSourceLine> sourceLineList;
        public List<String> msg;
        public String classname;
        public String name;

        /**
         * First Message of the field, or "" when absent.
         */
        public String getMsg() {
            if (msg == null || msg.isEmpty()) {
                return "";
            }
            return msg.get(0);
        }
    }

    /**
     * Only the Message child is mapped, which the allowed-type list needs to accept LocalVariable
     * elements.
     */
    public static class SBLocalVariable {
        public String Message;
    }
}
