/*
 * Splits a command line into commands with their options in one pass over the tokens. A token in
 * allowedMods starts a new command, and a token starting with "--" starts a named Argument. Any
 * other token is a value of the open Argument, or, right after a command, of an unnamed one. The
 * result always begins with a command named null that holds whatever came before the first mode.
 */
package ru.lanbetor.svace.projectdir.util.cli;

import java.util.LinkedList;
import java.util.Set;

public class CmdlineArgsParser {

    private LinkedList<CommandWithArgs> result = new LinkedList<CommandWithArgs>();
    private CommandWithArgs current = new CommandWithArgs(null);
    private Argument currentArg = null;
    /**
     * Only affects a bare value that has no open Argument: before the first mode it is an error,
     * after one it starts an unnamed Argument.
     */
    private boolean wasCommand = false;

    private CmdlineArgsParser() {}

    private void parseImpl(String[] cmdline, Set<String> allowedMods) throws ParseException {
        // Example: ["--v", "build", "x", "--o", "f"] with mode "build" gives a null command with
        // {v: []} followed by build with {null: [x], o: [f]}.
        for (String parsedArg : cmdline) {
            if (parsedArg == null)
                throw new ParseException("Null-arguments are not allowed.");
            if (allowedMods.contains(parsedArg))
                parseCommand(parsedArg);
            else if (parsedArg.startsWith("--")) {
                parseFlag(parsedArg);
            }
            else {
                parseArgValue(parsedArg);
            }
        }
        // Saves the last open Argument and command, which no later token would save.
        if (currentArg != null)
            current.addArg(currentArg);
        result.add(current);
    }

    private void parseCommand(String parsedArg) {
        if (currentArg != null)
            current.addArg(currentArg); //add argument to previous command
        result.add(current); //add previous command
        current = new CommandWithArgs(parsedArg); //new command
        currentArg = null;
        wasCommand = true;
    }

    private void parseFlag(String parsedArg) {
        if (currentArg != null) { // new flag, save previous
            current.addArg(currentArg);
        }
        // A flag followed directly by another flag or a mode keeps an empty value list.
        currentArg = new Argument(parsedArg.substring(2)); //cut '--'
    }

    private void parseArgValue(String parsedArg) throws ParseException {
        if (currentArg == null) {

            if (!wasCommand)
                throw new ParseException("Value [" + parsedArg
                        + "] is not a valid mode and does not have any related arguments");

            currentArg = new Argument(null); //just one argument value (any number of such values is allowed)
        }
        currentArg.addValue(parsedArg);
    }

    public static LinkedList<CommandWithArgs> parse(String[] cmdline, Set<String> allowedMods)
            throws ParseException {
        CmdlineArgsParser parser = new CmdlineArgsParser();
        parser.parseImpl(cmdline, allowedMods);

        return parser.result;
    }

    /**
     * A null option gives the message "Option must have exactly one argument."
     */
    public static ParseException createExceptionAboutUndefinedOption(String option) {
        final String optionStr = option == null ? "Option" : ("Option '--" + option + "'");
        return new ParseException(optionStr + " must have exactly one argument.");
    }
}
