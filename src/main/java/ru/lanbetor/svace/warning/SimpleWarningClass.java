/*
 * Warning class identified by its name string, with statistic, test and external flags worked out
 * once at construction. A static set lists the statistic warning names and is filled from
 * suppression settings when the class loads. The constructor checks each name against that set and
 * against its ".STAT" spelling. Equality and hashing use the name alone.
 */
package ru.lanbetor.svace.warning;

import java.util.Set;

import ru.lanbetor.svace.exception.SvaceRuntimeException;
import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnSituationType;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.debug.DebugSerializable;

public class SimpleWarningClass implements WarningClass, DebugSerializable {
	private static final long serialVersionUID = 4409753081788042627L;
	
	/**
	 * Filled in the static block from CommonStaticScope when the class is first loaded, so
	 * suppression settings must be available before any warning class is created.
	 */
	private final static Set<String> statWarnNames = CollectionUtils.createHashSet();
	static {
		SuppressionSettings warnings = CommonStaticScope.getSuppressionSettings();
		statWarnNames.add(warnings.NO_LOCK__STAT.getName());
		statWarnNames.add(warnings.NO_LOCK__STAT__EX.getName());
		statWarnNames.add(warnings.DEREF_OF_NULL__RET__STAT.getName());
		statWarnNames.add(warnings.NO_BASE_CALL__STAT.getName());
		statWarnNames.add(warnings.UNCHECKED_FUNC_RES__STAT.getName());
		statWarnNames.add("RETURN_VALUE_NO_CHECK.STAT");
		statWarnNames.add(warnings.DANGLING_POINTER__STAT.getName());
	}
	
	private final String name;
	private final String userName;
	private final boolean isStatistic;
	private final boolean isTestWarning;
	
	public SimpleWarningClass(String name) {
		this(name, null);
	}
	
	public SimpleWarningClass(WarnTypePropI warnProp) {
		this(warnProp.toString(), warnProp);
	}
	
	/**
	 * When no property is given, userName falls back to name and isTestWarning is false.
	 */
	private SimpleWarningClass(String name, WarnTypePropI warnProp)
	{
		this.name = name;
        this.isStatistic = isStatistic(name);
        this.userName = (warnProp != null) ? warnProp.getUserName() : name;
        this.isTestWarning = (warnProp != null) && warnProp.getSituation().equals(WarnSituationType.TestingMessage);
	}
	
	/**
	 * Membership in the set decides the result; the suffix check only reports disagreement. For
	 * "FOO.STAT" not in the set, isStatWarning is false and hasStatLikeName is true. The mismatch
	 * is then thrown under the debugger or logged otherwise, and false is returned.
	 */
	private boolean isStatistic(String name) {
		boolean isStatWarning = isStatWarning(name);
		// Report names whose ".STAT" suffix disagrees with the known statistic warnings
		boolean hasStatLikeName = name.endsWith(".STAT") || name.contains(".STAT.");
		if(isStatWarning ^ hasStatLikeName) {
			String msg = "Unexpected warning class name " + name + " (isStatWarning = " + isStatWarning + ", hasStatLikeName = " + hasStatLikeName + ")";
			if(CommonStaticScope.getSettings().UNDER_DEBUGGER.isOn())
				throw new SvaceRuntimeException(msg);
			else
				SvLog.error.println(msg);
		}
		
		return isStatWarning;
	}

    /**
     * Removes every ".TEST" occurrence before the second lookup, so
     * "RETURN_VALUE_NO_CHECK.STAT.TEST" becomes "RETURN_VALUE_NO_CHECK.STAT" and counts as a
     * statistic.
     */
    public static boolean isStatWarning(String name) {
		if(statWarnNames.contains(name))
			return true;
        String origName = name.replace(".TEST", "");
        return statWarnNames.contains(origName);
    }
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
    public String getUserName() {
		return userName;
	}

    @Override
    public boolean isTestWarning() {
        return isTestWarning;
    }

    @Override
    public boolean isTestStatusWarning() {
        return false;
    }

    @Override
    public boolean isDebugWarning() {
        return false;
    }

    @Override
	public boolean isStatistic() {
		return isStatistic;
	}
	
	@Override
	public boolean isExternal() {
		return false;
	}

	/**
	 * Compares names only and accepts any subclass. An ExternalWarningClass and a
	 * GenericWarningClass with the same name are therefore equal, even though isExternal differs.
	 */
	@Override
	public boolean equals(Object o) {
        if ( this == o ) return true;
        if ( !( o instanceof SimpleWarningClass ) ) return false;

        final SimpleWarningClass that = ( SimpleWarningClass ) o;

		return name.equals(that.name);
    }
	
	@Override
	public int hashCode() {
        return name.hashCode();
    }
	
	@Override
	public String toString() {
		return getName();
	}
}
