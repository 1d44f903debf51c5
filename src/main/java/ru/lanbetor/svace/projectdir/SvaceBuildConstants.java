/*
 * String constants naming the used build object, the used task object, the results object and the
 * full results object.
 */
package ru.lanbetor.svace.projectdir;

public class SvaceBuildConstants {

    public final static String USED_BUILD_OBJECT = "used-build-object";
    public final static String USED_TASK_OBJECT = "used-task-object";
    public final static String RESULTS_OBJECT = "results-object";
    public final static String FULL_RESULTS_OBJECT = "full-results-object";

}
