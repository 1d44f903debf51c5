package ru.lanbetor.svace.cmdline;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import ru.lanbetor.svace.projectdir.api.API;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.SvaceUserSession;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.util.containers.Multimap;

/**
 * A single command action. It receives the API, a user session, the branch,
 * configuration entries and the remaining arguments, and writes to out.
 */
interface Worker {
    void work(API api, SvaceUserSession userSession, String branch, Multimap<String, String> conf, List<String> args, PrintStream out) throws SvaceAPIException, SvaceProjectException, IOException;
}
