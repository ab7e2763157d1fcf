/*
 * Runs the shell of a portrait mobile game around level play (update and drawGame). tick drives a
 * numbered state machine covering splash, loading, menus, play, the system map, the name keyboard
 * and pause. paint draws the screenMode background, then the state's overlay, then the base menus.
 * Input handlers and handleAction change state through setState; in an action, the low ten bits
 * pick the action and the higher bits carry a parameter. All state sits in shared static fields,
 * and the backgrounds advance once per tick. Names, scores and achievements are written to records
 * and read back in one fixed field order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class PlanetMapCanvas extends GameView {
    /**
     * Set the first time music 299 is played in state 1, so that passing through that state again
     * does not restart it.
     */
    private static boolean soundStarted;
    /**
     * Left padding in pixels that layoutItem gives every menu row. alignItems and centerTitle
     * recompute it so the widest label sits centred, and ordinary menus also use it as the x of
     * their scroll arrows.
     */
    private static int menuIndent;
    /**
     * Font of the focused row's label, saved by onFocus and restored by onBlur. Only one row's
     * values are held at a time, so focus must leave one row before it reaches another.
     */
    private static int savedFont;
    /**
     * Horizontal label padding saved beside savedFont. onFocus doubles the padding while a row is
     * focused, and onBlur puts this value back.
     */
    private static int savedPadding;
    /**
     * Grows by 60 each tick and is reset to 0 when a row gains focus. Its first 250 units drive
     * the fade-in of the focus highlight in paintMenu.
     */
    private static int highlightTimer;
    /**
     * When set, the next setState(9) opens menu 36 in place of the keyboard menu 35 and clears the
     * flag, so the prompt is shown once before the keyboard.
     */
    private static boolean hintAfterKeyboard;
    /**
     * Current state. From the code: 1 is the splash, 4 is loading, 6 is the main menu, 7 is play,
     * 8 is the system map, 9 is the name keyboard and 10 is pause. Only setState assigns it, and
     * it does so after the state's setup has run.
     */
    private static int gameState;
    /**
     * Copied from gameState by action 34 once condition 5 holds. States 1 and 4 wait until this
     * matches the current state before they move on.
     */
    private static int readyState;
    /**
     * Width and height of the panel whose polygons are cached in panelOutline, panelInner and
     * panelOuter. drawPanel rebuilds the polygons only when a panel of another size is drawn.
     */
    private static Rect mapRect;
    /**
     * Eight x,y vertices (16 ints) of the panel edge, rebuilt by drawPanel and traced as a closed
     * polygon by drawOutline.
     */
    private static int[] panelOutline;
    /**
     * Copy of panelOutline with several coordinates moved one pixel outward; it forms the outer
     * edge line in both panel styles.
     */
    private static int[] panelOuter;
    /**
     * Copy of panelOutline with several coordinates moved one pixel inward. It is refreshed only
     * when a style 1 panel triggers the rebuild.
     */
    private static int[] panelInner;
    /**
     * Frame of image 82 used for the sound icon: 0 after the toggle leaves option 0 on, 1 when it
     * leaves it off.
     */
    private static int soundIconFrame;
    /**
     * Wall-clock time in milliseconds until which paint keeps the sound icon visible, set 3000 ms
     * ahead on each toggle.
     */
    private static long soundIconUntil;
    /**
     * Touch area above the up scroll arrow. paintMenu zeroes it every frame, and drawScrollArrow
     * sets it again only when the arrow is drawn.
     */
    private static Rect scrollUpArea;
    /**
     * Touch area below the down scroll arrow, handled the same way as scrollUpArea.
     */
    private static Rect scrollDownArea;
    /**
     * Background mode: 0 is the particle field, 1 the sky scene, 2 the scroll-away of the sky, 3
     * the particle fade-in, and 4 the warp vortex. Only setScreenMode and a few direct resets
     * change it.
     */
    private static int screenMode;
    /**
     * Length in 60-unit ticks' worth of the mode 3 fade-in. For example, 700 / 60 gives fadeSteps
     * = 11 ticks.
     */
    private static int warpDuration;
    /**
     * Number of particles; initParticles sizes particles and particleData to it.
     */
    private static int particleCount;
    /**
     * Particle positions in 10-bit fixed point, so x >> 10 is the pixel column.
     */
    private static Vec2[] particles;
    /**
     * Per-particle values. [0] is the brightness (HSV value) in 10-bit fixed point, [1] the
     * brightness change per tick, [2] how many times the particle has peaked, [3] a life value,
     * [4] the saturation, and [5] a hue offset added to 200.
     */
    private static int[][] particleData;
    /**
     * Number of ticks the mode 3 fade-in lasts; drawParticles divides by it to scale brightness.
     */
    private static int fadeSteps;
    /**
     * Ticks elapsed in the current particle mode (stateTime / 60). drawParticles skips drawing
     * while it is 0.
     */
    private static int fadeStep;
    /**
     * Warp animation progress from 0 to 1024, raised by 102 per tick. The first 700 units are the
     * streak phase and the last 324 are the collapse.
     */
    private static int warpProgress;
    /**
     * Spin direction of the warp vortex, flipped every time mode 4 starts, so warps alternate
     * direction.
     */
    private static boolean warpClockwise;
    /**
     * What happens when a warp reaches 1024: 0 goes back to the particle fade (mode 3), and any
     * other value starts the level with action 25.
     */
    private static byte warpTarget;
    /**
     * Scene layer switches taken from bgEffects bits 1, 2, 4, 8, 16 and 32. The layers are [0]
     * ground image, [1] light beams, [2] clouds, [3] moon, [4] the image drawn at towerX, and [5]
     * the tiled image 160 with snow in front. setScreenMode(1) applies exclusions between them.
     */
    private static boolean[] menuFlags;
    /**
     * One colour per screen row. drawGradient writes it, and beams sample it during the
     * scroll-away so that their tops match the sky.
     */
    private static int[] gradientColors;
    /**
     * Background drawing: 0 is plain fill, 1 draws the sky live, and 2 tiles a 32-pixel-wide
     * pre-rendered strip across the screen.
     */
    private static int backgroundType;
    /**
     * 1499 random offsets used to dither gradients; each is the mean of two draws in
     * -12000..12000.
     */
    private static int[] ditherNoise;
    /**
     * Gradient style: 0 draws plain rows, and 1 draws dithered per-pixel colours except during the
     * scroll-away.
     */
    private static int gradientStyle;
    /**
     * Image id of the pre-rendered background strip; -1 until state 1 creates it.
     */
    private static int backgroundImage;
    /**
     * Image id drawn as the ground: either a recoloured copy of image 53 or image 53 itself when
     * recolouring is off.
     */
    private static int groundImage;
    /**
     * 1 makes setScreenMode tint the cloud, moon, ground, tile and tower images to the scene hue;
     * 0 uses the images as they are.
     */
    private static int recolorImages;
    /**
     * Row of the snow tables in use: 0 when a ground layer is shown, and 1 (denser flakes with
     * sideways drift) when there is none.
     */
    private static int snowSet;
    /**
     * Flake counts per snow set and layer; layer 0 has the most flakes.
     */
    private static final int[][] snowCounts;
    /**
     * Fall speed per set and layer in 10-bit fixed point, that is 1, 2 and 3 pixels per tick.
     */
    private static final int[][] snowSpeeds;
    /**
     * Flake streak height in pixels per set and layer.
     */
    private static final int[][] snowSizes;
    /**
     * Number of snow layers in each set.
     */
    private static final int[] snowLayers;
    /**
     * Clouds per layer (three layers); layer 0 has the most clouds and sizes the cloud arrays.
     */
    private static final int[] cloudCounts;
    /**
     * Horizontal cloud speed per layer in 10-bit fixed point, so nearer layers move faster.
     */
    private static final int[] cloudSpeeds;
    /**
     * Height of the band in which clouds are placed, a fifth of the screen height.
     */
    private static int cloudBandHeight;
    /**
     * Cloud positions per layer in 10-bit fixed point.
     */
    private static Vec2[][] clouds;
    /**
     * Four y offsets splitting the cloud band into three equal strips, one per layer; layer k uses
     * offsets k and k+1.
     */
    private static int[] cloudBandOffsets;
    /**
     * Sprite frame chosen for each cloud by placeCloud.
     */
    private static int[][] cloudFrames;
    /**
     * Top of the cloud band, a quarter band above skyMid.
     */
    private static int cloudTop;
    /**
     * Width of one frame of sprite 0, used for cloud spacing and wrap-around.
     */
    private static int cloudFrameWidth;
    /**
     * Moon x in 10-bit fixed point, moved by moonSpeed each tick.
     */
    private static int moonX;
    /**
     * Moon base y in 10-bit fixed point; paint adds a small sine bob.
     */
    private static int moonY;
    /**
     * Moon speed in 10-bit fixed point; 341 is about a third of a pixel per tick.
     */
    private static int moonSpeed;
    /**
     * Y at which the ground starts: the screen height minus a tenth of ground image 53's height.
     */
    private static int groundTop;
    /**
     * Top of the gradient when beams are off (31% of the screen height); the area above it is
     * filled with solid colour.
     */
    private static int skyTop;
    /**
     * Lowest row of sky and snow: groundTop when a ground layer exists, otherwise the screen
     * bottom.
     */
    private static int horizonY;
    /**
     * 60% of horizonY. It is where the beam sky gradient starts, where clouds gather and where the
     * scroll-away horizon begins.
     */
    private static int skyMid;
    /**
     * Width of a beam at its top row, 15% of horizonY.
     */
    private static int beamWidth;
    /**
     * How much each beam row narrows on both sides in total by the last row, 13% of horizonY.
     */
    private static int beamSpread;
    /**
     * First row of the beams, at 60% of horizonY.
     */
    private static int beamTop;
    /**
     * Last row of the beams (152% of horizonY); drawing stops one row past the horizon.
     */
    private static int beamBottom;
    /**
     * X of each beam's base, moved one pixel per tick and wrapped.
     */
    private static int[] beamPositions;
    /**
     * Distance off-screen on either side that beams travel before wrapping, four beam widths.
     */
    private static int beamMargin;
    /**
     * Colour of each snow layer.
     */
    private static int[] snowColors;
    /**
     * Start colour of the sky gradient under the beams.
     */
    private static int skyTopColor;
    /**
     * Colour at the bottom of the sky gradient; it is also the start of the second scroll-away
     * gradient.
     */
    private static int skyBottomColor;
    /**
     * Colour at the top row of each beam.
     */
    private static int beamColorTop;
    /**
     * Colour the beams fade to by the horizon row.
     */
    private static int beamColorBottom;
    /**
     * HSV value (brightness) of each snow layer, per snow set.
     */
    private static final int[][] snowBrightness;
    /**
     * Flake positions indexed [flake][layer], in 10-bit fixed point. The first dimension is layer
     * 0's count, which is the largest, so every layer fits.
     */
    private static Vec2[][] snowflakes;
    /**
     * Ids of up to five recoloured planet images for the visible system, in the order
     * firstVisiblePlanet..lastVisiblePlanet.
     */
    private static int[] planetImages;
    /**
     * Next slot of planetImages to fill while a system map is built.
     */
    private static int planetImageIndex;
    /**
     * Count of planet images made so far. Once it reaches five, later maps rebuild images in their
     * existing slots instead of allocating new ones.
     */
    private static int planetImagesCreated;
    /**
     * Map camera phase: 0 keeps the selected planet under the anchor, and 1 eases along the path
     * toward it.
     */
    private static int animPhase;
    /**
     * Selected planet, an index from 0 to 24 across all systems.
     */
    private static int selectedPlanet;
    /**
     * System shown on the map; -1 before the first map is built.
     */
    private static int currentSystem;
    /**
     * First planet index of the current system, read from table 293.
     */
    private static int firstVisiblePlanet;
    /**
     * Last planet index of the current system, read from table 293.
     */
    private static int lastVisiblePlanet;
    /**
     * Path through the system sampled as x,y pairs, 15 samples per segment between control points.
     * The selected planet's sample is (planet - firstVisiblePlanet + 1) * 15.
     */
    private static int[] pathPoints;
    /**
     * Orbit ellipse radii, x then y, indexed by planet << 1.
     */
    private static int[] orbitRadii;
    /**
     * Planet position relative to the system centre, x then y, indexed by planet << 1.
     */
    private static int[] planetPositions;
    /**
     * Screen x of the point on the map kept under the camera, about 23% across.
     */
    private static int mapAnchorX;
    /**
     * Screen y of the camera anchor, about 66% down.
     */
    private static int mapAnchorY;
    /**
     * Screen x of the system centre. Paths, orbits and planets are drawn relative to it.
     */
    private static int mapOffsetX;
    /**
     * Screen y of the system centre.
     */
    private static int mapOffsetY;
    /**
     * Progress of the path easing from 0 to 1024, raised by 102 per tick.
     */
    private static int scrollProgress;
    /**
     * Position along pathPoints as an array index times 1024 (twice the sample position times
     * 1024).
     */
    private static int pathPosition;
    /**
     * Array index in pathPoints up to which path dots are drawn lit.
     */
    private static int pathHighlight;
    /**
     * Line layout of text 36 (the planet info) wrapped to the info panel width.
     */
    private static short[] infoImage;
    /**
     * True while a press rests on the selector; drawSelector then uses the alternate colour.
     */
    private static boolean selectorPressed;
    /**
     * Map drag velocity in pixels per tick, added to the map offset every tick.
     */
    private static Vec2 shipVelocity;
    /**
     * Damping steps left. Each step scales the velocity by (n - 1) / n and then lowers n.
     */
    private static int dragDecay;
    /**
     * Overall completion from 0 to 1024, shown as a bar and a percentage on menu 4.
     */
    private static int completion;
    /**
     * Time in the current state, raised by 60 per tick and cleared by setState and by
     * setScreenMode(3).
     */
    private static int stateTime;
    /**
     * Phase of the colour pulse, raised by 12 per tick.
     */
    private static int pulse;
    /**
     * Time since the current menu was built, raised by 60 per tick; paintMenu opens the menu band
     * over its first 350 units.
     */
    private static int menuAnim;
    /**
     * True while the screen is wider than it is tall. Play is then suspended and only the rotate
     * message is drawn.
     */
    private static boolean landscape;
    /**
     * From the CHEATS_ENABLED app setting; it answers condition 20.
     */
    private static boolean cheatsEnabled;
    /**
     * True when the Mg-server-goto setting exists; it answers condition 21.
     */
    private static boolean hasServerLink;
    /**
     * Set by action 57; the next tick opens the server address and stops the app.
     */
    private static boolean openServerLink;
    /**
     * True once the menus have been built after loading, so that work is done once.
     */
    private static boolean menusBuilt;
    /**
     * Tick at which the menus were built, used to time the loading label blink.
     */
    private static int loadingStartTick;
    /**
     * Frames painted in render phase 1; loading sends action 9 once more than one has passed.
     */
    private static int loadingFrames;
    /**
     * Wrapped rotate message, where element 0 is the line count; cleared on every landscape resize
     * so it is wrapped again for the new width.
     */
    private static short[] rotateMessage;
    /**
     * Wall-clock start of the splash; -1 until the first splash frame.
     */
    private static long splashStart;
    /**
     * Set after 3000 ms of splash. loadProgress does nothing until then.
     */
    private static boolean splashDone;
    /**
     * Height of one of the 16 slices of splash image 154.
     */
    private static int splashSliceHeight;
    /**
     * True when record 0 did not exist at start, which routes the first run through state 2.
     */
    private static boolean firstRun;
    /**
     * Scroll-away step derived from the screen height; set in setScreenMode(2).
     */
    private static int warpStep;
    /**
     * Scroll-away speed in 10-bit fixed point; decelerate doubles it every tick.
     */
    private static int scrollSpeed;
    /**
     * How far the scene has slid down during the scroll-away, in 10-bit fixed point.
     */
    private static int scrollOffset;
    /**
     * Ticks spent in the scroll-away.
     */
    private static int scrollTicks;
    /**
     * Two scroll-away gradient slots, each [rgb, r, g, b, dr, dg, db] with channels in 10-bit
     * fixed point. An rgb of 0 means the slot has not been stepped yet.
     */
    private static int[][] gradientSteps;
    /**
     * Scroll-away horizon y in 10-bit fixed point; it falls from skyMid to 0.
     */
    private static int horizonPos;
    /**
     * Per-tick change of horizonPos, which is negative.
     */
    private static int horizonSpeed;
    /**
     * Top of the selector box in its last frame. tick stops a drag once it is above the screen.
     */
    private static int selectorTop;
    /**
     * Bottom of the selector box in its last frame. tick stops a drag once it is below the screen.
     */
    private static int selectorBottom;
    /**
     * X at which image 199 is drawn for scene layer 4.
     */
    private static int towerX;
    /**
     * True when image 160 is narrower than the screen and must be tiled.
     */
    private static boolean tileGround;
    /**
     * Number of copies of image 160 needed to cover the screen width, rounded up.
     */
    private static int groundTileCount;
    /**
     * Width of image 160.
     */
    private static int groundTileWidth;
    /**
     * Last frame picked per cloud layer, so two clouds placed in a row differ.
     */
    private static int[] lastCloudFrame;
    /**
     * Text ids " 1" to " 10" for the rank column of the high score rows.
     */
    private static int[] rankTextIds;
    /**
     * One reusable text id per achievement, used for its progress line.
     */
    private static int[] achievementTextIds;
    /**
     * Set when a keyboard cell was picked by touch; the cursor cell then gets a frame instead of
     * corners.
     */
    private static boolean touchSelect;
    /**
     * Width of the "_" glyph in font 2.
     */
    private static int cellTextWidth;
    /**
     * Height of font 2.
     */
    private static int cellTextHeight;
    /**
     * Width of one keyboard or name cell, the glyph width plus cellPadX.
     */
    private static int cellWidth;
    /**
     * Height of one keyboard or name cell, the font height plus cellPadY.
     */
    private static int cellHeight;
    /**
     * Name box width, eight and a half cells.
     */
    private static int nameBoxWidth;
    /**
     * Name box height, two cells.
     */
    private static int nameBoxHeight;
    /**
     * Left edge of the name box, set each frame by drawNameEntry.
     */
    private static int nameBoxLeft;
    /**
     * Top edge of the name box, set each frame by drawNameEntry.
     */
    private static int nameBoxTop;
    /**
     * Right edge of the name box, set each frame by drawNameEntry.
     */
    private static int nameBoxRight;
    /**
     * Bottom edge of the name box, set each frame by drawNameEntry.
     */
    private static int nameBoxBottom;
    /**
     * Keyboard panel width: one cell per column plus one spare cell.
     */
    private static int keyboardWidth;
    /**
     * Keyboard panel height: one cell per row.
     */
    private static int keyboardHeight;
    /**
     * Left edge of the keyboard panel, computed by layoutKeyboard.
     */
    private static int keyboardLeft;
    /**
     * Right edge of the keyboard panel, computed by layoutKeyboard.
     */
    private static int keyboardRight;
    /**
     * Top edge of the keyboard panel, computed by layoutKeyboard.
     */
    private static int keyboardTop;
    /**
     * Bottom edge of the keyboard panel, computed by layoutKeyboard.
     */
    private static int keyboardBottom;
    /**
     * Horizontal padding per cell, 1.5 times 80% of the font height.
     */
    private static int cellPadX;
    /**
     * Vertical padding per cell, computed the same way as cellPadX.
     */
    private static int cellPadY;
    /**
     * Text id of "_" drawn in empty name cells; -1 until initKeyboard adds it.
     */
    private static int underscoreTextId;
    /**
     * Two 8-character names: slot 0 is the player name stored in record 1, and slot 1 is the
     * challenge name loaded from text 360.
     */
    private static char[][] nameBuffers;
    /**
     * Name slot the keyboard edits.
     */
    private static int activeNameSlot;
    /**
     * Index into keyboardColumns and keyboardRows; initKeyboard sets 1, giving 7 columns by 6
     * rows.
     */
    private static int keyboardLayout;
    /**
     * Columns per keyboard layout.
     */
    private static final int[] keyboardColumns;
    /**
     * Rows per keyboard layout.
     */
    private static final int[] keyboardRows;
    private static char[] keyboardChars;
    /**
     * Cursor column on the keyboard.
     */
    private static int cursorCol;
    /**
     * Cursor row on the keyboard.
     */
    private static int cursorRow;
    /**
     * Index of the last character in each name slot; -1 means the name is empty.
     */
    private static int[] nameLengths;
    /**
     * What the keyboard is for: 0 is a high score name, 1 the challenge name, and 2 the name for a
     * mode's best score.
     */
    private static int nameEntryMode;
    /**
     * Text id of the title shown above the name box.
     */
    private static int nameTitleId;
    /**
     * High score table shown by menu 12, from 0 to 4.
     */
    private static int scoreTable;
    /**
     * Row index of the new entry in the high score table, or -1 when there is none.
     */
    private static int newRankIndex;
    /**
     * Ten scores per table, indexed [table][rank]; table 4 holds times.
     */
    private static int[][] highScores;
    /**
     * Names matching highScores.
     */
    private static String[][] highScoreNames;
    /**
     * Best score per mode index.
     */
    private static int[] modeBestScores;
    /**
     * Name that set each mode's best score.
     */
    private static String[] rankNames;
    /**
     * Table a finished game is ranked in: 0 to 4, or -1 for mode 5.
     */
    private static int scoreCategory;

    /**
     * Sets the canvas and menu ids, and creates the touch point and both scroll areas. Touch
     * handling and paintMenu use these before any other setup has run.
     */
    public PlanetMapCanvas() {
        initCanvas(305);
        titleId = 263;
        menuFrameId = 298;
        menuItemId = 296;
        GameView.touchPoint = new Vec2();
        scrollUpArea = new Rect();
        scrollDownArea = new Rect();
    }

    /**
     * Runs once per frame. It advances the animation counters, runs the logic for gameState,
     * handles the sound toggle key during play, and moves the background for screenMode. It then
     * handles list scrolling in menu 11 and calls the base tick last, so keyActivity and
     * backReleased stay set for exactly one tick. In landscape it only saves and idles.
     */
    public final void tick() {
        if (landscape) {
            saveIfDirty();
            tickIdle();
            return;
        }
        // The link is opened one tick after action 57, after the sound has been stopped. A
        // built-in address is used when the app setting is missing, and the app stops afterwards.
        if (openServerLink) {
            openServerLink = false;
            String url;
            if ((url = getAppSetting("Mg-server-goto")) == null) {
                url = "www.game-publisher.example/mobile";
            }
            Network.openUrl(midlet, url);
            stop();
        }
        // These counters rise once per tick; pulse feeds the sine colour pulsing, and the other
        // two drive menu and highlight timing.
        pulse += 12;
        menuAnim += 60;
        highlightTimer += 60;
        switch (gameState) {
            case 0:
                // setState(1) builds the dither noise and the particles before the splash shows.
                setState(1);
                break;
            case 1: {
                // Leaves the splash once it has run its 3000 ms, or earlier when action 34 has
                // marked this state ready.
                if (!splashDone && readyState != gameState) {
                    break;
                }
                // The colour converter and path builder are created here. pulseColor,
                // setBackground and buildSystemMap depend on them.
                GameView.colors = new SaveSlot();
                GameView.pathBuilder = new PathBuilder();
                String cheats;
                cheatsEnabled = (cheats = getAppSetting("CHEATS_ENABLED")) != null && cheats.equals("true");
                hasServerLink = getAppSetting("Mg-server-goto") != null;
                initSettings();
                showMenu(0, 0);
                if (!soundStarted) {
                    sound.play(299);
                    soundStarted = true;
                }
                // A first run, with no option record, goes through state 2 before state 3.
                if (checkCondition(6)) {
                    setState(2);
                    break;
                }
                setOption(2, getOption(2));
                setState(3);
                break;
            }
            case 4: {
                // Until condition 5 holds, only the loading percentage is updated.
                if (!checkCondition(5)) {
                    showLoadingProgress();
                    break;
                }
                UiNode loadingNode = menuRoot.findChild(2);
                // Runs once after loading ends: it loads records, scores and progress, makes the
                // rank and achievement text ids, and lays out the menus. The next tick then moves
                // on.
                if (checkCondition(5) && !menusBuilt) {
                    loadingNode.setText(96);
                    Resources.release(129);
                    loadRecords();
                    loadScores();
                    loadProgress();
                    rankTextIds = new int[10];
                    for (int i = 0; i < 10; i++) {
                        // Rank labels " 1" to " 10". Menu 12 sizes every rank column to the width
                        // of the last one, so the numbers line up.
                        int textId = TextUtil.addString(new StringBuffer().append(" ").append(i + 1).toString());
                        rankTextIds[i] = textId;
                    }
                    achievementTextIds = new int[GameView.achievementCount];
                    for (int i = 0; i < GameView.achievementCount; i++) {
                        achievementTextIds[i] = TextUtil.addString("");
                    }
                    resetCounters();
                    menuRoot.layout(menuBounds, this);
                    menusBuilt = true;
                    loadingStartTick = ticks;
                    break;
                }
                // Keeps ticking the loader until the state is marked ready or saveIfDirty reports
                // true. Then it frees the splash images and enters the main menu (state 6).
                tickLoader();
                if (readyState == gameState || saveIfDirty()) {
                    Resources.unloadImage(21);
                    Resources.unloadImage(179);
                    Resources.unloadImage(154);
                    showMenu(4, 0);
                    setState(6);
                }
                // blink the loading label every eight ticks
                loadingNode.setStyle(((ticks - loadingStartTick) >> 3 & 1) > 0 ? 2 : 1);
                break;
            }
            case 7:
                update();
                break;
            case 8: {
                switch (animPhase) {
                    // Phase 0 pins the selected planet's path sample under the anchor. The sample
                    // is (selected - first + 1) * 15 because sample 0 is the lead-in point; for
                    // example the first planet of a system uses sample 15.
                    case 0: {
                        int point = (selectedPlanet - firstVisiblePlanet + 1) * 15;
                        mapOffsetX = mapAnchorX - pathPoints[point << 1];
                        mapOffsetY = mapAnchorY - pathPoints[(point << 1) + 1];
                        break;
                    }
                    case 1: {
                        // Phase 1 ends after ten ticks: 102 per tick reaches 1020, and the
                        // eleventh tick clamps to 1024. At that point the camera locks (phase 0)
                        // and the planet becomes the selected level.
                        if ((scrollProgress += 102) >= 1024) {
                            scrollProgress = 1024;
                            animPhase = 0;
                            GameView.selectLevel(selectedPlanet);
                        }
                        // Eases from the current sample toward the target. weight = (1024 -
                        // progress) * 600 >> 10 falls from 600 to 0, and the position is (weight *
                        // current + 60 * target) / (weight + 60). For example, progress 102 gives
                        // weight 540, which moves a tenth of the way; the final tick has weight 0
                        // and lands on the target.
                        int current = pathPosition / 2;
                        int target = (selectedPlanet - firstVisiblePlanet + 1) * 15 << 10;
                        int weight;
                        int position;
                        int fraction = (position = ((weight = (1024 - scrollProgress) * 600 >> 10) * current + target * 60) / (weight + 60)) & 0x3ff;
                        int inverse = 1024 - fraction;
                        int index;
                        int nextIndex = (index = position >> 10 << 1) + 2;
                        pathPosition = position << 1;
                        pathHighlight = index;
                        // Interpolates linearly between this sample and the next using the 10-bit
                        // fraction, then shifts the map so that point sits on the anchor.
                        int x1 = pathPoints[index];
                        int y1 = pathPoints[index + 1];
                        int x2 = pathPoints[nextIndex];
                        int y2 = pathPoints[nextIndex + 1];
                        int x = inverse * x1 + fraction * x2 >> 10;
                        int y = inverse * y1 + fraction * y2 >> 10;
                        mapOffsetX = mapAnchorX - x;
                        mapOffsetY = mapAnchorY - y;
                        break;
                    }
                    default:
                        break;
                }
                // When the selector box leaves the top or bottom of the screen, the drag is
                // treated as released and ten damping steps begin, so flinging cannot lose the
                // selected planet off-screen.
                if (selectorTop < 0) {
                    GameView.touchState = 3;
                    dragDecay = 10;
                    dampVelocity();
                }
                if (selectorBottom > GameView.screenHeight) {
                    GameView.touchState = 3;
                    dragDecay = 10;
                    dampVelocity();
                }
                // Momentum is applied every tick. Damping runs only while the finger is not
                // dragging (touchState 2) and steps remain.
                mapOffsetX += shipVelocity.x;
                mapOffsetY += shipVelocity.y;
                if (GameView.touchState != 2 && dragDecay > 0) {
                    dampVelocity();
                }
                // Keys are ignored during a warp. Up goes to the next planet, down to the previous
                // one, and fire enters the selected planet if it is unlocked.
                if (screenMode != 4) {
                    if (upPressed()) {
                        selectPlanetIndex(selectedPlanet + 1);
                        break;
                    }
                    if (downPressed()) {
                        selectPlanetIndex(selectedPlanet - 1);
                        break;
                    }
                    if (firePressed()) {
                        enterPlanet();
                    }
                }
                break;
            }
            case 9: {
                // Moving right past the last column wraps to column 0 of the next row, and from
                // the last row to row 0. For example, with 7 columns, column 6 of row 2 becomes
                // column 0 of row 3.
                if (rightPressed() && ++cursorCol > keyboardColumns[keyboardLayout] - 1) {
                    cursorCol = 0;
                    if (cursorRow < keyboardRows[keyboardLayout] - 1) {
                        cursorRow++;
                    } else {
                        cursorRow = 0;
                    }
                }
                // Moving left past column 0 goes to the last column of the previous row, or of the
                // last row when already on row 0.
                if (leftPressed() && --cursorCol < 0) {
                    cursorCol = keyboardColumns[keyboardLayout] - 1;
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        cursorRow = keyboardRows[keyboardLayout] - 1;
                    }
                }
                // Vertical moves wrap the same way but across columns: leaving the top row lands
                // on the last row one column to the left.
                if (upPressed() && --cursorRow < 0) {
                    cursorRow = keyboardRows[keyboardLayout] - 1;
                    if (cursorCol > 0) {
                        cursorCol--;
                    } else {
                        cursorCol = keyboardColumns[keyboardLayout] - 1;
                    }
                }
                // Moving down past the last row wraps to row 0 one column to the right, and from
                // the last column to column 0.
                if (downPressed() && ++cursorRow > keyboardRows[keyboardLayout] - 1) {
                    cursorRow = 0;
                    if (cursorCol < keyboardColumns[keyboardLayout] - 1) {
                        cursorCol++;
                    } else {
                        cursorCol = 0;
                    }
                }
                if (firePressed()) {
                    // Cells are numbered in row order, the same order as keyboardChars.
                    int key = cursorRow * keyboardColumns[keyboardLayout] + cursorCol;
                    if (keyboardChars[key] == '\u2190') {
                        eraseLetter();
                        break;
                    }
                    if (keyboardChars[key] != '*') {
                        addLetter(key);
                    }
                }
                break;
            }
            default:
                break;
        }
        // stateTime counts 60 per tick; the particle fade reads it as ticks times 60.
        stateTime += 60;
        if (isInGame()) {
            int consumed;
            // Takes key bit 0x10000 from pendingKeys once and marks it held and handled, so it
            // acts a single time per press.
            if (((pendingKeys & 65536) != 0 ? 1 : 0) != 0) {
                pendingKeys &= ~0x10000;
                heldKeys |= 0x10000;
                handledKeys |= 0x10000;
                consumed = 1;
            } else {
                consumed = 0;
            }
            if (consumed != 0) {
                // Action 24 with parameter 0. The icon frame then reflects option 0 as left by
                // that action, and the icon is shown for 3000 ms.
                handleAction(0x18 | 0 << 10);
                if (getOption(0) != 0) {
                    soundIconFrame = 0;
                } else {
                    soundIconFrame = 1;
                }
                soundIconUntil = System.currentTimeMillis() + 3000L;
            }
        }
        // Particle modes 0, 3 and 4 leave the labelled block early. Modes 1 and 2 fall through to
        // move snow, beams, clouds and the moon. Nothing moves while paused in state 10.
        layers: {
            if (gameState != 10) {
                switch (screenMode) {
                    case 0:
                    case 3:
                        moveParticlesWarp();
                        break layers;
                    case 1:
                        break;
                    case 2:
                        decelerate();
                        break;
                    case 4:
                        // The vortex moves while progress is under 1024. The tick after it reaches
                        // 1024 ends the warp: warpTarget 0 returns to the particle fade, and any
                        // other value starts the level. Action 25 switches the screen mode through
                        // setBackground, so this runs once.
                        if (warpProgress < 1024) {
                            moveParticlesVortex();
                            if ((warpProgress += 102) > 1024) {
                                warpProgress = 1024;
                            }
                            break layers;
                        }
                        if (warpProgress == 1024) {
                            if (warpTarget == 0) {
                                setScreenMode(3);
                            } else {
                                handleAction(25);
                            }
                        }
                        break layers;
                    default:
                        break layers;
                }
                moveSnow();
                if (menuFlags[1]) {
                    moveBeams();
                }
                if (menuFlags[2]) {
                    scrollClouds();
                }
                if (menuFlags[3]) {
                    // The moon wraps back to one moon width left of the screen once it passes the
                    // width plus four moon widths. The values are in 10-bit fixed point, hence the
                    // << 10.
                    moonX += moonSpeed;
                    int moonWidth = Resources.getWidth(70);
                    int limit = GameView.screenWidth + (moonWidth << 2) << 10;
                    if (moonX > limit) {
                        moonX = -moonWidth << 10;
                    }
                }
            }
        }
        // A touch press counts for one tick only; handleTouch sets it again on the next press.
        GameView.touchPressed = false;
        // In menu 11 with no dialog open, up and down keys scroll the list marked by flag 64.
        if (currentMenu == 11) {
            if (openDialog == null) {
                UiNode list = menuRoot.findByFlag(64);
                if (upPressed()) {
                    list.scrollUp();
                } else if (downPressed()) {
                    list.scrollDown();
                }
            }
        }
        super.tick();
        GameView.keyActivity = false;
        GameView.backReleased = false;
    }

    /**
     * True for states 5 to 8. Only in these states does the sound toggle key work and the sound
     * icon show.
     */
    private static boolean isInGame() {
        if (gameState != 7 && gameState != 6 && gameState != 5 && gameState != 8) {
            return false;
        }
        return true;
    }

    /**
     * Loads resource group 0 and the texts the first time, detected by whether resource 162 is
     * loaded. Landscape paint also calls it so the rotate message text exists.
     */
    private void initSettings() {
        if (!Resources.isLoaded(162)) {
            Resources.loadGroup(0);
            TextUtil.loadTexts(162);
            loadProgress();
        }
    }

    /**
     * Puts the percentage into string 2: loaded resources times 100 over 306, so 153 loaded gives
     * 50. Once more than one frame has been painted in render phase 1, it also sends action 9.
     */
    private void showLoadingProgress() {
        if (loadingFrames > 1) {
            handleAction(9);
        }
        int percentComplete = Resources.loadedCount() * 100 / 306;
        TextUtil.setString(2, Integer.toString(percentComplete));
        Logger.log(new StringBuffer().append("Loading ").append(percentComplete).append("%").toString());
    }

    /**
     * Answers the numbered conditions that menus use to show or enable items. Condition 19 loops
     * round to ask condition 5, and unknown ids go to the base class.
     */
    public final boolean checkCondition(int condition) {
        while (true) {
            switch (condition) {
                case 6:
                    return firstRun;
                case 10:
                    // Condition 10 holds unless the platform type is 5 or the input type is 7.
                    if (GameView.platformType != 5 && GameView.inputType != 7) {
                        return true;
                    }
                    return false;
                case 11:
                    if (GameView.unlockedLevel > 0) {
                        return true;
                    }
                    return false;
                case 12:
                    // Planet info is drawn only for unlocked planets and never during a warp.
                    if (GameView.unlockedLevel >= selectedPlanet && screenMode != 4) {
                        return true;
                    }
                    return false;
                case 13:
                    if (GameView.achievementView == 1) {
                        return true;
                    }
                    return false;
                case 14:
                    if (GameView.achievementView == 0) {
                        return true;
                    }
                    return false;
                case 15:
                    // Conditions 15 to 18 hold when achievement 1 to 4 is unlocked, or when cheat
                    // 1 is on.
                    if (!isCheatOn(1) && !GameView.achievementUnlocked[1]) {
                        return false;
                    }
                    return true;
                case 16:
                    if (!isCheatOn(1) && !GameView.achievementUnlocked[2]) {
                        return false;
                    }
                    return true;
                case 17:
                    if (!isCheatOn(1) && !GameView.achievementUnlocked[3]) {
                        return false;
                    }
                    return true;
                case 18:
                    if (!isCheatOn(1) && !GameView.achievementUnlocked[4]) {
                        return false;
                    }
                    return true;
                case 19:
                    // Rewrites the condition and re-enters the switch, so 19 falls through to the
                    // default case as condition 5.
                    condition = 5;
                    continue;
                case 20:
                    return cheatsEnabled;
                case 21:
                    return hasServerLink;
                case 22:
                    return false;
                default:
                    return super.checkCondition(condition);
            }
        }
    }

    /**
     * Dispatches an action code. The low ten bits select the case and action >> 10 is the
     * parameter; for example 0x27 | 3 << 10 is action 39 with parameter 3, which builds the map
     * around planet 3. Many cases chain into further actions; for example 30 leads to 27, which
     * leads to 25.
     */
    public final void handleAction(int action) {
        int param = action >> 10;
        switch (action & 0x3ff) {
            // Action 15 starts music track 0 and, from state 3, moves on to loading.
            case 15:
                super.handleAction(action);
                playMusic(0);
                if (gameState == 3) {
                    setState(4);
                    return;
                }
                break;
            case 16:
                // Action 16 re-applies option 2. From state 2 it goes to state 3; otherwise it
                // sends action 19.
                super.handleAction(action);
                setOption(2, getOption(2));
                if (gameState == 2) {
                    setState(3);
                    return;
                }
                handleAction(19);
                return;
            case 24: {
                // Action 24, after the base class handles it, re-lays out an open dialog. When
                // option 0 is on, the current track is resumed unless menu 39 is showing.
                super.handleAction(action);
                UiNode dialog;
                if ((dialog = openDialog) != null) {
                    layoutItem(dialog);
                    menuRoot.layout(menuBounds, this);
                }
                if (getOption(0) != 0) {
                    if (currentMenu != 39) {
                        playMusic(GameView.musicTrack);
                        return;
                    }
                }
                break;
            }
            case 25:
                // Action 25 starts play: state 7, a cleared HUD, a new game, and a scene built
                // from bgColor and bgEffects, which also sets screenMode to 1.
                setState(7);
                GameView.hud.reset();
                resetGame();
                setBackground(GameView.bgColor, GameView.bgEffects);
                return;
            case 26:
                // Action 26 opens the system map at the highest unlocked planet.
                handleAction(0x27 | GameView.unlockedLevel << 10);
                return;
            case 27:
                // Action 27 restarts the level: it resets name entry outside mode 0, resumes music
                // after a pause, restores three lives and zero score, and then starts play.
                if (GameView.gameMode != 0) {
                    GameView.nameEntry.reset();
                }
                if (GameView.paused) {
                    playMusic(GameView.musicTrack);
                }
                resetRound();
                handleAction(25);
                return;
            case 28:
                // Action 28 continues to the next level in the same system without a warp.
                setCurrentLevel(GameView.currentLevel() + 1);
                handleAction(25);
                return;
            case 29:
                // Action 29 continues into another system. The warp runs with warpTarget 1, so
                // play starts when the warp finishes.
                setCurrentLevel(GameView.currentLevel() + 1);
                warpTarget = 1;
                setScreenMode(4);
                showMenu(33, 0);
                return;
            case 30:
                // Action 30 starts a normal game (mode 0) at the level in the parameter.
                if (!GameView.gameInitialized) {
                    initGame();
                }
                GameView.gameMode = 0;
                setCurrentLevel(param);
                GameView.nameEntry.start(0, -1);
                nameEntryMode = 0;
                handleAction(27);
                return;
            case 31:
                // Action 31 plays the selected planet through action 30.
                screenMode = 0;
                handleAction(0x1e | selectedPlanet << 10);
                return;
            case 32:
                pauseGame(false);
                return;
            case 33:
                playMusic(GameView.musicTrack);
                setState(7);
                return;
            case 34:
                // Action 34 marks the current state ready once condition 5 holds, which releases
                // the waits in states 1 and 4.
                if (checkCondition(5)) {
                    readyState = gameState;
                    return;
                }
                break;
            case 35:
                openMenu(37);
                return;
            case 36:
                setState(5);
                showMenu(31, 1);
                return;
            case 37:
                // Action 37 saves dirty records and returns to the main menu in state 6.
                saveChangedData();
                setState(6);
                showMenu(4, -1);
                return;
            case 38:
                // Action 18 with menu 9 as its parameter, the same form used to open menus in
                // actions 47, 48, 50 and 54.
                handleAction(0x12 | 9 << 10);
                return;
            case 39:
                // Action 39 enters the map state, builds the system around the planet in the
                // parameter, and resets lives and score.
                setState(8);
                buildSystemMap(param);
                resetRound();
                return;
            case 40: {
                if (!GameView.gameInitialized) {
                    initGame();
                }
                // The parameter packs the mode in bits 0 to 2 and flags in bits 3 to 5; for
                // example 0x0A gives mode 2 with flags 8.
                int mode = param & 7;
                int flags = param & 0x38;
                GameView.gameMode = (byte) mode;
                GameView.nameEntry.start(mode, flags);
                resetGame();
                resetRound();
                // Mode 2 first asks for the challenge name. When the hint option is still 0 the
                // hint comes first (action 52); otherwise the keyboard opens with the hint queued
                // after it.
                if (mode == 2) {
                    nameEntryMode = 1;
                    GameView.prepareHint();
                    if (GameView.hintOption != -1 && getOption(GameView.hintOption) == 0) {
                        handleAction(52);
                        break;
                    }
                    hintAfterKeyboard = true;
                    setState(9);
                    break;
                }
                // Mode 5 copies the focused item's title into text 35 and opens menu 32 instead of
                // starting play.
                if (mode == 5) {
                    nameEntryMode = 2;
                    TextUtil.copyText(35, openDialog.findChild(27).getTextId());
                    handleAction(0x12 | 32 << 10);
                    break;
                }
                nameEntryMode = 0;
                GameView.nameEntry.reset();
                setState(7);
                return;
            }
            case 41:
                GameView.nameEntry.reset();
                setState(7);
                return;
            case 42:
                initKeyboard();
                setState(9);
                return;
            case 43: {
                // Action 43 confirms the keyboard entry. Mode 1 sets the challenge name and starts
                // play, mode 2 stores the name for the mode's best score, and mode 0 inserts a
                // high score row.
                if (nameEntryMode == 1) {
                    nameEntryMode = 0;
                    TextUtil.setText(35, getName(1));
                    GameView.nameEntry.setName(nameBuffers[1]);
                    GameView.nameEntry.reset();
                    setState(7);
                    return;
                }
                if (nameEntryMode == 2) {
                    rankNames[GameView.nameEntry.modeIndex] = getName(0);
                    saveNames();
                    setState(5);
                    setBackTarget(currentMenu, 19);
                    handleAction(19);
                    return;
                }
                // Mode 4 ranks the elapsed time; other modes rank the score.
                int score = GameView.gameMode == 4 ? GameView.scoreTime : GameView.score;
                int rank = newRankIndex;
                int category = scoreCategory;
                // shift lower entries down to make room for the new one
                for (int i = 9; i > rank; i--) {
                    highScores[category][i] = highScores[category][i - 1];
                    highScoreNames[category][i] = highScoreNames[category][i - 1];
                }
                highScores[category][rank] = score;
                // The empty string placed here is replaced two lines later by the typed name.
                highScoreNames[category][rank] = new String();
                String name = getName(0);
                highScoreNames[category][rank] = name;
                saveNames();
                setState(5);
                handleAction(0x30 | scoreCategory << 10);
                return;
            }
            case 45:
                // Action 45 resets everything: the player name, the default tables, scores,
                // achievements and stats. All three records are rewritten before going back.
                nameLengths[0] = -1;
                nameBuffers[0] = new char[8];
                loadDefaultChallengeName();
                initDefaultRecords();
                resetScores();
                loadAchievements();
                saveNames();
                saveScores();
                saveProgress();
                resetStats();
                handleAction(19);
                return;
            case 46:
                resetStats();
                return;
            case 47:
                // Action 47 leaves the high score table. Table 0 goes back, or to the map at the
                // current level; tables 1 to 4 open menus 15, 17, 21 and 23 with back target 13.
                // The new-row highlight is cleared.
                if (scoreTable == 0) {
                    if (menuTypes[currentMenu] == 10) {
                        handleAction(19);
                    } else {
                        handleAction(0x27 | GameView.currentLevel() << 10);
                    }
                } else if (scoreTable == 1) {
                    handleAction(0x12 | 15 << 10);
                    setBackTarget(15, 13);
                } else if (scoreTable == 2) {
                    handleAction(0x12 | 17 << 10);
                    setBackTarget(17, 13);
                } else if (scoreTable == 3) {
                    handleAction(0x12 | 21 << 10);
                    setBackTarget(21, 13);
                } else if (scoreTable == 4) {
                    handleAction(0x12 | 23 << 10);
                    setBackTarget(23, 13);
                }
                newRankIndex = -1;
                if (GameView.gameMode != 0) {
                    setState(6);
                    return;
                }
                break;
            case 48: {
                // Action 48 shows table param. It copies the matching title into text 38 and opens
                // menu 12, which buildMenu fills from scoreTable.
                scoreTable = param;
                int titleTextId = -1;
                if (scoreTable == 0) {
                    titleTextId = 233;
                } else if (scoreTable == 1) {
                    titleTextId = 209;
                } else if (scoreTable == 2) {
                    titleTextId = 210;
                } else if (scoreTable == 3) {
                    titleTextId = 212;
                } else if (scoreTable == 4) {
                    titleTextId = 213;
                }
                TextUtil.copyText(38, titleTextId);
                handleAction(0x12 | 12 << 10);
                return;
            }
            case 49:
                GameView.applySystem(param);
                return;
            case 50:
                // From play (state 7), achievements open in view 1, which lists them in unlock
                // order, and the state moves to 5. From menu states 5 and 6 they open in view 0,
                // the full list.
                if (gameState != 6 && gameState != 5) {
                    if (gameState == 7) {
                        GameView.achievementView = 1;
                        setState(5);
                    }
                } else {
                    GameView.achievementView = 0;
                }
                handleAction(0x12 | 11 << 10);
                return;
            case 51:
                // Closing achievements goes back from view 0, and returns to the results screen
                // (action 36) from view 1.
                switch (GameView.achievementView) {
                    case 0:
                        handleAction(19);
                        return;
                    case 1:
                        handleAction(36);
                        break;
                    default:
                        break;
                }
                return;
            case 52:
                // Action 52 pauses into state 10 and shows menu 49.
                setState(10);
                showMenu(49, 1);
                return;
            case 53:
                // Action 53 stores the answer in the hintOption stat, then resumes the keyboard
                // when name entry is in state 2, or play otherwise.
                setStat(GameView.hintOption, param);
                if (GameView.nameEntry.state == 2) {
                    hintAfterKeyboard = true;
                    setState(9);
                    return;
                }
                setState(7);
                return;
            case 54:
                // Action 54 opens the map menu when any planet past the first is unlocked;
                // otherwise it goes straight to planet 0.
                if (GameView.unlockedLevel > 0) {
                    handleAction(0x12 | 7 << 10);
                    return;
                }
                handleAction(0x27 | 0 << 10);
                return;
            case 55:
                // Action 55 wipes the level scores, saves them, and starts again at planet 0.
                resetScores();
                saveScores();
                handleAction(19);
                handleAction(0x27 | 0 << 10);
                return;
            case 56:
                quitGame();
                setState(6);
                return;
            case 57:
                // Action 57 only sets a flag and stops the sound; tick opens the link on the next
                // frame.
                openServerLink = true;
                if (sound != null) {
                    sound.stop();
                }
                return;
            case 58:
                return;
            default:
                super.handleAction(action);
                break;
        }
    }

    /**
     * Pauses into state 10. With resume true, as from onHide and onResize, menu 5 is queued
     * through nextMenu instead of opening at once. paused makes action 27 restart the music.
     */
    private void pauseGame(boolean resume) {
        setState(10);
        if (resume) {
            nextMenu = 5;
            nextMenuArg = -1;
        } else {
            showMenu(5, -1);
        }
        suspend();
        GameView.paused = true;
    }

    /**
     * Writes only the records marked dirty. It runs whenever play (state 7) is left, and after the
     * results and achievement menus.
     */
    private void saveChangedData() {
        if (GameView.scoresDirty) {
            saveScores();
        }
        if (GameView.achievementsDirty) {
            saveProgress();
        }
    }

    /**
     * Creates the HUD and name entry after base setup. Callers check gameInitialized first, so
     * this runs once.
     */
    protected final void initGame() {
        Logger.log("gameInit");
        super.initGame();
        GameView.hud = new HudPanel(this);
        GameView.nameEntry = new NameEntry(this);
    }

    /**
     * Handles touch for each state once the base menus have passed on it. From use, type 1 is a
     * press, type 2 a drag and type 3 a release. Returns true only when landscape or the menus
     * took the event.
     */
    protected final boolean handleTouch(int type, int x, int y) {
        if (landscape) {
            return true;
        }
        int menuType = type;
        // The base class gets a drag as a press. In menu 11 a release outside child 3 is also
        // passed on as a press.
        if (type == 2) {
            menuType = 1;
        } else if (type == 3) {
            if (currentMenu == 11) {
                if (!menuRoot.findChild(3).getBounds().contains(x, y)) {
                    menuType = 1;
                }
            }
        }
        if (super.handleTouch(menuType, x, y)) {
            return true;
        }
        if (gameState == 7) {
            onPointer(type, x, y);
        } else if (gameState == 8) {
            // speed is the squared velocity length compared with avgSide / 40. For example,
            // avgSide 400 gives a limit of 10, so a velocity of (3, 2), squared 13, counts as a
            // fling.
            int speed = shipVelocity.x * shipVelocity.x + shipVelocity.y * shipVelocity.y;
            int slowLimit = GameView.avgSide / 40;
            int tapRange = GameView.avgSide / 5;
            int lastX = GameView.touchPoint.x;
            int lastY = GameView.touchPoint.y;
            GameView.touchPoint.set(x, y);
            GameView.touchState = type;
            // Dragging adds the finger's movement to the map velocity, so releasing keeps
            // momentum. A fast drag clears the selector press.
            if (type == 2) {
                shipVelocity.add(x - lastX, y - lastY);
                if (speed > slowLimit) {
                    selectorPressed = false;
                }
            } else if (type == 1) {
                if (isSelectorTapped(speed, slowLimit, tapRange)) {
                    selectorPressed = true;
                }
            } else if (type == 3) {
                // A release starts ten damping steps. A slow tap on the selector enters the
                // planet; a fast swipe may change planet.
                dragDecay = 10;
                selectorPressed = false;
                if (isSelectorTapped(speed, slowLimit, tapRange)) {
                    enterPlanet();
                } else if (speed > slowLimit) {
                    // compare the swipe direction with the path towards the neighbouring planets
                    int index = (selectedPlanet - firstVisiblePlanet) * 15 << 1;
                    // index is the previous planet's sample, (selected - first) * 15 pairs; +30
                    // ints is the selected planet and +60 the next one.
                    int prevX = pathPoints[index];
                    int prevY = pathPoints[index + 1];
                    int currX = pathPoints[index + 30];
                    int currY = pathPoints[index + 30 + 1];
                    int nextX = pathPoints[index + 60];
                    int nextY = pathPoints[index + 60 + 1];
                    // The three obtain calls take three pooled vectors, which are handed
                    // back by the three release calls below. The counts must stay equal.
                    Vec2 drag = Vec2.obtain(shipVelocity.x, shipVelocity.y);
                    Vec2 forward = Vec2.obtain(currX - nextX, currY - nextY);
                    Vec2 backward = Vec2.obtain(currX - prevX, currY - prevY);
                    // The vectors are scaled by 2^20 before dividing by their length, so the unit
                    // vectors keep precision in integers.
                    forward.mul(1048576);
                    backward.mul(1048576);
                    drag.mul(1048576);
                    forward.div(forward.length());
                    backward.div(backward.length());
                    drag.div(drag.length());
                    int backDot = drag.dot(backward);
                    int forwardDot = drag.dot(forward);
                    int max;
                    if ((max = Math.max(backDot, forwardDot)) > 500) {
                        // forward points from the next planet toward the selected one. Dragging
                        // the map that way brings the next planet under the anchor, so a stronger
                        // forward dot selects +1. The larger dot must exceed 500.
                        selectPlanetIndex(selectedPlanet + (max == forwardDot ? 1 : -1));
                    } else {
                        // A swipe matching neither neighbour is cut short: damping drops from ten
                        // steps to three.
                        dragDecay /= 3;
                    }
                    Vec2.release();
                    Vec2.release();
                    Vec2.release();
                }
            }
        } else if (gameState == 9) {
            // Hit-tests the keyboard grid, centred in its panel, with a 2-pixel dead border around
            // each cell. A hit moves the cursor there and types or erases.
            if (type == 1) {
                int hit = -1;
                layoutKeyboard();
                int gridLeft = keyboardLeft + (keyboardWidth - cellWidth * keyboardColumns[keyboardLayout]) / 2;
                int gridTop = keyboardTop + (keyboardHeight - cellHeight * keyboardRows[keyboardLayout]) / 2;
                for (int row = 0; row < keyboardRows[keyboardLayout]; row++) {
                    for (int col = 0; col < keyboardColumns[keyboardLayout]; col++) {
                        int cellLeft = gridLeft + col * cellWidth;
                        int cellTop = gridTop + row * cellHeight;
                        int cellRight = cellLeft + cellWidth;
                        int cellBottom = cellTop + cellHeight;
                        // The break leaves only the column loop. Cells do not overlap, so later
                        // rows cannot hit again.
                        if (x >= cellLeft + 2 && x <= cellRight - 2 && y >= cellTop + 2 && y <= cellBottom - 2) {
                            hit = row * keyboardColumns[keyboardLayout] + col;
                            break;
                        }
                    }
                }
                if (hit != -1) {
                    int row = hit / keyboardColumns[keyboardLayout];
                    cursorCol = hit - keyboardColumns[keyboardLayout] * row;
                    cursorRow = row;
                    touchSelect = true;
                    if (keyboardChars[hit] == '\u2190') {
                        eraseLetter();
                    } else if (keyboardChars[hit] != '*') {
                        addLetter(hit);
                    }
                }
            }
        } else {
            if (menuRoot != null) {
                UiNode list;
                if ((list = menuRoot.findByFlag(64)) != null && type == 1) {
                    // Outside play, the map and the keyboard, a press inside a scroll arrow's area
                    // scrolls the list marked by flag 64. Menu 11 also plays a click.
                    if (scrollUpArea.contains(x, y)) {
                        if (currentMenu == 11) {
                            playClick();
                        }
                        list.scrollUp();
                    }
                    if (scrollDownArea.contains(x, y)) {
                        if (currentMenu == 11) {
                            playClick();
                        }
                        list.scrollDown();
                    }
                }
            }
        }
        if (type == 1) {
            GameView.touchPressed = true;
        }
        return false;
    }

    /**
     * A tap counts as on the selector only while the camera is idle (phase 0), the map moves
     * slower than slowLimit, and the touch is within range of the anchor on both axes.
     */
    private static boolean isSelectorTapped(int speed, int slowLimit, int range) {
        int idle = animPhase == 0 ? 1 : 0;
        int slow = speed < slowLimit ? 1 : 0;
        boolean nearX = MathUtil.isNear(GameView.touchPoint.x, mapAnchorX, range);
        boolean nearY = MathUtil.isNear(GameView.touchPoint.y, mapAnchorY, range);
        if (idle != 0 && slow != 0 && nearX && nearY) {
            return true;
        }
        return false;
    }

    /**
     * When the app is hidden during play, it saves and pauses with the pause menu queued for
     * return.
     */
    public final synchronized void onHide() {
        super.onHide();
        if (gameState == 7) {
            saveIfDirty();
            pauseGame(true);
        }
    }

    /**
     * Zeroes stats 4 to 13.
     */
    private void resetStats() {
        setStat(4, 0);
        setStat(5, 0);
        setStat(6, 0);
        setStat(7, 0);
        setStat(8, 0);
        setStat(9, 0);
        setStat(10, 0);
        setStat(11, 0);
        setStat(12, 0);
        setStat(13, 0);
    }

    /**
     * Runs the setup for a new state, then stores it. Until the final assignment, the setup and
     * anything it calls still see the old gameState. Leaving play saves dirty records.
     */
    private void setState(int state) {
        stateTime = 0;
        if (state != gameState && gameState == 7) {
            saveChangedData();
        }
        switch (state) {
            case 1:
                // Splash setup: a row colour buffer, dither noise, the 32-pixel background strip
                // with its gradient, and the particles.
                gradientColors = new int[GameView.screenHeight];
                ditherNoise = new int[1499];
                for (int i = 0; i < 1499; i++) {
                    // The mean of two uniform draws gives a triangular spread that peaks at 0, so
                    // most pixels stay near their own row.
                    int noise = (MathUtil.randomRange(-12000, 12000) + MathUtil.randomRange(-12000, 12000)) >> 1;
                    ditherNoise[i] = noise;
                }
                if (backgroundType == 2) {
                    backgroundImage = images.createImage(backgroundImage, 32, GameView.screenHeight);
                    renderBackgroundImage();
                }
                initParticles();
                break;
            case 2:
                // Stores the bitwise complement (-1 - value) of option 2.
                setOption(2, -1 - getOption(2));
                showMenu(2, 0);
                break;
            case 3:
                showMenu(3, 0);
                break;
            case 4:
                showLoadingProgress();
                showMenu(1, 0);
                break;
            case 5:
                // Entering state 5 starts the scroll-away when the sky scene is showing.
                if (screenMode == 1) {
                    screenMode = 0;
                    setScreenMode(2);
                }
                break;
            case 6:
                // Main menu: music 0 and a scene with a fixed colour and effect bits 1 and 2
                // (ground and beams). setBackground turns screenMode to 1 again.
                screenMode = 0;
                playMusic(0);
                setBackground(-16767905, 3);
                break;
            case 7:
                if (!GameView.gameInitialized) {
                    initGame();
                }
                openMenu(33);
                break;
            case 8:
                openMenu(34);
                break;
            case 9:
                // Entering the keyboard scrolls the sky away first and sizes the keyboard. It
                // opens menu 36 once when hintAfterKeyboard is set, and menu 35 otherwise.
                if (screenMode == 1) {
                    setScreenMode(2);
                }
                initKeyboard();
                if (hintAfterKeyboard) {
                    hintAfterKeyboard = false;
                    openMenu(36);
                    setBackTarget(36, 17);
                    break;
                }
                openMenu(35);
                break;
            default:
                break;
        }
        gameState = state;
    }

    protected final int getState() {
        return gameState;
    }

    /**
     * Fills screenRect with colour -1.
     */
    private void clearScreen(GameGraphics gfx, int color) {
        gfx.setColor(-1);
        gfx.fillRect(screenRect.left, screenRect.top, screenRect.getWidth(), screenRect.getHeight());
    }

    /**
     * Image 154 is 16 slices stacked vertically, and one slice shows through a clip centred on the
     * screen. fade falls from 255 over the first 1300 ms, stays 0 until 1700 ms, then rises again.
     * For example, 1000 ms gives fade 52 and slice 3, and 2950 ms gives 255 and slice 15.
     */
    private void drawSplash(GameGraphics gfx) {
        if (splashStart == -1L) {
            splashSliceHeight = Resources.getHeight(154) / 16;
            splashStart = System.currentTimeMillis();
        }
        int elapsed = (int) (System.currentTimeMillis() - splashStart);
        int fade = 0;
        clearScreen(gfx, -1);
        if (elapsed > 1700) {
            fade = (elapsed - 1700 << 10) / 1250 * 255 >> 10;
        } else if (elapsed < 1300) {
            fade = 255 - ((elapsed << 10) / 1250 * 255 >> 10);
        }
        int frame = (fade < 0 ? 0 : fade) / 16;
        int centerX = canvasWidth >> 1;
        int centerY = canvasHeight >> 1;
        gfx.save();
        gfx.setClip(0, centerY - splashSliceHeight, GameView.screenWidth, splashSliceHeight);
        // Offsetting by frame slices means frame 0 shows the bottom slice of the image and frame
        // 15 the top one.
        gfx.drawImage(154, centerX, centerY + frame * splashSliceHeight - Resources.getHeight(154), 17);
        gfx.restore();
        if (elapsed > 3000) {
            splashDone = true;
        }
    }

    protected final void releaseResources() {
        super.releaseResources();
        Resources.freeImage(179);
        Resources.freeImage(154);
    }

    /**
     * Draws in layers: the background for screenMode (skipped on the splash), the overlay for
     * gameState, the base menus, the splash above them, and the sound icon last. In landscape only
     * the rotate message is drawn.
     */
    public final void paint(GameGraphics gfx) {
        if (landscape) {
            initSettings();
            gfx.setColor(-16777216);
            gfx.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            gfx.setFont(1);
            int lineHeight = TextUtil.fontHeight(1);
            // The message is wrapped once per landscape change to two thirds of the width. If
            // wrapping yields nothing, a single centred line is drawn instead.
            if (rotateMessage == null) {
                rotateMessage = TextUtil.wrap(363, 1, (GameView.screenWidth << 1) / 3);
            }
            if (rotateMessage == null) {
                gfx.drawText(363, GameView.screenWidth / 2, (GameView.screenHeight - lineHeight) / 2, 3);
                return;
            }
            gfx.save();
            gfx.setClip(0, 0, GameView.longSide, GameView.longSide);
            int top = (GameView.screenHeight - rotateMessage[0] * TextUtil.fontHeight(1)) / 2;
            gfx.drawWrapped(363, rotateMessage, GameView.screenWidth / 2, top, 3);
            gfx.restore();
            return;
        }
        if (gameState != 1) {
            switch (screenMode) {
                case 0:
                case 3:
                    drawBackground(gfx, backgroundType);
                    drawParticles(gfx);
                    break;
                case 1:
                case 2: {
                    // During the scroll-away the sky is drawn unshifted, and the scene in front is
                    // shifted down by scrollOffset so it slides off the bottom.
                    if (screenMode == 2) {
                        drawBackground(gfx, 1);
                        gfx.pushTranslate();
                        gfx.translate(0, scrollOffset >> 10);
                    } else {
                        drawBackground(gfx, backgroundType);
                    }
                    if (menuFlags[1]) {
                        // light beams: a gradient trapezoid per beam
                        for (int beam = 0; beam < beamPositions.length; beam++) {
                            int beamX = beamPositions[beam];
                            int top = beamTop;
                            // Every beam narrows toward a point centred on the screen. Each row
                            // moves the left edge from beamX toward that point and takes spread
                            // off both sides, so the beams taper into a fan.
                            int apexX = (GameView.screenWidth >> 1) - (beamWidth >> 1);
                            int bottom = beamBottom;
                            int baseX = beamX - (beamWidth >> 1);
                            int topColor = beamColorTop;
                            // While scrolling, the top colour is read from the sky row behind the
                            // beam, clamped to the screen, so each beam merges into the sky.
                            if (screenMode == 2 && scrollOffset > 0) {
                                int row = top + (scrollOffset >> 10);
                                int clamped = row > GameView.screenHeight - 1 ? GameView.screenHeight - 1 : row;
                                topColor = gradientColors[clamped < 0 ? 0 : clamped];
                            }
                            int width = beamWidth;
                            int spread = beamSpread;
                            int horizon = horizonY;
                            int bottomColor = beamColorBottom;
                            int rows = horizon - top;
                            // Channels go into 10-bit fixed point; for example red 0xFF0000 >> 6
                            // is 255 << 10. The steps then reach the bottom colour at the horizon
                            // row.
                            int red = (topColor & 0xff0000) >> 6;
                            int green = (topColor & 0xff00) << 2;
                            int blue = (topColor & 0xff) << 10;
                            int endRed = (bottomColor & 0xff0000) >> 6;
                            int endGreen = (bottomColor & 0xff00) << 2;
                            int endBlue = (bottomColor & 0xff) << 10;
                            int redStep = (endRed - red) / rows;
                            int greenStep = (endGreen - green) / rows;
                            int blueStep = (endBlue - blue) / rows;
                            int height = bottom - top;
                            int leftStep = MathUtil.fixedDiv(apexX - baseX << 10, height << 10);
                            int lineX = baseX << 10;
                            int spreadStep = MathUtil.fixedDiv(spread << 10, height << 10);
                            int lineSpread = 0;
                            for (int y = top; y < bottom; y++) {
                                gfx.setColor(GameView.rgb(red >> 10, green >> 10, blue >> 10));
                                gfx.drawLine(lineX + lineSpread >> 10, y, (lineX - lineSpread >> 10) + width, y);
                                red += redStep;
                                green += greenStep;
                                blue += blueStep;
                                lineX += leftStep;
                                lineSpread += spreadStep;
                                // beamBottom lies below the horizon, so drawing stops one row past
                                // it.
                                if (y > horizon) {
                                    break;
                                }
                            }
                        }
                    }
                    if (menuFlags[3]) {
                        int moonLeft = moonX >> 10;
                        // The moon bobs with a sine whose angle grows from 0 to 512 across the
                        // screen width, divided by 60.
                        gfx.drawImage(70, moonLeft, (moonY >> 10) - MathUtil.sin((moonLeft << 9) / GameView.screenWidth) / 60, 33);
                    }
                    // Snow is normally drawn behind the ground. With layer 5 it is drawn after
                    // image 160, in front of it.
                    if (!menuFlags[5]) {
                        drawSnow(gfx);
                    }
                    if (menuFlags[0]) {
                        gfx.drawImage(groundImage, GameView.screenCenterX, GameView.screenHeight, 33);
                    }
                    if (menuFlags[2]) {
                        for (int layer = 0; layer < 3; layer++) {
                            for (int i = 0; i < cloudCounts[layer]; i++) {
                                int cloudX = clouds[layer][i].x >> 10;
                                int cloudY = clouds[layer][i].y >> 10;
                                int frame = cloudFrames[layer][i];
                                gfx.drawFrame(0, cloudX, cloudY - MathUtil.sin((cloudX << 9) / GameView.screenWidth) / 60, frame, 3);
                            }
                        }
                    }
                    if (menuFlags[5]) {
                        // Image 160 is repeated groundTileCount times from x 0 when narrower than
                        // the screen; otherwise one copy is centred.
                        if (tileGround) {
                            int tileX = 0;
                            for (int i = 0; i < groundTileCount; i++) {
                                gfx.drawImage(160, tileX, GameView.screenHeight, 36);
                                tileX += groundTileWidth;
                            }
                        } else {
                            gfx.drawImage(160, GameView.screenCenterX, GameView.screenHeight, 33);
                        }
                        drawSnow(gfx);
                    }
                    if (menuFlags[4]) {
                        gfx.drawImage(199, towerX, GameView.screenHeight, 33);
                    }
                    if (screenMode == 2) {
                        gfx.popTranslate();
                    }
                    break;
                }
                case 4: {
                    int color;
                    // During the first 700 units the fill eases from one fixed colour toward -1
                    // along t squared; for example progress 350 gives a quarter of the way. After
                    // that it moves from -1 toward -2236963 as the remaining 324 units run out.
                    if (warpProgress < 700) {
                        int t = (warpProgress << 10) / 700;
                        color = blendColor(t * t >> 10, -16248528, -1);
                    } else {
                        int t;
                        if ((t = (1024 - warpProgress << 10) / 324) < 0) {
                            t = 0;
                        }
                        color = blendColor(t, -2236963, -1);
                    }
                    gfx.setColor(color);
                    gfx.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                    drawParticles(gfx);
                    break;
                }
                default:
                    break;
            }
        }
        switch (gameState) {
            case 0:
                clearScreen(gfx, -1);
                break;
            case 1:
                clearScreen(gfx, -1);
                gfx.drawImage(179, GameView.screenCenterX, GameView.screenCenterY, 3);
                break;
            case 7:
            case 10:
                drawGame(gfx);
                break;
            case 8: {
                if (screenMode != 4) {
                    // The map overlay draws the animated band from below the title, then the path
                    // dots, the orbits, the planets, the selector, the name label and the info
                    // panel.
                    UiNode title = rootNode().findChild(16);
                    int bandTop = GameView.screenHeight / 8;
                    int bandBottom = GameView.screenHeight / 6;
                    int top = title.getBounds().bottom + bandTop;
                    drawScrollbar(gfx, top, GameView.screenHeight - bandBottom);
                    int length = pathPoints.length;
                    // System 4 drops the last 60 ints, which are the two lead-out segments of 15
                    // samples, so its path ends at the final planet.
                    if (GameView.systemOf(selectedPlanet) == 4) {
                        length -= 60;
                    }
                    for (int i = 0; i < length; i += 2) {
                        int pointX = pathPoints[i];
                        int pointY = pathPoints[i + 1];
                        // Dots up to pathHighlight use frame 1, which marks progress along the
                        // path.
                        gfx.drawFrame(1, mapOffsetX + pointX, mapOffsetY + pointY, i <= pathHighlight ? 1 : 0, 3);
                    }
                    // Every other orbit is drawn in a flat colour; the selected one pulses
                    // afterwards.
                    for (int planet = firstVisiblePlanet; planet <= lastVisiblePlanet; planet++) {
                        if (planet != selectedPlanet) {
                            int radiusX = orbitRadii[planet << 1];
                            int radiusY = orbitRadii[(planet << 1) + 1];
                            gfx.setColor(-10063483);
                            GameView.drawOrbit(gfx, mapOffsetX, mapOffsetY, radiusX, radiusY);
                        }
                    }
                    gfx.setColor(pulseColor(-16760142, pulse + 512, 100));
                    int selectedRadiusX = orbitRadii[selectedPlanet << 1];
                    int selectedRadiusY = orbitRadii[(selectedPlanet << 1) + 1];
                    GameView.drawOrbit(gfx, mapOffsetX, mapOffsetY, selectedRadiusX, selectedRadiusY);
                    int imageIndex = 0;
                    // planetImages is indexed from 0 for firstVisiblePlanet, in step with the
                    // loop. A missing image throws.
                    for (int planet = firstVisiblePlanet; planet <= lastVisiblePlanet; planet++) {
                        int planetX = mapOffsetX + planetPositions[planet << 1];
                        int planetY = mapOffsetY + planetPositions[(planet << 1) + 1];
                        int image;
                        if ((image = planetImages[imageIndex]) == -1) {
                            throw new RuntimeException("colorized-planet-selection-system-error!");
                        }
                        gfx.drawImage(image, planetX, planetY, 3);
                        if (planet == selectedPlanet) {
                            drawSelector(gfx, planetX, planetY, image);
                        }
                        imageIndex++;
                    }
                    // The name label and info panel are hidden while the map is being dragged.
                    if (GameView.touchState != 2) {
                        int nameWidth = TextUtil.textWidth(35, 2);
                        int labelTop = top - (TextUtil.fontHeight(2) << 1) - 4;
                        int labelBottom;
                        int labelHeight;
                        // The label panel starts left of the screen by its own height, hiding its
                        // left end. The name is centred in the part that stays visible.
                        int labelLeft = -(labelHeight = (labelBottom = top - 4 - 1) - labelTop);
                        int slant = labelHeight / 4;
                        int labelRight;
                        int span = (labelRight = percent(nameWidth, 110) + labelHeight) - labelLeft;
                        drawPanel(gfx, labelLeft, labelTop, labelRight, labelBottom, 0, slant, 2, false);
                        gfx.setFont(2);
                        gfx.drawText(35, span - labelHeight >> 1, labelTop + (labelHeight >> 1), 3);
                        if (checkCondition(12)) {
                            drawPlanetInfo(gfx);
                        }
                    }
                }
                break;
            }
            case 9:
                drawNameEntry(gfx);
                break;
            default:
                break;
        }
        super.paint(gfx);
        if (gameState == 1) {
            drawSplash(gfx);
        }
        if (renderPhase() == 1) {
            loadingFrames++;
            gfx.setColor(0);
            gfx.drawLine(0, 0, GameView.screenWidth, 0);
        }
        if (isInGame() && currentTime() < soundIconUntil) {
            gfx.drawFrame(82, GameView.screenWidth - 2, 2, soundIconFrame, 24);
        }
    }

    /**
     * For the results menu (31), rounds every item height up to a multiple of 3, so 22 becomes 24.
     * Spacers 20 and 21 then get a gap of an eighth of the free height, or a fifth of what the
     * content leaves for menu 31.
     */
    protected final void layoutMenu(int menuId) {
        UiNode root;
        UiNode content = (root = menuRoot).findChild(9);
        if (menuId == 31) {
            // round item heights up to a multiple of three
            for (int i = 0; i < content.childCount(); i++) {
                UiNode item;
                Rect bounds;
                int height;
                int rest;
                if ((rest = (height = (bounds = (item = content.childAt(i)).getBounds()).getHeight()) % 3) > 0) {
                    height += 3 - rest;
                }
                item.setSize(bounds.getWidth(), height);
            }
            root.layout(menuBounds, this);
        }
        UiNode spacer;
        if ((spacer = root.findChild(20)) != null) {
            UiNode header = root.findChild(17);
            UiNode footer = root.findChild(3);
            int free;
            int gap = (free = GameView.screenHeight - header.getBounds().getHeight() - footer.getBounds().getHeight()) / 8;
            if (menuId == 31) {
                gap = (free - root.findChild(9).getBounds().getHeight()) / 5;
            }
            spacer.setSize(GameView.screenWidth, gap);
            UiNode lowerSpacer;
            if ((lowerSpacer = root.findChild(21)) != null) {
                lowerSpacer.setSize(GameView.screenWidth, gap);
            }
            root.layout(menuBounds, this);
        }
    }

    /**
     * Draws decoration for a menu. The animated band opens from its centre over the first 350
     * units of menuAnim, and menus being closed run the same opening in reverse. For example,
     * menuAnim 175 shows half the viewport height.
     */
    protected final void paintMenu(GameGraphics gfx, UiNode menu, int menuId) {
        if (menu == null) {
            return;
        }
        UiNode content = menu.findChild(9);
        UiNode text = menu.findChild(4);
        gfx.save();
        if (content != null && content.getViewport() != null || text != null && text.getViewport() != null) {
            Rect view;
            int top = (view = text != null ? text.getViewport() : content.getViewport()).top;
            int bottom = view.bottom;
            int open;
            if ((open = (menuAnim << 10) / 350) > 1024) {
                open = 1024;
            }
            if (menuId != currentMenu) {
                open = 1024 - open;
            }
            int height;
            int visible = (height = bottom - top) * open >> 10;
            int bandTop;
            int bandBottom = (bandTop = top + (height - visible >> 1)) + visible;
            drawScrollbar(gfx, bandTop, bandBottom);
            gfx.clipRect(0, bandTop, GameView.screenWidth, bandBottom - bandTop);
            // The main menu (4) adds a progress bar at the right edge of its list, its height
            // completion/1024 of the list, with the percentage text below.
            if (currentMenu == 4) {
                Rect list = menuRoot.findChild(9).getViewport();
                int listTop = list.top;
                int listBottom = list.bottom;
                int listHeight = list.getHeight();
                int margin;
                // The inset is a 1/80 of the width, never below 0.
                int inset = (margin = GameView.screenWidth / 80) < 0 ? 0 : margin;
                gfx.setColor(-16767905);
                gfx.fillRect(GameView.screenWidth - 8 - inset, listTop, 8, listHeight);
                gfx.setColor(-11767894);
                gfx.drawRect(GameView.screenWidth - 8 - inset + 1, listTop + 1, 5, listHeight - 2);
                if (completion > 0) {
                    int bar = completion * (listHeight - 6) >> 10;
                    gfx.drawRect(GameView.screenWidth - 8 - inset + 3, listTop + listHeight - bar - 3, 1, bar);
                }
                gfx.setFont(1);
                gfx.drawText(14, GameView.screenWidth - 8 - 2, listBottom, 40);
            }
        }
        // Menu 31 draws panels behind its items of type 10, and menu 12 behind each high score
        // row; the new entry's row is drawn as selected.
        if (menuId == 31) {
            for (int i = 0; i < content.childCount(); i++) {
                UiNode item;
                if ((item = content.childAt(i)).getType() == 10) {
                    Rect bounds;
                    int top = (bounds = item.getBounds()).top;
                    int bottom = bounds.bottom;
                    int left = bounds.left;
                    int right = bounds.right;
                    int height;
                    int slant = (height = bottom - top) / 5;
                    drawPanel(gfx, left, top, right, bottom, height / 4, slant, 1, false);
                }
            }
        } else if (menuId == 12) {
            int scroll = content.getScrollY();
            gfx.pushTranslate();
            gfx.translate(0, scroll);
            int count = content.childCount();
            for (int i = 0; i < count; i++) {
                Rect bounds;
                int top = (bounds = content.childAt(i).getBounds()).top;
                int bottom = bounds.bottom;
                int left = bounds.left;
                int right = bounds.right;
                int height;
                int slant = (height = bottom - top) / 5;
                int cut = height / 4;
                drawPanel(gfx, left, top, right, bottom, cut, slant, 1, i == newRankIndex);
                gfx.setColor(-1);
                gfx.drawLine(left - 3, top, left - 3, top + (cut << 3) / 5);
            }
            gfx.popTranslate();
        } else if (menuId == 11) {
            UiNode dialog;
            if ((dialog = openDialog) != null) {
                int scroll = content.getScrollY();
                gfx.pushTranslate();
                gfx.translate(0, scroll);
                Rect bounds;
                int top = (bounds = dialog.getBounds()).top;
                int bottom = bounds.bottom;
                int left = bounds.left;
                int right;
                if ((right = bounds.right) > GameView.screenWidth - 2) {
                    right = GameView.screenWidth - 2;
                }
                int cut;
                int slant = ((cut = TextUtil.fontHeight(2) * 90 / 100) << 2) / 5;
                drawPanel(gfx, left, top, right, bottom, cut, slant, 1, false);
                gfx.popTranslate();
            }
        }
        gfx.restore();
        // Both touch areas are cleared every frame, so a tap where an arrow no longer shows does
        // not scroll.
        scrollUpArea.set(0, 0, 0, 0);
        scrollDownArea.set(0, 0, 0, 0);
        if (content != null && content.getViewport() != null) {
            Rect view = content.getViewport();
            UiNode dialog = openDialog;
            UiNode highlight;
            // The focus bar for ordinary menus fills the item box and extends a line to each
            // screen edge. During the first 250 units the colour fades in and the lines grow as 1
            // - (1 - t)^2; for example 125 gives 768/1024 of full length.
            if (menuId != 12 && menuId != 11 && dialog != null && (highlight = dialog.findChild(26)) != null) {
                UiNode overlay;
                // The bar is clipped to the list viewport unless the menu has child 19.
                if ((overlay = menu.findChild(19)) == null) {
                    gfx.save();
                    gfx.clipRect(view.left, view.top, view.getWidth(), view.getHeight() + 1);
                }
                int reach = 1024;
                int color = -1;
                UiNode label;
                // An item whose label is text 364 gets its own bar colour; highlightUnlock gives
                // the same item font 4.
                if ((label = highlight.findChild(27)) != null && label.getTextId() == 364) {
                    color = -11031045;
                }
                if (highlightTimer < 250) {
                    int t;
                    if ((t = (highlightTimer << 10) / 250) > 1024) {
                        t = 1024;
                    }
                    color = blendColor(t, 8947848, color);
                    reach = 1024 - ((1024 - t) * (1024 - t) >> 10);
                }
                int scroll = content.getScrollY();
                gfx.setColor(color);
                Rect bounds = highlight.getBounds();
                gfx.fillRect(bounds.left, bounds.top + scroll, bounds.getWidth(), bounds.getHeight() + 1);
                gfx.drawLine(bounds.left, bounds.bottom + scroll, bounds.left - (bounds.left * reach >> 10), bounds.bottom + scroll);
                gfx.drawLine(bounds.right, bounds.top + scroll, bounds.right + ((GameView.screenWidth - bounds.right) * reach >> 10), bounds.top + scroll);
                if (overlay == null) {
                    gfx.restore();
                }
            }
            // Arrows show only when the content is taller than its viewport. Up shows while
            // scrolled (scroll below 0) and down until -scroll reaches the range.
            if (content.getViewport().bottom < content.getBounds().bottom) {
                int scroll = content.getScrollY();
                int range = content.getBounds().getHeight() - content.getViewport().getHeight();
                if (menuId == 12) {
                    int arrowX = content.findChild(29).getBounds().left - 3;
                    if (scroll < 0) {
                        drawScrollArrow(gfx, 36, arrowX, view.top);
                    }
                    if (-scroll != range) {
                        drawScrollArrow(gfx, 20, arrowX, view.bottom);
                    }
                } else if (menuId == 11) {
                    int arrowX = content.findChild(38).getBounds().left;
                    if (scroll < 0) {
                        drawScrollArrow(gfx, 36, arrowX, view.top - 3);
                    }
                    if (-scroll != range) {
                        drawScrollArrow(gfx, 20, arrowX, view.bottom + 3);
                    }
                } else {
                    int arrowX = menuIndent;
                    if (scroll < 0) {
                        drawScrollArrow(gfx, 36, arrowX, view.top);
                    }
                    if (-scroll != range) {
                        drawScrollArrow(gfx, 20, arrowX, view.bottom);
                    }
                }
            }
        }
        int textRange;
        // Scrollable text (child 4) gets arrows above and below, centred on the screen.
        if (text != null && (textRange = text.getBounds().getHeight() - text.getViewport().getHeight()) > 0) {
            int scroll;
            if ((scroll = text.getScrollY()) < 0) {
                drawScrollArrow(gfx, 33, GameView.screenCenterX, text.getViewport().top - 4);
            }
            if (-scroll != textRange) {
                drawScrollArrow(gfx, 17, GameView.screenCenterX, text.getViewport().bottom + 4);
            }
        }
    }

    /**
     * Bit 0x20 in the anchor marks an up arrow (image 55); others are down arrows (image 196). The
     * touch area is three times the image size, centred on x.
     */
    private static void drawScrollArrow(GameGraphics gfx, int anchor, int x, int y) {
        int up;
        int image = (up = (anchor & 0x20) != 0 ? 1 : 0) != 0 ? 55 : 196;
        gfx.drawImage(image, x, y, anchor);
        // touch areas are three times the arrow size
        int width = Resources.getWidth(image) * 3072 >> 10;
        int height = Resources.getHeight(image) * 3072 >> 10;
        // The up area lies above y and the down area below it, so each area extends away from the
        // list.
        if (up != 0) {
            scrollUpArea.set(x - width / 2, y - height, width, height);
            return;
        }
        scrollDownArea.set(x - width / 2, y, width, height);
    }

    /**
     * Fills a band 4 pixels beyond top and bottom with tile 141 scrolling 3 pixels per tick,
     * framed by pulsing lines. In pause (state 10) the area is blacked out first.
     */
    private void drawScrollbar(GameGraphics gfx, int top, int bottom) {
        int bandTop = top - 4;
        int bandHeight = bottom - top + 8;
        int bandBottom = bandTop + bandHeight;
        if (gameState == 10) {
            gfx.setColor(-16777216);
            gfx.fillRect(0, bandTop - 4, GameView.screenWidth, bandHeight + 7);
        }
        gfx.save();
        gfx.setClip(0, bandTop, GameView.screenWidth, bandHeight);
        int tileWidth = Resources.getWidth(141);
        int tileHeight;
        // The offset lies between -tileHeight and 0, so the first tile row starts above the band
        // and the tiles cover it fully.
        int offset = -(tileHeight = Resources.getHeight(141)) + ticks * 3 % tileHeight;
        for (int x = 0; x < GameView.screenWidth; x += tileWidth) {
            for (int y = bandTop + offset; y < bandBottom; y += tileHeight) {
                gfx.drawTile(141, x, y);
            }
        }
        gfx.restore();
        gfx.setColor(pulseColor(-16767905, pulse, 100));
        gfx.fillRect(0, bandTop - 2, GameView.screenWidth, 2);
        gfx.drawLine(0, bandTop - 4, GameView.screenWidth, bandTop - 4);
        gfx.fillRect(0, bandBottom, GameView.screenWidth, 2);
        gfx.drawLine(0, bandBottom + 3, GameView.screenWidth, bandBottom + 3);
    }

    /**
     * Draws a panel with a cut top-left corner and slanted right side. Style 1 adds three edge
     * lines (pulsing middle, inner, outer), style 2 one pulsing outer line, and selected panels
     * use a second colour set.
     */
    private void drawPanel(GameGraphics gfx, int left, int top, int right, int bottom, int cut, int slant, int style, boolean selected) {
        int fillColor = selected ? -16098356 : -16767905;
        int edgeColor = selected ? -15571533 : -16762213;
        int glowColor = selected ? -8342017 : -11767894;
        int width = right - left;
        int height = bottom - top;
        gfx.pushTranslate();
        gfx.translate(left, top);
        // notch is the vertical size of the cut corner, 8/5 of cut; for example cut 10 gives 16.
        int notch = (cut << 3) / 5;
        // outline polygons are cached for the last panel size
        if (mapRect.getWidth() != width || mapRect.getHeight() != height) {
            mapRect.set(0, 0, width, height);
            // The vertices run (0,0), (0,notch), (cut,notch+cut), (cut,h-slant-1),
            // (cut+slant,h-1), (w,h-1), (w,slant-2), (w-slant+2,0).
            panelOutline[0] = 0;
            panelOutline[1] = 0;
            panelOutline[2] = 0;
            panelOutline[3] = notch;
            panelOutline[4] = cut;
            panelOutline[5] = panelOutline[3] + cut;
            panelOutline[6] = panelOutline[4];
            panelOutline[7] = height - slant - 1;
            panelOutline[8] = cut + slant;
            panelOutline[9] = height - 1;
            panelOutline[10] = width;
            panelOutline[11] = panelOutline[9];
            panelOutline[12] = panelOutline[10];
            panelOutline[13] = slant - 2;
            panelOutline[14] = width - slant + 2;
            panelOutline[15] = 0;
            if (style == 1) {
                System.arraycopy(panelOutline, 0, panelInner, 0, 16);
                panelInner[0]++;
                panelInner[1]++;
                panelInner[2]++;
                panelInner[4]++;
                panelInner[6]++;
                panelInner[9]--;
                panelInner[10]--;
                panelInner[11]--;
                panelInner[12]--;
                panelInner[15]++;
            }
            System.arraycopy(panelOutline, 0, panelOuter, 0, 16);
            panelOuter[0]--;
            panelOuter[1]--;
            panelOuter[2]--;
            panelOuter[4]--;
            panelOuter[6]--;
            panelOuter[9]++;
            panelOuter[10]++;
            panelOuter[11]++;
            panelOuter[12]++;
            panelOuter[15]--;
        }
        // The fill is the central rectangle, then the lower-left slant column by column, then the
        // cut corner, then the right slant.
        gfx.setColor(fillColor);
        gfx.fillRect(panelOutline[8], 0, panelOutline[14] - panelOutline[8], height);
        int lineX = panelOuter[8];
        for (int lineBottom = panelOuter[9]; lineBottom > panelOuter[7]; lineBottom--) {
            gfx.drawLine(lineX, 0, lineX, lineBottom);
            lineX--;
        }
        int x = panelOuter[4];
        int lineEnd = panelOuter[5];
        for (; x > panelOuter[0]; x--) {
            gfx.drawLine(x, 0, x, lineEnd);
            lineEnd--;
        }
        int rightX = panelOutline[14];
        for (int y = 0; y < slant; y++) {
            gfx.drawLine(rightX, y, rightX, height - 1);
            rightX++;
        }
        // Selected panels pulse 256 ahead in phase.
        int phase = selected ? pulse + 256 : pulse;
        if (style == 1) {
            gfx.setColor(pulseColor(glowColor, phase, 200));
            drawOutline(gfx, panelOutline);
            gfx.setColor(edgeColor);
            drawOutline(gfx, panelInner);
            drawOutline(gfx, panelOuter);
        } else if (style == 2) {
            gfx.setColor(pulseColor(edgeColor, phase, 200));
            drawOutline(gfx, panelOuter);
        }
        gfx.popTranslate();
    }

    /**
     * Converts the colour to packed HSV (hue << 16, saturation << 8, value) and adds value *
     * sin(angle) * amount >> 20 to the value before converting back.
     */
    private static int pulseColor(int color, int angle, int amount) {
        int hsv = GameView.colors.toHsv(color);
        int hue = hsv >> 16;
        int saturation = hsv >> 8 & 0xff;
        int value;
        int pulsed = (value = hsv & 0xff) + (MathUtil.sin(angle) * value * amount >> 20);
        return GameView.colors.fromHsv(hue, saturation, pulsed * 255 / 255);
    }

    /**
     * Joins each vertex to the next and wraps the last back to the first, closing the polygon.
     */
    private static void drawOutline(GameGraphics gfx, int[] points) {
        for (int i = 0; i < points.length; i += 2) {
            int next;
            if ((next = i + 2) >= points.length) {
                next -= points.length;
            }
            gfx.drawLine(points[i], points[i + 1], points[next], points[next + 1]);
        }
    }

    protected final UiNode defaultFocus(UiNode menu) {
        return menu.findFocusable(3, -1);
    }

    /**
     * After an item of a given type, picks the type of the next focus target. Returns the menu
     * itself when nothing matches or nothing focusable is found.
     */
    protected final UiNode nextFocus(UiNode menu, UiNode current) {
        UiNode next = menu;
        switch (current.getType()) {
            case 7:
                next = menu.findFocusable(4, -1);
                break;
            case 16:
            case 18:
                next = menu.findFocusable(17, -1);
                break;
            case 22: {
                if (menu.getMenuId() == 4) {
                    next = menu.findFocusable(19, -1);
                    break;
                }
                next = menu.findFocusable(9, -1);
                break;
            }
            case 29:
            case 36:
            case 46:
                next = menu.findFocusable(9, -1);
                break;
            default:
                break;
        }
        if (next == null) {
            return menu;
        }
        return next;
    }

    /**
     * Menu 1 uses style 6; every other menu uses style 5.
     */
    protected final int getMenuStyle(int menuId) {
        switch (menuId) {
            case 1:
                return 6;
            default:
                return 5;
        }
    }

    /**
     * Builds four record names from a prefix, startupArgs[0] or "rs" when that is missing or
     * "NULL". Records are 0 options, 1 names and high scores, 2 level scores, 3 achievements. The
     * name buffers are created before loadRecords fills them. A missing record 0 marks a first
     * run.
     */
    protected final void initRecords() {
        String[] names = new String[4];
        String prefix = startupArgs[0];
        if ("NULL".equals(prefix) || prefix == null) {
            prefix = "rs";
        }
        names[0] = new StringBuffer().append(prefix).append("_opt").toString();
        names[1] = new StringBuffer().append(prefix).append("_hsc").toString();
        names[2] = new StringBuffer().append(prefix).append("_cmp").toString();
        names[3] = new StringBuffer().append(prefix).append("_ach").toString();
        Resources.setRecordNames(names);
        nameBuffers = new char[2][8];
        nameLengths = new int[2];
        if (Resources.openRecord(0) == null) {
            firstRun = true;
        }
    }

    public static final BaseCanvas create() {
        return new PlanetMapCanvas();
    }

    /**
     * Updates the screen metrics; for example 240x320 gives longSide 320, shortSide 240 and
     * avgSide 280. Landscape suspends and clears the wrapped message. Portrait during play saves
     * and pauses.
     */
    protected final void onResize(int width, int height) {
        super.onResize(width, height);
        GameView.screenWidth = width;
        GameView.screenHeight = height;
        GameView.screenCenterX = width >> 1;
        GameView.screenCenterY = height >> 1;
        if (GameView.screenWidth > GameView.screenHeight) {
            GameView.longSide = GameView.screenWidth;
            GameView.shortSide = GameView.screenHeight;
        } else {
            GameView.longSide = GameView.screenHeight;
            GameView.shortSide = GameView.screenWidth;
        }
        GameView.avgSide = (GameView.shortSide + GameView.longSide) / 2;
        if (GameView.screenWidth > GameView.screenHeight) {
            landscape = true;
            rotateMessage = null;
            suspend();
            return;
        }
        landscape = false;
        if (gameState == 7) {
            saveIfDirty();
            pauseGame(true);
        }
    }

    /**
     * Stores the start channels of fromColor in 10-bit fixed point in slot [1..3], and per-step
     * deltas toward toColor over eleven steps in [4..6]. This matches the 11264 (11 × 1024)
     * divisor used in setScreenMode(2).
     */
    private static void initGradientStep(int fromColor, int toColor, int steps, int slot) {
        int red = (fromColor & 0xff0000) >> 6;
        int green = (fromColor & 0xff00) << 2;
        int blue = (fromColor & 0xff) << 10;
        int endRed = (toColor & 0xff0000) >> 6;
        int endGreen = (toColor & 0xff00) << 2;
        int endBlue = (toColor & 0xff) << 10;
        int redStep = (endRed - red) / 11;
        int greenStep = (endGreen - green) / 11;
        int blueStep = (endBlue - blue) / 11;
        gradientSteps[slot][1] = red;
        gradientSteps[slot][2] = green;
        gradientSteps[slot][3] = blue;
        gradientSteps[slot][4] = redStep;
        gradientSteps[slot][5] = greenStep;
        gradientSteps[slot][6] = blueStep;
    }

    /**
     * One scroll-away tick. The scene shift grows by a speed that doubles every tick (offsets s,
     * 3s, 7s...), both gradient colours step toward their targets, and the horizon rises. When it
     * passes 0, the particle fade takes over.
     */
    private void decelerate() {
        scrollOffset += scrollSpeed;
        scrollSpeed += scrollSpeed;
        for (int i = 0; i < 2; i++) {
            gradientSteps[i][1] += gradientSteps[i][4];
            gradientSteps[i][2] += gradientSteps[i][5];
            gradientSteps[i][3] += gradientSteps[i][6];
            gradientSteps[i][0] = GameView.rgb(gradientSteps[i][1] >> 10, gradientSteps[i][2] >> 10, gradientSteps[i][3] >> 10);
        }
        horizonPos += horizonSpeed;
        scrollTicks++;
        if (horizonPos < 0) {
            horizonPos = 0;
            setScreenMode(3);
        }
    }

    /**
     * Builds the map for the system holding planet. It places planets from table 292 and samples a
     * spline through them with lead-in and lead-out points. It then recolours planet images to
     * each planet's hue, puts the camera on the planet, clears momentum and refreshes the info
     * text.
     */
    private void buildSystemMap(int planet) {
        if (orbitRadii == null) {
            orbitRadii = new int[50];
            planetPositions = new int[50];
            shipVelocity = new Vec2();
        }
        currentSystem = GameView.systemOf(planet);
        selectedPlanet = planet;
        firstVisiblePlanet = Resources.getTableValue(293, currentSystem, 0);
        lastVisiblePlanet = Resources.getTableValue(293, currentSystem, 1);
        int first = firstVisiblePlanet;
        int last = lastVisiblePlanet;
        int pointCount;
        int size;
        // control points: x, y and path time for each planet plus lead-in and lead-out points
        int[] controlPoints = new int[size = (pointCount = last - first + 4) * 3];
        Vec2 position = Vec2.acquire();
        int index = 3;
        int time = 15;
        for (int p = first; p <= last; p++) {
            int distance = Resources.getTableValue(292, p, 6);
            int angle;
            // Polar placement scaled by the screen width. Y is squashed to 650/1024 so orbits look
            // like ellipses, and the orbit radii use the same scale.
            int planetX = MathUtil.cos(angle = Resources.getTableValue(292, p, 7)) * distance * GameView.screenWidth >> 20;
            int planetY = (MathUtil.sin(angle) * distance * GameView.screenWidth >> 20) * 650 >> 10;
            planetPositions[p << 1] = planetX;
            planetPositions[(p << 1) + 1] = planetY;
            orbitRadii[p << 1] = distance * GameView.screenWidth >> 10;
            orbitRadii[(p << 1) + 1] = distance * GameView.screenWidth * 650 >> 20;
            position.set(planetX, planetY);
            controlPoints[index++] = position.x;
            controlPoints[index++] = position.y;
            controlPoints[index++] = time;
            time += 15;
        }
        Vec2.release();
        // The lead-in point sits 1.5 widths left of and a third of a width below the first planet,
        // at path time 0.
        controlPoints[0] = controlPoints[3] - 3 * GameView.screenWidth / 2;
        controlPoints[1] = controlPoints[4] + GameView.screenWidth / 3;
        controlPoints[2] = 0;
        // The first lead-out point continues the last segment for twice its length. The second
        // lies one screen width further right at the same height.
        int beforeLastX = controlPoints[size - 12];
        int beforeLastY = controlPoints[size - 11];
        int lastX = controlPoints[size - 9];
        int lastY = controlPoints[size - 8];
        controlPoints[size - 6] = lastX + 2 * (lastX - beforeLastX);
        controlPoints[size - 5] = lastY + 2 * (lastY - beforeLastY);
        controlPoints[size - 4] = time;
        time += 15;
        controlPoints[size - 3] = controlPoints[size - 6] + GameView.screenWidth;
        controlPoints[size - 2] = controlPoints[size - 5];
        controlPoints[size - 1] = time;
        // Sample count is (pointCount - 1) * 15 + 1 x,y pairs; for example 8 points give 106
        // pairs, or 212 ints.
        pathPoints = new int[((pointCount - 1) * 15 << 1) + 2];
        GameView.pathBuilder.build(controlPoints, pointCount, pathPoints);
        mapAnchorX = GameView.screenWidth * 239 >> 10;
        mapAnchorY = GameView.screenHeight * 680 >> 10;
        planetImageIndex = 0;
        for (int p = first; p <= last; p++) {
            int color = Resources.getTableValue(292, p, 5);
            int image = Resources.getTableValue(292, p, 8);
            int hue = GameView.colors.toHsv(color) >> 16;
            int recolored;
            // The first five images are newly allocated. Later builds reallocate the same ids, so
            // only five planet images ever exist.
            if (planetImagesCreated >= 5) {
                recolored = recolorImage(hue, image, planetImages[planetImageIndex], true);
            } else {
                recolored = recolorImage(hue, image, -1, true);
            }
            planetImages[planetImageIndex] = recolored;
            planetImageIndex++;
            planetImagesCreated++;
        }
        // Puts the highlight and path position on the planet's sample, ((planet - first + 1) * 2)
        // * 15 as an array index, times 1024 for pathPosition.
        pathPosition = (pathHighlight = (planet - firstVisiblePlanet + 1 << 1) * 15) << 10;
        if (screenMode == 1) {
            setScreenMode(2);
        }
        shipVelocity.set(0, 0);
        dragDecay = 0;
        selectorPressed = false;
        GameView.applySystem(currentSystem);
        updatePlanetInfo();
    }

    /**
     * Ignores indices outside 0 to 24. A planet in another system starts a warp (warpTarget 0) and
     * rebuilds the map; one in the same system starts the ease toward it.
     */
    private void selectPlanetIndex(int planet) {
        if (planet >= 0 && planet < 25) {
            int system;
            if ((system = GameView.systemOf(planet)) != currentSystem) {
                setScreenMode(4);
                warpTarget = 0;
                buildSystemMap(planet);
                return;
            }
            animPhase = 1;
            selectedPlanet = planet;
            scrollProgress = 0;
            updatePlanetInfo();
            return;
        }
    }

    /**
     * Builds text 36: the previous planet's best score ("?" when 0) for any planet but the first,
     * then the bonus for one star. It then wraps the text to the info panel and copies the
     * planet's name into text 35.
     */
    private void updatePlanetInfo() {
        StringBuffer buffer = new StringBuffer();
        if (selectedPlanet > 0) {
            buffer.append(TextUtil.getText(220));
            buffer.append("\n");
            int previousScore;
            if ((previousScore = GameView.levelScores[selectedPlanet - 1]) == 0) {
                buffer.append("?");
            } else {
                buffer.append(previousScore);
            }
            buffer.append("\n\n");
        }
        buffer.append(TextUtil.getText(221));
        buffer.append("\n");
        buffer.append(levelBonus(selectedPlanet, 1));
        TextUtil.setText(36, buffer.toString());
        // The width is 56% of the screen less 2.5 font heights, matching the text inset in
        // drawPlanetInfo.
        infoImage = TextUtil.wrap(36, 1, GameView.screenWidth * 56 / 100 - TextUtil.fontHeight(2) * 25 / 10);
        TextUtil.copyText(35, GameView.planetNameIds[selectedPlanet - firstVisiblePlanet]);
    }

    /**
     * Scales the velocity by (n - 1) / n and lowers n. From n 10 and velocity 30 this gives 27,
     * then 24, and so on, falling about linearly; it reaches 0 when n is 1.
     */
    private static void dampVelocity() {
        int factor = dragDecay - 1;
        shipVelocity.x *= factor;
        shipVelocity.x /= dragDecay;
        shipVelocity.y *= factor;
        shipVelocity.y /= dragDecay;
        dragDecay--;
    }

    /**
     * Enters only unlocked planets, unless cheat 1 is on.
     */
    private void enterPlanet() {
        if (selectedPlanet <= GameView.unlockedLevel || isCheatOn(1)) {
            screenMode = 0;
            handleAction(0x1e | selectedPlanet << 10);
        }
    }

    /**
     * The panel sits 40% across and 42% down and is 56% wide, widened leftward when title 219 does
     * not fit. A star frame 4 - stars is drawn beside the title.
     */
    private void drawPlanetInfo(GameGraphics gfx) {
        int fontHeight;
        int slant = (fontHeight = TextUtil.fontHeight(2)) >> 1;
        int left = GameView.screenWidth * 40 / 100;
        int top = GameView.screenHeight * 42 / 100;
        int width = GameView.screenWidth * 56 / 100;
        int titleWidth = TextUtil.textWidth(219, 2);
        int inner;
        if ((inner = width - (fontHeight + slant << 1)) < titleWidth) {
            left -= titleWidth - inner;
            width = titleWidth + (fontHeight + slant << 1);
        }
        int right = left + width;
        int lineGap = TextUtil.fontHeight(2) << 1;
        int textX = left + (fontHeight << 1);
        int textY = top + lineGap;
        drawPanel(gfx, left, top, right, top + (TextUtil.wrappedHeight(infoImage, 1) + (2500 * TextUtil.fontHeight(2) >> 10)), fontHeight, slant, 2, false);
        gfx.setFont(1);
        gfx.drawWrapped(36, infoImage, textX, textY, 0);
        int titleX = textX;
        int titleY = top + (textY - top >> 1);
        gfx.setFont(2);
        gfx.drawText(219, titleX, titleY, 2);
        gfx.drawFrame(84, titleX - (Resources.frameWidth(84) >> 1) - 4, titleY, 4 - GameView.levelStars[selectedPlanet], 3);
    }

    /**
     * Draws corner brackets around the planet and records their top and bottom for tick. A label
     * "system.planet" such as "2.3" is drawn in the middle: boxed with up and down arrows when the
     * planet is unlocked, or image 165 in its place when it is not.
     */
    private void drawSelector(GameGraphics gfx, int x, int y, int image) {
        int width = Resources.getHeight(image);
        int height = Resources.getHeight(image);
        int corner = GameView.screenHeight / 50;
        int arm = GameView.screenHeight / 25;
        int bevel = GameView.screenHeight / 110;
        int left = x - (width >> 1);
        int right = x + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);
        selectorTop = top;
        selectorBottom = bottom;
        int color = -16762213;
        if (selectorPressed) {
            color = -2236963;
        }
        gfx.setColor(pulseColor(color, pulse << 1, 200));
        gfx.drawLine(left, bottom, left, bottom - arm);
        gfx.drawLine(left + arm, bottom, left, bottom);
        gfx.drawLine(right, top, right, top + arm);
        gfx.drawLine(right, top, right - arm, top);
        gfx.drawLine(left, top + corner, left, top + arm);
        gfx.drawLine(left, top + corner, left + corner, top);
        gfx.drawLine(left + corner, top, left + arm, top);
        gfx.drawLine(right, bottom - corner, right, bottom - arm);
        gfx.drawLine(right, bottom - corner, right - corner, bottom);
        gfx.drawLine(right - corner, bottom, right - arm, bottom);
        TextUtil.setText(37, new StringBuffer().append(currentSystem + 1).append(".").append(selectedPlanet - firstVisiblePlanet + 1).toString());
        int labelHeight = TextUtil.fontHeight(2) + 4;
        int labelWidth = Math.max(TextUtil.textWidth(37, 2) + 8, width >> 1);
        int labelLeft = x - (labelWidth >> 1) + 1;
        int labelTop = y - (labelHeight >> 1);
        int labelRight = labelLeft + labelWidth - 2;
        int labelBottom = labelTop + labelHeight;
        int unlocked;
        // The up arrow uses image 139 when a later planet is unlocked, and the down arrow image
        // 151 when an earlier one exists; otherwise images 202 and 72 are used.
        if ((unlocked = selectedPlanet <= GameView.unlockedLevel ? 1 : 0) != 0) {
            gfx.setColor(pulseColor(-16767905, pulse, 200));
            gfx.fillRect(labelLeft, labelTop + bevel, labelWidth - 2, labelHeight - bevel - bevel + 1);
            gfx.drawLine(labelLeft + 1, labelTop + 1, labelRight - 2, labelTop + 1);
            gfx.drawLine(labelLeft + 1, labelBottom - 1, labelRight - 2, labelBottom - 1);
            gfx.setColor(-1);
            gfx.drawLine(labelLeft + bevel, labelTop, labelRight - bevel, labelTop);
            gfx.drawLine(labelLeft + bevel, labelBottom, labelRight - bevel, labelBottom);
            gfx.drawLine(labelLeft, labelTop + bevel, labelLeft, labelBottom - bevel);
            gfx.drawLine(labelRight, labelTop + bevel, labelRight, labelBottom - bevel);
            gfx.drawLine(labelLeft + bevel, labelTop, labelLeft, labelTop + bevel);
            gfx.drawLine(labelLeft + bevel, labelBottom, labelLeft, labelBottom - bevel);
            gfx.drawLine(labelRight - bevel, labelTop, labelRight, labelTop + bevel);
            gfx.drawLine(labelRight - bevel, labelBottom, labelRight, labelBottom - bevel);
            gfx.setFont(2);
            gfx.drawText(37, labelLeft + (labelWidth - TextUtil.textWidth(37, 2) >> 1), labelTop + (labelHeight - TextUtil.fontHeight(2) >> 1), 0);
            int arrowWidth = Resources.getWidth(139);
            int arrowHeight = Resources.getHeight(139);
            int upX = x - (arrowWidth >> 1);
            int upY = labelTop - arrowHeight;
            int downX = x - (arrowWidth >> 1);
            int downY = labelBottom + 1;
            int upImage = selectedPlanet < GameView.unlockedLevel ? 139 : 202;
            int downImage = selectedPlanet != 0 && selectedPlanet <= GameView.unlockedLevel ? 151 : 72;
            gfx.drawTile(upImage, upX, upY);
            gfx.drawTile(downImage, downX, downY);
            return;
        }
        gfx.drawImage(165, labelLeft - 1 + labelWidth / 2, labelTop + labelHeight / 2, 3);
    }

    /**
     * Gives three lives and zero score, and allows the previous level's score to be added again
     * once.
     */
    private static void resetRound() {
        GameView.lives = 3;
        GameView.score = 0;
        GameView.bonusApplied = 0;
    }

    /**
     * Colour 0 picks a random hue at full saturation and value. Effects 666 picks layers at
     * random: 800/1024 of the time only bit 1, otherwise independent bits, with a 70/1024 chance
     * of bit 32 alone replacing them. It then builds the sky scene.
     */
    final void setBackground(int color, int effects) {
        if (color == 0) {
            int hue = MathUtil.randomRange(0, 360);
            GameView.bgColor = GameView.colors.fromHsv(hue, 100, 100);
        } else {
            GameView.bgColor = color;
        }
        int random;
        if ((random = effects == 666 ? 1 : 0) != 0) {
            if (MathUtil.random(1024) < 800) {
                GameView.bgEffects = 1;
            } else {
                GameView.bgEffects = 0;
                if (MathUtil.random(1024) < 400) {
                    GameView.bgEffects |= 2;
                }
                if (MathUtil.random(1024) < 200) {
                    GameView.bgEffects |= 4;
                }
                if (MathUtil.random(1024) < 200) {
                    GameView.bgEffects |= 8;
                }
                if (MathUtil.random(1024) < 150) {
                    GameView.bgEffects |= 0x10;
                }
                if (MathUtil.random(1024) < 70) {
                    GameView.bgEffects = 32;
                }
            }
        } else {
            GameView.bgEffects = effects;
        }
        setScreenMode(1);
    }

    /**
     * Sets up the chosen background mode and then stores it. Mode 1 builds the sky scene, 2 starts
     * the scroll-away, 3 starts the particle fade-in, and 4 starts a warp.
     */
    public final void setScreenMode(int mode) {
        switch (mode) {
            case 1: {
                int hue = GameView.colors.toHsv(GameView.bgColor) >> 16;
                GameView.buildGradient(hue);
                for (int i = 0; i < menuFlags.length; i++) {
                    menuFlags[i] = false;
                }
                // Layer switches come from the effect bits, and the checks below apply exclusions.
                // Beams, the tower and the moon require ground; the tower excludes clouds and the
                // moon; layer 5 removes all the others. For example bits 2 and 4 give ground,
                // beams and clouds.
                menuFlags[0] = hasFlag(GameView.bgEffects, 1);
                menuFlags[1] = hasFlag(GameView.bgEffects, 2);
                menuFlags[2] = hasFlag(GameView.bgEffects, 4);
                menuFlags[3] = hasFlag(GameView.bgEffects, 8);
                menuFlags[4] = hasFlag(GameView.bgEffects, 16);
                menuFlags[5] = hasFlag(GameView.bgEffects, 32);
                if (menuFlags[0]) {
                    menuFlags[5] = false;
                }
                if (menuFlags[1]) {
                    menuFlags[4] = false;
                    menuFlags[0] = true;
                }
                if (menuFlags[4]) {
                    menuFlags[2] = false;
                    menuFlags[3] = false;
                    menuFlags[0] = true;
                }
                if (menuFlags[2]) {
                    menuFlags[4] = false;
                }
                if (menuFlags[3]) {
                    menuFlags[4] = false;
                    menuFlags[0] = true;
                }
                if (menuFlags[5]) {
                    menuFlags[3] = false;
                    menuFlags[1] = false;
                    menuFlags[2] = false;
                    menuFlags[4] = false;
                    menuFlags[0] = false;
                }
                int groundHeight = Resources.getHeight(53);
                // groundTop is the screen height less a tenth of the ground image height.
                groundTop = GameView.screenHeight - groundHeight + 90 * groundHeight / 100;
                skyTop = 31 * GameView.screenHeight / 100;
                // With no ground, the horizon is the screen bottom and the denser drifting snow
                // set 1 is used.
                if (!menuFlags[0] && !menuFlags[5]) {
                    horizonY = GameView.screenHeight;
                    snowSet = 1;
                } else {
                    horizonY = groundTop;
                    snowSet = 0;
                }
                skyMid = 60 * horizonY / 100;
                beamWidth = 15 * horizonY / 100;
                beamSpread = 13 * horizonY / 100;
                beamTop = 60 * horizonY / 100;
                beamBottom = 152 * horizonY / 100;
                skyBottomColor = hsvColor(hue, 75, 73);
                skyTopColor = hsvColor(hue, 75, 0);
                beamColorTop = hsvColor(hue, 75, 0);
                beamColorBottom = hsvColor(hue, 75, 60);
                // Layer 5 replaces the sky colours with the fixed values 1 and 0.
                if (menuFlags[5]) {
                    skyBottomColor = 1;
                    skyTopColor = 0;
                }
                if (menuFlags[1]) {
                    // Eight beams are spread evenly from -margin to width + margin. For example,
                    // width 240 and beamWidth 45 give margin 180 and step |-180 - 420| / 8 = 75.
                    beamPositions = new int[8];
                    int start = -(beamMargin = beamWidth << 2);
                    int step = Math.abs(start - (GameView.screenWidth + beamMargin)) / 8;
                    int position = start;
                    for (int i = 0; i < 8; i++) {
                        beamPositions[i] = position;
                        position += step;
                    }
                }
                if (menuFlags[2]) {
                    // The arrays are sized by layer 0's count, the largest. The band, a fifth of
                    // the height, is split into thirds, one per layer.
                    clouds = new Vec2[3][cloudCounts[0]];
                    cloudFrames = new int[3][cloudCounts[0]];
                    cloudBandOffsets = new int[4];
                    lastCloudFrame = new int[3];
                    int band = cloudBandHeight = GameView.screenHeight / 5;
                    cloudFrameWidth = Resources.frameWidth(0);
                    cloudTop = skyMid - cloudBandHeight / 4;
                    cloudBandOffsets[0] = 0;
                    for (int i = 1; i <= 3; i++) {
                        cloudBandOffsets[i] = band / 3 * i;
                    }
                    for (int layer = 0; layer < 3; layer++) {
                        int count = cloudCounts[layer];
                        int spacing;
                        // Clouds are evenly spaced over the width plus one frame, each jittered by
                        // up to half a spacing.
                        int cloudX = (spacing = (GameView.screenWidth + cloudFrameWidth) / count) >> 1;
                        for (int i = 0; i < count; i++) {
                            clouds[layer][i] = new Vec2();
                            placeCloud(layer, i, cloudX + MathUtil.randomRange(-(spacing >> 1), spacing >> 1) << 10);
                            cloudX += spacing;
                        }
                    }
                    // The cloud sprite sheet is recoloured in place.
                    if (recolorImages == 1) {
                        int cloudImage = Resources.getImageId(0);
                        recolorImage(hue, cloudImage, cloudImage, false);
                    }
                }
                if (menuFlags[3]) {
                    int quarter;
                    // The moon starts in the middle half of the width, between the screen middle
                    // and skyMid, moving a third of a pixel per tick.
                    moonX = MathUtil.randomRange(quarter = GameView.screenWidth / 4, GameView.screenWidth - quarter) << 10;
                    moonY = MathUtil.randomRange(GameView.screenHeight >> 1, skyMid) << 10;
                    moonSpeed = 341;
                    if (recolorImages == 1) {
                        recolorImage(hue, 70, 70, false);
                    }
                }
                if (menuFlags[5]) {
                    if (recolorImages == 1) {
                        recolorImage(hue, 160, 160, false);
                    }
                    // Image 160 is tiled only when narrower than the screen; the count rounds up.
                    if ((groundTileWidth = Resources.getWidth(160)) < GameView.screenWidth) {
                        tileGround = true;
                        groundTileCount = GameView.screenWidth / groundTileWidth;
                        if (GameView.screenWidth % groundTileWidth > 0) {
                            groundTileCount++;
                        }
                    }
                }
                if (menuFlags[4]) {
                    towerX = GameView.screenWidth / 2 - Resources.getWidth(199) / 2;
                    if (recolorImages == 1) {
                        recolorImage(hue, 199, 199, false);
                    }
                }
                // Flakes start at random positions, layer by layer, each in 10-bit fixed point.
                snowflakes = new Vec2[snowCounts[snowSet][0]][snowLayers[snowSet]];
                for (int layer = 0; layer < snowLayers[snowSet]; layer++) {
                    for (int i = 0; i < snowCounts[snowSet][layer]; i++) {
                        int flakeX = MathUtil.randomRange(0, GameView.screenWidth);
                        int flakeY = MathUtil.randomRange(0, GameView.screenHeight);
                        snowflakes[i][layer] = new Vec2(flakeX << 10, flakeY << 10);
                    }
                }
                snowColors = new int[3];
                for (int i = 0; i < snowColors.length; i++) {
                    snowColors[i] = hsvColor(hue, 75, snowBrightness[snowSet][i]);
                }
                if (recolorImages == 1) {
                    groundImage = recolorImage(hue, 53, groundImage, false);
                }
                if (recolorImages == 0) {
                    groundImage = 53;
                }
                // The 32-pixel strip is redrawn with this scene's sky.
                if (backgroundType == 2) {
                    drawSky(images.getGraphics(backgroundImage), 32);
                }
                // Clears the scroll-away values so a later mode 2 starts fresh.
                scrollOffset = 0;
                warpStep = 0;
                scrollSpeed = 0;
                horizonPos = 0;
                horizonSpeed = 0;
                scrollTicks = 0;
                break;
            }
            case 2: {
                // Rgb 0 marks the slots unstepped, so drawSky keeps the normal sky until
                // decelerate first sets both.
                gradientSteps[0][0] = 0;
                gradientSteps[1][0] = 0;
                // The speed and horizon step come from fixedDiv by 11264 (11 in 10-bit fixed
                // point). The horizon starts at skyMid and moves toward 0.
                scrollSpeed = MathUtil.fixedDiv(warpStep = MathUtil.fixedDiv(GameView.screenHeight, 11), 11264);
                scrollOffset = 0;
                int mid = skyMid;
                horizonPos = mid << 10;
                horizonSpeed = MathUtil.fixedDiv(0 - mid << 10, 11264);
                initGradientStep(-16777216, -15721649, 11, 0);
                initGradientStep(skyBottomColor, -16775150, 11, 1);
                break;
            }
            case 3:
                // Redraws the strip and restarts the particles. fadeSteps is 700 / 60 = 11, and
                // stateTime is cleared so the fade counts from zero.
                renderBackgroundImage();
                initParticles();
                fadeSteps = warpDuration / 60;
                fadeStep = 0;
                stateTime = 0;
                break;
            case 4:
                // Every warp starts at 0 and turns the other way from the last one.
                warpProgress = 0;
                warpClockwise = !warpClockwise;
                break;
            default:
                break;
        }
        screenMode = mode;
    }

    protected final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Tints an image to a hue. The hue of the image's average colour is measured, and every
     * pixel's hue is moved by the same amount, keeping alpha, saturation and value. For example,
     * an average hue of 30 and a target of 200 give a shift of 170, so a pixel of hue 300 becomes
     * 110.
     */
    private int recolorImage(int hue, int source, int target, boolean reuse) {
        int[] pixels = Resources.getPixels(source);
        int width = Resources.getWidth(source);
        int height = Resources.getHeight(source);
        // Target -1 allocates a new image. reuse reallocates the given id. Otherwise the pixels
        // are written straight into target, which is in place when target equals source.
        if (target == -1) {
            target = images.allocate(-1, 4, width, height);
        } else if (reuse) {
            images.allocate(target, 4, width, height);
        }
        int[] targetPixels = Resources.getPixels(target);
        int red = 0;
        int green = 0;
        int blue = 0;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            red += pixel >> 16 & 0xff;
            green += pixel >> 8 & 0xff;
            blue += pixel & 0xff;
        }
        int averageRed = red / pixels.length;
        int averageGreen = green / pixels.length;
        int averageBlue = blue / pixels.length;
        // shift every pixel's hue so that the average colour gets the requested hue
        int shift = hue - (GameView.colors.rgbToHsv(averageRed, averageGreen, averageBlue) >> 16);
        for (int i = 0; i < pixels.length; i++) {
            int pixel;
            int alpha = (pixel = pixels[i]) >>> 24;
            int hsv = GameView.colors.rgbToHsv(pixel >> 16 & 0xff, pixel >> 8 & 0xff, pixel & 0xff);
            int newHue = (hsv >> 16) + shift;
            int saturation = hsv >> 8 & 0xff;
            int value = hsv & 0xff;
            // Adding 360 before the modulo keeps hues from -360 up within 0 to 359.
            int limitedHue = (newHue + 360) % 360;
            int rgb = GameView.colors.fromHsv(limitedHue, saturation, value);
            targetPixels[i] = alpha << 24 | (rgb >> 16 & 0xff) << 16 | (rgb >> 8 & 0xff) << 8 | rgb & 0xff;
        }
        return target;
    }

    /**
     * Integer percentage; for example percent(80, 110) is 88.
     */
    private static int percent(int value, int percentage) {
        return value * percentage / 100;
    }

    /**
     * Every caller passes 75 as saturation, which is also the value passed on.
     */
    private static int hsvColor(int hue, int saturation, int value) {
        return GameView.colors.fromHsv(hue, 75, value);
    }

    /**
     * Moves every flake down at its layer's speed. Snow set 1 also drifts a quarter of that speed
     * sideways, following the sign of cursorDeltaX. A flake leaving the top or bottom returns at a
     * random x with y mirrored across the screen height, and one leaving a side has x mirrored.
     */
    private static void moveSnow() {
        for (int layer = 0; layer < snowLayers[snowSet]; layer++) {
            int speed = snowSpeeds[snowSet][layer];
            int drift = 0;
            int fall = speed;
            if (snowSet == 1) {
                if (GameView.cursorDeltaX > 0) {
                    drift = speed >> 2;
                }
                if (GameView.cursorDeltaX < 0) {
                    drift = -speed >> 2;
                }
            }
            for (int i = 0; i < snowCounts[snowSet][layer]; i++) {
                snowflakes[i][layer].add(drift, fall);
                int flakeY = snowflakes[i][layer].y >> 10;
                int flakeX = snowflakes[i][layer].x >> 10;
                if (flakeY > GameView.screenHeight || flakeY < 0) {
                    snowflakes[i][layer].x = MathUtil.randomRange(0, GameView.screenWidth) << 10;
                    snowflakes[i][layer].y = GameView.screenHeight - flakeY << 10;
                }
                if (flakeX > GameView.screenWidth || flakeX < 0) {
                    snowflakes[i][layer].x = GameView.screenWidth - flakeX << 10;
                }
            }
        }
    }

    /**
     * Moves every beam one pixel right, wrapping to -beamMargin past width + beamMargin.
     */
    private static void moveBeams() {
        for (int i = 0; i < beamPositions.length; i++) {
            beamPositions[i]++;
            if (beamPositions[i] > GameView.screenWidth + beamMargin) {
                beamPositions[i] = -beamMargin;
            }
        }
    }

    /**
     * Sprite 0's frames are split into three equal groups, one per layer. The cloud gets a y
     * inside its layer's strip and a frame that differs from the last one picked for that layer.
     */
    private static void placeCloud(int layer, int index, int x) {
        int framesPerLayer = Resources.frameCount(0) / 3;
        int cloudY = MathUtil.randomRange(cloudTop + cloudBandOffsets[layer], cloudTop + cloudBandOffsets[layer + 1]);
        clouds[layer][index].x = x;
        clouds[layer][index].y = cloudY << 10;
        int frame;
        // avoid repeating the previous frame of this layer
        while ((frame = MathUtil.randomRange(framesPerLayer * layer, framesPerLayer * layer + framesPerLayer)) == lastCloudFrame[layer]) {}
        cloudFrames[layer][index] = frame;
        lastCloudFrame[layer] = frame;
    }

    /**
     * Moves clouds right at their layer's speed. Past the right edge plus one frame, a cloud
     * restarts one frame left of the screen, keeping its sub-pixel remainder, with a new y and
     * frame.
     */
    private void scrollClouds() {
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < cloudCounts[layer]; i++) {
                clouds[layer][i].add(cloudSpeeds[layer], 0);
                int cloudX;
                if ((cloudX = clouds[layer][i].x >> 10) > GameView.screenWidth + cloudFrameWidth) {
                    placeCloud(layer, i, -cloudFrameWidth + (clouds[layer][i].x - (cloudX << 10)));
                }
            }
        }
    }

    /**
     * Each flake is a 1-pixel-wide streak of its layer's size, drawn only above horizonY.
     */
    private void drawSnow(GameGraphics gfx) {
        for (int layer = 0; layer < snowLayers[snowSet]; layer++) {
            gfx.setColor(snowColors[layer]);
            for (int i = 0; i < snowCounts[snowSet][layer]; i++) {
                int flakeX = snowflakes[i][layer].x >> 10;
                int flakeY = snowflakes[i][layer].y >> 10;
                int size = snowSizes[snowSet][layer];
                if (flakeY < horizonY) {
                    gfx.fillRect(flakeX, flakeY, 1, size);
                }
            }
        }
    }

    /**
     * Type 0 fills with colour 0, type 1 draws the sky live, and type 2 tiles the strip every 32
     * pixels when it exists.
     */
    private void drawBackground(GameGraphics gfx, int type) {
        switch (type) {
            case 0: {
                gfx.setColor(0);
                gfx.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                return;
            }
            case 1:
                drawSky(gfx, GameView.screenWidth);
                return;
            case 2:
                if (backgroundImage != -1) {
                    for (int x = 0; x < GameView.screenWidth; x += 32) {
                        gfx.drawTile(backgroundImage, x, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mixes two colours per channel with amount from 0 (all from) to 1024 (all to). For example
     * 512 between channels 0 and 255 gives 127. The result is opaque.
     */
    private static int blendColor(int amount, int from, int to) {
        int inverse = 1024 - amount;
        return 0xff000000 | (0xff & (0xff & from >> 16) * inverse + (0xff & to >> 16) * amount >> 10) << 16
                | (0xff & (0xff & from >> 8) * inverse + (0xff & to >> 8) * amount >> 10) << 8
                | 0xff & (0xff & from) * inverse + (0xff & to) * amount >> 10;
    }

    /**
     * Draws the fixed two-colour gradient into the background strip.
     */
    private void renderBackgroundImage() {
        if (backgroundType == 2) {
            GameGraphics target = images.getGraphics(backgroundImage);
            drawGradient(target, 0, 0, GameView.screenWidth, GameView.screenHeight, -15721649, -16775150);
        }
    }

    /**
     * During the scroll-away, once both slot colours exist, the sky is colour 0 to slot 0 above
     * the horizon and slot 0 to slot 1 below it. With beams it is black down to skyMid, then the
     * sky gradient to the horizon; otherwise black down to skyTop, then a gradient to the bottom.
     */
    private void drawSky(GameGraphics gfx, int width) {
        if (screenMode == 2 && gradientSteps[0][0] != 0 && gradientSteps[1][0] != 0) {
            drawGradient(gfx, 0, 0, width, horizonPos >> 10, 0, gradientSteps[0][0]);
            drawGradient(gfx, 0, horizonPos >> 10, width, GameView.screenHeight, gradientSteps[0][0], gradientSteps[1][0]);
            return;
        }
        if (menuFlags[1]) {
            gfx.setColor(-16777216);
            gfx.fillRect(0, 0, width, skyMid);
            drawGradient(gfx, 0, skyMid, width, horizonY, skyTopColor, skyBottomColor);
            return;
        }
        gfx.setColor(-16777216);
        gfx.fillRect(0, 0, width, skyTop);
        drawGradient(gfx, 0, skyTop, width, GameView.screenHeight, -16777216, skyBottomColor);
    }

    /**
     * Fills rows from top to bottom with a vertical gradient and records each row colour in
     * gradientColors. Style 1 dithers per pixel except during the scroll-away, which always uses
     * plain rows.
     */
    private void drawGradient(GameGraphics gfx, int left, int top, int right, int bottom, int fromColor, int toColor) {
        if (gradientStyle != 0 && screenMode != 2) {
            if (gradientStyle == 1) {
                // dithered gradient: each pixel picks a row colour offset by noise
                int rows = bottom - top;
                int red = (fromColor & 0xff0000) >> 6;
                int green = (fromColor & 0xff00) << 2;
                int blue = (fromColor & 0xff) << 10;
                int endRed = (toColor & 0xff0000) >> 6;
                int endGreen = (toColor & 0xff00) << 2;
                int endBlue = (toColor & 0xff) << 10;
                int redStep = (endRed - red) / rows;
                int greenStep = (endGreen - green) / rows;
                int blueStep = (endBlue - blue) / rows;
                int noiseIndex = 0;
                if (top >= 0) {
                    for (int y = top; y < bottom; y++) {
                        int color = GameView.rgb(red >> 10, green >> 10, blue >> 10);
                        gradientColors[y] = color;
                        red += redStep;
                        green += greenStep;
                        blue += blueStep;
                    }
                    // step is the summed per-row change, so noise / step moves a pixel by a few
                    // rows; for example noise 12000 with step 3000 is 4 rows. Noise values are
                    // reused cyclically.
                    int step = Math.abs(redStep + greenStep + blueStep);
                    for (int y = top; y < bottom; y++) {
                        for (int x = 0; x < right; x++) {
                            // The chosen row is clamped into the gradient's own rows.
                            int row = MathUtil.clamp(y + ditherNoise[noiseIndex] / step, top, bottom - 1);
                            gfx.setColor(gradientColors[row]);
                            gfx.drawLine(x, y, x, y);
                            noiseIndex++;
                            if (noiseIndex >= ditherNoise.length) {
                                noiseIndex = 0;
                            }
                        }
                    }
                }
            }
            return;
        }
        // Plain drawing does nothing for an empty or inverted range.
        if (bottom <= top) {
            return;
        }
        int rows = bottom - top;
        int red = (fromColor & 0xff0000) >> 6;
        int green = (fromColor & 0xff00) << 2;
        int blue = (fromColor & 0xff) << 10;
        int endRed = (toColor & 0xff0000) >> 6;
        int endGreen = (toColor & 0xff00) << 2;
        int endBlue = (toColor & 0xff) << 10;
        int redStep = (endRed - red) / rows;
        int greenStep = (endGreen - green) / rows;
        int blueStep = (endBlue - blue) / rows;
        for (int y = top; y < bottom; y++) {
            int color = GameView.rgb(red >> 10, green >> 10, blue >> 10);
            gradientColors[y] = color;
            gfx.setColor(color);
            gfx.drawLine(0, y, right, y);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    private static boolean hasFlag(int flags, int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Scatters particles with a brightness of 60 to 100, a brightness step, saturation of 40 to
     * 100 and a hue offset of -15 to 15. All start unpeaked.
     */
    private static void initParticles() {
        particles = new Vec2[particleCount];
        particleData = new int[particleCount][6];
        for (int i = 0; i < particleCount; i++) {
            int x = MathUtil.randomRange(0, GameView.screenWidth) << 10;
            int y = MathUtil.randomRange(0, GameView.screenHeight) << 10;
            int brightness = MathUtil.randomRange(60, 100) << 10;
            int brightnessStep = MathUtil.randomRange(512, 8192);
            int life = MathUtil.randomRange(8, 48);
            int saturation = MathUtil.randomRange(40, 100);
            int hueOffset = MathUtil.randomRange(-15, 15);
            particles[i] = new Vec2(x, y);
            particleData[i][0] = brightness;
            particleData[i][1] = brightnessStep;
            particleData[i][4] = saturation;
            particleData[i][5] = hueOffset;
            particleData[i][3] = life;
            particleData[i][2] = 0;
        }
    }

    /**
     * Each particle's brightness bounces between 8 and 100. When it reaches 8 after having peaked,
     * the particle respawns at a random place at brightness 15 with new colours. In mode 3 the
     * fade ends in mode 0 after fadeSteps ticks.
     */
    private void moveParticlesWarp() {
        fadeStep = stateTime / 60;
        for (int i = 0; i < particleCount; i++) {
            particleData[i][0] += particleData[i][1];
            if (particleData[i][0] <= 8192) {
                particleData[i][1] = -particleData[i][1];
                if (particleData[i][2] > 0) {
                    particleData[i][2] = 0;
                    particleData[i][3] = MathUtil.randomRange(8, 48);
                    particles[i].x = MathUtil.randomRange(0, GameView.screenWidth) << 10;
                    particles[i].y = MathUtil.randomRange(0, GameView.screenHeight) << 10;
                    particleData[i][5] = MathUtil.randomRange(-15, 15);
                    particleData[i][4] = MathUtil.randomRange(40, 100);
                    particleData[i][0] = 15360;
                }
            }
            if (particleData[i][0] >> 10 > 100) {
                particleData[i][1] = -particleData[i][1];
                particleData[i][2]++;
            }
        }
        if (screenMode == 3 && fadeStep >= fadeSteps) {
            setScreenMode(0);
        }
    }

    /**
     * Moves every particle along a spiral: a turn by a sixth of its offset from the centre, then
     * outward by a twentieth. During the first 700 units, saturation fades and brightness moves
     * toward 90 (92160 >> 10).
     */
    private static void moveParticlesVortex() {
        for (int i = 0; i < particleCount; i++) {
            int[] data = particleData[i];
            if (warpProgress < 700) {
                int t = (warpProgress << 10) / 700;
                data[4] = data[4] * (1024 - t) >> 10;
                data[0] = t * 92160 + (1024 - t) * data[0] >> 10;
            }
            Vec2 particle;
            int dx = (particle = particles[i]).x - (GameView.screenCenterX << 10);
            int dy = particle.y - (GameView.screenCenterY << 10);
            if (warpClockwise) {
                particle.x -= dy / 6;
                particle.y += dx / 6;
            } else {
                particle.x += dy / 6;
                particle.y -= dx / 6;
            }
            particle.x += dx / 20;
            particle.y += dy / 20;
        }
    }

    /**
     * Draws nothing until the first fade step. Mode 3 scales brightness by fadeStep / fadeSteps.
     * Mode 4 draws streaks to a point 1 + progress/1024 times as far from the centre; for example
     * 512 gives 1.5. After 700 units the tail moves toward the head until the streak disappears.
     */
    private static void drawParticles(GameGraphics gfx) {
        if (fadeStep == 0) {
            return;
        }
        for (int i = 0; i < particleCount; i++) {
            int x = particles[i].x >> 10;
            int y = particles[i].y >> 10;
            int hue = 200 + particleData[i][5];
            int saturation = particleData[i][4];
            int value = particleData[i][0] >> 10;
            if (screenMode == 3) {
                value = value * fadeStep / fadeSteps;
            }
            gfx.setColor(GameView.colors.fromHsv(hue, saturation, value));
            if (screenMode != 4) {
                gfx.drawLine(x, y, x, y);
            } else {
                int offsetX = (x - GameView.screenCenterX) * (warpProgress + 1024) >> 10;
                int offsetY = (y - GameView.screenCenterY) * (warpProgress + 1024) >> 10;
                if (warpProgress < 700) {
                    gfx.drawLine(x, y, GameView.screenCenterX + offsetX, GameView.screenCenterY + offsetY);
                } else {
                    int t = (warpProgress - 700 << 10) / 324;
                    int inverse = 1024 - t;
                    int endX = GameView.screenCenterX + offsetX;
                    int startX = inverse * x + t * endX >> 10;
                    int endY = GameView.screenCenterY + offsetY;
                    gfx.drawLine(startX, inverse * y + t * endY >> 10, endX, endY);
                }
            }
        }
    }

    /**
     * Fills a menu when it is built and restarts its opening animation. Menu 31 shows results and
     * updates scores, 12 the high scores, 19 the mode list, 32 mode info, 11 achievements, and 13
     * marks locked items; menu 4 also computes completion.
     */
    protected final void buildMenu(UiNode menu, int menuId) {
        menuAnim = 0;
        UiNode content = menu.findChild(9);
        if (menuId == 31) {
            UiNode titleRow;
            UiNode title = (titleRow = menu.findChild(22)).findChild(27);
            int won;
            // A win is any result with lives left. The title and action depend on whether the next
            // level is in the same system (28) or in another (29).
            if ((won = GameView.lives > 0 ? 1 : 0) != 0) {
                if (GameView.systemOf(GameView.currentLevel()) == GameView.systemOf(GameView.currentLevel() + 1)) {
                    title.setText(195);
                    titleRow.setAction(28);
                } else {
                    title.setText(196);
                    titleRow.setAction(29);
                }
                int level = GameView.currentLevel();
                // The level score is the previous level's best score (added once per round) plus
                // the bonus lives * (level + 1) * 5000. For example, level 2 with 3 lives gives
                // 45000.
                GameView.levelScore = 0;
                if (GameView.bonusApplied == 0) {
                    GameView.bonusApplied = 1;
                    if (level > 0) {
                        GameView.levelScore += GameView.levelScores[level - 1];
                    }
                }
                GameView.levelScore += levelBonus(GameView.currentLevel(), GameView.lives);
                // Saves a new best total, unlocks the next level (up to 24) and keeps the best
                // life count as stars, marking scores dirty for each change.
                if ((GameView.score += GameView.levelScore) > GameView.levelScores[level]) {
                    GameView.levelScores[level] = GameView.score;
                    GameView.scoresDirty = true;
                }
                if (level + 1 > GameView.unlockedLevel && level < 24) {
                    GameView.unlockedLevel = (byte) (level + 1);
                    GameView.scoresDirty = true;
                }
                if (GameView.lives > GameView.levelStars[level]) {
                    GameView.levelStars[level] = (byte) GameView.lives;
                    GameView.scoresDirty = true;
                }
            }
            // A loss, the last level (24) or mode 4 ends the run. The score is ranked in the
            // category for its mode, leading to name entry (42) when it makes the table, or a
            // retry (27) when it does not.
            if (won == 0 || GameView.currentLevel() == 24 || GameView.gameMode == 4) {
                switch (GameView.gameMode) {
                    case 1:
                        scoreCategory = 1;
                        break;
                    case 2:
                        scoreCategory = 2;
                        break;
                    case 3:
                        scoreCategory = 3;
                        break;
                    case 4:
                        scoreCategory = 4;
                        break;
                    case 5:
                        scoreCategory = -1;
                        break;
                    default:
                        scoreCategory = 0;
                        break;
                }
                // Mode 5 keeps one best score per mode index, and newRankIndex then holds that
                // mode index.
                if (GameView.gameMode == 5) {
                    int modeIndex = GameView.nameEntry.modeIndex;
                    if (GameView.score > modeBestScores[modeIndex]) {
                        newRankIndex = modeIndex;
                        modeBestScores[modeIndex] = GameView.score;
                    } else {
                        newRankIndex = -1;
                    }
                } else if (GameView.gameMode == 4) {
                    if (won == 0) {
                        newRankIndex = -1;
                    } else {
                        newRankIndex = findRank(GameView.scoreTime, scoreCategory);
                    }
                } else {
                    newRankIndex = findRank(GameView.score, scoreCategory);
                }
                if (newRankIndex == -1) {
                    title.setText(232);
                    titleRow.setAction(27);
                } else {
                    title.setText(231);
                    titleRow.setAction(42);
                }
            }
            content.setPadding(0, 5);
            if (GameView.gameMode == 0) {
                if (GameView.lives > 0) {
                    UiNode starsNode;
                    (starsNode = new UiNode()).create(163, 49);
                    // The star frame is 4 - lives, matching the info panel.
                    starsNode.setImage(Resources.frameImage(84, 4 - GameView.lives));
                    starsNode.setPadding(0, 2);
                    content.addChild(starsNode);
                    TextUtil.setText(5, Integer.toString(GameView.levelScore));
                    addStatRow(content, 190, 5);
                }
                TextUtil.setText(6, Integer.toString(GameView.roundScore));
                addStatRow(content, 191, 6);
                TextUtil.setText(7, Integer.toString(GameView.score));
                addStatRow(content, 192, 7);
            } else {
                switch (GameView.gameMode) {
                    case 1:
                        TextUtil.setText(6, Integer.toString(GameView.roundScore));
                        addStatRow(content, 191, 6);
                        break;
                    case 2:
                        TextUtil.setText(6, Integer.toString(GameView.roundScore));
                        addStatRow(content, 191, 6);
                        break;
                    case 3:
                        TextUtil.setText(6, Integer.toString(GameView.roundScore));
                        addStatRow(content, 191, 6);
                        break;
                    case 4:
                        TextUtil.setText(8, TextUtil.formatTime(GameView.elapsedTime));
                        addStatRow(content, 193, 8);
                        break;
                    case 5: {
                        int rank;
                        if ((rank = NameEntry.rank(GameView.nameEntry.modeIndex, GameView.score)) < 4) {
                            UiNode medal;
                            (medal = new UiNode()).create(163, 49);
                            medal.setImage(Resources.frameImage(84, rank));
                            content.addChild(medal);
                        }
                        TextUtil.setText(6, Integer.toString(GameView.score));
                        addStatRow(content, 191, 6);
                        break;
                    }
                    default:
                        break;
                }
            }
            centerTitle(titleRow, title);
            saveChangedData();
        } else if (menuId == 12) {
            // Ten rows from template 12; each name and score text id comes from tables 183 and 150
            // by row.
            for (int i = 0; i < 10; i++) {
                UiNode row;
                (row = new UiNode()).loadTemplate(163, 164, 12);
                content.addChild(row);
            }
            int count = content.childCount();
            for (int i = 0; i < count; i++) {
                UiNode rankLabel;
                (rankLabel = content.childAt(i).findChild(32)).setText(rankTextIds[i]);
                rankLabel.setSize(TextUtil.textWidth(rankTextIds[rankTextIds.length - 1], 2), -1);
                UiNode nameLabel = content.childAt(i).findChild(33);
                int nameTextId;
                TextUtil.setText(nameTextId = Resources.getValue(183, i), new StringBuffer().append(": ").append(highScoreNames[scoreTable][i]).toString());
                nameLabel.setText(nameTextId);
                UiNode scoreLabel = content.childAt(i).findChild(35);
                int scoreTextId = Resources.getValue(150, i);
                if (scoreTable == 4) {
                    TextUtil.setText(scoreTextId, TextUtil.formatTime(highScores[scoreTable][i]));
                } else {
                    TextUtil.setText(scoreTextId, new StringBuffer().append("").append(highScores[scoreTable][i]).toString());
                }
                scoreLabel.setText(scoreTextId);
                content.childAt(i).setSize(GameView.screenWidth * 5 / 7, -1);
            }
        } else if (menuId == 19) {
            buildModeList(content);
        } else if (menuId == 32) {
            buildModeInfo(menu, content);
        } else if (menuId == 11) {
            buildAchievementList(content);
        } else if (menuId == 13) {
            markDisabledItems(content);
        } else if (menuId != 25 && menuId != 26 && menuId != 27 && menuId != 28 && menuId != 29 && menuId != 30 && content != null) {
            if (menuId == 4) {
                highlightUnlock(content);
                // Completion is the mean of level progress and achievement share, each 0 to 1024.
                // For example, 12 of 24 levels and half the achievements give 512, shown as 50.
                completion = 1024 * GameView.unlockedLevel / 24 + completionRatio() >> 1;
                TextUtil.setString(14, Integer.toString(completion * 100 >> 10));
            }
            alignItems(content);
        }
        UiNode title;
        if (gameState == 10 && (title = menu.findChild(16)) != null) {
            title.setVisible(true);
        }
    }

    /**
     * Gives font 4 to the first item whose label is text 364.
     */
    private static void highlightUnlock(UiNode list) {
        int count = list.childCount();
        for (int i = 0; i < count; i++) {
            UiNode label;
            if ((label = list.childAt(i).findChild(27)) != null && label.getTextId() == 364) {
                label.setFont(4);
                return;
            }
        }
    }

    /**
     * Each disabled item gets a dimmed label (font 3) and a lock icon, and its box switches to
     * layout 2.
     */
    private void markDisabledItems(UiNode list) {
        for (int i = 0; i < list.childCount(); i++) {
            UiNode item;
            if (!(item = list.childAt(i)).isEnabled()) {
                UiNode box;
                (box = item.findChild(26)).setLayout(2);
                UiNode label;
                (label = box.findChild(27)).setFont(3);
                UiNode lockIcon;
                (lockIcon = new UiNode()).create(163, 28);
                box.addChild(lockIcon);
            }
        }
        alignItems(list);
    }

    /**
     * View 0 lists every achievement. View 1 lists the first achievementIndex + 1 entries of
     * achievementOrder. Locked entries use frame 4 and font 3.
     */
    private void buildAchievementList(UiNode list) {
        int count = GameView.achievementView == 0 ? GameView.achievementCount : GameView.achievementIndex + 1;
        for (int i = 0; i < count; i++) {
            int index = GameView.achievementView == 0 ? i : GameView.achievementOrder[i];
            UiNode row;
            (row = new UiNode()).loadTemplate(163, 164, 13);
            list.addChild(row);
            boolean unlocked = GameView.achievementUnlocked[index];
            int image = Resources.frameImage(84, unlocked ? GameView.achIcon[index] : 4);
            UiNode icon;
            (icon = row.findChild(40)).setImage(image);
            UiNode label = list.childAt(i).findChild(42);
            label.setFont(unlocked ? 2 : 3);
            label.setText(GameView.achTitle[index]);
            label.setSize((GameView.screenWidth << 3) / 10, label.getBounds().getHeight());
        }
        saveChangedData();
    }

    /**
     * Shows the mode's medal for its best score, three target rows from table 294 columns 4, 3 and
     * 2, and either the best-score line with its name or text 348 when no best exists.
     */
    private void buildModeInfo(UiNode menu, UiNode content) {
        int modeIndex = GameView.nameEntry.modeIndex;
        int best = modeBestScores[modeIndex];
        int rank = NameEntry.rank(modeIndex, best);
        UiNode medal;
        (medal = new UiNode()).create(163, 49);
        medal.setImage(Resources.frameImage(84, rank));
        content.addChild(medal);
        for (int i = 0; i < 3; i++) {
            UiNode row;
            (row = new UiNode()).loadTemplate(163, 164, 15);
            content.addChild(row);
            UiNode icon;
            (icon = row.findChild(47)).setImage(Resources.frameImage(84, i + 1));
            UiNode label = row.findChild(48);
            int textId;
            int target;
            if (i == 0) {
                textId = 84;
                target = Resources.getTableValue(294, modeIndex, 4);
            } else if (i == 1) {
                textId = 85;
                target = Resources.getTableValue(294, modeIndex, 3);
            } else {
                textId = 86;
                target = Resources.getTableValue(294, modeIndex, 2);
            }
            TextUtil.setText(textId, Integer.toString(target));
            label.setText(textId);
        }
        UiNode bestLabel;
        (bestLabel = new UiNode()).create(163, 48);
        bestLabel.setPadding(GameView.screenWidth / 15, 5);
        if (best > 0) {
            String name = rankNames[modeIndex];
            TextUtil.format(87, new String[]{name, Integer.toString(best)});
            bestLabel.setText(87);
        } else {
            bestLabel.setText(348);
        }
        content.addChild(bestLabel);
        UiNode titleRow;
        UiNode title = (titleRow = menu.findChild(22)).findChild(27);
        centerTitle(titleRow, title);
    }

    /**
     * Adds a medal for each of the first five mode items based on that mode's best score.
     */
    private void buildModeList(UiNode list) {
        for (int i = 0; i < 5; i++) {
            UiNode box = list.childAt(i).findChild(26);
            UiNode medal;
            (medal = new UiNode()).create(163, 47);
            medal.setImage(Resources.frameImage(84, NameEntry.rank(i, modeBestScores[i])));
            medal.setAlignX(6);
            medal.setAlignY(6);
            medal.setPadding(0, 0);
            box.addChild(medal);
            box.setLayout(2);
        }
        alignItems(list);
    }

    /**
     * Sets menuIndent so the title plus four paddings is centred, never below 0, then lays out the
     * title row.
     */
    private void centerTitle(UiNode titleRow, UiNode title) {
        int textId = title.getTextId();
        int padding = title.getPaddingX();
        int width = TextUtil.textWidth(textId, 0) + (padding << 2);
        if ((menuIndent = (GameView.screenWidth - width - 1) / 2) < 0) {
            menuIndent = 0;
        }
        layoutItem(titleRow);
    }

    /**
     * Sets menuIndent from the widest label plus three paddings. Menu 4 reserves room for the
     * percentage text, and the indent never goes below 2. For example, width 240 and widest 100
     * give 69. Then every row of type 22 is laid out.
     */
    private void alignItems(UiNode list) {
        int count = list.childCount();
        int widest = 0;
        for (int i = 0; i < count; i++) {
            UiNode label;
            int textId = (label = list.childAt(i).findChild(27)).getTextId();
            int padding = label.getPaddingX();
            int width;
            if ((width = TextUtil.textWidth(textId, 0) + padding * 3) > widest) {
                widest = width;
            }
        }
        int extra = currentMenu == 4 ? 8 + TextUtil.textWidth(14, 1) : 0;
        if ((menuIndent = (GameView.screenWidth - widest - 1 - extra) / 2) < 2) {
            menuIndent = 2;
        }
        for (int i = 0; i < count; i++) {
            UiNode item;
            if ((item = list.childAt(i)).getType() == 22) {
                layoutItem(item);
            }
        }
    }

    /**
     * For example, level 0 with 3 stars gives 15000.
     */
    private static int levelBonus(int level, int stars) {
        return stars * (level + 1) * 5000;
    }

    /**
     * Adds a label and value row, widened to 5/7 of the screen when the label is narrower.
     */
    private static void addStatRow(UiNode list, int labelId, int valueId) {
        UiNode row;
        (row = new UiNode()).loadTemplate(163, 164, 10);
        UiNode label = row.findChild(11);
        UiNode value = row.findChild(12);
        label.setText(labelId);
        value.setText(valueId);
        int minWidth = GameView.screenWidth * 5 / 7;
        int width;
        if ((width = TextUtil.textWidth(labelId, 2)) < minWidth) {
            row.setSize(minWidth, -1);
        }
        list.addChild(row);
    }

    /**
     * Makes the row two font-0 heights tall; for example height 12 gives 24. It centres the label
     * vertically, pads the left by menuIndent, and fits the box to the text (plus an icon if
     * present). If the box would pass the right edge it shrinks, and the right pad takes the rest.
     */
    private static void layoutItem(UiNode item) {
        UiNode box;
        UiNode label = (box = item.findChild(26)).findChild(27);
        UiNode spacer = item.findChild(25);
        UiNode leftPad = item.findChild(23);
        UiNode rightPad = item.findChild(24);
        int height = (TextUtil.fontHeight(0) << 3) / 4;
        int font = label.getFont();
        int padY = (height - TextUtil.fontHeight(label.getFont())) / 2 + 1;
        label.setPadding(label.getPaddingX(), padY);
        item.setSize(GameView.screenWidth, height);
        spacer.setSize(1, height);
        int boxWidth = TextUtil.textWidth(label.getTextId(), font) + 2 * label.getPaddingX();
        if (box.childCount() > 1) {
            boxWidth += Resources.frameWidth(84) + label.getPaddingX();
        }
        int rest;
        if ((rest = GameView.screenWidth - (menuIndent + boxWidth + 1)) < 0) {
            boxWidth += rest;
            rest = 0;
        }
        box.setSize(boxWidth, height);
        leftPad.setSize(menuIndent, height);
        rightPad.setSize(rest, height);
    }

    /**
     * Restores a row's saved font and padding. For type 36, removes the details panel and shows
     * the title again.
     */
    protected final void onBlur(UiNode item) {
        super.onBlur(item);
        int type;
        if ((type = item.getType()) == 22) {
            UiNode label;
            (label = item.findChild(27)).setFont(savedFont);
            label.setPadding(savedPadding, label.getPaddingY());
            layoutItem(item);
        }
        if (type == 36) {
            item.removeChild(item.findChild(43));
            UiNode title;
            (title = item.findChild(38)).setVisible(true);
            menuRoot.layout(menuBounds, this);
        }
    }

    /**
     * A type 22 row gets font 0 and doubled padding, and restarts the highlight fade. A type 36
     * achievement gets a details panel: its name when unlocked, otherwise its description with
     * "progress / target" where shown. The panel is at least 2.5 lines tall.
     */
    protected final void onFocus(UiNode item) {
        if (item == openDialog) {
            return;
        }
        super.onFocus(item);
        int type;
        if ((type = item.getType()) == 22) {
            UiNode label;
            savedFont = (label = item.findChild(27)).getFont();
            savedPadding = label.getPaddingX();
            label.setFont(0);
            label.setPadding(savedPadding << 1, label.getPaddingY());
            layoutItem(item);
            menuRoot.layout(menuBounds, this);
            highlightTimer = 0;
            return;
        }
        if (type == 36) {
            UiNode details;
            (details = new UiNode()).loadTemplate(163, 164, 14);
            details.setLayout(0);
            UiNode icon = details.findChild(44);
            UiNode description = details.findChild(45);
            UiNode title = item.findChild(38);
            icon.setAlignX(4);
            icon.setSize(TextUtil.fontHeight(2) + 9, 0);
            icon.setAnchor(24);
            description.setAlignX(4);
            description.setAnchor(4);
            int index = item.getIndex();
            if (GameView.achievementView == 1) {
                index = GameView.achievementOrder[index];
            }
            int textId;
            if (!GameView.achievementUnlocked[index]) {
                if (GameView.achShowProgress[index]) {
                    TextUtil.setText(achievementTextIds[index],
                            new StringBuffer().append(TextUtil.getText(GameView.achDesc[index])).append("\n")
                            .append(GameView.achProgress[index]).append(" / ")
                            .append(GameView.achTarget[index]).toString());
                    textId = achievementTextIds[index];
                } else {
                    textId = GameView.achDesc[index];
                }
            } else {
                textId = GameView.achName[index];
            }
            description.setText(textId);
            description.setFont(1);
            int width = GameView.screenWidth * 78 / 100;
            description.setSize(width, -1);
            item.addChild(details);
            title.setVisible(false);
            menuRoot.layout(menuBounds, this);
            int height = description.getBounds().getHeight();
            int minHeight = TextUtil.fontHeight(1) * 250 / 100;
            if (height < minHeight) {
                description.setSize(width, minHeight);
            }
            menuRoot.layout(menuBounds, this);
        }
    }

    /**
     * Any key except -6 and -7 counts as key activity for this tick.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            GameView.keyActivity = true;
        }
        super.keyPressed(keyCode);
    }

    /**
     * Key 27 flags a back release for this tick.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 27) {
            GameView.backReleased = true;
        }
        super.keyReleased(keyCode);
    }

    /**
     * Drops the last character down to -1 (empty). The character stays in the buffer but is no
     * longer read.
     */
    private static void eraseLetter() {
        if (nameLengths[activeNameSlot] >= 0) {
            nameLengths[activeNameSlot]--;
        }
    }

    /**
     * Appends a character, capping the index at 7 so a full name overwrites its last letter. For
     * example "ABCDEFGH" plus X becomes "ABCDEFGX".
     */
    private static void addLetter(int key) {
        nameLengths[activeNameSlot]++;
        if (nameLengths[activeNameSlot] > 7) {
            nameLengths[activeNameSlot] = 7;
        }
        nameBuffers[activeNameSlot][nameLengths[activeNameSlot]] = keyboardChars[key];
    }

    /**
     * Draws the name screen: the band, a title label, eight name cells with the cursor on the next
     * free cell, and the keyboard grid with the cursor cell pulsing.
     */
    private void drawNameEntry(GameGraphics gfx) {
        UiNode title = menuRoot.findChild(16);
        int bandTop = GameView.screenHeight * 15 / 100;
        int bandBottom = GameView.screenHeight / 7;
        int top = title.getBounds().bottom + bandTop;
        int bottom = GameView.screenHeight - bandBottom;
        drawScrollbar(gfx, top, bottom);
        int titleWidth = TextUtil.textWidth(nameTitleId, 2);
        int labelTop = top - (TextUtil.fontHeight(2) << 1) - 4;
        int labelBottom;
        int labelHeight;
        int labelLeft = -(labelHeight = (labelBottom = top - 4 - 1) - labelTop);
        int slant = labelHeight / 4;
        int labelRight;
        int span = (labelRight = titleWidth * 110 / 100 + labelHeight) - labelLeft;
        drawPanel(gfx, labelLeft, labelTop, labelRight, labelBottom, 0, slant, 2, false);
        gfx.setFont(2);
        gfx.drawText(nameTitleId, span - labelHeight >> 1, labelTop + (labelHeight >> 1), 3);
        nameBoxLeft = (GameView.screenWidth - nameBoxWidth) / 2;
        nameBoxTop = top + (bottom - top - keyboardHeight - nameBoxHeight >> 1);
        nameBoxRight = nameBoxLeft + nameBoxWidth;
        nameBoxBottom = nameBoxTop + nameBoxHeight;
        int charX = (cellWidth >> 1) + nameBoxLeft + (nameBoxWidth - (cellWidth << 3)) / 2;
        int charY = nameBoxTop + nameBoxHeight / 2;
        int corner = nameBoxHeight / 8;
        int cut = nameBoxHeight / 5;
        drawPanel(gfx, nameBoxLeft, nameBoxTop, nameBoxRight, nameBoxBottom, cut, corner, 2, false);
        int charIndex = 0;
        for (int i = 0; i < 8; i++) {
            gfx.setFont(2);
            // Characters are shown up to the length index and stop at '\0'; the rest show "_".
            if (charIndex <= nameLengths[activeNameSlot] && nameBuffers[activeNameSlot][charIndex] != '\0') {
                gfx.drawChar(nameBuffers[activeNameSlot][charIndex], charX, charY, 3);
            } else {
                gfx.drawText(underscoreTextId, charX, charY, 3);
            }
            // The cursor marks cell length + 1, so no cell is marked when the name is full.
            if (i == nameLengths[activeNameSlot] + 1) {
                int color = pulseColor(-1436129537, pulse, 300);
                int cellLeft = charX - (cellWidth >> 1);
                int cellTop = charY - (cellHeight >> 1);
                drawCorners(gfx, cellLeft, cellTop, cellLeft + cellWidth - 1, cellTop + cellHeight - 1, corner, color);
            }
            charX += cellWidth;
            charIndex++;
        }
        if (keyboardLayout != -1) {
            layoutKeyboard();
            int gridLeft = keyboardLeft + (keyboardWidth - cellWidth * keyboardColumns[keyboardLayout]) / 2;
            int gridTop = keyboardTop + (keyboardHeight - cellHeight * keyboardRows[keyboardLayout]) / 2;
            drawPanel(gfx, keyboardLeft, keyboardTop, keyboardRight, keyboardBottom, cut, corner, 2, false);
            int keyIndex = 0;
            for (int row = 0; row < keyboardRows[keyboardLayout]; row++) {
                for (int col = 0; col < keyboardColumns[keyboardLayout]; col++) {
                    int cellLeft = gridLeft + col * cellWidth;
                    int cellTop = gridTop + row * cellHeight;
                    int cellRight = cellLeft + cellWidth;
                    int cellBottom = cellTop + cellHeight;
                    int keyCorner = nameBoxHeight / 8;
                    int showCorners = 0;
                    if (row == cursorRow && col == cursorCol) {
                        gfx.setColor(pulseColor(-5592406, pulse, 300));
                        int showFrame = 0;
                        if (touchSelect) {
                            showFrame = 1;
                        } else {
                            showCorners = 1;
                        }
                        if (showFrame != 0) {
                            gfx.drawRect(cellLeft + 2, cellTop + 2, cellWidth - 4, cellHeight - 4);
                        }
                    } else {
                        showCorners = 1;
                    }
                    if (showCorners != 0) {
                        drawCorners(gfx, cellLeft + 2, cellTop + 2, cellRight - 2, cellBottom - 2, keyCorner, pulseColor(-11767894, pulse, 200));
                    }
                    int keyX = cellLeft + (cellWidth >> 1);
                    int keyY = cellTop + (cellHeight >> 1);
                    if (keyboardChars[keyIndex] != '*') {
                        gfx.drawChar(keyboardChars[keyIndex], keyX + 1, keyY, 3);
                    }
                    keyIndex++;
                    // The key index wraps if the grid has more cells than characters.
                    if (keyIndex >= keyboardChars.length) {
                        keyIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Centres the keyboard horizontally, 44% down the screen.
     */
    private void layoutKeyboard() {
        keyboardLeft = (GameView.screenWidth - keyboardWidth) / 2;
        keyboardTop = GameView.screenHeight * 44 / 100;
        keyboardRight = keyboardLeft + keyboardWidth;
        keyboardBottom = keyboardTop + keyboardHeight;
    }

    private static void drawCorners(GameGraphics gfx, int left, int top, int right, int bottom, int size, int color) {
        gfx.setColor(color);
        gfx.drawLine(left, top, left + size, top);
        gfx.drawLine(left, top, left, top + size);
        gfx.drawLine(right, top, right - size, top);
        gfx.drawLine(right, top, right, top + size);
        gfx.drawLine(left, bottom, left + size, bottom);
        gfx.drawLine(left, bottom, left, bottom - size);
        gfx.drawLine(right, bottom, right - size, bottom);
        gfx.drawLine(right, bottom, right, bottom - size);
    }

    /**
     * Sets the prompt and title for the entry mode. Slot 1 is edited only in mode 2 with three
     * lives. Cells are sized from font 2 with padding 1.5 times 80% of the font height; for
     * example height 10 gives padding 12. Layout 1 is used, and characters come from table 63 for
     * language 6 or table 131 otherwise.
     */
    private void initKeyboard() {
        int promptTextId = -1;
        switch (nameEntryMode) {
            case 0:
            case 2:
                promptTextId = 205;
                nameTitleId = 234;
                break;
            case 1:
                promptTextId = 210;
                nameTitleId = 353;
                break;
            default:
                break;
        }
        TextUtil.copyText(88, promptTextId);
        if (GameView.gameMode == 2 && GameView.lives == 3) {
            activeNameSlot = 1;
        } else {
            activeNameSlot = 0;
        }
        cursorCol = 0;
        cursorRow = 0;
        int fontHeight = TextUtil.fontHeight(2);
        int padding;
        cellPadX = (padding = 80 * fontHeight / 100) + (padding >> 1);
        cellPadY = padding + (padding >> 1);
        cellTextWidth = TextUtil.textWidth(underscoreTextId = TextUtil.addString("_"), 2);
        cellTextHeight = TextUtil.fontHeight(2);
        cellWidth = cellTextWidth + cellPadX;
        cellHeight = cellTextHeight + cellPadY;
        nameBoxWidth = (cellWidth << 3) + (cellWidth >> 1);
        nameBoxHeight = cellHeight + cellHeight;
        keyboardLayout = 1;
        if (keyboardLayout != -1) {
            int count;
            keyboardChars = new char[count = Resources.getHeight(131)];
            for (int i = 0; i < count; i++) {
                int table = language == 6 ? 63 : 131;
                keyboardChars[i] = (char) Resources.getValue(table, i);
            }
            keyboardWidth = cellWidth * keyboardColumns[keyboardLayout] + cellWidth;
            keyboardHeight = cellHeight * keyboardRows[keyboardLayout];
        }
    }

    /**
     * Writes record 1: eight bytes of name slot 0 (writeByte keeps the low 8 bits of each char), a
     * short length, then for each rank and table a byte length, chars and an int score, then five
     * byte length, chars and int best entries. loadRecords must read in the same order.
     */
    private void saveNames() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(8);
        DataOutputStream output = new DataOutputStream(stream);
        try {
            for (int i = 0; i < 8; i++) {
                output.writeByte(nameBuffers[0][i]);
            }
            output.writeShort(nameLengths[0]);
            for (int i = 0; i < 10; i++) {
                for (int table = 0; table < 5; table++) {
                    output.writeByte(highScoreNames[table][i].length());
                    output.writeChars(highScoreNames[table][i]);
                    output.writeInt(highScores[table][i]);
                }
            }
            for (int i = 0; i < 5; i++) {
                output.writeByte(rankNames[i].length());
                output.writeChars(rankNames[i]);
                output.writeInt(modeBestScores[i]);
            }
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            Resources.closeQuietly(output);
        }
        writeRecord(1, stream.toByteArray());
    }

    /**
     * Reads record 1 in saveNames' order into fresh tables, or fills defaults when it is missing.
     * A read error is logged and leaves whatever was read so far.
     */
    private void loadRecords() {
        highScores = new int[5][10];
        highScoreNames = new String[5][10];
        modeBestScores = new int[5];
        rankNames = new String[5];
        DataInputStream stream;
        if ((stream = Resources.openRecord(1)) != null) {
            try {
                for (int i = 0; i < 8; i++) {
                    nameBuffers[0][i] = (char) stream.readByte();
                }
                nameLengths[0] = stream.readShort();
                // The challenge name is not stored, so it is always reset from text 360.
                loadDefaultChallengeName();
                for (int i = 0; i < 10; i++) {
                    for (int table = 0; table < 5; table++) {
                        byte length = stream.readByte();
                        StringBuffer buffer = new StringBuffer(8);
                        for (int c = 0; c < length; c++) {
                            buffer.append(stream.readChar());
                        }
                        highScoreNames[table][i] = buffer.toString();
                        highScores[table][i] = stream.readInt();
                    }
                }
                for (int i = 0; i < 5; i++) {
                    byte length = stream.readByte();
                    StringBuffer buffer = new StringBuffer(8);
                    for (int c = 0; c < length; c++) {
                        buffer.append(stream.readChar());
                    }
                    rankNames[i] = buffer.toString();
                    modeBestScores[i] = stream.readInt();
                }
            } catch (Exception e) {
                Logger.logError(e);
            } finally {
                Resources.closeQuietly(stream);
            }
        } else {
            nameLengths[0] = -1;
            loadDefaultChallengeName();
            initDefaultRecords();
        }
    }

    /**
     * Does nothing before the splash ends. Otherwise it loads default achievements, then
     * overwrites them from record 3: an int progress and a boolean per achievement, then 3 by 5
     * mode medals.
     */
    private void loadProgress() {
        if (!splashDone) {
            return;
        }
        loadAchievements();
        DataInputStream stream;
        if ((stream = Resources.openRecord(3)) != null) {
            try {
                for (int i = 0; i < GameView.achievementCount; i++) {
                    GameView.achProgress[i] = stream.readInt();
                    GameView.achievementUnlocked[i] = stream.readBoolean();
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        GameView.modeMedals[i][j] = stream.readBoolean();
                    }
                }
            } catch (Exception e) {
                Logger.logError(e);
                return;
            } finally {
                Resources.closeQuietly(stream);
            }
            return;
        }
    }

    /**
     * Writes record 3 in loadProgress' order and clears the dirty flag. The initial capacity
     * covers 5 bytes per achievement; the stream grows for the medals.
     */
    private void saveProgress() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream((GameView.achievementCount << 2) + GameView.achievementCount);
        DataOutputStream output = new DataOutputStream(stream);
        try {
            for (int i = 0; i < GameView.achievementCount; i++) {
                output.writeInt(GameView.achProgress[i]);
                output.writeBoolean(GameView.achievementUnlocked[i]);
            }
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    output.writeBoolean(GameView.modeMedals[i][j]);
                }
            }
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            Resources.closeQuietly(output);
        }
        writeRecord(3, stream.toByteArray());
        GameView.achievementsDirty = false;
    }

    /**
     * Writes 25 (int score, byte stars) pairs, then the last level and the unlocked level, to
     * record 2, and clears the dirty flag.
     */
    private void saveScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(101);
        DataOutputStream output = new DataOutputStream(stream);
        try {
            for (int i = 0; i < 25; i++) {
                output.writeInt(GameView.levelScores[i]);
                output.writeByte(GameView.levelStars[i]);
            }
            output.writeByte(GameView.lastLevel);
            output.writeByte(GameView.unlockedLevel);
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            Resources.closeQuietly(output);
        }
        writeRecord(2, stream.toByteArray());
        GameView.scoresDirty = false;
    }

    /**
     * Allocates fresh score arrays, reads record 2 in saveScores' order, or zeroes them when it is
     * missing. The scores then count as unchanged.
     */
    private void loadScores() {
        DataInputStream stream = Resources.openRecord(2);
        GameView.levelScores = new int[25];
        GameView.levelStars = new byte[25];
        if (stream != null) {
            try {
                for (int i = 0; i < 25; i++) {
                    GameView.levelScores[i] = stream.readInt();
                    GameView.levelStars[i] = stream.readByte();
                }
                GameView.lastLevel = stream.readByte();
                GameView.unlockedLevel = stream.readByte();
            } catch (Exception e) {
                Logger.logError(e);
            } finally {
                Resources.closeQuietly(stream);
            }
        } else {
            resetScores();
        }
        GameView.scoresDirty = false;
    }

    /**
     * Returns the share of unlocked achievements as 0 to 1024; for example 5 of 20 gives 256.
     */
    private static int completionRatio() {
        int unlocked = 0;
        for (int i = 0; i < GameView.achievementUnlocked.length; i++) {
            if (GameView.achievementUnlocked[i]) {
                unlocked++;
            }
        }
        return (unlocked << 10) / GameView.achievementUnlocked.length;
    }

    private static void resetScores() {
        for (int i = 0; i < 25; i++) {
            GameView.levelScores[i] = 0;
            GameView.levelStars[i] = 0;
        }
        GameView.lastLevel = 0;
        GameView.unlockedLevel = 0;
    }

    /**
     * Copies text 360 into name slot 1 and sets its last index to the length - 1.
     */
    private static void loadDefaultChallengeName() {
        char[] chars = TextUtil.getText(360).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            nameBuffers[1][i] = chars[i];
        }
        nameLengths[1] = TextUtil.getText(360).length() - 1;
    }

    /**
     * Fills every table from table 144 except table 4 (times), which uses table 157. All names
     * become text 362, and the player name becomes text 361 cut to 8 characters.
     */
    private static void initDefaultRecords() {
        for (int i = 0; i < 10; i++) {
            for (int table = 0; table < 5; table++) {
                highScores[table][i] = Resources.getValue(144, i);
                highScoreNames[table][i] = TextUtil.getText(362);
            }
            highScores[4][i] = Resources.getValue(157, i);
            highScoreNames[4][i] = TextUtil.getText(362);
        }
        String defaultName = TextUtil.getText(361);
        for (int i = 0; i < Math.min(8, defaultName.length()); i++) {
            nameBuffers[0][i] = defaultName.charAt(i);
        }
        nameLengths[0] = defaultName.length() - 1;
        for (int i = 0; i < 5; i++) {
            modeBestScores[i] = 0;
            rankNames[i] = TextUtil.getText(362);
        }
    }

    private int findRank(int score, int category) {
        // Order 0 (higher is better) applies to categories 0 to 3, and order 1 (lower is better)
        // to category 4. Any other category never compares better, so the result is -1.
        int order = -1;
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 3:
                order = 0;
                break;
            case 4:
                order = 1;
                break;
            default:
                break;
        }
        // Scans from the bottom. Slot i is chosen when the score beats that entry and the score
        // does not beat the entry above, so it lands directly below equal or better scores. Order 1,
        // used for times, counts lower as better. A score equal to the bottom entry does not enter
        // the table.
        for (int i = 9; i >= 0; i--) {
            // For example, in a table of 1000, 900, ..., 100, a score of 850 beats 800 at i = 2
            // but not 900 at i = 1, so it takes slot 2.
            int fits = 0;
            if (isBetter(score, highScores[category][i], order)) {
                if (i > 0) {
                    if (!isBetter(score, highScores[category][i - 1], order)) {
                        fits = 1;
                    }
                } else if (i == 0) {
                    fits = 1;
                }
                if (fits != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns true only for strictly better values, so ties never displace an entry.
     */
    private static boolean isBetter(int score, int other, int order) {
        if (order == 0 && score > other) {
            return true;
        }
        if (order == 1 && score < other) {
            return true;
        }
        return false;
    }

    /**
     * Joins characters 0 through the length index; an index of -1 gives "".
     */
    private static String getName(int slot) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i <= nameLengths[slot]; i++) {
            buffer.append(String.valueOf(nameBuffers[slot][i]));
        }
        return buffer.toString();
    }

    /**
     * Puts the app version in string 0, wraps the press-key lines to the width, and loads progress
     * before the base class starts.
     */
    protected final void onStart() {
        TextUtil.setString(0, ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
        GameView.pressKeyLines = TextUtil.wrap(96, 1, GameView.screenWidth);
        loadProgress();
        super.onStart();
    }

    static {
        // Startup defaults: the background begins in particle fade mode 3 with 320 particles, a
        // tiled strip background, a dithered gradient, recolouring on, and no system shown.
        soundStarted = false;
        gameState = 0;
        mapRect = new Rect();
        panelOutline = new int[16];
        panelOuter = new int[16];
        panelInner = new int[16];
        soundIconUntil = 0L;
        screenMode = 3;
        warpDuration = 700;
        particleCount = 320;
        menuFlags = new boolean[8];
        backgroundType = 2;
        gradientStyle = 1;
        backgroundImage = -1;
        groundImage = -1;
        recolorImages = 1;
        // Set 0 has 60, 30 and 15 flakes, and set 1 has 160, 80 and 15. Speeds are 1, 2 and 3
        // pixels per tick, and streaks are 2, 4 and 8 pixels tall.
        snowCounts = new int[][] { { 60, 30, 15 }, { 160, 80, 15 } };
        snowSpeeds = new int[][] { { 1024, 2048, 3072 }, { 1024, 2048, 3072 } };
        snowSizes = new int[][] { { 2, 4, 8 }, { 2, 4, 8 } };
        snowLayers = new int[] { 3, 3 };
        // Cloud layers hold 6, 5 and 4 clouds, moving about 2/3, 1/2 and 1/3 of a pixel per tick.
        cloudCounts = new int[] { 6, 5, 4 };
        cloudSpeeds = new int[] { 682, 500, 341 };
        snowBrightness = new int[][] { { 43, 51, 59 }, { 53, 62, 71 } };
        planetImages = new int[5];
        planetImageIndex = 0;
        planetImagesCreated = 0;
        animPhase = 0;
        selectedPlanet = 0;
        currentSystem = -1;
        menusBuilt = false;
        splashStart = -1L;
        splashDone = false;
        firstRun = false;
        gradientSteps = new int[2][7];
        underscoreTextId = -1;
        keyboardLayout = 0;
        // The keyboard layouts are 8x5, 7x6, 6x7 and 5x8, giving 40 to 42 cells each.
        keyboardColumns = new int[] { 8, 7, 6, 5 };
        keyboardRows = new int[] { 5, 6, 7, 8 };
        cursorCol = 0;
        cursorRow = 0;
        newRankIndex = -1;
    }
}
