/*
 * Abstract logger in which subclasses implement only log(message, type). The other methods route
 * into it, turning throwables into text with Utils.exToString and tagging the entry ERROR or INFO.
 */
package ru.lanbetor.svace.projectdir.api;

import ru.lanbetor.svace.util.Utils;

public abstract class ILogger
{

    public enum MessageType { INFO, ERROR }

    public abstract void log(String message, MessageType type);
    
    public void log(final Throwable e)
    {
        log(Utils.exToString(e), MessageType.ERROR);
    }

    public void logError(final String message)
    {
        log(message, MessageType.ERROR);
    }

    public void logError(final String message, final Throwable cause)
    {
        // The message comes first, then a newline, then the cause's text.
        log(message + '\n' + Utils.exToString(cause), MessageType.ERROR);
    }

    public void logInfo(final String message)
    {
        log(message, MessageType.INFO);
    }
}
