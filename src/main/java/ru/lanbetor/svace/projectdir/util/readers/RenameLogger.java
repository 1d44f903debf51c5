/*
 * Parses rename lines of a diff-style summary and prints the old and new path to standard error;
 * delete and copy lines are ignored.
 */
package ru.lanbetor.svace.projectdir.util.readers;

public class RenameLogger extends LineOutputReader {

    @Override
    public void readLine(String line) {
        if (line.startsWith(" rename")) {
            System.err.println("renaming! " + line);
            // Cuts off " rename " (8 characters) and the space before the last '('; text without
            // braces becomes one whole substitution.
            String renaming = line.substring(8, line.lastIndexOf('(') - 1);
            if (renaming.indexOf('{') == -1) {
                renaming = "{" + renaming + "}";
            }

            int beginSubst = renaming.indexOf('{');
            int endSubst = renaming.indexOf('}');
            int change = renaming.indexOf(" => ");

            String prefix = renaming.substring(0, beginSubst);
            String suffix = renaming.substring(endSubst + 1);
            String before = renaming.substring(beginSubst + 1, change);
            String after = renaming.substring(change + 4, endSubst);

            // For "src/{a => b}/X.java" this gives "src/a/X.java" and "src/b/X.java"; with an
            // empty side, as in "src/{ => b}/X.java", the suffix's leading '/' is dropped, giving
            // "src/X.java".
            String nameBefore = prefix + before + (before.isEmpty() ? suffix.substring(1) : suffix);
            String nameAfter = prefix + after + (after.isEmpty() ? suffix.substring(1) : suffix);

            System.err.println("\t\t" + nameBefore + " => " + nameAfter);
        } else if (line.startsWith(" delete")) {
        } else if (line.startsWith(" copy")) {
        }
    }    
}
