/*
 * Supplies passwords to CLI commands; the TCP server asks its connected client.
 */
package ru.lanbetor.svace.projectdir.network.newserver.cli;

import java.io.IOException;

public interface CLIInput {
	String readPasswd() throws IOException;
}
