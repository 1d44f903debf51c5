/*
 * Stores one parsed command: its mode name (null for tokens before any mode) and its options keyed
 * by name. Lookups return either an option's raw value list or a single value, and throw
 * ParseException when a required option is missing or has the wrong number of values. The options
 * can also be rendered back into command text.
 */
package ru.lanbetor.svace.projectdir.util.cli;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import ru.lanbetor.svace.util.CollectionUtils;

public class CommandWithArgs {

    public final String name;
    /**
     * A LinkedHashMap keeps the order in which options were first added, which getArgumentString
     * follows; unnamed values sit under the null key.
     */
    public final HashMap<String, Argument> args = new LinkedHashMap<String, Argument>();

    public CommandWithArgs(String name) {
        this.name = name;
    }

    /**
     * A second Argument with the same name replaces the first, so "--o a --o b" keeps only b.
     */
    public void addArg(Argument currentArg) {
        args.put(currentArg.getName(), currentArg);
    }

    public String getArgumentValue(String argument, boolean isRequired) throws ParseException {
        return getArgumentValue(argument, isRequired, false);
    }

    /**
     * For an optional option, absence or an empty value list gives null and more than one value
     * throws. For a required one, anything but exactly one value throws. doRemove drops the entry
     * only when it is present and the lookup succeeds.
     */
    public String getArgumentValue(String argument, boolean isRequired, boolean doRemove)
            throws ParseException
    {
        List<String> data;
        try {
            data = getArgumentValues(argument);
        } catch (ParseException e) {
            if (isRequired)
                throw e;
            return null;
        }
        String result;
        if (data.size() != 1) {
            if (data.size() != 0 || isRequired)
                throw CmdlineArgsParser.createExceptionAboutUndefinedOption(argument);
            result = null;
        } else
            result = data.get(0);
        if (doRemove)
            args.remove(argument);
        return result;
    }

    public List<String> getArgumentValues(String argument) throws ParseException {
        Argument data = args.get(argument);
        if (data == null) {
            // For the null key the message is just "Argument".
            throw new ParseException(argument == null ? "Argument"
                    : ("Expected argument '--" + argument + "'" + " not set!"));
        }
        return data.getValues();
    }

    public Iterable<String> arguments() {
        return args.keySet();
    }

    public String getArgumentString() {
        List<Argument> values = CollectionUtils.createArrayList(args.values());
        return values.stream().map(Argument::getArgumentString).collect(Collectors.joining(" "));
    }

    /**
     * Example: build with {null: [x], o: [f]} gives "build x --o f".
     */
    public String getCommandString() {
        if (args.isEmpty())
            return name;
        return name + " " + getArgumentString();
    }
}
