/*
 * A blocking byte ring buffer: write waits while it is full, and read waits while it is empty and
 * gives -1 once setEOF was called and all held bytes are read. Every method locks the same object,
 * and each change wakes all waiters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

// StreamPumpとネイティブオーディオの間のデータライン (リングバッファ)
class DataLine extends InputStream {
    byte[] buffer;
    int readPos;
    int writePos;
    int available;
    boolean eof;

    // プレーヤーと第2引数はラインでは使わない
    public DataLine(AudioStreamPlayer host, int limit, int capacity) {
        buffer = new byte[capacity];
    }

    /**
     * The old bytes stay in the array, but they are overwritten before they can be read again.
     */
    public synchronized void reset() {
        readPos = 0;
        writePos = 0;
        available = 0;
        eof = false;
    }

    // 空きができるまで待って書き込む
    public synchronized void write(byte[] data, int length) throws InterruptedException {
        for (int i = 0; i < length; i++) {
            while (available == buffer.length)
                wait();
            buffer[writePos] = data[i];
            // Positions wrap with the modulo, so with capacity 4 a write at index 3 goes on at
            // index 0.
            writePos = (writePos + 1) % buffer.length;
            available++;
            notifyAll();
        }
    }

    public synchronized void setEOF() {
        eof = true;
        notifyAll();
    }

    // ネイティブオーディオの読み出し: データを待ち、終わりでは -1
    public synchronized int read() throws IOException {
        try {
            while (available == 0 && !eof)
                wait();
        } catch (InterruptedException ex) {
            // An interrupt while waiting reaches the caller as an I/O error.
            throw new InterruptedIOException();
        }
        // Reached only with eof set, so bytes written before setEOF are still read first.
        if (available == 0)
            return -1;
        // Masked so that bytes 128 to 255 come out positive and never look like the -1 end.
        int value = buffer[readPos] & 0xff;
        readPos = (readPos + 1) % buffer.length;
        available--;
        notifyAll();
        return value;
    }
}
