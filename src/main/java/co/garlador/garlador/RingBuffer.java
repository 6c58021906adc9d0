package co.garlador.garlador;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * Keeps the last capacity items pushed, oldest first; when full, a push drops the oldest.
 */
class RingBuffer<T> extends AbstractList<T> {
    private final ArrayList<T> items = new ArrayList<>();
    private final int capacity;

    RingBuffer(int capacity) {
        this.capacity = capacity;
    }

    void push(T item) {
        if (items.size() == capacity) {
            items.remove(0);
        }
        items.add(item);
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
