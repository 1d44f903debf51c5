/*
 * Stores groups and projects in two SQL tables using statements prepared once in the constructor,
 * and forwards each change to ProjectManagerReal. Every change method starts with conn.rollback()
 * to drop any uncommitted work, runs its statements, calls the matching ProjectManagerReal method,
 * and commits only if all of that succeeded. If anything throws before the commit, nothing is
 * committed and the next call's rollback discards the partial work. JDBC's rollback and commit
 * require auto-commit to be off on the connection. doInit drops and recreates both tables.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.api.SvaceAPIException;
import ru.lanbetor.svace.projectdir.api.management.SvaceProject;
import ru.lanbetor.svace.projectdir.api.management.SvaceProjectGroup;
import ru.lanbetor.svace.projectdir.poolkernel.db.DBConstants;

public class ProjectManagerDB implements IPM {
    private final Connection conn;
    /**
     * Every statement is reused across calls; each use clears its parameters before setting new
     * ones.
     */
    private final PreparedStatement listGroups, listGroupProjects, addGroup, modifyGroup, deleteGroupGroup,
            addProject, modifyProject, deleteProject, deleteGroupProjects;
    private final ProjectManagerReal realManager;
    private final PreparedStatement fixProjectPath;

    /**
     * The column positions used below follow the layouts doInit creates: groups are (ID, name,
     * description) and projects are (ID, gID, name, description, path).
     */
    private static final String PROJECT_GROUPS_TABLE = "project_groups";
    private static final String PROJECTS_TABLE = "projects";

    public ProjectManagerDB(Connection conn, ProjectManagerReal real) throws SvaceAPIException {
        this.conn = conn;

        try {
            listGroups = conn.prepareStatement("SELECT * FROM " + PROJECT_GROUPS_TABLE);
            listGroupProjects = conn.prepareStatement("SELECT * FROM " + PROJECTS_TABLE + " WHERE gID=?");
            addGroup = conn.prepareStatement("INSERT INTO " + PROJECT_GROUPS_TABLE + " VALUES (?,?,?)");
            modifyGroup = conn.prepareStatement("UPDATE " + PROJECT_GROUPS_TABLE + " SET name=?,description=? WHERE ID=?");
            deleteGroupGroup = conn.prepareStatement("DELETE FROM " + PROJECT_GROUPS_TABLE + " WHERE ID=?");
            addProject = conn.prepareStatement("INSERT INTO " + PROJECTS_TABLE + " VALUES (?,?,?,?,?)");
            modifyProject = conn.prepareStatement("UPDATE " + PROJECTS_TABLE + " SET name=?,description=? WHERE ID=?");
            fixProjectPath = conn.prepareStatement("UPDATE " + PROJECTS_TABLE + " SET path=? WHERE ID=?");
            deleteProject = conn.prepareStatement("DELETE FROM " + PROJECTS_TABLE + " WHERE ID=?");
            deleteGroupProjects = conn.prepareStatement("DELETE FROM " + PROJECTS_TABLE + " WHERE gID=?");
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to connect to server DB: " + e.toString());
        }

        this.realManager = real;
    }

    /**
     * Works in two passes: first every group row is read and its result set closed, then one
     * project query runs per group. Each group is rebuilt with its project list, replacing the
     * placeholder built with null projects.
     */
    Collection<SvaceProjectGroup> listGroups() throws SvaceAPIException {
        ResultSet data = null;
        try {
            // Starts the read from a clean transaction; the commit at the end closes it.
            conn.rollback();

            listGroups.clearParameters();
            data = listGroups.executeQuery();
            LinkedList<SvaceProjectGroup> resultWithoutProjects = new LinkedList<>();
            while (data.next()) {
                resultWithoutProjects.add(new SvaceProjectGroup(
                        data.getString(2), data.getString(3), null /* !!! NO PROJECTS !!! */,
                        data.getLong(1)));
            }
            try {
                data.close();
            } catch (SQLException e) {
                SvLog.error.println(e.toString());
            }

            LinkedList<SvaceProjectGroup> resultWithProjects = new LinkedList<>();
            for (SvaceProjectGroup group: resultWithoutProjects) {
                // Get all group projects
                listGroupProjects.clearParameters();
                listGroupProjects.setLong(1, group.ID);
                // Reusing the data variable lets the finally block close whichever result set was
                // opened last; the earlier ones are closed inline.
                data = listGroupProjects.executeQuery();
                LinkedList<SvaceProject> groupProjects = new LinkedList<>();
                while (data.next()) {
                    // project_id, group_id, name, description, path
                    groupProjects.add(new SvaceProject(
                            data.getString(3), data.getString(4), data.getLong(1),
                            group.ID, new File(data.getString(5))));
                }
                try {
                    data.close();
                } catch (SQLException e) {
                    SvLog.error.println(e.toString());
                }

                resultWithProjects.add(
                        new SvaceProjectGroup(group.groupName, group.groupDescription,
                                groupProjects, group.ID));
            }

            conn.commit();

            return resultWithProjects;
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to store data in DB: " + e.getMessage());
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (SQLException e) {
                    SvLog.error.println(e.toString());
                }
            }
        }
    }

    @Override
    public void addGroup(SvaceProjectGroup group) throws SvaceAPIException {
        try {
            conn.rollback();

            // do queries
            addGroup.clearParameters();
            addGroup.setLong(1, group.ID);
            addGroup.setString(2, group.groupName);
            addGroup.setString(3, group.groupDescription);
            addGroup.execute();
            for (SvaceProject project: group.projects) {
                transactAddProject(project, group.ID);
            }
            // Send request to real manager
            realManager.addGroup(group);

            // commit changes
            conn.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to store data in DB: " + e.getMessage());
        }
    }

    /**
     * @param group  new group instance
     */
    @Override
    public void modifyGroup(SvaceProjectGroup group, SvaceProject newProject, SvaceProject deletedProject) throws SvaceAPIException {
        try {
            conn.rollback();

            // do queries
            modifyGroup.clearParameters();
            modifyGroup.setString(1, group.groupName);
            modifyGroup.setString(2, group.groupDescription);
            modifyGroup.setLong(3, group.ID);
            modifyGroup.execute();
            if (deletedProject != null) {
                transactDeleteProject(deletedProject);
            }
            if (newProject != null) {
                transactAddProject(newProject, group.ID);
            }
            // Send request to real manager
            realManager.modifyGroup(group, newProject, deletedProject);

            // commit changes
            conn.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to store data in DB: " + e.getMessage());
        }
    }

    @Override
    public void deleteGroup(SvaceProjectGroup group) throws SvaceAPIException {
        try {
            conn.rollback();

            // do queries
            deleteGroupGroup.clearParameters();
            deleteGroupGroup.setLong(1, group.ID);
            deleteGroupGroup.execute();
            deleteGroupProjects.clearParameters();
            deleteGroupProjects.setLong(1, group.ID);
            deleteGroupProjects.execute();
            // Send request to real manager
            realManager.deleteGroup(group);

            // commit changes
            conn.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to store data in DB: " + e.getMessage());
        }
    }

    /**
     * Runs inside the caller's transaction and leaves the commit to the caller. The path is stored
     * in absolute form.
     */
    private void transactAddProject(SvaceProject project, Long groupID) throws SQLException {
        // do exact actions
        addProject.clearParameters();
        addProject.setLong(1, project.ID);
        addProject.setLong(2, groupID);
        addProject.setString(3, project.name);
        addProject.setString(4, project.description);
        addProject.setString(5, project.projectFile.getAbsolutePath());
        addProject.execute();
    }

    private void transactDeleteProject(SvaceProject project) throws SQLException {
        // do exact actions
        deleteProject.clearParameters();
        deleteProject.setLong(1, project.ID);
        deleteProject.execute();
    }

    @Override
    public void modifyProject(SvaceProject project, String oldName, SvaceProjectGroup context) throws SvaceAPIException {
        try {
            conn.rollback();

            // do queries
            modifyProject.clearParameters();
            modifyProject.setString(1, project.name);
            modifyProject.setString(2, project.description);
            modifyProject.setLong(3, project.ID);
            modifyProject.execute();
            // Send request to real manager
            realManager.modifyProject(project, oldName, context);

            // commit changes
            conn.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to store data in DB: " + e.getMessage());
        }
    }

    @Override
    public void fixProjectPath(SvaceProject project) throws SvaceAPIException {
        try {
            conn.rollback();

            // do queries
            fixProjectPath.clearParameters();
            fixProjectPath.setString(1, project.projectFile.getAbsolutePath());
            fixProjectPath.setLong(2, project.ID);
            fixProjectPath.execute();

            // commit changes
            conn.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to store data in DB: " + e.getMessage());
        }
    }

    /**
     * Any existing tables and their rows are dropped before being recreated. Group names are
     * UNIQUE in the schema, but project names are not.
     */
    public static void doInit(Connection conn) throws SvaceAPIException {
        Statement creator = null;
        try {
            creator = conn.createStatement();
            DBConstants.drop(creator, PROJECT_GROUPS_TABLE);
            creator.execute("CREATE TABLE " + PROJECT_GROUPS_TABLE + " (ID INTEGER NOT NULL UNIQUE," +
                    "name TEXT NOT NULL UNIQUE," +
                    "description TEXT NOT NULL);");

            DBConstants.drop(creator, PROJECTS_TABLE);
            creator.execute("CREATE TABLE " + PROJECTS_TABLE + " (ID INTEGER NOT NULL UNIQUE," +
                    "gID INTEGER NOT NULL," +
                    "name TEXT NOT NULL," +
                    "description TEXT NOT NULL," +
                    "path TEXT NOT NULL);");

            conn.commit();
        } catch (SQLException e) {
            throw new SvaceAPIException("Failed to init database: " + e.getMessage());
        } finally {
            if (creator != null) {
                try {
                    creator.close();
                } catch (SQLException e) {
                    // ignore
                }
            }
            try {
                // Runs on both paths: after a successful commit nothing is pending, and after a
                // failure it discards whatever was not committed.
                conn.rollback();
            } catch (SQLException e) {
                SvLog.minor.println("Failed to rollback DB after failure: " + e.getMessage());
            }
        }
    }
}
