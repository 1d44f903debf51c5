/*
 * Turns a warning type's severity and reliability into one numeric rank by multiplying a severity
 * score by a reliability factor. Scores run from 10 to 80 and factors from 0.1 to 1.0, so ranks
 * fall between 1 and 80.
 */
package ru.lanbetor.svace.warning.sarif;

import ru.lanbetor.svace.settings.Reliability;
import ru.lanbetor.svace.settings.Severity;

public class WarnTypeRankCalculator {

    public double calc(Severity severity, Reliability reliability) {
        // For example, Major with High gives 60 * 0.8 = 48.
        return severityRank(severity) * reliabilityKoef(reliability);
    }

    private double severityRank(Severity severity) {
        switch (severity) {
            case Critical:
                return 80;
            case Major:
                return 60;
            case Normal:
                return 50;
            case Minor:
                return 30;
            case Undefined:
                return 10;
        }
        // Reached only by a constant that has no case above.
        throw new IllegalArgumentException();
    }

    private double reliabilityKoef(Reliability reliability) {
        switch (reliability) {
            case VeryHigh:
                return 1.0;
            case High:
                return 0.8;
            case Average:
                return 0.5;
            case Low:
                return 0.3;
            case VeryLow:
                return 0.2;
            case Unknown:
                return 0.1;
        }
        throw new IllegalArgumentException();
    }

}
