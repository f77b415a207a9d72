/*
 * Runs an audio player applet that streams a file from a URL through a UrlAudioStreamer worker and
 * reflects its state in the hosting page by evaluating script through the browser window object.
 * Page script drives it through OPEN, PLAYBACK, PAUSE and STOP_PLAY, which set the shared play,
 * pause and stop flags and the worker's own flags. Page buttons are toggled through play_enable,
 * pause_enable and stop_enable, but only when PlayerConfig says the page defines them. When the
 * seek bar is shown, init builds an offscreen buffer, and the mouse handlers move the knob, turn
 * its pixel position into elapsed time and restart the worker at that offset.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import netscape.javascript.JSObject;

public class VPlayer extends Applet implements Runnable, MouseListener, MouseMotionListener
{
    final boolean debugEnabled = false;

    /**
     * Set by start; run keeps looping only while this field refers to the running thread, so
     * setting it to null in stop or destroy ends the loop.
     */
    Thread playThread=null;

    /**
     * Null if getWindow failed in init; then every eval and getMember call below throws, and its
     * catch swallows the error.
     */
    JSObject browserWindow;

    /**
     * Current streaming worker; null means nothing is open, and PLAYBACK and restartPlayback build
     * a new one on demand from the knob offset.
     */
    UrlAudioStreamer worker=null;

    private File file;

    private FileInputStream inputStream;

    private int width;
    private int height;

    /**
     * Playback state read and written by many methods: play together with pause means paused
     * playback, and stop marks that stopping was requested.
     */
    public boolean play, pause, stop;
    /**
     * Set by mouseDragged so that mouseReleased still finishes a drag even if busy became true
     * during it.
     */
    public boolean sliderDragged;

    SeekBar seekBar;

    /**
     * Seek bar geometry in pixels; init sets sliderWidth to the applet width minus 10, and knob
     * positions run from leftMargin to leftMargin+sliderWidth.
     */
    int leftMargin=5, topMargin=5, spacing=10, sliderWidth;
    /**
     * mouseDragged skips time updates while contentLength is 0.
     */
    int position, offset, contentLength, totalFrames;
    int totalMinutes, totalSeconds, totalHours;
    int minutes=0, seconds=0, hours=0;
    double elapsedSeconds=0.0, pixelsPerFrame, duration;
    int counter;
    /**
     * True between lockControls and unlockControls; while it is set, mouse moves, drags and
     * presses, PAUSE and the worker part of STOP_PLAY are ignored.
     */
    boolean busy;
    String statusText="";
    String errorText="";

    private Image offscreenImage;
    private Graphics offscreenGraphics;


    public VPlayer() {
    }

    /**
     * Script members are probed before PlayerConfig reads the HTML parameters; the seek bar,
     * offscreen buffer and mouse listeners exist only when showSeekBar is on, so otherwise seekBar
     * stays null.
     */
    public void init()
    {
        try {

            browserWindow=JSObject.getWindow(this);

            detectScriptMembers();

        } catch (Exception e) { e.printStackTrace(); }

        // The new object is not kept; the rest of init reads PlayerConfig through its static
        // fields.
        new PlayerConfig(this);

        // If PlayerConfig.running is already set, init only reports the color text and builds no
        // seek bar and no listeners.
        if (!PlayerConfig.running)
        {
            PlayerConfig.setHTMLParameters();

            // A configuration error also sets ready, which stops paint from drawing the seek bar.
            if (PlayerConfig.hasError) {
                PlayerConfig.ready=true;
                report(PlayerConfig.configErrorText);
            }

            // Play is enabled only when a file was configured, while pause and stop start
            // disabled.
            if (PlayerConfig.hasPlayEnable) {
                if (!PlayerConfig.noFile)
                    play_enable(true);
            }
            if (PlayerConfig.hasPauseEnable) pause_enable(false);
            if (PlayerConfig.hasStopEnable) stop_enable(false);
            if (!PlayerConfig.showSeekBar) return;

            // For example, a 200-pixel-wide applet gives sliderWidth 190 and a bar placed at x=5,
            // y=10.
            Dimension d=getSize(); width=d.width; height=d.height;
            sliderWidth=width-10;
            seekBar=new SeekBar(leftMargin, topMargin+5, sliderWidth, PlayerConfig.color);

            offscreenImage=createImage(width, height);
            // With no image the listeners are never added, so the seek bar receives no mouse
            // input.
            if (offscreenImage==null) return;
            offscreenGraphics=offscreenImage.getGraphics();

            addMouseListener(this);
            addMouseMotionListener(this);

            repaint();
        } else report(PlayerConfig.colorText);
    }

    // Checks which script callbacks the hosting page defines.
    private void detectScriptMembers() {

        // Each probe has its own try, so one failure clears only its own flag; a null result
        // leaves the flag unchanged, and an exception sets it to false.
        try {
            if (browserWindow.getMember(decodeLiteral("")) != null) PlayerConfig.hasPlayEnable=true;
        } catch (Exception e) {PlayerConfig.hasPlayEnable=false;}
        try {
            if (browserWindow.getMember(decodeLiteral("")) != null) PlayerConfig.hasPauseEnable=true;
        } catch (Exception e) {PlayerConfig.hasPauseEnable=false;}
        try {
            if (browserWindow.getMember(decodeLiteral("")) != null) PlayerConfig.hasStopEnable=true;
        } catch (Exception e) {PlayerConfig.hasStopEnable=false;}
        try {
            if (browserWindow.getMember(decodeLiteral("")) != null) PlayerConfig.paused=true;
        } catch (Exception e) {PlayerConfig.paused=false;}
        try {
            if (browserWindow.getMember(decodeLiteral("")) != null) PlayerConfig.seeking=true;
        } catch (Exception e) {PlayerConfig.seeking=false;}
        try {
            if (browserWindow.getMember(decodeLiteral("")) != null) PlayerConfig.buffering=true;
        } catch (Exception e) {PlayerConfig.buffering=false;}
    }

    /**
     * Creates the thread only once; calling start again while playThread is set does nothing.
     */
    public void start()
    {
        if (playThread==null) {
            playThread=new Thread(this);
            playThread.setName(decodeLiteral(""));
            playThread.start();
        }
    }

    /**
     * Cancels any pause before raising the worker's stop flags, then closes its stream, aborts its
     * reader and drops both the worker and the thread, so run exits.
     */
    public void stop()
    {
        if (playThread!=null)
        {
            if (worker!=null)
            {
                if (play&&pause) worker.cancelPause();

                play=false; pause=false; stop=true;
                worker.stopped=true;
                worker.stopRequested=true;

                // A close error is ignored so that the rest of the teardown still runs.
                try {
                    if (worker.stream!=null)
                    {
                        worker.stream.close();
                        worker.stream=null;
                    }
                } catch(IOException ioe) {}

                if (worker.reader != null) {
                    worker.reader.aborted();
                }
                worker.reader=null;
                worker.running=false;
                worker=null;
            }
            playThread=null;
        }
    }

    /**
     * Only clears playThread, which ends run; the worker is not touched here.
     */
    public void destroy()
    {
        if (playThread!=null)
        {
            playThread=null;
        }
    }

    /**
     * Idle loop that wakes every 100 ms and exits once playThread no longer refers to this thread.
     */
    public void run()
    {
        while (playThread==Thread.currentThread())
        {
            try {
                Thread.sleep(100);
            } catch (Exception e) {}
        }
    }

    public String getAppletInfo()
    {
        return decodeLiteral("");
    }

    public String [][] getParameterInfo()

    {
        String [][] pinfo = {
            { decodeLiteral(""), decodeLiteral(""), decodeLiteral("")},
            { decodeLiteral(""), decodeLiteral(""), decodeLiteral("")},
            { decodeLiteral(""), decodeLiteral(""), decodeLiteral("")},
            { decodeLiteral(""), decodeLiteral(""), decodeLiteral("")},
            { decodeLiteral(""), decodeLiteral(""), decodeLiteral("")}
        };
        return pinfo;
    }

    /**
     * Wraps status in fixed script text and evaluates it in the page; any failure, including a
     * null browserWindow, is silently dropped.
     */
    public void report(String status)
    {
        try {
            browserWindow.eval(new StringBuffer().append(decodeLiteral("")).append(status).append(decodeLiteral("")).toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Same wrap-and-eval pattern as report, used for the configured status texts.
     */
    void evalScript(String comm)
    {
        try {
            browserWindow.eval(new StringBuffer().append(decodeLiteral("")).append(comm).append(decodeLiteral("")).toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the elapsed and total time string, choosing a prefix for each field below 10; hours
     * appear only when duration is at least 3600 seconds.
     */
    void reportTime(int h, int m, int s, int th, int tm, int ts)
    {
        String hours=h<10?"":"", minutes=m<10?"":"", seconds=s<10?"":"";
        String thours=th<10?"":"", tminutes=tm<10?"":"", tseconds=ts<10?"":"";

        // When the minutes match, elapsed seconds are capped at the total, e.g. m=3, s=47 against
        // tm=3, ts=45 reports 45 seconds.
        if(m==tm){if(s>ts)s=ts;}
        String time;
        if(duration>=3600){
          time=hours+h+""+minutes+m+""+seconds+s+""+thours+th+""+tminutes+tm+""+tseconds+ts;
        }else{
          time=minutes+m+""+seconds+s+""+tminutes+tm+""+tseconds+ts;
        }

        try {
            browserWindow.eval(new StringBuffer().append(decodeLiteral("")).append(time).append(decodeLiteral("")).toString());
        } catch (Exception ex) {
        }


    }

    /**
     * Without a seek bar the current elapsedSeconds is kept; with one, the knob offset is scaled
     * to a frame index and then to seconds.
     */
    void updateElapsedTime()
    {
        if (PlayerConfig.showSeekBar)
        {
            position=seekBar.getPos();
            // Evaluated left to right in integers: position 100, leftMargin 5, totalFrames 1000
            // and sliderWidth 190 give 95*1000/190 = 500 frames, then 500 times SECONDS_PER_FRAME.
            elapsedSeconds=(position-leftMargin)*totalFrames/sliderWidth*PlayerConfig.SECONDS_PER_FRAME;
        }
        // For example, 3725.0 seconds splits into 1 hour, 2 minutes and 5 seconds.
        seconds=(int)elapsedSeconds%60;
        minutes=(int)(elapsedSeconds/60)%60;
        hours=(int)elapsedSeconds/3600;
        reportTime(hours, minutes, seconds, totalHours, totalMinutes, totalSeconds);
    }

    /**
     * Synchronized on the applet, like moveIndicator and restartPlayback, so these seek bar
     * updates run one at a time.
     */
    synchronized void moveKnob(int newX)
    {
        seekBar.moveKnob(newX);
        repaint();
    }

    synchronized void moveIndicator(int newX)
    {
        seekBar.moveIndicator(newX);
        repaint();
    }

    void lockControls() {
        busy=true;
        evalScript(PlayerConfig.loadingText);
        repaint();
    }

    void unlockControls() {
        busy=false;
        repaint();
    }

    /**
     * The indicator is reset only when a worker exists and has not ended; worker may be null here.
     */
    void clearPlayState() {

        play=false;

        if (PlayerConfig.showSeekBar)
            if (worker!=null&&!worker.ended) moveIndicator(0);
 
    }

    /**
     * With no worker, creates one at the knob offset and returns. On a running worker a mouse
     * press is the first call: stop is false, so it only requests a stop and sets stop. The
     * matching release is the second call: stop is now true, so it sets play again and hands the
     * new offset to the worker.
     */
    private synchronized void restartPlayback()
    {
        if (worker==null) {
            position=seekBar.getPos();
            seekBar.restorePos(position);

            lockControls();
            try {
                // A failing constructor is ignored, leaving worker null and the controls locked.
                worker=new UrlAudioStreamer(this, position-leftMargin, PlayerConfig.fileUrl);
            } catch (Exception e) { }
            return;
        }

        if (play)
        {
            if (pause)
            {
                worker.cancelPause();
                pause=false;
                if (PlayerConfig.hasStopEnable) stop_enable(true);
            }
        }
        if (!stop)
        {
            worker.stopRequested=true;
            stop=true;
            return;
        }

        play=true;pause=false;stop=false;

        position=seekBar.getPos();
        seekBar.restorePos(position);

        worker.setStartPos(position-leftMargin);
        if(!worker.playing)worker.started=false;
    }

    /**
     * Switches the source; a name or URL equal to the current one returns unchanged. In prefix
     * mode the first file only records the URL and name. Any later change stops playback and
     * discards the worker, so the next PLAYBACK builds a new one.
     */
    public void OPEN(String param)
    {
        if (param==null) return;
        if (param.equals(PlayerConfig.fileName)) return;
        if (PlayerConfig.urlPrefix!=null)
        {
            // In prefix mode an empty name is ignored.
            if (param.equals("")) return;
            if (PlayerConfig.fileUrl==null) {
                PlayerConfig.fileUrl=PlayerConfig.urlPrefix+param;
                PlayerConfig.fileName=param;
                return;
            } else {
                PlayerConfig.fileUrl=PlayerConfig.urlPrefix+param;
                PlayerConfig.fileName=param;
            }
        } else if (PlayerConfig.fileUrl==null) {
            PlayerConfig.fileUrl=param;
        } else {
            if (PlayerConfig.fileUrl.equals(param)) return;
            PlayerConfig.fileUrl=param;
        }

        // Runs while worker is still set, so STOP_PLAY can reset the knob, the time and the worker
        // flags before the worker is dropped.
        STOP_PLAY();

        if (worker!=null) {
            clearPlayState();

            try {
                if (worker.stream!=null) {
                    worker.stream.close();
                    worker.stream=null;
                }
            } catch(IOException ioe) {}

            if (worker.reader != null) {
                worker.reader.aborted();
            }
            worker.reader=null;

            worker.running=false;
            worker=null;
        }

        repaint();
    }

    /**
     * Toggles pause, ignored when there is no worker or while busy; pausing disables play and
     * stop, and resuming re-enables stop but keeps play disabled.
     */
    public void PAUSE()
    {
        if (worker!=null&&!busy)
        {
            if (!pause) {
                pause=true;
                worker.setPause();
                evalScript(PlayerConfig.pausedText);
                System.out.println(decodeLiteral(""));
                if (PlayerConfig.hasPlayEnable) play_enable(false);
                if (PlayerConfig.hasStopEnable)
                {
                    stop_enable(false);
                    repaint();
                    return;
                }
            } else {
                pause=false;
                worker.cancelPause();
                evalScript(PlayerConfig.resumeText);
                System.out.println(decodeLiteral(""));
                if (PlayerConfig.hasPlayEnable) play_enable(false);
                if (PlayerConfig.hasStopEnable) stop_enable(true);
            }
        }
        repaint();
    }

    /**
     * Page buttons are reset even with no worker or while busy; only the worker and seek bar work
     * below is skipped in those cases.
     */
    public void STOP_PLAY()
    {
        if (PlayerConfig.hasPlayEnable) play_enable(true);
        if (PlayerConfig.hasPauseEnable) pause_enable(false);
        if (PlayerConfig.hasStopEnable) stop_enable(false);

        // The worker keeps its stream and only its reader is told to stop, so PLAYBACK can resume
        // this worker instead of building a new one.
        if (worker!=null&&!busy)
        {
           worker.waiting=true;
           if (play&&pause) worker.cancelPause();

            play=false;pause=false;stop=true;
            elapsedSeconds=0.0;

            if (PlayerConfig.showSeekBar)
            {
                position=0; moveKnob(position);
            }

            reportTime(0,0,0, totalHours, totalMinutes, totalSeconds);

            worker.stopped=true;
            worker.stopRequested=true;

            if (worker!=null && worker.reader != null && worker.reader.isAlive()) {
                worker.reader.stopped(true);
            }

            evalScript(PlayerConfig.stoppedText);
            repaint();
        }
    }

    /**
     * Opens param (OPEN does nothing if it is the current file), sets the buttons for playing,
     * then either builds a new worker or resumes the existing one from the knob offset.
     */
    public void PLAYBACK(String param)
    {
        System.out.println(decodeLiteral(""));

        if (worker==null) lockControls();

        OPEN(param);

        if(PlayerConfig.hasPlayEnable) play_enable(false);
        if(PlayerConfig.hasPauseEnable) pause_enable(true);
        if(PlayerConfig.hasStopEnable) stop_enable(true);
        if (PlayerConfig.showSeekBar) {
            position=seekBar.getPos();
            // A knob at the right end is rewound, e.g. 195 with the example geometry above moves
            // back to 5.
            if (position==sliderWidth+leftMargin) {
                elapsedSeconds=0.0;position=leftMargin;
                seekBar.restorePos(position);
            }
        }
        play=true;pause=false;stop=false;
        if(worker==null){

            lockControls();
            try {
                if (PlayerConfig.showSeekBar) {
                    worker=new UrlAudioStreamer(this, position-leftMargin, PlayerConfig.fileUrl);
                    return;
                } worker=new UrlAudioStreamer(this, 0, PlayerConfig.fileUrl);
              } catch (Exception e) {
                   System.out.println(e.getLocalizedMessage());
                   unlockControls();
                   STOP_PLAY();
                   clearPlayState();
                   play=false;pause=false;stop=true;
                   worker=null;
                   evalScript(PlayerConfig.playFailedText);
            }
            return;
        }

        // An existing worker whose reader thread is alive is un-stopped; otherwise its stream is
        // restarted.
        if (worker.reader.isAlive()) {
            worker.reader.stopped(false);
        } else worker.stream.restart();

        if (PlayerConfig.showSeekBar) worker.setStartPos(position-leftMargin);
          else worker.setStartPos(0);

        worker.stopped=false;
        if(!worker.playing)worker.started=false;
        repaint();
    }

    public void setPosition(int pos){}

    public void setVolume(int vol){}

    public float getLoading()
    {
        return 0;
    }

    /**
     * Passes flag into a page script call using the same wrap-and-eval pattern as report;
     * pause_enable and stop_enable work the same way.
     */
    public void play_enable(boolean flag)
    {
        try {
            browserWindow.eval(new StringBuffer().append(decodeLiteral("")).append(flag).append(decodeLiteral("")).toString());
        } catch (Exception ex) {
        }
    }

    public void pause_enable(boolean flag)
    {
        try {
            browserWindow.eval(new StringBuffer().append(decodeLiteral("")).append(flag).append(decodeLiteral("")).toString());
        } catch (Exception ex) {
        }
    }

    public void stop_enable(boolean flag)
    {
        try {
            browserWindow.eval(new StringBuffer().append(decodeLiteral("")).append(flag).append(decodeLiteral("")).toString());
        } catch (Exception ex) {
        }
    }

     /**
      * Both file helpers overwrite the shared file field with the path they check.
      */
     boolean fileExists (String filename)
    {
        file = new File(filename);
        return file.exists();
    }

     long fileLength(String filename)
    {
        file = new File(filename);
        return file.length();
    }

    /**
     * Overrides the default clear-then-paint, so each repaint draws straight from the offscreen
     * image.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Draws only while configuration is not marked ready and the seek bar is shown; each frame is
     * composed offscreen first.
     */
    public void paint(Graphics g)
    {
        if (!PlayerConfig.ready && PlayerConfig.showSeekBar) {
            drawOffscreen();
            g.drawImage (offscreenImage, 0, 0, this);
        }
    }

    private void drawOffscreen()
    {
        offscreenGraphics.setColor(PlayerConfig.color);
        offscreenGraphics.fillRect(0, 0, width, height);
        seekBar.paint(offscreenGraphics);
    }

    public void mouseEntered(MouseEvent e) {
        repaint();
    }

    public void mouseExited(MouseEvent e) {
        repaint();
    }

    public void mouseClicked(MouseEvent e) {
        repaint();
    }

    /**
     * Hover updates go to the seek bar only when the controls are not busy.
     */
    public void mouseMoved(MouseEvent e) {
        int X=e.getX(), Y=e.getY();
        if (!busy) {
           seekBar.reportMouseMove(X, Y);
           repaint();
        }
    }

    public void mouseDragged(MouseEvent e) {
        int X=e.getX(), Y=e.getY();
        if (!busy) {

            seekBar.reportMouseDrag(X, Y);
            sliderDragged=true;
            if (contentLength!=0) updateElapsedTime();

            repaint();
        }
    }

    /**
     * Marks the worker as waiting, moves the knob to the press point and recomputes the time;
     * during play this is the first restartPlayback call, which only asks the worker to stop.
     */
    public void mousePressed(MouseEvent e) {
        int X=e.getX(), Y=e.getY();
        if (!busy) {
            if (worker!=null) worker.waiting=true;

            seekBar.reportMouseDown(X, Y);

            updateElapsedTime();

            if (play) {

               restartPlayback();
            }
            repaint();
        }
    }

    /**
     * During play this is the second restartPlayback call, which restarts the worker at the
     * release position.
     */
    public void mouseReleased(MouseEvent e) {
        int X=e.getX(), Y=e.getY();

        if (!busy||sliderDragged) {

            seekBar.reportMouseUp(X, Y);

            sliderDragged=false;
            updateElapsedTime();

            if (play) {

               restartPlayback();
            }
            repaint();
        }
    }

    // Each character is XORed with a repeating five-value sequence.
    private static String decodeLiteral(String encoded)
      {
        // The key index is the character position modulo 5, so the pattern repeats every five
        // characters; because XOR is its own inverse, applying this twice gives back the input.
        char[] array = encoded.toCharArray();
        int len = array.length;

        int j = 0;
        while (j < len)
          {
            switch (j % 5)
              {
                case 0 : array[j]^=(char)121;
                         break;

                case 1 : array[j]^=(char)96;
                         break;

                case 2 : array[j]^=(char)120;
                         break;

                case 3 : array[j]^=(char)124;
                         break;

                default: array[j]^=(char)23;
                         break;
              }
            j++;
          }
        return new String(array);
      }
}
