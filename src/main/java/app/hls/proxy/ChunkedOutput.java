/*
 * Wraps a PrintStream so that a server can send a body of unknown length. Callers write any number
 * of chunks and may flush between them, then must call close exactly once at the end, because only
 * close sends the final chunk.
 */
package app.hls.proxy;

import java.io.PrintStream;

/**
 * Writes a response body in HTTP/1.1 chunked transfer encoding: each write is sent as its length
 * in hex, CRLF, the bytes and CRLF, and close ends the body with a zero-length chunk.
 */
public class ChunkedOutput {
    private final PrintStream output;

    public ChunkedOutput(PrintStream output) {
        this.output = output;
    }

    /**
     * An empty write sends nothing, since a zero-length chunk would end the body.
     */
    public void write(byte[] buffer, int offset, int length) {
        if (length <= 0) return;
        // For example, 300 bytes produce the size line "12c".
        output.print(Integer.toHexString(length) + "\r\n");
        output.write(buffer, offset, length);
        output.print("\r\n");
    }

    public void flush() {
        output.flush();
    }

    /**
     * True once writing to the client has failed, for example after it disconnected.
     */
    public boolean checkError() {
        return output.checkError();
    }

    /**
     * Sends the closing zero-length chunk and closes the stream.
     */
    public void close() {
        output.print("0\r\n\r\n");
        output.flush();
        output.close();
    }
}
