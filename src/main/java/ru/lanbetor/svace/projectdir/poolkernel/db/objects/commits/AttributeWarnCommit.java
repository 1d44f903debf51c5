/*
 * A warning commit that records attribute changes, with status and comment kept under reserved
 * keys defined by InternalFields. create() merges the caller's extra attributes with status and
 * comment, and the constructor checks every name and assigns the hash only after changedFields is
 * filled. getData serializes that map. modifyState applies it to the user state and leaves the
 * system state as is.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.LabelSupport;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectUserState;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.util.Utils;
import ru.lanbetor.svace.warning.EvalWarningStatus;

public class AttributeWarnCommit extends WarnCommit {

	/**
	 * Reserved attribute keys; validate reports whether a name is one of them.
	 */
	public enum InternalFields {
		STATUS(".status"),
		COMMENT(".comment"); 
		private static final Set<String> knownInternalAttributes;
		static {
			knownInternalAttributes = new HashSet<String>();
			for(InternalFields field : InternalFields.values()) {
				knownInternalAttributes.add(field.attributeKey);
			}
		}
		
		public final String attributeKey;
		InternalFields(String key) {
			this.attributeKey = key;
		} 
		public static boolean validate(String attr) {
			return knownInternalAttributes.contains(attr);
		}
	}

	final private Map<String, String> changedFields = new HashMap<String, String>();

	public static AttributeWarnCommit create (EvalWarningStatus status, String comment,
	                           Map<String, String> extraAttrs, String warnID,
								   String chainTail, InfoData metaData) throws SvaceProjectException {

		// Status and comment are put after extraAttrs, so they override the same keys given there.
		Map<String, String> finalMap = new HashMap<String, String>();
		
		if (extraAttrs != null) {
			finalMap.putAll(extraAttrs);
		}

		// A null status or comment means "leave unchanged"; to unset one, the caller puts its key
		// with a null value into extraAttrs.
		if (status != null) {
			finalMap.put(InternalFields.STATUS.attributeKey, status.toString());
		}
	
		if (comment != null) {
			finalMap.put(InternalFields.COMMENT.attributeKey, comment.toString());
		}
		
		// For example, null extraAttrs, status and comment produce this exception, and no commit
		// is created.
		if (finalMap.isEmpty()) {
			throw new SvaceProjectException("Bad warning change attempt: no warnig attributes have changed",
					"Warning changes  must change at least one attribute");
		}
		
		return new AttributeWarnCommit(finalMap, warnID, chainTail, metaData);
	}

	public AttributeWarnCommit(Map<String, String> attrChanges, String warnID,
	                           String chainTail, InfoData metaData) throws SvaceProjectException {
		super(warnID, chainTail, metaData);

		for (Map.Entry<String, String> change: attrChanges.entrySet()) {
			String attrName = change.getKey();
			String attrVal = change.getValue();
			// Names must be non-empty; values may be null, which means the attribute is unset.
			if ((attrName == null) || (attrName.isEmpty())) {
				throw new InternalSvaceProjectException("null and empty attribute names are not allowed");
			}
			// The limit is 255 bytes of UTF-8, not 255 characters: 255 ASCII letters pass, while
			// 128 two-byte letters make 256 bytes and fail.
			if (Utils.toUTF8(attrName).length > 0xFF) {
				throw new SvaceProjectException("Attribute name [" + attrName + "] is too long" +
						" (must be less then 255 bytes in UTF8)", "Please use shorter attribute name");
			}
			changedFields.put(attrName, attrVal);
		}
		
		// Reached only when attrChanges itself is empty, since every entry either is stored or
		// throws.
		if (changedFields.isEmpty()) {
			throw new InternalSvaceProjectException("Svace tried to create non-changing commit.");
		}
		
		hash = makeSvaceHash(this);
	}
	
	@Override
	public CommitType getCommitType() {
		return CommitType.ATTRIBUTE;
	}

	@Override
	public byte[] getData() throws InternalSvaceProjectException {
		return Serialization.writeMap(changedFields);
	}
	
	public static Map<String,String> decodeData(byte[] data) throws InternalSvaceProjectException {
		return Serialization.readMap(data);
	}

	public Map<String, String> getAttributeChanges() {
		return Collections.unmodifiableMap(changedFields);
	}
	
	@Override
	public WarningObjectState modifyState(WarningObjectState oldState, DBPool dbPool) throws SvaceProjectException {
		// Only the user state changes; the system state is passed through.
		return new WarningObjectState(oldState.system, new WarningObjectUserState(oldState.user, this));
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for(Map.Entry<String, String> change : changedFields.entrySet()) {
			String attrName = change.getKey();
			String attrVal = change.getValue();
			String[] nameVal = LabelSupport.getAttributeDisplayNameVal(attrName, attrVal);
			result.append("\n")
				.append(nameVal[0])
				.append(" was ")
				.append((attrVal == null)? "unset." : "set to '"+nameVal[1]+"'.");
		}
		// Relies on at least one change, which the constructor guarantees; otherwise
		// deleteCharAt(0) would throw.
		result.deleteCharAt(0); // delete leading newline
		return result.toString();
	}
}
