// Stand-in for the native audio library (a Windows DLL that RPApplet installs and loads; not to be had
// here, nor its sound device): it plays a DataLine at the stream's pace into the sink of the sound device
// stand-in, and holds the record buffer, which only the device fills: here with what the system property
// audio.source names, as if the microphone had recorded it.
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import sun.audio.AudioPlayer;

class NativeAudio {
    Vector recBuffer = new Vector();

    NativeAudio() {
        try {
            if (System.getProperty("audio.source") != null)
                for (byte b : Files.readAllBytes(Paths.get(System.getProperty("audio.source"))))
                    recBuffer.addElement(b);
        } catch (IOException ex) {
        }
    }

    // frameSize bytes each secondsPerFrame, on a thread of its own, to the line's end
    void jStreamPlay(final DataLine line) {
        new Thread(() -> AudioPlayer.feed(line, AppSettings.frameSize, (long) (AppSettings.secondsPerFrame * 1000), null),
                "NativeAudio").start();
    }

    void emptyRecBuffer() {
        recBuffer.removeAllElements();
    }
}
