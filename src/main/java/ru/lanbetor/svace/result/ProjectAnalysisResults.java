package ru.lanbetor.svace.result;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.svresapi.ISvaceSerializable;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Класс результатов анализа содержит в себе все предупреждения, полученные для
 * всех файлов какого-либо проекта.
 */
public class ProjectAnalysisResults implements ISvaceSerializable
{
    /** Версия формата сериализации результатов анализа. */
    private static final long serialVersionUID = 2048723655102523013L;
    /**
     * Название проекта, для которого получены данные результаты анализа.
     */
    private String projectName;
    /**
     * Каталог с исходным файлами проекта, для которого получены данные результаты анализа.
     */
    private File projectSrcDir;
    /**
     * Набор всех предупреждений, полученных для каждого файла проекта.
     */
    private Set<? extends WarningRecord> warningSet;
    
    /**
     * Hash of the Slice for which this Results were constructed.
     */
    public final SvaceHash relatedSlice;
    
    /**
     * Null when the three- or four-argument constructor is used.
     */
    public final Date creationDate;
    
    /**
     * Конструктор - создание результатов анализа проекта из набора предупреждений
     * без связи с конкретным слайсом.
     * @param projectName Название проекта
     * @param projectSrcDir Каталог исходных файлов проекта.
     * @param warningSet Набор предупреждений проекта.
     */
    public ProjectAnalysisResults(String projectName, File projectSrcDir, Set<? extends WarningRecord> warningSet)
    {
        // relatedSlice and creationDate are both left null.
        this(projectName, projectSrcDir, warningSet, null);
    }

    /**
     * Конструктор - создание результатов анализа проекта из набора предупреждений
     * с указанием слайса, для которого производился анализ.
     * @param projectName Название проекта
     * @param projectSrcDir Каталог исходных файлов проекта.
     * @param warningSet Набор предупреждений проекта.
     * @param sliceID Hash of the Slice for which this Results were constructed.
     */
    public ProjectAnalysisResults(String projectName, File projectSrcDir, Set<? extends WarningRecord> warningSet, SvaceHash sliceID)
    {
        this(projectName, projectSrcDir, warningSet, sliceID, null);
    }

    /**
     * Конструктор - создание результатов анализа проекта из набора предупреждений
     * с указанием слайса, для которого производился анализ.
     * @param projectName Название проекта
     * @param projectSrcDir Каталог исходных файлов проекта.
     * @param warningSet Набор предупреждений проекта.
     * @param sliceID Hash of the Slice for which this Results were constructed.
     * @param creationDate data/time of the Results creation
     */
    public ProjectAnalysisResults(String projectName, File projectSrcDir, Set<? extends WarningRecord> warningSet, SvaceHash sliceID, Date creationDate)
    {
        this.projectName = projectName;
        this.projectSrcDir = projectSrcDir;
        // The given set is stored as is, so later changes the caller makes to it show through
        // here.
        this.warningSet = warningSet;
        this.relatedSlice = sliceID;
        this.creationDate = creationDate;
    }

    /**
     * Конструктор результатов анализа проекта на основе
     * соответствующего класса сериализации Svres API.
     * @param pr Результаты анализа проекта совместно с информацией
     * об исходном слайсе, для которого получены результаты анализа.
     */
    public ProjectAnalysisResults(ProjectResult pr) {
        this.projectName = pr.getProjectName();
        this.projectSrcDir = pr.getProjectSrcDir();
        // Results read back from a ProjectResult never carry a slice hash.
        this.relatedSlice = null; //TODO: think how to get hash of related slice from ProjectResult
        this.creationDate = pr.getCreationDate();
        // LinkedHashSet keeps the iterator's order; warnings equal as WarningRecord objects
        // collapse into one.
        Set<WarningRecord> warningSet = CollectionUtils.createLinkedHashSet();
        for(Iterator<Warning> it = pr.warningIterator(); it.hasNext();) {
            Warning warn = it.next();
            WarningRecord warnRec = new WarningRecord(warn);
            warningSet.add(warnRec);
        }
        this.warningSet = warningSet;
    }

    /**
     * Возвращает название проекта, для которого получены результаты анализа.
     * @return Название проекта, для которого получены результаты анализа.
     */
    public String getProjectName()
    {
        return projectName;
    }
    
    /**
     * Устанавливает новое название проекта, для которого получены результаты анализа.
     * @param name Новое названиеs проекта, для которого получены результаты анализа.
     */
    public void setProjectName(String name) {
        this.projectName = name;
    }

    /**
     * Устанавливает новый путь к каталогу с исходные файлами проекта
     * Вызывающий код должен гарантировать, что новый путь корректный.
     *
     * @param projectSrcDir Корректный путь к изходным файлам
     */
    public void setProjectSrcDir(File projectSrcDir)
    {
        this.projectSrcDir = projectSrcDir;
    }

    /**
     * Возвращает каталог с исходными файлами проекта, для которого
     * получены данные результаты анализа.
     * @return Путь к каталогу с исходными файлами проекта.
     */
    public File getProjectSrcDir()
    {
        return projectSrcDir;
    }

    public ProjectResult convertToProjectResult()
    {
        Set<Warning> warnings = CollectionUtils.createLinkedHashSet();
        // The setting is read once per conversion, not once per warning.
        boolean allowUnicode = CommonStaticScope.getSettings().ALLOW_UNICODE_IN_RESULTS.isOn();
        for(WarningRecord warn : warningSet)
        {
            warnings.add(warn.convertToWarning(allowUnicode));
        }
        // Only the name, directory and warnings go into the ProjectResult; relatedSlice and
        // creationDate are not passed on.
        return new ProjectResult(projectName, projectSrcDir, warnings);
    }

    /**
     * Возвращает набор предупреждений, полученных для данного проекта.
     * Список содержит неизменяемые данные. Изменение возможно только путём установки нового списка.
     * @return Набор предупреждений, полученных для данного проекта.
     */
    public Set<WarningRecord> getWarningSet() {
        // The view wraps the set held at call time. setWarningSet and groupSimilar replace the
        // field, so views taken earlier keep showing the old set.
        return Collections.unmodifiableSet(warningSet);
    }

    /**
     * Устанавливает новый набор предупреждений, полученных для данного проекта.
     * @param warningSet Новый набор предупреждений, полученных для данного проекта.
     */
    public void setWarningSet(Set<WarningRecord> warningSet)
    {
        this.warningSet = warningSet;
    }

    @Override
    public String toString()
    {
        return "results for " + projectName;
    }

    /**
     * Создаёт новые результаты анализа, выполненного в одном каталоге,
     * трансплантированные в другой каталог.
     * @param newSrcDir
     * @return новый объект с результатами анализа
     */
    public ProjectAnalysisResults transplant(File newSrcDir) {
        // The new results carry no slice hash or creation date, and the HashSet drops the original
        // warning order.
        WarningsTransplanter wt = new WarningsTransplanter(getProjectSrcDir(), newSrcDir);
        Set<WarningRecord> nwr = new HashSet<WarningRecord>();
        for (WarningRecord owr : getWarningSet()) {
            nwr.add(wt.convert(owr));
        }
        return new ProjectAnalysisResults(getProjectName(), newSrcDir, nwr);
    }

    /**
     * Удаляет повторяющиеся предупреждения из списка
     */
    public void groupSimilar() {
        // Comparison is pairwise against every kept warning, so the cost grows quadratically with
        // the number of warnings. The first warning met in iteration order is the one kept.
        Set<WarningRecord> newWarningSet = new HashSet<>();
        for(WarningRecord warning : warningSet) {
            if (!isWarningInserted(newWarningSet, warning)) {
                newWarningSet.add(warning);
            }
        }
        this.warningSet = newWarningSet;
    }

    /**
     * Warnings are similar when details, function name, warning class name and primary source file
     * all match. A kept warning with empty details or function name never absorbs another, so such
     * warnings always stay.
     */
    private boolean isWarningInserted(Set<WarningRecord> newWarningSet, WarningRecord warning) {
        for(WarningRecord warn : newWarningSet) {
            if (!warn.getDetails().isEmpty() &&
                    !warn.getFunctionName().isEmpty() &&
                    warn.getDetails().equals(warning.getDetails()) &&
                    warn.getFunctionName().equals(warning.getFunctionName()) &&
                    warn.getWarningClass().getName().equals(warning.getWarningClass().getName()) &&
                    warn.getPrimaryLocation().getSourceFile().equals(warning.getPrimaryLocation().getSourceFile())) {
                 return true;
            }
        }
        return false;
    }

}
