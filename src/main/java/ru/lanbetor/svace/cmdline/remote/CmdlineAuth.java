/*
 * Supplies remote credentials by prompting on the terminal: requestData reads a login and then a
 * password from standard input and returns them as a two-element array, login first, wrapping any
 * IOException in SvaceProjectException.
 */
package ru.lanbetor.svace.cmdline.remote;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.lanbetor.svace.projectdir.auth.IAuthProvider;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;

public class CmdlineAuth extends IAuthProvider {

    @Override
    protected String[] requestData() throws SvaceProjectException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try {
            String login = readLogin(reader);
            String pass = readPassword(reader);
            return new String[] {login, pass};
        } catch (IOException e) {
            throw new SvaceProjectException("Failed to obtain login data: " + e.getMessage(), "");
        }
    }

    private static String readLogin(BufferedReader reader) throws IOException {
        System.out.print("Remote login: ");
        return reader.readLine();
    }

    /**
     * Without an attached console, the password is read as an ordinary line from the shared
     * reader; with one, Console.readPassword reads it without echo.
     */
    private static String readPassword(BufferedReader reader) throws IOException {
        System.out.print("Remote password: ");
        Console cns = System.console();
        if (cns == null) {
            return reader.readLine();
        }
        return String.copyValueOf(cns.readPassword());
    }

}
