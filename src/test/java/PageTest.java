/*
 * Base for tests that run an applet in PageHost. Before each test it sends standard output into an
 * in-memory log and points the system property audio.sink at a fresh temporary file; after each
 * test it closes the host that the subclass opened. Helpers make random voice files of 18-byte
 * frames, answer one HTTP request on a loopback port, and wait for a condition, for a thread that
 * stays blocked, or for a sink that has stopped growing.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

// An applet in the page host: the page's log, the sound device's sink, voice files, a web server.
abstract class PageTest
{
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    File sink;
    PageHost host;
    volatile byte[] request;

    @Before
    public void setUp() throws Exception
    {
        // Autoflush, so the lines the host prints reach the log at once for log() to find.
        System.setOut(new PrintStream(log, true));
        sink = File.createTempFile("sink", ".raw");
        sink.deleteOnExit();
        // Set before any host is opened; the tests read what was played back from this file.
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
        // Random bytes, so a file of 67 frames is 1206 bytes and two such files almost surely
        // differ.
        byte[] data = new byte[frames * 18];
        new Random().nextBytes(data);
        File file = File.createTempFile("voice", ".voc");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    // A web server for one request: it keeps the request's body in request, answers with the header
    // lines and data given, and closes the connection after holding it for a while.
    String serve(String header, byte[] data, long hold) throws Exception
    {
        // Port 0 picks a free port; a backlog of 1 is enough, as only one connection is served.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = server; Socket client = listening.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                int length = 0;
                // Header lines are read up to the blank line; only Content-Length sizes the body,
                // and without it the body is empty.
                for (String line; !(line = in.readLine()).isEmpty(); )
                    if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
                byte[] body = new byte[length];
                in.readFully(body);
                request = body;
                OutputStream out = client.getOutputStream();
                // header must end each of its own lines with CRLF; the added CRLF ends the header
                // block.
                out.write(("HTTP/1.0 200 OK\r\n" + header + "\r\n").getBytes());
                out.write(data);
                out.flush();
                // Holding the connection open keeps the client waiting for more data before it
                // sees the end.
                Thread.sleep(hold);
            } catch (Exception e) {
            }
        }).start();
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        // Asserts once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    // A thread that is still blocked after a while.
    static Thread blocked(Runnable task) throws InterruptedException
    {
        Thread thread = new Thread(task);
        thread.start();
        thread.join(300);
        // Fails the test if the task finished within 300 ms.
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
