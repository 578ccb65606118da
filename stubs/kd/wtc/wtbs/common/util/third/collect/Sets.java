// Stand-in for the attendance base library's bundled set factory (Guava-like).
package kd.wtc.wtbs.common.util.third.collect;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class Sets {

    @SafeVarargs
    public static <E> HashSet<E> newHashSet(E... elements) {
        HashSet<E> set = new HashSet<>(Maps.capacity(elements.length));
        Collections.addAll(set, elements);
        return set;
    }

    public static <E> HashSet<E> newHashSet(Iterable<? extends E> elements) {
        if (elements instanceof Collection) {
            return new HashSet<>((Collection<? extends E>) elements);
        }
        HashSet<E> set = new HashSet<>();
        for (E element : elements) {
            set.add(element);
        }
        return set;
    }

    public static <E> HashSet<E> newHashSetWithExpectedSize(int expectedSize) {
        return new HashSet<>(Maps.capacity(expectedSize));
    }
}
