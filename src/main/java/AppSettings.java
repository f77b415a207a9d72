/*
 * Holds the applet's shared static state and fills it from the page's HTML parameters. The
 * constructor records the applet instance, and setHTMLParameters then reads an upload target, a
 * name, a colour, a debug switch and a play length. It sets a failure flag and stops at the first
 * missing or bad required value. Only when every step passes does it build the native library URL
 * and the two fixed parts of the upload request, which DllDownloader and RecordingUploader read
 * later.
 */
import java.awt.Color;

class AppSettings {

    static final String[] pairCodes = {
            decodeText(""),
            decodeText(""),
            null
    };

    static final String[] pairValues = {
            decodeText(""),
            decodeText(""),
            null
    };

    static final boolean secureMode = true;

    static final boolean cacheEnabled = true;

    static final boolean debugEnabled = false;

    /**
     * Upper limit, in seconds, for the play length read from the page. A larger request is cut
     * down to this value, and it is also the default when no length is given.
     */
    static int maxDuration = 20;

    static Color themeColor = null;

    /**
     * Starts true and is cleared by the constructor only when the document base's host can be read
     * without an exception.
     */
    static boolean remoteMode = true;

    static boolean loggingEnabled = true;

    /**
     * Failure flags set by setHTMLParameters: loadFailed when the first parameter is absent,
     * parseFailed when the name is absent, colorMissing when the colour is absent or not hex, and
     * invalidDuration when the length is not a positive integer. Only colorMissing lets parsing go
     * on.
     */
    static boolean loadFailed = false;
    static boolean parseFailed = false;
    static boolean colorMissing = false;
    static boolean invalidDuration = false;
    static boolean assetsReady = false;
    static boolean dllLoaded = false;

    static String fileStem;
    static String documentPath;

    static String libFileSuffix = decodeText("");
    /**
     * Exact byte size the native library must have. DllDownloader downloads again over a local
     * copy of any other size, and sizes its download buffer to this value, so a longer file fails.
     */
    static int expectedDllSize = 106496;

    static int protocolVersion = 101;

    static String dllSourceUrl;
    static String dllLocalPath;

    /**
     * Set by DllDownloader as soon as System.load succeeds, before the library's own
     * initialisation is tried. dllLoaded is set only when that initialisation also returns true.
     */
    static boolean nativeLoaded = false;

    static String statusPrefix = decodeText("");

    static String docName;
    static String formField;

    static int contentLength;

    /**
     * frameSize and secondsPerFrame turn a stream's byte length into a play time in
     * AudioStreamPlayer: bytes / 18 gives whole frames, and frames * 0.03 gives seconds.
     */
    static int frameSize = 18;
    static int frameCount;
    static double durationSeconds;
    static double secondsPerFrame = 0.030000;

    static String formDataHeader = decodeText("");

    static int extraCount;

    static String postHeader;
    static String postTrailer;
    /**
     * Rebuilt by RecordingUploader for each upload from postTrailer, formField and lineBreak, and
     * set back to empty once the request body is written.
     */
    static String payloadBody = "";
    static String lastPayload = "";

    static String lineBreak = decodeText("");

    static int playSeconds = 0;
    static int playMinutes;
    static int playRemainderSeconds;
    static int durationMinutes;
    static int durationRemainder;

    static boolean unusedFlag = false;

    static String statusLoading = decodeText("");
    static String statusFailed = decodeText("");
    static String statusDownloading = decodeText("");
    static String statusReady = decodeText("");
    static String statusInstalling = decodeText("");
    static String errorNoApplet = decodeText("");
    static String errorDllMissing = decodeText("");
    static String statusDownloadStart = decodeText("");
    static String statusUnknown = decodeText("");
    static String statusLoaded = "";

    static String warningPrefix = decodeText("");
    static String warningSuffix = decodeText("");
    static String urlPrefix = decodeText("");
    static String urlSuffix = decodeText("");

    static String fileNameExt = decodeText("");

    static String downloadErrorText = decodeText("");

    static String uploadHeaderText = decodeText("");
    static String uploadFieldName = decodeText("");

    static String uploadContentType = decodeText("");
    static String uploadBoundary = decodeText("");

    static String playErrorText = decodeText("");
    static String recordingMimeText = decodeText("");

    static String reportErrorCode = decodeText("");
    static String reportSuccess = decodeText("");

    /**
     * Set by RecordingUploader to one of two texts, depending on whether the server's first reply
     * line matched.
     */
    static String currentUploadState = "";

    static boolean autoStart = true;

    static boolean manualMode = false;

    static RPApplet applet;

    public static boolean bypassFlag;

    /**
     * The host lookup throws when the applet has no usable document base, and in that case
     * remoteMode keeps its true default.
     */
    AppSettings(RPApplet applet) {
        AppSettings.applet = applet;
        try {
            String host = applet.getDocumentBase().getHost();
            System.out.println(host);
            remoteMode = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the parameters in a fixed order and reads each later one only if the earlier ones were
     * valid. With bypassFlag false the else branches run, and any early return leaves
     * dllSourceUrl, postHeader and postTrailer unbuilt.
     */
    public static void setHTMLParameters() {
        boolean bypass = bypassFlag;
        if (bypass) ;
        else {
            if (applet.debug)
                System.out.println(decodeText(""));
        }
        String parameter = applet.getParameter(decodeText(""));
        if (bypass) ;
        else {
            parseBlock:
            {
                if (parameter != null) {
                    documentPath = parameter;
                    int length = parameter.length();
                    // 47 is the character code of '/', so lastSlash marks where the final path
                    // segment starts. It is used only by the debug print below, and a value of -1
                    // (no slash) prints the whole string.
                    int lastSlash = parameter.lastIndexOf(47);
                    if (bypass) ;
                    else {
                        if (applet.debug) {
                            System.out.println(documentPath);
                            System.out.println(parameter.substring(lastSlash + 1, length));
                            if (bypass) break parseBlock;
                        }
                    }
                    String nameText = applet.getParameter(decodeText(""));
                    if (bypass) ;
                    else {
                        if (nameText != null) {
                            docName = nameText;
                            if (bypass) ;
                            else {
                                // A missing colour is not fatal: colorMissing is set and
                                // themeColor keeps its value, but parsing goes on to the mode
                                // parameter.
                                String colorText = applet.getParameter(decodeText(""));
                                colorBlock:
                                {
                                    if (bypass) ;
                                    else {
                                        if (colorText == null) {
                                            colorMissing = true;
                                            break colorBlock;
                                        }
                                    }
                                    try {
                                        themeColor = parseColor(colorText);
                                    } catch (NumberFormatException ex) {
                                        colorMissing = true;
                                    }
                                    if (bypass) colorMissing = true;
                                }
                                // Two case-insensitive matches on the mode text switch debug on or
                                // off, and any other value leaves applet.debug as it was. The same
                                // variable is then reused for the next parameter, the play length,
                                // whether or not a mode was given.
                                String modeText = applet.getParameter(decodeText(""));
                                modeBlock:
                                {
                                    if (bypass) ;
                                    else {
                                        if (modeText != null) {
                                            boolean equalsIgnoreCase = modeText.equalsIgnoreCase(decodeText(""));
                                            if (bypass) ;
                                            else {
                                                if (equalsIgnoreCase)
                                                    applet.debug = true;
                                                if (bypass) break modeBlock;
                                                equalsIgnoreCase = modeText.equalsIgnoreCase(decodeText(""));
                                            }
                                            if (equalsIgnoreCase)
                                                applet.debug = false;
                                        }
                                        modeText = applet.getParameter(decodeText(""));
                                    }
                                }
                                String durationText = modeText;
                                if (bypass)
                                    playRemainderSeconds = maxDuration % 60;
                                else {
                                    // The play length is in whole seconds. Non-numeric or
                                    // non-positive text sets invalidDuration and returns before
                                    // the URL and request parts are built. Larger values are
                                    // capped, so "90" becomes 20, giving 0 minutes and 20 seconds,
                                    // while "15" gives 0 and 15.
                                    if (durationText != null) {
                                        try {
                                            playSeconds = Integer.valueOf(durationText).intValue();
                                        } catch (NumberFormatException ex) {
                                            invalidDuration = true;
                                            return;
                                        }
                                        int totalSeconds = playSeconds;
                                        if (bypass) ;
                                        else {
                                            if (totalSeconds <= 0) {
                                                invalidDuration = true;
                                                return;
                                            }
                                            totalSeconds = playSeconds;
                                        }
                                        int maxLocal = maxDuration;
                                        if (bypass) ;
                                        else {
                                            if (totalSeconds > maxLocal)
                                                playSeconds = maxDuration;
                                            playMinutes = playSeconds / 60 % 60;
                                            totalSeconds = playSeconds;
                                            maxLocal = 60;
                                        }
                                        playRemainderSeconds = totalSeconds % maxLocal;
                                        if (bypass) return;
                                        if (applet.debug) {
                                            System.out.println(new StringBuffer().append(decodeText("")).append(playMinutes).append(decodeText("")).append(playRemainderSeconds).toString());
                                            if (bypass) {
                                                playMinutes = maxDuration / 60 % 60;
                                                playRemainderSeconds = maxDuration % 60;
                                            }
                                        }
                                    } else {
                                        // With no length parameter, the maxDuration default is
                                        // split the same way, so 20 gives 0 minutes and 20
                                        // seconds.
                                        playMinutes = maxDuration / 60 % 60;
                                        playRemainderSeconds = maxDuration % 60;
                                    }
                                }
                                // Reached only when every required parameter passed. The native
                                // library is fetched from the applet's code base with
                                // libFileSuffix appended.
                                dllSourceUrl = new StringBuffer().append(applet.getCodeBase()).append(libFileSuffix).toString();
                                // RecordingUploader writes the body length straight after
                                // postHeader, followed by two line breaks. The current values of
                                // fileStem and formDataHeader are copied into the string here, so
                                // later changes to them do not reach it.
                                postHeader = new StringBuffer().append(decodeText("")).append(fileStem).append(decodeText("")).append(lineBreak).append(decodeText("")).append(formDataHeader).append(lineBreak).append(decodeText("")).toString();
                                postTrailer = new StringBuffer().append(decodeText("")).append(lineBreak).append(decodeText("")).append(lineBreak).toString();
                                return;
                            }
                        }
                        parseFailed = true;
                    }
                    return;
                }
            }
            loadFailed = true;
        }
    }

    /**
     * Reads the text as a hexadecimal RGB value, so "FF8000" gives red 255, green 128 and blue 0,
     * and bits above the low 24 are dropped. A leading "#" or a value above 7FFFFFFF throws
     * NumberFormatException, which setHTMLParameters treats as a missing colour.
     */
    static Color parseColor(String hexText) {
        int red = (Integer.valueOf(hexText, 16).intValue() & 0xff0000) >> 16;
        int green = (Integer.valueOf(hexText, 16).intValue() & 0xff00) >> 8;
        int blue = Integer.valueOf(hexText, 16).intValue() & 0xff;
        return new Color(red, green, blue);
    }

    /**
     * Rebuilds a stored string by XOR-ing each character with one of five keys chosen by its
     * position modulo 5. Applying the same keys again gives back the input. The flag handling
     * makes a one-character input decode that character before the length check ends the loop.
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
                        mask = 25;
                        break;
                    case 1:
                        mask = 34;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    default:
                        mask = 3;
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
