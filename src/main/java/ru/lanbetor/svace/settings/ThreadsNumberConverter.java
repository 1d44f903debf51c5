/*
 * Turns the Min, Auto and Max special values into a thread count based on the processor count the
 * JVM reports.
 */
package ru.lanbetor.svace.settings;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import ru.lanbetor.svace.settings.AutoIntProp.AutoPropConverter;
import ru.lanbetor.svace.settings.AutoIntProp.SpecialValues;
import ru.lanbetor.svace.util.ShorthandUtils;

public class ThreadsNumberConverter implements AutoPropConverter {
	private static final long serialVersionUID = 6852471427492799494L;

	@Override
	public int convertToInt(SpecialValues value) {
		if (value.equals(SpecialValues.Min)) {
			return 1;
		}

		OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
		int availableProcessors = mxBean.getAvailableProcessors();

		if (value.equals(SpecialValues.Auto)) {
			double load = mxBean.getSystemLoadAverage();

			// A negative load average means it is unavailable, so half the processors are used, at
			// least 1.
			if (load < 0) {
				return Math.max(1, availableProcessors / 2);
			}

			// Takes the load from the processor count: 8 processors at load 2.5 give (int)5.5 = 5,
			// and a load above the count still yields 1.
			int autoVal = (int)(availableProcessors - load);
			return Math.max(1, autoVal);
		}

		ShorthandUtils.check(value.equals(SpecialValues.Max));
		return availableProcessors;
	}
}
