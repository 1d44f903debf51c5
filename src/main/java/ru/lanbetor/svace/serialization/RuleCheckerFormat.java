/*
 * Loads a rule-checker CSV warnings file into ProjectAnalysisResults, keeping only rows the line
 * checker accepts and naming the project through CSVFormat.getProjectName.
 */
package ru.lanbetor.svace.serialization;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import ru.lanbetor.svace.result.ProjectAnalysisResults;

public class RuleCheckerFormat {

	public static ProjectAnalysisResults load(File warningsFile) throws IOException {

		final Pattern numbers = Pattern.compile("\\d+");
		final Pattern severity = Pattern.compile("(CRITICAL|MAJOR|MINOR)");

		CSVFormat.LineChecker ressearcher = new CSVFormat.LineChecker() {

			@Override
			public boolean check(String[] elems) throws IOException {
				// Rows pass with at least six fields, all-digit fields 1 and 2, and field 4
				// exactly CRITICAL, MAJOR or MINOR, since matches() needs the whole field.
				if (elems.length < 6 ||
						!numbers.matcher(elems[1]).matches() ||
						!numbers.matcher(elems[2]).matches() ||
						!severity.matcher(elems[4]).matches()
						) {
					return false;
				}
				return true;
			}

		};
		// Columns: source, line, column, rule, severity, warning message
		CSVFormat csvFormat = new CSVFormat(0, 1, 3, 5, ressearcher);

		String prjName = CSVFormat.getProjectName(warningsFile);

		return new ProjectAnalysisResults(prjName, new File(""), csvFormat.readWarnings(warningsFile), null);
	}

}
