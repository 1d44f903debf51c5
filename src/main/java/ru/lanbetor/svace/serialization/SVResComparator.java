/*
 * Sorts every warning of a new analysis run against an older run into three groups: new warnings,
 * lost warnings, and pairs of a new warning with the old one it matches. All the work happens in
 * the constructor, and the getters only return read-only views of the filled lists. Each new
 * warning is looked up in a LocationComparatorCache built over the old results and a filesystem
 * diff engine. The lookup uses the checker name, the normalized primary file and line, and the
 * warning details. Old warnings that no new warning matched become the lost group.
 */
package ru.lanbetor.svace.serialization;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.CandidateFilterEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.LocationComparatorCache;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.projectdir.poolkernel.db.engines.SvresWarningSetEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.result.ProjectAnalysisResults;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Сравниватель двух наборов результатов анализа: новые, пропавшие и
 * оставшиеся предупреждения.
 */
public class SVResComparator {

  private final List<WarningRecord> newWarns = new LinkedList<>();
  private final List<Pair<WarningRecord, WarningRecord>> bothWarns = new LinkedList<>();
  private final List<WarningRecord> lostWarns = new LinkedList<>();

  public SVResComparator(ProjectAnalysisResults newResults, ProjectAnalysisResults oldResults)
          throws SvaceProjectException {
    SvresWarningSetEngine warnEngine = new SvresWarningSetEngine(oldResults);
    FSDiffEngine diffEngine = new FSDiffEngine();
    LocationComparatorCache cache = new LocationComparatorCache(warnEngine, diffEngine);
    // все найденные для дельты старые warn'ы
    Set<WarningRecord> foundOld = CollectionUtils.createHashSet();

    // раскладываем новые по 2-ум спискам: new и both (в both еще и соответствующий old)
    for (WarningRecord newRec : newResults.getWarningSet()) {
      String checkerName = newRec.getWarningClass().getName();
      // The cache returns the matching old warning's state, or null when nothing in the old run
      // corresponds to this new warning.
      WarningObjectState candidate = cache.getCandidate(checkerName,
              new NormalizedFileLocation(newRec.getPrimaryLocation().getSourceFile(),
                      newRec.getPrimaryLocation().getSourceLine()),
              newRec.getDetails());
      if (candidate == null) {
        newWarns.add(newRec);    // новых
      } else {
        // If two new warnings match the same old one, both pairs are kept, while foundOld holds
        // that old record once.
        bothWarns.add(new Pair<>(newRec, candidate.rec));
        foundOld.add(candidate.rec);
      }
    }
    // составляем lost из тех старых warn'ов, которые так и не вошли в foundOld (их кандидатов)
    for (WarningRecord old : oldResults.getWarningSet()) {
      // Membership goes by WarningRecord equals/hashCode, because foundOld is a hash set.
      if (!foundOld.contains(old)) {
        lostWarns.add(old);
      }
    }
  }

  public List<WarningRecord> getNewRecords() {
    return Collections.unmodifiableList(newWarns);
  }

  public List<WarningRecord> getMissedRecords() {
    return Collections.unmodifiableList(lostWarns);
  }

  public List<Pair<WarningRecord, WarningRecord>> getRemainingRecords() {
    return Collections.unmodifiableList(bothWarns);
  }

  /**
   * Returns a new FSDiffEngine on each call, the same kind of engine the constructor uses for
   * matching.
   */
  public static CandidateFilterEngine getFileSystemFilterEngine() {
    return new FSDiffEngine();
  }
}
