/*
 * The applet the page drives. init gets the browser window, reads settings through AppSettings'
 * static fields, then creates the native audio and the stream player, and starts the DllDownloader
 * last. The page's play, stop and upload calls are passed on to those objects. Every status goes
 * back to the page as a script made of AppSettings' warning prefix, the text and the suffix.
 */
import java.applet.Applet;
import java.io.File;

import netscape.javascript.JSObject;

// 録音・再生アプレット
public class RPApplet extends Applet {
    boolean debug = false;

    NativeAudio audio;             // ネイティブオーディオ
    AudioStreamPlayer streamPlayer;

    JSObject browserWindow;

    public void init() {
        try {
            // If this fails, browserWindow stays null, and every report then fails silently in its
            // catch.
            browserWindow = JSObject.getWindow(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new AppSettings(this);
        AppSettings.setHTMLParameters();
        // Any of the three failures is reported, but init still goes on to create the audio
        // objects.
        if (AppSettings.loadFailed || AppSettings.parseFailed || AppSettings.invalidDuration)
            report(AppSettings.statusFailed);

        audio = new NativeAudio();
        streamPlayer = new AudioStreamPlayer(this);
        // 最後にDLLのインストールを開始
        new DllDownloader(this);
    }

    // ページからの呼び出し
    public void startPlay(String base, String path) {
        streamPlayer.startPlay(base, path);
    }

    public void stopPlay() {
        streamPlayer.stopPlay();
    }

    public void upload() {
        // Hands over the record buffer that the native audio holds.
        new RecordingUploader(this, audio.recBuffer);
    }

    boolean isExistFile(String fileName) {
        return new File(fileName).exists();
    }

    long getFileSize(String fileName) {
        return new File(fileName).length();
    }

    void setStatus(String status) {
        report(AppSettings.statusPrefix + status);
    }

    // インストールの進行 (パーセント)
    void setJsDll(int percent) {
        report(AppSettings.statusInstalling + percent);
    }

    boolean initDll() {
        setStatus(AppSettings.statusReady);
        // True whenever init got as far as creating the NativeAudio, whatever the status said.
        return audio != null;
    }

    // ページに報告
    void report(String status) {
        try {
            // Errors, including a null window, are swallowed, so reporting never stops the caller.
            browserWindow.eval(new StringBuffer().append(AppSettings.warningPrefix).append(status).append(AppSettings.warningSuffix).toString());
        } catch (Exception ex) {
        }
    }

    void clearUpload() {
        setStatus(AppSettings.currentUploadState);
    }

    void clearUploadWithReport() {
        clearUpload();
        report(AppSettings.reportErrorCode);
    }
}
