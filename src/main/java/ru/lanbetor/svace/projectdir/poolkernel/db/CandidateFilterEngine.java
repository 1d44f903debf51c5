package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Diff;
import ru.lanbetor.svace.warning.EvalWarningStatus;

/**
 * Класс для поиска лучших кандидатов на операции переноса статусов старых предупреждений на новые
 *
 */
public abstract class CandidateFilterEngine {

    /**
     * Diffs are cached under the new resource ID followed directly by the old one. A failed read
     * is stored here as null too.
     */
    private final StupidCache<Diff> diffCache = new StupidCache<Diff>();

    /**
     * Holds the wid of every candidate this engine has returned. Such a candidate is skipped by
     * later filter calls, so one old warning is picked at most once.
     */
    Set<String> foundWarns = new HashSet<>();

    /**
     * Найти лучшего кандидата на перенос статусов
     *
     * @param bestWarnClass Класс предупреждения (для определения отношения "класс нового кандидата == класс предупреждения, для которого ищется кандидат")
     * @param newLoc        Информация о расположении нового предупреждения
     * @param possibleWarnings Список кандидатов на замену старых предупреждений
     * @param details       Детали нового предупреждения, разделённые символом ';'
     * @return Лучший предупреждение из списка или <code>null</code> в случае если он не был найден
     * @throws SvaceProjectException
     */
    public WarningObjectState filter(String bestWarnClass, NormalizedFileLocation newLoc, Set<WarningObjectState> possibleWarnings, String details) throws SvaceProjectException {
        Set<String> origDetails = new HashSet<String>();
        // An empty details string still splits into one empty field. The set below stays empty for
        // it, but the positional compare counts that one field.
        String[] origDetailsA = details.split(";");
        if (!details.isEmpty())
            for (String s : origDetailsA)
                origDetails.add(s);

        String newWarningResourceID = getProcessingResourceID(newLoc);

        WarningObjectState best = null;
        // Starting at -1 lets the first scored candidate win even with zero matches. It also means
        // best is non-null whenever the tie branch compares against it.
        int bestCountGood = -1;
        int bestCountBad = 0;
        int bestConfidence = 0;
        TreeSet<String> mentioned = new TreeSet<String>();
        for (WarningObjectState candidate : possibleWarnings) {
        	if (foundWarns.contains(candidate.system.wid))
        		continue;
        	String candidateResourceID = getCandidateResourceID(candidate);
            Diff diff = makeDiff(newWarningResourceID, candidateResourceID);
            // One unreadable resource ends the whole search with null, even if earlier candidates
            // already scored.
            if (diff == null) {
				return null;
			} else {
			    int confidence = diff.checkStrings(candidate.system.getLine(), newLoc.line);
                // A higher confidence discards the current best and its counts, so only candidates
                // at the top confidence seen so far compete.
                if (confidence > bestConfidence) {
                    bestConfidence = confidence;
                    best = null;
                    bestCountBad = 0;
                    bestCountGood = -1;
                }

                // Confidence 0 or 1 never picks a candidate, although 1 still raises
                // bestConfidence and resets best.
                if (confidence > 1 && confidence == bestConfidence) {

                    int countGood = 0;
                    int countBad = 0;

                    String[] newDetailsA = candidate.system.getWarnDetails().split(";");

                    // With equal field counts, fields are compared by position. Otherwise
                    // membership is used: a repeated matching field counts good once and is then
                    // ignored, while every unmatched field counts bad. For example, "a;b" against
                    // "a;a;c" gives good 1, bad 1.
                    if (origDetailsA.length == newDetailsA.length) {
                        for (int idx = 0; idx < origDetailsA.length; idx++) {
                            if (newDetailsA[idx].equals(origDetailsA[idx])) {
                                countGood++;
                            } else {
                                countBad++;
                            }
                        }
                    } else {
                        mentioned.clear();
                        for (String newDetail : newDetailsA) {
                        	if (origDetails.contains(newDetail)) {
                        		if (!mentioned.contains(newDetail)) {
                        			countGood++;
                        			mentioned.add(newDetail);
                        		}
                        	} else
                        		countBad++;
                        }
                    }

                    boolean override = false;
                    // More matches win. With equal matches, fewer mismatches win.
                    if (countGood > bestCountGood || countGood == bestCountGood && countBad < bestCountBad)
                        override = true;
                    else if (countGood == bestCountGood && countBad == bestCountBad) {
                        if (candidate.user.status != EvalWarningStatus.Default && best.user.status == EvalWarningStatus.Default)
                            override = true;
                        if (candidate.system.isActive() && !best.system.isActive())
                            override = true;
                        if (candidate.system.warnType.equals(bestWarnClass) && !best.system.warnType.equals(bestWarnClass))
                            override = true;
                    }

                    if (override) {
                        best = candidate;
                        bestCountGood = countGood;
                        bestCountBad = countBad;

                    }
                }
			}
        }
        if (best != null) {
        	// Recording the winner keeps it out of all later searches on this engine.
        	foundWarns.add(best.system.wid);
        }
        return best;
    }

    /**
     * Создать идентификатор ресурса нового предупреждения на основе его расположения
     *
     * @param wl    Расположение предупреждения
     * @return Идентификатор ресурса нового предупреждения
     * @throws SvaceProjectException
     */
    public abstract String getProcessingResourceID(NormalizedFileLocation wl) throws SvaceProjectException;

    /**
     * Получение идентификатора ресурса кандидата
     *
     * @param candidate Предупреждение
     * @return Идентификатор ресурса кандидата
     */
    public abstract String getCandidateResourceID(WarningObjectState candidate);


    /**
     * Прочитать ресурс по идентификатору
     *
     * @param resID Идентификатор ресурса
     * @return <code>InputStream</code> со значением считанного ресурса
     * @throws IOException
     * @throws SvaceProjectException
     */
    public abstract InputStream getResourceByID(String resID) throws IOException, SvaceProjectException;

    /**
     * Построение разницы (инструментом используется {@link ru.lanbetor.svace.projectdir.poolkernel.db.util.Diff}),
     * a также осуществляется её кэширование.
     *
     * @param newResource   Идентификатор нового ресурса
     * @param oldResource   Идентификатор старого ресурса
     * @return Разница между ресурсами, пустая разница для совпадающих или отсутствующих идентификаторов,
     *         либо <code>null</code>, если ресурсы не удалось прочитать
     * @throws SvaceProjectException
     *
     */
    public Diff makeDiff(String newResource, String oldResource) throws SvaceProjectException {
        // Null or identical IDs give an equal diff without reading anything.
        if (newResource != null && oldResource != null && !newResource.equals(oldResource)) {
            String key = newResource + oldResource;
            Diff res = diffCache.get(key);
            if (res == null) {
                InputStream streamOld = null;
                InputStream streamNew = null;
                try {
                    streamOld = getResourceByID(oldResource);
                    streamNew = getResourceByID(newResource);
                    // The old resource is passed first and the new one second.
                    res = new Diff(streamOld, streamNew);
                } catch (IOException e) {
                    // Null tells filter to abort. It is cached like a real diff.
                    res = null;
                } finally {
                    // Both streams are closed whatever happened, and close errors are ignored.
                    if (streamOld != null) {
                        try {
                            streamOld.close();
                        } catch (IOException e) {
                        }
                    }
                    if (streamNew != null) {
                        try {
                            streamNew.close();
                        } catch (IOException e) {
                        }
                    }
                }
                diffCache.put(key, res);
            }
            return res;
        } else {
            return Diff.makeEqualDiff();
        }
    }
}
