/*
 * Provides colour effects on ARGB int arrays and drawing helpers for a bevelled frame, banded
 * gradients, digit strips, centred popups and blocking screen transitions. The array methods take
 * a source array, its row width and a rectangle, walk rows and columns from last to first, and
 * compute each output pixel at the same index it reads. The instance methods are reached through
 * getInstance and share a lazily loaded frame image, one reused SceneNode for popups, and the
 * offsets the two transitions advance. Both transitions draw into the canvas buffer, then call
 * waitFrame and sleep 25 ms per step, so they hold the calling thread until they finish.
 */
package app.effects;

import app.Fonts;
import app.GameCanvas;
import app.GameTexts;
import app.core.FixedMath;
import app.Scene;
import app.core.SceneNode;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageEffects implements GameTexts {

    /**
     * Number of 20-pixel rows zigzagWipe paints; 17 × 20 = 340 pixels, which covers the 320-pixel
     * height that slideTransition also uses.
     */
    private static final int PROP_CELL_N = 17;

    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static ImageEffects instance;

    static {
        // Runs once when the class loads; the returned value is not kept.
        FixedMath.parseFixed("0.01744444");
    }

    /**
     * Position of the moving edge in slideTransition, stepped by 20 each frame between 0 and 320
     * and overshooting by one step when the loop ends.
     */
    private int slideOffset;
    /**
     * Width painted on each zigzagWipe row so far, grown by 20 per frame.
     */
    private int wipeOffset;
    /**
     * Loaded on the first drawFrame call; if loading fails it stays null and the next call tries
     * again.
     */
    private Image frameImage = null;
    private SceneNode messageBox = new SceneNode();

    private ImageEffects() {
    }

    public static ImageEffects getInstance() {
        if (instance == null) {
            instance = new ImageEffects();
        }
        return instance;
    }

    /**
     * Scales each RGB channel by percent of its own value and keeps the alpha byte. Example:
     * 0xFF804020 at 50 gives red 128+64=192, green 64+32=96 and blue 32+16=48, so 0xFFC06030. With
     * red 200 at 100 the red result is 400, so the whole colour comes back unchanged rather than
     * clipped.
     */
    public static int brighten(int color, int percent) {
        int red = color >>> 16 & 255;
        int green = color >>> 8 & 255;
        int blue = color & 255;

        int newRed = red + (red * percent / 100);
        int newGreen = green + (green * percent / 100);
        int newBlue = blue + (blue * percent / 100);

        // out-of-range channels leave the colour unchanged
        if ((percent < 0) && ((newRed < 0) || (newGreen < 0)
                || (newBlue < 0))) {
            return color;
        } else if ((percent > 0) && ((newRed > 255) || (newGreen > 255)
                || (newBlue > 255))) {
            return color;
        }
        // color & ~0xFFFFFF carries the original alpha byte into the result.
        return newRed << 16 | newGreen << 8 | newBlue | color & ~0xFFFFFF;
    }

    /**
     * Applies the brighten rule to a w×h rectangle at (x, y) of an image whose rows are width
     * entries long. A pixel sits at col + row × width. If any channel leaves 0..255, that pixel is
     * copied from src unchanged.
     */
    public static void adjustBrightness(int[] src, int width, int x,
            int y, int w, int h, int[] dst, int percent) {
        // offset starts at the bottom row of the rectangle and moves up one row width per pass.
        for (int n = h - 1, offset = (y + n) * width; n >= 0; n--,
                offset -= width) {
            for (int m = w - 1, col = w + x - 1; m >= 0; m--, col--) {
                int pixel = src[col + offset];

                int red = pixel >>> 16 & 255;
                int green = pixel >>> 8 & 255;
                int blue = pixel & 255;

                red += red * percent / 100;
                green += green * percent / 100;
                blue += blue * percent / 100;

                if ((red < 0) || (red > 255) || (green < 0) || (green > 255)
                        || (blue < 0) || (blue > 255)) {
                    dst[col + offset] = src[col + offset];
                } else {
                    dst[col + offset] = blue | (red << 16 | green << 8)
                            | pixel & 0xFF000000;
                }
            }
        }
    }

    /**
     * Mixes each pixel toward color by color's alpha: channel = (pixel × (255 − a) + color × a)
     * >>> 8. The shift divides by 256, so at a = 255 a channel of 255 becomes 65025 >>> 8 = 254.
     * Every written pixel is made opaque. Skipped pixels are left as they already are in dst and
     * are not copied.
     */
    public static void blendWithColor(int[] src, int width, int x, int y,
            int w, int h, int color, int[] dst) {
        // The unsigned shift keeps a in 0..255 even when the colour's top bit is set.
        int a = (color & 0xFF000000) >>> 24;
        int na = 255 - a;

        for (int n = h - 1, offset = (y + n) * width; n >= 0; n--,
                offset -= width) {
            for (int m = w - 1, col = x + w - 1; m >= 0; m--, col--) {
                int pixel = src[col + offset];

                // fully transparent pixels are skipped
                if ((pixel & 0xFF000000) == 0 || (color & 0xFF000000) == 0) {
                    continue;
                }
                int r = (pixel >> 16 & 255) * na
                        + (color >> 16 & 255) * a >>> 8;
                int g = (pixel >> 8 & 255) * na + (color >> 8 & 255) * a >>> 8;
                int b = (pixel & 255) * na + (color & 255) * a >>> 8;

                dst[col + offset] = b | (r << 16 | g << 8) | 0xFF000000;
            }
        }
    }

    /**
     * Blends a w×h rectangle of src at (x, y) over the same-sized rectangle of overlay at
     * (overlayX, overlayY), each with its own row width. The result goes into dst at the source's
     * coordinates and row width. Example: source alpha 128 and red 200 over an overlay red of 0
     * gives 200 × 128 >>> 8 = 100. Output is always opaque.
     */
    public static void blendBuffers(int[] src, int width, int x, int y,
            int[] overlay, int overlayWidth, int overlayX, int overlayY, int w, int h,
            int[] dst, int dstX, int dstY) {
        int overlayPixel;
        int srcPixel;
        int na;
        int a;
        int r;
        int g;
        int b;

        // Three cursors move together: row counts down, while offset and overlayOffset step back
        // by their own row widths.
        for (int row = h - 1, offset = (y + h - 1) * width, overlayOffset =
                (overlayY + h - 1) * overlayWidth; row >= 0; row--, offset -= width, overlayOffset -= overlayWidth) {
            for (int col = w - 1, px = x + w - 1, overlayPx = overlayX + w - 1; col >= 0; col--, --px, --overlayPx) {
                srcPixel = src[px + offset];
                overlayPixel = overlay[overlayPx + overlayOffset];

                if ((srcPixel & 0xFF000000) == 0 || (overlayPixel & 0xFF000000) == 0) {
                    continue;
                }

                // the source alpha weights the source against the overlay
                a = (srcPixel & 0xFF000000) >>> 24;
                na = 255 - a;

                r = (srcPixel >> 16 & 255) * a + (overlayPixel >> 16 & 255)
                        * na >>> 8;
                g = (srcPixel >> 8 & 255) * a + (overlayPixel >> 8 & 255) * na
                        >>> 8;
                b = (srcPixel & 255) * a + (overlayPixel & 255) * na >>> 8;

                dst[px + offset] = b | (r << 16 | g << 8) | 0xFF000000;
            }
        }
    }

    /**
     * Splits the image into pixelWidth × pixelHeight blocks and fills each block with its average
     * RGB, keeping each pixel's own alpha. Edge blocks shrink when the size does not divide
     * evenly. Example: width 10 with pixelWidth 4 gives three columns of blocks covering 0–3, 4–7
     * and 8–9.
     */
    public static void pixelate(int[] src, int width, int height, int pixelWidth, int pixelHeight, int[] dst) {
        // Ceiling division: one more block when a partial block remains.
        int xRange = width / pixelWidth + (width % pixelWidth == 0 ? 0 : 1);
        int yRange = height / pixelHeight + (height % pixelHeight == 0 ? 0 : 1);

        for (int y = yRange - 1; y >= 0; y--) {
            for (int x = xRange - 1; x >= 0; x--) {
                int varX = x * pixelWidth;
                int varY = y * pixelHeight;
                // varW and varH are exclusive end coordinates clamped to the image edge, not
                // widths.
                int varW = varX + pixelWidth > width ? width : varX + pixelWidth;
                int varH = varY + pixelHeight > height ? height : varY + pixelHeight;

                // Sums are long so large blocks cannot overflow while adding channel values.
                long r = 0, g = 0, b = 0;

                for (int yy = varH - 1; yy >= varY; yy--) {
                    for (int xx = varW - 1; xx >= varX; xx--) {
                        int pixel = src[xx + yy * width] & 0xFFFFFF;
                        r += pixel >> 16 & 255;
                        g += pixel >> 8 & 255;
                        b += pixel & 255;
                    }
                }

                // With positive block sizes each block holds at least one pixel, so total is never
                // zero here.
                int total = (varW - varX) * (varH - varY);

                // Integer division truncates, so an average of 127.9 becomes 127.
                r = r / total;
                g = g / total;
                b = b / total;

                int color = (int) (r << 16 | g << 8 | b);

                for (int yy = varH - 1; yy >= varY; yy--) {
                    for (int xx = varW - 1; xx >= varX; xx--) {
                        dst[xx + yy * width] = color | src[xx + yy * width] & 0xFF000000;
                    }
                }
            }
        }
    }

    /**
     * amount is a percentage of desaturation using luminance weights of 30/59/11. From 100 upward
     * each pixel becomes pure grey: red 200, green 100, blue 0 gives (6000 + 5900) / 100 = 119.
     * Below 100 only amount percent of each channel is pooled into grey. The same pixel at 50
     * scales to 100, 50 and 0, gives a grey of 5950 / 100 = 59, and ends at 159, 109 and 59. Each
     * channel stays within 0..255 because grey never exceeds the largest scaled part.
     */
    public final void grayscale(int[] src, int width, int height, int[] dst, int amount) {

        if (amount >= 100) {

            int[] p = src;
            int w = width;

            for (int i = w * height - 1; i >= 0; i--) {
                int gray = 0 + ((p[i] >> 16 & 255) * 30 + (p[i] >> 8 & 255) * 59 + (p[i]
                        & 255) * 11) / 100;
                // Clears RGB and keeps alpha, so adding the grey cannot carry into the alpha byte.
                dst[i] = ~0xFFFFFF & p[i];
                dst[i] += (gray << 16) + (gray << 8) + gray;
            }
        } else {
            for (int i = width * height - 1; i >= 0; i--) {
                int red = src[i] >> 16 & 255;
                int green = src[i] >> 8 & 255;
                int blue = src[i] & 255;

                int scaledRed = red * amount / 100;
                int scaledGreen = green * amount / 100;
                int scaledBlue = blue * amount / 100;

                int gray = (scaledRed * 30 + scaledGreen * 59 + scaledBlue * 11) / 100;

                red = red - scaledRed + gray;
                green = green - scaledGreen + gray;
                blue = blue - scaledBlue + gray;

                // Alpha is copied first and the mixed channels are added below it, mirroring the
                // full-grey branch.
                dst[i] = src[i] & 0xFF000000;
                dst[i] += (red << 16) + (green << 8) + blue;
            }
        }
    }

    /**
     * Replaces pixels in the rectangle whose full ARGB value, alpha included, equals an entry of
     * fromColors, writing toColors at the same index. Pixels that match nothing are not written to
     * dst. When dst is a separate array and fromColors holds a value twice, the lower index is
     * written last and wins.
     */
    public static void replaceColors(int[] src, int width, int x, int y, int w, int h, int[] fromColors, int[] toColors, int[] dst) {
        for (int row = h - 1, offset = (y + row) * width; row >= 0; row--,
                offset -= width) {

            for (int col = w - 1, px = w + x - 1; col >= 0; col--, px--) {
                for (int k = fromColors.length - 1; k >= 0; k--) {

                    if (src[px + offset] == fromColors[k]) {

                        dst[px + offset] = toColors[k];
                    }
                }
            }
        }
    }

    /**
     * Draws a four-line bevel on each side with three colours and then caps the corners with 8×8
     * pieces taken from frame.png. The top and left bands stop 3 pixels short of their far end and
     * the bottom and right bands start 3 pixels in, so the bands do not overlap at the corners.
     */
    public final void drawFrame(int x, int y, int width, int height, int originX, int originY, Graphics g) {
        if (this.frameImage == null) {
            try {
                this.frameImage = Image.createImage("/frame.png");
            } catch (IOException e) {
            }
        }

        // top border
        g.setColor(3688520);
        g.drawLine(x, y, x + width - 3, y);
        g.setColor(7897216);
        g.drawLine(x, y + 1, x + width - 3, y + 1);
        g.setColor(14743800);
        g.drawLine(x, y + 2, x + width - 3, y + 2);
        g.setColor(3688520);
        g.drawLine(x, y + 3, x + width - 3, y + 3);

        // bottom border
        g.setColor(3688520);
        g.drawLine(x + 3, y + height, x + width, y + height);
        g.setColor(7897216);
        g.drawLine(x + 3, y + height - 1, x + width,
                y + height - 1);
        g.setColor(14743800);
        g.drawLine(x + 3, y + height - 2, x + width,
                y + height - 2);
        g.setColor(3688520);
        g.drawLine(x + 3, y + height - 3, x + width,
                y + height - 3);

        // left border
        g.setColor(3688520);
        g.drawLine(x, y, x, y + height - 3);
        g.setColor(7897216);
        g.drawLine(x + 1, y, x + 1, y + height - 3);
        g.setColor(14743800);
        g.drawLine(x + 2, y, x + 2, y + height - 3);
        g.setColor(3688520);
        g.drawLine(x + 3, y, x + 3, y + height - 3);

        // right border
        g.setColor(3688520);
        g.drawLine(x + width, y + 3, x + width, y + height);
        g.setColor(7897216);
        g.drawLine(x + width - 1, y + 3, x + width - 1, y + height);
        g.setColor(14743800);
        g.drawLine(x + width - 2, y + 3, x + width - 2, y + height);
        g.setColor(3688520);
        g.drawLine(x + width - 3, y + 3, x + width - 3, y + height);

        // corner pieces
        g.drawRegion(this.frameImage, 0, 0, 8, 8, 0, x + 1, y + 1, 20);
        g.drawRegion(this.frameImage, 8, 0, 8, 8, 0, x + width + 1, y + 1, 24);
        g.drawRegion(this.frameImage, 16, 0, 8, 8, 0, x, y + height + 1, 36);
        g.drawRegion(this.frameImage, 24, 0, 8, 8, 0, x + width, y + height, 40);
    }

    /**
     * Fills the area with horizontal bands of height bandHeight, each a fixed step further from
     * startColor toward endColor. Steps are truncated by integer division, so the last strip can
     * fall short of endColor.
     */
    public static void drawGradient(int x, int y, int width, int height, int bandHeight, int startColor, int endColor, Graphics g) {
        int red = startColor >> 16 & 255;
        int green = startColor >> 8 & 255;
        int blue = startColor & 255;

        // A band taller than the area is cut to the area, giving one band that fills it.
        if (bandHeight > height) {
            bandHeight = height;
        } else if (bandHeight <= 0) {
            return;
        }

        // Example: height 100 with bandHeight 30 gives 3 bands and a 10-pixel remainder. From 0x3c3c
        // to 0xb4b4, green and blue step by 40, so the bands get 60, 100 and 140 and the remainder
        // gets 180.
        int bands = height / bandHeight;
        int remainder = height % bandHeight;

        int redStep = ((endColor >> 16 & 255) - red) / bands;
        int greenStep = ((endColor >> 8 & 255) - green) / bands;
        int blueStep = ((endColor & 255) - blue) / bands;

        // y advances with each band, so after the loop it points at the leftover strip, which is
        // filled with the next step's colour; a zero remainder draws nothing.
        for (int band = 0; band < bands; band++, y += bandHeight) {

            g.setColor(redStep * band + red, greenStep * band + green, blueStep * band + blue);
            g.fillRect(x, y, width, bandHeight);
        }

        g.setColor(redStep * bands + red, greenStep * bands + green, blueStep * bands + blue);
        g.fillRect(x, y, width, remainder);
    }

    /**
     * digits holds ten equal glyphs for 0–9 side by side. Six digits at most are counted, so
     * values of 1000000 and above show only their low six digits. anchor must be one of the nine
     * horizontal and vertical combinations of the MIDP constants, such as 20 for TOP|LEFT or 3 for
     * HCENTER|VCENTER; any other value throws IllegalArgumentException.
     */
    public static void drawDigits(int value, int x, int y, int anchor, Image digits, Graphics g) {
        int digitCount;

        if (value >= 100000) {
            digitCount = 6;
        } else if (value >= 10000) {
            digitCount = 5;
        } else if (value >= 1000) {
            digitCount = 4;
        } else if (value >= 100) {
            digitCount = 3;
        } else if (value >= 10) {
            digitCount = 2;
        } else {
            digitCount = 1;
        }

        int digitWidth = digits.getWidth() / 10;
        int digitHeight = digits.getHeight();
        int offsetX = 0;
        int offsetY = 0;
        int drawX;
        int drawY;

        // digits are drawn right to left, so drawX starts at the last digit
        switch (anchor) {
            case 3:
                if (digitCount != 1) {
                    // Centres the run. With 4 digits 10 wide, the last digit lands at x + 10 and
                    // the run spans x − 20 to x + 20. With 3 digits it lands at x + 5 and spans x
                    // − 15 to x + 15.
                    drawX = x + (digitCount - 2) / 2 * digitWidth + digitCount % 2 * digitWidth / 2;
                } else {
                    drawX = x - digitWidth / 2;
                }
                drawY = y - digitHeight / 2;
                break;
            case 6:
                drawX = x + (digitCount - 1) * digitWidth;
                drawY = y - digitHeight / 2;
                break;
            case 10:
                drawX = x - digitWidth;
                drawY = y - digitHeight / 2;
                break;
            case 17:
                if (digitCount != 1) {
                    drawX = x + (digitCount - 2) / 2 * digitWidth + digitCount % 2 * digitWidth / 2;
                } else {
                    drawX = x - digitWidth / 2;
                }
                drawY = y;
                break;
            case 20:
                drawX = x + (digitCount - 1) * digitWidth;
                drawY = y;
                break;
            case 24:
                drawX = x - digitWidth;
                drawY = y;
                break;
            case 33:
                if (digitCount != 1) {
                    drawX = x + (digitCount - 2) / 2 * digitWidth + digitCount % 2 * digitWidth / 2;
                } else {
                    drawX = x - digitWidth / 2;
                }
                drawY = y - digitHeight;
                break;
            case 36:
                drawX = x + (digitCount - 1) * digitWidth;
                drawY = y - digitHeight;
                break;
            case 40:
                drawX = x - digitWidth;
                drawY = y - digitHeight;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // Value 0 gives one digit and draws a single 0 glyph.
        for (int i = 0; i < digitCount; i++) {
            int digit = value % 10;
            g.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, drawX, drawY, 20);

            if (value != 0) {
                value /= 10;
                drawX -= digitWidth;
            }
        }
    }

    /**
     * Sizes a box to the text with 6 pixels of side padding and 8 above and below, centres it
     * across a 240-pixel width with its top at y 120, then paints it through the shared
     * messageBox.
     */
    public final void drawPopup(String text, Graphics g) {
        int boxWidth = Fonts.POPUP_FONT.stringWidth(text) + 12;
        int boxHeight = Fonts.POPUP_FONT.getHeight() + 16;
        int boxX = (240 - boxWidth) / 2;

        this.messageBox.setBounds(boxX, 120, boxWidth, boxHeight);
        this.messageBox.setMode(1);
        this.messageBox.addText(0, text, Fonts.POPUP_FONT, 16777215, 6, 8, 20);
        this.messageBox.paint(g);
    }

    /**
     * Draws an RGB array with its top-left at (x, y), trimmed to the clip on the right and bottom
     * and to 0 on the top and left. The right and bottom trims run before the left and top ones.
     * For example, x = −10 with width 50 leaves 40 ≤ clip width untouched, and the left step then
     * gives offset 10 and drawWidth 40.
     */
    public static void drawImageClipped(int[] rgb, int scanLength, int x,
            int y, int width, int height, boolean processAlpha,
            Graphics g) {
        int offset = 0;
        int scan = scanLength;
        int drawWidth = width;
        int drawHeight = height;

        // Top and left overhang is trimmed by advancing the offset. For example, y = -5 with
        // scanLength 100 skips 500 entries and 5 rows. Right and bottom overhang is cut at the
        // clip, as MicroEmulator's drawRGB does not clip.
        if (x + drawWidth > g.getClipX() + g.getClipWidth()) {
            drawWidth = g.getClipX() + g.getClipWidth() - x;
        }

        if (y + drawHeight > g.getClipY() + g.getClipHeight()) {
            drawHeight = g.getClipY() + g.getClipHeight() - y;
        }

        if (y < 0) {
            offset -= y * scanLength;
            drawHeight += y;
            y = 0;
        }

        if (x < 0) {
            offset -= x;
            drawWidth += x;
            x = 0;
        }

        g.drawRGB(rgb, offset, scan, x, y, drawWidth, drawHeight, processAlpha);
    }

    /**
     * Moves a black cover with two trailing stripes in 20-pixel steps over a 240×320 area,
     * re-rendering scene under it every frame. With reveal the cover starts full and shrinks
     * toward the bottom; otherwise it grows down from the top. Each direction runs 17 steps, from
     * 320 down past 0 or from 0 up past 320.
     */
    public final void slideTransition(GameCanvas canvas, Scene scene, boolean reveal) {
        Graphics g = canvas.getBuffer().getGraphics();

        // The for has no update clause; slideOffset changes inside the body, before each cover is
        // drawn.
        for (this.slideOffset = reveal ? 320 : 0;

                ((!reveal || this.slideOffset >= 0) && (reveal || this.slideOffset <= 320)); ) {

            scene.render(g);
            g.setColor(0);

            if (reveal) {
                this.slideOffset -= 20;
                g.fillRect(0, 320 - this.slideOffset, 240, this.slideOffset);
                g.fillRect(0, 320 - this.slideOffset - 13, 240, 10);
                g.fillRect(0, 320 - this.slideOffset - 25, 240, 5);
            } else {
                this.slideOffset += 20;
                g.fillRect(0, 0, 240, this.slideOffset);
                g.fillRect(0, this.slideOffset + 5, 240, 10);
                g.fillRect(0, this.slideOffset + 23, 240, 5);
            }

            // waitFrame followed by a 25 ms sleep paces each step; an interrupt only prints its
            // stack trace and the loop carries on.
            canvas.waitFrame();
            try {
                Thread.sleep(25L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Paints black over whatever the buffer already holds, with no scene redraw, so the cover
     * builds up across frames. Each row's edge ends in a triangle pointing 20 pixels ahead in its
     * wipe direction. From 20 up to 260 the wipe takes 13 steps, and the last one is wider than
     * the 240-pixel area.
     */
    public final void zigzagWipe(final GameCanvas canvas) {
        final Graphics g = canvas.getBuffer().getGraphics();
        this.wipeOffset = 0;

        while (this.wipeOffset <= 240) {
            this.wipeOffset += 20;

            g.setColor(0);

            // even rows wipe from the left, odd rows from the right
            for (int i = 0; i < PROP_CELL_N; i++) {
                if (i % 2 == 0) {
                    g.fillRect(0, i * 20, this.wipeOffset, 20);
                    g.fillTriangle(this.wipeOffset, i * 20, this.wipeOffset + 20,
                            i * 20 + 10, this.wipeOffset, i * 20 + 20);
                } else {
                    g.fillRect(240 - this.wipeOffset, i
                            * 20, this.wipeOffset, 20);
                    g.fillTriangle(240 - this.wipeOffset, i
                            * 20, 240 - this.wipeOffset - 20, i * 20 + 10, 240
                            - this.wipeOffset, i * 20 + 20);
                }
            }
            canvas.waitFrame();
            try {
                Thread.sleep(25L);
            } catch (InterruptedException ex) {
                InterruptedException interruptedException = ex;
                interruptedException.printStackTrace();
            }
        }
    }

    /**
     * Draws the popup over the current buffer contents without re-rendering anything beneath it,
     * then waits for one frame.
     */
    public final void showMessage(String text, GameCanvas canvas) {
        this.drawPopup(text, canvas.getBuffer().getGraphics());
        canvas.waitFrame();
    }
}
