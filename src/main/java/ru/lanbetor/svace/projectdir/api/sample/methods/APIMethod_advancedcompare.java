/*
 * Serves a comparison of two snapshots, each chosen by branch, snapshot and project read from GET
 * parameters suffixed _1 and _2. It exports both as temporary SVRES files and runs the advanced
 * comparator on them, with an optional configuration posted as text. It deletes the temporary
 * files once the comparison ends. The per-checker result is written as JSON: missing warnings,
 * warnings matched in both snapshots at three levels, and extra warnings, each warning in the list
 * method's entry format.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntry;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.helpers.CheckersHelper;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Pair;
import ru.lanbetor.svace.util.Utils;
import ru.lanbetor.svace.util.comparator.AdvancedSvresComparator;
import ru.lanbetor.svace.util.comparator.AdvancedSvresComparatorCheckerResult;
import ru.lanbetor.svace.util.comparator.AdvancedSvresComparatorResult;
import ru.lanbetor.svace.util.comparator.CheckerBothData;
import ru.lanbetor.svace.util.comparator.CheckersExtraData;
import ru.lanbetor.svace.warning.WarningRecord;

public class APIMethod_advancedcompare extends WebAPIMethod {
	/**
	 * Turns a bare WarningRecord into an API entry by rebuilding a committed record from its
	 * .svace.* attributes with no commit hash; the .svace.TS attribute must hold a decimal byte,
	 * or Byte.valueOf throws.
	 */
	private static final ItemSerializer<WarningRecord> WRSerializer = new ItemSerializer<WarningRecord>() {
		@Override
		public void serialize(WarningRecord item, StringBuilder builder) {
			Map<String, String> attributes = item.getAttributes();
			String dxrOverride = attributes.get(".svace.dxrovvr");
			TriagedStatus TS = TriagedStatus.fromID(Byte.valueOf(attributes.get(".svace.TS")));
			String warnHash = attributes.get(".svace.warnid");
			String fileHash = attributes.get(".svace.filehash");
			SvaceHash actualCommit = null;
			CommittedWarningRecord cwr = new CommittedWarningRecord(item, actualCommit, warnHash, fileHash, TS, dxrOverride, false);
			SvaceWarningEntry fake = API.warningRecordToEntry(cwr);
			APIMethod_list.assembleWarningEntry(fake, builder);
		}
	};

	/**
	 * Writes a matched pair as an object with first and second keys, using the single-warning
	 * format for both.
	 */
	private static final ItemSerializer<Pair<WarningRecord, WarningRecord>> WRPairSerializer = new ItemSerializer<Pair<WarningRecord, WarningRecord>>() {
		@Override
		public void serialize(Pair<WarningRecord, WarningRecord> item, StringBuilder builder) {
			builder.append("{\"first\":");
			WRSerializer.serialize(item.first(), builder);
			builder.append(",\"second\":");
			WRSerializer.serialize(item.second(), builder);
			builder.append("}");
		}
	};

	@SneakyThrows
	@Override
	public NanoHTTPD.Response run(Map<String, String> getParms, Map<String, String> postParms,
								  String remoteAddress, SvaceUserSession session, WebAPI context) throws SvaceAPIException {
		String branch1 = getBranch(getParms, "_1");
		String snapshotID1 = getSnapshot(getParms, "_1");
		long projectID1 = getProject(getParms, "_1");
		String branch2 = getBranch(getParms, "_2");
		String snapshotID2 = getSnapshot(getParms, "_2");
		long projectID2 = getProject(getParms, "_2");
		String config = postParms.get("config");
		boolean isGroupSimilar = getIsGroupSimilar(getParms);
		File configFile;
		// A null or empty config means the comparator runs without one; otherwise the text is
		// written as UTF-8 to a temp file.
		if (config == null || config.isEmpty())
			configFile = null;
		else {
			try {
				configFile = File.createTempFile("svace-compare", ".config");
				// Marked for deletion at exit as a fallback; the normal path deletes it explicitly
				// once the comparison ends.
				configFile.deleteOnExit();
				try (FileOutputStream out = new FileOutputStream(configFile)) {
					byte[] configBytes = Utils.toUTF8(config);
					out.write(configBytes);
				}
			} catch (IOException ex) {
				throw new SvaceAPIException("Failed to generate config for results comparator");
			}
		}

		// generate SVRES files
		File svres1 = null;
		File svres2;
		try {
			svres1 = context.svaceAPI.generateSVRESFile(session, projectID1, branch1, snapshotID1, true, false, isGroupSimilar);
			svres2 = context.svaceAPI.generateSVRESFile(session, projectID2, branch2, snapshotID2, true, false, isGroupSimilar);
		} catch (Throwable t) {
			if (configFile != null)
				configFile.delete();
			if (svres1 != null)
				svres1.delete();
			throw t;
		}
		// Both exports succeeded here; deletion at exit backs up the explicit deletes in the
		// finally block.
		svres1.deleteOnExit();
		svres2.deleteOnExit();
		AdvancedSvresComparatorResult result;
		try {
			//call comparator
			result = new AdvancedSvresComparator().performComparison(svres2, svres1, configFile);
		} catch (Exception e) {
			throw new SvaceAPIException(new InternalSvaceProjectException("Unexpected error", e));
		} finally {
			if (configFile != null)
				configFile.delete();
			svres1.delete();
			svres2.delete();
		}

		StringBuilder builder = new StringBuilder();
		// The result is a JSON array with one object per checker result; the first flag puts
		// commas only between objects.
		builder.append("{\"status\": \"OK\", \"result\":[");
		{
			boolean first = true;
			for (AdvancedSvresComparatorCheckerResult checkerStats : result) {
				String checkerName = checkerStats.checker;
				if (!first)
					builder.append(",");
				else
					first = false;
				// Checker names unknown to the settings still get an id, through the
				// deprecated-checker path in CheckersHelper.
				builder.append("{\"checker_id\":").append(CheckersHelper.getCheckerID(checkerName));
				// Each category key is written only when it is non-empty, so a client must read an
				// absent key as an empty list.
				if (!checkerStats.missed.isEmpty()) {
					builder.append(",\n\"missing\":");
					assembleArray(checkerStats.missed, builder, WRSerializer);
				}
				// One serializer shared by the three matched categories: each group is written as
				// its checker id and an array of warning pairs.
				ItemSerializer<CheckerBothData> bothBuilder = new ItemSerializer<CheckerBothData>() {
					@Override
					public void serialize(CheckerBothData item, StringBuilder builder) {
						builder.append("{\"checker_id\":").append(CheckersHelper.getCheckerID(item.checker)).append(", \"data\":");
						assembleArray(item.pairs, builder, WRPairSerializer);
						builder.append("}");
					}
				};
				if (!checkerStats.optimisticData.isEmpty()) {
					builder.append(",\n\"both_optimistic\":");
					assembleArray(checkerStats.optimisticData.getData(), builder, bothBuilder);
				}
				if (!checkerStats.middleData.isEmpty()) {
					builder.append(",\n\"both_semi\":");
					assembleArray(checkerStats.middleData.getData(), builder, bothBuilder);
				}
				if (!checkerStats.pessimisticData.isEmpty()) {
					builder.append(",\n\"both_pessimistic\":");
					assembleArray(checkerStats.pessimisticData.getData(), builder, bothBuilder);
				}

				if (!checkerStats.extra.isEmpty()) {
					builder.append(",\n\"extra\":");
					// Extra warnings come from the values of a map and are written grouped, each
					// group with its checker id and warning array.
					assembleArray(checkerStats.extra.values(), builder, new ItemSerializer<CheckersExtraData>() {
						@Override
						public void serialize(CheckersExtraData item, StringBuilder builder) {
							builder.append("{\"checker_id\":").append(CheckersHelper.getCheckerID(item.checker)).append(", \"data\":");
							assembleArray(item.warns, builder, WRSerializer);
							builder.append("}");
						}
					});
				}
				builder.append("}");
			}
		}
		builder.append("]}");

		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json", builder.toString());
	}

	@Override
	public String getDescription() {
		return "This method is used to fetch (possibly filtered) list of warnings from the specified snapshot of the specified branch of the specified project.";
	}

	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		return result;
	}

	@Override
	public NamedResponseField getResponseType() {
		// TODO provide more detail for return type
		return null;
	}
}
