/*
 * Builds a rank lookup keyed by warning type name: create captures the suppression settings, and
 * each getRank call reads that type's properties and passes their severity and reliability to one
 * shared WarnTypeRankCalculator.
 */
package ru.lanbetor.svace.warning.sarif;

import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;

public interface WarnTypeRankProvider {

    double getRank(String warnTypeName);

    static WarnTypeRankProvider create(SuppressionSettings settings) {
        return new WarnTypeRankProvider() {

            private final WarnTypeRankCalculator calculator = new WarnTypeRankCalculator();

            @Override
            public double getRank(String warnTypeName) {
                WarnTypePropI prop = settings.getWarningProperty(warnTypeName);
                // Unknown type names rank 0, which is below any calculated rank.
                if (prop == null) {
                    return 0;
                }
                return calculator.calc(prop.getSeverity(), prop.getReliability());
            }
        };
    }
}
