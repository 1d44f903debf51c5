package ru.lanbetor.svace.svresapi;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProjectResult {
	private final String    projectName;
	private final File      projectSrcDir;
	/**
	 * LinkedHashSet keeps the caller's iteration order and drops warnings equal to one already
	 * added.
	 */
	private final Set<Warning> warnings = new LinkedHashSet<Warning>();
	private Date creationDate = null;

	public ProjectResult(String projectName_, File projectSrcDir_, Set<Warning> warnings_) {
		projectName = projectName_;
		projectSrcDir = projectSrcDir_;
		// Copies the given set, so later changes to it don't affect this result; a null set throws
		// NullPointerException.
		warnings.addAll(warnings_);
	}

	/**
	 * @return имя проекта
	 */
	public String getProjectName() {
		return projectName;
	}
	
	/**
	 * @return директория исходных кодов проекта
	 */
	
	public File getProjectSrcDir() {
		return projectSrcDir;
	}
	
	/**
	 * Время создания результата анализа
	 * @return либо дата, либо null, если она неизвестна
	 * TODO: замените эту заглушку на более подходящий действительности метод.
	 */
	public Date getCreationDate() {
		// TODO: replace with real method!
		return null;
	}

	/**
	 * Итератор найденных предупреждений.
	 * @return итератор предупреждений проекта
	 */
	public Iterator<Warning> warningIterator() {
	    // The iterator is backed by the internal set, so its remove() changes this result.
	    return warnings.iterator();
	}
}
