/*
 * Extracts the analysis task from a Svace object whose type is TASK.
 */
package ru.lanbetor.svace.projectdir.objects;

import ru.lanbetor.svace.projectdir.SvaceAnalysisTask;
import ru.lanbetor.svace.projectdir.objects.implementations.SvaceTaskObject;

public class SvaceObjectUtils {

    public static SvaceAnalysisTask extractSvaceAnalysisTask(SvaceObject dataObject) {
	switch (dataObject.getType()){
	case TASK:
	    return ((SvaceTaskObject)dataObject).getTask();
	default:
	    // Any object type other than TASK is rejected here.
	    throw new IllegalStateException();
	}
    }

}
