/*
 * Runs VPlayer in PageHost without parameters. It checks the page calls in the captured log, the
 * sink against the expected decoded sound, the seek-bar knob and the worker's threads. played
 * builds the expected sound by decoding each 18-byte frame to 240 bytes; playToEnd and playing
 * start a file and then wait on the play flag or on time.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// What the player does without parameters, each from the page host.
public class VPlayerTest extends PageTest
{
    VPlayer player;

    VPlayer start() throws Exception
    {
        host = PageHost.open("VPlayer", 300, 30);
        return player = (VPlayer) host.applet;
    }

    // What the device plays for a file's frames from the given one on.
    static byte[] played(File voice, int from) throws Exception
    {
        byte[] data = Files.readAllBytes(voice.toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[18], pcm = new byte[240];
        // Only whole 18-byte frames count.
        for (int f = from; f < data.length / 18; f++) {
            System.arraycopy(data, f * 18, frame, 0, 18);
            VoiceCodec.decode(frame, pcm);
            out.write(pcm);
        }
        return out.toByteArray();
    }

    boolean endsWith(byte[] data, byte[] tail)
    {
        int offset = data.length - tail.length;
        if (offset < 0) return false;
        for (int i = 0; i < tail.length; i++) if (data[offset + i] != tail[i]) return false;
        return true;
    }

    void playToEnd(String url) throws Exception
    {
        player.PLAYBACK(url);
        // Waits first for play to be set, so the wait for it to clear cannot pass before playback
        // has begun.
        waitFor(() -> player.play, 2000);
        waitFor(() -> !player.play, 10000);
        // Lets the player settle before the next call.
        Thread.sleep(200);  // as a user would, before the next call
    }

    // A file of the given frames, playing for a while.
    File playing(int frames) throws Exception
    {
        File voice = voice(frames);
        start();
        player.PLAYBACK(voice.toURI().toString());
        // 700 ms in, a 66-frame file is still playing, since playing one takes at least 1.9
        // seconds.
        Thread.sleep(700);
        return voice;
    }

    void mouse(int id, int x)
    {
        // A press with button 1 at the given x and at y 10.
        player.dispatchEvent(new MouseEvent(player, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, 10, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void startWithoutColourTellsThePage() throws Exception
    {
        start();
        // Without the colour parameter both flags are set, and exactly three page calls are made.
        assertTrue(PlayerConfig.hasError && PlayerConfig.ready);
        assertEquals(3, log().split("\\[page\\] eval", -1).length - 1);
        assertTrue(log().contains("[page] eval false"));
    }

    @Test
    public void playsToTheEndAndStops() throws Exception
    {
        File voice = voice(66);
        start();
        long began = System.currentTimeMillis();
        playToEnd(voice.toURI().toString());
        // 66 frames must take at least 1.9 seconds.
        assertTrue(System.currentTimeMillis() - began >= 1900);
        assertArrayEquals(played(voice, 0), sink());
        // Both expected time reports reached the page.
        assertTrue(log().contains("[page] eval 0002") && log().contains("[page] eval 0102"));
        // At the end the knob is back at the left margin.
        assertEquals(player.leftMargin, player.seekBar.getPos());
        assertTrue(player.worker.ended);
    }

    @Test
    public void playsAStreamOfUnknownLength() throws Exception
    {
        File voice = voice(66);
        start();
        // Served with no Content-Length, so the length is unknown.
        playToEnd(serve("", Files.readAllBytes(voice.toPath()), 0));
        assertArrayEquals(played(voice, 0), sink());
    }

    @Test
    public void replaysFromTheLoadedBuffer() throws Exception
    {
        File voice = voice(66);
        byte[] first = played(voice, 0);
        start();
        playToEnd(voice.toURI().toString());
        // Zeroing the file after the first play means a second play read from the file would
        // differ; the sink instead ends with the first sound again.
        Files.write(voice.toPath(), new byte[66 * 18]);
        playToEnd(voice.toURI().toString());
        assertEquals(2 * first.length, sink().length);
        assertTrue(endsWith(sink(), first));
    }

    @Test
    public void pauseHoldsSoundAndTime() throws Exception
    {
        File voice = playing(66);
        player.PAUSE();
        Thread.sleep(100);
        long size = sink.length();
        int knob = player.seekBar.getPos();
        Thread.sleep(500);
        // While paused, neither the sink nor the knob moves for 500 ms.
        assertEquals(size, sink.length());
        assertEquals(knob, player.seekBar.getPos());
        player.PAUSE();
        waitFor(() -> !player.play, 10000);
        // After the second PAUSE, the whole file is still played exactly once.
        assertArrayEquals(played(voice, 0), sink());
    }

    @Test
    public void stopSetsKnobAndTimeBack() throws Exception
    {
        playing(66);
        player.STOP_PLAY();
        long size = quiet();
        // Less than the full 66 × 240 bytes reached the sink.
        assertTrue(size < 66 * 240);
        assertEquals(player.leftMargin, player.seekBar.getPos());
        // Stopping also resets the elapsed time to zero.
        assertEquals(0.0, player.elapsedSeconds, 0);
        assertFalse(player.play);
    }

    @Test
    public void openDropsTheWorkerAndPlaysTheNewFile() throws Exception
    {
        File next = voice(40);
        playing(66);
        player.OPEN(next.toURI().toString());
        // OPEN drops the worker at once; the sink is let settle before the next file plays.
        assertNull(player.worker);
        quiet();
        playToEnd(next.toURI().toString());
        assertTrue(endsWith(sink(), played(next, 0)));
    }

    @Test
    public void seekingRestartsAtTheFrameUnderTheKnob() throws Exception
    {
        File voice = playing(66);
        mouse(MouseEvent.MOUSE_PRESSED, 100);
        Thread.sleep(100);
        mouse(MouseEvent.MOUSE_DRAGGED, 150);
        Thread.sleep(100);
        mouse(MouseEvent.MOUSE_RELEASED, 150);
        Thread.sleep(200);
        // Playback goes on after the release, so the knob has moved past 200.
        assertTrue(player.seekBar.getPos() > 200);
        waitFor(() -> !player.play, 10000);
        // (150-5)*66/290: frame 33
        assertTrue(endsWith(sink(), played(voice, 33)));
        // Not from frame 32, so playback restarts at exactly the frame under the knob.
        assertFalse(endsWith(sink(), played(voice, 32)));
    }

    @Test
    public void seekingPastWhereACutStreamEndsStops() throws Exception
    {
        start();
        // The header promises 66 frames, but only 60 are sent, and the connection is held for 1.5
        // s before closing.
        player.PLAYBACK(serve("Content-Length: " + 66 * 18 + "\r\n", Files.readAllBytes(voice(60).toPath()), 1500));
        Thread.sleep(700);
        // Seeks near the end, past where the data stops; the reader must end and play must clear.
        mouse(MouseEvent.MOUSE_PRESSED, 290);
        Thread.sleep(100);
        mouse(MouseEvent.MOUSE_RELEASED, 290);
        waitFor(() -> player.worker.reader != null && !player.worker.reader.isAlive(), 3000);
        waitFor(() -> !player.play, 3000);
    }

    @Test
    public void missingFileIsReportedAndUnlocks() throws Exception
    {
        start();
        player.PLAYBACK(new File("no-such.voc").toURI().toString());
        // The page is told of the failure, with the file's name.
        assertTrue(log().contains("[page] eval .") && log().contains("no-such.voc"));
        assertNull(player.worker);
        // The failed start leaves no worker, and neither busy nor play stays set.
        assertFalse(player.busy || player.play);
    }

    @Test
    public void leavingThePageEndsWorkerThreadsAndDevice() throws Exception
    {
        playing(66);
        // Taken before stop, so the threads can be joined whatever stop does to the worker field.
        Thread worker = player.worker.thread, decoder = player.worker.decoder;
        player.stop();
        worker.join(1000);
        decoder.join(1000);
        assertFalse(worker.isAlive() || decoder.isAlive());
        long size = quiet();
        // A further 300 ms without growth shows the device has stopped too.
        Thread.sleep(300);
        assertEquals(size, sink.length());
    }
}
