/*
 * Supplies authentication data as a string array. getData delegates to the subclass's requestData,
 * and getAnonymousProvider always returns the name anonymous followed by an empty entry.
 */
package ru.lanbetor.svace.projectdir.auth;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public abstract class IAuthProvider 
{
    @Deprecated
    public void init(String serverSalt, String sessionSalt) {}
    
    protected abstract String[] requestData() throws SvaceProjectException;

    public String[] getData() throws SvaceProjectException
    {
        return requestData();
    }

    public static IAuthProvider getAnonymousProvider()
    {
        return new IAuthProvider(){
            @Override
            protected String[] requestData()
            {
                return new String[] {"anonymous", ""};
            }};
    }
}
