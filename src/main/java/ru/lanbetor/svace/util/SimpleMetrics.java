/*
 * Accumulates a count, a sum and a running maximum of long values in atomic fields, so several
 * threads can call update at once. mul and div return scaled copies, and mergeWith folds another
 * instance into this one.
 */
package ru.lanbetor.svace.util;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe statistics over a series of values: maximum, count and sum.
 */
public class SimpleMetrics {
	private AtomicLong max; // max single value
	private AtomicLong number; // number of updates
	private AtomicLong sum; // sum of all values

	private static final boolean format = true;


	public static void updateMax(AtomicLong v, long val) {
		long curMax;
		// Compare-and-set loop that retries until the stored maximum is at least val, so a larger
		// value stored concurrently is never overwritten.
		do {
			curMax = v.get();
			if (val <= curMax)
				break;
		} while (!v.compareAndSet(curMax, val));
	}

	public SimpleMetrics()
	{
		// The maximum starts at 0, so negative values never raise it.
		max = new AtomicLong();
		number = new AtomicLong();
		sum = new AtomicLong();

		max.set(0);
		number.set(0);
		sum.set(0);
	}

	public SimpleMetrics mul(int n)
	{
		SimpleMetrics res  = new SimpleMetrics();
		// Max and sum are scaled but the count is kept, so the average scales by n as well.
		res.max.set(this.max.get() * n);
		res.sum.set(this.sum.get() * n);
		res.number.set(this.number.get());
		return res;
	}

	public SimpleMetrics div(int n)
	{
		SimpleMetrics res  = new SimpleMetrics();
		// Integer division truncates, so a sum of 7 divided by 2 gives 3; an n of 0 throws
		// ArithmeticException.
		res.max.set(this.max.get() / n);
		res.sum.set(this.sum.get() / n);
		res.number.set(this.number.get());
		return res;
	}

	public void mergeWith(SimpleMetrics a)
	{
		long aMax = a.getMax();
		
		// The maximum combines through the same compare-and-set loop, while the count and sum are
		// added.
		updateMax(max, aMax);
		number.addAndGet(a.number.get());
		sum.addAndGet(a.sum.get());
	}

	public void update(long val)
	{
		number.incrementAndGet();
		sum.addAndGet(val);
		updateMax(max, val);
	}

	public long getMax()
	{
		return max.get();
	}

	public float getAverage()
	{
		// With no updates this is 0 divided by 0 in float arithmetic, which gives NaN.
		return (float)sum.get() / number.get();
	}

	public long getNumber()
	{
		return number.get();
	}


	public long getSum()
	{
		return sum.get();
	}



	private String format(long val) {
		String str = String.valueOf(val);
		return formatDigitString(str);
	}

	private String format(float val) {
		String str = String.valueOf(val);
		return formatDigitString(str);
	}

	private String formatDigitString(String str) {
		return Utils.formatDigitString(str);
	}

	public void printReport(PrintStream out) {
		out.println(" max: " + format(getMax()));
		out.println(" average: " + format(getAverage()));
		out.println(" number: " + format(getNumber()));
		out.println(" sum: " + format(getSum()));
	}
}
