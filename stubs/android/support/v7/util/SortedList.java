// Stand-in for the Android support library's android.support.v7.util.SortedList: a list kept in
// the order of its Callback's compare, where an added item that the callback calls the same as a
// held one replaces it; every change is reported to the callback.
package android.support.v7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class SortedList<T> {
    private final List<T> data = new ArrayList<>();
    private final Callback<T> callback;

    /**
     * klass is ignored here; the library builds its backing array from it.
     */
    public SortedList(Class<T> klass, Callback<T> callback) {
        this.callback = callback;
    }

    public int size() {
        return data.size();
    }

    public T get(int index) {
        return data.get(index);
    }

    /** Adds the item in order, or replaces the same item. */
    private void add(T item) {
        int index = firstNotBefore(item);
        for (; index < data.size() && callback.compare(data.get(index), item) == 0; index++) {
            if (callback.areItemsTheSame(data.get(index), item)) {
                T old = data.set(index, item);
                if (!callback.areContentsTheSame(old, item)) {
                    callback.onChanged(index, 1);
                }
                return;
            }
        }
        data.add(index, item);
        callback.onInserted(index, 1);
    }

    public void addAll(Collection<T> items) {
        for (T item : items) {
            add(item);
        }
    }

    public boolean remove(T item) {
        for (int index = firstNotBefore(item);
             index < data.size() && callback.compare(data.get(index), item) == 0; index++) {
            if (callback.areItemsTheSame(data.get(index), item)) {
                data.remove(index);
                callback.onRemoved(index, 1);
                return true;
            }
        }
        return false;
    }

    /** Binary search for the first index whose item does not sort before the given one. */
    private int firstNotBefore(T item) {
        int low = 0;
        int high = data.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (callback.compare(data.get(middle), item) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    public static abstract class Callback<T2> implements Comparator<T2> {
        @Override
        public abstract int compare(T2 o1, T2 o2);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onMoved(int fromPosition, int toPosition);

        public abstract void onChanged(int position, int count);

        public abstract boolean areContentsTheSame(T2 oldItem, T2 newItem);

        public abstract boolean areItemsTheSame(T2 item1, T2 item2);
    }
}
