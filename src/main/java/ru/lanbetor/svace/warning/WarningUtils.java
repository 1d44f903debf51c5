package ru.lanbetor.svace.warning;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.log.CommonSvLogUtils;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.settings.DetectionTool;
import ru.lanbetor.svace.settings.Language;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.HashUtils;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * {@code WarningUtils} contains utility methods used to process
 * warning messages obtained from any source.
 * <p>
 * Warnings are never created, stored or destroyed in this class.
*/

public class WarningUtils {

	//Prevent instantiation of the helper class
	private WarningUtils() {}

	//List of warning types which will be allowed
	//even if they are not in the warnings DB
	private static final Set<String> knowUnknowWarningTypes = CollectionUtils.createHashSet();

	static {
		knowUnknowWarningTypes.add("Untrusted Data");
	}

	/**
	 * Filters all warnings from the {@code warningSet} and removes
	 * the ones that satisfy the following conditions
	 * <ul>
	 * <li> they have already been suppressed ({@code removeSuppressedWarning}); </li>
	 * <li> their type is disabled with current settings ({@code removeDisabledWarnings});</li>
	 * <li> their type is unknown ({@code removeUnknownWarnings}) </li>
	 * </ul>
	 * @param warningSet
	 *            A set of warnings.
	 *            Warnings satisfying the conditions above will be removed from the set.
	 *            List of suppressed warnings will be cleared.
	 * @param removeSuppressedWarning
	 *            {@code true} to remove suppressed warnings.
	 * @param removeDisabledWarnings
	 *            {@code true} to remove disabled warnings.
	 * @param removeUnknownWarnings
	 *            {@code true} to remove unknown warnings.
	 *
	 * @see ru.lanbetor.svace.settings.SuppressionSettings
	 */
	public static void removeWarnings(final WarningsSet warningSet,
										final boolean removeSuppressedWarning,
										final boolean removeDisabledWarnings,
										final boolean removeUnknownWarnings)
	{
		// Suppressing first moves the rejected records into the suppressed list. Clearing that
		// list afterwards is what discards them for good.
		suppressWarnings(warningSet, removeSuppressedWarning, removeDisabledWarnings, removeUnknownWarnings);
		warningSet.clearSuppressedWarnings();
	}

	private static class UnknownWarningTypes {
		// Unknown warning types not covered by the sets below
		private final Set<String> unknownWarningTypes = CollectionUtils.createLinkedHashSet();
		// CSA typed only
		private final Set<String> unknownCSAWarningTypes = CollectionUtils.createLinkedHashSet();
		// External
		private final Set<String> unknownExternalWarningTypes = CollectionUtils.createLinkedHashSet();

		/**
		 * The external check wins over the tool check, so an external record reported by CSA goes
		 * to the external set. For non-external records, getTool() must not be null.
		 */
		public void addUnknownWarn(WarningClass warnClass, WarningRecord rec) {
			String warnType = warnClass.getName();
			if (warnClass.isExternal()) {
				unknownExternalWarningTypes.add(warnType);
			} else if (rec.getTool().equals(DetectionTool.CSA.name())) {
				unknownCSAWarningTypes.add(warnType);
			} else {
				unknownWarningTypes.add(warnType);
			}
		}

		/**
		 * Each group is logged at its own level. Plain unknown types go to the error log, CSA-only
		 * types are printed as one warning line, and external types go to the warning log.
		 */
		public void writeToLogs() {
			if (!unknownWarningTypes.isEmpty()) {
				CommonSvLogUtils.writeExceptionToErrLog(
						WarningUtils.getUnknownWarningsMsg(unknownWarningTypes),
						new IllegalStateException("Unknown warning type(s): " + unknownWarningTypes)
				);
			}
			if (!unknownCSAWarningTypes.isEmpty()) {
				SvLog.warning.println("Unknown warning type(s) from CSA: " + unknownCSAWarningTypes);
			}
			if (!unknownExternalWarningTypes.isEmpty()) {
				CommonSvLogUtils.writeExceptionToWarnLog(
						WarningUtils.getUnknownWarningsMsg(unknownExternalWarningTypes),
						new IllegalStateException("Unknown external warning type(s)")
				);
			}
		}
	}

	/**
	 * Same filtering as {@code removeWarnings}, but the removed warnings
	 * are kept in the list of suppressed warnings.
	 * @param warningSet Warning set.
	 */
	public static void suppressWarnings(final WarningsSet warningSet, final boolean removeSuppressedWarning, final boolean removeDisabledWarnings, final boolean removeUnknownWarnings) {
		//Collect unknown warning types while suppressing
		final UnknownWarningTypes unknownTypes = new UnknownWarningTypes();
		// The filter fills unknownTypes while suppress() runs, so the logging below must stay
		// after that call.
		WarningsSet.IFilter filter = createWarnFilter(unknownTypes, removeSuppressedWarning, removeDisabledWarnings, removeUnknownWarnings);
		warningSet.suppress(filter);
		//Now we can write unknown warning types to logs
		unknownTypes.writeToLogs();
	}

	//Construct a warning filter that relies on the settings
	//and collects encountered unknown warning types into {@code unknownTypes}
	private static WarningsSet.IFilter createWarnFilter(final UnknownWarningTypes unknownTypes,
			final boolean removeSuppressedWarning,
			final boolean removeDisabledWarnings,
			final boolean removeUnknownWarnings)
	{
		final SuppressionSettings settings = CommonStaticScope.getSuppressionSettings();
		// The filter returns true to keep a record. Debug warnings are always kept, whatever the
		// flags say. The settings are read once, when the filter is built.
		return rec -> {
			WarningClass warnClass = rec.getWarningClass();
			if (warnClass.isDebugWarning()) return true;
			String warnType = warnClass.getName();
			String lang = rec.getLang();
			boolean isDisabled = false;
			// This only marks the record and does not return. An unknown type is still recorded
			// for the log even when the record is dropped for being suppressed.
			if (removeSuppressedWarning && rec.isSuppressedButNotRenamed()) {
				isDisabled = true;
			}
			if (settings.isKnownWarnType(warnType)) {
				if (removeDisabledWarnings && !settings.isEnabled(lang, warnType)) {
					return false;
				}
			} else if (removeUnknownWarnings) {
				isDisabled = true;
				// Types in knowUnknowWarningTypes and test-status warnings are still dropped here;
				// they are only kept out of the unknown-type report.
				if (!knowUnknowWarningTypes.contains(warnType) &&
					!warnClass.isTestStatusWarning())
				{
					unknownTypes.addUnknownWarn(warnClass, rec);
				}
			}
			if (isDisabled) return false;
			return true;
		};
	}

	/**
	 * Filters all warnings from the {@code warningSet} and
	 * removes the ones that have already been suppressed.
	 * List of suppressed warnings will be cleared.
	 * @param warningSet
	 *            a warnings set.
	 *            Warnings satisfying the conditions above will be removed from the set
	 * @see ru.lanbetor.svace.settings.SuppressionSettings
	 */
	public static void removeSuppressedWarnings(final WarningsSet warningSet) {
		removeWarnings(warningSet, true, false, false);
	}

	/**
	 * Filters all warnings from the {@code warningSet} and removes those ones
	 * whose type is disabled with current settings.
	 * List of suppressed warnings will be cleared.
	 * @param warningSet
	 *            warnings set.
	 *            Warnings satisfying the conditions above will be removed from the set.
	 * @see ru.lanbetor.svace.settings.SuppressionSettings
	 */
	public static void removeDisabledWarnings(final WarningsSet warningSet) {
		removeWarnings(warningSet, false, true, false);
	}

	/**
	 * Filters all warnings from the {@code warningSet} and
	 * removes the ones whose type is unknown.
	 * List of suppressed warnings will be cleared.
	 * @param warningSet
	 *            a warnings set.
	 *            Warnings satisfying the conditions above will be removed from the set.
	 * @see ru.lanbetor.svace.settings.SuppressionSettings
	 */
	public static void removeUnknownWarnings(final WarningsSet warningSet) {
		removeWarnings(warningSet, false, false, true);
	}

	/**
	 * With one type the result is "Unknown warning type:\nX\n". With two it is "Unknown warning
	 * types:\nA\nB\n".
	 */
	private static String getUnknownWarningsMsg(final Set<String> unknownWarningTypes) {
		StringBuilder sb = new StringBuilder();
		sb.append("Unknown warning type");
		if (unknownWarningTypes.size() > 1) {
			sb.append("s");
		}
		sb.append(":\n");
		for (String type : unknownWarningTypes) {
			sb.append(type);
			sb.append("\n");
		}
		return sb.toString();
	}


	/**
	 * Case-insensitive match against the enum names. Both getTool() and getLang() must be
	 * non-null.
	 */
	private static boolean isCSharpWarn(WarningRecord rec) {
		if ((rec.getTool().compareToIgnoreCase(DetectionTool.Roslyn.name()) == 0) ||
			(rec.getLang().compareToIgnoreCase(Language.CSHARP.name()) == 0))
		{
			return true;
		}
		return false;
	}

	private static boolean isNotCSharpWarn(WarningRecord rec) {
		return !isCSharpWarn(rec);
	}

	/**
	 * Extracts the C# warning records (reported by Roslyn or for the C# language)
	 * from the source {@code WarningsSet} into a new {@code WarningsSet}.
	 * The extracted warnings are removed from the source set.
	 * @param warningBuffer   source set of warnings
	 * @return {@code WarningsSet} with the extracted warnings
	 */
	public static WarningsSet extractCSharpWarnings(final WarningsSet warningBuffer) {
		// remove() drops the records its filter rejects. Passing isNotCSharpWarn therefore drops
		// the C# records from the source and keeps the rest. When nothing matches, the source is
		// left untouched. Removed records are not added to the suppressed set.
		Set<WarningRecord> cSharpWarnings = warningBuffer.getWarningSet().stream()
				.filter(WarningUtils::isCSharpWarn).collect(CollectionUtils.toSet());
		if (!cSharpWarnings.isEmpty()) {
			warningBuffer.remove(WarningUtils::isNotCSharpWarn);
		}
		return WarningsSet.create(cSharpWarnings);
	}

	/**
	 * Key order: class name, class hash, details length, details text, primary location,
	 * specification flag, message, function, module, then locations pairwise. The identity check
	 * returns 0 without reading any field.
	 */
	public static int compareWarnings(WarningRecord rec1, WarningRecord rec2) {
		if (rec1 == rec2) {
			return 0;
		}

		// Compare warning classes
		int result = rec1.getWarningClass().getName().compareTo(rec2.getWarningClass().getName());
		if (result != 0) {
			return result;
		}
		// Warning classes with the same name are then ordered by their hashes
		result = HashUtils.normalizedSub(rec1.getWarningClass().hashCode(), rec2.getWarningClass().hashCode());
		if (result != 0) {
			return result;
		}

		// Compare details
		result = HashUtils.normalizedSub(rec1.getDetails().length(), rec2.getDetails().length());
		if (result != 0) {
			return result;
		}
		result = rec1.getDetails().compareTo(rec2.getDetails());
		if (result != 0) {
			return result;
		}

		// Compare primary locations
		SourceLocation loc1 = rec1.getPrimaryLocation();
		SourceLocation loc2 = rec2.getPrimaryLocation();
		result = compareLocations(loc1, loc2);
		if (result != 0) {
			return result;
		}
		boolean isSpec1 = loc1.isSpecification();
		boolean isSpec2 = loc2.isSpecification();
		if (isSpec1 != isSpec2) {
			// Non-specification locations sort before specification ones.
			return (isSpec1 ? 1 : -1);
		}

		// Compare messages
		result = rec1.getMessage().compareTo(rec2.getMessage());
		if (result != 0) {
			return result;
		}

		// Compare function names
		String funcName1 = ShorthandUtils.getEmptyIfNull(rec1.getFunctionName());
		String funcName2 = ShorthandUtils.getEmptyIfNull(rec2.getFunctionName());
		result = funcName1.compareTo(funcName2);
		if (result != 0) {
			return result;
		}

		// Compare module names
		String moduleName1 = ShorthandUtils.getEmptyIfNull(rec1.getModuleName());
		String moduleName2 = ShorthandUtils.getEmptyIfNull(rec2.getModuleName());
		result = moduleName1.compareTo(moduleName2);
		if (result != 0) {
			return result;
		}

		// Compare other locations
		List<RoleLocationPair> locations1 = rec1.getAllLocations();
		List<RoleLocationPair> locations2 = rec2.getAllLocations();
		// The sizes are equal beyond this point, so it2.next() in the loop cannot run out.
		result = HashUtils.normalizedSub(locations1.size(), locations2.size());
		if (result != 0) {
			return result;
		}


		Iterator<RoleLocationPair> it1 = locations1.iterator();
		Iterator<RoleLocationPair> it2 = locations2.iterator();

		while (it1.hasNext()) {
			RoleLocationPair l1 = it1.next();
			RoleLocationPair l2 = it2.next();
			WarningClassRole role1 = l1.getRole();
			WarningClassRole role2 = l2.getRole();
			result = role1.getName().compareTo(role2.getName());
			if (result != 0) {
				return result;
			}
			IAttributeTrace trace1 = l1.getTrace();
			IAttributeTrace trace2 = l2.getTrace();
			result = compareTraces(trace1, trace2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * The file is compared last, so records are ordered by line and then column across files
	 * before the file name is considered.
	 */
	public static int compareLocations(SourceLocation loc1, SourceLocation loc2) {
		int result = HashUtils.normalizedSub(loc1.getSourceLine(), loc2.getSourceLine());
		if (result != 0) {
			return result;
		}
		result = HashUtils.normalizedSub(loc1.getSourceCol(), loc2.getSourceCol());
		if (result != 0) {
			return result;
		}
		result = loc1.getSourceFile().compareTo(loc2.getSourceFile());
		return result;
	}

	/**
	 * Info text, then location, then the previous link, checked recursively. Recursion depth
	 * equals the shorter chain length. A trace whose chain ends first sorts after the other.
	 */
	public static int compareTraces(IAttributeTrace trace1, IAttributeTrace trace2) {
		String info1 = trace1.getInfo().toString();
		String info2 = trace2.getInfo().toString();
		int result = info1.compareTo(info2);
		if (result != 0) {
			return result;
		}
		SourceLocation loc1 = trace1.getLocation();
		SourceLocation loc2 = trace2.getLocation();
		result = compareLocations(loc1, loc2);
		if (result != 0) {
			return result;
		}

		IAttributeTrace prev1 = trace1.getPrevious();
		IAttributeTrace prev2 = trace2.getPrevious();
		if (prev1 == null && prev2 != null) {
			return +1;
		}
		if (prev2 == null && prev1 != null) {
			return -1;
		}
		if (prev1 == null && prev2 == null) {
			return 0;
		}
		return compareTraces(prev1, prev2);
	}

	public static int revCompareTraces(IAttributeTrace trace1, IAttributeTrace trace2) {
		return -compareTraces(trace1, trace2);
	}

	public static IWarnSuppressor createWarningSuppressor() {
		IWarnSuppressor suppressor = new WarnSuppressor();
		return suppressor;
	}

}
