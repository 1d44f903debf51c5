/*
 * Holds analysis results for several projects together with their format version, and converts
 * them to and from the serialization API form. The SvResResults constructor wraps each
 * ProjectResult in a ProjectAnalysisResults. convertToSvResResults does the reverse for each
 * project and reuses the stored version. setIds and groupSimilar change warnings in place across
 * all projects. Ids are chosen over the whole collection, so they do not repeat from one project
 * to another.
 */
package ru.lanbetor.svace.result;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.lanbetor.svace.serialization.SvResResultsImpl;
import ru.lanbetor.svace.serialization.WarnComparator;
import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResResults;
import ru.lanbetor.svace.svresapi.SvResVersion;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Класс результатов анализа содержит в себе несколько результатов анализа проектов
 */
public class MultiProjectsAnalysisResults implements ISvaceSerializable
{
    /** Версия формата сериализации результатов */
    private static final long serialVersionUID = 6207685658651690088L;
    /**
     * Версия формата результатов
     */
    private final SvResVersion version;
    /**
     * resultList returns this list itself, so changes made through it affect later conversion and
     * id assignment.
     */
    private final List<ProjectAnalysisResults> results;

    public MultiProjectsAnalysisResults(List<ProjectAnalysisResults> results, SvResVersion version)
    {
        this.results = CollectionUtils.createArrayList(results);
        this.version = version;
    }

    public MultiProjectsAnalysisResults(List<ProjectAnalysisResults> results)
    {
        // Without an explicit version, the current format version is used.
        this(results, SvResVersion.curVersion());
    }

    public MultiProjectsAnalysisResults(ProjectAnalysisResults results, SvResVersion version)
    {
        this(Collections.singletonList(results), version);
    }

    public MultiProjectsAnalysisResults(ProjectAnalysisResults results)
    {
        this(results, SvResVersion.curVersion());
    }

    /**
     * The version comes from the source results, and projects are added in iterator order.
     */
    public MultiProjectsAnalysisResults(SvResResults results) {
        this.version = results
                .getVersion();
        this.results = CollectionUtils.createArrayList();
        Iterator<ProjectResult> it = results.projectIterator();
        while (it.hasNext()) {
            ProjectResult pr = it.next();
            ProjectAnalysisResults projRes = new ProjectAnalysisResults(pr);
            this.results.add(projRes);
        }
    }

    public SvResResults convertToSvResResults() {
        List<ProjectResult> projects = CollectionUtils.createArrayList();
        for(ProjectAnalysisResults projRes : results) {
            ProjectResult projectResult = projRes.convertToProjectResult();
            projects.add(projectResult);
        }
        return new SvResResultsImpl(version, projects);
    }

    public List<ProjectAnalysisResults> resultList() {
        return results;
    }
    
    /**
     * Назначает (нетривиальные) ID предупреждениям, которые их не имеют
     */
    public void setIds()
    {
        // New ids start at 1000, or one past the largest existing id if that is higher; with
        // existing ids 5 and 1200, two warnings without ids get 1201 and 1202.
        long idCounter = 1000;
        List<WarningRecord> warnsWithoutId = CollectionUtils.createArrayList();
        for(ProjectAnalysisResults projRes : resultList()) {
            for(WarningRecord warn : projRes.getWarningSet()) {
                // Both -1 and 0 count as "no id".
                if(warn.getId() == -1 || warn.getId() == 0) {
                    warnsWithoutId.add(warn);
                }
                if(warn.getId() >= idCounter) {
                    idCounter = warn.getId() + 1;
                }
            }
        }
        // Sorting with WarnComparator makes the assigned numbers follow that order rather than the
        // set's iteration order.
        Collections.sort(warnsWithoutId, new WarnComparator());
        for(WarningRecord warn : warnsWithoutId)
        {
            warn.setId(idCounter++);
        }
    }

    public SvResVersion version()
    {
        return version;
    }

    public void groupSimilar() {
        for(ProjectAnalysisResults prRes : results) {
            prRes.groupSimilar();
        }
    }
}
