import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

// An applet in the page host: the page's log, the sound device's sink, voice files.
abstract class PageTest
{
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    File sink;
    PageHost host;

    @Before
    public void setUp() throws Exception
    {
        System.setOut(new PrintStream(log, true));
        sink = File.createTempFile("sink", ".raw");
        sink.deleteOnExit();
        System.setProperty("audio.sink", sink.getPath());
    }

    @After
    public void tearDown()
    {
        if (host != null) host.close();
    }

    String log()
    {
        return log.toString();
    }

    byte[] sink() throws Exception
    {
        return Files.readAllBytes(sink.toPath());
    }

    static File voice(int frames) throws Exception
    {
        byte[] data = new byte[frames * 18];
        new Random().nextBytes(data);
        File file = File.createTempFile("voice", ".voc");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    // A thread that is still blocked after a while.
    static Thread blocked(Runnable task) throws InterruptedException
    {
        Thread thread = new Thread(task);
        thread.start();
        thread.join(300);
        assertTrue(thread.isAlive());
        return thread;
    }

    // Waits until the sink has not grown for a while, and gives its size.
    long quiet() throws InterruptedException
    {
        long size;
        do {
            size = sink.length();
            Thread.sleep(300);
        } while (sink.length() != size);
        return size;
    }
}
