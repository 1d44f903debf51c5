/*
 * Contract for the component that queues analysis tasks, notifies listeners about them and runs as
 * a Runnable, together with a factory that builds one from server configuration.
 */
package ru.lanbetor.svace.projectdir.network;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.config.ServerConfig;
import ru.lanbetor.svace.projectdir.network.web.SvaceHTTPDExtension;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.util.svacerun.SvaceRunStatusCallbacks;

public interface SvaceRunManager extends Runnable {
	SvaceHTTPDExtension getHTTPDExtension();
	
	void addTask(AnalysisTaskData task) throws SvaceProjectException;
	void addTaskListener(SvaceHash taskHash, SvaceRunStatusCallbacks rcb) throws SvaceProjectException;
	

	/**
	 * ALLOW_ANALYSIS picks the real manager or the rejecting stub; REJECT_CLIENT_CONFIGS then
	 * wraps whichever was chosen, so the options combine, e.g. analysis off and rejection on
	 * yields a wrapped stub.
	 */
	static SvaceRunManager create(ServerConfig config, ILogger logger) {
		boolean analysisAllowed =
				config.ALLOW_ANALYSIS.isOn();
		
		SvaceRunManager manager = analysisAllowed ? new SvaceRunManagerImpl(config, logger) : new SvaceFakeRunManager();
		
		if (config.REJECT_CLIENT_CONFIGS.isOn()) {
			manager = new SvaceRunManagerRejectClientConfig(manager);
		}
		
		return manager;
	}
}
