/*
 * Returns a snapshot's files with warnings as a nested JSON tree under "root". run reads the
 * project and the snapshot, reads a branch only when no snapshot is given, and asks
 * svaceAPI.listFiles for the root directory entry. assebleDirectoryEntry walks the tree
 * recursively, using assebleFileEntry for files and itself for subdirectories. It returns the
 * warning count summed over its subtree, and it also writes that sum as the directory's "warnings"
 * field. Directory IDs are path strings exposed as "dir:" plus Base64 of their UTF-8 bytes through
 * normalizeDirID, and denormalizeDirID reverses the encoding.
 */
package ru.lanbetor.svace.projectdir.api.sample.methods;

import java.util.Base64;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.api.files.SvaceDirectoryEntry;
import ru.lanbetor.svace.projectdir.api.files.SvaceFileEntry;
import ru.lanbetor.svace.projectdir.api.sample.WebAPI;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.FieldTypeOr;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.MethodParameter.ARGTYPE;
import ru.lanbetor.svace.projectdir.api.sample.methods.util.NamedResponseField;
import ru.lanbetor.svace.projectdir.network.web.NanoHTTPD.Response;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Utils;

/**
 * This method is used to fetch the tree of files with warnings from the specified snapshot of the specified project.
 */
public class APIMethod_file_tree extends WebAPIMethod {
	@Override
	public Response run(Map<String, String> getParms, Map<String, String> postParms, String remoteAddress, SvaceUserSession session, WebAPI context)
			throws SvaceAPIException {
		long projectID = getProject(getParms);
		String snapshot = getSnapshot(getParms);
		String branch = null;
		// listFiles gets a branch only when no snapshot ID was given; otherwise branch stays null.
		if (snapshot == null) branch = getBranch(getParms);
		StringBuilder builder = new StringBuilder("{\"status\": \"OK\", \"root\":");
		assebleDirectoryEntry(context.svaceAPI.listFiles(session, projectID, snapshot, branch), builder);
		builder.append("}");
		return new Response(Response.Status.OK, "application/json", builder.toString());
	}

	/**
	 * Returns the file's warning count so the parent directory can add it to its total.
	 */
	private int assebleFileEntry(SvaceFileEntry entry, StringBuilder collector) {
		collector.append("{\"type\":").append("\"file\"");
		collector.append(",\"file_id\":");
		WebAPI.jsonise(entry.ID, collector);
		collector.append(",\"file_name\":");
		WebAPI.jsonise(entry.name, collector);
		collector.append(",\"warnings\":").append(entry.warningNum);
		collector.append("}");
		return entry.warningNum;
	}
	/**
	 * Example: a directory holding files with 2 and 3 warnings and a subdirectory whose files
	 * total 4 reports "warnings":9 and returns 9. A null entry writes JSON null and counts as 0. A
	 * directory with no children writes "children":[] with 0.
	 */
	private int assebleDirectoryEntry(SvaceDirectoryEntry entry, StringBuilder collector) {
		if (entry == null) {
			collector.append("null");
			return 0;
		}
		collector.append("{\"type\":").append("\"dir\"");
		collector.append(",\"dir_id\":");
		WebAPI.jsonise(normalizeDirID(entry.ID), collector);
		collector.append(",\"dir_name\":");
		WebAPI.jsonise(entry.name, collector);
		collector.append(",\"children\":[");
		boolean notFirst = false;
		int sum = 0;
		for (SvaceFileEntry child : entry.getChildren()) {
			// Puts a comma before every child except the first, so the array stays valid JSON.
			if (notFirst) collector.append(",");
			//All files and all non-empty directories are present in the list
			if (child instanceof SvaceDirectoryEntry) {
				// The recursion depth equals the directory nesting depth.
				sum += assebleDirectoryEntry((SvaceDirectoryEntry)child, collector);
			} else {
				sum += assebleFileEntry(child, collector);
			}
			notFirst = true;
		}
		collector.append("],\"warnings\":").append(sum);
		collector.append("}");
		return sum;
	}
	
	
	/**
	 * Methods for converting the full-path directory identifiers into safe ones and back: the path is Base64-encoded
	 * (as UTF-8) and prefixed with "dir:". A null identifier stays null.
	 */
	public static String normalizeDirID(String dirID) {
		// Example: "src/a" becomes "dir:c3JjL2E=".
		if (dirID == null) return null;
		return "dir:" + Base64.getEncoder().encodeToString(Utils.toUTF8(dirID));
	}
	
	/**
	 * A string without the "dir:" prefix gives null. A null argument throws NullPointerException,
	 * and malformed Base64 after the prefix makes the decoder throw IllegalArgumentException.
	 */
	public static String denormalizeDirID(String dirIDNorm) {
		if (dirIDNorm.startsWith("dir:")) {
			return Utils.fromUTF8(Base64.getDecoder().decode(dirIDNorm.substring(4)));
		}
		return null;
	}

	@Override
	public String getDescription() {
		return "This method lists tree of files with warnings, intercepted on some analysis run, and present in some specified snapshot. " +
				"Note, that files without detected warnings (and directories without files with detected warnings) will not be listed.";
	}


	@Override
	public Set<MethodParameter> getParameters() {
		Set<MethodParameter> result = CollectionUtils.createLinkedHashSet();
		describeProjectParameter(result);
		result.add(new MethodParameter("snapshot_id", "ID of snapshot you want tree of files from.", false, ARGTYPE.GET));
		return result;
	}
	
	
	@Override
	public NamedResponseField getResponseType() {
		// The tree root is described as either a file node or a directory node.
		return new NamedResponseField("root", "Requested tree of files",  
				new FieldTypeOr(new FileNode(), new DirNode()));
	}
}
