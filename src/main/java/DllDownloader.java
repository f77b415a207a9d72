/*
 * Makes sure a native library is present in a local directory and loads it on a background thread.
 * The constructor works out the directory, stores the full local path in AppSettings and starts
 * the thread. run downloads the file when it is absent or its size differs from
 * AppSettings.expectedDllSize, then tries System.load and reports progress and the result through
 * the applet. It reads AppSettings.dllSourceUrl, so setHTMLParameters must have built it
 * beforehand.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

// JNIライブラリのダウンロードとロードを管理
class DllDownloader implements Runnable {
    RPApplet applet;
    String dllName;
    String installDir;      // .dllの格納ディレクトリ
    Thread workerThread;   // ダウンロードを実行するスレッド
    final boolean forceDownload = false;

    // コンストラクタ
    public DllDownloader(RPApplet applet) {
        this.applet = applet;
        installDir = resolveInstallDir();
        // Every field the thread reads is set before start, and Thread.start makes those values
        // visible to run.
        AppSettings.dllLocalPath = installDir + AppSettings.libFileSuffix;
        // Threadインスタンスを生成して開始
        workerThread = new Thread(this);
        workerThread.start();
    }

    // ダウンロード実行
    public void run() {
        // With bypassFlag false, a missing file is downloaded and then loaded. An existing file is
        // downloaded again only if its size is not exactly expectedDllSize, and then loaded. The
        // load is tried even when the download failed, because downloadFile reports errors only by
        // printing them.
        boolean bypass = AppSettings.bypassFlag;
        boolean existFile = applet.isExistFile(AppSettings.dllLocalPath);
        if (bypass) ;
        else {
            if (existFile) {} else {
                try {
                    applet.setStatus(AppSettings.statusDownloadStart);
                } catch (Exception ex) {}
                downloadDll();
                if (bypass) ;
                else {
                    loadNativeLibrary();
                    return;
                }
            }
            if (bypass) {
                loadNativeLibrary();
                return;
            }
            existFile = applet.isExistFile(AppSettings.dllLocalPath);
        }
        if (existFile && AppSettings.expectedDllSize != applet.getFileSize(AppSettings.dllLocalPath)) {
            try {
                applet.setStatus(AppSettings.statusDownloadStart);
            } catch (Exception ex) {}
            downloadDll();
        }
        loadNativeLibrary();
    }

    // DLLダウンロード
    private void downloadDll() {
        System.out.println(new StringBuffer().append(decodeText("")).append(AppSettings.dllSourceUrl).append(decodeText("")).append(AppSettings.dllLocalPath).append(decodeText("")).toString());
        downloadFile(AppSettings.dllSourceUrl, AppSettings.dllLocalPath);
    }

    // インストールディレクトリの解決
    private String resolveInstallDir() {
        String separator = System.getProperty(decodeText(""));
        String path = System.getProperty(decodeText(""));
        // Keeps everything up to and including the last separator, so "a/b/c" with "/" gives
        // "a/b/". With no separator, lastIndexOf returns -1, the result is empty and the library
        // path becomes relative. A null property throws here, inside the constructor.
        return path.substring(0, path.lastIndexOf(separator) + 1);
    }

    // ファイルダウンロード
    private void downloadFile(String urlText, String localPath) {
        // The whole file is gathered in memory, in a buffer exactly expectedDllSize long, and
        // written in one call at end of stream, so a failed read writes nothing. Opening the
        // FileOutputStream first truncates any existing copy.
        URL targetUrl = null;
        int bufferSize = 4096;
        byte[] chunk = new byte[bufferSize];
        byte[] buffer = new byte[AppSettings.expectedDllSize];
        int total = 0;
        FileOutputStream out = null;
        try {
            targetUrl = new URL(urlText);
        } catch (MalformedURLException ex) {
            System.err.println(ex.toString());
        }
        InputStream input;
        DataInputStream dataIn;
        Throwable failure;
        try {
            System.out.println(new StringBuffer().append(decodeText("")).append(urlText).append(decodeText("")).toString());
            URLConnection connection = targetUrl.openConnection();
            System.out.println(decodeText(""));
            input = connection.getInputStream();
            dataIn = new DataInputStream(new BufferedInputStream(input));
            try {
                out = new FileOutputStream(new File(localPath));
            } catch (IOException ex) {
                throw ex;
            }
        } catch (IOException ex) {
            failure = ex;
            System.err.println(failure.toString());
            failure.printStackTrace();
            return;
        }
        while (true) {
            chunkBlock:
            {
                try {
                    int read;
                    // A read may return fewer than 4096 bytes. Each read is appended at offset
                    // total, and the overflow check runs before the copy, so a longer body throws
                    // IOException instead of overrunning the buffer.
                    if ((read = dataIn.read(chunk, 0, bufferSize)) != -1) {
                        if (total + read > buffer.length) throw new IOException();
                        System.arraycopy(chunk, 0, buffer, total, read);
                        total += read;
                        break chunkBlock;
                    }
                    // At end of stream the collected bytes are written and the streams closed.
                    // With bypassFlag false the method then returns, skipping the error print at
                    // the end.
                    out.write(buffer, 0, total);
                    dataIn.close();
                    input.close();
                    out.close();
                    System.out.println(new StringBuffer().append(total).append(decodeText("")).toString());
                } catch (IOException ex) {
                    failure = ex;
                    break;
                }
                if (AppSettings.bypassFlag) ;
                else
                    return;
            }
            try {
                if (false) throw (IOException) null;
                // Progress after each chunk uses integer division, giving 0 to 90 in steps of 10
                // for a file of expectedDllSize bytes. For example, 12288 bytes gives 10 and
                // 106496 gives 90. The value 100 is sent only after a successful load.
                applet.setJsDll(total / 10650 * 10);
            } catch (IOException ex) {
                failure = ex;
                break;
            }
        }
        System.err.println(failure.toString());
        failure.printStackTrace();
    }

    // ネイティブライブラリのロード
    private void loadNativeLibrary() {
        // Both handlers cover setStatus, setJsDll and initDll as well as the load, so a failure in
        // any of them reports reportErrorCode, possibly after nativeLoaded is already true.
        // Catching Error is what catches UnsatisfiedLinkError from a missing or unloadable
        // library.
        try {
            System.out.println(new StringBuffer().append(decodeText("")).append(AppSettings.dllLocalPath).append(decodeText("")).toString());
            // System.load needs an absolute file name. nativeLoaded is set right after it, before
            // initDll runs, and dllLoaded is set only when initDll returns true.
            System.load(AppSettings.dllLocalPath);
            System.out.println(decodeText(""));
            applet.setStatus(AppSettings.statusLoaded);
            applet.setJsDll(100);
            AppSettings.nativeLoaded = true;
            if (applet.initDll()) {
                AppSettings.dllLoaded = true;
            }
            return;
        } catch (Exception ex) {
            System.out.println(decodeText(""));
            ex.printStackTrace();
            applet.report(AppSettings.reportErrorCode);
            return;
        } catch (Error ex) {
            System.out.println(decodeText(""));
            ex.printStackTrace();
            applet.report(AppSettings.reportErrorCode);
            return;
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
                        mask = 108;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    default:
                        mask = 66;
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
