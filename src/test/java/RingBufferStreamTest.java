/*
 * Checks RingBufferStream on the worker of a VPlayer that has just played a one-frame file to its
 * end, with stopped cleared so that reads do not fail at once. Covered are wrap-around with a
 * blocking writer, the end mark, failing reads once the worker stops, pausing and skip_bytes.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

// The buffers between reader, decoder and device, on a worker that has played a file.
public class RingBufferStreamTest extends PageTest
{
    UrlAudioStreamer worker;

    @Before
    public void idleWorker() throws Exception
    {
        host = PageHost.open("VPlayer", 300, 30);
        VPlayer player = (VPlayer) host.applet;
        player.PLAYBACK(voice(1).toURI().toString());
        // Waits until the worker has ended and given up playBuffer before its fields are borrowed.
        waitFor(() -> player.worker.ended && player.worker.playBuffer == null, 5000);
        worker = player.worker;
        worker.stopped = false;
    }

    RingBufferStream stream(int limit, int capacity)
    {
        // The same worker is passed both as the host and as the worker.
        return new RingBufferStream(worker, worker, limit, capacity);
    }

    static byte[] bytes(int from, int count)
    {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) data[i] = (byte) (from + i);
        return data;
    }

    void assertReads(RingBufferStream stream, int from, int count) throws IOException
    {
        for (int i = 0; i < count; i++) assertEquals(from + i, stream.read());
    }

    @Test
    public void wrapsAroundAndWaitsForRoom() throws Exception
    {
        // Capacity 10: 6 written and 4 read leave 2 held, and 8 more fill it to 10.
        RingBufferStream stream = stream(1, 10);
        stream.write(bytes(1, 6), 6);
        assertReads(stream, 1, 4);
        stream.write(bytes(7, 8), 8);
        assertEquals(10, stream.available);
        // The writer blocks on the full buffer; reading 5, 6 and 7 frees the 3 slots it needs for
        // 15 to 17.
        Thread writer = blocked(() -> stream.write(bytes(15, 3), 3));
        assertReads(stream, 5, 3);
        writer.join(1000);
        // The 10 bytes 8 to 17 remain, written across the wrap.
        assertReads(stream, 8, 10);
        assertEquals(0, stream.available);
    }

    @Test
    public void endsAfterTheLastByte() throws Exception
    {
        RingBufferStream file = stream(1, 10);
        file.write(bytes(1, 2), 2);
        file.setEOF();
        assertReads(file, 1, 2);
        assertEquals(-1, file.read());
        worker.stopped = true;
        // Once the worker is stopped, read throws for both limits, even with no end mark set.
        for (RingBufferStream stopped : new RingBufferStream[] { stream(0, 10), stream(1, 10) })
            try {
                stopped.read();
                fail();
            } catch (IOException expected) {
            }
    }

    @Test
    public void pauseHoldsTheReader() throws Exception
    {
        RingBufferStream stream = stream(1, 10);
        stream.write(bytes(1, 2), 2);
        // A pause holds a reader even with data there; clearing it lets the read of 1 go on.
        stream.paused = true;
        int[] read = { 0 };
        Thread reader = blocked(() -> { try { read[0] = stream.read(); } catch (IOException e) { } });
        stream.paused = false;
        reader.join(1000);
        assertEquals(1, read[0]);
    }

    @Test
    public void skipGoesToTheFrame() throws Exception
    {
        RingBufferStream file = stream(1, 90);
        file.write(bytes(0, 90), 90);
        file.setEOF();
        assertReads(file, 0, 5);
        // After 5 bytes read, skip_bytes(36) moves the read position to byte 36, two frames in, so
        // 54 of the 90 remain, not 49.
        assertEquals(36, file.skip_bytes(36));
        assertEquals(54, file.available);
        assertReads(file, 36, 54);
        assertEquals(-1, file.read());
        // Also works after the end was read: byte 72 leaves the last 18 bytes.
        file.skip_bytes(72);
        assertEquals(18, file.available);
        assertReads(file, 72, 18);
        // With limit 0, nothing is skipped.
        assertEquals(0, stream(0, 90).skip_bytes(36));
    }
}
