/*
 * Checks SeekBar on a track from 5 to 295 at y 10: the clamping of knob and indicator, and that
 * from press to release the knob follows the user and not the player.
 */
import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

public class SeekBarTest
{
    SeekBar bar = new SeekBar(5, 10, 290, Color.blue);

    @Test
    public void positionsStayOnTheBar()
    {
        bar.moveKnob(0);
        assertEquals(5, bar.getPos());
        bar.moveKnob(400);
        assertEquals(295, bar.getPos());
        bar.restorePos(-3);
        assertEquals(5, bar.getPos());
        bar.moveIndicator(1000);
        assertEquals(295, bar.indicatorPos);
    }

    @Test
    public void theUserHoldsTheKnob()
    {
        bar.reportMouseDown(100, 40);
        // A press 30 pixels below the bar is beyond KNOB_HEIGHT, so the knob stays.
        assertEquals(5, bar.getPos());
        bar.reportMouseDown(100, 10);
        bar.reportMouseDrag(500, 10);
        assertEquals(295, bar.getPos());
        bar.moveKnob(50);
        // While dragging, the player's move is ignored.
        assertEquals(295, bar.getPos());
        bar.reportMouseUp(120, 10);
        assertEquals(120, bar.getPos());
        bar.moveKnob(50);
        // After the release the player moves the knob again.
        assertEquals(50, bar.getPos());
    }
}
