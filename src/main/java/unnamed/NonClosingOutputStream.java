/*
 * Wraps an output stream so that calling close only flushes it.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Flushes instead of closing, so the wrapped stream stays open.
public final class NonClosingOutputStream extends FilterOutputStream {
    public NonClosingOutputStream(OutputStream output) {
        super(output);
    }

    @Override
    public final void close() throws IOException {
        flush();
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) throws IOException {
        // The whole range is forwarded to the wrapped stream in one call. FilterOutputStream's own
        // version would write it one byte at a time.
        out.write(buffer, offset, length);
    }
}
