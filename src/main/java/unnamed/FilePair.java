/*
 * Immutable holder for two File references, primary and secondary, with no checks on either.
 */
package unnamed;

import java.io.File;

public final class FilePair {
        public final File primaryFile;
        public final File secondaryFile;
        public FilePair(File primary, File secondary) {
            primaryFile = primary;
            secondaryFile = secondary;
        }
    }
