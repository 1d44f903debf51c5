/*
 * Wraps one trace chain and reports the info and location of its oldest node, the one reached by
 * following getPrevious until null. Equality and hashing go by the whole chain.
 */
package ru.lanbetor.svace.trace;

import java.io.Serializable;

import ru.lanbetor.svace.location.SourceLocation;

public class LocationInfo implements Serializable {
	private static final long serialVersionUID = -2590747950429994380L;

	private final IAttributeTrace trace;

	public LocationInfo(final IAttributeTrace trace) {
		this.trace = trace;
	}

    /**
     * For a single-node chain this returns that node itself; with a null trace it returns null.
     */
    private IAttributeTrace getOrigTrace() {
        IAttributeTrace prevTrace = null;
        IAttributeTrace t = trace;
        while (t != null) {
            prevTrace = t;
            t = t.getPrevious();
        }
        return prevTrace;
    }

	public TraceInfo getInfo() {
		return getOrigTrace().getInfo();
	}

	public SourceLocation getLoc() {
		return getOrigTrace().getLocation();
	}
	
	public IAttributeTrace getTrace() {
		return trace;
	}

	@Override
	public int hashCode() {
		return trace.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (!(o instanceof LocationInfo))
			return false;
		final LocationInfo that = (LocationInfo) o;
		return trace.equals(that.trace);
	}

	@Override
	public String toString() {
		return getInfo() + " at " + getLoc();
	}
}
