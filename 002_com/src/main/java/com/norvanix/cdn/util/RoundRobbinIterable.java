package com.norvanix.cdn.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * <p>Set of elements whose iterators go round the elements endlessly, one after another.</p>
 * <p>Elements may be added and removed while an iterator is in use: the iterator goes on with the
 * elements present at each step, and has no next element only while the set is empty. Not
 * synchronized; callers guard it.</p>
 */
public class RoundRobbinIterable<T> implements Iterable<T> {

    /**
     * Duplicates are allowed. An element added twice comes round twice per cycle.
     */
    private final List<T> elements = new ArrayList<>();

    public boolean add(T element) {
        return elements.add(element);
    }

    public boolean remove(T element) {
        // Removes only the first equal element.
        return elements.remove(element);
    }

    public boolean contains(T element) {
        return elements.contains(element);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // index counts positions, not elements. Removing an earlier element shifts the later
            // ones one place down under it.
            private int index = 0;

            @Override
            public boolean hasNext() {
                // Never false while any element is present, so a for-each over this set does not
                // end by itself.
                return !elements.isEmpty();
            }

            @Override
            public T next() {
                if (elements.isEmpty()) {
                    throw new NoSuchElementException();
                }
                // Wraps after the last element, and also when removals have shrunk the list below
                // index. With [a, b, c], the fourth call returns a.
                if (index >= elements.size()) {
                    index = 0;
                }
                return elements.get(index++);
            }
        };
    }
}
