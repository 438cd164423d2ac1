/*
 * Tests the pixel-buffer helpers of `ImageEffects` on a sub-region, which are brightness, colour
 * replacement and overlay blending. It also tests drawing a gradient and a frame through a
 * `Graphics`, and a `ParticleEffect` set up with negative values.
 */
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.InPhone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class ImageEffectsTest {
    /**
     * Reads one ARGB pixel through `Image.getRGB`, with a scan length of 1.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void bufferEffectsWorkOnTheRegionGiven() {
        // a 4x2 buffer; the region is the one pixel at (2, 1)
        int[] src = {0x101010, 0x101010, 0x101010, 0x101010, 0x101010, 0x101010, 0x101010, 0x101010};
        int[] dst = new int[8];
        // Index 6 is (2, 1) in rows of 4: 1 * 4 + 2. With 100, each channel goes from 0x10 to
        // 0x20, and cells outside the region stay 0.
        ImageEffects.adjustBrightness(src, 4, 2, 1, 1, 1, dst, 100);
        assertEquals(0x202020, dst[6]);
        assertEquals(0, dst[0]);
        dst = new int[8];
        // Inside the region, 0x101010 is found in the from-list and becomes the matching 7.
        ImageEffects.replaceColors(src, 4, 2, 1, 1, 1, new int[] {0x101010}, new int[] {7}, dst);
        assertEquals(7, dst[6]);
        assertEquals(0, dst[0]);
        // the overlay is read at its own position: (1, 1) of a 2x2 overlay
        int[] overlay = {0xff000000, 0xff000000, 0xff000000, 0xff0000ff};
        dst = new int[1];
        // The result is almost pure blue, which shows the overlay was read at (1, 1), index 3, and
        // not at its black first pixel.
        ImageEffects.blendBuffers(new int[] {0x01ff0000}, 1, 0, 0, overlay, 2, 1, 1, 1, 1, dst, 0, 0);
        assertTrue((dst[0] & 0xff) > 0xf0);
    }

    @Test
    public void drawingGoesWhereAndHowItIsAsked() {
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        // The gradient starts red at x 10. Column 5 keeps the white of a new mutable image.
        ImageEffects.drawGradient(10, 0, 20, 20, 10, 0xff0000, 0x0000ff, g);
        assertEquals(0xffff0000, pixel(image, 10, 0));
        assertEquals(0xffffffff, pixel(image, 5, 0));
        ImageEffects.getInstance().drawFrame(40, 40, 10, 10, 0, 0, g);
        // The frame paints 3688520, opaque, at its corner (40, 40), and leaves (0, 40) untouched.
        assertEquals(0xff000000 | 3688520, pixel(image, 40, 40));
        assertEquals(0xffffffff, pixel(image, 0, 40));
    }

    @Test
    public void particlesMayMoveLeft() {
        ParticleEffect effect = new ParticleEffect();
        // The -10 and 10 pair allows negative values, and the test expects `drawFrame` to return
        // true with them.
        effect.initParticles(5, 0, 0, 0, 0, 0, 0, -10, 10, 1, 1, Image.createImage(2, 2));
        assertTrue(effect.drawFrame(Image.createImage(240, 320).getGraphics()));
    }
}
