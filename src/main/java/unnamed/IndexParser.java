/*
 * Parses the integer after a string's first four characters, e.g. "abcd42" gives 42.
 */
package unnamed;

import java.util.function.ToIntFunction;

public final class IndexParser implements ToIntFunction {
            @Override
            public final int applyAsInt(Object n) {return Integer.parseInt(((String) n).substring(4));}
        }
