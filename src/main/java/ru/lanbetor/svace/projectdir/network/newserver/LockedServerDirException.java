/*
 * SvaceAPIException subtype that only passes its message to the parent constructor.
 */
package ru.lanbetor.svace.projectdir.network.newserver;

import ru.lanbetor.svace.projectdir.api.SvaceAPIException;

public class LockedServerDirException extends SvaceAPIException{

    public LockedServerDirException(String message) {
        super(message);
    }

}
