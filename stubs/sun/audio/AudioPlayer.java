// Stand-in for the sound device (sun.audio is gone from the JDK, and there is no sound card here).
// It takes a stream's bytes at the device's pace on a thread of its own and appends them to the file
// that the system property audio.sink names; without it they are dropped.
package sun.audio;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AudioPlayer
{
    public static final AudioPlayer player = new AudioPlayer();

    private final Set<InputStream> playing = Collections.synchronizedSet(new HashSet<InputStream>());

    // 8 kHz 8-bit mu-law: 80 bytes each 10 ms.
    public void start(final InputStream stream)
    {
        playing.add(stream);
        // Each stream gets its own thread and goes to a file, unlike sun.audio, where one player
        // thread mixes all started streams to the sound device.
        new Thread(() -> feed(stream, 80, 10, playing), "AudioPlayer").start();
    }

    public void stop(InputStream stream)
    {
        playing.remove(stream);
    }

    // Moves the stream's bytes to the sink, step bytes each millis, until it ends or fails,
    // or while it stays in playing (null: to its end). The native audio stand-in plays through it too.
    public static void feed(InputStream stream, int step, long millis, Set<InputStream> playing)
    {
        String sink = System.getProperty("audio.sink");
        byte[] data = new byte[step];
        long due = System.nanoTime();
        try (OutputStream out = sink == null ? OutputStream.nullOutputStream() : new FileOutputStream(sink, true)) {
            int n;
            while ((playing == null || playing.contains(stream)) && (n = stream.read(data, 0, step)) > 0) {
                out.write(data, 0, n);
                out.flush();
                due = Math.max(due, System.nanoTime()) + millis * 1000000;
                Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1000000));
            }
        } catch (Exception e) {
        }
        if (playing != null) playing.remove(stream);
    }
}
