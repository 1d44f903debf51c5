/*
 * Parses command-line arguments against registered options and prints a word-wrapped help page.
 * Callers register options with add0Arg, add1Arg, addHelp and addFreeOption before calling
 * parseCmdLine. Each registration fills optionMap, keyed by every synonym, and helpList, which
 * printHelp walks in registration order. parseCmdLine looks each token up in optionMap, hands the
 * following token to options that declare a parameter, and sends unmatched tokens to the single
 * free action if there is one. Help text goes through formatOutput, which wraps at maxHelpStrLen
 * and aligns descriptions after a name column at most maxCmdLen wide.
 */
package ru.lanbetor.svace.cmdline;

import static ru.lanbetor.svace.util.CollectionUtils.createArrayList;
import static ru.lanbetor.svace.util.CollectionUtils.createLinkedHashMap;
import static ru.lanbetor.svace.util.CollectionUtils.createLinkedHashSet;
import static ru.lanbetor.svace.util.ShorthandUtils.require;

import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.exception.SvaceIllegalStateException;

public class CommandLineInterface {

    /**
     * One help entry: cmdPartOfHelp is the left column of names and parameter, and helpMessage is
     * the wrapped text after the delimiter.
     */
    private static class CLIHelpItem {
        public final String helpMessage;
        public final String cmdPartOfHelp;

        public CLIHelpItem(String helpMessage, String cmdPartOfHelp) {
            this.helpMessage = helpMessage;
            this.cmdPartOfHelp = cmdPartOfHelp;
        }
    }

    /**
     * A registered option; addOption stores the same instance under each of its synonyms in
     * optionMap.
     */
    private static class CLIOption extends CLIHelpItem {
        public final Set<String> optionSynonyms;
        public final String paramName; // null if not expected
        public final OneArgOption action;

        public CLIOption(String helpMessage, Set<String> optionSynonyms,
                String paramName, OneArgOption action) {
            super(helpMessage, cmdPartOfHelp(optionSynonyms, paramName));
            this.optionSynonyms = optionSynonyms;
            this.paramName = paramName;
            this.action = action;
        }

        public void apply(String arg) {
            action.apply(arg);
        }
    }

    /**
     * Adapts a no-argument action to OneArgOption so optionMap holds one type. parseCmdLine passes
     * null for options without paramName, which is what the require check expects.
     */
    private static class OneToZeroAction implements OneArgOption {
        public final ZeroArgOption action;

        public OneToZeroAction(ZeroArgOption action) {
            this.action = action;
        }

        @Override
        public void apply(String arg) {
            require(arg == null);
            action.apply();
        }
    }

    /**
     * Joins the synonyms with ", " in the set's iteration order and appends the parameter name,
     * e.g. {-o, --out} with FILE gives "-o, --out FILE". An empty set gives just the name, which
     * is how free help items are built.
     */
    private static String cmdPartOfHelp(Set<String> optionSynonyms, String paramName) {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        for (String opt : optionSynonyms) {
            if (!first) {
                res.append(", ");
            }
            first = false;
            res.append(opt);
        }
        if (paramName != null) {
            res.append(' ').append(paramName);
        }
        return res.toString();
    }

    private final int identLen = 2;
    private final int maxCmdLen;
    private final int maxHelpStrLen;
    private final String delimiter = " : ";
    /**
     * Parse errors always go to stderr, whatever stream printHelp is given elsewhere.
     */
    private final PrintStream errOutput = System.err;

    private final String usage;
    private final String description;
    private List<CLIHelpItem> helpList = createArrayList();
    private Map<String, CLIOption> optionMap = createLinkedHashMap();
    /**
     * Receives every token that matches no registered name; addFreeOption allows only one.
     */
    private OneArgOption freeAction = null;

    public CommandLineInterface(int maxHelpStrLen, int maxCmdLen, String description) {
        this(maxHelpStrLen, maxCmdLen, null, description);
    }

    public CommandLineInterface(int maxHelpStrLen, int maxCmdLen,
            String usage, String description) {
        this.maxHelpStrLen = maxHelpStrLen;
        this.maxCmdLen = maxCmdLen;
        this.usage = usage;
        this.description = description;
    }

    /**
     * Returns false at the first unknown token when no free action is set, or when an option's
     * parameter is missing. Actions for earlier tokens have already run by then. A token equal to
     * a registered name is always handled as that option and is never passed to the free action.
     */
    public boolean parseCmdLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            CLIOption option = optionMap.get(opt);
            if (option == null) {
                if (freeAction == null) {
                    errOutput.println("Unknown option " + opt);
                    errOutput.println();
                    printHelp(errOutput);
                    return false;
                } else {
                    freeAction.apply(opt);
                }
            } else if (option.paramName != null) {
                // The value is the next token even if it starts with '-', e.g. "-o -v" gives "-v"
                // to -o.
                i++;
                if (i >= args.length) {
                    errOutput.println("Option " + opt + " has argument "
                            + option.paramName
                            + " but you didn't specify anything");
                    return false;
                }
                option.apply(args[i]);
            } else {
                option.apply(null);
            }
        }
        return true;
    }

    /**
     * Returns an empty string for zero or negative len; printHelp relies on this when a name is
     * wider than the clamped column.
     */
    private static String spaceStr(int len) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < len; i++) {
            res.append(' ');
        }
        return res.toString();
    }

    /**
     * Each text line starts with firstLinePrefix, and all later lines use otherLinePrefix. A word
     * is appended while len plus the word and a space stays below maxHelpStrLen; otherwise a new
     * line starts with otherLinePrefix.
     */
    private void formatOutput(PrintStream out, String firstLinePrefix, String otherLinePrefix, String text) {
        String prefix = firstLinePrefix;
        for (String line : text.split("\n")) {
            out.print(prefix);
            int len = prefix.length();
            boolean firstWord = true;
            // Splits on each single whitespace character, so consecutive spaces give empty words
            // that print as extra spaces and add one to len.
            for (String word : line.split("[\\s]")) {
                // The first word of a line is always printed, so a word longer than the limit
                // overflows the line. Example: limit 20, prefix length 10 and "alpha beta gamma":
                // alpha makes 16 < 20 and prints; beta makes 21 and wraps with len 14; gamma makes
                // 20, not below 20, and wraps again.
                if (len + word.length()+1 < maxHelpStrLen || firstWord) {
                    if (!firstWord) {
                        out.print(' ');
                    }
                    out.print(word);
                    len += word.length()+1;
                    firstWord = false;
                } else {
                    // After a wrap, len restarts at the prefix plus this word, without the
                    // trailing space that the other branch adds.
                    out.println();
                    out.print(otherLinePrefix);
                    out.print(word);
                    len = otherLinePrefix.length() + word.length();
                }
            }
            out.println();
            prefix = otherLinePrefix;
        }
    }

    public void printHelp(PrintStream out) {
        if (usage != null) {
            formatOutput(out, "", "", usage);
        }
        formatOutput(out, "", "", description);
        out.println();
        String ident = spaceStr(identLen);
        // The column is as wide as the longest name part, capped at maxCmdLen. With names of 6 and
        // 30 characters and maxCmdLen 20, it is 20: the 6-character name gets 14 padding spaces,
        // and the 30-character one pushes its delimiter past the column.
        int cmdPartLen = 0;
        for (CLIHelpItem opt : helpList) {
            cmdPartLen = Math.max(opt.cmdPartOfHelp.length(), cmdPartLen);
        }
        cmdPartLen = Math.min(maxCmdLen, cmdPartLen);
        int delimiterLen = delimiter.length();
        // Continuation lines are indented to where descriptions start: 2 + column width + 3 for "
        // : ".
        int helpIdentLen = identLen + cmdPartLen + delimiterLen;
        String helpIdent = spaceStr(helpIdentLen);
        out.println("Options:");
        for (CLIHelpItem opt : helpList) {
            String spaceStr = spaceStr(cmdPartLen - opt.cmdPartOfHelp.length());
            formatOutput(out, ident + opt.cmdPartOfHelp + spaceStr + delimiter,
                         helpIdent, opt.helpMessage);
        }
    }

    /**
     * The returned set is what cmdPartOfHelp iterates, so its order is the order in which the
     * synonyms appear in help.
     */
    public static Set<String> lists(String... strings) {
        return createLinkedHashSet(strings);
    }

    /**
     * A second registration throws SvaceIllegalStateException.
     */
    public void addFreeOption(OneArgOption action) {
        if (freeAction != null) {
            throw new SvaceIllegalStateException("Free action was already registered");
        }
        freeAction = action;
    }

    /**
     * Adds a help line with no parsing behaviour; it describes the free argument whose handling is
     * set by addFreeOption.
     */
    public void addFreeHelpItem(String arg, String help) {
        helpList.add(new CLIHelpItem(help, cmdPartOfHelp(Collections.<String>emptySet(), arg)));
    }

    public void add0Arg(String option, String help, ZeroArgOption action) {
        add0Arg(Collections.singleton(option), help, action);
    }

    public void add0Arg(Set<String> options, String help, final ZeroArgOption action) {
        require(!options.isEmpty());
        CLIOption opt = new CLIOption(help, options, null, new OneToZeroAction(action));
        addOption(opt);
    }

    /**
     * arg is the parameter name shown in help. Because it is non-null, parseCmdLine consumes the
     * following token for this option.
     */
    public void add1Arg(Set<String> options, String arg, String help, OneArgOption action) {
        require(!options.isEmpty());
        require(arg != null);
        CLIOption opt = new CLIOption(help, options, arg, action);
        addOption(opt);
    }

    /**
     * After printing, the option ends the JVM with status 0, so no later arguments are parsed.
     */
    public void addHelp(final PrintStream out, Set<String> options) {
        add0Arg(options, "display this message", new ZeroArgOption() {
            @Override
            public void apply() {
                printHelp(out);
                System.exit(0);
            }
        });
    }

    /**
     * Each synonym must be new; a clash throws SvaceIllegalStateException naming both options.
     * helpList gets one entry per option, however many synonyms it has.
     */
    private void addOption(CLIOption opt) {
        for (String synonym : opt.optionSynonyms) {
            CLIOption old = optionMap.get(synonym);
            if (old != null) {
                throw new SvaceIllegalStateException("Option " + old.cmdPartOfHelp
                        + " already contains option " + synonym
                        + " from " + opt.cmdPartOfHelp);
            }
            optionMap.put(synonym, opt);
        }
        helpList.add(opt);
    }

    public static interface ZeroArgOption {
        void apply();
    }

    public static interface OneArgOption {
        void apply(String arg);
    }

}
