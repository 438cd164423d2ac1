/*
 * Draws a char array as typewriter text on a framed panel: each drawText call reveals one more
 * character, wrapping at the box width and clipping to the box. A '*' starts a new line and a '#'
 * ends the page. When a page fills, loop mode moves on to the next page; otherwise the text stops
 * advancing. In loop mode, the call after the last character clears the text and hides the panel.
 */
package app.core;

import app.GameTexts;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox implements GameTexts {

    private char[] text;
    private int color;
    private Font font;
    private int startX;
    private int startY;
    private int marginRight;
    private int marginBottom;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * firstChar is where the current page starts and lastChar the last character revealed; setup
     * resets both to 0.
     */
    private int firstChar;
    private int lastChar;
    private SceneNode panel;
    private boolean blinkOn;
    private int blinkCounter;

    public TextBox() {
        this.text = null;
        this.blinkOn = true;
        this.blinkCounter = 6;
        this.panel = new SceneNode();
    }

    public TextBox(char[] chars, Font font, int color, int startX, int startY, int marginRight, int marginBottom, int left, int top, int width, int height, boolean docked) {
        this.panel = new SceneNode();
        this.setup(chars, font, color, startX, startY, marginRight, marginBottom, left, top, width, height, docked);
        this.blinkOn = true;
        this.blinkCounter = 6;
    }

    public final void setup(char[] chars, Font font, int color, int startX, int startY, int marginRight, int marginBottom, int left, int top, int width, int height, boolean docked) {
        this.text = chars;
        this.color = color;
        this.font = font;
        this.startX = startX;
        this.startY = startY;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.firstChar = 0;
        this.lastChar = 0;
        // Docked boxes start at y = 320 - height/2 and hand the target rectangle and step 4 to
        // setStep; drawText shows no text while the panel is animating.
        if(docked) {
            this.panel.setBounds(left, 320 - height / 2, width, height);
            this.panel.setStep(left, top, width, height, 4);
        }
        else {
            this.panel.setBounds(left, top, width, height);
        }

        this.panel.setMode(1);
        this.panel.setVisible(true);
    }

    public final boolean hasText() {
        return this.text != null;
    }

    public final void drawText(boolean loop, Graphics graphics) {
        if(this.text == null) {
            return;
        }

        this.panel.paint(graphics);
        if(this.panel.isAnimating()) {
            return;
        }

        Font savedFont = graphics.getFont();
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        int lineHeight = this.font.getHeight();
        graphics.clipRect(this.left, this.top, this.width, this.height);
        graphics.setFont(this.font);
        graphics.setColor(this.color);

        int drawX = this.startX;
        int drawY = this.startY;
        int i;

        for(i = this.firstChar; i <= this.lastChar && i < this.text.length; ++i) {
            // With width 200, marginRight 10 and startX 8, a glyph that would end at 190 or beyond
            // moves to the next line.
            if(drawX + this.font.charWidth(this.text[i]) >= this.width - this.marginRight) {
                drawX = this.startX;
                drawY += lineHeight;
                if(drawY + lineHeight >= this.height - this.marginBottom) {
                    // In loop mode the character that did not fit opens the next page; in both
                    // modes lastChar steps back, so the increment at the end leaves it where it
                    // was.
                    if(loop) {
                        this.firstChar = this.lastChar;
                        --this.lastChar;
                        break;
                    }

                    --this.lastChar;
                    break;
                }

                // Draws the same character again at the start of the new line.
                --i;
            }
            else if(this.text[i] == 42) {
                drawX = this.startX;
                drawY += lineHeight;
                if(drawY + lineHeight >= this.height - this.marginBottom) {
                    if(loop) {
                        this.firstChar = this.lastChar + 1;
                        break;
                    }

                    --this.lastChar;
                    break;
                }
            }
            else if(this.text[i] == 35) {
                if(loop) {
                    this.firstChar = this.lastChar + 1;
                    break;
                }

                --this.lastChar;
                break;
            }
            else {
                graphics.drawChar(this.text[i], drawX + this.left, drawY + this.top, 20);
                drawX += this.font.charWidth(this.text[i]);
            }
        }

        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        graphics.setFont(savedFont);
        // While blinkOn holds, the indicator below the box shows for six frames; a seventh frame
        // toggles it without drawing. It is drawn after the clip is restored, so the box edge does
        // not cut it.
        if(this.blinkCounter-- > 0) {
            if(this.blinkOn) {
                graphics.fillTriangle(this.left + (this.width - 8) / 2, this.top + this.height - 4, this.left + this.width / 2, this.top + this.height + 4, this.left + (this.width + 8) / 2, this.top + this.height - 4);
            }
        }
        else {
            this.blinkCounter = 6;
            this.blinkOn = !this.blinkOn;
        }

        // Once lastChar reaches the text length, loop mode ends the text; without loop the whole
        // text stays on screen.
        if(this.lastChar < this.text.length) {
            ++this.lastChar;
        }
        else if(loop) {
            this.text = null;
            this.panel.setVisible(false);
        }

    }
}
