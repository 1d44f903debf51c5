/*
 * Holds one command-line option, an optional name without the leading "--" plus its ordered
 * values, and renders them back to text.
 */
package ru.lanbetor.svace.projectdir.util.cli;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import ru.lanbetor.svace.util.ShorthandUtils;

public class Argument {

    private final List<String> values = new LinkedList<String>();
    private final String name;

    /**
     * The first element is the name and the rest are values, so create("out", "a", "b") renders as
     * "--out a b"; at least one element is required.
     */
    public static Argument create(String... nameWithValues) {
        ShorthandUtils.requireStrict(nameWithValues.length > 0);
        Argument arg = new Argument(nameWithValues[0]);
        for (int i = 1; i < nameWithValues.length; i++)
            arg.addValue(nameWithValues[i]);
        return arg;
    }

    public Argument(String name) {
        this.name = name;
    }

    /**
     * Returns the field itself, so callers can change the values.
     */
    public List<String> getValues() {
        return values;
    }

    public void addValue(String val) {
        values.add(val);
    }

    public String getName() {
        return name;
    }

    /**
     * A null name stands for bare values that follow a command; they are joined by spaces with no
     * flag.
     */
    public String getArgumentString() {
        if (name == null)
            return values.stream().collect(Collectors.joining(" "));

        final String origFlag = "--" + name;
        if (values.isEmpty())
            return origFlag;

        return origFlag + " " + values.stream().collect(Collectors.joining(" "));
    }
}
