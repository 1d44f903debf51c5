/*
 * Describes a nested fluent builder for results. addProject opens a ProjectBuilder, whose
 * addWarning(class, line, file, msg) opens a WarningBuilder, and its addTrace opens a
 * TraceBuilder. Each inner build() returns to the enclosing builder, and build(version) yields the
 * results.
 */
package ru.lanbetor.svace.svresapi;

import java.io.File;

public interface SvResBuilder {
	public interface ProjectBuilder {
		ProjectBuilder addWarning(Warning warning);
		WarningBuilder addWarning(
			String warnClass,
			int line,
			String file,
			String msg
		);
		SvResBuilder build();
	}

	public interface WarningBuilder {
		WarningBuilder setTool(String tool);
		WarningBuilder setTags(String tags);
		WarningBuilder setLanguage(String lang);
		WarningBuilder setMTI(String mti);
		WarningBuilder setComment(String comment);
		WarningBuilder setFunc(String func);
		WarningBuilder setStatus(String status);
		WarningBuilder setDetails(String details);
		TraceBuilder addTrace(String role);
		/**
		 * setFlags and addFlag return nothing, so they end a call chain instead of continuing it.
		 */
		void setFlags(int flags);
		void addFlag(int flag);
		ProjectBuilder build();
	}

	public interface TraceBuilder {
		TraceBuilder addLoc(String file, int line, int col, boolean isSpec, String info);
		WarningBuilder build();
	}


	ProjectBuilder addProject(String projectName, File projectSrcDir);
	SvResResults build(SvResVersion version);
}
