/*
 * Holds a background image larger than the screen and a camera offset into it, and uses that
 * offset to convert background coordinates to screen coordinates for everything it draws. load()
 * resets the hand cycle and target, loads the hand and arrow images the first time only, picks the
 * background and initial camera, and sets the label when the next state is 9. update() runs once
 * per tick: it advances the hand state machine and the target timer, then eases the camera toward
 * the player along moveDir and clamps it to the background. paint() and paintHand() draw from the
 * same cameraX, cameraY, tickCounter and targetIndex that update() changes, and checkTarget()
 * reads targetIndex. The arrow images are created only in load(), so load() must run before
 * paint() draws any arrow.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling view of a background larger than the 128x160 screen. It draws animated target arrows,
 * a location label, and a hand cycle that calls gameOver() when the player is inside its box.
 */
public final class MapView
{
    /**
     * Set to null at the start of every load, so the old background is released before System.gc()
     * runs and the new one is loaded.
     */
    private Image backImage;
    /**
     * Loaded once and kept across loads; in hand state 2, handImage1 is drawn on top of handImage0
     * at the same point.
     */
    private Image handImage0;
    private Image handImage1;
    
    /**
     * Updated only when a background image is present, and used by update() to clamp the camera.
     */
    public int backWidth;
    public int backHeight;
    /**
     * Top-left corner of the view in background coordinates; a background point (x, y) appears on
     * screen at (x - cameraX, y - cameraY).
     */
    public int cameraX;
    public int cameraY;
    /**
     * Always 64 and 80, half of the 128x160 screen, so the camera target in every direction puts
     * the player at screen point (64, 80).
     */
    private int viewCenterX;
    private int viewCenterY;
    /**
     * 0 shows nothing, 1 shows the hand, and 2 shows both hand images and tests the player against
     * the hand box.
     */
    public byte handState = 0;
    /**
     * Counts updates spent in the current handState and is reset to 0 on each state change.
     */
    private int handTimer;
    /**
     * Top-left of the hand box in background coordinates, fixed when state 1 begins and not moved
     * after that.
     */
    private int handX;
    private int handY;
    /**
     * Three animation frames, picked by (tickCounter >> 1) % 3 for both the label arrow and the
     * target arrows.
     */
    private Image[] arrowImages;
    /**
     * Background coordinates of the label arrow; the label box and text are placed relative to
     * this point.
     */
    private int labelX;
    private int labelY;
    /**
     * Left edge of the label text, derived from labelX and labelWidth in load().
     */
    private int labelDrawX;
    private int labelWidth;
    private int labelHeight;
    private String labelText;
    public DirectGraphics directGraphics;
    
    /**
     * Index into spotCoords for the current stage and subStage, or -1 for no target; -1 hides the
     * target arrows and makes checkTarget() return false.
     */
    private int targetIndex;
    /**
     * Shared by the target timer and the arrow animation, and wrapped to 0 after it passes 80.
     */
    private int tickCounter;
    // Target spot coordinates, indexed by stage, subStage and spot
    private int[][][][] spotCoords = 
    {
        {
            {
                {
                    117, 
                    124
                }, 
                {
                    76, 
                    165
                }, 
                {
                    116, 
                    165
                }, 
                {
                    147, 
                    166
                }, 
                {
                    213, 
                    100
                }, 
                {
                    179, 
                    125
                }, 
                {
                    214, 
                    135
                }, 
                {
                    185, 
                    166
                }, 
                {
                    230, 
                    165
                }
            }
        }, 
        {
            {
                {
                    4, 
                    64
                }, 
                {
                    45, 
                    61
                }, 
                {
                    90, 
                    66
                }, 
                {
                    133, 
                    51
                }, 
                {
                    16, 
                    106
                }, 
                {
                    62, 
                    110
                }, 
                {
                    118, 
                    86
                }, 
                {
                    6, 
                    150
                }, 
                {
                    129, 
                    130
                }, 
                {
                    177, 
                    115
                }, 
                {
                    72, 
                    167
                }, 
                {
                    113, 
                    160
                }, 
                {
                    153, 
                    160
                }
            }
        }, 
        {
            {
                {
                    183, 
                    45
                }, 
                {
                    153, 
                    74
                }, 
                {
                    133, 
                    115
                }, 
                {
                    113, 
                    147
                }, 
                {
                    198, 
                    79
                }, 
                {
                    160, 
                    135
                }, 
                {
                    137, 
                    167
                }, 
                {
                    232, 
                    89
                }, 
                {
                    207, 
                    109
                }, 
                {
                    170, 
                    167
                }, 
                {
                    233, 
                    140
                }, 
                {
                    203, 
                    160
                }
            }, 
            {
                {
                    90, 
                    13
                }, 
                {
                    46, 
                    37
                }, 
                {
                    7, 
                    47
                }, 
                {
                    46, 
                    69
                }, 
                {
                    13, 
                    89
                }, 
                {
                    100, 
                    67
                }, 
                {
                    76, 
                    102
                }, 
                {
                    46, 
                    128
                }, 
                {
                    7, 
                    159
                }, 
                {
                    186, 
                    92
                }, 
                {
                    148, 
                    108
                }, 
                {
                    110, 
                    133
                }, 
                {
                    154, 
                    143
                }, 
                {
                    110, 
                    172
                }, 
                {
                    154, 
                    143
                }, 
                {
                    196, 
                    149
                }, 
                {
                    166, 
                    172
                }
            }, 
            {
                {
                    112, 
                    32
                }, 
                {
                    130, 
                    65
                }, 
                {
                    158, 
                    90
                }, 
                {
                    196, 
                    98
                }, 
                {
                    69, 
                    70
                }, 
                {
                    102, 
                    95
                }, 
                {
                    120, 
                    128
                }
            }, 
            {
                {
                    7, 
                    57
                }, 
                {
                    14, 
                    89
                }, 
                {
                    4, 
                    136
                }, 
                {
                    146, 
                    67
                }, 
                {
                    175, 
                    93
                }, 
                {
                    85, 
                    101
                }, 
                {
                    112, 
                    136
                }, 
                {
                    54, 
                    172
                }
            }
        }
    };
    
    
    public final void load(int mapId) {
        // Each load starts a fresh cycle: hand idle, no background, and no target until update()
        // picks one.
        this.handState = 0;
        this.handTimer = 0;
        this.backImage = null;
        this.targetIndex = -1;

        if (this.handImage0 == null) {
            this.handImage0 = GameCanvas.loadImage("/hand0");
            this.handImage1 = GameCanvas.loadImage("/hand1");
        }

        if (this.arrowImages == null) {
            this.arrowImages = new Image[3];
            for (int i = 0; i < this.arrowImages.length; i++) {
                this.arrowImages[i] = GameCanvas.loadImage("/arrow" + i);
            }
        }

        System.gc();

        // A mapId of 0 or below always uses "/back00" with the camera at the origin, whatever the
        // subStage.
        if (mapId > 0) {
            // The file name joins mapId and subStage: mapId 3 with subStage 1 gives "/back31". The
            // camera starts with the player at screen position (64, 80); update clamps it later.
            this.backImage = GameCanvas.loadImage("/back" + mapId + GameData.subStage);
            this.cameraX = GameData.player.posX - 64;
            this.cameraY = GameData.player.posY - 80;
        } else {
            this.backImage = GameCanvas.loadImage("/back00");
            this.cameraX = 0;
            this.cameraY = 0;
        }

        this.viewCenterX = 64;
        this.viewCenterY = 80;

        // If no image is loaded, backWidth and backHeight keep the values from the previous load.
        if (this.backImage != null) {
            this.backWidth = this.backImage.getWidth();
            this.backHeight = this.backImage.getHeight();
        }

        if (GameCanvas.instance.nextState == 9) {
            // Only stages 0..2 set a label. Any other stage keeps the position and text from the
            // previous load.
            switch (GameData.stage) {
                case 0:
                    this.labelX = 91;
                    this.labelY = 105;
                    this.labelText = "\u8d85\u5e02";
                    break;
                case 1:
                    this.labelX = 259;
                    this.labelY = 62;
                    this.labelText = "\u5b66\u6821";
                    break;
                case 2:
                    this.labelX = 129;
                    this.labelY = 30;
                    this.labelText = "\u516c\u5bd3";
                    break;
            }

            this.labelWidth = GameCanvas.font.stringWidth(this.labelText);
            // Shift binds looser than minus, so this is labelX - ((labelWidth - 11) >> 1). With
            // labelX 91 and a 24-pixel text it gives 91 - 6 = 85, which centres the text on about
            // labelX + 5.
            this.labelDrawX = this.labelX - (this.labelWidth - 11 >> 1);
            this.labelHeight = GameCanvas.font.getHeight();
        }
    }

    public final void paint(Graphics graphics) {
        // Fetched on every paint from the Graphics passed in, and stored in a public field.
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);

        if (this.backImage != null) {
            // Drawing at the negated camera offset puts background point (cameraX, cameraY) at the
            // screen's top-left.
            graphics.drawImage(this.backImage, -this.cameraX, -this.cameraY, 0);
        }

        if (GameCanvas.instance.state == 9) {
            // tickCounter 0..1 gives frame 0, 2..3 frame 1, 4..5 frame 2, and 6 wraps back to
            // frame 0.
            int arrowFrame = (this.tickCounter >> 1) % 3;
            // Each frame shows for two updates. Adding the frame to y makes the arrow bob by 0..2
            // pixels, and the label box and text use the same offset so they move with it.
            this.directGraphics.drawImage(this.arrowImages[arrowFrame], this.labelX - this.cameraX, this.labelY - this.cameraY + 9 + arrowFrame, 0, DirectGraphics.FLIP_VERTICAL);

            graphics.setColor(0);
            // The box starts 2 pixels left of and 2 pixels above the text and is labelWidth + 2
            // wide, so its right edge meets the end of the text.
            graphics.fillRect(this.labelDrawX - 2 - this.cameraX, this.labelY - this.cameraY + 9 + arrowFrame - this.labelHeight - 2, this.labelWidth + 2, this.labelHeight + 2);
            graphics.setColor(255, 255, 255);
            graphics.drawString(this.labelText, this.labelDrawX - this.cameraX, this.labelY - this.cameraY + 9 + arrowFrame - this.labelHeight, 0);
        }

        // Target arrows are drawn only in state 3, while phase is below 2 and maskOff is false.
        if (GameCanvas.instance.state == 3) {
            if (GameData.player.phase < 2 && !GameData.player.maskOff) {
                System.out.println(GameData.player.phase);

                if (this.targetIndex != -1) {
                    // Resets the clip to the full 128x160 screen before drawing the arrows around
                    // the spot.
                    graphics.setClip(0, 0, 128, 160);

                    // The spot is stored in background coordinates and converted to screen
                    // coordinates with the camera offset.
                    int spotX = this.spotCoords[GameData.stage][GameData.subStage][this.targetIndex][0] - this.cameraX;
                    int spotY = this.spotCoords[GameData.stage][GameData.subStage][this.targetIndex][1] - this.cameraY;
                    int frame = (this.tickCounter >> 1) % 3;

                    // Four arrows pointing at the target spot from each side
                    this.directGraphics.drawImage(this.arrowImages[frame], spotX + 5, spotY - 9 - frame, 0, DirectGraphics.FLIP_VERTICAL);
                    // Each arrow sits frame pixels farther out, so all four pulse away from the
                    // 20x20 spot together.
                    this.directGraphics.drawImage(this.arrowImages[frame], spotX + 20 + frame, spotY + 5, 0, DirectGraphics.ROTATE_90);
                    // The bottom arrow is drawn without any transform, below the spot.
                    this.directGraphics.drawImage(this.arrowImages[frame], spotX + 5, spotY + 20 + frame, 0, 0);
                    this.directGraphics.drawImage(this.arrowImages[frame], spotX - 9 - frame, spotY + 5, 0, DirectGraphics.ROTATE_270);
                }
            }
        }
    }

    public final void paintHand(Graphics graphics)
    {
        // The hand is hidden in state 9, and update() does not advance the hand cycle in that
        // state either.
        if (GameCanvas.instance.state == 9) {
            return;
        }
        graphics.setClip(0, 0, 128, 160);

        // State 0, and any other value, draws nothing.
        switch (this.handState) {
            case 1:
                graphics.drawImage(this.handImage0, this.handX - this.cameraX, this.handY - this.cameraY, 0);
                break;
            case 2:
                graphics.drawImage(this.handImage0, this.handX - this.cameraX, this.handY - this.cameraY, 0);
                graphics.drawImage(this.handImage1, this.handX - this.cameraX, this.handY - this.cameraY, 0);
                break;
        }
    }

    public final void update() {
        if (GameData.player.phase < 2 && GameCanvas.instance.state != 9) {
            switch (this.handState) {
                case 0:
                    // The post-increment test fails for timer values 0..6 and passes on 7, so
                    // states 0 and 1 each last 8 updates before moving on.
                    if (this.handTimer++ > 6) {
                        this.handState = 1;
                        this.handTimer = 0;

                        // The box is fixed at the player's position at this moment. With the
                        // player at (100, 50) it spans x 94..123 and y 29..89, which already
                        // contains the player's corner. A player who has not moved out by state 2
                        // therefore triggers gameOver().
                        this.handX = GameData.player.posX + 9 - 15;
                        this.handY = GameData.player.posY + 9 - 30;
                    }
                    break;
                case 1:

                    if (this.handTimer++ > 6) {
                        this.handState = 2;
                        this.handTimer = 0;
                    }
                    break;
                case 2:
                    // This tests the player's top-left corner, not its centre, strictly inside a
                    // 29x60 box. gameOver() runs on every update while this holds, because
                    // handState is left unchanged here.
                    if (GameData.player.posX > this.handX && GameData.player.posY > this.handY && GameData.player.posX < this.handX + 29 && GameData.player.posY < this.handY + 60) {
                        GameCanvas.instance.gameOver();
                    } else {
                        // handTimer only counts updates while the player is outside the box, so
                        // state 2 ends on the third update the player spends outside it, and the
                        // cycle returns to 0.
                        if (this.handTimer++ > 1) {
                            this.handState = 0;
                            this.handTimer = 0;
                        }
                    }
                    break;
            }

            // The post-increment test first passes on the 82nd update, so a target is picked about
            // every 82 updates. If phase is 1 at that moment the counter is not reset. It keeps
            // growing until phase is 0, and then a target is picked at once.
            if (this.tickCounter++ > 80 && GameData.player.phase == 0) {
                this.tickCounter = 0;
                this.targetIndex = pickRandomSpot();
            }
        } else {
            // While the hand cycle is frozen (phase 2 or more, or state 9), the counter still
            // wraps so the arrow animation continues, but no new target is picked.
            if (this.tickCounter++ > 80) {
                this.tickCounter = 0;
            }
        }

        // Scroll the camera towards the player depending on the movement direction
        switch (GameData.player.moveDir) {
            // Directions 0 and 1 move only Y (down then up), 2 and 3 only X, and 4..7 both axes,
            // each with the same easing.
            case 0:
                if (this.cameraY > GameData.player.posY - (160 - this.viewCenterY)) {
                    this.cameraY = this.cameraY - (this.cameraY - (GameData.player.posY - (160 - this.viewCenterY)) >> 2);
                }
                break;
            case 1:
                if (this.cameraY < GameData.player.posY - this.viewCenterY) {
                    this.cameraY = this.cameraY + (GameData.player.posY - this.viewCenterY - this.cameraY >> 2);
                }
                break;
            case 2:
                if (this.cameraX > GameData.player.posX - (128 - this.viewCenterX)) {
                    this.cameraX = this.cameraX - (this.cameraX - (GameData.player.posX - (128 - this.viewCenterX)) >> 2);
                }
                break;
            case 3:
                if (this.cameraX < GameData.player.posX - this.viewCenterX) {
                    this.cameraX = this.cameraX + (GameData.player.posX - this.viewCenterX - this.cameraX >> 2);
                }
                break;
            case 4:
                if (this.cameraX > GameData.player.posX - (128 - this.viewCenterX)) {
                    this.cameraX = this.cameraX - (this.cameraX - (GameData.player.posX - (128 - this.viewCenterX)) >> 2);
                }

                if (this.cameraY > GameData.player.posY - (160 - this.viewCenterY)) {
                    this.cameraY = this.cameraY - (this.cameraY - (GameData.player.posY - (160 - this.viewCenterY)) >> 2);
                }
                break;
            case 5:
                if (this.cameraX > GameData.player.posX - (128 - this.viewCenterX)) {
                    this.cameraX = this.cameraX - (this.cameraX - (GameData.player.posX - (128 - this.viewCenterX)) >> 2);
                }

                if (this.cameraY < GameData.player.posY - this.viewCenterY) {
                    this.cameraY = this.cameraY + (GameData.player.posY - this.viewCenterY - this.cameraY >> 2);
                }
                break;
            case 6:
                if (this.cameraX < GameData.player.posX - this.viewCenterX) {
                    this.cameraX = this.cameraX + (GameData.player.posX - this.viewCenterX - this.cameraX >> 2);
                }

                if (this.cameraY > GameData.player.posY - (160 - this.viewCenterY)) {
                    this.cameraY = this.cameraY - (this.cameraY - (GameData.player.posY - (160 - this.viewCenterY)) >> 2);
                }
                break;
            case 7:
                if (this.cameraY < GameData.player.posY - this.viewCenterY) {
                    this.cameraY = this.cameraY + (GameData.player.posY - this.viewCenterY - this.cameraY >> 2);
                }

                if (this.cameraX < GameData.player.posX - this.viewCenterX) {
                    this.cameraX = this.cameraX + (GameData.player.posX - this.viewCenterX - this.cameraX >> 2);
                }
                break;
        }

        // These clamps also correct the starting position set in load(). X has no small-background
        // case, so a background narrower than 128 leaves cameraX at backWidth - 128, which is
        // negative.
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX > this.backWidth - 128) {
            this.cameraX = this.backWidth - 128;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        // A background no taller than the screen pins cameraY to 0, so it is drawn from the top.
        if (this.backHeight <= 160) {
            this.cameraY = 0;
        } else if (this.cameraY > this.backHeight - 160) {
            this.cameraY = this.backHeight - 160;
        }
    }

    /**
     * Picks a random index among the current stage and subStage's spots, relying on the bounds
     * that GameCanvas.random is given.
     */
    private int pickRandomSpot()
    {
        int spotIndex = -1;

        // Returns -1 when no stage is set, which hides the target arrows and makes checkTarget
        // return false.
        if (GameData.stage > -1) {
            // The bounds are the first and last spot index of the current stage and subStage.
            // GameData.subStage must be 0 for stages 0 and 1, which have one map each, and 0..3
            // for stage 2.
            spotIndex = GameCanvas.random(0, this.spotCoords[GameData.stage][GameData.subStage].length - 1);
        }
        return spotIndex;
    }

    /**
     * Tests the player's centre, taken as posX + 9 and posY + 9, strictly inside the 20x20 square
     * whose top-left is the target spot. With spot (117, 124), a player at (110, 120) has centre
     * (119, 129) and hits, but a player at (108, 120) has centre x 117, which is not greater than
     * 117, and misses.
     */
    public final boolean checkTarget()
    {
        System.out.println(this.targetIndex);
        boolean hit = false;

        // With no stage set or no target picked, the result stays false and spotCoords is never
        // indexed.
        if (GameData.stage > -1 && this.targetIndex > -1) {
            int playerCenterX = GameData.player.posX + 9;
            int playerCenterY = GameData.player.posY + 9;

            int spotX = this.spotCoords[GameData.stage][GameData.subStage][this.targetIndex][0];
            int spotY = this.spotCoords[GameData.stage][GameData.subStage][this.targetIndex][1];

            if (playerCenterX > spotX && playerCenterX < spotX + 20 && playerCenterY > spotY && playerCenterY < spotY + 20) {
                hit = true;
            }
        }

        return hit;
    }
}
