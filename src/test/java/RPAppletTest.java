/*
 * Drives RPApplet through PageHost. The checks use the captured log, the sink file and
 * AppSettings' static fields. Covered are parameter handling, playing a voice file into the sink,
 * stopping, a missing file and the upload of the record buffer to a one-shot server.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// What the recorder/player does, each from the page host.
public class RPAppletTest extends PageTest
{
    RPApplet applet;

    RPApplet start(String... params) throws Exception
    {
        host = PageHost.open("RPApplet", 300, 30, params);
        return applet = (RPApplet) host.applet;
    }

    void play(File voice)
    {
        // The folder's URI is the base and the file name the path.
        applet.startPlay(voice.getParentFile().toURI().toString(), voice.getName());
    }

    @Test
    public void readsTheOneParameter() throws Exception
    {
        start();
        assertTrue(AppSettings.loadFailed);
        // Without parameters, loading the settings fails and this is reported to the page, yet the
        // stream player is still made.
        assertTrue(log().contains("[page] eval \n") && log().contains("IllegalArgumentException"));
        assertNotNull(applet.streamPlayer);
        host.close();
        // One parameter with an empty name; its value is read both as the colour and as the
        // document path.
        start("=336699");
        assertEquals(0x336699, AppSettings.themeColor.getRGB() & 0xffffff);
        assertEquals("336699", AppSettings.documentPath);
        assertEquals(AppSettings.maxDuration, AppSettings.playSeconds);
        assertEquals(host.getCodeBase().toString(), AppSettings.dllSourceUrl);
        assertNotNull(AppSettings.postHeader);
        assertNotNull(AppSettings.postTrailer);
    }

    @Test
    public void streamsTheFileToTheNativeAudio() throws Exception
    {
        File voice = voice(67);
        start();
        long began = System.currentTimeMillis();
        play(voice);
        // The 67-frame file's counts are set as soon as startPlay returns.
        assertEquals(67, AppSettings.frameCount);
        assertEquals(2, AppSettings.durationRemainder);
        assertEquals(0, AppSettings.durationMinutes);
        waitFor(() -> sink.length() == voice.length(), 5000);
        // At least 1.9 seconds must pass, so the sink fills no faster than the stream's pace.
        assertTrue(System.currentTimeMillis() - began >= 1900);
        assertArrayEquals(Files.readAllBytes(voice.toPath()), sink());
    }

    @Test
    public void stopEndsThePumpAndTheLineDrains() throws Exception
    {
        File voice = voice(20000);
        start();
        double pace = AppSettings.secondsPerFrame;
        // Sped up for this test and restored in finally, since the static field is shared with the
        // other tests.
        AppSettings.secondsPerFrame = 0.001;
        try {
            play(voice);
            StreamPump pump = applet.streamPlayer.pump;
            Thread.sleep(300);
            applet.stopPlay();
            pump.join(2000);
            assertFalse(pump.isAlive());
            // Stopping ends the pump thread and marks the end of its line.
            assertTrue(pump.line.eof);
            long size = quiet();
            // The line drains what it held, but the sink stays short of the whole file.
            assertTrue(size < voice.length());
            byte[] played = sink(), file = Files.readAllBytes(voice.toPath());
            // What was played is a prefix of the file, byte for byte.
            for (int i = 0; i < played.length; i++) assertEquals(file[i], played[i]);
        } finally {
            AppSettings.secondsPerFrame = pace;
        }
    }

    @Test
    public void missingFileStartsNoPump() throws Exception
    {
        start();
        play(new File("no-such.voc").getAbsoluteFile());
        // A missing file leaves no pump.
        assertNull(applet.streamPlayer.pump);
        applet.startPlay("no url", "");
        // Nor does a base that is no URL.
        assertNull(applet.streamPlayer.pump);
    }

    @Test
    public void uploadSendsTheRecordingAndAFailureKeepsIt() throws Exception
    {
        // The server's URL is the applet's one parameter, and the server answers with an empty
        // body.
        start("=" + serve("", new byte[0], 0));
        for (int i = 0; i < 200; i++) applet.audio.recBuffer.addElement((byte) i);
        log.reset();
        applet.upload();
        // Exactly two page reports are awaited as the sign that the upload has finished.
        waitFor(() -> log().split("\\[page\\] eval", -1).length - 1 == 2, 2000);
        assertEquals(200, applet.audio.recBuffer.size());
        // The buffer still holds all 200 bytes, and they are the last 200 bytes of the request
        // body.
        for (int i = 0; i < 200; i++) assertEquals((byte) i, request[request.length - 200 + i]);
    }
}
