/*
 * Runs one sprite effect at a time. The caller starts it with one of the init methods, then calls
 * drawFrame once per frame until it returns false. Combine mode moves copies of an image from the
 * playfield edges across a clipped 240x230 area. Generate mode plays sprite-sheet frames at one
 * point. Loop mode plays the sheet at several jittered points, each after its own random delay.
 * All modes share the image, the position and delay arrays and the pause counter, so a new init
 * replaces the running effect; when an effect ends, drawFrame drops its data and returns to idle
 * mode -1.
 */
package app.effects;

import app.GameTexts;
import app.core.GameUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds the state of a single effect, selected by mode.
 */
public final class ParticleEffect implements GameTexts {
    // Constants for effect modes
    private static final int COMBINE_MODE = 0;
    private static final int GENERATE_MODE = 1;
    private static final int LOOP_MODE = 2;
    /**
     * Number of drawFrame calls that pauseFor skips.
     */
    private static final int TIME_OFFSET = 8;
    /**
     * Exclusive bound given to randomInt for a combine particle's start delay, in drawFrame calls.
     */
    private static final int MAX_DELAY = 25;
    /**
     * Used as the vertical base speed of combine particles, in pixels per call, so they move
     * downward.
     */
    private static final int MAX_VELOCITY_X = 10;
    /**
     * Used as the spread given to randomAny to jitter both speed components of combine particles.
     */
    private static final int MAX_VELOCITY_Y = 1;
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 230; // Playfield height

    /**
     * -1 means idle; drawFrame then draws nothing and returns false.
     */
    private int mode;
    private Image image;
    private GameUtil random;

    // Combine mode fields
    private int x0, y0, x1, y1;
    private int velX, velY;
    private int semiVelX, semiVelY;
    private int maxDelay;
    /**
     * Percentage chance, from 0 to 100, that a combine particle starts on the top or bottom edge
     * rather than the left or right.
     */
    private int edgeProbability;
    private int[] posX, posY;
    private int[] vX, vY;

    // Combine/loop animation fields
    private int delayValues[];
    /**
     * Remaining drawFrame calls of a pause.
     */
    private int timeOffset;
    private int particleCount;

    // Generate mode fields
    private int currentFrame;
    private int frameDuration;
    /**
     * Extra calls the current sprite frame stays on screen before the next frame.
     */
    private int animDoubleTranslationCounter;
    private int x, y, frameWidth, frameHeight;
    private int maxFrames;
    // Remaining frames; in combine mode the number of particles that may still respawn
    private int numAnimFrames;

    // Loop mode fields
    private int loopCounts[];
    /**
     * Per-particle countdown of extra calls before the next sprite frame in loop mode.
     */
    private int counters[];
    private int loopMaxFrames, frameWidthInCells, frameHeightInCells;
    private int loopFrameDuration;
    private int[] currentLoopFrame;

    public ParticleEffect() {
        random = GameUtil.getInstance();
        mode = -1;
        timeOffset = 0;
    }

    public final void initParticles(int iNoOfParticles, int x0, int y0, int x1,
                                     int y1, int velY, int semiVelX, int velX,
                                     int iMaxDelay, int iMaxVelocityX, int iMaxVelocityY, Image image) {
        timeOffset = 0;
        mode = COMBINE_MODE;
        particleCount = iNoOfParticles;
        // Zero means no particle respawns after leaving the area; each one is parked instead.
        numAnimFrames = 0;
        maxDelay = MAX_DELAY;
        delayValues = new int[particleCount];
        posX = new int[particleCount];
        posY = new int[particleCount];
        vX = new int[particleCount];
        vY = new int[particleCount];
        this.x0 = 0;
        this.y0 = 0;
        this.x1 = SCREEN_WIDTH;
        this.y1 = SCREEN_HEIGHT;
        this.velX = velX;
        this.velY = MAX_VELOCITY_X;
        this.semiVelX = MAX_VELOCITY_Y;
        this.semiVelY = MAX_VELOCITY_Y;

        this.image = image;

        // With no horizontal speed, every particle starts on the top edge, because velY is
        // positive.
        if (this.velX == 0) {
            edgeProbability = 100;
        } else if (this.velY == 0) {
            edgeProbability = 0;
        } else {
            // This is the percentage chance of starting on a horizontal edge. It averages the
            // vertical share of speed with the width share of the perimeter, whatever the
            // directions. For example, velX 10 or -10 and velY 10 on 240x230 give (1000/20 +
            // 24000/470) / 2 = (50 + 51) / 2 = 50.
            edgeProbability = ((Math.abs(this.velY) * 100) / (Math.abs(this.velX) + Math.abs(this.velY))) + (((this.x1 - this.x0) * 100) / ((this.x1 - this.x0) + (this.y1 - this.y0)));
            edgeProbability = edgeProbability / 2;
        }

        for (int i = 0; i < particleCount; ++i) {
            // A negative delay is the number of calls a particle waits before it moves.
            delayValues[i] = -1 * random.randomInt(maxDelay);
            if (random.randomInt(100) < edgeProbability) {
                posX[i] = random.randomInt(this.x1 - this.x0);
                // Particles enter from the edge they move away from: the top when falling,
                // otherwise the bottom.
                posY[i] = (this.velY > 0) ? this.y0 : this.y1;
            } else {
                // The left side when drifting right, otherwise the right side.
                posX[i] = (this.velX > 0) ? this.x0 : this.x1;
                posY[i] = random.randomInt(this.y1 - this.y0);
            }
            vX[i] = this.velX + random.randomAny(this.semiVelX);
            vY[i] = this.velY + random.randomAny(this.semiVelY);
        }
    }

    /**
     * frameDuration is fixed at 1, so each sprite frame is shown on two consecutive calls and the
     * effect lasts 2 * iNoOfFrames drawing calls.
     */
    public final void initAnimation(int iNoOfFrames, int iFrameDuration, int iX, int iY,
                                     int iFrameWidth, int iFrameHeight, Image image) {
        timeOffset = 0;
        mode = GENERATE_MODE;
        numAnimFrames = iNoOfFrames;
        frameDuration = 1;
        animDoubleTranslationCounter = frameDuration;
        currentFrame = 0;
        x = iX;
        y = iY;
        frameWidth = iFrameWidth;
        frameHeight = iFrameHeight;
        // Counts the cells in the sheet, read row by row; for example, a 96x64 image with 32x32
        // frames gives 3 * 2 = 6.
        maxFrames = ((image.getWidth() / frameWidth) * (image.getHeight() / frameHeight));
        this.image = image;
    }

    public final void initLoopingParticles(int iNoOfParticles, int iMaxDelay, int iNoOfLoops, int iFrameDuration,
                                            int iX, int iY, int iXSemi, int iYSemi,
                                            int iFrameWidth, int iFrameHeight, Image image) {
        timeOffset = 0;
        mode = LOOP_MODE;
        particleCount = iNoOfParticles;
        loopFrameDuration = 1;
        frameWidthInCells = iFrameWidth;
        frameHeightInCells = iFrameHeight;
        delayValues = new int[particleCount];
        loopCounts = new int[particleCount];
        counters = new int[particleCount];
        currentLoopFrame = new int[particleCount];
        posX = new int[particleCount];
        posY = new int[particleCount];

        int offsetY;
        int offsetX;
        for (int i = 0; i < particleCount; ++i) {
            delayValues[i] = -1 * random.randomInt(iMaxDelay);
            // A count of -1 is never decremented, so the particle animates until the effect is
            // replaced.
            loopCounts[i] = iNoOfLoops;
            counters[i] = loopFrameDuration;
            currentLoopFrame[i] = 0;
            // Each particle is scattered around (iX, iY) by randomAny of the semi ranges.
            offsetX = random.randomAny(iXSemi);
            offsetY = random.randomAny(iYSemi);
            posX[i] = iX + offsetX;
            posY[i] = iY + offsetY;
        }
        loopMaxFrames = ((image.getWidth() / frameWidthInCells) * (image.getHeight() / frameHeightInCells));
        this.image = image;
    }

    /**
     * Freezes the current effect for TIME_OFFSET calls of drawFrame.
     */
    public final void pauseFor(int i) {
        timeOffset = TIME_OFFSET;
    }

    /**
     * Advances and draws one step of the current effect. It returns true while the effect is still
     * running or paused, and false once it has finished or when no effect is set.
     */
    public final boolean drawFrame(Graphics g) {
        int j;

        // While paused nothing is drawn and no particle, frame or delay changes.
        if (timeOffset > 0) {
            --timeOffset;
            return true;
        }

        switch (mode) {
            case COMBINE_MODE:
                // The clip keeps particles that are partly outside the area from being drawn
                // beyond it.
                g.setClip(this.x0, this.y0, this.x1 - this.x0, this.y1 - this.y0);
                boolean translated = false;
                boolean finished = true;
                j = 0;

                // With zero particles, translated never becomes true, so this mode keeps returning
                // true.
                while (j < particleCount) {
                    boolean translate = false;
                    // Waiting particles count as unfinished, so the effect cannot end before every
                    // delay has run out.
                    if (delayValues[j] < 0) {
                        ++delayValues[j];
                        finished = false;
                    } else {
                        translated = true;
                        // Short.MAX_VALUE marks a parked particle. It sets translated but no
                        // longer keeps the effect alive.
                        if (delayValues[j] != Short.MAX_VALUE) {
                            translate = true;
                        }
                        if (translate) {
                            finished = false;
                            posX[j] += vX[j];
                            posY[j] += vY[j];

                            // The bounds are inclusive. A particle at exactly x1 or y1 is still
                            // drawn, centred on its position.
                            if (!((posX[j] < this.x0) || (posX[j] > this.x1) || (posY[j] < this.y0) || (posY[j] > this.y1))) {
                                g.drawImage(image, posX[j], posY[j], Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                // A respawned particle gets a new delay, edge and speed, as in
                                // initParticles. numAnimFrames drops on every exit, so it goes
                                // below zero once respawns are used up.
                                if (numAnimFrames > 0) {
                                    delayValues[j] = -1 * random.randomInt(maxDelay);
                                    if (random.randomInt(100) < edgeProbability) {
                                        posX[j] = random.randomInt(this.x1 - this.x0);
                                        posY[j] = (this.velY > 0) ? this.y0 : this.y1;
                                    } else {
                                        posX[j] = (this.velX > 0) ? this.x0 : this.x1;
                                        posY[j] = random.randomInt(this.y1 - this.y0);
                                    }
                                    vX[j] = this.velX + random.randomAny(this.semiVelX);
                                    vY[j] = this.velY + random.randomAny(this.semiVelY);
                                } else {
                                    delayValues[j] = Short.MAX_VALUE;
                                }
                                --numAnimFrames;
                            }
                        }
                    }
                    ++j;
                }

                // Restores a 240x320 clip for the rest of the frame's drawing.
                g.setClip(0, 0, 240, 320);

                // The effect ends only once at least one particle has started moving and none is
                // still moving or waiting to start.
                if (translated && finished) {
                    // Clears the effect's state so its arrays and image can be collected before
                    // the mode goes idle.
                    particleCount = -1;
                    numAnimFrames = -1;
                    maxDelay = -1;
                    delayValues = null;
                    posX = null;
                    posY = null;
                    vX = null;
                    vY = null;
                    x0 = -1;
                    y0 = -1;
                    x1 = -1;
                    y1 = -1;
                    velX = -1;
                    velY = -1;
                    semiVelX = -1;
                    semiVelY = -1;
                    image = null;
                    System.gc();
                    Thread.yield();
                    mode = -1;
                    return false;
                }
                return true;

            case GENERATE_MODE:
                if (numAnimFrames > 0) {
                    // Frames run row by row across the sheet; with 3 columns, frame 4 is column 1,
                    // row 1, so the source is (32, 32) for 32-pixel frames.
                    int frameX = currentFrame % (image.getWidth() / frameWidth);
                    int frameY = currentFrame / (image.getWidth() / frameWidth);
                    frameX *= frameWidth;
                    frameY *= frameHeight;
                    g.drawRegion(image, frameX, frameY, frameWidth, frameHeight, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    // A counter of 1 draws the frame once without advancing, then advances on the
                    // next call and resets the counter.
                    if (animDoubleTranslationCounter > 0) {
                        --animDoubleTranslationCounter;
                    } else {
                        // After the last cell the sheet starts again at cell 0, so a longer run
                        // cycles through it.
                        if (currentFrame < maxFrames - 1) {
                            ++currentFrame;
                        } else {
                            currentFrame = 0;
                        }
                        --numAnimFrames;
                        animDoubleTranslationCounter = frameDuration;
                    }
                } else {
                    // A frame count of zero or less ends the effect on the first call.
                    image = null;
                    System.gc();
                    Thread.yield();
                    mode = -1;
                    return false;
                }
                return true;

            case LOOP_MODE:
                boolean renderedAny = false;
                for (int i = 0; i < particleCount; ++i) {
                    boolean render;
                    // A particle draws only once its delay is above zero. Delay 0 still takes one
                    // increment, so a delay of -d first draws on call d + 2.
                    if (delayValues[i] > 0) {
                        // Particles with a count of zero, or below zero other than -1, are
                        // skipped.
                        if (loopCounts[i] > 0 || loopCounts[i] == -1) {
                            render = true;
                        } else {
                            render = false;
                        }
                        if (render) {
                            int frameX = currentLoopFrame[i] % (image.getWidth() / frameWidthInCells);
                            int frameY = currentLoopFrame[i] / (image.getWidth() / frameWidthInCells);
                            frameX *= frameWidthInCells;
                            frameY *= frameHeightInCells;
                            g.drawRegion(image, frameX, frameY, frameWidthInCells, frameHeightInCells, 0, posX[i], posY[i], Graphics.HCENTER | Graphics.VCENTER);
                            if (counters[i] > 0) {
                                --counters[i];
                            } else {
                                if (currentLoopFrame[i] < loopMaxFrames - 1) {
                                    ++currentLoopFrame[i];
                                } else {
                                    currentLoopFrame[i] = 0;
                                }
                                // Each frame step uses one count, so iNoOfLoops counts frame
                                // steps, not passes through the sheet. A count of 3 draws three
                                // frames on two calls each.
                                if (loopCounts[i] != -1) {
                                    --loopCounts[i];
                                }
                                counters[i] = loopFrameDuration;
                            }
                            renderedAny = true;
                        }
                    } else {
                        ++delayValues[i];
                        renderedAny = true;
                    }
                }
                // The effect lasts while any particle drew or is still waiting, so zero particles
                // end it on the first call.
                if (renderedAny) {
                    return true;
                }
                // Releases the loop arrays and the image before going idle.
                image = null;
                delayValues = null;
                loopCounts = null;
                counters = null;
                currentLoopFrame = null;
                posX = null;
                posY = null;
                System.gc();
                Thread.yield();
                mode = -1;
                return false;

            // Covers the idle mode -1, in which there is nothing to draw.
            default:
                return false;
        }
    }
}
