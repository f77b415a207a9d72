/*
 * Sends a recorded byte buffer to the page's upload URL on its own thread and acts on the server's
 * reply. The constructor starts the thread at once. uploadRecording posts the data through
 * openUploadConnection, and checkServerResponse compares the first reply line with one expected
 * text. The applet is then told to clear the upload, with a report on a mismatch. The request uses
 * AppSettings.documentPath, postHeader, postTrailer and formField, so setHTMLParameters must have
 * set them first.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

// 録音データのアップロード
class RecordingUploader implements Runnable {
    Thread worker;

    RPApplet applet;
    /**
     * Holds the recording as Byte objects, one byte per element. Its size is both the number of
     * bytes sent and the count added to the length header.
     */
    Vector recordBuffer;

    boolean flagUnused;

    public RecordingUploader(RPApplet applet, Vector recordBuffer) {
        this.applet = applet;
        this.recordBuffer = recordBuffer;
        worker = new Thread(this);
        worker.start();
    }


    public void run() {
        uploadRecording();
    }

    /**
     * With bypassFlag false, a mismatch or any failure calls clearUploadWithReport and returns,
     * leaving the recording in place. Only a matching reply leads to clearUpload and then
     * emptyRecBuffer.
     */
    private void uploadRecording() {
        boolean bypass = AppSettings.bypassFlag;
        boolean mismatch = checkServerResponse();
        if (bypass) ;
        else {
            if (mismatch) {
                AppSettings.currentUploadState = decodeText("");
                this.applet.clearUploadWithReport();
                if (bypass) ;
                else return;
            }
            AppSettings.currentUploadState = decodeText("");
            this.applet.clearUpload();
        }
        this.applet.audio.emptyRecBuffer();
    }

    /**
     * Any failure counts as a mismatch. A null stream from a failed upload, or a reply with no
     * line at all, throws inside the try and lands in the catch, so the method returns true.
     */
    private boolean checkServerResponse() {
        boolean mismatch = false;
        try {
            InputStream response = this.openUploadConnection();
            FilterInputStream stream = new DataInputStream(response);
            String line = new BufferedReader(new InputStreamReader(response)).readLine();
            System.out.println(line);
            if (!line.equals(decodeText(""))) {
                stream.close();
                return true;
            }
            stream.close();
        } catch (Exception ex) {
            System.out.println(decodeText(""));
            mismatch = true;
        }
        return mismatch;
    }

    // サーバにアップロード
    private InputStream openUploadConnection() {
        boolean bypass = AppSettings.bypassFlag;
        InputStream response = null;
        byte[] block = new byte[90];
        try {
            // setDoOutput(true) makes an HTTP connection send the body as a POST.
            URLConnection connection = new URL(AppSettings.documentPath).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty(decodeText(""), decodeText(""));
            OutputStream outputStream = connection.getOutputStream();
            AppSettings.payloadBody = new StringBuffer().append(AppSettings.postTrailer).append(AppSettings.formField).append(AppSettings.lineBreak).toString();
            // The length written after postHeader covers exactly what follows the two line breaks:
            // payloadBody's bytes in the platform charset plus one byte per recorded element. For
            // example, a 40-byte payloadBody and 200 recorded bytes give 240.
            int payloadLength = AppSettings.payloadBody.getBytes().length + recordBuffer.size();
            outputStream.write(new StringBuffer().append(AppSettings.postHeader).append(payloadLength).append(AppSettings.lineBreak).append(AppSettings.lineBreak).toString().getBytes());
            outputStream.write(AppSettings.payloadBody.getBytes());
            // With bypassFlag false, the loops send full 90-byte blocks. For 200 recorded bytes,
            // blocks 0 and 1 carry bytes 0 to 179, and blockIndex stops at 2 because 200 / 90 is
            // 2. A buffer of under 90 bytes, or an empty one, sends no block.
            int blockIndex = 0;
            int loopState;
            if (bypass)
                loopState = 0;
            else
                loopState = 1;
            writeLoop:
            while (true) {
                if (loopState == 0) {
                    int byteIndex = 0;
                    int innerFlag;
                    if (bypass)
                        innerFlag = 0;
                    else
                        innerFlag = 1;
                    while (true) {
                        if (innerFlag != 0) {
                            if (byteIndex < 90) {
                                innerFlag = 0;
                                continue;
                            }
                            outputStream.write(block, 0, 90);
                            if (bypass) ;
                            else {
                                blockIndex++;
                                loopState = 1;
                                continue writeLoop;
                            }
                        } else
                            block[byteIndex] = (Byte) recordBuffer.elementAt(90 * blockIndex + byteIndex);
                        byteIndex++;
                        innerFlag = 1;
                    }
                }
                if (blockIndex >= recordBuffer.size() / 90)
                    break;
                loopState = 0;
            }
            // Sends the bytes left after the last full block one at a time, which is bytes 180 to
            // 199 in the example above.
            for (int byteIndex = 90 * blockIndex; byteIndex < recordBuffer.size(); byteIndex++)
                outputStream.write((Byte) recordBuffer.elementAt(byteIndex));
            outputStream.flush();
            outputStream.close();
            AppSettings.payloadBody = "";
            // checkServerResponse reads the reply from this stream. On a bad URL or any I/O error
            // the method returns null instead.
            return connection.getInputStream();
        } catch (MalformedURLException ex) {
            System.out.println(decodeText(""));
            return response;
        } catch (IOException ex) {
            System.out.println(decodeText(""));
            return response;
        }
    }

    /**
     * The same position-keyed XOR decoder as the other classes, with its own keys.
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
                        mask = 47;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 85;
                        break;
                    default:
                        mask = 106;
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
