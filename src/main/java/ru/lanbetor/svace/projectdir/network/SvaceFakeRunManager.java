/*
 * Run manager used when analysis is disabled: every task submission is rejected with an exception
 * telling the user how to get analysis enabled, and the other operations do nothing.
 */
package ru.lanbetor.svace.projectdir.network;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.web.SvaceHTTPDExtension;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;

public class SvaceFakeRunManager implements SvaceRunManager {

	@Override
	public SvaceHTTPDExtension getHTTPDExtension() {
		// No web extension is offered, so callers receive null.
		return null;
	}

	@Override
	public void addTask(AnalysisTaskData task) {
		throw new SvaceProjectException("This server is not allowed to analyse Svace tasks",
				"Please contact this server's administrator (he must enable ALLOW_ANALYSIS option) or use another server.");
	}

	/**
	 * Listeners are accepted and ignored, since addTask here always throws and no task can be
	 * queued.
	 */
	@Override
	public void addTaskListener(SvaceHash taskHash, SvaceRunStatusCallbacks rcb) throws SvaceProjectException {
	}

	@Override public void run() {
	}
}
