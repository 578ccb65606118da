// Stand-in for the attendance base library's tuple holder (Tuple2 with public item1/item2).
package kd.wtc.wtbs.common.util;

import java.io.Serializable;
import java.util.Objects;

public class Tuples {

    public static class Tuple2<A, B> implements Serializable {

        private static final long serialVersionUID = 1L;

        public final A item1;
        public final B item2;

        public Tuple2(A item1, B item2) {
            this.item1 = item1;
            this.item2 = item2;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Tuple2)) {
                return false;
            }
            Tuple2<?, ?> other = (Tuple2<?, ?>) o;
            return Objects.equals(item1, other.item1) && Objects.equals(item2, other.item2);
        }

        @Override
        public int hashCode() {
            return Objects.hash(item1, item2);
        }

        @Override
        public String toString() {
            return "(" + item1 + ", " + item2 + ")";
        }
    }
}
