/*
 * Checks DataLine with a 4-byte buffer: wrap-around, a writer that blocks while the buffer is
 * full, and a reader that blocks until data comes and gets -1 only after the bytes written before
 * setEOF.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DataLineTest
{
    DataLine line = new DataLine(null, 0, 4);

    @Test
    public void wrapsAroundAndWaitsForRoom() throws Exception
    {
        line.write(new byte[] { 1, 2, 3 }, 3);
        assertEquals(1, line.read());
        assertEquals(2, line.read());
        // One byte is still held, so four more overfill the 4 slots, and the writer must still be
        // waiting after 300 ms.
        Thread writer = PageTest.blocked(() -> { try { line.write(new byte[] { 4, 5, 6, 7 }, 4); } catch (InterruptedException e) { } });
        for (int b = 3; b <= 7; b++) assertEquals(b, line.read());
        writer.join(1000);
        assertFalse(writer.isAlive());
    }

    @Test
    public void endsAfterWhatItHeld() throws Exception
    {
        int[] read = { 0 };
        // The line is empty here, so the reader must still be waiting after 300 ms.
        Thread reader = PageTest.blocked(() -> { try { read[0] = line.read(); } catch (Exception e) { } });
        line.write(new byte[] { 9 }, 1);
        reader.join(1000);
        assertEquals(9, read[0]);
        line.write(new byte[] { 8 }, 1);
        line.setEOF();
        assertEquals(8, line.read());
        assertEquals(-1, line.read());
    }
}
