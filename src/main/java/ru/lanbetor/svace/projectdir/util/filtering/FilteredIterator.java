/*
 * Wraps a source iterator and yields only the elements the filter verifies, using a one-element
 * look-ahead. hasNext pulls from the source until a match appears, caches it in next and marks its
 * answer valid. next consumes that cached answer and clears the flag, so the following hasNext
 * looks ahead again. Removal is not supported.
 */
package ru.lanbetor.svace.projectdir.util.filtering;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredIterator<T> implements Iterator<T> {
    private final Iterator<T> source;
    private final Filter<T> filter;
    private T next = null;
    private boolean hasNextValid = false;
    private boolean hasNext = false;
    
    public FilteredIterator(Filter<T> filter, Iterator<T> source) {
        this.source = source;
        this.filter = filter;
    }
    
    @Override
    public boolean hasNext() {
        // Repeated hasNext calls without next return the cached answer instead of pulling and
        // discarding more source elements.
        if (hasNextValid) {
            return hasNext;
        }
        boolean result = false;
        while (!result && source.hasNext()) {
            T possibleNext = source.next();
            if (filter.verify(possibleNext)) {
                result = true;
                next = possibleNext;
            }
        }
        hasNextValid = true;
        hasNext = result;
        return hasNext;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        hasNextValid = false;
        return next;
    }

    @Override
    public void remove() {
        throw new RuntimeException("Unsupported");
    }
}
