package ru.lanbetor.svace.projectdir.util.filtering;

/**
 * Predicate over elements of type T. filter() wraps a source lazily through FilteredIterator, so
 * nothing is checked until the result is iterated.
 */
public abstract class Filter<T> {

    public abstract boolean verify(T element);

    /**
     * True when the filter needs warnings that are no longer present on the snapshot.
     */
    public boolean requiresInactiveWarnings() {
        return false;
    }

    public Iterable<T> filter(final Iterable<T> source) {
        return () -> new FilteredIterator<T>(this, source.iterator());
    }
}
