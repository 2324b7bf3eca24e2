// Stand-in for the support library's ArraySet, which no reachable registry serves: a Set kept in
// one array list.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E e) {
        if (items.contains(e)) {
            return false;
        }
        return items.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        // Insertion order, unlike ArraySet's hash order.
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
