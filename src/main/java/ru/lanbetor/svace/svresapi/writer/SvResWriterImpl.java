/*
 * Collects analysis results through a three-level fluent builder: the writer hands out project
 * builders, which hand out warning builders, which hand out trace builders. Each nested builder
 * keeps a reference to its parent. Its build() attaches what it gathered to that parent and
 * returns the parent, so calls chain back up. Nothing is recorded until build() is called on the
 * inner builder, and build(version) on the writer sees only projects already built. Every builder
 * of one writer draws warning ids from that writer's single counter.
 */
package ru.lanbetor.svace.svresapi.writer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.serialization.SvResResultsImpl;
import ru.lanbetor.svace.svresapi.IWarningIdRegistry;
import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.SvResBuilder;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.svresapi.impl.v2.LocInfo2;

public class SvResWriterImpl implements SvResBuilder {
    
    private final List<ProjectResult> projects = new ArrayList<>();

    private IWarningIdRegistry idRegistry = null;

    /**
     * Shared by every project of this writer, so ids do not repeat across projects; the first id
     * handed out is 1000, then 1001, and so on.
     */
    private long curId = 1000;

    long nextId() {
        return curId++;
    }

    /**
     * Registers the current value before the post-increment, so the registry sees exactly the id
     * returned; with no registry it behaves like nextId.
     */
    long nextRegisteredId() {
        if (idRegistry != null) {
            idRegistry.register(curId);
        }
        return curId++;
    }

    /**
     * The registry may be null, in which case ids are simply not registered.
     */
    public SvResWriterImpl(IWarningIdRegistry registry) {
        this.idRegistry = registry;
    }

    public ProjectBuilder addProject(String projectName, File projectSrcDir) {
        return new ProjectBuilderImpl(projectName, projectSrcDir, this);
    }

    public SvResResults build(SvResVersion version) {
        return new SvResResultsImpl(version, projects);
    }

    private static class ProjectBuilderImpl implements ProjectBuilder {

        private final String projectName;

        private final File projectSrcDir;

        private final SvResWriterImpl out;

        /**
         * A LinkedHashSet keeps warnings in the order they were added and drops one that is equal,
         * under Warning's equals, to a warning already present.
         */
        private Set<Warning> warnings = new LinkedHashSet<>();

        ProjectBuilderImpl(String projectName, File projectSrcDir, SvResWriterImpl out) {
            this.projectName = projectName;
            this.projectSrcDir = projectSrcDir;
            this.out = out;
        }

        public ProjectBuilder addWarning(Warning warn) {
            // Ready-made warnings get a registered id, and the object returned by setId is what
            // gets stored.
            warnings.add(warn.setId(out.nextRegisteredId()));
            return this;
        }

        public WarningBuilder addWarning(String warnClass, int line, String file, String msg) {
            // The id is taken now, not at build(), and is never registered; a builder that is
            // never built still uses up its id.
            WarningBuilderImpl builder = new WarningBuilderImpl(out.nextId(), warnClass, line, file, msg, this);
            return builder;
        }

        public SvResBuilder build() {
            // Each call adds another ProjectResult, so calling build() twice lists the project
            // twice.
            out.projects.add(new ProjectResult(projectName, projectSrcDir, warnings));
            return out;
        }
    }

    private static class WarningBuilderImpl implements WarningBuilder {
        private final long id;
        private final String warnClass;
        private String tags = "";
        private String messageTemplateId = "";
        private String tool = "";
        private String lang = "";
        private final int line;
        private final String file;
        private String function = "";
        private final String msg;
        private String status = "";
        private String details = "";
        private int flags = 0;
        private String comment = "";

        private final List<RoleTraceInfo> traces = new ArrayList<>();

        private final ProjectBuilderImpl out;

        WarningBuilderImpl(long id, String warnClass, int line, String file, String msg, ProjectBuilderImpl out) {
            this.id = id;
            this.warnClass = warnClass;
            this.line = line;
            this.file = file;
            this.msg = msg;
            this.out = out;
        }

        public WarningBuilder setTool(String tool) {
            this.tool = tool;
            return this;
        }

        public WarningBuilder setLanguage(String lang) {
            this.lang = lang;
            return this;
        }

        public WarningBuilder setTags(String tags) {
            this.tags = tags;
            return this;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public void addFlag(int flag) {
            // ORs the bit in and keeps earlier ones: flags 0b001 then addFlag(0b100) gives 0b101.
            // Unlike the other setters, this method and setFlags return nothing, so they cannot be
            // chained.
            this.flags |= flag;
        }

        public WarningBuilder setMTI(String messageTemplateId) {
            this.messageTemplateId = messageTemplateId;
            return this;
        }

        public TraceBuilder addTrace(String role) {
            TraceBuilderImpl builder = new TraceBuilderImpl(role, this);
            return builder;
        }

        public WarningBuilder setFunc(String function) {
            this.function = function;
            return this;
        }

        public WarningBuilder setStatus(String status) {
            this.status = status;
            return this;
        }

        public WarningBuilder setDetails(String details) {
            this.details = details;
            return this;
        }

        public WarningBuilder setComment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Builds the warning from the current field values, with an empty string wherever a setter
         * was not called. It then adds the warning to the project and returns the project builder;
         * each call adds a new Warning with the same id.
         */
        public ProjectBuilder build() {
            Warning warn = new Warning(id, warnClass, tags, messageTemplateId,
                    tool, lang, line, file, function, msg, status, details, flags, comment);
            double zRate = 0;
            // Attaches the traces collected so far, a rate of zero and an empty map.
            warn.extend(zRate, traces, Collections.emptyMap());
            out.warnings.add(warn);
            return out;
        }

    }

    private static class TraceBuilderImpl implements TraceBuilder {

        private final String role;

        private final WarningBuilderImpl out;

        private final List<LocInfo> locations = new ArrayList<>();

        TraceBuilderImpl(String role, WarningBuilderImpl out) {
            this.role = role;
            this.out = out;
        }

        /**
         * Appends this trace to its warning's trace list, so traces appear in the order their
         * builders are built, not the order they were created.
         */
        public WarningBuilder build() {
            out.traces.add(new RoleTraceInfo(role, locations));
            return out;
        }

        /**
         * Locations keep the order in which addLoc is called.
         */
        public TraceBuilder addLoc(String file, int line, int col, boolean isSpec, String info) {
            locations.add(new LocInfo2(file, line, col, isSpec, info));
            return this;
        }
    }

}
