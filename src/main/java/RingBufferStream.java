/*
 * A fixed-size circular byte buffer passes data from a writer thread calling write to a reader
 * calling read, and both poll every WAIT_MILLIS instead of using wait and notify. available counts
 * the bytes not yet read, while writePos and readPos wrap at capacity. eof means no more data will
 * come, and source.stopped ends waiting on both sides. kind changes behaviour: only kind 1
 * supports skip_bytes and drains its remaining bytes after a stop, while kind 0 reports the end
 * through source.endOfVoice.
 */
import java.io.IOException;
import java.io.InputStream;

class RingBufferStream extends InputStream {
    UrlAudioStreamer source;
    static final int WAIT_MILLIS = 50;
    byte[] buffer;
    int capacity;
    int writePos;
    int readPos;
    int available;
    boolean eof;
    boolean closed;
    boolean paused;
    int kind; // 1: the file buffer, 0: the play buffer
    private final UrlAudioStreamer host;
    public static int instances = 0;

    public RingBufferStream(UrlAudioStreamer host, UrlAudioStreamer source, int kind, int capacity) {
        this.host = host;
        this.eof = false;
        this.closed = false;
        this.kind = kind;
        this.source = source;
        this.capacity = capacity;
        this.buffer = new byte[this.capacity];
        this.reset();
    }

    /**
     * Empties the buffer so writing starts again at position 0.
     */
    public synchronized void reset() {
        this.readPos = 0;
        this.writePos = 0;
        this.available = 0;
        this.eof = false;
    }

    /**
     * Marks the whole buffer as unread, finished data, so the bytes already held can be read again
     * from the start.
     */
    public synchronized void restart() {
        this.readPos = 0;
        this.writePos = 0;
        this.available = this.capacity;
        this.eof = true;
    }

    public void setEOF() {
        this.eof = true;
    }

    public void write(byte[] data, int length) {
        boolean guarded = UrlAudioStreamer.guard != 0;
        boolean mayWrite = !guarded;

        while (true) {
            if (mayWrite) {
                // wait for room unless the stream has ended or the source has stopped
                if (!guarded && this.available + length > this.capacity && !this.eof && !this.source.stopped) {
                    mayWrite = false;
                    continue;
                }

                synchronized (this) {
                    int end = this.writePos + length;
                    int bound = this.capacity;
                    copy: {
                        if (!guarded) {
                            if (end <= bound) {
                                System.arraycopy(data, 0, this.buffer, this.writePos, length);
                                break copy;
                            }
                            // A copy that runs past the end is split. With capacity 100, writePos
                            // 90 and length 25, firstPart is 10 bytes at 90..99, the other 15 go
                            // to 0..14, and writePos becomes 115 - 100 = 15.
                            end = this.capacity;
                            bound = this.writePos;
                        }

                        // split the copy where it wraps around the end of the buffer
                        int firstPart = end - bound;
                        System.arraycopy(data, 0, this.buffer, this.writePos, firstPart);
                        System.arraycopy(data, firstPart, this.buffer, 0, length - firstPart);
                        if (guarded) {
                            System.arraycopy(data, 0, this.buffer, this.writePos, length);
                        }
                    }

                    this.available += length;
                }

                this.writePos += length;
                if (!guarded && this.writePos < this.capacity) {
                    return;
                }

                this.writePos -= this.capacity;
                return;
            }

            try {
                Thread.sleep(WAIT_MILLIS);
            } catch (InterruptedException e) {
            }

            mayWrite = true;
        }
    }

    public int read() throws IOException {
        boolean guarded = UrlAudioStreamer.guard != 0;
        byte value = 0;
        int flag = this.available;
        if (!guarded) {
            if (flag == 0) {
                // block until data arrives, the stream ends or the source stops
                while (this.available == 0 && !this.eof && !this.source.stopped) {
                    try {
                        Thread.sleep(WAIT_MILLIS);
                    } catch (InterruptedException e) {
                    }
                }
            }

            // After a stop, the play buffer (kind 0) fails at once, but the file buffer throws
            // only when it has no bytes left.
            if (this.source.stopped && (this.kind == 0 || this.available <= 0)) {
                throw new IOException();
            }

            flag = this.paused ? 1 : 0;
        }

        int state;
        if (!guarded) {
            // State 1 rechecks the pause flag, state 0 sleeps, and state 2 loads eof into flag
            // before state 3 reads. A paused stream cycles 1, 0, 1 until paused clears.
            state = flag != 0 ? 1 : 2;
        } else {
            state = 3;
        }

        // wait while paused, then check for the end of the stream before reading a byte
        while (true) {
            switch (state) {
                case 0:
                    try {
                        Thread.sleep(WAIT_MILLIS);
                    } catch (InterruptedException e) {
                    }

                    state = 1;
                    continue;
                case 1:
                    flag = this.paused ? 1 : 0;
                    break;
                case 2:
                    if (!guarded) {
                        flag = this.eof ? 1 : 0;
                        state = 3;
                        continue;
                    }

                    state = 0;
                    continue;
                default:
                    if (!guarded) {
                        // Returns -1 only when eof is set and nothing is left. The play buffer
                        // first tells its source that the voice has ended.
                        if (flag == 1 && this.available <= 0) {
                            if (this.kind == 0) {
                                this.source.endOfVoice(decryptString(""));
                            }

                            return -1;
                        }

                        synchronized (this) {
                            try {
                                value = this.buffer[this.readPos];
                            } catch (ArrayIndexOutOfBoundsException e) {
                                System.out.println(this.readPos);
                            }

                            --this.available;
                        }

                        // The mask maps the signed byte to 0..255, so byte -1 returns 255 and
                        // never looks like end of stream.
                        int result = value & 255;

                        ++this.readPos;
                        if (this.readPos >= this.capacity) {
                            this.readPos -= this.capacity;
                        }

                        return result;
                    }

                    break;
            }

            // After the pause check, the loop goes on to the eof check when not paused, and to
            // another sleep when still paused.
            state = flag == 0 ? 2 : 0;
        }
    }

    public synchronized long skip_bytes(long position) {
        boolean guarded = UrlAudioStreamer.guard != 0;
        int offset = 0;
        if (!guarded) {
            // Only the file buffer can be repositioned. Other kinds return 0 and leave their state
            // unchanged.
            if (this.kind != 1) {
                return 0L;
            }

            offset = this.readPos % PlayerConfig.BLOCK_SIZE;
        }

        // align the read position to a whole frame
        this.readPos /= PlayerConfig.BLOCK_SIZE;
        this.readPos *= PlayerConfig.BLOCK_SIZE;
        if (!guarded && this.available == 0 && this.eof) {
            // A drained buffer at eof is treated as fully filled, as after restart, so capacity -
            // position bytes remain from the new position.
            this.available = this.capacity - (int) position;
        } else {
            // offset adds back the part removed by rounding, so available drops by the true
            // distance moved. With readPos 40, available 100 and position 76, offset is 4 and
            // readPos is rounded to 36, so available = 100 - (76 - 36 - 4) = 64.
            this.available = (int) (this.available - (position - this.readPos - offset));
        }

        this.readPos = (int) position;
        return position;
    }

    private static String decryptString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;

        // Same position-keyed XOR as PlayerConfig.decryptString, using different key values.
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 127;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
            ++i;
        }

        return new String(chars);
    }
}
