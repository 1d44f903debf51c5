/*
 * Supplies CandidateFilterEngine with file-system paths as resource IDs and file streams as
 * resources. Processing and candidate IDs both join directory and file name with the platform
 * separator, so equal locations give equal IDs. getResourceByID opens that path directly, and the
 * caller must close the stream.
 */
package ru.lanbetor.svace.serialization;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.poolkernel.db.CandidateFilterEngine;
import ru.lanbetor.svace.projectdir.poolkernel.db.NormalizedFileLocation;
import ru.lanbetor.svace.projectdir.poolkernel.db.objects.WarningObjectState;

class FSDiffEngine extends CandidateFilterEngine
{	
	public FSDiffEngine() {
	}
	
	@Override
	public String getProcessingResourceID(NormalizedFileLocation newLoc)
			throws SvaceProjectException {
		return newLoc.Path + File.separator + newLoc.FileName;
	}

	@Override
	public String getCandidateResourceID(WarningObjectState candidate) {
		return candidate.system.getLocation().Path + File.separator + candidate.system.getLocation().FileName;
	}
	
	@Override
	public InputStream getResourceByID(String ID) throws IOException {
		return new FileInputStream(ID);
	}

}
