package net.zaldavik.android.com.monitor.httphelper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pieces for writing a multipart body with progress reports.
 */
public class CustomMultiPartEntity {

    /**
     * Told how many bytes have been written so far.
     */
    public interface ProgressListener {
        /**
         * The size of the file being sent, in bytes.
         */
        long getLength();

        /**
         * Called after every write with the total number of bytes written, headers included.
         */
        void onProgress(long transferred);

        /**
         * Called once, when the stream is created.
         */
        void onStart();
    }

    /**
     * Passes everything through to the wrapped stream and reports the running byte count.
     */
    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred = 0;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            listener.onStart();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            listener.onProgress(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.onProgress(transferred);
        }

        /**
         * Writes the text as UTF-8 bytes (multipart headers and boundaries).
         */
        public void writeBytes(String text) throws IOException {
            byte[] bytes = text.getBytes("UTF-8");
            write(bytes, 0, bytes.length);
        }
    }
}
