/*
 * Finds stored warnings that may be the same as a newly reported one. A static block builds, once,
 * a map from each warning class to its own name followed by all of its older names, taken
 * transitively, so warnings saved under former class names still match. For a class and location,
 * the engine's candidates with the same file name are narrowed to those whose directory shares the
 * longest tail with the new directory. That set is cached per class and path until clear is
 * called, and getCandidate passes it to the filter engine to choose one, or returns null when it
 * is empty.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.engines.WarningSetEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.containers.Multimap;

public class LocationComparatorCache {
	private final Map<String,Set<WarningObjectState>> cacheFiles = CollectionUtils.<String,Set<WarningObjectState>>createHashMap();
	private final WarningSetEngine dbEngine;
	private final CandidateFilterEngine filterEngine;

	private static final Multimap<String,String> WARN_CLASS_SYNONIMS_GLOBAL;
	public final Multimap<String,String> WARN_CLASS_SYNONIMS;
	static {
		WARN_CLASS_SYNONIMS_GLOBAL = Multimap.createInstance();
		// чтобы старые варны в базе сравнивались правильно, нужно учесть старые классы.
		SuppressionSettings settings = new SuppressionSettings();
		Set<WarnTypePropI> needToProcess = new HashSet<>(settings.getWarningTypeList());
		// Types are resolved in rounds: a type waits while any of its old names is a separate type
		// that is still pending, so that it can copy that type's finished synonym set.
		while(!needToProcess.isEmpty()) {
			for(WarnTypePropI warnType : new HashSet<>(needToProcess)) {
				Set<String> oldNames = warnType.getOldNameSet();
				boolean allOldReady = true;
				for(String old : oldNames) {
					WarnTypePropI oldType = settings.getWarningProperty(old);
					if(oldType != warnType && old.equals(oldType.getName())) {
						if (needToProcess.contains(oldType)) { // это какой-то древний класс, оставим его пока, дойдем позже
							allOldReady = false;
							break;
						}
					}
				}
				if(allOldReady) {
					// Insertion order keeps the current name first, which
					// getTypeAndFileWarningsImpl checks.
					LinkedHashSet<String> warnSynonims = new LinkedHashSet<String>();
					warnSynonims.add(warnType.getName());
					for(String old : oldNames) {
						WarnTypePropI oldType = settings.getWarningProperty(old);
						if(oldType != warnType && old.equals(oldType.getName()))
							for(String older : WARN_CLASS_SYNONIMS_GLOBAL.getValueSet(old))
								warnSynonims.add(older);
						else
							warnSynonims.add(old);
					}
					WARN_CLASS_SYNONIMS_GLOBAL.putAll(warnType.getName(), warnSynonims);
					needToProcess.remove(warnType);
				}
			}
		}
	}

	public LocationComparatorCache(
			WarningSetEngine dbEngine,
			CandidateFilterEngine filterEngine
			)throws SvaceProjectException
	{
		this.WARN_CLASS_SYNONIMS = WARN_CLASS_SYNONIMS_GLOBAL;
		this.dbEngine = dbEngine;
		this.filterEngine = filterEngine;
	}
	
	public WarningObjectState getCandidate(
			String warnClass,
			NormalizedFileLocation newLoc,
			String warnDetails)
	throws SvaceProjectException
	{
		Set<WarningObjectState> possibleWarnings = getTypeAndFileWarnings(warnClass,newLoc);
		ShorthandUtils.check(possibleWarnings != null);
		if(possibleWarnings.isEmpty())
			return null;
		WarningObjectState filtered =
			filterEngine.filter(warnClass,newLoc,possibleWarnings,warnDetails);
		return filtered;
	}
	
	public Set<WarningObjectState>  getTypeAndFileWarnings(
			String warnClass,
			NormalizedFileLocation newLoc) throws SvaceProjectException
	{
		return getTypeAndFileWarningsImpl(warnClass,newLoc.Path,newLoc.FileName);
	}

	private  Set<WarningObjectState>  getTypeAndFileWarningsImpl(
			String warnClass,
			String newLocPath,
			String newLocFileName) throws SvaceProjectException
	{
		// The path length keeps splits such as "a/b"+"c" and "a/"+"bc" apart; without it they
		// would give the same key.
		String fileKey = warnClass+":"+newLocPath.length()+":"+newLocPath+newLocFileName; //соединили
		Set<WarningObjectState> result = cacheFiles.get(fileKey);
		if(result == null)
		{
			result = CollectionUtils.createLinkedHashSet();
			// The cached set is the same object that is returned, so callers that modify it also
			// modify the cache.
			cacheFiles.put(fileKey, result);
			Set<String> synWarnClasses = WARN_CLASS_SYNONIMS.getValueSet(warnClass);
			if(synWarnClasses.isEmpty())
				synWarnClasses = Collections.singleton(warnClass);
			else
				ShorthandUtils.check(synWarnClasses.iterator().next().equals(warnClass));
			Iterator<WarningObjectState> candidates = dbEngine.makeWarningCandidates(synWarnClasses,newLocFileName);
			// оставляем кандидатов с наибольшим общим с новым путем суффиксом
			String bestSuffix="";
			int bestLength = 0;
			int newPathLength = newLocPath.length();
			while(candidates.hasNext())
			{
				WarningObjectState candidate = candidates.next();
				String candidatePath = candidate.system.getLocation().Path;
				int cndLength = candidatePath.length();
				// A path that does not end with bestSuffix shares less with the new path and is
				// dropped; the remaining candidates are compared only past the bestLength
				// characters already known to match.
				if(candidatePath.endsWith(bestSuffix))
				{
					if(cndLength==bestLength){
						result.add(candidate);
					}
					else{
						boolean hasdiff=false;
						int minLength = Math.min(cndLength, newPathLength);
						for(int i=bestLength;i<minLength;i++)
						{
							char candc = candidatePath.charAt(cndLength-i-1);
							char newc = newLocPath.charAt(newPathLength-i-1);
							if(candc != newc){
								hasdiff=true;
								if(i>bestLength)
								{
									result.clear();
									bestSuffix = candidatePath.substring(cndLength-i);
									bestLength = bestSuffix.length();
								}
								if(i==bestLength){
									result.add(candidate);
								}
								break;
							}
						}
						if(!hasdiff)
						{
							bestSuffix = candidatePath.substring(cndLength-minLength);
							if(bestSuffix.length()>bestLength)
								result.clear();
							bestLength = bestSuffix.length();
							result.add(candidate);
						}
					}
				}
			}//while(candidates.hasNext())
			return result;
		}
		
		return result;
		
	}
	
	public void clear() {
		cacheFiles.clear();
	}
}
