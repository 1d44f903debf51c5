/*
 * Keeps the catalog of warning types, grouped under sections, and applies user settings to it.
 * Until fillCurrentSettingsElementList runs, the element list is the superclass's built-in one.
 * That method runs once and builds a replacement list: added properties, the built-in elements,
 * then the added sections with their warning types. Warning types that share a name are merged
 * into one instance. Every lookup walks that element list in order, and each section element heads
 * the warning types that follow it. renameTypes and applyFromProperties both end in
 * handleMergedTypes. It copies values between types that share a user name and marks the extra
 * ones as merged, so listings skip them.
 */
package ru.lanbetor.svace.settings;

import static java.util.function.Function.identity;
import static ru.lanbetor.svace.util.CollectionUtils.createArrayList;
import static ru.lanbetor.svace.util.CollectionUtils.createHashMap;
import static ru.lanbetor.svace.util.CollectionUtils.createHashSet;
import static ru.lanbetor.svace.util.CollectionUtils.createLinkedHashSet;
import static ru.lanbetor.svace.util.CollectionUtils.toMap;
import static ru.lanbetor.svace.util.CollectionUtils.toSet;
import static ru.lanbetor.svace.util.ShorthandUtils.check;
import static ru.lanbetor.svace.util.ShorthandUtils.checkStrict;
import static ru.lanbetor.svace.util.ShorthandUtils.require;
import static ru.lanbetor.svace.util.ShorthandUtils.requireStrict;
import static ru.lanbetor.svace.util.StringParseUtils.convertWildcardToRegexp;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;

public class SuppressionSettingsImpl extends AbstractSettings {
	/**
	 * Failures met while loading added warnings; reportAdditionalWarningsLoadingExceptions prints
	 * them.
	 */
	protected final List<Throwable> additionalWarningsLoadingExceptions = createArrayList();

	/**
	 * Returns false and prints nothing when the list is empty, and true otherwise. Stack traces
	 * are printed only when the SVACE_DEBUG environment variable is set, whatever its value.
	 */
	public boolean reportAdditionalWarningsLoadingExceptions(PrintStream stream) {
		if (additionalWarningsLoadingExceptions.isEmpty()) return false;
		for (Throwable e : additionalWarningsLoadingExceptions){
			stream.println(e.getMessage());
			if(System.getenv("SVACE_DEBUG") != null) e.printStackTrace(stream);
		}
		return true;
	}
	public SuppressionSettingsImpl(String settingsName, AbstractSettings extension) {
		super(settingsName, extension);
	}

	/**
	 * Makes each old name resolve to its warning type, but never replaces an existing index entry.
	 * So a current name, or an old name registered first, wins over a later type's old name.
	 * Hidden types are included and merged types are not, because getWarningTypeList drops them.
	 */
	protected void addOldNamesToKeyNameIndex() {
		for (WarnTypePropI warn : getWarningTypeList(true)) {
			for (String oldName : warn.getOldNameSet()) {
				if (!keyNameIndex.containsKey(oldName)) {
					keyNameIndex.put(oldName, warn);
				}
			}
		}
	}

	public Set<WarnTypePropI> getWarningTypeList() {
		return getWarningTypeList(true);
	}

	public Set<WarnTypePropI> getVisibleWarningTypeList() {
		return getWarningTypeList(false);
	}

	/**
	 * Flattens the sectioned map into a set that keeps allValueSet's iteration order, dropping
	 * every type in mergedTypes. A type listed under two sections appears once.
	 */
	public Set<WarnTypePropI> getWarningTypeList(final boolean includeHidden) {
		Multimap<WarnSectionI, WarnTypePropI> categorizedList = getCategorizedWarningTypeList(includeHidden);
		Set<WarnTypePropI> uncategorizedList = createLinkedHashSet();
		for (WarnTypePropI prop : categorizedList.allValueSet()) {
			if (mergedTypes.contains(prop)) continue;
			uncategorizedList.add(prop);
		}
		return uncategorizedList;
	}

	/**
	 * The reverse map is built from the full categorized list, hidden types included, on the first
	 * call only. Later calls reuse it, so it reflects the element list as it stood then.
	 */
	public WarnSectionI getSectionForWarningType(final WarnTypePropI warn) {
		if (reverseCategorizedList == null) {
			reverseCategorizedList = Multimap.createReverseMap(getCategorizedWarningTypeList());
		}
		Set<WarnSectionI> set = reverseCategorizedList.getValueSet(warn);
		return getSectionFromSet(set, warn);
	}
	
	/**
	 * Returns the single section, or null when the type sits in none. More than one section is
	 * rejected through requireStrict.
	 */
	private static WarnSectionI getSectionFromSet(final Set<WarnSectionI> set, final WarnTypePropI warn) {
		require(warn != null, "Null warn type for section set " + set.toString());
		requireStrict(set.size() <= 1, "more than one section for warning type " + (warn == null ? "null" : warn.getName()));
		if (set.size() == 1) {
			return set.iterator().next();
		} else {
			return null;
		}
	}

	@Override
	public List<SettingsKey> getKeyList(final boolean includeHidden) {
		if (mergedTypes.isEmpty()) {
			return super.getKeyList(includeHidden);
		}
		List<SettingsKey> res = createArrayList();
		for (SettingsKey key : super.getKeyList(includeHidden)) {
			if (mergedTypes.contains(key)) continue;
			res.add(key);
		}
		return res;
	}

	public Multimap<WarnSectionI, WarnTypePropI> getCategorizedWarningTypeList() {
		return getCategorizedWarningTypeList(true); 
	}

	@Override
	protected List<Property> getPropertyList() {
		// The cache is filled from whatever getSettingsElementList returns on the first call. A
		// call made before fillCurrentSettingsElementList therefore keeps only the built-in
		// properties.
		if (currentPropertyList != null) return currentPropertyList; 
		currentPropertyList = createArrayList();
		for(SettingsElement elem : getSettingsElementList()) {
			if (elem instanceof Property) {
				currentPropertyList.add((Property) elem);
			}
		}
		return currentPropertyList;
	}

	@Override
	protected List<SettingsElement> getSettingsElementList() {
		// Before fillCurrentSettingsElementList has run, the superclass's built-in list is
		// returned directly.
		if (currentSettingsElementList == null) {
			List<SettingsElement> builtin = getBuiltinSettingsElementList();
			return builtin;
		} 
		return currentSettingsElementList;
	}

	protected List<SettingsElement> getBuiltinSettingsElementList() {
		return super.getSettingsElementList();
	}

	/**
	 * May run only once, enforced by checkStrict on the null field. The resulting order is: added
	 * properties first, renamed, then the built-in elements with each warning type replaced by its
	 * merged instance, then each added section followed by its warning types not already present.
	 */
	protected void fillCurrentSettingsElementList(final Map<SilentSection, List<WarnTypeProp>> additionalWarnings, final Set<Property> additionalProperties) {
		require(additionalProperties != null);
		checkStrict(currentSettingsElementList == null);
		List<SettingsElement> builtin = getBuiltinSettingsElementList();
		currentSettingsElementList = createArrayList();
		for(Property prop : additionalProperties) {
			// The name is converted with fieldNameToPropertyName. For example, "a__b_slash_c"
			// becomes "a.b/c" when no user name maps it elsewhere.
			String propertyName = fieldNameToPropertyName(prop.getName());
			prop.setName(propertyName);
			currentSettingsElementList.add(prop);
		}
		Map<String, List<WarnTypeProp>> warnNamesMap = createWarnNamesMap(additionalWarnings, builtin);
		Map<String, WarnTypeProp> mainWarnTypes = mergeAdditionalWarnings(warnNamesMap);
		currentSettingsElementList.addAll(collectBuiltinProperties(builtin, mainWarnTypes));
		addAdditionalWarningsToCurreSettingsList(currentSettingsElementList, additionalWarnings, mainWarnTypes);
	}

	/**
	 * Maps each warning name to every instance carrying it. Built-in types go in first, so the
	 * built-in instance is always the first element and becomes the base of the merge.
	 */
	private Map<String, List<WarnTypeProp>> createWarnNamesMap(final Map<SilentSection, List<WarnTypeProp>> additionalWarnings, final List<SettingsElement> builtin) {
		Map<String, List<WarnTypeProp>> warnNamesMap = createHashMap(); 
		addBuiltinWarningsToWarnNamesMap(warnNamesMap, builtin);
		addAdditionalWarningsToWarnNamesMap(additionalWarnings, warnNamesMap);
		return warnNamesMap;
	}

	/**
	 * Each built-in type gets its own one-element list. Two built-in types with the same name fail
	 * checkStrict.
	 */
	private void addBuiltinWarningsToWarnNamesMap(final Map<String, List<WarnTypeProp>> warnNamesMap, final List<SettingsElement> builtin) {
		for (SettingsElement elem : builtin) {
            if (elem instanceof WarnTypeProp) {
                List<WarnTypeProp> builtinList = createArrayList();
            		builtinList.add((WarnTypeProp) elem);
            		final String name = ((WarnTypeProp) elem).name;
            		List<WarnTypeProp> oldBuiltinList = warnNamesMap.put(name, builtinList);
            		checkStrict(oldBuiltinList == null, "Attempt to add warning '" + name + "'. Internal warning already exist with the same name");
            }
		}
	}

	/**
	 * Added warnings are appended to the list already held for their name. For example, a built-in
	 * "X" and an added "X" in two sections give [builtinX, addX1, addX2]. A name not seen before
	 * starts a new list.
	 */
	private static void addAdditionalWarningsToWarnNamesMap(final Map<SilentSection, List<WarnTypeProp>> additionalWarnings, final Map<String, List<WarnTypeProp>> warnNamesMap) {
		for (Map.Entry<SilentSection, List<WarnTypeProp>> entry : additionalWarnings.entrySet()) {
            for (WarnTypeProp warn : entry.getValue()) {
                List<WarnTypeProp> additionalList;
                if (warnNamesMap.get(warn.name) != null) {
                    additionalList = warnNamesMap.get(warn.name);
                } else {
                    additionalList = CollectionUtils.<WarnTypeProp> createArrayList();
                }
                additionalList.add(warn);
                warnNamesMap.put(warn.name, additionalList);
            }
		}
	}

	// Points the field that held the first warning type at the merged instance.
	private void setUpFinalFieldIfNeeded(final WarnTypeProp firstWarnType, final WarnTypeProp mainWarnType, final Map<String, Field> name2field) {
		// Nothing happens when merge returned the first instance itself, or when no field is known
		// under that name. setAccessible lets the write reach private and final instance fields.
		// An IllegalAccessException is rethrown unchecked.
		if (firstWarnType != mainWarnType) {
			Field field = name2field.get(firstWarnType.name);
			if (field != null) {
				try {
					field.setAccessible(true);
					field.set(this, mainWarnType);
					field.setAccessible(false);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Keeps the built-in order and swaps each warning type for its merged instance. Every built-in
	 * name is a key of mainWarnTypes, so a replacement exists. Any element that is not a warning
	 * type, SilentSection or OptionSettingsKey raises IllegalStateException.
	 */
	private static List<SettingsElement> collectBuiltinProperties(final List<SettingsElement> builtin, final Map<String, WarnTypeProp> mainWarnTypes) {
		List<SettingsElement> currentSettingsElementList = createArrayList();
		for (SettingsElement elem : builtin) {
            if (elem instanceof WarnTypeProp) {
                WarnTypeProp mainWarnType = mainWarnTypes.get(((WarnTypeProp) elem).name);
                currentSettingsElementList.add(mainWarnType);
            } else if (elem instanceof SilentSection) {
                currentSettingsElementList.add(elem);
            } else if (elem instanceof OptionSettingsKey) {
                currentSettingsElementList.add(elem);
            } else {
                throw new IllegalStateException();
            }
		}
		return currentSettingsElementList;
	}

	/**
	 * For each name, the first instance is merged with all later ones, and the result takes the
	 * first one's name. Each list has at least one element, since it was created holding one, so
	 * check(it.hasNext()) holds. name2field lets a field that referenced the first instance be
	 * pointed at the merged one.
	 */
	private Map<String, WarnTypeProp> mergeAdditionalWarnings(final Map<String, List<WarnTypeProp>> warnNamesMap) {
		Map<String, WarnTypeProp> mainWarnTypes = createHashMap();
		
		Map<String, Field> name2field = collectFields();
		
		for (String warnName : warnNamesMap.keySet()) {
            Iterator<WarnTypeProp> it = warnNamesMap.get(warnName).iterator();
            check(it.hasNext());
            WarnTypeProp firstWarnType = it.next();
            List<WarnTypeProp> warns = createArrayList();
            while (it.hasNext()) {
                warns.add(it.next());
            }
		
            WarnTypeProp mainWarnType = WarnTypeProp.merge(firstWarnType, warns);
            mainWarnType.setName(firstWarnType.name);
		
            setUpFinalFieldIfNeeded(firstWarnType, mainWarnType, name2field);
	
            mainWarnTypes.put(firstWarnType.name, mainWarnType);
		}
		return mainWarnTypes;
	}

	/**
	 * Appends each added section, then its warning types as merged instances. The contains test
	 * skips instances already placed by the built-in part or by an earlier section. A name shared
	 * by two added sections therefore appears only under the first.
	 */
	private static void addAdditionalWarningsToCurreSettingsList(final List<SettingsElement> currentSettingsElementList, final Map<SilentSection, List<WarnTypeProp>> additionalWarnings, final Map<String, WarnTypeProp> mainWarnTypes) {
		for (SilentSection section : additionalWarnings.keySet()) {
            currentSettingsElementList.add(section);
            for (WarnTypeProp warn : additionalWarnings.get(section)) {
                WarnTypeProp mainWarnType = mainWarnTypes.get(warn.name);
                if (mainWarnType == null) {
                	SvLog.major.println("WARN " + warn.name + " is NULL!");
                }
                if (!currentSettingsElementList.contains(mainWarnType)) { // some of additional warnings may have been merged with builtin ones. 
                    currentSettingsElementList.add(mainWarnType);
                }
            }
		}
	}

	/**
	 * Walks the elements in order, and each section element becomes the current section for the
	 * warning types after it. Hidden types are skipped before the section check, so a hidden
	 * uncategorized type does not fail checkStrict. A duplicate section is only noticed, and
	 * logged, if its earlier occurrence already collected a type. Its later types join the same
	 * key.
	 */
	private Multimap<WarnSectionI, WarnTypePropI> getCategorizedWarningTypeList(final boolean includeHidden) {
		Multimap<WarnSectionI, WarnTypePropI> targetList = Multimap.createInstance();
		WarnSectionI currentSection = null;
		for (SettingsElement elem : getSettingsElementList()) {
			if (elem instanceof WarnSectionI) {
				currentSection = (WarnSectionI) elem;
				boolean alreadyThere = !targetList.getValueSet(currentSection).isEmpty();
				if (alreadyThere) {
					SvLog.minor.println("Duplicate section: " + currentSection);
				}
			} else if (elem instanceof WarnTypePropI) {
				WarnTypePropI warnProp = (WarnTypePropI) elem;
				if (!includeHidden && warnProp.isHidden()) {
					continue;
				} 
				checkStrict(currentSection != null, "Warning type is not categorized in any section: " + warnProp);
				targetList.put(currentSection, warnProp);
			}
		}
		return targetList;
	}

	/**
	 * Matches toString ignoring case and returns the first match, or null when none matches. A
	 * constant printing as "Abc" matches "abc" or "ABC".
	 */
	private static <T extends Enum<T>> T getEnumElemIgnoreCase(T[] enList, String valName) {
		for (T val : enList) {
			if (val.toString().equalsIgnoreCase(valName)) {
				return val;
			}
		}
		return null;
	}

	public static Severity getSeverity(String sevName) {
		return getEnumElemIgnoreCase(Severity.values(), sevName);
	}

	public static Reliability getReliability(String relName) {
		return getEnumElemIgnoreCase(Reliability.values(), relName);
	}

	public static Language getLanguage(String langName) {
		return getEnumElemIgnoreCase(Language.values(), langName);
	}

	public static WarnSituationType getSituation(String sitName) {
		return getEnumElemIgnoreCase(WarnSituationType.values(), sitName);
	}

	public static DetectionTool getTool(String toolName) {
		return getEnumElemIgnoreCase(DetectionTool.values(), toolName);
	}

	/**
	 * Streams the warning types in element-list order and drops sections and options. Hidden types
	 * are dropped unless includeHidden is set. Unlike getWarningTypeList, merged types are not
	 * removed here.
	 */
	private Stream<WarnTypePropI> getWarningStream(final boolean includeHidden) {
		Predicate<WarnTypePropI> hiddenFilter = includeHidden ? el -> true : Predicate.not(WarnTypePropI::isHidden);
		return getSettingsElementList().stream()
				.filter(WarnTypePropI.class::isInstance)
				.map(WarnTypePropI.class::cast)
				.filter(hiddenFilter);
	}

	/**
	 * A type is put under every language it supports, so it can appear under several.
	 */
	public Multimap<Language, WarnTypePropI> getWarningTypeListCategorizedByLanguage(final boolean includeHidden) {
		Multimap<Language, WarnTypePropI> targetList = Multimap.createInstance();
		getWarningStream(includeHidden).forEach(prop -> {
			for (Language lang: Language.values()) {
				if (prop.supportedByLanguage(lang)) {
					targetList.put(lang, prop);
				}
			}
		});
		return targetList;
	}

	/**
	 * A type is put under its own severity and under each severity carried by any of its
	 * per-language properties.
	 */
	public Multimap<Severity, WarnTypePropI> getWarningTypeListCategorizedBySeverity(final boolean includeHidden) {
		Multimap<Severity, WarnTypePropI> targetList = Multimap.createInstance();
		getWarningStream(includeHidden).forEach(prop -> {
			for (Severity sev: Severity.values()) {
				if (prop.getSeverity() == sev) {
					targetList.put(sev, prop);
				}
				for (LangProp langProp : prop.getLangProps()) {
					if (langProp.getSeverity() == sev) {
						targetList.put(sev, prop);
					}
				}
			}
		});
		return targetList;
	}
	
	/**
	 * Follows the same rule as by-severity: the type's own reliability plus every per-language
	 * reliability.
	 */
	public Multimap<Reliability, WarnTypePropI> getWarningTypeListCategorizedByReliability(final boolean includeHidden) {
		Multimap<Reliability, WarnTypePropI> targetList = Multimap.createInstance();
		getWarningStream(includeHidden).forEach(prop -> {
			for (Reliability rel : Reliability.values()) {
				if (prop.getReliability() == rel) {
					targetList.put(rel, prop);
				}
				for (LangProp langProp : prop.getLangProps()) {
					if (langProp.getReliability() == rel) {
						targetList.put(rel, prop);
					}
				}
			}
		});
		return targetList;
	}

	/**
	 * Equality with one situation value places each type under at most one situation.
	 */
	public Multimap<WarnSituationType, WarnTypePropI> getWarningTypeListCategorizedBySituation(final boolean includeHidden) {
		Multimap<WarnSituationType, WarnTypePropI> targetList = Multimap.createInstance();
		getWarningStream(includeHidden).forEach(prop -> {
			for (WarnSituationType sit : WarnSituationType.values()) {
				if (prop.getSituation() == sit) {
					targetList.put(sit, prop);
				}
			}
		});
		return targetList;
	}

	/**
	 * A type is put under every detection tool it supports.
	 */
	public Multimap<DetectionTool, WarnTypePropI> getWarningTypeListCategorizedByTool(final boolean includeHidden) {
		Multimap<DetectionTool, WarnTypePropI> targetList = Multimap.createInstance();
		getWarningStream(includeHidden).forEach(prop -> {
			for (DetectionTool tool : DetectionTool.values()) {
				if (prop.supportedByDetectionTool(tool)) {
					targetList.put(tool, prop);
				}
			}
		});

		return targetList;
	}
			
	/**
	 * Only types with an autofix appear, each mapped to its autofix property. hasAutofix is
	 * checked first, so get on the Optional follows it.
	 */
	public Map<WarnTypePropI, BoolPropI> getWarningTypeListWithAutofix(final boolean includeHidden) {
		Map<WarnTypePropI, BoolPropI> map = getWarningStream(includeHidden)
				.filter(WarnTypePropI::hasAutofix)
				.collect(toMap(identity(), prop -> prop.getAutofixProp().get()));
		return map;
	}

	/**
	 * Gathers the types of every section whose group name equals groupName exactly, matching case.
	 * The result is empty when no section matches.
	 */
	public Set<WarnTypePropI> getWarningsByGorupName(final String groupName, final boolean includeHidden) {
		Multimap<WarnSectionI, WarnTypePropI> section2warn = getCategorizedWarningTypeList(includeHidden);
		Multimap<WarnSectionI, WarnTypePropI> filteredMap = filterByGroup(section2warn, groupName);
		return filteredMap.allValueSet();
	}

	private Multimap<WarnSectionI, WarnTypePropI> filterByGroup(final Multimap<WarnSectionI, WarnTypePropI> map, final String groupName) {
		Multimap<WarnSectionI, WarnTypePropI> resMap = Multimap.createInstance();
		for (WarnSectionI sec : map.keySet()) {
			if (sec.getGroupName().equals(groupName)) {
				resMap.putAll(sec, map.getValueSet(sec));
			}
		}
		return resMap;
	}

	/**
	 * An empty set is returned when the wildcard cannot be converted. matches requires the whole
	 * name to fit the pattern, not just a part.
	 */
	public Set<WarnTypePropI> getWarningsByWildcard(final String wildcard, final boolean includeHidden) {
		Optional<Pattern> pattern = convertWildcardToRegexp(wildcard);
		if(pattern.isEmpty()) return Collections.emptySet();
		Pattern regexp = pattern.get();
		return getWarningStream(includeHidden)
				.filter(prop -> regexp.matcher(prop.getName()).matches())
				.collect(toSet());
	}

	public boolean isEnabled(String warnType) {
		Language lang = null;
		return isEnabled(lang, warnType);
	}

	/**
	 * An unknown name falls back to its prefix before the last dot, recursively. For example,
	 * "A.B.C" is tried as "A.B", then "A". An unknown name with no dot fails requireStrict. A null
	 * lang reads the type's general value, otherwise its per-language value. Only Enabled counts
	 * as on.
	 */
	public boolean isEnabled(Language lang, String warnType) {
		WarnTypePropI prop = getWarningProperty(warnType);
		if (prop == null) {
			final int index = warnType.lastIndexOf(".");
			requireStrict(index != -1, "Unknown warning type: '" + warnType + "'.");
			String mainType = warnType.substring(0, index);
			return isEnabled(lang, mainType);
		} else {
			if (lang == null) {
				if (prop.getVal() == WarnVisibilityType.Enabled) {
					return true;
				} else {
					return false;
				}
			} else {
				if (prop.getVal(lang) == WarnVisibilityType.Enabled) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * The string must parse to a Language; an unknown one is rejected through requireStrict.
	 */
	public boolean isEnabled(String langStr, String warnType) {
		Language lang = Language.fromString(langStr);
		requireStrict(lang != null, "Unknown language '" + langStr + "'");
		return isEnabled(lang, warnType);
	}

	/**
	 * Uses the same last-dot fallback as isEnabled, but returns false instead of failing when no
	 * prefix is left.
	 */
	public boolean isKnownWarnType(String warnType) {
		WarnTypePropI prop = getWarningProperty(warnType);
		if (prop == null) {
			final int index = warnType.lastIndexOf(".");
			if (index != -1) {
				String mainType = warnType.substring(0, index);
				return isKnownWarnType(mainType);
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns null both for an unknown name and for a key that is not a warning type.
	 */
	public WarnTypePropI getWarningProperty(String warnType) {
		SettingsKey key = getKeyByName(warnType);
		if (key == null) {
			return null;
		} else if (key instanceof WarnTypePropI) {
			return (WarnTypePropI) key;
		} else {
			return null;
		}
	}

	public static String SLASH_ITSELF = "/";
	/**
	 * Stands for "/" inside field names; fieldNameToPropertyName turns it back.
	 */
	public static String SLASH_KEYWORD = "_slash_";

	private static String AUTOFIX_KEYWORD = "AUTOFIX";
	
	/**
	 * Upper-case form of the slash keyword, using the root locale so the result does not depend on
	 * the default locale.
	 */
	public static String SLASH_CAPITAL_KEYWORD = SLASH_KEYWORD.toUpperCase(Locale.ROOT);
	
	/**
	 * For example, "X" gives "X_slash_AUTOFIX", which fieldNameToPropertyName turns into
	 * "X/AUTOFIX".
	 */
	public static String createAutofixPropName(String warnName) {
		return warnName + SLASH_KEYWORD + AUTOFIX_KEYWORD;
	}

	@Override
	public String fieldNameToPropertyName(final String fieldName) {
		String newName = fieldName.replaceAll("__", ".").replaceAll(SLASH_KEYWORD, SLASH_ITSELF);
		
		Set<String> names = userName2names.getValueSet(newName);
		if (names.isEmpty()) {
			return newName;
		} else if (names.size() == 1) {
			return CollectionUtils.getSoleCollectionElement(names);
		} else {
			return newName;
		}
	}

	public boolean setValue(SettingsKey key, String val) {
		return setValue(null, key, val);
	}

	/**
	 * The key must be a warning type. The value is applied first to every original name sharing
	 * the key's user name, then to the key itself. It returns false at the first load that fails.
	 */
	public boolean setValue(Language lang, SettingsKey key, String val) {
		require(key instanceof WarnTypePropI);
		WarnTypePropI keyProp = (WarnTypePropI) key;
		String userName = keyProp.getUserName();
		Set<String> names = userName2names.getValueSet(userName);
		for (String origName : names) {
			WarnTypePropI prop = getWarningProperty(origName);
			if (!setValImpl(lang, prop, val)) {
				return false;
			}
		}
		return setValImpl(lang, keyProp, val);
	}

	private boolean setValImpl(final Language lang, final WarnTypePropI warnProp, final String val) {
		// With a language, a type that does not list it rejects the value and returns false
		// without loading it.
		if (lang != null) {
			EnumSet<Language> langs = warnProp.getLangs();
			if (!langs.contains(lang)) return false;
			return warnProp.loadVal(lang, val); 
		}
		return warnProp.loadVal(val);
	}

	/**
	 * Removes "ALL" and loads its value into every property. Warning types receive the raw value.
	 * Other properties receive the parsed value, with "Hidden" in any case turned into Disabled.
	 * It runs first in applyFromProperties, so per-language and remaining keys are handled after
	 * it.
	 */
	private void handleValueALL(Properties props) {
		final String allName = "ALL";
		final String allVal = props.getProperty(allName);
		if (allVal != null) {
			props.remove(allName);
			for (Property pr : getPropertyList()) {
				String value = allVal;
				if (!(pr instanceof WarnTypePropI)) {
					String parsed = pr.parsePropertyFromString(allVal);
					value = changeHiddenToFalse(parsed);
				}
				pr.loadPropertyFromString(value);
			}
		}
	}
	
	/**
	 * compareToIgnoreCase returning 0 means equal ignoring case.
	 */
	private static String changeHiddenToFalse(final String value) {
		if (value.compareToIgnoreCase(WarnVisibilityType.Hidden.toString()) == 0) {
			return WarnVisibilityType.Disabled.toString();
		} else {
			return value;
		}
	}

	/**
	 * Builds the autofix property name as createAutofixPropName does, then converts it. Returns
	 * false when the key is missing or is not a boolean property.
	 */
	public boolean isAutofixEnabledForWarn(final String warnName) {
		String fieldName = createAutofixPropName(warnName);
		String propName = fieldNameToPropertyName(fieldName);
		SettingsKey warn = getKeyByName(propName);
		if (warn instanceof BoolPropI) {
			return ((BoolPropI) warn).isOn();
		}
		return false;
	}

	/**
	 * Hidden types are included. A type needs its autofix enabled and must support the given tool.
	 */
	public Set<WarnTypePropI> getWarningsWithEnabledAutofix(final DetectionTool tool) {
		Set<WarnTypePropI> set = getWarningStream(true)
				.filter(e -> e.isAutofixEnabled() && e.supportedByDetectionTool(tool))
				.collect(toSet());
		return set;
	}

	/**
	 * A key equal to a language constant's exact name is removed. Its value is then loaded into
	 * every warning type that lists that language.
	 */
	private void handleLangValues(Properties props) {
		for (Language lang : Language.values()) {
			String langVal = props.getProperty(lang.name());
			if (langVal != null) {
				props.remove(lang.name());
				resetAllPropertiesForLang(lang, langVal);
			}
		}
	}

	private void resetAllPropertiesForLang(final Language lang, final String langVal) {
		// Only WarnTypeProp instances are reset; other warning-type implementations are left as
		// they are.
		for (Property pr : getPropertyList()) { 
			if (pr instanceof WarnTypeProp) {
				WarnTypeProp warnProp = (WarnTypeProp) pr;
				if (warnProp.getLangs().contains(lang)) {
					warnProp.loadPropertyFromString(lang, langVal);
				}
			}
		} 
	}

	@Override
	public void applyFromProperties(Properties props, String inputName, Set<String> propKeySetOrig) throws IOException {
		handleValueALL(props);
		handleLangValues(props);
		super.applyFromProperties(props, inputName, propKeySetOrig);
		handleMergedTypes();
	}

	/**
	 * Iterates over non-merged types only, since getWarningTypeList drops merged ones. Each type
	 * gets its user name from the table. Both the plain name and each language-prefixed name are
	 * recorded under the matching user name before merging is resolved.
	 */
	public void renameTypes(final WarningTypeNameTable table) {
		for (WarnTypePropI type : getWarningTypeList()) {
			String name = type.getName();
			String userName = table.getUserName(name);
			type.setUserName(userName);
			updateUserName2names(name, type.getUserName());
			for (Language lang : type.getLangs()) {
				String langName = formLangPropName(lang, name);
				String langUserName = formLangPropName(lang, userName);
				updateUserName2names(langName, langUserName);
			}
		}
		handleMergedTypes();
	}

	/**
	 * The multimap accumulates, so two names given the same user name both end up under it. A
	 * rename is logged only when the names differ.
	 */
	private void updateUserName2names(final String name, final String userName) {
		if (!name.equals(userName) ) {
			SvLog.minor.println("Renaming warning type '" + name + "' to '" + userName + "'.");
		}
		userName2names.put(userName, name);
	}

	/**
	 * Joins the language's string form and the checker name with a dot.
	 */
	public static String formLangPropName(final Language lang, final String checkerName) {
		return lang + "." + checkerName;
	}

	/**
	 * For each user name with more than one original name, every name that differs from the user
	 * name takes the value of the type named by the user name. That type is then marked merged.
	 * For example, names {"A","B"} under user name "A": "B" copies A's value and is hidden from
	 * listings.
	 */
	private void handleMergedTypes() {
		for (String userName : userName2names.keySet()) {
			Set<String> names = userName2names.getValueSet(userName);
			if (names.size() > 1) {
				for (String name : names) {
					if (!userName.equals(name)) {
						WarnTypePropI mainType = getWarningProperty(userName);
						WarnTypePropI mergedType = getWarningProperty(name);
						mergedType.setVal(mainType.getVal());
						mergedTypes.add(mergedType);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as any non-merged type using the tool is enabled for some language.
	 */
	public boolean isToolEnabled(DetectionTool tool) {
		for (WarnTypePropI type : getWarningTypeList()) {
			if (type.getDetectionTools().contains(tool)) {
				if (type.isEnabledForAnyLang()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true as soon as any non-merged type supporting the language is enabled for it.
	 */
	public boolean isLangEnabled(Language lang) {
		for (WarnTypePropI type : getWarningTypeList()) {
			if (type.isSupportedForLang(lang)) {
				if (type.isEnabledForLang(lang)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected String getToolName() {
		return "svace warning";
	}

	
	/**
	 * Sets only the general value, and only on non-merged types.
	 */
	public void disableAll() {
		for (WarnTypePropI type : getWarningTypeList()) {
			type.setVal(WarnVisibilityType.Disabled);
		}
	}

	/**
	 * Built lazily by getSectionForWarningType and reused afterwards.
	 */
	private Multimap<WarnTypePropI, WarnSectionI> reverseCategorizedList = null;

	/**
	 * Cache filled by the first getPropertyList call.
	 */
	private List<Property> currentPropertyList = null;
	
	/**
	 * Null until fillCurrentSettingsElementList; from then on it replaces the built-in list.
	 */
	private List<SettingsElement> currentSettingsElementList = null;
	
	/**
	 * Maps a user name to the original names renamed to it. renameTypes fills it; name conversion,
	 * setValue and handleMergedTypes read it.
	 */
	private final Multimap<String, String> userName2names = Multimap.createInstance();
	
	/**
	 * Types whose user name belongs to another type; getWarningTypeList and getKeyList leave them
	 * out.
	 */
	private final Set<WarnTypePropI> mergedTypes = createHashSet();

}
