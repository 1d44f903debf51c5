/*
 * Runs one administrative command against a server directory: it parses the argument list, picks a
 * COMMAND through the knownModes flag map and dispatches to the user and project managers taken
 * from an IServerManager. Commands that act on users, roles, groups or projects choose their
 * object kind with getScope from the command's first argument. Listings go to the CLIOutput,
 * status lines to the logger, and passwords are read through createPassword, which offers a
 * SecureRandom-generated fallback. Every exception thrown during dispatch is logged by its message
 * and becomes exit code 1; a completed command returns 0.
 */
package ru.lanbetor.svace.projectdir.network.newserver.cli;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.api.management.SvaceRole;
import ru.lanbetor.svace.projectdir.api.management.SvaceUser;
import ru.lanbetor.svace.projectdir.api.sample.IServerProjectManager;
import ru.lanbetor.svace.projectdir.log.SysErrLogger;
import ru.lanbetor.svace.projectdir.network.ProjectDirectoryContext;
import ru.lanbetor.svace.projectdir.network.newserver.IServerManager;
import ru.lanbetor.svace.projectdir.network.newserver.IServerUserManager;
import ru.lanbetor.svace.projectdir.network.newserver.Management;
import ru.lanbetor.svace.projectdir.network.newserver.users.PermScope;
import ru.lanbetor.svace.projectdir.network.newserver.users.Permission;
import ru.lanbetor.svace.projectdir.network.newserver.users.UserPermissions;
import ru.lanbetor.svace.projectdir.util.cli.CmdlineArgsParser;
import ru.lanbetor.svace.projectdir.util.cli.CommandWithArgs;
import ru.lanbetor.svace.projectdir.util.cli.ParseException;

public class ServerCLI {
    /**
     * Returns the process exit code, 0 or 1. Every command except UPGRADE dereferences users or
     * projects without a null check, so mgr must be non-null for them. in is read only by commands
     * that ask for a password.
     */
    public static int doCLIWork(String[] args, CLIInput in, CLIOutput out, CLIOutput err, IServerManager mgr,
                                ILogger logger, File serverDir, File distribDir) throws IOException {
        CommandWithArgs cmdline;
        COMMAND command = null;

        try{
            // The first parsed entry is set aside. Only the second entry's name is looked up in
            // knownModes, so with a single entry command stays null and usage is printed. Entries
            // after the second are not read.
            LinkedList<CommandWithArgs> line = CmdlineArgsParser.parse(args, knownModes.keySet());
            cmdline = line.removeFirst();
            if (!line.isEmpty()){
                cmdline = line.removeFirst();
                command = knownModes.get(cmdline.name);
            }
            // This covers both a missing command word and a word that no COMMAND flag matches.
            // Usage goes to err, not out.
            if (command == null){
                usage(err);
                return 1;
            }
        } catch (ParseException e) {
            usage(err);
            return 1;
        }

        // Both are fetched before the switch. UPGRADE never touches these two, and its mgr is null
        // when SvaceServerDirAdmin could not open the (older) directory.
        final IServerUserManager users = mgr == null ? null : mgr.getUsers();
        final IServerProjectManager projects = mgr == null ? null : mgr.getProjects();

        // Only the default branch sets this. Failures in the other branches leave through the
        // catch block instead.
        boolean fatalError = false;
        try {
            // command is non-null here, because the null case returned above.
            switch (command) {
                case CREATE_ADMIN:{
                    // The four steps must run in this order, since the IDs returned by addRole and
                    // addUser feed the later calls. Nothing in this block undoes earlier steps if
                    // a later one throws.
                    long adminRoleID = users.addRole("admin", "Users with server administrativer permissions");
                    long adminUserID = users.addUser("admin", createPassword(in, out));
                    users.addRoleToUser(adminUserID, adminRoleID);
                    // For SERVER scope no object ID applies, so -1 is passed. GRANT_PERMISSION
                    // uses the same value.
                    users.addRolePermission(adminRoleID, PermScope.SERVER, -1, Permission.ADMIN);
                    break;
                }
                case UPGRADE:{
                    // Over TCP there is no serverDir, and mgr is the running server's own manager.
                    if (serverDir == null)
                        throw new RuntimeException("Cannot upgrade the directory of a running server; stop the server first.");
                    if (mgr != null)
                        mgr.close();
                    mgr = null; // The manager was only used to close() it
                    // This will call server upgrade:
                    Management server = new Management(serverDir, distribDir, false, new SysErrLogger(), true);
                    // ...And this will call close():
                    server.close();
                    logger.logInfo("Server directory upgraded.");
                    break;
                }
                case ALLOW_ANONYMOUS_ACCESS:{
                    // A connection first logs in as this user with an empty password; the roles
                    // given to it decide what anonymous users may do.
                    users.addUser(ProjectDirectoryContext.ANONYMOUS_LOGIN, "");
                    logger.logInfo("Anonymous access allowed as user "+ProjectDirectoryContext.ANONYMOUS_LOGIN+".");
                    break;
                }
                case BLOCK_ANONYMOUS_ACCESS:{
                    // The user is removed by the ID looked up from the fixed anonymous login name.
                    users.removeUser(users.getUserID(ProjectDirectoryContext.ANONYMOUS_LOGIN));
                    logger.logInfo("Anonymous access denied.");
                    break;
                }
                case LIST:{
                    // Plural mode expects forms like "users": "users" becomes "user" (USER), and
                    // "project-groups" becomes "project-group" (GROUP).
                    final TARGET_SCOPE scope = getScope(cmdline, true);
                    switch(scope){
                        case USER:
                            final Collection<SvaceUser> lu = users.listUsers(null);
                            for(SvaceUser u : lu)
                                printUser(u, out);
                            break;
                        case ROLE:
                            final Collection<SvaceRole> lr = users.listRoles();
                            for(SvaceRole r : lr)
                                printRole(r, out);
                            break;
                        case GROUP:
                            Collection<SvaceProjectGroup> pg = projects.listGroups();
                            for(SvaceProjectGroup g : pg)
                                printGroup(g, out);
                            break;
                        case PROJECT:
                            // There is no direct project listing here. Projects are printed by
                            // walking each group returned by listGroups, so only projects
                            // reachable through those groups appear.
                            Collection<SvaceProjectGroup> pg1 = projects.listGroups();
                            for(SvaceProjectGroup g : pg1)
                                for(SvaceProject p : g.projects)
                                    printProject(p, out);
                            break;
                        // The token "permissions" does reach this case, because it strips to
                        // "permission", which is a valid TARGET_SCOPE name.
                        case PERMISSION:
                            throw new RuntimeException("Cannot list permissions in no context; use user/role command.");
                        default:
                    }
                    break;
                }
                case CREATE:{
                    final TARGET_SCOPE scope = getScope(cmdline, false);

                    // The object name is read from the option named after the scope, so "create
                    // --project-group G" reads key "project-group" and "create --user alice" reads
                    // key "user".
                    final String name = cmdline.getArgumentValue(scope.name, true);
                    final String desc = cmdline.getArgumentValue("desc", false);

                    switch(scope){
                        case USER:
                            String pass = createPassword(in, out);
                            users.addUser(name, pass);
                            logger.logInfo("User created.");
                            break;
                        case ROLE:
                            users.addRole(name, desc);
                            logger.logInfo("Role created.");
                            break;
                        case GROUP:
                            projects.addGroup(name, desc);
                            logger.logInfo("Project group created.");
                            break;
                        case PROJECT:
                            // The path is optional; without it the project is added with a null
                            // File. The group is resolved to its ID before addProject is called.
                            final String projectPath = cmdline.getArgumentValue("path", false);
                            final long gID = projects.getGroupID(cmdline.getArgumentValue("group", true));
                            projects.addProject(name,
                                                desc,
                                                gID,
                                                projectPath == null ? null : new File(projectPath));
                            logger.logInfo("Project created.");
                            break;
                        case PERMISSION:
                            throw new RuntimeException("Cannot create permissions in no context; use user/role command.");
                        default:
                    }
                    break;
                }
                case REMOVE:{
                    final TARGET_SCOPE scope = getScope(cmdline, false);
                    // Each removal first turns the given name into an ID through the matching
                    // getXxxID lookup.
                    final String name = cmdline.getArgumentValue(scope.name, true);

                    switch(scope){
                        case USER:
                            users.removeUser(users.getUserID(name));
                            logger.logInfo("User removed.");
                            break;
                        case ROLE:
                            users.removeRole(users.getRoleID(name));
                            logger.logInfo("Role removed.");
                            break;
                        case GROUP:{
                            // The group's ID is resolved once and used for both managers. The user
                            // manager's entries for the group are removed first, while the group
                            // still exists in the project manager.
                            final long gID = projects.getGroupID(name);
                            users.removeProjectGroup(gID);
                            projects.deleteGroup(gID);
                            logger.logInfo("Project group removed.");
                            break;
                        }
                        case PROJECT:{
                            // As for groups, the user manager drops its project entries before the
                            // project itself is deleted, using the same ID.
                            final long pID = projects.getProjectID(name);
                            users.removeProject(pID);
                            projects.deleteProject(pID);
                            logger.logInfo("Project removed.");
                            break;
                        }
                        case PERMISSION:
                            throw new RuntimeException("Cannot remove permissions in no context; use user/role command.");
                        default:
                    }
                    break;
                }
                case UPDATE:{
                    final TARGET_SCOPE scope = getScope(cmdline, false);
                    final String oldName = cmdline.getArgumentValue(scope.name, true);
                    // name and desc are optional and may be null. They are passed unchanged to
                    // modifyGroup and modifyProject, and the USER case ignores both.
                    final String name = cmdline.getArgumentValue("name", false);
                    final String desc = cmdline.getArgumentValue("desc", false);

                    switch(scope){
                        case USER:
                            // A user update changes only the password. The name given by --user
                            // selects the account and is not renamed.
                            String pass = createPassword(in, out);
                            users.updateUser(oldName, pass);
                            logger.logInfo("User updated.");
                            break;
                        case ROLE:
                            // FIXME: Implement!
                            throw new RuntimeException("Role renaming not implemented yet");
                        case GROUP:
                            projects.modifyGroup(projects.getGroupID(oldName), name, desc);
                            logger.logInfo("Project group updated.");
                            break;
                        case PROJECT:
                            projects.modifyProject(projects.getProjectID(oldName), name, desc);
                            logger.logInfo("Project updated.");
                            break;
                        case PERMISSION:
                            throw new RuntimeException("Cannot update permissions in no context; use user/role command.");
                        default:
                    }
                    break;
                }
                case VERIFY:{
                    final TARGET_SCOPE scope = getScope(cmdline, false);
                    if (scope != TARGET_SCOPE.USER)
                        throw new RuntimeException("Verification can only be performed on users!");
                    final String userName = cmdline.getArgumentValue(scope.name, true);
                    // An empty entry makes createPassword return a freshly generated candidate, so
                    // verification then checks that string.
                    final String pass = createPassword(in, out);
                    // The returned permissions are discarded; the call serves only as a check.
                    // "Correct password!" is printed whenever it returns without throwing, and a
                    // thrown exception ends in exit code 1.
                    users.getUserPermissions(userName, pass);
                    out.println("Correct password!");
                    break;
                }
                case PROJECT_GROUP:{
                    // The null key reads the value that follows the command word, as in the usage
                    // form "project-group GROUP --list-projects".
                    final String groupName = cmdline.getArgumentValue(null, true);
                    if (cmdline.args.containsKey("list-projects")){
                        final long groupID = projects.getGroupID(groupName);
                        final SvaceProjectGroup group = projects.getGroup(groupID);
                        for(SvaceProject p : group.projects)
                            printProject(p, out);
                    }else
                        throw new RuntimeException("Unknown command applied to project group!");
                    break;
                }
                case PROJECT:
                    throw new RuntimeException("No commands can be applied for projects.");
                case ROLE:{
                    final String roleName = cmdline.getArgumentValue(null, true);
                    final long roleID = users.getRoleID(roleName);
                    // The options are tested in a fixed order and only the first one present is
                    // acted on. A role is looked up even before an unknown option is rejected, so
                    // a missing role fails first.
                    if (cmdline.args.containsKey("list-permissions")){
                        final UserPermissions rolePermissions = users.listPermissionForRole(roleID);
                        printPermissions(rolePermissions, out, projects);
                    }else if (cmdline.args.containsKey("list-users")){
                        // listUsers is filtered to this single role ID, whereas LIST passes null.
                        final Collection<SvaceUser> users1 = users.listUsers(Collections.singleton(roleID));
                        for(SvaceUser u : users1)
                            printUser(u, out);
                    }else
                        throw new RuntimeException("You can only 'list-permissions' or 'list-users' for role!");
                    break;
                }
                case USER:{
                    final String userName = cmdline.getArgumentValue(null, true);
                    final long userID = users.getUserID(userName);
                    // Only one action runs per invocation, tested in this order: list-permissions,
                    // add-role, remove-role, list-roles. The user ID is resolved before any of
                    // them, so an unknown user fails before the option is examined.
                    if (cmdline.args.containsKey("list-permissions")){
                        final UserPermissions userPermissions = users.listPermissionForUser(userID);
                        printPermissions(userPermissions, out, projects);

                    }else if (cmdline.args.containsKey("add-role")){
                        final String roleName = cmdline.getArgumentValue("add-role", true);
                        final long roleID = users.getRoleID(roleName);
                        users.addRoleToUser(userID, roleID);
                        logger.logInfo("Role "+roleName+" added for user "+userName);
                    }else if (cmdline.args.containsKey("remove-role")){
                        final String roleName = cmdline.getArgumentValue("remove-role", true);
                        final long roleID = users.getRoleID(roleName);
                        users.removeRoleFromUser(userID, roleID);
                        logger.logInfo("Role "+roleName+" removed from user "+userName);
                    }else if (cmdline.args.containsKey("list-roles")){
                        final Collection<SvaceRole> roles = users.getUserRoles(userID);
                        for(SvaceRole role : roles)
                            printRole(role, out);
                    }else
                        throw new RuntimeException("Unknown command applied to user!");
                    break;
                }
                case GRANT_PERMISSION:{
                    // The permission level is the value after the command word, e.g.
                    // "grant-permission read --role R". Permission.fromString returns null for
                    // text it does not recognise.
                    final String permS = cmdline.getArgumentValue(null, true);
                    final Permission permission = Permission.fromString(permS);
                    if (permission==null)
                        throw new RuntimeException("Failed to parse permission");
                    final String roleName = cmdline.getArgumentValue("role", true);
                    final String groupName = cmdline.getArgumentValue("project-group", false);
                    final String projectName = cmdline.getArgumentValue("project", false);

                    // At most one target may be given. With neither, the grant applies
                    // server-wide.
                    if (projectName != null && groupName != null)
                        throw new RuntimeException("You can set up access permission only to one project group or one project (Or for the entire server). "+
                                                            "Please do not provide both group and project.");

                    final long roleID = users.getRoleID(roleName);
                    // data keeps -1 only for SERVER scope; otherwise it holds the resolved project
                    // or group ID.
                    long   data      = -1;
                    PermScope permScope = null;
                    if (projectName != null) {
                        permScope = PermScope.PROJECT;
                        data = projects.getProjectID(projectName);
                    } else if (groupName != null) {
                        permScope = PermScope.GROUP;
                        data = projects.getGroupID(groupName);
                    } else {
                        permScope = PermScope.SERVER;
                    }

                    users.addRolePermission(roleID, permScope, data, permission);
                    // For example, a grant on a group whose ID is 5 logs "...on GROUP[id=5]
                    // granted for role dev", while a server-wide grant omits the bracket part.
                    logger.logInfo("Permission "+permission.toString()+
                                            " on "+permScope.toString()+
                                            (permScope==PermScope.SERVER ? "" : "[id="+data+"]") +
                                            " granted for role "+roleName);
                    break;
                }
                case REVOKE_PERMISSION:{
                    // The target rules match GRANT_PERMISSION, but no permission level is read:
                    // the removal call names only the role, the scope and the target ID.
                    final String roleName = cmdline.getArgumentValue("role", true);
                    final String groupName = cmdline.getArgumentValue("project-group", false);
                    final String projectName = cmdline.getArgumentValue("project", false);

                    if (projectName != null && groupName != null)
                        throw new RuntimeException("You can set up access permission only to one project group or one project (Or for the entire server). "+
                                "Please do not provide both group and project.");

                    final long roleID = users.getRoleID(roleName);
                    long   data      = -1;
                    PermScope permScope = null;
                    if (projectName != null) {
                        permScope = PermScope.PROJECT;
                        data = projects.getProjectID(projectName);
                    } else if (groupName != null) {
                        permScope = PermScope.GROUP;
                        data = projects.getGroupID(groupName);
                    } else {
                        permScope = PermScope.SERVER;
                    }

                    users.removeRolePermission(roleID, permScope, data);
                    logger.logInfo("Access permissions " +
                                            " on "+permScope.toString()+
                                            (permScope==PermScope.SERVER ? "" : "[id="+data+"]") +
                                            " revoked from role "+roleName);
                    break;
                }
                default:
                    logger.logError("Internal error: command identified but not supported: "+command);
                    fatalError = true;
                    break;
            }

        } catch (Exception e) {
            // Only the message is logged; the stack trace and exception type are dropped.
            logger.logError(e.getMessage());
            return 1;
        }

        if (fatalError)
            return 1;
        return 0;
    }

    /**
     * Prints up to three sections, SERVER-WIDE, GROUP-WIDE and PROJECT-WIDE, each with its header
     * only when it has entries. Group and project IDs are resolved to names through one
     * project-manager lookup per entry, and each line is written as "name<TAB>permission".
     */
    private static void printPermissions(UserPermissions rolePermissions, CLIOutput out, IServerProjectManager mgr) throws SvaceAPIException, IOException {
        final Permission server = rolePermissions.serverPermission();
        if (server!=null){
            out.println("#SERVER-WIDE");
            printPermission(server, out);
        }

        final Set<Map.Entry<Long, Permission>> groups = rolePermissions.groupPermissions();
        if (!groups.isEmpty()){
            out.println("#GROUP-WIDE");
            for(java.util.Map.Entry<Long, Permission> e : groups){
                out.print(mgr.getGroup(e.getKey()).groupName);
                out.print("\t");
                printPermission(e.getValue(), out);
            }
        }

        final Set<Map.Entry<Long, Permission>> projects = rolePermissions.projectPermissions();
        if (!projects.isEmpty()){
            out.println("#PROJECT-WIDE");
            for(java.util.Map.Entry<Long, Permission> e : projects){
                out.print(mgr.getProject(e.getKey()).name);
                out.print("\t");
                printPermission(e.getValue(), out);
            }
        }
    }

    /**
     * Group, project and role printers each write the ID and name on one line and the description
     * on the next. The user printer writes the ID and name only.
     */
    private static void printGroup(SvaceProjectGroup group, CLIOutput out) throws IOException {
        out.println(group.ID+"\t"+group.groupName+"\n"+group.groupDescription);
    }

    private static void printProject(SvaceProject project, CLIOutput out) throws IOException {
        out.println(project.ID+"\t"+project.name+" @ "+project.projectFile+"\n"+project.description);
    }

    private static void printUser(SvaceUser user, CLIOutput out) throws IOException {
        out.println(user.uID+"\t"+user.name);
    }

    private static void printRole(SvaceRole role, CLIOutput out) throws IOException {
        out.println(role.gID+"\t"+role.name+"\n"+role.description);
    }

    private static void printPermission(Permission perm, CLIOutput out) throws IOException{
        out.println(perm.toString());
    }

    /**
     * Uses only the first argument name, in the iteration order of cmdline.arguments(); any others
     * are ignored here. In plural mode a trailing "s" is required and stripped, so "roles" gives
     * ROLE but "user" is rejected. In singular mode "users" matches no scope and is rejected too.
     */
    private static TARGET_SCOPE getScope(CommandWithArgs cmdline, boolean plural){
        String scopeS;

        try {
            // An empty argument set makes next() throw NoSuchElementException, which is reported
            // as a missing target.
            Iterator<String> iterator = cmdline.arguments().iterator();
            scopeS = iterator.next();
        } catch (NoSuchElementException e) {
            throw new RuntimeException("What to apply action to?");
        }

        if (plural){
            if (scopeS.endsWith("s"))
                scopeS = scopeS.substring(0, scopeS.length()-1);
            else
                throw new RuntimeException("Unknown action scope [plural mode expected in this command]: "+scopeS);
        }
        TARGET_SCOPE scope = TARGET_SCOPE.fromString(scopeS);
        if (scope == null)
            throw new RuntimeException("Unknown action scope: "+scopeS);
        return scope;
    }

    /**
     * Prints a fixed help text, one println per line. doCLIWork writes it to the error stream.
     */
    public static void usage(CLIOutput out) throws IOException {
        final String [] text = {
                "Usage: svace server [--server-dir DIR] admin <command> [<options>]",
                "This tool manages configuration of a Svace History Server.",
                "See docs/Svace-server-setup-guide.html for more information.",
                "",
                "Commands:",
                " list [ --users | --roles | --project-groups | --projects ]",
                " create [ --user USER | --role ROLE | --project-group GROUP",
                "        | --project PROJECT [--group GROUP --path DIR] ]",
                " remove [--user USER | --role ROLE",
                "        | --project-group GROUP | --project PROJECT ]",
                " update [ --user USER | --project-group GROUP | --project PROJECT ]",
                " user USER [ --list-permissions | --list-roles",
                "           | --add-role ROLE | --remove-role ROLE]",
                " role ROLE [ --list-permissions | --list-users ]",
                " grant-permission [ read | modify | admin ] --role ROLE",
                "                  [ --project PROJECT | --project-group GROUP ]",
                " revoke-permission --role ROLE",
                "                  [ --project PROJECT | --project-group GROUP ]",
                " project-group GROUP --list-projects",
                " upgrade",
                " create-admin",
                " allow-anonymous | deny-anonymous",
        };
        for(String line : text)
            out.println(line);
    }

    /**
     * Shows a generated candidate in plain text, then reads the entered password. A null or empty
     * entry selects the candidate; any other entry must be typed a second time and match exactly,
     * or the command aborts. CREATE_ADMIN, CREATE user, UPDATE user and VERIFY all call it.
     */
    static String createPassword(CLIInput in, CLIOutput out) throws IOException {
        String candidate = generatePassword();

        out.println("Enter user's password or press enter to use autogenerated password (without quotes): \""+candidate+"\"");
        out.print("Enter password:");
        String pass = in.readPasswd();
        if (pass==null || pass.isEmpty()){
            pass = candidate;
            out.println("Nothing entered: will use auto-generated password from above.");
        }else{
            out.print("Once again:");
            if(!pass.equals(in.readPasswd()))
                throw new RuntimeException("Passwords do not match; aborting");
        }
        return pass;
    }
    /**
     * Twelve characters, produced by generateString.
     */
    public static String generatePassword(){
        return generateString(12);
    }
    /**
     * Each character is drawn on its own from 95 consecutive codes starting at the space
     * character. With length 12 that gives 95^12 possible strings.
     */
    private static String generateString(int length)
    {
        char[] data = new char[length];
        SecureRandom rnd = new SecureRandom();

        for (int i=0; i<data.length; i++)
            data[i] = (char)(0x20+rnd.nextInt(0x7F-0x20));

        return new String(data);
    }




    /**
     * Maps each COMMAND flag to its constant. The key set is also handed to the parser as the set
     * of recognised command words, and the map cannot be modified after class initialisation.
     */
    public static final Map<String, COMMAND> knownModes;

    static {
        Map<String, COMMAND> temp = new HashMap<>();
        for (COMMAND command : COMMAND.values()) {
            // Two constants sharing a flag make put return the earlier one, and the thrown
            // exception then fails class initialisation, so no CLI call can run.
            if (temp.put(command.flag, command) != null)
                throw new RuntimeException("Svace internal error: Admin utility has conflicting expectations from command line. "+
                        "This must not happen in release versions.");
        }
        knownModes = Collections.unmodifiableMap(temp);
    }

    /**
     * name serves twice: it is the token getScope matches, and doCLIWork uses it as the option key
     * for the object's name.
     */
    enum TARGET_SCOPE {
        PROJECT("project"),
        GROUP("project-group"),
        USER("user"),
        ROLE("role"),
        PERMISSION("permission")
        ;

        public final String name;
        TARGET_SCOPE(String s){ name = s; }

        /**
         * Linear search over all constants; returns null for an unknown token, and getScope turns
         * that into an error.
         */
        static TARGET_SCOPE fromString(String s){
            for(TARGET_SCOPE scope : values())
                if (scope.name.equals(s))
                    return scope;
            return null;
        }
    }

    /**
     * Classifies each COMMAND; doCLIWork dispatches on the COMMAND constant itself.
     */
    enum COMMAND_TYPE{
        SERVICE, ACTION, TARGET, PERMISSION
    }

    /**
     * flag is the command word typed after "admin" and must be unique among constants, which the
     * static block checks. Several flags also equal TARGET_SCOPE names, but the two sets are
     * looked up in separate places.
     */
    public enum COMMAND {
        CREATE_ADMIN("create-admin", COMMAND_TYPE.SERVICE),
        UPGRADE("upgrade",COMMAND_TYPE.SERVICE),
        ALLOW_ANONYMOUS_ACCESS("allow-anonymous", COMMAND_TYPE.SERVICE),
        BLOCK_ANONYMOUS_ACCESS("deny-anonymous", COMMAND_TYPE.SERVICE),
        LIST("list", COMMAND_TYPE.ACTION),
        CREATE("create", COMMAND_TYPE.ACTION),
        REMOVE("remove", COMMAND_TYPE.ACTION),
        UPDATE("update", COMMAND_TYPE.ACTION),
        VERIFY("verify", COMMAND_TYPE.ACTION),
        PROJECT_GROUP("project-group", COMMAND_TYPE.TARGET),
        PROJECT("project", COMMAND_TYPE.TARGET),
        ROLE("role", COMMAND_TYPE.TARGET),
        USER("user", COMMAND_TYPE.TARGET),
        GRANT_PERMISSION("grant-permission",COMMAND_TYPE.PERMISSION),
        REVOKE_PERMISSION("revoke-permission",COMMAND_TYPE.PERMISSION),
        ;

        public final String flag;
        public final COMMAND_TYPE type;

        private COMMAND(String name, COMMAND_TYPE type) {
            this.flag = name;
            this.type = type;
        }
    }

}
