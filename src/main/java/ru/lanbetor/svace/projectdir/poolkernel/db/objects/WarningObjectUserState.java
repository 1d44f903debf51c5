/*
 * Holds the user-editable part of a warning's state, which is its status, comment and attribute
 * map, tagged with the hash of the commit it reflects. Each commit type has its own constructor
 * that takes the previous state and that commit and builds a new state object with final fields,
 * so the state after a chain of commits comes from applying the commits in order. The
 * WarningRecord constructor and fromResultSet give starting points. Some paths also keep status
 * and comment as attribute entries under the InternalFields keys.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit.InternalFields;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.HideWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.MergeWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.RunWarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;
import ru.lanbetor.svace.warning.EvalWarningStatus;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * Fresh copy of warning user state
 */
public class WarningObjectUserState {

	/** warning id */
	public final String wid;
	/** Status at actual commit*/
	public final EvalWarningStatus status;

	/** Initially an empty string, may be changed by later commits */
	public final String userComment;

	/** attributes map */
	public final Map<String, String> attributes;

	/** hash of the actual commit */
	private final String actualCommit;
	
	/** Create from WarningRecord */
	public WarningObjectUserState(WarningRecord rec, String wid) {
		// The actual commit is set to an empty string, so a state built this way carries no commit
		// hash.
		this(wid,
			rec.getUserComment(),
			rec.getEvalWarningStatus(),
			"",
			rec.getAttributes());
	}

	public WarningObjectUserState(String wid, String userComment,
			EvalWarningStatus status, String actualCommit, Map<String, String> attributes) {
		this.wid = wid;
		this.actualCommit = actualCommit;
		this.status = status;
		this.userComment = userComment;
		// The map is wrapped, not copied, so later changes the caller makes to the passed map show
		// through this view.
		this.attributes = Collections.unmodifiableMap(attributes);
	}

	/**
	 * Takes the warning ID from the commit, not from orig; orig may be null, which is how a
	 * warning with no earlier state starts.
	 */
	public WarningObjectUserState(WarningObjectUserState orig, RunWarnCommit rCommit, DBPool pool) throws SvaceProjectException {
		this.wid = rCommit.getWarnID();
		this.actualCommit = rCommit.getHash().getAsciiHash();
		if (orig != null) {
			this.status = orig.status;
			this.userComment = orig.userComment;
			// The attribute map is shared with orig rather than copied.
			this.attributes = orig.attributes;
		} else {
			this.status = EvalWarningStatus.Default;
			this.userComment = "";

			// Now add standard attributes
			Map<String,String> attributes = new HashMap<String, String>();
			// A new warning starts with two entries, ".comment" mapped to "" and ".status" mapped
			// to the Default status string.
			attributes.put(InternalFields.COMMENT.attributeKey, this.userComment);
			attributes.put(InternalFields.STATUS.attributeKey, this.status.toString());
			this.attributes = Collections.unmodifiableMap(attributes);
		}
	}

	public WarningObjectUserState(WarningObjectUserState orig, MergeWarnCommit newMerge) {
		// orig must be non-null and its actual commit must be one of the merge's parent keys,
		// otherwise getAttributeChanges throws NullPointerException on the missing entry.
		Map<String,String> mergeAttrs = newMerge.getAttributeChanges(orig.actualCommit);
		Map<String, String> newAttrs = new TreeMap<String, String>(orig.attributes);

		this.wid = orig.wid;

		// get returns null both for an absent key and for a key mapped to null, so in either case
		// the merge keeps orig's status; here a null never resets it to Default.
		String mStatus = mergeAttrs.get(InternalFields.STATUS.attributeKey);
		this.status = (mStatus == null)? orig.status : EvalWarningStatus.fromString(mStatus);

		String mComment = mergeAttrs.get(InternalFields.COMMENT.attributeKey);
		this.userComment = (mComment == null)? orig.userComment : mComment;
		
		// Internal keys are copied into the map as well, so after a merge the map can hold
		// ".status" and ".comment" entries alongside the separate fields.
		newAttrs.putAll(mergeAttrs);
		this.attributes = Collections.unmodifiableMap(newAttrs);

		this.actualCommit = newMerge.getHash().getAsciiHash();
	}
	
	public WarningObjectUserState(WarningObjectUserState orig, HideWarnCommit commit) {
		this.wid = orig.wid;
		this.status = orig.status;
		this.userComment = orig.userComment;
		this.actualCommit = commit.getHash().getAsciiHash();
		this.attributes = orig.attributes;
	}
	
	/**
	 * Internal keys update only the status and comment fields and are not written into the map.
	 * Other keys overwrite map entries, and a null value is stored as a null entry rather than
	 * removing the key. Example: changes {".status" to null, "x" to "1"} give status Default, an
	 * unchanged comment and a map with x set to "1".
	 */
	public WarningObjectUserState(WarningObjectUserState orig, AttributeWarnCommit change) throws InternalSvaceProjectException {
		this.wid = orig.wid;
		String newComment = orig.userComment;
		EvalWarningStatus newStatus = orig.status;
		Map<String, String> newAttrs = new TreeMap<String, String>(orig.attributes);
		for(Map.Entry<String, String> attrChange : change.getAttributeChanges().entrySet()) {
			String attrName = attrChange.getKey();
			String attrVal = attrChange.getValue();
			if (attrName.equals(InternalFields.COMMENT.attributeKey)) {
				newComment = (attrVal == null)? "" : attrVal;
			} else if (attrName.equals(InternalFields.STATUS.attributeKey)) {
				newStatus = (attrVal == null)? EvalWarningStatus.Default : EvalWarningStatus.fromString(attrVal);
			} else {
				newAttrs.put(attrName, attrVal);
			}
		}
		this.status = newStatus;
		this.userComment = newComment;
		this.attributes = Collections.unmodifiableMap(newAttrs);

		this.actualCommit = change.getHash().getAsciiHash();
	}
	
	/** Create from the current row of a ResultSet
	 * */
	public static WarningObjectUserState fromResultSet(ResultSet data) throws SQLException, InternalSvaceProjectException {
		// The status column is read as an ordinal into EvalWarningStatus.values(), so stored
		// numbers depend on the enum's declaration order; an out-of-range number throws
		// ArrayIndexOutOfBoundsException.
		WarningObjectUserState result = new WarningObjectUserState(
			data.getString("warning_id"),
			data.getString("comment"),
			EvalWarningStatus.values()[data.getInt("status")],
			data.getString("actual_commit"),
			Serialization.readMap(data.getBytes("attributes")));
		return result;
	}

	public String getActualCommit() {
		return actualCommit;
	}

	/**
	 * Get warning ID
	 * @return warning ID
	 */
	public String getWarnID() {
		return wid;
	}
}
