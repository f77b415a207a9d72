/*
 * Streams audio from a URL into a data line for playback. startPlay builds the URL, opens the
 * connection and derives the play length from the content length into AppSettings. It then gives
 * the stream and the line to a StreamPump and starts playback through the applet's audio object.
 * stopPlay closes the pump's input and drops the pump.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

// オーディオストリームの再生
class AudioStreamPlayer {
    RPApplet applet;

    DataLine audioLine;        // 再生に使うデータライン
    InputStream streamInput;           // 再生に使うオーディオストリーム
    StreamPump pump;  // ストリーミング再生を担当

    private URL streamUrl;               // オーディオストリームのURL
    private URLConnection streamConnection;    // オーディオストリームの通信

    NativeAudio nativeAudio;

    // コンストラクタ
    public AudioStreamPlayer(RPApplet applet) {
        this.applet = applet;
        pump = null;
    }

    // ストリーム再生の開始
    public synchronized void startPlay(String base, String path) {
        String fullUrl;

        fullUrl = new StringBuffer().append(base).append(path).toString();

        // A new line is created and reset on every start, before the URL is checked, so even a
        // malformed URL replaces the previous line.
        audioLine = new DataLine(this, 0, 30000);
        audioLine.reset();

        // 接続先URLを設定
        try {
            System.gc();
            streamUrl = new URL(fullUrl);
        } catch (MalformedURLException ex) {
            System.out.println(decodeText(""));
            return;
        }

        // URLConnectionオブジェクト作成と情報取得
        try {
            streamConnection = streamUrl.openConnection();
            streamInput = streamConnection.getInputStream();

            // getContentLength returns -1 when the server sends no length, which gives 0 frames
            // and a zero duration. For example, 36190 bytes / 18 = 2010 frames, and * 0.03 that is
            // about 60.3 seconds, so 1 minute and 0 seconds.
            AppSettings.contentLength = streamConnection.getContentLength();
            AppSettings.frameCount = AppSettings.contentLength / AppSettings.frameSize;
            AppSettings.durationSeconds = AppSettings.frameCount * AppSettings.secondsPerFrame;
            // The cast binds before %, so the seconds are the truncated whole seconds modulo 60.
            AppSettings.durationRemainder = (int) AppSettings.durationSeconds % 60;
            AppSettings.durationMinutes = (int) (AppSettings.durationSeconds / 60) % 60;
            System.out.println(decodeText(""));
            pump = new StreamPump(this, streamInput, audioLine);
            // ストリーム再生の開始
            applet.audio.jStreamPlay(audioLine);
        } catch (IOException ex) {
            System.out.print(decodeText(""));
        }
    }

    // ストリーム再生の停止
    public void stopPlay() {
        // Only the pump's input is closed here, and close errors are ignored. The pump reference
        // is cleared either way, so a later call does nothing until startPlay makes a new pump.
        // Unlike startPlay, this method is not synchronized.
        if (pump != null) {
            try {
                // ストリームを閉じる
                if (pump.input != null) {
                    pump.input.close();
                    pump.input = null;
                }
            } catch (Exception ex) {
            }

            pump = null;
        }
    }

    /**
     * The same position-keyed XOR decoder as in AppSettings, with its own five keys.
     */
    private static String decodeText(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int loopFlag;
        if (length == 1)
            loopFlag = 0;
        else
            loopFlag = 1;
        while (true) {
            if (loopFlag != 0) {
                if (index >= length)
                    return new String(chars);
                loopFlag = 0;
                continue;
            }
            char[] work = chars;
            int pos = index;
            while (true) {
                char ch = work[pos];
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                work[pos] = (char) (ch ^ mask);
                index++;
                if (length != 0) {
                    loopFlag = 1;
                    break;
                }
                work = chars;
                pos = length;
            }
        }
    }
}
