/*
 * Compares two analysis snapshots, each picked by project, branch and snapshot parameters ending
 * in "_1" and "_2", and returns JSON with the warnings matched between them and the warnings found
 * on only one side. run exports each snapshot through the shared svaceAPI to a temporary SVRES
 * file, gives both files to Svace2SvaceComparator, deletes the files, and passes the result to
 * createResponse. createResponse renders every warning with the static WRSerializer, so warnings
 * come out in the same shape as in APIMethod_list. Every exception raised inside run is printed
 * and rethrown as an internal-error SvaceAPIException.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.io.File;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.SvaceWarningEntry;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.api.sample.util.ItemSerializer;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.poolkernel.db.CommittedWarningRecord;
import ru.lanbetor.svace.projectdir.poolkernel.db.attributes.TriagedStatus;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.comparator.Svace2SvaceComparator;
import ru.lanbetor.svace.util.comparator.Svace2SvaceComparator.Svace2SvaceComparePair;
import ru.lanbetor.svace.util.comparator.Svace2SvaceComparator.Svace2SvaceCompareResult;
import ru.lanbetor.svace.warning.WarningRecord;

/**
 * This method compares two snapshots from two streams/projects and finds common warnings from 
 * both of them.
 */
public class APIMethod_compare_svace2svace extends WebAPIMethod {

	/**
	 * Renders a bare WarningRecord without a storage lookup. It builds a CommittedWarningRecord
	 * from the record's own attribute map, turns it into an entry with API.warningRecordToEntry,
	 * and writes that entry with APIMethod_list.assembleWarningEntry.
	 */
	private static final ItemSerializer<WarningRecord> WRSerializer = new ItemSerializer<WarningRecord>() {
		@Override
		public void serialize(WarningRecord item, StringBuilder builder) {
			//As we need to avoid extraction of extra information from the storage, we simulate the extraction,
			//and construct a false CommittedWarningRecord object, then use already-designed helper functions.
			Map<String, String> attributes = item.getAttributes();
			String dxrOverride = attributes.get(".svace.dxrovvr");

			// Byte.valueOf throws NumberFormatException if ".svace.TS" is missing or is not a
			// byte. Inside run, that becomes the wrapped "Unexpected error".
			TriagedStatus TS = TriagedStatus.fromID(Byte.valueOf(attributes.get(".svace.TS")));
			String warnHash = attributes.get(".svace.warnid");
			String fileHash = attributes.get(".svace.filehash");
			// The commit is left null because these records come from exported files, not from a
			// committed snapshot read.
			SvaceHash actualCommit = null;
			CommittedWarningRecord cwr = new CommittedWarningRecord(item, actualCommit, warnHash, fileHash, TS, dxrOverride, false);
			SvaceWarningEntry fake = API.warningRecordToEntry(cwr);
			APIMethod_list.assembleWarningEntry(fake, builder);
		}
	};

	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session,
			WebAPI context) throws SvaceAPIException {
		try {
			String branch1 = getBranch(getParms, "_1");
			String snapshotID1 = getSnapshot(getParms, "_1");
			long projectID1 = getProject(getParms, "_1");
			String branch2 = getBranch(getParms, "_2");
			String snapshotID2 = getSnapshot(getParms, "_2");
			long projectID2 = getProject(getParms, "_2");
			// Each side is exported under the caller's session, because the comparator reads
			// files, not storage.
			File svres1 = context.svaceAPI.generateSVRESFile(session, projectID1, branch1, snapshotID1, true, false, false);
			File svres2 = context.svaceAPI.generateSVRESFile(session, projectID2, branch2, snapshotID2, true, false, false);
			//In case of abnormal temination these files will be deleted on VM exit; but an actual rm is more proper.
			svres1.deleteOnExit();
			svres2.deleteOnExit();
			Svace2SvaceComparator.Svace2SvaceCompareResult result;
			// The finally block deletes both files whether the comparison returns or throws. The
			// deleteOnExit calls above cover only a VM exit that happens before this point.
			try {
				result = new Svace2SvaceComparator().performComparison(svres1, svres2);
			} finally {
				svres1.delete();
				svres2.delete();
			}
			return createResponse(result);
		} catch (Exception e) {
			//Do not allow exceptions go outside
			e.printStackTrace();
			// The catch takes any Exception, so errors from the parameter getters and the export
			// also reach the client as the generic "Unexpected error", with the cause attached.
			throw new SvaceAPIException(new InternalSvaceProjectException("Unexpected error", e));
		}
	}

	/**
	 * Produces {"status":"OK","common":[...],"firstOnly":[...],"secondOnly":[...]}. Each element
	 * of "common" is an object holding "first", "second" and "kind", and kind is written as the
	 * enum constant name in quotes.
	 */
	private static Response createResponse(Svace2SvaceCompareResult result) {
		StringBuilder builder = new StringBuilder();
		builder.append("{\"status\": \"OK\"").append(", \"common\":");
		assembleArray(result.pairs, builder, new ItemSerializer<Svace2SvaceComparePair>() {
			@Override
			public void serialize(Svace2SvaceComparePair item, StringBuilder builder) {
				builder.append("{\"first\":");
				WRSerializer.serialize(item.firstWr, builder);
				builder.append(",\"second\":");
				WRSerializer.serialize(item.secondWr, builder);
				builder.append(",\"kind\":").append("\"").append(item.kind.name()).append("\"");
				builder.append("}");				
			}
		});
		builder.append(",\"firstOnly\":");
		assembleArray(result.onlyFirst, builder, WRSerializer);
		builder.append(",\"secondOnly\":");
		assembleArray(result.onlySecond, builder, WRSerializer);
		builder.append("}");
		// Logs the length of every response to stdout.
		System.out.println("Response length: " + builder.toString().length());
		return new Response(Response.Status.OK, "application/json", builder.toString());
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
		return  null;
	}
}
