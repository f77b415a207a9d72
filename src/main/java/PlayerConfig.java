/*
 * Holds the player's shared settings as static fields, so every part of the player reads the same
 * values. The constructor stores the owning VPlayer in the static player field and prints the host
 * of its document base. setHTMLParameters reads applet parameters through that player, so the
 * constructor must run first. From those parameters it fills the file fields, the noFile,
 * lowQuality, color and showSeekBar flags, resourceUrl and hasError. Many text fields get their
 * values from decryptString when the class loads.
 */
import java.awt.Color;
import java.net.URL;

class PlayerConfig {
    /**
     * Three names come from decryptString, and the array ends with a null entry.
     */
    static final String[] paramNames = new String[]{
    		decryptString(""),
    		decryptString(""),
    		decryptString(""),
    		null
    };

    static final boolean enabled = true;
    static final boolean disabled = false;
    static int maxDuration = 20;
    static Color color = null;
    static boolean running;
    static boolean noFile;
    static boolean hasError;
    static boolean loaded;
    static boolean ready;
    static boolean visible;
    static String label;
    static String mode;
    static String suffix = decryptString("");
    static int maxSize = 90112;
    static String resourceUrl;
    static String name;
    static boolean verbose = false;
    static String fileUrl;
    static String urlPrefix;
    static String fileName;
    static int width;
    static double ratio;
    /**
     * RingBufferStream.skip_bytes uses this to round a read position down to a multiple of 18.
     */
    static final int BLOCK_SIZE = 18;
    static final double SECONDS_PER_FRAME = 0.030303030303030304;
    static final int DEFAULT_HEIGHT = 33;
    static int index = 0;
    static int counter;
    static int total;
    static boolean muted = false;
    static boolean showSeekBar = true;
    static boolean hasPlayEnable = true;
    static boolean hasPauseEnable = true;
    static boolean hasStopEnable = true;
    static boolean paused;
    static boolean seeking;
    static boolean buffering;
    static boolean lowQuality = false;
    static int retries;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    static final int MODE_THREE = 3;
    static String loadingText = decryptString("");
    static String captionText = decryptString("");
    static String bufferingText = decryptString("");
    static String pausedText = decryptString("");
    static String stoppedText = decryptString("");
    static String resumeText = decryptString("");
    static String playStatusText = decryptString("");
    static String styleName = decryptString("");
    static String playFailedText = "";
    static String sizeText = decryptString("");
    static String colorText = decryptString("");
    static String fontName = decryptString("");
    static String configErrorText = decryptString("");
    static String tooltip = decryptString("");
    static String footer = decryptString("");
    static boolean active = true;
    static boolean failed = false;
    static VPlayer player;

    PlayerConfig(VPlayer owner) {
        // The player field is static, so a second PlayerConfig replaces the owner that every
        // earlier instance sees.
        player = owner;
        String host = owner.getDocumentBase().getHost();
        System.out.println(host);

        running = false;
    }

    public static void setHTMLParameters() {
        boolean guarded = UrlAudioStreamer.guard != 0;
        urlPrefix = player.getParameter(decryptString(""));

        fileName = player.getParameter(decryptString(""));
        fileUrl = player.getParameter(decryptString(""));
        String qualityParam = urlPrefix;
        // Runs only when UrlAudioStreamer.guard is zero. A missing urlPrefix together with a
        // missing fileUrl marks noFile, but the quality parameter is still read in both branches.
        if (!guarded) {
            if (qualityParam == null) {
                if (fileUrl == null) {
                    noFile = true;
                }

                qualityParam = player.getParameter(decryptString(""));
            } else {
                qualityParam = player.getParameter(decryptString(""));
            }
        }

        if (!guarded) {
            // lowQuality is true only for a case-insensitive match, and a missing parameter counts
            // as false.
            if (qualityParam == null) {
                lowQuality = false;
            } else if (qualityParam.equalsIgnoreCase(decryptString(""))) {
                lowQuality = true;
            } else {
                lowQuality = false;
            }
        } else {
            lowQuality = qualityParam.equalsIgnoreCase(decryptString(""));
            lowQuality = false;
        }

        String colorParam = player.getParameter(decryptString(""));
        if (!guarded) {
            // A missing color parameter sets hasError, which skips the seek bar and resourceUrl
            // setup.
            if (colorParam != null) {
                try {
                    color = parseColor(colorParam);
                } catch (NumberFormatException ex) {
                    // A color that is not valid hex stops setup here, so showSeekBar keeps its
                    // earlier value and resourceUrl stays unset.
                    hasError = true;
                    return;
                }
                String seekBarParam = player.getParameter(decryptString(""));
                // A missing parameter shows the seek bar. A value that matches neither string
                // leaves showSeekBar unchanged, and its default is true.
                if (seekBarParam == null) {
                    showSeekBar = true;
                } else {
                    if (seekBarParam.equalsIgnoreCase(decryptString(""))) {
                        showSeekBar = true;
                    }

                    if (seekBarParam.equalsIgnoreCase(decryptString(""))) {
                        showSeekBar = false;
                    }
                }

                URL url = player.getCodeBase();

                // resourceUrl is the code base URL text with suffix appended.
                resourceUrl = new StringBuffer().append(url).append(suffix).toString();
                return;
            }

            hasError = true;
        }
    }

    private static Color parseColor(String hex) {
        // Parses the hex text three times and masks out one byte each time: "FF8000" gives
        // 0xFF8000, so red 255, green 128, blue 0. Bits above 24 are dropped, so "-1" gives white,
        // and text outside the int range throws NumberFormatException, which the caller catches.
        int red = (Integer.valueOf(hex, 16).intValue() & 0xff0000) >> 16;
        int green = (Integer.valueOf(hex, 16).intValue() & 0xff00) >> 8;
        int blue = Integer.valueOf(hex, 16).intValue() & 0xff;
        return new Color(red, green, blue);
    }

    private static String decryptString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int i = 0;

        // XORs each char with a key picked by its position modulo 5, for example index 7 picks key
        // 1. Applying the same keys again restores the input.
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 107;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
            ++i;
        }

        return new String(chars);
    }
}
