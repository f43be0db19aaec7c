/*
 * Maps a File to its bare name for stream or collection use; anything other than a File fails with
 * a ClassCastException.
 */
package unnamed;

import java.io.File;
import java.util.function.Function;

public final class FileNameFunction implements Function {
    @Override
    public final Object apply(Object u) {
        return ((File) u).getName();
    }
}
