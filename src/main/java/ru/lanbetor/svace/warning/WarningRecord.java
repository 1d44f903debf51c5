/*
 * Holds one analyzer warning: its class, message, role/location pairs with the primary pair first,
 * status, comment, attributes and suppression state. Records are built either from analysis
 * results through the create factories or from a serialized Warning. convertToWarning turns a
 * record back into a Warning with one trace entry per location pair. The status and comment
 * setters also copy their values into the attribute map that is exported with the warning.
 * Suppression can replace the reported class and recompute the autofix data from the settings of
 * the new class.
 */
package ru.lanbetor.svace.warning;

import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import ru.lanbetor.svace.location.AbstractSourceLocation;
import ru.lanbetor.svace.location.SourceLocation;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;
import ru.lanbetor.svace.serialization.SvResUtils;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.trace.IAttributeTrace;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.CommonStaticScope;
import ru.lanbetor.svace.util.ShorthandUtils;
import ru.lanbetor.svace.util.StringParseUtils;
import ru.lanbetor.svace.util.Utils;
import ru.lanbetor.svace.util.debug.DebugSerializable;
import ru.lanbetor.svace.warning.warnprinters.WarnPrinterFactory;

public class WarningRecord implements Comparable<WarningRecord>, DebugSerializable {
	private static final long serialVersionUID = 1639653291866666413L;
	public static final String NO_FUNCTION_FUNCNAME = "--";
	public static final String NO_MODULE_NAME = "-";

	/**
	 * Warning id; -1 while no id is assigned.
	 */
	private long id = -1;

	/**
	 * Group id.
	 */
	private long gid = -1;
	private final String functionName;
	private final String moduleName;
	/**
	 * The list of locations of the warning and primary location is first
	 */
	private final List<RoleLocationPair> locations;
	private final WarningClass warningClass;
	/**
	 * Set only by suppress; when non-null it replaces warningClass in getWarningClass and
	 * getDescription, but convertToWarning, toString and the suppression statistics still use the
	 * original class.
	 */
	private WarningClass suppressedWarningClass = null;
	/**
	 * A non-null message paired with a null replacement class means the warning was suppressed
	 * without being renamed.
	 */
	private String suppressMsg = null;
	private final WarningTags tags;
	private final String msg;
	private final String msgTemplateId;
	private final String tool;
	private final String lang;
    private final String details;
    /**
     * The create factories set this to true by default, while the constructor that reads a
     * serialized Warning leaves it false.
     */
    private boolean isNewIssue;
    private double zRate = 0.0;
    /**
     * Null means no autofix is available; canBeAutomaticallyFixed only tests this field.
     */
    private AutofixInfo autofixInfo = null;
	/** Rate that specifies the credibility of the warning, not the severity of it.*/
	private double credibility = 0.0;
	/**
	 * A single digest shared by every record and thread, so each use is synchronized on it; it
	 * hashes the message into the default details.
	 */
	private static final MessageDigest digest = SvaceHash.createDigest();
    private EvalWarningStatus evalWarningStatus;

	private String userComment;

	public double getZRate() {
		return zRate;
	}

	public void setZRate(double zRate) {
		this.zRate = zRate;
	}

	public void setCredibility(double credibility) {
		this.credibility = credibility;
	}

	public double getCredibility() {
		return this.credibility;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public WarningTags getTags() {
		return tags;
	}

	public boolean hasNoModule() {
		// The constructor that reads a serialized Warning always sets this marker, so such records
		// always report no module.
		return moduleName.equals(NO_MODULE_NAME);
	}

	public String getMsgTemplateId() {
		return msgTemplateId;
	}

	public String getTool() {
		return tool;
	}

	public String getLang() {
		return lang;
	}
	
	
	/**
	 * Attributes that are passed to the converted warning. Keys starting with "." are reserved
	 * for built-in attributes.
	 */
	private final Map<String, String> userAttributes = new TreeMap<String, String>();
	/**
	 * Taken from the first location pair, or rebuilt from the file, line and first trace location
	 * when the record is read from a Warning.
	 */
	private final SourceLocation primLoc;
	/**
	 * Optional source text; getSourceLine returns an empty Optional until setSourceLine is called.
	 */
	private String srcLine = null;
    private boolean isEmittedForMacro = false;
    /**
     * Bit in the exported flags word that records macro emission; e.g. flags 3 has this bit set,
     * so reading it calls setEmittedForMacro.
     */
    private static final int MACRO_FLAG = 1;

    /**
     * Builds a new record whose class comes from the given property, with Default status and
     * isNewIssue set to true. The id, attributes, comment and suppression state are not carried
     * over. The same locations list object is shared, so addLocations on either record changes
     * both.
     */
    public WarningRecord createFromThis(WarnTypePropI warnProp) {

        WarningRecord rec = create(new SimpleWarningClass(warnProp), tags, functionName, moduleName, msg, msgTemplateId, tool, lang,
        						   details, EvalWarningStatus.Default, this.locations);

        return rec;
    }
	
    /**
     * Same as the longer factory but with empty details, which makes the constructor derive the
     * details from a hash of the message.
     */
    public static WarningRecord create(WarningClass warningClass, WarningTags tags, String msg, 
                                       String msgTemplateId, String tool, String lang, 
                                       EvalWarningStatus warningUserType, List<RoleLocationPair> origins, String functionName, String moduleName) {

        return create(warningClass, tags, functionName, moduleName,msg, 
        					msgTemplateId, tool, lang, "", warningUserType, origins);

    }
    
	/**
	 * Passes isNewIssue as true.
	 */
	public static WarningRecord create(WarningClass warningClass, WarningTags tags, String functionName, String moduleName,
					String msg, String msgTemplateId, String tool, String lang, String details,
			        EvalWarningStatus warningUserType, List<RoleLocationPair> origins) {

        return create(warningClass, tags, functionName, moduleName, msg, msgTemplateId, tool, lang, details, warningUserType, origins, true);

    }

	public static WarningRecord create(
		WarningClass warningClass,
		WarningTags tags,
		String functionName,
		String moduleName,
		String msg,
		String msgTemplateId,
		String tool,
		String lang,
		String details,
		EvalWarningStatus warningUserType,
		List<RoleLocationPair> origins,
		boolean isNewIssue)
	{
		return new WarningRecord(warningClass, tags, functionName, moduleName, msg, msgTemplateId, tool, lang, details, warningUserType, origins, isNewIssue);
	}

    /**
     * Returns null unless a property exists and reports an autofix; the autofix is anchored at
     * primLoc, so primLoc must already be set when this runs.
     */
    private AutofixInfo createAutofixInfo (WarnTypePropI warnProp) {

        AutofixInfo info = null;

        if (warnProp != null && warnProp.hasAutofix()) {
            info = new AutofixInfo(primLoc);
        }
        return info;
    }
    
    public WarningRecord(Warning warn) {
        id = warn.getId();

        // The column and spec flag come from the first location of the first trace, while the file
        // and line come from the Warning itself.
        LocInfo actualPrimLoc = warn.getTraces().get(0).getLocations().get(0);

        this.primLoc = AbstractSourceLocation.createFor(warn.getFile(), 
        							warn.getLine(), actualPrimLoc.getCol(), actualPrimLoc.isSpec());

        locations = CollectionUtils.createArrayList();
        for (RoleTraceInfo trace : warn.getTraces()) {
        	locations.add(SvResUtils.createRoleLocationPair(trace));
        }
        warningClass = GenericWarningClass.fromString(warn.getWarnClass());

        tags = WarningTags.fromString(warn.getTags());
        
        WarnTypePropI warnProp = null;
        
        autofixInfo = createAutofixInfo(warnProp);

        // These setters also write the status and comment into userAttributes, and the later
        // setAttributes call overwrites them when the Warning carries the same keys.
        setEvalWarningStatus(EvalWarningStatus.fromString(warn.getStatus()));
        setUserComment(warn.getComment());
        
        msg = warn.getMsg();
        msgTemplateId = warn.getMessageTemplateId();
        tool = warn.getTool();
        lang = warn.getLang();
        zRate = warn.getZRate();
        details = warn.getDetails();
        functionName = warn.getFunction();
        moduleName = NO_MODULE_NAME;
        // Only the macro bit of the flags is decoded here.
        int flags = warn.getFlags();
        if ((flags & MACRO_FLAG) != 0) setEmittedForMacro();

		if(warn.getUserAttributes() != null) setAttributes(warn.getUserAttributes());
    }
    
    protected WarningRecord(WarningClass warningClass, WarningTags tags, String functionName, String moduleName,
            String msg, String msgTemplateId, String tool, String lang, String details, EvalWarningStatus warningUserType, List<RoleLocationPair> origins, 
            boolean isNewIssue) {
        // At least one location pair is required because the first pair becomes the primary
        // location.
        ShorthandUtils.require(!origins.isEmpty());
        // The list is stored as given, not copied, so later addLocations calls also change the
        // caller's list.
        this.locations = origins;
        this.functionName = functionName;
        this.moduleName = moduleName;
        this.primLoc = origins.get(0).getLocation();
        this.warningClass = warningClass;

        // Settings are looked up by the internal class name to decide whether an autofix is
        // available.
        WarnTypePropI warnProp = CommonStaticScope.getSuppressionSettings().getWarningProperty(warningClass.getName());

        autofixInfo = createAutofixInfo(warnProp);
        setEvalWarningStatus(warningUserType);
        setUserComment("");
        this.msg = msg;
        this.msgTemplateId = msgTemplateId;
        this.tool = tool;
        this.lang = lang;
        this.tags = tags;
        
        // A null or empty details string is replaced by the hash of the message's UTF-8 bytes.
        if (details == null || details.isEmpty()) {
        	byte[] hash;
 
            // MessageDigest keeps internal state and this instance is static, so concurrent
            // constructions must not hash at the same time; the digest call also resets the
            // instance for the next use.
            synchronized(digest) {
                hash = digest.digest(Utils.toUTF8(msg));
            }
        	
        	details = SvaceHash.bytesToString(hash, 0);
        }
        this.details = details;
        this.isNewIssue = isNewIssue;
     }

    private String getLangStr() {
        return lang;
    }

    public boolean isEmittedForMacro() {
        return isEmittedForMacro;
    }

    public void setEmittedForMacro() {
        this.isEmittedForMacro = true;
    }

    /**
     * Packs boolean markers into the int flag word that the Warning constructor reads back;
     * MACRO_FLAG is the only marker packed.
     */
    private int getFlags() {
        int res = 0;
        if (isEmittedForMacro())
            res = res | MACRO_FLAG;
        return res;
    }

    public Warning convertToWarning(boolean allowUnicode) {
        // Without Unicode the message is passed through escapeChars before export.
        String message = allowUnicode ? msg : StringParseUtils.escapeChars(msg);
        // The exported class is the original one, not a suppression replacement, and the file and
        // line come from the primary location.
        final Warning res = new Warning(id, warningClass.getUserName(), tags.toStringRepr(),
                msgTemplateId, tool, getLangStr(),
                primLoc.getSourceLine(), primLoc.getSourceFile(), functionName, message, evalWarningStatus.toString(), details, getFlags(), userComment);
        List<RoleTraceInfo> traces = convertTraces(allowUnicode);
        
        // The attribute map passed here includes the status and comment entries written by their
        // setters.
        res.extend(this.getZRate(), traces, userAttributes);
        
        return res;
    }

    /**
     * Produces one entry per location pair in list order, carrying the full trace when the pair
     * has one and only the location otherwise.
     */
    private List<RoleTraceInfo> convertTraces(final boolean allowUnicode) {
    	List<RoleTraceInfo> traces = CollectionUtils.createArrayList();
    	
    	for (RoleLocationPair pair : getAllLocations()) {
    		String role = pair.getRole().getName();
        	IAttributeTrace trace = pair.getTrace();    	
        	if (trace != null) {
            	traces.add(SvResUtils.createRoleTraceInfo(role, trace, allowUnicode));
        	} else {
        		traces.add(SvResUtils.createRoleTraceInfo(role, pair.getLocation(), allowUnicode));
        	}
    	}
    	return traces;
    }


	public long getId() {
		return id;
	}

	public long getGroupId() {
		return gid;
	}
	
	/**
	 * Returns the replacement class set by suppress when there is one, otherwise the original
	 * class.
	 */
	public WarningClass getWarningClass() {
		if (suppressedWarningClass != null) {
			return suppressedWarningClass;
		}
		return warningClass;
	}

	public WarningClass getOrigWarningClass() {
		return warningClass;
	}

    public void setAutofixInfo(AutofixInfo autofixInfo) {

        this.autofixInfo = autofixInfo;
    }
    
    public void setAutofixInfo(SourceLocation loc, String additionalInfo) {
    	setAutofixInfo(loc, additionalInfo, null);
    }
    
    /**
     * A null loc falls back to the primary location.
     */
    public void setAutofixInfo(SourceLocation loc, String additionalInfo, SourceLocation additionalLoc) {
    	if (loc == null)
    		loc = primLoc;
    	AutofixInfo autofix = new AutofixInfo(loc, additionalInfo, additionalLoc);
        this.autofixInfo = autofix;
    }

    public AutofixInfo getAutofixInfo() {

        return autofixInfo;
    }
    
    public boolean canBeAutomaticallyFixed() {
    	
    	if (autofixInfo != null)
    		return true;
    	else
    		return false;
    }

    public EvalWarningStatus getEvalWarningStatus() {
        return evalWarningStatus;
    }

    public String getUserComment() {
        // The comment is null only when a Warning without a comment was read; callers get ""
        // instead.
        if(userComment == null) return "";
        return userComment;
    }

    public SourceLocation getPrimaryLocation() {
		return primLoc;
	}

	public List<RoleLocationPair> getAllLocations() {
		return locations;
	}
	
	/**
	 * Appends to the stored list, which may also belong to the creator or to records made by
	 * createFromThis.
	 */
	public void addLocations(Collection<RoleLocationPair> pairs) {
        locations.addAll(pairs);
    }
	
	/**
	 * The first pair with an equal role wins; the result is null if no pair matches or if the
	 * matching pair has no trace.
	 */
	public IAttributeTrace getTraceForRole(WarningClassRole role) {
        for(RoleLocationPair pair : getAllLocations()) {
            if (pair.getRole().equals(role))
                return pair.getTrace();
        }
        return null;
    }
	
	/**
	 * Same search, matched by role name; WarningClassRole.equals also compares only names.
	 */
	public IAttributeTrace getTraceForRole(String role) {
        for(RoleLocationPair pair : getAllLocations()) {
            if (pair.getRole().getName().equals(role))
                return pair.getTrace();
        }
        return null;
    }

    public String getMessage() {
        return msg;
    }

    public boolean isNewIssue() {
        return isNewIssue;
    }

    /**
     * Copies the status into userAttributes under its internal key so it travels with the exported
     * attributes.
     */
    public void setEvalWarningStatus(EvalWarningStatus evalWarningStatus) {
        this.evalWarningStatus = evalWarningStatus;
        userAttributes.put(AttributeWarnCommit.InternalFields.STATUS.attributeKey, evalWarningStatus.toString());
    }

    public void setUserComment(String newComment) {
        userComment = newComment;
        userAttributes.put(AttributeWarnCommit.InternalFields.COMMENT.attributeKey, newComment);
    }

    public void setAttributes(Map<String, String> attributes) {
        userAttributes.putAll(attributes);
    }

    /**
     * Returns false and stores nothing for keys that start with ".", which keeps user data out of
     * the reserved built-in keys; any other key is added or overwritten.
     */
    public boolean setUserAttribute(final String attribute, final String value) {
        
    	if(attribute.startsWith(".")) {
        	// do not allow custom attributes start with .
        	// otherwise custom attribute might replace built-in attributes.
        	return false;
        }
        
    	userAttributes.put(attribute, value);
    	
        return true;
    }

    /**
     * True when at least one key lacks the reserved "." prefix.
     */
    public boolean hasUserAttributes() {
        for(final String attribute: userAttributes.keySet()) {
            if(! attribute.startsWith(".")) return true;
        }
        return false;
    }
    
    public Map<String, String> getAttributes() {
        // Returns a read-only view, so later changes to the record still show through it.
        return Collections.unmodifiableMap(userAttributes);
    }

    public void setId(final long newId) {
        // An id can be assigned only while it is still -1, so only once per record.
        ShorthandUtils.check(id == -1);
        id = newId;
    }

	public void setGID(final long gid) {
		this.gid = gid;
	}

	public String getDetails() {
    	// Records read from a Warning can hold null details; those are reported as "".
    	if (this.details == null) {
    		return "";
    	}
    	return this.details;
    }
	
	public void setSourceLine(final String srcLine) {
		this.srcLine = srcLine;
	}
	
	public Optional<String> getSourceLine() {
		return Optional.ofNullable(srcLine);
	}
    
    /**
     * A null suppressedClass marks the record as suppressed under its own class and leaves the
     * autofix info as it was. A non-null class replaces the autofix info with one computed from
     * that class's settings, which may be null.
     */
    public void suppress(String suppressMsg, WarningClass suppressedClass) {
    	this.suppressedWarningClass = suppressedClass;
    	this.suppressMsg = suppressMsg;
    	//If the warning class was renamed, then recalculate the autofix info
	    if(suppressedClass != null)
	    {
	        WarnTypePropI warnProp = CommonStaticScope.getSuppressionSettings().getWarningProperty(suppressedClass.getName());
	
	        autofixInfo = createAutofixInfo(warnProp);
	    }
    }
    
    public boolean isSuppressedButNotRenamed() {
    	if (suppressMsg != null && suppressedWarningClass == null) {
    		return true;
    	}
    	return false;
	}
    
    public Optional<String> getSuppressMsg() {
    	return Optional.ofNullable(suppressMsg);
	}

    public void print(PrintStream out) {
		WarnPrinterFactory.createTextPrinter().print(this, out);
	}
	
    @Override
    public int hashCode() {
    	// Hashing and equality are identity-based, so two records with the same content are
    	// distinct keys in sets and maps.
    	return super.hashCode();
    }


	@Override
    public boolean equals(Object o) {
    	return super.equals(o);
    }

	@Override
	public String toString() {
		// Uses the original class, not a suppression replacement.
		final StringBuilder sb = new StringBuilder("WarnRec:");
		sb.append(primLoc.toString());
		sb.append("|");
		sb.append(warningClass.toString());
		return sb.toString();
	}
    
    /**
     * Stays -1 until setBugRate is called.
     */
    private int bugRate = -1;
    
    public int getBugRate() {
    	return bugRate;
    }
    
    public void setBugRate(int bugRate) {
    	this.bugRate = bugRate;
    }

	@Override
	public int compareTo(final WarningRecord arg1) {
		// Ordering is delegated to WarningUtils.compareWarnings.
		return WarningUtils.compareWarnings(this, arg1);
	}

	public String getDescription() {
		// Uses the effective class, so a renamed warning is described by its replacement class.
		return getWarningClass() + " at " + getPrimaryLocation().toShortString();
	}
}
