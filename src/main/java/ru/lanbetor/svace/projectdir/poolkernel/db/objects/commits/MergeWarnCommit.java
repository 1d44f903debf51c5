/*
 * A commit that joins several parent chains of one warning. changes maps each parent commit hash
 * to the attribute changes relative to that parent, and its key set is handed to the superclass as
 * the parents. getData and parse define the binary form of that map, and WarningObjectUserState
 * picks the entry for its own previous commit when the merge is applied. getBestParent chooses the
 * parent with the cheapest change set.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBPool;
import ru.lanbetor.svace.projectdir.poolkernel.db.InfoData;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.LabelSupport;
import ru.lanbetor.svace.projectdir.poolkernel.db.merge.WarnModification;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarnCommit;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectUserState;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.commits.AttributeWarnCommit.InternalFields;
import ru.lanbetor.svace.util.CollectionUtils;

/**
 * NOT the usual commit. Contains attribute changes relative to each parent commit.
 */
public class MergeWarnCommit extends WarnCommit {
	/**
	 * Keyed by parent commit hash; each value holds the attribute changes to apply when coming
	 * from that parent.
	 */
	Map<String, ? extends WarnModification> changes;
	
	public MergeWarnCommit(String warnID,
			InfoData metaData, Map<String, ? extends WarnModification> changes) throws InternalSvaceProjectException {
		super(warnID, changes.keySet(), metaData);
		this.changes = changes;
		hash = makeSvaceHash(this);
	}

	@Override
	public CommitType getCommitType() {
		return CommitType.MERGE;
	}

	@Override
	public byte[] getData() throws  InternalSvaceProjectException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream dataOut = new DataOutputStream(out);
		try {
			// Layout: int parent count; per parent, a UTF key, an int attribute count, then per
			// attribute a UTF name and a flag byte, 1 followed by a UTF value or 0 for null.
			// writeUTF throws for strings over 65535 encoded bytes, which surfaces as the wrapped
			// exception.
			dataOut.writeInt(changes.size());
			
			for (Map.Entry<String,?extends WarnModification> entry: changes.entrySet()) {
				dataOut.writeUTF(entry.getKey());
				WarnModification mod = entry.getValue();
				Set<Map.Entry<String, String>> set = mod.getAttributes().entrySet();
				dataOut.writeInt(set.size());
				for (Map.Entry<String, String> attrChange : set) {
					dataOut.writeUTF(attrChange.getKey());
					if (attrChange.getValue() != null) {
						dataOut.writeByte(1);
						dataOut.writeUTF(attrChange.getValue());
					} else {
						dataOut.writeByte(0);
					}
				}
			}

			dataOut.flush();
		} catch (IOException e) {
			throw new InternalSvaceProjectException("Serialisation problem: " + e.getMessage(), e);
		}
		return out.toByteArray();

	}
	
	/**
	 * Reverses getData into a TreeMap ordered by parent hash, storing each parent hash as that
	 * modification's actual commit. Any failure, including truncated data, becomes a
	 * SvaceProjectException.
	 */
	public static Map<String,? extends WarnModification> parse(byte [] data) throws SvaceProjectException  {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		DataInputStream dataIn = new DataInputStream(byteIn);
		Map<String, WarnModification> result = new TreeMap<String, WarnModification>(); 
		try {
			int left = dataIn.readInt();
			// Runs exactly the stored count of times; a negative count reads no entries.
			while(left-- > 0) {
				String commitForChange = dataIn.readUTF();
				WarnModification mod = new WarnModification();
				mod.setActualCommit(commitForChange);

				int numAttrs = dataIn.readInt();
				while(numAttrs-- > 0) {
					String attrName = dataIn.readUTF();
					byte hasValue = dataIn.readByte();
					String attrValue;
					// Any positive flag counts as a present value, not only 1.
					if (hasValue > 0) {
						attrValue = dataIn.readUTF();
					} else {
						attrValue = null;
					}
					mod.setAttribute(attrName, attrValue);
				}
				
				result.put(commitForChange, mod);
			}
			
		} catch (Exception e) {
			throw new SvaceProjectException("Deserialization problem: "+e.toString(), "Possibly your data is in inconsistant state");
		}
		return result;
	}

	@Override
	public WarningObjectState modifyState(WarningObjectState oldState,
			DBPool dbPool) throws SvaceProjectException {
		return new WarningObjectState(oldState.system, new WarningObjectUserState(oldState.user, this));
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Synchronization: ");
		// Changes from all parents are flattened into one map, so when two parents set the same
		// attribute only the later one in iteration order is shown.
		Map<String,String> allChanges = CollectionUtils.createHashMap();
		for (WarnModification wm : changes.values()) {
			allChanges.putAll(wm.getAttributes());
		}
		for (Map.Entry<String, String> change: allChanges.entrySet()) {
			String[] nameVal = LabelSupport.getAttributeDisplayNameVal(change.getKey(), change.getValue());
			result.append(new StringBuilder("\n").append(nameVal[0])
				.append(" => ").append(nameVal[1]).toString());
		}
		return result.toString();
	}
	
	@Override
	public String getBestParent() {
		// Parent whose modification has the lowest cost
		String bestParent = null;
		// Strict comparison keeps the first parent found on ties; with an empty change map the
		// result is null.
		int best = Integer.MAX_VALUE;
		for(Map.Entry<String, ? extends WarnModification> parentChange: changes.entrySet()) {
			final int cost = modCost(parentChange.getValue());
			if (cost < best) {
				best = cost;
				bestParent = parentChange.getKey();
			}
		}
		return bestParent;
	}
	
	// Heuristic cost: status and comment changes weigh more than other attributes
	private int modCost(WarnModification mod) {
		// Example: {".status", "x"} costs 2 + 10 = 12 and {".comment"} costs 1 + 20 = 21, so the
		// parent needing only the status change is preferred; an empty change set costs 0.
		Map<String, String> atts = mod.getAttributes();
		int result = atts.size(); // At least cost 1 when set at least one attribute
		if (atts.containsKey(InternalFields.STATUS.attributeKey)) {
			result += 10;
		}
		if (atts.containsKey(InternalFields.COMMENT.attributeKey)) {
			result += 20;
		}
		return result;
	}
	
	public Map<String, String> getAttributeChanges(String parentCommit) {
		// An unknown parent hash makes get return null, and the call then throws
		// NullPointerException.
		return changes.get(parentCommit).getAttributes();
	}
}
