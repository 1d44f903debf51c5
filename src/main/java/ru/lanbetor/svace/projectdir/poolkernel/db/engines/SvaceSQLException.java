/*
 * Wraps a JDBC SQLException as a SvaceProjectException, prefixing its message with a database
 * connection failure notice and keeping the original as the cause.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.engines;

import java.sql.SQLException;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

class SvaceSQLException extends SvaceProjectException
{
    private static final long serialVersionUID = 6433255615404203431L;

    public SvaceSQLException(SQLException cause)
    {
        super("Database connection failure: " + cause.getMessage(), "Try fixing it", cause);
    }

}
