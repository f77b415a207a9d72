/*
 * Paints VPlayer, given the colour parameter, into a 300 by 30 image. It checks that the
 * background at y 25 has exactly the colour, while the bar's row at y 10 differs, and that the
 * knob differs from the track.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

// The player with its one parameter holding a colour.
public class VPlayerColourTest extends PageTest
{
    @Test
    public void drawsTheSeekBarInTheColour() throws Exception
    {
        host = PageHost.open("VPlayer", 300, 30, "=336699");
        VPlayer player = (VPlayer) host.applet;
        BufferedImage image = new BufferedImage(300, 30, BufferedImage.TYPE_INT_RGB);
        player.paint(image.getGraphics());
        assertEquals(0x336699, image.getRGB(150, 25) & 0xffffff);
        assertNotEquals(0x336699, image.getRGB(150, 10) & 0xffffff);
        assertNotEquals(image.getRGB(150, 10), image.getRGB(player.seekBar.getPos(), 10));
    }
}
