/*
 * Keeps the state of a horizontal seek bar and paints it. onBar clamps both the knob and the load
 * indicator to the track. The mouse reports decide whether the user holds the knob; while it is
 * held, the player's moveKnob calls are ignored until the release.
 */
import java.awt.Color;
import java.awt.Graphics;

// The seek bar: a track from x to x+width, with the load indicator and the knob on it.
// Positions are the applet's x pixels and stay on the track.
class SeekBar
{
    static final int KNOB_WIDTH=6, KNOB_HEIGHT=12;

    int x, y, width;
    Color color;
    int knobPos, indicatorPos;
    boolean dragging, hover;

    SeekBar(int x, int y, int width, Color color)
    {
        this.x=x; this.y=y; this.width=width; this.color=color;
        knobPos=x; indicatorPos=x;
    }

    private int onBar(int pos)
    {
        // Clamps into [x, x+width]: with x 5 and width 290, 0 gives 5 and 400 gives 295.
        return Math.max(x, Math.min(x+width, pos));
    }

    int getPos()
    {
        return knobPos;
    }

    void restorePos(int pos)
    {
        knobPos=onBar(pos);
    }

    // The player moves the knob, unless the user holds it.
    void moveKnob(int newX)
    {
        if (!dragging) knobPos=onBar(newX);
    }

    void moveIndicator(int newX)
    {
        indicatorPos=onBar(newX);
    }

    void reportMouseMove(int X, int Y)
    {
        // Hover needs the pointer within KNOB_WIDTH across and KNOB_HEIGHT up or down of the
        // knob's centre.
        hover=Math.abs(X-knobPos)<=KNOB_WIDTH && Math.abs(Y-y)<=KNOB_HEIGHT;
    }

    void reportMouseDown(int X, int Y)
    {
        // A press anywhere in the bar's height band grabs the knob and jumps it to the pointer,
        // not only a press on the knob.
        if (Math.abs(Y-y)<=KNOB_HEIGHT) {
            dragging=true;
            knobPos=onBar(X);
        }
    }

    void reportMouseDrag(int X, int Y)
    {
        if (dragging) knobPos=onBar(X);
    }

    void reportMouseUp(int X, int Y)
    {
        if (dragging) {
            knobPos=onBar(X);
            dragging=false;
        }
    }

    // The applet's background has the bar's colour: the bar is drawn in its shades.
    void paint(Graphics g)
    {
        g.setColor(color.darker());
        g.fillRect(x, y-2, width, 4);
        g.setColor(color.darker().darker());
        // The loaded part, from x to the indicator, is the darkest; with indicatorPos at x its
        // width is 0.
        g.fillRect(x, y-2, indicatorPos-x, 4);
        g.setColor(hover||dragging ? Color.white : color.brighter());
        // Centred on knobPos: 3 pixels either side across and 6 up and down.
        g.fillRect(knobPos-KNOB_WIDTH/2, y-KNOB_HEIGHT/2, KNOB_WIDTH, KNOB_HEIGHT);
    }
}
