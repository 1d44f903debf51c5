package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

class DbTables
{
    public final String RUN_LIST_TABLE;
    public final String RUN_DATA_TABLE;
    public final String SLICE_TABLE;
    public final String BRANCH_TABLE;
    
    public final String BRANCH_STATE_TABLE; //to hold warning states on particular branch
    
    public final String COMMIT_TABLE; //to hold commits, data on commits and relationship between them
    
    public final String TRACE_TABLE; //to store trace serialized inside
    
    public final String META_TABLE; //to store some metadata
    
    public final String SERVER_TABLE;//tables to hold serialization for server descriptors
    
    public final String WARN_TABLE;//to hold serialized warnings

    /**
     * Every table name is dbPrefix plus a fixed suffix, e.g. prefix "p1_" gives "p1_svace_runs",
     * so different prefixes give disjoint table sets. A null prefix is concatenated as the text
     * "null".
     */
    public DbTables(String dbPrefix)
    {
        RUN_LIST_TABLE = dbPrefix + "svace_runs";
        RUN_DATA_TABLE = dbPrefix + "svace_run_results";
        SLICE_TABLE = dbPrefix + "svace_slices";
        COMMIT_TABLE = dbPrefix + "svace_warn_commits";
        TRACE_TABLE = dbPrefix + "svace_trace_data";
        META_TABLE = dbPrefix + "svace_meta_data";
        BRANCH_TABLE = dbPrefix + "svace_branches";
        BRANCH_STATE_TABLE = dbPrefix + "svace_warning_states";
        SERVER_TABLE = dbPrefix + "svace_servers";
        WARN_TABLE = dbPrefix + "svace_warn_data";
    }

}
