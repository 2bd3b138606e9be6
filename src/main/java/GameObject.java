/*
 * Runs every level entity of the game: four draw-ordered doubly linked layers of objects, each
 * ticked by updateAll through handleEvent and painted by drawAll, plus one player bike whose state
 * lives in static fields. The bike is a small rig of fixed-point physics points (two wheels, a
 * body, a ghost used after a crash, and probe points) joined by springs. It is stepped in
 * fixed-size substeps against the tile map's per-tile surface planes and against obstacle objects.
 * Obstacles record themselves in static contact slots through checkContacts during their own tick,
 * and the bike reads and then clears those slots in its tick, so every obstacle must record itself
 * again each frame. Point coordinates carry 8 fractional bits, object posX/posY are whole pixels,
 * and tiles are 20 px (5120 in fixed point) square. loadBikeSprites must run before a type 232
 * object is initialised, and initBike before any bike tick or draw.
 */
import javax.microedition.lcdui.Graphics;

final class GameObject
{
    /**
     * Heads of the four layer lists. createInLayer keeps each list in ascending drawOrder, and
     * updateAll and drawAll walk layers 0 to 3 in that order. create always uses layer 1 and
     * spawnEffect uses layer 2, so effects are painted over all level objects.
     */
    static GameObject[] layers = new GameObject[4];
    /**
     * Culling box rebuilt at the start of every updateAll. It is the 400 by 240 view widened by
     * 400 px to the left and right and by 120 px above and below, so objects just off screen keep
     * ticking.
     */
    private static int[] viewBounds = new int[4];
    /**
     * Spawn record handed to init. The reference is stored as it is, not copied. [1] is the id
     * matched by findById, [2] and [3] are the start position, and for most sprite types [4]
     * selects the sprite sheet. Every other slot is read per type.
     */
    int[] params;
    /**
     * Animated wheel overlays. drawBike uses the leftWheelOverlay/rightWheelOverlay pair unless
     * useAltDraw is set, in which case it uses the two AltOverlay sprites. All four are created
     * when a type 232 object is initialised and dropped by releaseBike.
     */
    private static Display2 leftWheelAltOverlay;
    private static Display2 rightWheelAltOverlay;
    private static Display2 leftWheelOverlay;
    private static Display2 rightWheelOverlay;
    /**
     * Rider sprite built in initBike from sheet riderSheet. Animation 20 is the resting pose, and
     * drawDriver draws it frame by frame from leanFrame. Other animations are started by the
     * bonus selection in the bike tick and by crash, and they are played through isFinished.
     */
    static Display2 riderSprite;
    /**
     * Boost overlay from sprite sheet 16. It is only advanced and drawn while boostTimer is
     * positive.
     */
    private static Display2 boostSprite;
    /**
     * Sprite drawn beside the leftWheelPoint wheel by drawBike while that wheel is touching
     * something and drive is above a quarter of maxDrive.
     */
    private static Display2 skidIcon;
    /**
     * Passed as the fourth constructor argument of the wheel and probe points. updateCenter also
     * uses it as the weight of each wheel, 13 against a body weight of 5.
     */
    private static int wheelWeight = 13;
    /**
     * Fourth constructor argument of the body and ghost points, and the body's weight in
     * updateCenter.
     */
    private static int bodyWeight = 5;
    /**
     * Third constructor argument shared by all three springs.
     */
    private static int springStiffness = 56;
    /**
     * Divides maxDrive into the per-frame change of drive: 2452480 / 10 = 245248. Accelerating
     * from 0 adds twice that each frame, so drive reaches exactly maxDrive after five frames.
     */
    private static int driveSteps = 10;
    /**
     * Vertical acceleration given to every moving point once per physics substep through
     * accelerate(0, gravity).
     */
    static int gravity = 102400;
    /**
     * Bound on leftWheelPoint.drive in both directions. drive is the force applied along the
     * surface whenever that wheel is in contact.
     */
    static int maxDrive = 2452480;
    /**
     * Magnitude of chassisSpring.torque while a lean input is held. The sign gives the direction.
     */
    static int leanTorque = 38400;
    /**
     * Fifth constructor argument of the wheel, centre and probe points.
     */
    static int wheelCoefficient = 140;
    /**
     * Speed scale for a type 202 blast. The 256-scale unit direction is multiplied by it and
     * shifted by 8, so a blast straight up gives a velocity of -256 * 1920 >> 8 = -1920.
     */
    static int maxSpeed = 1920;
    /**
     * Boost kick: 1280 is 5 px in fixed point. It is applied along the slope to the previous
     * positions of the wheels and body.
     */
    private static int boostKick = 1280;
    /**
     * Set from params[13] of a type 205 object when the bike first touches it in state 0. Code
     * outside this class reads it.
     */
    static int pendingSound = 0;
    /**
     * Raised by onContact with a type 205 object. endLaunch lowers it again on the next surface
     * contact once launchTicks has run down.
     */
    static boolean launching = false;
    /**
     * Lean indicator in 0..10 that rests at 5. While a lean input is held it moves one step per
     * frame toward 0 or 10, otherwise back toward 5. drawDriver uses it as the frame of resting
     * animation 20.
     */
    private static int leanFrame = 5;
    /**
     * Number of rows of blockers in use. initBike resets it to 0 and trigger command 127 appends a
     * row, with no bound check against the ten rows.
     */
    private static int blockerCount = 0;
    /**
     * Tile-space rectangles (x0, y0, x1, y1, inclusive). collideWithMap ignores the map for any
     * point whose tile lies inside one of the first blockerCount rows.
     */
    private static int[][] blockers = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Weighted centre of the bike rig in fixed point, written by updateCenter. It is the pivot of
     * airborne lean and the origin of path arrows, and it is a separate value from
     * GameCanvas.cameraX.
     */
    static int rigCenterX;
    static int rigCenterY;
    
    /**
     * One row per GameCanvas.controlScheme, holding key codes. Entries 0-1 accelerate, 2-3 brake
     * or reverse, 4-5 lean with negative torque and 6-7 lean with positive torque. The second row
     * swaps the pairs of the first.
     */
    private static final int[][] wheelKeyMap = {{1, 8, 2, 14, 3, 10, 4, 12}, {4, 12, 3, 10, 1, 8, 2, 14}};
    /**
     * Touch ids for the negative and positive lean, one row per control scheme, swapped between
     * the two schemes.
     */
    private static final int[][] leanTouchMap = {{30, 31}, {31, 30}};
    
    /**
     * Rig points, all created in initBike. Only leftWheelPoint receives drive force. centerPoint
     * and probePoint are moved into place every substep and only used as collision probes, and
     * ghostPoint is integrated only after a crash.
     */
    private static PhysicsPoint leftWheelPoint;
    private static PhysicsPoint rightWheelPoint;
    private static PhysicsPoint centerPoint;
    private static PhysicsPoint probePoint;
    /**
     * Package-visible because other code reads the body point, for example to set velocities.
     */
    static PhysicsPoint bodyPoint;
    static PhysicsPoint ghostPoint;
    private static PhysicsPoint scratchPoint;
    
    /**
     * chassisSpring joins the two wheels and carries the lean torque. frontSpring and rearSpring
     * join the body to each wheel, and crash sets their stiffness to 256.
     */
    private static Spring chassisSpring;
    private static Spring frontSpring;
    private static Spring rearSpring;
    
    /**
     * Direction index 0..35 of the leftWheelPoint-to-rightWheelPoint slope, in 10 degree steps, as
     * returned by toDirection.
     */
    private static int heading;
    /**
     * Boost fuel, capped at 166 by addNitro. A boost costs 30, a type 204 pickup gives 30 and a
     * finished bonus gives 15.
     */
    static int nitro;
    /**
     * Milliseconds of boost left. While it is positive both wheels have grip 0 and boostSprite is
     * drawn.
     */
    static int boostTimer;
    /**
     * Number of frames the current bonus animation has been running. It is reset to 0 when the
     * bonus ends or the bike crashes.
     */
    static int bonusTicks;
    /**
     * Index of the bonusTable pair whose animation is playing on riderSprite, or -1 when no bonus
     * is running.
     */
    public static int bonusIndex = -1;
    /**
     * Pairs of (riderSprite animation, value passed to GameCanvas.collectItem), addressed as
     * bonusIndex << 1 and (bonusIndex << 1) + 1.
     */
    public static int[] bonusTable = {8, 95, 9, 90, 10, 85, 11, 80, 16, 95, 17, 90, 18, 85, 19, 80};
    
    /**
     * Chooses which overlay pair drawBike uses. The AltOverlay pair is also advanced by drawBike
     * itself.
     */
    static boolean useAltDraw = false;
    
    /**
     * Alternates 0 and 1 each drawn frame while the bike is slow, adding a one-pixel jiggle to the
     * rider.
     */
    private static int drawToggle = 0;
    
    /**
     * Each flag is set true at the start of a substep and cleared when leftWheelPoint,
     * rightWheelPoint or centerPoint respectively touches the map or an obstacle. True therefore
     * means no contact, and airborne is the AND of all three.
     */
    private static boolean leftWheelAirborne = false;
    private static boolean rightWheelAirborne = false;
    private static boolean centerAirborne = false;
    
    /**
     * Substeps run by the last bike tick.
     */
    private static int stepCount = 0;
    
    /**
     * When set, the bike tick only refreshes bounds and skips physics. It is computed only in
     * GameCanvas.screenId 29, and is true when both wheels touched something in the last substep.
     */
    public static boolean levelDone = false;
    /**
     * Set by crash and cleared only by initBike. Most pickups, hazards and triggers ignore the
     * bike while it is set.
     */
    static boolean crashed = false;

    // per tile: base x, base y, surface normal x, surface normal y
    private static int[] tilePlanes = {0, 0, 0, 0, 0, 1280, 0, -256, 0, 2560, 0, -256, 0, 3840, 0, -256, 0, 5120, -181, -181,
            0, 0, 181, -181, 5120, 2560, -108, -232, 5120, 0, -108, -232, 0, 0, 108, -232, 0, 2560, 108, -232, 5120,
            3328, -66, -247, 5120, 1536, -66, -247, 5120, 0, -66, -247, 0, 0, 66, -247, 0, 1536, 66, -247, 0, 3328, 66,
            -247, 5120, 3840, -57, -249, 5120, 2560, -57, -249, 5120, 1280, -57, -249, 5120, 0, -57, -249, 0, 0, 57,
            -249, 0, 1280, 57, -249, 0, 2560, 57, -249, 0, 3840, 57, -249, 0, 0, 0, -256, 0, 0, -256, 0, 0, 5120, -181,
            -181, 0, 0, 181, -181, 5120, 2560, -108, -232, 5120, 0, -108, -232, 0, 0, 108, -232, 0, 2560, 108, -232,
            5120, 3328, -66, -247, 5120, 1536, -66, -247, 5120, 0, -66, -247, 0, 0, 66, -247, 0, 1536, 66, -247, 0,
            3328, 66, -247, 5120, 3840, -57, -249, 5120, 2560, -57, -249, 5120, 1280, -57, -249, 5120, 0, -57, -249, 0,
            0, 57, -249, 0, 1280, 57, -249, 0, 2560, 57, -249, 0, 3840, 57, -249, 0, 5120, -181, -181, 0, 0, 181, -181,
            5120, 2560, -108, -232, 5120, 0, -108, -232, 0, 0, 108, -232, 0, 2560, 108, -232, 5120, 3328, -66, -247,
            5120, 1536, -66, -247, 5120, 0, -66, -247, 0, 0, 66, -247, 0, 1536, 66, -247, 0, 3328, 66, -247, 5120, 3840,
            -57, -249, 5120, 2560, -57, -249, 5120, 1280, -57, -249, 5120, 0, -57, -249, 0, 0, 57, -249, 0, 1280, 57,
            -249, 0, 2560, 57, -249, 0, 3840, 57, -249, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5120, 0, -232, -108, 2560,
            0, -232, -108, 0, 0, 232, -108, 2560, 0, 232, -108, 5120, 0, -247, -66, 3328, 0, -247, -66, 1536, 0, -247,
            -66, 0, 0, 247, -66, 1536, 0, 247, -66, 3328, 0, 247, -66, 5120, 0, -232, -108, 2560, 0, -232, -108, 0, 0,
            232, -108, 2560, 0, 232, -108, 5120, 0, -247, -66, 3328, 0, -247, -66, 1536, 0, -247, -66, 0, 0, 247, -66,
            1536, 0, 247, -66, 3328, 0, 247, -66, 5120, 0, -232, -108, 2560, 0, -232, -108, 0, 0, 232, -108, 2560, 0,
            232, -108, 5120, 0, -247, -66, 3328, 0, -247, -66, 1536, 0, -247, -66, 0, 0, 247, -66, 1536, 0, 247, -66,
            3328, 0, 247, -66, 0, 0, -256, 0, 0, 1280, 0, -256, 0, 2560, 0, -256, 0, 3840, 0, -256, 0, 0, 0, -256, 0, 0,
            0, -256, 0, 0, 0, -256, 0, 0, -232, 108, 2560, 0, -232, 108, 2560, 0, -232, 108, 5120, 0, 232, 108, 2560, 0,
            232, 108, 0, 0, -247, 66, 1536, 0, -247, 66, 3328, 0, -247, 66, 5120, 0, 247, 66, 3328, 0, 247, 66, 1536, 0,
            247, 66, 0, 0, -232, 108, 2560, 0, -232, 108, 5120, 0, 232, 108, 2560, 0, 232, 108, 0, 0, -247, 66, 1536, 0,
            -247, 66, 3328, 0, -247, 66, 5120, 0, 247, 66, 3328, 0, 247, 66, 1536, 0, 247, 66, 0, 0, -232, 108, 2560, 0,
            -232, 108, 5120, 0, 232, 108, 2560, 0, 232, 108, 0, 0, -247, 66, 1536, 0, -247, 66, 3328, 0, -247, 66, 5120,
            0, 247, 66, 3328, 0, 247, 66, 1536, 0, 247, 66, 0, 0, 0, -256, 0, 0, -181, 181, 0, 5120, 181, 181, 0, 0, 0,
            -256, 0, 0, -108, 232, 0, 2560, -108, 232, 0, 5120, 108, 232, 0, 2560, 108, 232, 0, 0, -66, 247, 0, 1536,
            -66, 247, 0, 3328, -66, 247, 0, 5120, 66, 247, 0, 3328, 66, 247, 0, 1536, 66, 247, 0, 0, 0, -256, 0, 0, 0,
            -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 5120, 0, 256};
    
    /**
     * Surface normal (256 scale) of the latest contact found by collideWithMap or
     * collideWithObject. Callers read it right after a true result to push leftWheelPoint along
     * the surface with its drive.
     */
    private static int normalX;
    private static int normalY;
    
    /**
     * Ascending thresholds for a 256-scale x component. toDirection returns at the first entry
     * larger than the value, which splits the circle into 36 steps.
     */
    private static int[] headingThresholds = { -255, -247, -232, -210, -179, -146, -107, -66, -22, 22, 66, 107, 146, 179, 210, 232, 247, 255 };
    
    /**
     * Unit vector (256 scale) from leftWheelPoint to rightWheelPoint, refreshed by updateSlope. It
     * orients the rider, the probe point and the boost kick.
     */
    private static int slopeX;
    private static int slopeY;
    
    /**
     * Output of normalize. Both updateSlope and the path arrows read it.
     */
    private static int[] slopeDir = new int[2];
    
    /**
     * Obstacle contact slots filled by checkContacts and read during the bike's substeps.
     * leftWheelObstacle, then leftWheelObstacle2, take the first two obstacles whose box holds
     * leftWheelPoint. rightWheelObstacle, then rightWheelObstacle2, take the first two that hold
     * rightWheelPoint. The bike nulls all of them at the end of its tick.
     */
    private static GameObject leftWheelObstacle = null;
    private static GameObject rightWheelObstacle = null;
    private static GameObject leftWheelObstacle2 = null;
    private static GameObject rightWheelObstacle2 = null;
    
    /**
     * For each slot, the flag that obstacle passed to checkContacts. true asks collideWithObject
     * for the round shape instead of the rotated slab.
     */
    private static boolean leftWheelRound = false;
    private static boolean rightWheelRound = false;
    private static boolean leftWheelRound2 = false;
    private static boolean rightWheelRound2 = false;
    
    /**
     * Set during the substeps when the obstacle in the matching slot actually pushed a wheel, and
     * reset at the start of each bike tick. After the substeps they decide which obstacles get
     * onContact, and type 241 reads them to know it is being ridden.
     */
    private static boolean leftWheelPushed = false;
    private static boolean rightWheelPushed = false;
    private static boolean leftWheelPushed2 = false;
    private static boolean rightWheelPushed2 = false;
    
    /**
     * Obstacle whose box holds probePoint. If the probe then collides with it, the bike crashes.
     */
    private static GameObject probeObstacle = null;
    private static boolean probeRound = false;
    
    /**
     * First obstacle the body point collided with. Only clearContacts and initBike empty it, so
     * once set it counts as a body hit in every later substep, and after a crash the ghost keeps
     * colliding with it.
     */
    private static GameObject bodyObstacle = null;
    private static boolean bodyRound = false;
    
    static boolean showHud = false;
    
    /**
     * While set, a crash during play makes GameCanvas.gameplayState open screen 28. Nothing here
     * clears it.
     */
    static boolean running = true;
    
    private static int pendingIndex = 0;
    private static String[] tuningLabels = { "Gravity: ", "Moving accel: ", "Rotation force: ", "Nitro speed: ", "cofficient: ", "max speed: ", "suspension x/256: ", "weight wheel: ", "weight Head: ", "frame to max acc: " };
    /**
     * While set, the bike tick ignores all input and coasts with no drive and no lean. Trigger
     * commands 122 and 123, and lockInput and unlockInput, change it.
     */
    static boolean inputLocked = false;
    /**
     * Result of the previous bike tick: true when no tracked point touched anything, so the bike
     * was fully in the air. The next tick reads it to pick airborne rotation over ground lean, to
     * allow a bonus and to count GameCanvas.airTime.
     */
    private static boolean airborne = false;
    
    /**
     * Heading at the end of the previous tick, used to measure per-tick turning while airborne.
     */
    private static int prevHeading;
    /**
     * Airborne turning accumulated in heading steps. Each full 36-step turn reports ±360 to
     * GameCanvas.addFlip, and the value is zeroed on landing.
     */
    private static int airTurn;
    /**
     * Set once GameCanvas.airTime reaches 1000 ms in the air, and cleared on landing.
     */
    private static boolean longAirTime;
    
    /**
     * Cleared when the bike lands after more than 500 ms in the air, and by GameCanvas once a
     * level's script is loaded.
     */
    public static boolean slowMotion = false;
    
    public static final int[][] outfitRanges = { { 0, 9, 1, 126 }, { 9, 45, 1, 153 }, { 54, 18, 1, 288 }, { 72, 36, 1, 342 }, { 108, 18, 1, 450 } };
    
    /**
     * Per bike part, a (sprite offset, palette) pair read by loadBikeSprites. Row 5 is optional
     * and skipped when its offset is negative.
     */
    public static int[][] partConfig = new int[12][2];
    
    /**
     * Sheet index and palette for each bike part, computed by loadBikeSprites and read when the
     * bike sprites are built and drawn.
     */
    private static int riderSheet;
    private static int riderPalette;
    private static int tireSprite;
    private static int tirePalette;
    private static int wheelSprite;
    private static int wheelPalette;
    private static int shadowSprite;
    private static int shadowPalette;
    private static int plateSprite;
    private static int platePalette;
    private static int flagSprite;
    private static int flagPalette;
    
    /**
     * Up to five (x, y) pixel targets queued by trigger command 124. drawBike draws edge arrows
     * toward them and empties the whole queue once any of them is on screen or to the left of the
     * view.
     */
    private static int[] pathPoints = new int[10];
    private static int pathCount = 0;
    
    public static int startLineId;
    public static int checkpointId;
    
    /**
     * Single record reused by every spawnEffect call. Because init keeps the reference, all
     * effects share it.
     */
    private static int[] spawnParams = new int[7];
    
    /**
     * Set by trigger command 128 for a type 233 object. The bar is then drawn and moved as
     * separate segments that drift apart and fall.
     */
    private boolean hasSegments = false;
    /**
     * Per segment an (x, y) pixel offset pair, so at most 20 segments fit.
     */
    private int[] segmentOffsets = new int[40];
    
    private int segmentCount = 0;
    /**
     * Width of the middle frame, which is the step between segments.
     */
    private int segmentSpacing = 0;
    /**
     * View tracking armed by a type 234 trigger with params[8] 1. Each time the view has scrolled
     * trackDistance px from trackStartX, the bike is shifted back, objects tagged with group trackId
     * are enabled and reset, and trackCount is decremented until tracking stops.
     */
    private static boolean tracking = false;
    private static int trackDistance = 0;
    private static int trackStartX = 0;
    private static int trackCount = 0;
    private static int trackId = -1;
    /**
     * Ticks counted by a type 205 object since its launch sequence began.
     */
    private int animTick;
    
    /**
     * Counts down once per bike tick from 10, set when a type 205 launch starts. While it is
     * positive, endLaunch does nothing.
     */
    private static int launchTicks = 0;
    /**
     * Fixed-point position and per-tick step of the type 235 object that is moving. activeCarrier names
     * that object so only it advances the shared values.
     */
    private static int carrierX;
    private static int carrierY;
    private static int carrierVelX;
    private static int carrierVelY;
    private static GameObject activeCarrier;
    
    /**
     * Pixels per tick a type 238 object falls. It grows by params[6] every other frame.
     */
    private int fallSpeed = 0;
    private static int[] boundsBuf = new int[4];
    
    /**
     * Milliseconds since a type 239 object was touched. It is one static value shared by every
     * type 239 object.
     */
    private static int crumbleTimer = 0;
    
    /**
     * List links. layer is -1 while the object is not linked.
     */
    GameObject next;
    private GameObject prev;
    private int layer = -1;
    
    int type;
    /**
     * World position in whole pixels. For the bike it is the rounded midpoint of the two wheels.
     */
    int posX;
    int posY;
    /**
     * Sort key for layer insertion. For type 230 it also decides in drawAll whether the frame is
     * painted directly or queued to a tile layer.
     */
    private int drawOrder;
    
    /**
     * Screen position, valid only after updateScreenPosition, which drawAll calls just before
     * painting.
     */
    int screenX;
    int screenY;
    
    private int sortKey;
    /**
     * Bit set. 16 means disabled: not ticked and not drawn, but still linked. 256 removes the
     * object on the next update. 512 skips drawing for one frame. 1024 marks a transient that is
     * removed unless 2048 was set again since the last update. 8388608 is never drawn.
     */
    private int flags;
    private Display2 sprite;
    /**
     * World-pixel box (x0, y0, x1, y1) written by updateBounds or updateFallBounds. Every overlap
     * and visibility test reads it.
     */
    private int[] bounds = new int[4];
    /**
     * Scratch box for hit tests that must not overwrite bounds.
     */
    private static int[] hitBuf = new int[4];
    /**
     * Per-type state machine value. Across types 0 is idle or waiting, 1 active and 2 spent, and
     * 238 also uses 3 while falling.
     */
    private int state;
    /**
     * Object looked up by id on reset or restore: the object a type 234 trigger sets off, or the
     * destination of a type 235 carrier.
     */
    private GameObject target = null;
    /**
     * Per-type switch set by trigger commands or from params: it arms 202 timers, starts 235
     * carriers and 238 falls, and sets off 237 and 233 movement.
     */
    private boolean triggered = false;
    /**
     * Id of the type 234 trigger whose box overlapped this object on reset. dismiss disables
     * grouped objects instead of removing them, so tracking can bring them back.
     */
    private int groupId = -1;
    /**
     * Copy of checkpointId taken when the object was used up or set off. Code outside this class
     * reads it.
     */
    int checkpointMark = -1;
    /**
     * Angles use 256 steps per full turn. turnSpeed is the per-tick change for type 233 rotation,
     * or the fall speed in px per tick.
     */
    private int targetAngle = 0;
    private int angle = 0;
    private int turnSpeed = 0;
    
    /**
     * Lowest y a falling type 233 bar reaches in its first fall, equal to the start y plus
     * params[13].
     */
    private int limitY = 0;
    
    /**
     * Millisecond timer reused per type. holding is set when the bike rests on a type 233 bar in
     * mode 2 and lets its drop timer run.
     */
    private int elapsed = 0;
    private boolean holding = false;
    
    /**
     * Ticks every object once per frame. Each layer is walked with the next link saved first,
     * because a tick may unlink the current object or insert effects. Disabled objects are hidden,
     * objects flagged 256 and stale transients are removed, and while paused the remaining objects
     * only advance their animation. Some static types outside viewBounds are neither ticked nor
     * drawn, while 241, 233 and 240 still tick off screen but are hidden.
     */
    static void updateAll() {
        // With the view at (1000, 500) the box becomes x 600..1800 and y 380..860.
        viewBounds[0] = Display2.getViewX(1) - 400;
        viewBounds[1] = Display2.getViewY(1) - 120;
        viewBounds[2] = Display2.getViewX(1) + 400 + 400;
        viewBounds[3] = Display2.getViewY(1) + 120 + 240;
        
        for (int layerIdx = 0; layerIdx < 4; ++layerIdx) {
            GameObject obj = layers[layerIdx];
            
            while (obj != null) {
                final GameObject nextObj = obj.next;
                
                // Disabled objects get 512 so drawAll skips them too. They stay linked so
                // clearFlag(16) can restore them.
                if (obj.hasFlag(16)) {
                    obj.setFlag(512);
                    obj = nextObj;
                    continue;
                }
                if (obj.hasFlag(256)) {
                    obj.unlink();
                    obj = nextObj;
                    continue;
                }
                // Transients: spawnEffect sets 1024 and 2048, and a type 501 tick sets 2048 again
                // while its animation runs. Here 2048 is consumed, so the object is unlinked on
                // the first update after a tick that did not renew it. Transients keep ticking
                // while paused because this branch bypasses the paused one.
                if (obj.hasFlag(1024)) {
                    if (!obj.hasFlag(2048)) {
                        obj.unlink();
                        obj = nextObj;
                        continue;
                    }
                    obj.clearFlag(2048);
                }
                else if (GameCanvas.hasActiveScripts() && obj.type != 13) {
                    // while paused only the animations advance
                    if (obj.sprite != null) {
                        obj.sprite.update(GameCanvas.frameDelta);
                    }
                    // Types 16, 20-23 and 232 are never hidden here, so the tile layers and the
                    // bike stay drawn during a pause.
                    if (obj.type != 20 && obj.type != 21 && obj.type != 22 && obj.type != 23 && obj.type != 232 && obj.type != 16 && !isVisible(obj, viewBounds)) {
                        obj.setFlag(512);
                    }
                    obj = nextObj;
                    continue;
                }
                // These types skip their tick completely while outside viewBounds, so their
                // timers, contact registration and pickups pause off screen.
                if (obj.type == 230 || obj.type == 203 || obj.type == 207 || obj.type == 204 || obj.type == 202 || obj.type == 205 || obj.type == 235 || obj.type == 239 || obj.type == 237 || obj.type == 238 || obj.type == 201 || obj.type == 234) {
                    if (!isVisible(obj, viewBounds)) {
                        obj.setFlag(512);
                        obj = nextObj;
                        continue;
                    }
                }
                else if (obj.type == 241 || obj.type == 233 || obj.type == 240) {
                    // These keep ticking off screen, so their movement and contact handling go on,
                    // but they are not drawn this frame.
                    if (!isVisible(obj, viewBounds)) {
                        obj.setFlag(512);
                    }
                }
                // Event 2 is the per-frame tick of handleEvent.
                obj.handleEvent(2);
                obj = nextObj;
            }
        }
    }
    
    /**
     * Inclusive overlap of two (x0, y0, x1, y1) boxes. Either box collapsed to a single point
     * counts as not visible, so an object whose bounds are (100, 50, 100, 50) is rejected even
     * when that point lies inside the view.
     */
    private static boolean isVisible(final GameObject obj, final int[] view) {
        return obj.bounds != null && view != null && obj.bounds[0] <= view[2] && obj.bounds[2] >= view[0] && obj.bounds[1] <= view[3] && obj.bounds[3] >= view[1] && (obj.bounds[0] != obj.bounds[2] || obj.bounds[1] != obj.bounds[3]) && (view[0] != view[2] || view[1] != view[3]);
    }
    
    /**
     * Paints every layer in order. A set 512 skips the object once and is cleared, so a hide from
     * updateAll lasts one frame. Disabled and 8388608 objects are skipped. Most types draw their
     * sprite at the screen position. Some tile pieces across a width taken from params, and type
     * 230 below drawOrder 32 hands its frame to Display2.queueDraw.
     */
    static void drawAll() {
        for (int layerIdx = 0; layerIdx < 4; ++layerIdx) {
            GameObject obj = layers[layerIdx];
            while (obj != null) {
                final GameObject nextObj = obj.next;
                // 512 is cleared even for disabled objects, because updateAll sets it again each
                // frame for them.
                if (obj.hasFlag(512) || obj.hasFlag(8388608) || obj.hasFlag(16)) {
                    obj.clearFlag(512);
                    obj = nextObj;
                }
                else {
                    switch (obj.type) {
                        case 16: {
                            // Type 16 paints the map tiles, so anything before it in the list is
                            // painted under the tiles.
                            Display2.drawTiles(GameCanvas.graphics, 0, 0, 1);
                            break;
                        }
                        case 20: {
                            // Type 20 moves tile layer 0 to the game camera before drawing it.
                            // Type 21 draws layer 1 wherever it already is.
                            Display2.setLayerPosition(0, GameCanvas.cameraX, GameCanvas.cameraY);
                            Display2.drawLayer(0);
                            break;
                        }
                        case 21: {
                            Display2.drawLayer(1);
                            break;
                        }
                        case 205: {
                            obj.updateScreenPosition();
                            // Span params[9] px wide drawn from sprite sheet 7 rather than from
                            // this object's sprite: posts every 30 px, a start cap, repeated
                            // middle pieces and an end cap. Animations 0-3 are used in state 0 and
                            // 4-7 otherwise. With params[9] 100 and a 20 px piece: (100 - 40) / 20
                            // + 1 = 4 pieces and 4 * 20 / 30 + 1 = 3 posts, both rows centred on
                            // screenX.
                            final int animBase = (obj.state == 0) ? 0 : 4;
                            final int pieceWidth = GameCanvas.sprites[7].getFrameWidth(GameCanvas.sprites[7].getFrameId(animBase + 1, obj.animTick));
                            final int pieces = (obj.params[9] - pieceWidth * 2) / pieceWidth + 1;
                            final int posts = pieces * pieceWidth / 30 + 1;
                            int pieceX = obj.screenX - (pieces - 1) * pieceWidth / 2;
                            int postX = obj.screenX - (posts - 1) * 30 / 2;
                            for (int post = 0; post < posts; ++post) {
                                GameCanvas.sprites[7].paint(GameCanvas.graphics, animBase + 3, obj.animTick, postX, obj.screenY, 0);
                                postX += 30;
                            }
                            GameCanvas.sprites[7].paint(GameCanvas.graphics, animBase, obj.animTick, pieceX, obj.screenY, 0);
                            for (int piece = 0; piece < pieces; ++piece) {
                                GameCanvas.sprites[7].paint(GameCanvas.graphics, animBase + 1, obj.animTick, pieceX, obj.screenY, 0);
                                pieceX += pieceWidth;
                            }
                            // After the loop pieceX is one piece past the last, so the end cap
                            // sits on top of the last middle piece.
                            GameCanvas.sprites[7].paint(GameCanvas.graphics, animBase + 2, obj.animTick, pieceX - pieceWidth, obj.screenY, 0);
                            break;
                        }
                        case 207: {
                            obj.updateScreenPosition();
                            if (obj.sprite != null) {
                                // An object with params[9] 6 picks its animation at draw time: 4
                                // or 5 when GameCanvas.screenId is 31 and countdownStep is 0 or 1,
                                // else 6. setAnimation is called every frame with the same value
                                // while nothing changes.
                                if (obj.params[9] == 6) {
                                    int flagAnim = -1;
                                    if (GameCanvas.screenId == 31) {
                                        switch (GameCanvas.countdownStep) {
                                            case 0:
                                                flagAnim = 4;
                                                break;
                                            case 1:
                                                flagAnim = 5;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (flagAnim == -1) {
                                        flagAnim = 6;
                                    }
                                    obj.setAnimation(flagAnim, -1);
                                }
                                obj.sprite.setPosition(obj.screenX, obj.screenY);
                                obj.sprite.draw();
                            }
                            break;
                        }
                        case 230: {
                            if (obj.sprite == null) {
                                break;
                            }
                            // drawOrder 32 and above is painted directly. Below that the current
                            // frame is queued in world coordinates, plus the frame offset, to tile
                            // layer 0 for drawOrder under 30 and to layer 1 otherwise, so it is
                            // composited with the tiles.
                            if (obj.drawOrder >= 32) {
                                obj.updateScreenPosition();
                                obj.sprite.setPosition(obj.screenX, obj.screenY);
                                obj.sprite.draw();
                                break;
                            }
                            final int animId = obj.sprite.getAnimation();
                            final int frameNo = obj.sprite.getFrame();
                            final int frameFlags = obj.sprite.getSheet().getFrameFlags(animId, frameNo);
                            Display2.queueDraw((obj.drawOrder < 30) ? 0 : 1, obj.sprite.getSheet(), obj.sprite.getFrameId(), obj.posX + obj.sprite.getSheet().getFrameOffsetX(animId, frameNo), obj.posY + obj.sprite.getSheet().getFrameOffsetY(animId, frameNo), frameFlags);
                            break;
                        }
                        case 232: {
                            obj.updateScreenPosition();
                            obj.drawBike(0, 0, false);
                            break;
                        }
                        case 233: {
                            obj.updateScreenPosition();
                            final Graphics graphics = GameCanvas.graphics;
                            final int screenX = obj.screenX;
                            final int screenY = obj.screenY;
                            // The drawing style depends on params[11]: separated segments once
                            // command 128 has run, a rope for modes 0 and 2, a rope moved off
                            // centre for mode 1, a queued frame for mode 3 and a plain sprite
                            // otherwise.
                            final int shapeId = obj.params[8];
                            if (obj.hasSegments) {
                                int curX = screenX;
                                for (int seg = 0; seg < obj.segmentCount; ++seg) {
                                    // Each segment uses frame 1 of animation params[5] and is
                                    // placed segmentSpacing apart plus its own drift offset.
                                    obj.sprite.getSheet().paint(graphics, obj.params[5], 1, curX + obj.segmentOffsets[seg << 1], screenY + obj.segmentOffsets[(seg << 1) + 1], 0);
                                    curX += obj.segmentSpacing;
                                }
                            }
                            else if (obj.params[11] == 0) {
                                obj.drawRope(graphics, screenX, screenY);
                            }
                            else if (obj.params[11] == 1) {
                                int extraX = 0;
                                int extraY = 0;
                                final int rotCos = GameCanvas.cos(obj.angle);
                                final int rotSin = GameCanvas.sin(obj.angle);
                                // For shapes 1 and 2 the rope is moved half its length along the
                                // rotated direction. With params[9] 100 and a sine of 256: (100 *
                                // 256 >> 1) >> 8 = 50 px in x.
                                final int dirFX = obj.params[9] * rotSin;
                                final int dirFY = obj.params[9] * rotCos;
                                if (shapeId == 1 || shapeId == 2) {
                                    extraX = dirFX >> 1 >> 8;
                                    extraY = dirFY >> 1 >> 8;
                                }
                                obj.drawRope(graphics, screenX + extraX, screenY - extraY);
                            }
                            else if (obj.params[11] == 2) {
                                obj.drawRope(graphics, screenX, screenY);
                            }
                            else {
                                if (obj.sprite == null) {
                                    break;
                                }
                                if (obj.params[11] == 3) {
                                    final int animId = obj.sprite.getAnimation();
                                    final int frameNo = obj.sprite.getFrame();
                                    final int frameFlags = obj.sprite.getSheet().getFrameFlags(animId, frameNo);
                                    Display2.queueDraw(1, obj.sprite.getSheet(), obj.sprite.getFrameId(), obj.posX + obj.sprite.getSheet().getFrameOffsetX(animId, frameNo), obj.posY + obj.sprite.getSheet().getFrameOffsetY(animId, frameNo), frameFlags);
                                }
                                else {
                                    obj.updateScreenPosition();
                                    obj.sprite.setPosition(screenX, screenY);
                                    obj.sprite.draw();
                                }
                            }
                            break;
                        }
                        case 241: {
                            obj.updateScreenPosition();
                            // The frame follows GameCanvas.frameCount, so every piece shows the
                            // same frame. Middle frames repeat while x is below screenX +
                            // params[7] - capWidth, and the end cap goes at the first x past that.
                            final int frameNo = GameCanvas.frameCount % GameCanvas.sprites[48].getFrameCount(obj.params[5]);
                            final int startX = obj.screenX;
                            final int capWidth = GameCanvas.sprites[48].getFrameWidth(GameCanvas.sprites[48].getFrameId(obj.params[5], frameNo));
                            final int midWidth = GameCanvas.sprites[48].getFrameWidth(GameCanvas.sprites[48].getFrameId(obj.params[5] + 1, frameNo));
                            GameCanvas.sprites[48].paint(GameCanvas.graphics, obj.params[5], frameNo, startX, obj.screenY, 0);
                            int curX;
                            for (curX = startX + capWidth; curX < obj.screenX + obj.params[7] - capWidth; curX += midWidth) {
                                GameCanvas.sprites[48].paint(GameCanvas.graphics, obj.params[5] + 1, frameNo, curX, obj.screenY, 0);
                            }
                            GameCanvas.sprites[48].paint(GameCanvas.graphics, obj.params[5] + 2, frameNo, curX, obj.screenY, 0);
                            break;
                        }
                        default: {
                            if (obj.sprite == null) {
                                break;
                            }
                            obj.updateScreenPosition();
                            obj.sprite.setPosition(obj.screenX, obj.screenY);
                            obj.sprite.draw();
                            break;
                        }
                    }
                    obj = obj.next;
                }
            }
        }
    }
    
    /**
     * Unlinks every object from all four layers.
     */
    static void clearAll() {
        for (int layerIdx = 0; layerIdx < 4; ++layerIdx) {
            clearLayer(layerIdx);
        }
    }
    
    /**
     * Unlinking the head makes its successor the new head, so the loop ends when the list is
     * empty.
     */
    static void clearLayer(final int layerIndex) {
        while (GameObject.layers[layerIndex] != null) {
            GameObject.layers[layerIndex].unlink();
        }
    }
    
    /**
     * When prev is null the object is a head, and layer selects which head to replace, so layer
     * must stay valid while linked. Afterwards the object holds no links and has layer -1.
     */
    private void unlink() {
        if (prev != null) {
            prev.next = next;
        }
        else {
            layers[layer] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        layer = -1;
        next = (prev = null);
    }
    
    /**
     * Sends event 0 (reset) to every object in layer 1, the layer create uses, saving next first
     * in case a handler unlinks.
     */
    static void resetAll(final int layerIndex) {
        for (GameObject nextObj, obj = GameObject.layers[1]; obj != null; obj = nextObj) {
            nextObj = obj.next;
            obj.handleEvent(0);
        }
    }
    
    /**
     * Sends event 9 (restore) to every layer 1 object. Some types treat it like reset, and type
     * 207 ignores it so a passed checkpoint stays passed.
     */
    static void restoreAll(final int layerIndex) {
        for (GameObject nextObj, obj = GameObject.layers[1]; obj != null; obj = nextObj) {
            nextObj = obj.next;
            obj.handleEvent(9);
        }
    }
    
    /**
     * True when (x, y) lies inside the 400 by 240 rectangle whose top-left corner is (left, top),
     * edges included.
     */
    private static boolean isOnScreen(final int x, final int y, final int left, final int top, final int width, final int height) {
        return x >= left && x <= left + 400 && y >= top && y <= top + 240;
    }
    
    /**
     * Copies the start position from params[2] and params[3], and chooses drawOrder. For sprite
     * types it builds a Display2 on sheet params[4] with a starting animation, then computes
     * bounds. Unknown types become -1, which makes their first tick unlink them. drawOrder fixes
     * the list position in createInLayer.
     */
    public final void init(final int type, final int[] params) {
        this.type = type;
        this.params = params;
        this.posX = this.params[2];
        this.posY = this.params[3];
        switch (this.type) {
            case 13: {
                this.drawOrder = 999;
                break;
            }
            case 16: {
                this.drawOrder = 31;
                break;
            }
            case 20: {
                this.drawOrder = 10;
                break;
            }
            case 21: {
                this.drawOrder = 30;
                break;
            }
            case 201: {
                this.drawOrder = 499;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[9], -1);
                this.updateBounds();
                break;
            }
            case 202: {
                this.drawOrder = 499;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[9], -1);
                this.updateBounds();
                break;
            }
            case 203: {
                this.drawOrder = 501;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[9], -1);
                this.updateBounds();
                break;
            }
            case 204: {
                this.drawOrder = 501;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[9], -1);
                this.updateBounds();
                break;
            }
            case 205: {
                this.drawOrder = 499;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[5], -1);
                this.updateBounds();
                break;
            }
            case 207: {
                this.drawOrder = 501;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.updateBounds();
                break;
            }
            case 209: {
                this.updateBounds();
                break;
            }
            case 230: {
                // params[6] 0 gives 11, just above the drawOrder 10 type 20 layer. 1 gives 29,
                // just below the drawOrder 30 type 21 layer. 2 gives 31, level with type 16.
                // Anything else gives 501, above the bike's 500.
                if (this.params[6] == 0) {
                    this.drawOrder = 11;
                }
                else if (this.params[6] == 1) {
                    this.drawOrder = 29;
                }
                else if (this.params[6] == 2) {
                    this.drawOrder = 31;
                }
                else {
                    this.drawOrder = 501;
                }
                // Without a loaded sheet the sprite stays null. drawAll and handleEvent skip null
                // sprites for this type, and its bounds are never filled.
                if (GameCanvas.sprites[this.params[4]] == null) {
                    return;
                }
                // These sheet and animation choices, and two ids on level 18, are raised to 32 so
                // they are painted directly instead of queued. params[6] 4 then overrides with 33.
                if ((this.params[4] == 34 && (this.params[5] == 0 || this.params[5] == 1)) || (this.params[4] == 36 && this.params[5] == 1) || this.params[4] == 40 || this.params[4] == 39 || this.params[4] == 43 || (GameCanvas.currentLevel == 18 && (this.params[1] == 249 || this.params[1] == 264))) {
                    this.drawOrder = 32;
                }
                if (this.params[6] == 4) {
                    this.drawOrder = 33;
                }
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[5], -1);
                this.updateBounds();
                break;
            }
            case 232: {
                this.drawOrder = 500;
                // Builds the rig at the spawn point. The overlay sprites below use the sheets and
                // palettes set by loadBikeSprites.
                initBike(this.posX, this.posY);
                (GameObject.leftWheelOverlay = new Display2(GameCanvas.sprites[shadowSprite], 0, 0)).setPalette(shadowPalette);
                GameObject.leftWheelOverlay.setAnimation(0, -1);
                (GameObject.rightWheelOverlay = new Display2(GameCanvas.sprites[wheelSprite], 0, 0)).setPalette(wheelPalette);
                GameObject.rightWheelOverlay.setAnimation(0, -1);
                (GameObject.leftWheelAltOverlay = new Display2(GameCanvas.sprites[shadowSprite], 0, 0)).setPalette(shadowPalette);
                GameObject.leftWheelAltOverlay.setAnimation(1, -1);
                (GameObject.rightWheelAltOverlay = new Display2(GameCanvas.sprites[wheelSprite], 0, 0)).setPalette(wheelPalette);
                GameObject.rightWheelAltOverlay.setAnimation(1, -1);
                // Sheet 12 holds the animations drawBike shows next to the front wheel.
                GameObject.skidIcon = new Display2(GameCanvas.sprites[12], 0, 0);
                this.updateBounds();
                break;
            }
            case 233: {
                this.drawOrder = 499;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[5], -1);
                // params[6] 1 starts the object already set off. Start and target angles come from
                // params[10] and params[14] through GameUtil.toAngle. Shape 0 moves posX by half
                // the length params[9], and shape 1 by the full length.
                this.triggered = (this.params[6] == 1);
                this.angle = GameUtil.toAngle(this.params[10]);
                this.targetAngle = GameUtil.toAngle(this.params[14]);
                // Lowest point of the first fall of a mode 1, shape 0 bar.
                this.limitY = this.posY + this.params[13];
                if (this.params[8] == 0) {
                    this.posX += this.params[9] >> 1;
                }
                else if (this.params[8] == 1) {
                    this.posX += this.params[9];
                }
                if (this.params[11] == 3) {
                    this.drawOrder = 31;
                }
                this.updateBounds();
                break;
            }
            case 234: {
                this.drawOrder = 501;
                this.updateBounds();
                break;
            }
            case 235:
            case 241: {
                this.drawOrder = 499;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[5], -1);
                this.updateBounds();
                break;
            }
            case 236: {
                this.drawOrder = 501;
                break;
            }
            case 237:
            case 239:
            case 240: {
                this.drawOrder = 32;
                // Only a type 240 with params[14] 2 keeps drawOrder 32. Others sit above the bike.
                if (this.type == 240 && this.params[14] != 2) {
                    this.drawOrder = 501;
                }
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[5], -1);
                this.updateBounds();
                break;
            }
            case 238: {
                this.drawOrder = 501;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                this.sprite.setAnimation(this.params[5], -1);
                this.updateBounds();
                break;
            }
            case 501: {
                this.drawOrder = 501;
                this.sprite = new Display2(GameCanvas.sprites[this.params[4]], 0, 0);
                // The only type started with 1 instead of -1. Its tick watches isFinished to
                // decide when it is removed.
                this.sprite.setAnimation(this.params[5], 1);
                this.updateBounds();
                break;
            }
            default: {
                this.type = -1;
                break;
            }
        }
    }
    
    // event 0: reset, 9: restore, 2: tick, 4/5: enabled/disabled
    final void handleEvent(final int event) {
        // The sprite is advanced on every event, not only ticks, so reset and restore also step
        // animations.
        if (this.sprite != null) {
            this.sprite.update(GameCanvas.frameDelta);
        }
        switch (this.type) {
            // Set by init for unknown types: the object removes itself on its first tick.
            case -1: {
                this.unlink();
                break;
            }
            case 13: {
                // Type 13 drives the camera and is the only type still ticked while paused.
                GameCanvas.updateCamera();
                break;
            }
            // Touching it while not crashed plays sound 9, spawns an effect from its own sheet
            // with animation 3 and crashes without the body effect. state stays 0, so it keeps
            // checking, but nothing happens once crashed is set.
            case 201: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.state = 0;
                        break;
                    }
                    case 2: {
                        if (this.state != 0) {
                            break;
                        }
                        this.updateBounds();
                        if (GameCanvas.intersects(this.bounds, GameCanvas.player.bounds) && !GameObject.crashed) {
                            GameCanvas.playSound(9);
                            spawnEffect(this.posX, this.posY, this.params[4], 3);
                            crash(false);
                        }
                        break;
                    }
                }
                break;
            }
            // elapsed starts at -1 and only grows while triggered. The object goes off when the
            // bike box touches it or elapsed reaches params[10]. It then spawns an effect from
            // sheet 14, moves to state 2 and disables itself on the following tick.
            case 202: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.state = 0;
                        this.triggered = false;
                        this.elapsed = -1;
                        break;
                    }
                    case 2: {
                        switch (this.state) {
                            case 0: {
                                if (this.triggered) {
                                    this.elapsed += GameCanvas.frameDelta;
                                }
                                final boolean hit = GameCanvas.intersects(this.updateBounds(), GameCanvas.player.bounds);
                                if (!hit && this.elapsed < this.params[10]) {
                                    return;
                                }
                                GameCanvas.playSound(9);
                                this.state = 2;
                                spawnEffect(this.posX, this.posY, 14, 0);
                                if (hit) {
                                    this.checkpointMark = GameObject.checkpointId;
                                    if (!GameObject.crashed) {
                                        // Knock-back direction runs from the object to the bike
                                        // centre, with a fixed 20 px (5120) upward part. With dx 0
                                        // the distance is 5120, the unit vector is (0, -256), and
                                        // every point gets velocity (0, -1920).
                                        final int dx = GameObject.rigCenterX - (this.posX << 8);
                                        final int dist = GameCanvas.vectorLength(dx, -5120);
                                        final int velX = (dx << 8) / dist * GameObject.maxSpeed >> 8;
                                        final int velY = (-5120 << 8) / dist * GameObject.maxSpeed >> 8;
                                        GameObject.leftWheelPoint.setVelocity(velX, velY);
                                        GameObject.rightWheelPoint.setVelocity(velX, velY);
                                        GameObject.bodyPoint.setVelocity(velX, velY);
                                        // crash moves the ghost onto the body point, so the
                                        // ghost's mirrored velocity is set after it, and the ghost
                                        // flies opposite in x.
                                        crash(true);
                                        GameObject.ghostPoint.setVelocity(-velX, velY);
                                    }
                                    // The screen shakes even if the bike had already crashed.
                                    GameCanvas.startShake(10, 5, false);
                                }
                                break;
                            }
                            case 2: {
                                this.setFlag(16);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Pickup. Animation 0 adds to GameCanvas.coinsTaken and animation 3 to specialsTaken. When
            // specialsTaken reaches levelParams[19], unlockAchievement(2) runs and bit currentLevel of
            // completedLevels is set (currentLevel 4 tests 1L << 4 = 16). If that completes all 25
            // bits unlockAchievement(3) follows, otherwise save(true). It then spawns an effect with
            // the next animation and disables itself.
            case 203: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.setStateAnim(0, this.params[9], -1);
                        break;
                    }
                    case 2: {
                        if (this.state != 0) {
                            break;
                        }
                        this.updateBounds();
                        if (GameCanvas.intersects(this.bounds, GameCanvas.player.bounds) && !GameObject.crashed) {
                            this.checkpointMark = GameObject.checkpointId;
                            final int animId = this.sprite.getAnimation();
                            if (animId == 0) {
                                ++GameCanvas.coinsTaken;
                            }
                            if (animId == 3 && ++GameCanvas.specialsTaken == GameCanvas.levelParams[19]) {
                                GameCanvas.unlockAchievement(2);
                                // The bit test only lets this run the first time a level's
                                // specials are all found.
                                if ((GameCanvas.completedLevels & 1L << GameCanvas.currentLevel) == 0x0L) {
                                    GameCanvas.completedLevels |= 1L << GameCanvas.currentLevel;
                                    int i = 0;
                                    while (true) {
                                        if (i >= 25) {
                                            GameCanvas.unlockAchievement(3);
                                            break;
                                        }
                                        if ((GameCanvas.completedLevels & 1L << i) == 0x0L) {
                                            GameCanvas.save(true);
                                            break;
                                        }
                                        ++i;
                                    }
                                }
                            }
                            spawnEffect(this.posX, this.posY, this.params[4], animId + 1);
                            this.setFlag(16);
                        }
                        break;
                    }
                }
                break;
            }
            // Nitro pickup: adds 30 (capped at 166), spawns effect animation 1 from its sheet and
            // disables itself.
            case 204: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.setStateAnim(0, 0, -1);
                        this.updateBounds();
                        break;
                    }
                    case 2: {
                        if (this.state != 0) {
                            break;
                        }
                        this.updateBounds();
                        if (GameCanvas.intersects(this.bounds, GameCanvas.player.bounds) && !GameObject.crashed) {
                            this.checkpointMark = GameObject.checkpointId;
                            addNitro(30);
                            spawnEffect(this.posX, this.posY, this.params[4], 1);
                            this.setFlag(16);
                        }
                        break;
                    }
                }
                break;
            }
            // Launcher. A reset with params[6] 0 disables it, otherwise it idles in state 0. Each
            // tick it records itself as a contact, and onContact moves it to state 1, where
            // animTick counts ticks. At half the frame count of animation 7 on sheet 7 it launches
            // the rig, and at the full count, or once crashed, it returns to state 0.
            case 205: {
                switch (event) {
                    case 0:
                    case 9: {
                        if (this.params[6] == 0) {
                            this.setFlag(16);
                        }
                        this.setState(0);
                        this.updateBounds();
                        break;
                    }
                    case 2: {
                        checkContacts(this, false);
                        switch (this.state) {
                            case 0: {
                                break;
                            }
                            case 1: {
                                ++this.animTick;
                                if (this.animTick == GameCanvas.sprites[7].getFrameCount(7) >> 1) {
                                    GameCanvas.playSound(29);
                                    // params[11] is in degrees: (90 << 8) / 360 = 64 steps. With
                                    // params[12] 100 and a sine of 256 the force is 100 * 256 * 3
                                    // = 76800, giving a velocity of 76800 * 14 / 1000 = 1075.
                                    final int rotCos = GameCanvas.cos((this.params[11] << 8) / 360);
                                    final int rotSin = GameCanvas.sin((this.params[11] << 8) / 360);
                                    final int forceX = this.params[12] * rotSin * 3;
                                    final int forceY = this.params[12] * rotCos * 3;
                                    final int velX = forceX * 14 / 1000;
                                    final int velY = forceY * 14 / 1000;
                                    GameObject.bodyPoint.setVelocity(velX, velY);
                                    GameObject.leftWheelPoint.setVelocity(velX, velY);
                                    GameObject.rightWheelPoint.setVelocity(velX, velY);
                                    // Dropping the launcher from the contact slots keeps this
                                    // frame's substeps from pushing the launched bike back onto
                                    // it.
                                    clearContacts(this);
                                }
                                // Ticks before the end of the sequence return here unless the bike
                                // has crashed, which ends the sequence early.
                                if (this.animTick != GameCanvas.sprites[7].getFrameCount(7) && !GameObject.crashed) {
                                    return;
                                }
                                this.setState(0);
                                this.animTick = 0;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Checkpoint. Reset shows animation params[9], and restore leaves it untouched so a
            // passed checkpoint stays passed. On touch it sets GameCanvas.timerRunning when its id
            // equals startLineId, otherwise shows text 2097 with sound 8. It records its id in
            // checkpointId and calls saveSnapshot.
            case 207: {
                switch (event) {
                    case 0: {
                        this.setStateAnim(0, this.params[9], -1);
                        break;
                    }
                    case 9: {
                        break;
                    }
                    case 2: {
                        switch (this.state) {
                            case 0: {
                                if (GameCanvas.intersects(this.updateBounds(), GameCanvas.player.bounds) && !GameObject.crashed) {
                                    if (GameObject.startLineId == this.params[1]) {
                                        GameCanvas.timerRunning = true;
                                    }
                                    else {
                                        GameCanvas.showNotification(GameCanvas.getString(2097));
                                        GameCanvas.playSound(8);
                                    }
                                    // params[9] 6 jumps straight to state 2. Others play animation
                                    // 1 once, and state 1 then holds animation 2 when that
                                    // finishes.
                                    if (this.params[9] != 6) {
                                        this.setStateAnim(1, 1, 1);
                                    }
                                    else {
                                        this.state = 2;
                                    }
                                    GameObject.checkpointId = this.params[1];
                                    GameCanvas.saveSnapshot();
                                }
                                break;
                            }
                            case 1: {
                                if (this.sprite.isFinished()) {
                                    this.setStateAnim(2, 2, -1);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Finish zone. On overlap, when not crashed and not in GameCanvas.screenId 41 (the state
            // command 130 switches to), it clears bonus and boost state, calls finishStage and
            // dismisses itself.
            case 209: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.setState(0);
                        break;
                    }
                    case 2: {
                        switch (this.state) {
                            case 0: {
                                this.updateBounds();
                                if (overlaps(this.bounds, GameCanvas.player.bounds) && !isCrashed() && GameCanvas.screenId != 41) {
                                    GameObject.bonusTicks = 0;
                                    GameObject.bonusIndex = -1;
                                    GameObject.boostTimer = 0;
                                    GameCanvas.finishStage();
                                    this.dismiss();
                                    this.setState(2);
                                }
                                break;
                            }
                            case 1: {
                                this.setState(2);
                                break;
                            }
                            case 2: {
                                GameCanvas.finishStage();
                                this.dismiss();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 232: {
                // Bounds are refreshed first because other objects test against player.bounds
                // during their ticks.
                this.updateBounds();
                if (GameObject.levelDone) {
                    return;
                }
                // Free movement: one direction per frame, 40 px, checked in the order left, right,
                // down, up. Wheel velocities are zeroed and no physics runs.
                if (GameCanvas.freeMovement) {
                    int moveX = 0;
                    int moveY = 0;
                    if (GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10)) {
                        moveX -= 40;
                    }
                    else if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12)) {
                        moveX += 40;
                    }
                    else if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(14)) {
                        moveY += 40;
                    }
                    else if (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8)) {
                        moveY -= 40;
                    }
                    stopWheels();
                    if (moveY != 0 || moveX != 0) {
                        this.setPosition(this.posX + moveX, this.posY + moveY);
                    }
                    GameCanvas.setCameraTarget(this.posX, this.posY);
                    break;
                }
                // Only the tick event runs physics. Reset and restore just refresh bounds above.
                if (event != 2) {
                    break;
                }
                if (GameObject.tracking) {
                    final int viewX = Display2.getViewX(1);
                    // The bike is shifted left by the distance scrolled. Wheel velocity is saved
                    // before the move and written back to all three points after it, so motion
                    // carries on through the jump.
                    if (GameCanvas.abs(viewX - GameObject.trackStartX) >= GameObject.trackDistance) {
                        final int velX = GameObject.leftWheelPoint.getVelocityX();
                        final int velY = GameObject.leftWheelPoint.getVelocityY();
                        this.setPosition(this.posX - (viewX - GameObject.trackStartX), this.posY);
                        setVelocityX(velX);
                        setVelocityY(velY);
                        GameCanvas.cameraObject.handleEvent(2);
                        for (GameObject nextObj, obj = GameObject.layers[1]; obj != null; obj = nextObj) {
                            nextObj = obj.next;
                            // Objects tagged with this trigger's id are enabled and reset, so the
                            // same stretch can play again.
                            if (obj.groupId == GameObject.trackId) {
                                obj.clearFlag(16);
                                obj.handleEvent(0);
                            }
                        }
                        if (--GameObject.trackCount <= 0) {
                            GameObject.tracking = false;
                        }
                    }
                }
                if (GameObject.launchTicks > 0) {
                    --GameObject.launchTicks;
                }
                GameObject.skidIcon.update(GameCanvas.frameDelta);
                boolean boosted = false;
                // Input is read only in GameCanvas.screenId 27 and while inputLocked is clear.
                if (!GameObject.inputLocked && GameCanvas.screenId == 27) {
                    if (GameObject.bonusIndex == -1 && GameObject.airborne) {
                        // A bonus can start only when the previous tick was airborne, key 6 or
                        // touch 35 is pressed, and airTime is at least 200 ms. The
                        // slot comes from randomRange(0, 8), and its animation starts only when
                        // bonusTicks is 0.
                        GameObject.bonusIndex = (((GameCanvas.isKeyPressed(6) || GameCanvas.isClicked(35)) && GameCanvas.airTime >= 200L) ? GameCanvas.randomRange(0, bonusTable.length / 2) : -1);
                        if (GameObject.bonusIndex != -1 && GameObject.bonusTicks == 0) {
                            GameObject.riderSprite.setAnimation(bonusTable[GameObject.bonusIndex << 1], 1);
                        }
                    }
                    // Negative torque leans one way and drives leanFrame toward 0. Positive
                    // torque leans the other way and drives it toward 10. With neither, torque is
                    // 0 and leanFrame drifts back to 5.
                    final int limit = GameObject.leanTorque;
                    if (GameCanvas.isClicked(GameObject.leanTouchMap[GameCanvas.controlScheme][0]) || GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][4]) || GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][5])) {
                        GameObject.chassisSpring.torque = -limit;
                        if (GameObject.leanFrame > 0) {
                            --GameObject.leanFrame;
                        }
                    }
                    else if (GameCanvas.isClicked(GameObject.leanTouchMap[GameCanvas.controlScheme][1]) || GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][6]) || GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][7])) {
                        GameObject.chassisSpring.torque = limit;
                        if (GameObject.leanFrame < 10) {
                            ++GameObject.leanFrame;
                        }
                    }
                    else {
                        GameObject.chassisSpring.torque = 0;
                        if (GameObject.leanFrame < 5) {
                            ++GameObject.leanFrame;
                        }
                        if (GameObject.leanFrame > 5) {
                            --GameObject.leanFrame;
                        }
                    }
                    // Grip is 10 by default and 0 while accelerating or boosting.
                    GameObject.leftWheelPoint.grip = 10;
                    GameObject.rightWheelPoint.grip = 10;
                    if (GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][0]) || GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][1]) || GameCanvas.isClicked(32)) {
                        GameObject.leftWheelPoint.grip = 0;
                        GameObject.rightWheelPoint.grip = 0;
                        // The check runs before the add, so drive can pass maxDrive by less than
                        // one step. Going forward from a negative drive adds 3 * 245248 = 735744
                        // per frame, from zero or above 490496, so reversing direction sheds speed
                        // faster.
                        if (GameObject.leftWheelPoint.drive < GameObject.maxDrive) {
                            GameObject.leftWheelPoint.drive += ((GameObject.leftWheelPoint.drive < 0) ? (3 * (GameObject.maxDrive / GameObject.driveSteps)) : (2 * (GameObject.maxDrive / GameObject.driveSteps)));
                        }
                    }
                    else if (GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][2]) || GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][3]) || GameCanvas.isClicked(33)) {
                        // Braking mirrors accelerating toward -maxDrive, with the larger step
                        // while drive is still positive.
                        if (GameObject.leftWheelPoint.drive > -GameObject.maxDrive) {
                            GameObject.leftWheelPoint.drive -= ((GameObject.leftWheelPoint.drive > 0) ? (3 * (GameObject.maxDrive / GameObject.driveSteps)) : (2 * (GameObject.maxDrive / GameObject.driveSteps)));
                        }
                    }
                    else {
                        // Releasing both inputs removes drive at once. There is no gradual
                        // coast-down.
                        GameObject.leftWheelPoint.drive = 0;
                    }
                    boosted = false;
                    if (GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][0]) || GameCanvas.isKeyHeld(GameObject.wheelKeyMap[GameCanvas.controlScheme][1]) || GameCanvas.isClicked(32)) {
                        // Engine sound at most once per second: sound 18 plus GameUtil.randomRange(0,
                        // 3).
                        if (System.currentTimeMillis() - GameCanvas.lastEngineSound > 1000L) {
                            GameCanvas.lastEngineSound = System.currentTimeMillis();
                            GameCanvas.playSound(18 + GameUtil.randomRange(0, 3));
                        }
                    }
                    else if ((GameCanvas.isKeyPressed(GameObject.wheelKeyMap[GameCanvas.controlScheme][2]) || GameCanvas.isKeyPressed(GameObject.wheelKeyMap[GameCanvas.controlScheme][3]) || GameCanvas.isClicked(33)) && GameCanvas.touchReleased) {
                        // Plays once and then waits for GameCanvas.touchReleased to be set again outside
                        // this class.
                        GameCanvas.playSound(14);
                        GameCanvas.touchReleased = false;
                    }
                    // The touch boost requires 30 nitro. Keys 5 and 11 do not check, and nitro is
                    // floored at 0 instead. The kick itself is applied after the substeps through
                    // the boosted flag.
                    if ((GameCanvas.isClicked(34) && GameObject.nitro >= 30) || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
                        GameObject.boostTimer = 2000;
                        GameObject.nitro -= 30;
                        if (GameObject.nitro < 0) {
                            GameObject.nitro = 0;
                        }
                        boosted = true;
                        GameCanvas.playSound(13);
                    }
                }
                else {
                    // Locked or outside state 27: no torque, no drive, and the lean indicator
                    // drifts back to 5.
                    GameObject.chassisSpring.torque = 0;
                    GameObject.leftWheelPoint.drive = 0;
                    if (GameObject.leanFrame < 5) {
                        ++GameObject.leanFrame;
                    }
                    if (GameObject.leanFrame > 5) {
                        --GameObject.leanFrame;
                    }
                }
                if (GameObject.boostTimer > 0) {
                    GameObject.leftWheelPoint.grip = 0;
                    GameObject.rightWheelPoint.grip = 0;
                    // The boostSprite animation and the countdown both use frameDelta in ms, so a boost
                    // lasts 2000 ms.
                    GameObject.boostSprite.update(GameCanvas.frameDelta);
                    GameObject.boostTimer -= GameCanvas.frameDelta;
                    if (GameObject.boostTimer < 0) {
                        GameObject.boostTimer = 0;
                    }
                }
                if (GameObject.bonusIndex != -1) {
                    ++GameObject.bonusTicks;
                    // The bonus pays out when its one-shot animation finishes: collectItem with the
                    // slot's value, 15 nitro and a return to resting animation 20. Touching
                    // anything before that, which clears airborne, crashes the bike.
                    if (GameObject.riderSprite.isFinished()) {
                        GameCanvas.collectItem(GameObject.bonusIndex, bonusTable[(GameObject.bonusIndex << 1) + 1]);
                        GameObject.bonusIndex = -1;
                        GameObject.bonusTicks = 0;
                        addNitro(15);
                        GameObject.riderSprite.setAnimation(20, -1);
                        GameCanvas.playSound(30);
                    }
                    if (!GameObject.airborne) {
                        crash(false);
                        GameObject.bonusIndex = -1;
                        GameObject.bonusTicks = 0;
                    }
                }
                // Per-tick contact results. The substeps below set them and the code after the
                // loop reads them.
                GameObject.leftWheelPushed = false;
                GameObject.rightWheelPushed = false;
                GameObject.leftWheelPushed2 = false;
                GameObject.rightWheelPushed2 = false;
                GameObject.leftWheelAirborne = false;
                GameObject.rightWheelAirborne = false;
                GameObject.centerAirborne = false;
                // Physics runs in substeps of 3 units of (frameDelta * 2) / 11. At 50 ms that is
                // 100 / 11 = 9, giving substeps at 9, 6 and 3, so three. At 33 ms it gives 6, so
                // two. Below 6 ms it gives 0, so no physics that frame.
                int timeStep = (GameCanvas.frameDelta << 1) / 11;
                GameObject.stepCount = 0;
                // Each substep runs in this order: gravity, lean, integration, wheel contacts with
                // drive, body contacts, ghost contacts, centre contacts, chassis spring, probe and
                // crash check, body springs, then the rider clamp.
                for (; timeStep > 0; timeStep -= 3) {
                    ++GameObject.stepCount;
                    GameObject.leftWheelPoint.accelerate(0, GameObject.gravity);
                    GameObject.rightWheelPoint.accelerate(0, GameObject.gravity);
                    GameObject.bodyPoint.accelerate(0, GameObject.gravity);
                    if (GameObject.crashed) {
                        GameObject.ghostPoint.accelerate(0, GameObject.gravity);
                    }
                    if (GameObject.airborne) {
                        // airborne: steering rotates the whole bike around its center
                        final int torque = GameObject.chassisSpring.torque;
                        // airborne comes from the previous tick. Each point is pushed
                        // perpendicular to its offset from the weighted centre, scaled by torque /
                        // 256.
                        final int pivotX = GameObject.rigCenterX;
                        final int pivotY = GameObject.rigCenterY;
                        final PhysicsPoint first = GameObject.chassisSpring.first;
                        first.applyForce(-(first.y - pivotY) * torque >> 8, (first.x - pivotX) * torque >> 8);
                        final PhysicsPoint second = GameObject.chassisSpring.second;
                        second.applyForce(-(second.y - pivotY) * torque >> 8, (second.x - pivotX) * torque >> 8);
                        final PhysicsPoint body = GameObject.bodyPoint;
                        body.applyForce(-(body.y - pivotY) * torque >> 8, (body.x - pivotX) * torque >> 8);
                    }
                    else {
                        // On the ground the wheels get equal and opposite forces perpendicular to
                        // the chassis, so lean tilts the bike about its middle.
                        final int perpX = -(GameObject.chassisSpring.second.y - GameObject.chassisSpring.first.y);
                        final int perpY = GameObject.chassisSpring.second.x - GameObject.chassisSpring.first.x;
                        final int forceX = perpX * GameObject.chassisSpring.torque >> 8;
                        final int forceY = perpY * GameObject.chassisSpring.torque >> 8;
                        GameObject.chassisSpring.first.applyForce(-forceX, -forceY);
                        GameObject.chassisSpring.second.applyForce(forceX, forceY);
                    }
                    // The 3 passed here matches the 3 units each substep consumes from timeStep.
                    GameObject.leftWheelPoint.integrate(3);
                    GameObject.rightWheelPoint.integrate(3);
                    GameObject.bodyPoint.integrate(3);
                    if (GameObject.crashed) {
                        GameObject.ghostPoint.integrate(3);
                    }
                    // The map test runs first and writes normalX/normalY. Drive is then applied
                    // along the tangent (-normalY, normalX). On a floor with normal (0, -256) and
                    // drive 490496 the force is (256 * 490496 >> 8, 0) = (490496, 0).
                    GameObject.leftWheelAirborne = true;
                    if (collideWithMap(GameObject.leftWheelPoint)) {
                        GameObject.leftWheelPoint.applyForce(-(GameObject.normalY * GameObject.leftWheelPoint.drive >> 8), GameObject.normalX * GameObject.leftWheelPoint.drive >> 8);
                        GameObject.leftWheelAirborne = false;
                        endLaunch(false);
                    }
                    // Only one of the two obstacle slots for this wheel is acted on per substep,
                    // and the first slot is tried before the second.
                    if (collideWithObject(GameObject.leftWheelPoint, GameObject.leftWheelObstacle, GameObject.leftWheelRound)) {
                        GameObject.leftWheelPoint.applyForce(-(GameObject.normalY * GameObject.leftWheelPoint.drive >> 8), GameObject.normalX * GameObject.leftWheelPoint.drive >> 8);
                        GameObject.leftWheelPushed = true;
                        GameObject.leftWheelAirborne = false;
                    }
                    else if (collideWithObject(GameObject.leftWheelPoint, GameObject.leftWheelObstacle2, GameObject.leftWheelRound2)) {
                        GameObject.leftWheelPoint.applyForce(-(GameObject.normalY * GameObject.leftWheelPoint.drive >> 8), GameObject.normalX * GameObject.leftWheelPoint.drive >> 8);
                        GameObject.leftWheelPushed2 = true;
                        GameObject.leftWheelAirborne = false;
                    }
                    GameObject.rightWheelAirborne = true;
                    // The rightWheelPoint wheel collides the same way but never receives drive.
                    if (collideWithMap(GameObject.rightWheelPoint)) {
                        GameObject.rightWheelAirborne = false;
                        endLaunch(false);
                    }
                    if (collideWithObject(GameObject.rightWheelPoint, GameObject.rightWheelObstacle, GameObject.rightWheelRound)) {
                        GameObject.rightWheelPushed = true;
                        GameObject.rightWheelAirborne = false;
                    }
                    else if (collideWithObject(GameObject.rightWheelPoint, GameObject.rightWheelObstacle2, GameObject.rightWheelRound2)) {
                        GameObject.rightWheelPushed2 = true;
                        GameObject.rightWheelAirborne = false;
                    }
                    boolean bodyHit = false;
                    boolean checkBody = true;
                    // After a crash, a body above both wheels skips obstacle tests, so the fallen
                    // rig does not catch on obstacles through its body.
                    if (GameObject.crashed && GameObject.bodyPoint.y < GameObject.leftWheelPoint.y && GameObject.bodyPoint.y < GameObject.rightWheelPoint.y) {
                        checkBody = false;
                    }
                    // A map hit of the body point is a body hit and crashes the bike further down
                    // in this substep.
                    if (collideWithMap(GameObject.bodyPoint)) {
                        bodyHit = true;
                        endLaunch(false);
                    }
                    else if (checkBody) {
                        // Slots are tried in order: both leftWheel slots, both rightWheel slots,
                        // then probe. Only the first hit is recorded, and only while no
                        // bodyObstacle exists.
                        if (collideWithObject(GameObject.bodyPoint, GameObject.leftWheelObstacle, GameObject.leftWheelRound)) {
                            if (GameObject.bodyObstacle == null) {
                                GameObject.bodyObstacle = GameObject.leftWheelObstacle;
                                GameObject.bodyRound = GameObject.leftWheelRound;
                            }
                        }
                        else if (collideWithObject(GameObject.bodyPoint, GameObject.leftWheelObstacle2, GameObject.leftWheelRound2)) {
                            if (GameObject.bodyObstacle == null) {
                                GameObject.bodyObstacle = GameObject.leftWheelObstacle2;
                                GameObject.bodyRound = GameObject.leftWheelRound2;
                            }
                        }
                        else if (collideWithObject(GameObject.bodyPoint, GameObject.rightWheelObstacle, GameObject.rightWheelRound)) {
                            if (GameObject.bodyObstacle == null) {
                                GameObject.bodyObstacle = GameObject.rightWheelObstacle;
                                GameObject.bodyRound = GameObject.rightWheelRound;
                            }
                        }
                        else if (collideWithObject(GameObject.bodyPoint, GameObject.rightWheelObstacle2, GameObject.rightWheelRound2)) {
                            if (GameObject.bodyObstacle == null) {
                                GameObject.bodyObstacle = GameObject.rightWheelObstacle2;
                                GameObject.bodyRound = GameObject.rightWheelRound2;
                            }
                        }
                        else if (collideWithObject(GameObject.bodyPoint, GameObject.probeObstacle, GameObject.probeRound) && GameObject.bodyObstacle == null) {
                            GameObject.bodyObstacle = GameObject.probeObstacle;
                            GameObject.bodyRound = GameObject.probeRound;
                        }
                        // bodyObstacle persists across ticks, so this fires on every later
                        // substep too, even without a new hit.
                        if (GameObject.bodyObstacle != null) {
                            bodyHit = true;
                            endLaunch(false);
                        }
                    }
                    if (GameObject.crashed) {
                        // After a crash the ghost collides with the map and with every current
                        // obstacle slot, but it never decides a crash.
                        collideWithMap(GameObject.ghostPoint);
                        collideWithObject(GameObject.ghostPoint, GameObject.bodyObstacle, GameObject.bodyRound);
                        collideWithObject(GameObject.ghostPoint, GameObject.leftWheelObstacle, GameObject.leftWheelRound);
                        collideWithObject(GameObject.ghostPoint, GameObject.leftWheelObstacle2, GameObject.leftWheelRound2);
                        collideWithObject(GameObject.ghostPoint, GameObject.rightWheelObstacle, GameObject.rightWheelRound);
                        collideWithObject(GameObject.ghostPoint, GameObject.rightWheelObstacle2, GameObject.rightWheelRound2);
                    }
                    // The weighted centre probe catches terrain passing between the wheels. A hit
                    // pushes both wheels, and when leftWheelPoint itself had no contact its drive
                    // is applied using the centre's normal.
                    updateCenter();
                    GameObject.centerPoint.setPosition(GameObject.rigCenterX, GameObject.rigCenterY);
                    GameObject.centerAirborne = true;
                    if (collideWithMap(GameObject.centerPoint)) {
                        GameObject.centerAirborne = false;
                        if (GameObject.leftWheelAirborne) {
                            GameObject.leftWheelPoint.applyForce(-(GameObject.normalY * GameObject.leftWheelPoint.drive >> 8), GameObject.normalX * GameObject.leftWheelPoint.drive >> 8);
                        }
                    }
                    // The centre is tested only against the obstacle a wheel actually hit this
                    // substep.
                    if (GameObject.leftWheelPushed) {
                        if (collideWithObject(GameObject.centerPoint, GameObject.leftWheelObstacle, GameObject.leftWheelRound)) {
                            GameObject.centerAirborne = false;
                        }
                    }
                    else if (GameObject.leftWheelPushed2) {
                        if (collideWithObject(GameObject.centerPoint, GameObject.leftWheelObstacle2, GameObject.leftWheelRound2)) {
                            GameObject.centerAirborne = false;
                        }
                    }
                    else if (GameObject.rightWheelPushed) {
                        if (collideWithObject(GameObject.centerPoint, GameObject.rightWheelObstacle, GameObject.rightWheelRound)) {
                            GameObject.centerAirborne = false;
                            if (GameObject.leftWheelAirborne) {
                                GameObject.leftWheelPoint.applyForce(-(GameObject.normalY * GameObject.leftWheelPoint.drive >> 8), GameObject.normalX * GameObject.leftWheelPoint.drive >> 8);
                            }
                        }
                    }
                    else if (GameObject.rightWheelPushed2 && collideWithObject(GameObject.centerPoint, GameObject.rightWheelObstacle2, GameObject.rightWheelRound2)) {
                        GameObject.centerAirborne = false;
                        if (GameObject.leftWheelAirborne) {
                            GameObject.leftWheelPoint.applyForce(-(GameObject.normalY * GameObject.leftWheelPoint.drive >> 8), GameObject.normalX * GameObject.leftWheelPoint.drive >> 8);
                        }
                    }
                    // The chassis spring is solved after all collisions, and the slope is read
                    // after it, so the probe below uses the corrected orientation.
                    GameObject.chassisSpring.solve();
                    updateSlope();
                    // The probe sits 20 px from the body on the side opposite the wheels'
                    // perpendicular: with a level slope (256, 0) it is placed 20 px above the
                    // body. Touching the map or the roof obstacle counts as a body hit.
                    final int probeOffX = -GameObject.slopeY * 20;
                    final int probeOffY = GameObject.slopeX * 20;
                    GameObject.probePoint.setPosition(GameObject.bodyPoint.x - probeOffX, GameObject.bodyPoint.y - probeOffY);
                    if (collideWithMap(GameObject.probePoint) || collideWithObject(GameObject.probePoint, GameObject.probeObstacle, GameObject.probeRound)) {
                        bodyHit = true;
                    }
                    if (bodyHit) {
                        // crash(true) also spawns the body effect on the first crash.
                        crash(true);
                    }
                    GameObject.frontSpring.solve();
                    GameObject.rearSpring.solve();
                    // keep the rider at least 10 px above the wheel axis
                    int riderDist;
                    // The distance is the part of (body - leftWheelPoint) along the perpendicular
                    // (-slopeY, slopeX) in fixed point, and -2560 is 10 px. When the body is not
                    // far enough to the negative side it is moved, and its previous position is
                    // set equal to the new one so the correction adds no velocity.
                    if ((riderDist = (-GameObject.slopeY * (GameObject.bodyPoint.x - GameObject.leftWheelPoint.x) >> 8) + (GameObject.slopeX * (GameObject.bodyPoint.y - GameObject.leftWheelPoint.y) >> 8)) >= -2560) {
                        final int pullX = (riderDist - -2560) * -GameObject.slopeY >> 8;
                        final int pullY = (riderDist - -2560) * GameObject.slopeX >> 8;
                        GameObject.bodyPoint.x -= pullX;
                        GameObject.bodyPoint.y -= pullY;
                        GameObject.bodyPoint.prevX = GameObject.bodyPoint.x;
                        GameObject.bodyPoint.prevY = GameObject.bodyPoint.y;
                    }
                }
                // All three contact flags still true means nothing was touched in the last
                // substep, so the bike counts as airborne for the next tick.
                GameObject.airborne = (GameObject.leftWheelAirborne && GameObject.rightWheelAirborne && GameObject.centerAirborne);
                GameObject.heading = toDirection(GameObject.slopeX, GameObject.slopeY);
                // Rounded midpoint of the two wheels in pixels: adding 127 before the shifts
                // rounds the average.
                this.posX = GameObject.leftWheelPoint.x + GameObject.rightWheelPoint.x + 127 >> 1 >> 8;
                this.posY = GameObject.leftWheelPoint.y + GameObject.rightWheelPoint.y + 127 >> 1 >> 8;
                // Only the previous positions are shifted, so the gap between current and previous
                // positions of the wheels and body grows by 5 px along the slope.
                if (boosted) {
                    final int kickX = GameObject.boostKick * GameObject.slopeX >> 8;
                    final int kickY = GameObject.boostKick * GameObject.slopeY >> 8;
                    GameObject.leftWheelPoint.prevX -= kickX;
                    GameObject.leftWheelPoint.prevY -= kickY;
                    GameObject.rightWheelPoint.prevX -= kickX;
                    GameObject.rightWheelPoint.prevY -= kickY;
                    GameObject.bodyPoint.prevX -= kickX;
                    GameObject.bodyPoint.prevY -= kickY;
                }
                // At most one obstacle per wheel gets onContact each tick: the first or second slot of
                // each wheel.
                if (GameObject.leftWheelPushed) {
                    this.onContact(GameObject.leftWheelObstacle);
                }
                else if (GameObject.leftWheelPushed2) {
                    this.onContact(GameObject.leftWheelObstacle2);
                }
                if (GameObject.rightWheelPushed) {
                    this.onContact(GameObject.rightWheelObstacle);
                }
                else if (GameObject.rightWheelPushed2) {
                    this.onContact(GameObject.rightWheelObstacle2);
                }
                if (GameObject.airborne) {
                    // Wraps the heading change into -17..17 steps. Going from 35 to 1 gives -34,
                    // which becomes +2.
                    int turn = GameObject.heading - GameObject.prevHeading;
                    if (turn >= 18) {
                        turn -= 36;
                    }
                    else if (turn <= -18) {
                        turn += 36;
                    }
                    GameObject.airTurn += turn;
                    if (GameObject.airTurn >= 36) {
                        GameObject.airTurn -= 36;
                        GameCanvas.addFlip(360);
                    }
                    else if (GameObject.airTurn <= -36) {
                        GameObject.airTurn += 36;
                        GameCanvas.addFlip(-360);
                    }
                    // airTime counts ms spent airborne. The bonus start and landing rewards read
                    // it.
                    GameCanvas.airTime += GameCanvas.frameDelta;
                    if (GameCanvas.airTime >= 1000L && !GameObject.longAirTime) {
                        GameObject.longAirTime = true;
                    }
                }
                else {
                    // Landing after more than 1000 ms awards the air time, after more than 500 ms
                    // clears slowMotion, and after more than 1750 ms plays sound 27.
                    GameObject.airTurn = 0;
                    if (GameCanvas.airTime > 500L) {
                        if (GameCanvas.airTime > 1000L) {
                            GameCanvas.addTimeBonus(GameCanvas.airTime);
                        }
                        if (GameObject.slowMotion) {
                            GameObject.slowMotion = false;
                        }
                    }
                    if (GameCanvas.airTime > 1750L) {
                        GameCanvas.playSound(27);
                    }
                    GameCanvas.airTime = 0L;
                    GameObject.longAirTime = false;
                }
                GameObject.prevHeading = GameObject.heading;
                final int velX = GameObject.leftWheelPoint.getVelocityX();
                final int velY = GameObject.leftWheelPoint.getVelocityY();
                final int wheelAnim = GameObject.leftWheelOverlay.getAnimation();
                checkSpeed: {
                    int speedAnim;
                    // Both velocity components of leftWheelPoint under 256 skip the block, so the
                    // wheel overlays stop animating. Under 768 selects animation 0 and anything
                    // faster animation 1. Only the main overlay pair is switched here.
                    if (GameCanvas.abs(velX) < 768 && GameCanvas.abs(velY) < 768) {
                        if (GameCanvas.abs(velX) < 256 && GameCanvas.abs(velY) < 256) {
                            break checkSpeed;
                        }
                        speedAnim = 0;
                    }
                    else {
                        speedAnim = 1;
                    }
                    if (speedAnim != wheelAnim) {
                        GameObject.leftWheelOverlay.setAnimation(speedAnim, -1);
                        GameObject.rightWheelOverlay.setAnimation(speedAnim, -1);
                    }
                    GameObject.leftWheelOverlay.update(GameCanvas.frameDelta);
                    GameObject.rightWheelOverlay.update(GameCanvas.frameDelta);
                }
                GameObject.riderSprite.update(GameCanvas.frameDelta);
                // After a crash, every time a rider animation finishes the next one in the sheet
                // starts.
                if (GameObject.crashed && GameObject.riderSprite.isFinished()) {
                    GameObject.riderSprite.setAnimation(GameObject.riderSprite.getAnimation() + 1, -1);
                }
                // Slots are emptied so obstacles must record themselves again before the next bike
                // tick. probeObstacle is emptied too, while bodyObstacle is kept.
                GameObject.leftWheelObstacle = null;
                GameObject.rightWheelObstacle = null;
                GameObject.leftWheelObstacle2 = null;
                GameObject.rightWheelObstacle2 = null;
                GameObject.probeObstacle = null;
                if (GameCanvas.screenId == 29) {
                    // Computed only in GameCanvas.screenId 29. Once true it freezes the bike at the
                    // top of this case.
                    GameObject.levelDone = (!GameObject.leftWheelAirborne && !GameObject.rightWheelAirborne);
                }
                break;
            }
            // Bar obstacle with modes chosen by params[11]: 0 tips as the bike rolls over it, 1
            // moves once set off (shape 0 falls, shapes 1 and 2 rotate toward targetAngle), 2
            // drops after being ridden, 3 is a round obstacle. Command 128 can instead break it
            // into falling segments.
            case 233: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.hasSegments = false;
                        this.triggered = false;
                        this.holding = false;
                        this.elapsed = 0;
                        this.turnSpeed = 0;
                        // Modes 1 and 2 start with turnSpeed from params[12]. The falls later
                        // raise it by 1 per tick up to 40.
                        if (this.params[11] == 1 || this.params[11] == 2) {
                            this.turnSpeed = this.params[12];
                        }
                        this.setState(0);
                        break;
                    }
                    case 2: {
                        this.updateBounds();
                        switch (this.state) {
                            case 0: {
                                if (this.hasSegments) {
                                    for (int i = 0; i < this.segmentCount; ++i) {
                                        // Segments past the middle drift right, the others left,
                                        // by 1 to 3 px a tick, and all fall 5 to 9 px a tick.
                                        if (i > this.segmentCount / 2) {
                                            this.segmentOffsets[i << 1] += GameUtil.randomRange(1, 3);
                                        }
                                        else {
                                            this.segmentOffsets[i << 1] -= GameUtil.randomRange(1, 3);
                                        }
                                        this.segmentOffsets[(i << 1) + 1] += GameUtil.randomRange(5, 9);
                                        // 360 is the 240 px screen plus the 120 px culling margin.
                                        // Once any segment passes it, the offsets are cleared and
                                        // the bar leaves the contact slots, goes to state 2, and
                                        // is disabled and hidden.
                                        if (this.segmentOffsets[(i << 1) + 1] + this.screenY > 360) {
                                            for (int j = 0; j < this.segmentOffsets.length; ++j) {
                                                this.segmentOffsets[j] = 0;
                                            }
                                            clearContacts(this);
                                            this.setState(2);
                                            this.setFlag(16);
                                            this.setFlag(512);
                                        }
                                    }
                                }
                                else if (this.params[11] == 0) {
                                    // onContact sets turnSpeed to -1 or 1 by which side of the bar
                                    // the bike is on, so the bar keeps tipping that way.
                                    this.angle -= this.turnSpeed;
                                    checkContacts(this, false);
                                }
                                else if (this.params[11] != 2 && this.elapsed < 10000000) {
                                    if (this.params[11] == 1) {
                                        checkContacts(this, false);
                                        if (this.triggered) {
                                            if (this.params[8] == 0) {
                                                ++this.turnSpeed;
                                                this.turnSpeed = ((this.turnSpeed > 40) ? 40 : this.turnSpeed);
                                                // Falls faster each tick, up to 40 px, until it
                                                // reaches limitY.
                                                this.posY += this.turnSpeed;
                                                if (this.posY > this.limitY) {
                                                    this.posY = this.limitY;
                                                    // With params[15] at 0 or above, the bar waits that
                                                    // many ms at limitY and then sets the finished
                                                    // marker. Since the marker is above 1000, the else
                                                    // branch then drops it further until it leaves the
                                                    // view. A negative params[15] keeps it resting.
                                                    if (this.params[15] >= 0) {
                                                        this.elapsed += GameCanvas.frameDelta;
                                                        if (this.elapsed >= this.params[15]) {
                                                            this.elapsed = 10000000;
                                                        }
                                                    }
                                                }
                                                else {
                                                    // The thin falling box is used only for this hit
                                                    // test, and bounds are then rebuilt so contacts keep
                                                    // the normal box.
                                                    this.updateFallBounds();
                                                    final boolean hit = overlaps(this.bounds, GameCanvas.player.bounds);
                                                    this.updateBounds();
                                                    if (hit) {
                                                        crash(true);
                                                    }
                                                }
                                            }
                                            else if (this.params[8] == 2) {
                                                // Shortest angular distance in a 256-step circle:
                                                // angle 250 and target 10 give |240|, which becomes
                                                // 256 - 240 = 16. It snaps to the target once
                                                // turnSpeed covers the gap. Shape 2 turns by
                                                // subtracting and shape 1 by adding.
                                                int diff;
                                                if ((diff = GameCanvas.abs(this.angle - this.targetAngle)) > 128) {
                                                    diff = 256 - diff;
                                                }
                                                if (diff <= GameCanvas.abs(this.turnSpeed)) {
                                                    this.angle = this.targetAngle;
                                                }
                                                else {
                                                    this.angle = (this.angle - this.turnSpeed) % 256;
                                                }
                                            }
                                            else if (this.params[8] == 1) {
                                                int diff;
                                                if ((diff = GameCanvas.abs(this.angle - this.targetAngle)) > 128) {
                                                    diff = 256 - diff;
                                                }
                                                if (diff <= GameCanvas.abs(this.turnSpeed)) {
                                                    this.angle = this.targetAngle;
                                                }
                                                else {
                                                    this.angle = (this.angle + this.turnSpeed) % 256;
                                                }
                                            }
                                        }
                                    }
                                    else if (this.params[11] == 3) {
                                        // Mode 3 records itself with the round-shape flag.
                                        checkContacts(this, true);
                                    }
                                }
                                else {
                                    // Mode 2, or mode 1 after the finished marker. Once holding is
                                    // set by onContact, elapsed grows, and after 1000 ms the bar
                                    // falls, crashing the bike on overlap, until its box leaves
                                    // the camera rectangle.
                                    checkContacts(this, false);
                                    if (this.holding) {
                                        this.elapsed += GameCanvas.frameDelta;
                                    }
                                    if (this.elapsed >= 1000) {
                                        ++this.turnSpeed;
                                        this.turnSpeed = ((this.turnSpeed > 40) ? 40 : this.turnSpeed);
                                        this.posY += this.turnSpeed;
                                        this.updateFallBounds();
                                        final boolean hit = overlaps(this.bounds, GameCanvas.player.bounds);
                                        this.updateBounds();
                                        if (hit) {
                                            crash(true);
                                        }
                                        if (this.bounds[2] < GameCanvas.cameraX || this.bounds[0] > GameCanvas.cameraX + 400 || this.bounds[3] < GameCanvas.cameraY || this.bounds[1] > GameCanvas.cameraY + 240) {
                                            clearContacts(this);
                                            this.setState(2);
                                        }
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // A spent bar stops segment drawing. params[7] 1 also disables it.
                                this.hasSegments = false;
                                if (this.params[7] == 1) {
                                    this.setFlag(16);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 234: {
                // Type 234 is a trigger and type 235 a carrier. Both have their own handlers.
                this.updateTrigger(event);
                break;
            }
            case 235: {
                this.updateCarrier(event);
                break;
            }
            case 236: {
                break;
            }
            // Breakable. On touch, or once triggered, it plays sound 24, spawns an effect from
            // sheet 37, halves the rig's horizontal speed (wheels and body take half of
            // leftWheelPoint's x velocity), and disables itself next tick.
            case 237: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.state = 0;
                        this.triggered = false;
                        break;
                    }
                    case 2: {
                        switch (this.state) {
                            case 0: {
                                if (!GameCanvas.intersects(this.updateBounds(), GameCanvas.player.bounds) && !this.triggered) {
                                    return;
                                }
                                GameCanvas.playSound(24);
                                this.state = 2;
                                this.checkpointMark = GameObject.checkpointId;
                                spawnEffect(this.posX, this.posY, 37, this.params[5] + 1);
                                setVelocityX(GameObject.leftWheelPoint.getVelocityX() >> 1);
                                break;
                            }
                            case 2: {
                                this.setFlag(16);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 238: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.state = 0;
                        this.triggered = false;
                        this.fallSpeed = 0;
                        break;
                    }
                    case 2: {
                        switch (this.state) {
                            case 0: {
                                if (this.triggered) {
                                    // When triggered and horizontally within the 400 px view it
                                    // starts falling with the next animation. Touching the bike at
                                    // any point crashes it.
                                    this.sprite.sheet.getBounds(GameObject.hitBuf, this.sprite.getAnimation(), 0, this.posX, this.posY, 0);
                                    if (GameObject.hitBuf[2] >= Display2.getViewX(1) && GameObject.hitBuf[0] <= Display2.getViewX(1) + 400) {
                                        this.setStateAnim(3, this.sprite.getAnimation() + 1, -1);
                                    }
                                }
                                if (this.touchesBike()) {
                                    this.state = 2;
                                    spawnEffect(this.posX, this.posY, 37, this.sprite.getAnimation() + 1);
                                    crash(true);
                                }
                                break;
                            }
                            case 2: {
                                this.setFlag(16);
                                this.checkpointMark = GameObject.checkpointId;
                                break;
                            }
                            case 3: {
                                if (this.touchesBike()) {
                                    GameCanvas.playSound(24);
                                    this.state = 2;
                                    spawnEffect(this.posX, this.posY, 37, this.sprite.getAnimation() + 1);
                                    crash(true);
                                    break;
                                }
                                // The tile under the falling object decides when it stops. Below
                                // the map height, or when getTile throws, tile stays 1 and the
                                // object counts as landed.
                                int tile = 1;
                                try {
                                    if (this.posY < GameCanvas.levelHeight) {
                                        tile = Display2.getTile(3, this.posX / 20, this.posY / 20);
                                    }
                                }
                                catch (Exception ex) {}
                                // Any tile other than 255 ends the fall with sound 24 and an
                                // effect.
                                if (tile != 255) {
                                    GameCanvas.playSound(24);
                                    this.state = 2;
                                    spawnEffect(this.posX, this.posY, 37, this.sprite.getAnimation() + 1);
                                    break;
                                }
                                if (GameCanvas.frameCount % 2 == 0) {
                                    // Speed grows by params[6] on even frames only.
                                    this.fallSpeed += this.params[6];
                                }
                                this.posY += this.fallSpeed;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Crumbling ledge. onContact starts state 1. After 200 ms animation params[5] advances
            // once to params[5] + 1, and when that finishes the ledge spawns an effect, leaves the
            // contact slots and disables itself.
            case 239: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.setState(0);
                        this.triggered = false;
                        GameObject.crumbleTimer = 0;
                        break;
                    }
                    case 2: {
                        checkContacts(this, false);
                        switch (this.state) {
                            case 0: {
                                break;
                            }
                            case 1: {
                                if (this.getAnimation() == this.params[5] + 1 && this.isAnimationDone()) {
                                    GameCanvas.playSound(24);
                                    this.setState(2);
                                    spawnEffect(this.posX, this.posY, 37, this.getAnimation() + 1);
                                    break;
                                }
                                // crumbleTimer is shared, so two such ledges set off together share
                                // one countdown.
                                if (this.getAnimation() == this.params[5] && GameObject.crumbleTimer >= 200) {
                                    this.setAnimation(this.getAnimation() + 1, 1);
                                }
                                GameObject.crumbleTimer += GameCanvas.frameDelta;
                                break;
                            }
                            case 2: {
                                clearContacts(this);
                                this.setFlag(16);
                                this.checkpointMark = GameObject.checkpointId;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Cycling hazard. State 1 is dangerous for params[12] ms and state 0 rests for
            // params[11] ms. With params[6] 0 it only runs while horizontally in view, so its
            // timing pauses off screen.
            case 240: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.elapsed = 0;
                        this.setState(1);
                        if (this.params[6] == 0) {
                            this.setAnimation(this.params[5] + 1, 1);
                        }
                        break;
                    }
                    case 2: {
                        if (this.params[6] == 0) {
                            this.sprite.sheet.getBounds(GameObject.hitBuf, this.sprite.getAnimation(), 0, this.posX, this.posY, 0);
                            if (GameObject.hitBuf[2] < Display2.getViewX(1) || GameObject.hitBuf[0] > Display2.getViewX(1) + 400) {
                                break;
                            }
                        }
                        this.elapsed += GameCanvas.frameDelta;
                        switch (this.state) {
                            case 0: {
                                if (this.elapsed >= this.params[11]) {
                                    this.setAnimation(this.params[5] + 1, 1);
                                    // Subtracting the period instead of zeroing keeps the leftover
                                    // ms, so the cycle does not drift with frame length.
                                    this.elapsed -= this.params[11];
                                    this.setState(1);
                                    GameCanvas.playSound(23);
                                }
                                if (this.isAnimationDone()) {
                                    this.setAnimation(this.params[5], -1);
                                }
                                break;
                            }
                            case 1: {
                                if (this.params[6] == 0) {
                                    if (this.elapsed >= this.params[12]) {
                                        this.elapsed -= this.params[12];
                                        this.setState(0);
                                        this.setAnimation(this.params[5] + 3, 1);
                                    }
                                    if (this.isAnimationDone()) {
                                        this.setAnimation(this.params[5] + 2, -1);
                                        GameCanvas.playSound(23);
                                    }
                                }
                                // During the transition animations the hit box loses half of
                                // params[10] on one side, using the last computed bounds. The
                                // bottom is trimmed when the box starts at or below posY,
                                // otherwise the top.
                                if (this.params[6] == 0 && (this.getAnimation() == this.params[5] + 1 || this.getAnimation() == this.params[5] + 3)) {
                                    GameObject.hitBuf[0] = this.bounds[0];
                                    GameObject.hitBuf[1] = this.bounds[1];
                                    GameObject.hitBuf[2] = this.bounds[2];
                                    GameObject.hitBuf[3] = this.bounds[3];
                                    if (GameObject.hitBuf[1] >= this.posY) {
                                        GameObject.hitBuf[3] -= this.params[10] >> 1;
                                    }
                                    else {
                                        GameObject.hitBuf[1] += this.params[10] >> 1;
                                    }
                                    if (overlaps(GameObject.hitBuf, GameCanvas.player.bounds)) {
                                        crash(false);
                                    }
                                    break;
                                }
                                // In the full animation the whole refreshed box crashes the bike,
                                // including the bounds a type 240 with params[6] other than 0
                                // uses.
                                if (overlaps(this.updateBounds(), GameCanvas.player.bounds)) {
                                    crash(false);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Pusher. It records itself as a contact every tick and enters state 1 only when a
            // wheel was actually pushed by it. There params[6] 0 pushes each touching wheel by
            // +12000 << 8 = 3072000 in x, 1 by the negative, and other values by nothing.
            case 241: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.setState(0);
                        this.updateBounds();
                        break;
                    }
                    case 2: {
                        checkContacts(this, false);
                        switch (this.state) {
                            case 0: {
                                if (GameObject.leftWheelPushed && GameObject.leftWheelObstacle == this || GameObject.leftWheelPushed2 && GameObject.leftWheelObstacle2 == this || GameObject.rightWheelPushed && GameObject.rightWheelObstacle == this || GameObject.rightWheelPushed2 && GameObject.rightWheelObstacle2 == this) {
                                    this.setState(1);
                                }
                                break;
                            }
                            case 1: {
                                final boolean onLeftWheel = GameObject.leftWheelPushed && GameObject.leftWheelObstacle == this;
                                final boolean onRightWheel = GameObject.rightWheelPushed && GameObject.rightWheelObstacle == this;
                                final boolean onLeftWheel2 = GameObject.leftWheelPushed2 && GameObject.leftWheelObstacle2 == this;
                                final boolean onRightWheel2 = GameObject.rightWheelPushed2 && GameObject.rightWheelObstacle2 == this;
                                if (!onLeftWheel && !onRightWheel && !onLeftWheel2 && !onRightWheel2) {
                                    this.setState(0);
                                    break;
                                }
                                int push = 0;
                                if (this.params[6] == 0) {
                                    push = 12000;
                                }
                                else if (this.params[6] == 1) {
                                    push = -12000;
                                }
                                // Hits through the leftWheel slots belong to leftWheelPoint,
                                // and hits through the rightWheel slots to rightWheelPoint.
                                if (onLeftWheel || onLeftWheel2) {
                                    GameObject.leftWheelPoint.applyForce(push << 8, 0);
                                }
                                if (!onRightWheel && !onRightWheel2) {
                                    break;
                                }
                                GameObject.rightWheelPoint.applyForce(push << 8, 0);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 501: {
                // Renews 2048 while the one-shot animation runs, so updateAll removes the effect
                // on the first update after it finishes.
                if (!this.sprite.isFinished()) {
                    this.setFlag(2048);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void updateScreenPosition() {
        // Screen position relative to tile layer 1's view, which every sprite draw uses.
        this.screenX = this.posX - Display2.getViewX(1);
        this.screenY = this.posY - Display2.getViewY(1);
    }
    
    private void setAnimation(final int anim, final int loop) {
        this.sprite.setAnimation(anim, loop);
    }
    
    final void playAnimation(final int anim) {
        this.setAnimation(anim, -1);
    }
    
    private boolean isAnimationDone() {
        return this.sprite.isFinished();
    }
    
    private int getAnimation() {
        return this.sprite.getAnimation();
    }
    
    /**
     * Rebuilds bounds in world pixels from the type's params and returns the same array, not a
     * copy, so a caller's reference sees later updates.
     */
    final int[] updateBounds() {
        if (this.type == 232) {
            final int leftX = GameObject.leftWheelPoint.x >> 8;
            final int leftY = GameObject.leftWheelPoint.y >> 8;
            final int rightX = GameObject.rightWheelPoint.x >> 8;
            final int rightY = GameObject.rightWheelPoint.y >> 8;
            // The bike box covers both wheels and a point half again as far from posX as the body:
            // pos 100 and body 80 give (240 - 100) >> 1 = 70.
            final int farX = 3 * (GameObject.bodyPoint.x >> 8) - this.posX >> 1;
            final int farY = 3 * (GameObject.bodyPoint.y >> 8) - this.posY >> 1;
            final int minX = (leftX < ((rightX < farX) ? rightX : farX)) ? leftX : ((rightX < farX) ? rightX : farX);
            final int maxX = (leftX > ((rightX > farX) ? rightX : farX)) ? leftX : ((rightX > farX) ? rightX : farX);
            final int minY = (leftY < ((rightY < farY) ? rightY : farY)) ? leftY : ((rightY < farY) ? rightY : farY);
            final int maxY = (leftY > ((rightY > farY) ? rightY : farY)) ? leftY : ((rightY > farY) ? rightY : farY);
            this.bounds[0] = minX;
            this.bounds[1] = minY;
            this.bounds[2] = maxX;
            this.bounds[3] = maxY;
        }
        else if (this.type == 202) {
            // Layout: x offset params[7], y offset params[8], width params[6], height params[5].
            this.bounds[0] = this.posX + this.params[7];
            this.bounds[1] = this.posY + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[6];
            this.bounds[3] = this.bounds[1] + this.params[5];
        }
        else if (this.type == 237) {
            this.bounds[0] = this.posX + this.params[6];
            this.bounds[1] = this.posY + this.params[7];
            this.bounds[2] = this.bounds[0] + this.params[8];
            this.bounds[3] = this.bounds[1] + this.params[9];
        }
        else if (this.type == 239) {
            // Same layout as 237, with the top raised 60 px so a wheel resting on it falls inside
            // the box.
            this.bounds[0] = this.posX + this.params[6];
            this.bounds[1] = this.posY + this.params[7];
            this.bounds[2] = this.bounds[0] + this.params[8];
            this.bounds[3] = this.bounds[1] + this.params[9];
            this.bounds[1] -= 60;
        }
        else if (this.type == 240) {
            this.bounds[0] = this.posX + this.params[7];
            this.bounds[1] = this.posY + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[9];
            this.bounds[3] = this.bounds[1] + this.params[10];
        }
        else if (this.type == 209) {
            // Width params[5], height params[4], anchored at the position.
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + this.params[5];
            this.bounds[3] = this.posY + this.params[4];
        }
        else if (this.type == 241) {
            // Length params[7]. The box reaches 60 px above and below posY.
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + this.params[7];
            this.bounds[3] = this.posY + 60;
            this.bounds[1] -= 60;
        }
        else if (this.type == 205) {
            // The box is grown 30 px above and below so checkContacts catches wheels riding on it.
            this.bounds[0] = this.posX + this.params[7];
            this.bounds[1] = this.posY + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[9];
            this.bounds[3] = this.bounds[1] + this.params[10];
            this.bounds[1] -= 30;
            this.bounds[3] += 30;
        }
        else if (this.type == 235) {
            // The top is raised 30 px for the same reason.
            this.bounds[0] = this.posX + this.params[6];
            this.bounds[1] = this.posY + this.params[7];
            this.bounds[2] = this.bounds[0] + this.params[8];
            this.bounds[3] = this.bounds[1] + this.params[9];
            this.bounds[1] -= 30;
        }
        else if (this.type == 234) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.bounds[0] + this.params[4];
            this.bounds[3] = this.bounds[1] + this.params[5];
        }
        else if (this.type == 207) {
            this.bounds[0] = this.posX + this.params[7];
            this.bounds[1] = this.posY + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[6];
            this.bounds[3] = this.bounds[1] + this.params[5];
        }
        else if (this.type == 236) {
            // A fixed 2 by 2 box at the position.
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + 2;
            this.bounds[3] = this.posY + 2;
        }
        else if (this.type == 233) {
            // Mode 3 uses a square params[9] wide plus 10 px on every side.
            if (this.params[11] == 3) {
                this.bounds[0] = this.posX - 10;
                this.bounds[1] = this.posY - 10;
                this.bounds[2] = this.posX + this.params[9] + 10;
                this.bounds[3] = this.posY + this.params[9] + 10;
            }
            else {
                // box around a rotated bar of length params[9] and width 90
                int side = 0;
                // Shape 0 centres the bar on the position, and shapes 1 and 2 start it at the
                // position. Both work from half of the 90 px width.
                switch (this.params[8]) {
                    case 1:
                        side = 1;
                        break;
                    case 2:
                        side = -1;
                        break;
                    default:
                        break;
                }
                final int posX = this.posX;
                final int posY = this.posY;
                final int length = this.params[9];
                // The object's angle is mirrored into 256 - angle % 256 before the trig lookup.
                // The box is then the min and max of the four corners.
                final int turn = 256 - this.angle % 256;
                final int cosV = GameCanvas.cos(turn);
                final int sinV = GameCanvas.sin(turn);
                final int lenX = length * sinV;
                final int lenY = length * cosV;
                final int widthX = cosV * -90;
                final int widthY = sinV * 90;
                int x0;
                int y0;
                int x1;
                int y1;
                int x2;
                int y2;
                int x3;
                int y3;
                if (side == 0) {
                    x0 = posX + (-lenX - widthX >> 1 >> 8);
                    y0 = posY + (-lenY - widthY >> 1 >> 8);
                    x1 = posX + (lenX - widthX >> 1 >> 8);
                    y1 = posY + (lenY - widthY >> 1 >> 8);
                    x2 = posX + (lenX + widthX >> 1 >> 8);
                    y2 = posY + (lenY + widthY >> 1 >> 8);
                    x3 = posX + (-lenX + widthX >> 1 >> 8);
                    y3 = posY + (-lenY + widthY >> 1 >> 8);
                }
                else {
                    x0 = posX + (-widthX >> 1 >> 8);
                    y0 = posY + (-widthY >> 1 >> 8);
                    x1 = posX + (lenX - (widthX >> 1) >> 8);
                    y1 = posY + (lenY - (widthY >> 1) >> 8);
                    x2 = posX + (lenX + (widthX >> 1) >> 8);
                    y2 = posY + (lenY + (widthY >> 1) >> 8);
                    x3 = posX + (widthX >> 1 >> 8);
                    y3 = posY + (widthY >> 1 >> 8);
                }
                int minX = (x0 < x1) ? x0 : x1;
                minX = (minX < x2) ? minX : x2;
                minX = (minX < x3) ? minX : x3;
                int maxX = (x0 > x1) ? x0 : x1;
                maxX = (maxX > x2) ? maxX : x2;
                maxX = (maxX > x3) ? maxX : x3;
                int minY = (y0 < y1) ? y0 : y1;
                minY = (minY < y2) ? minY : y2;
                minY = (minY < y3) ? minY : y3;
                int maxY = (y0 > y1) ? y0 : y1;
                maxY = (maxY > y2) ? maxY : y2;
                maxY = (maxY > y3) ? maxY : y3;
                this.bounds[0] = minX;
                this.bounds[1] = minY;
                this.bounds[2] = maxX;
                this.bounds[3] = maxY;
            }
        }
        else if (this.type == 201) {
            this.sprite.sheet.getBounds(this.bounds, this.sprite.getAnimation(), this.sprite.getFrame(), this.posX, this.posY, 0);
            // Sprite frame box widened by 10 px on both sides.
            this.bounds[0] -= 10;
            this.bounds[2] += 10;
        }
        else {
            this.sprite.sheet.getBounds(this.bounds, this.sprite.getAnimation(), this.sprite.getFrame(), this.posX, this.posY, 0);
        }
        return this.bounds;
    }
    
    /**
     * Searches only layer 1, in list order, by params[1]. Returns the first match, or null when
     * none.
     */
    public static GameObject findById(final int id) {
        for (GameObject nextObj, obj = GameObject.layers[1]; obj != null; obj = nextObj) {
            nextObj = obj.next;
            if (obj.params[1] == id) {
                return obj;
            }
        }
        return null;
    }
    
    final void setPosition(final int posX, final int posY) {
        if (this.type == 232) {
            // For the bike every physics point is moved, not only posX and posY.
            this.placeBike(posX, posY, 0);
        }
        else {
            this.posX = posX;
            this.posY = posY;
        }
    }
    
    /**
     * Fills box with a rectangle 10 px wide and 20 px tall centred on (centerX, centerY).
     */
    private static void setBox(final int[] box, final int centerX, final int centerY, final int width, final int height) {
        box[0] = centerX - 5;
        box[1] = centerY - 10;
        box[2] = centerX + 5;
        box[3] = centerY + 10;
    }
    
    /**
     * Builds the rig around pixel (x, y): wheels 25 px (6400) either side, body and ghost 30 px
     * (7680) above, centre and probe at the spawn point. It also resets crash state, contact
     * slots, blockers, the path queue and boost, sets nitro to 30, recreates boostSprite and riderSprite,
     * and derives slope and heading from the new wheels.
     */
    public final void initBike(final int x, final int y) {
        this.posX = x;
        this.posY = y;
        GameObject.leftWheelPoint = new PhysicsPoint((x << 8) - 6400, y << 8, false, GameObject.wheelWeight, GameObject.wheelCoefficient, 0);
        GameObject.rightWheelPoint = new PhysicsPoint((x << 8) + 6400, y << 8, false, GameObject.wheelWeight, GameObject.wheelCoefficient, 0);
        GameObject.centerPoint = new PhysicsPoint(x << 8, y << 8, false, GameObject.wheelWeight, GameObject.wheelCoefficient, 0);
        GameObject.probePoint = new PhysicsPoint(x << 8, y << 8, false, GameObject.wheelWeight, GameObject.wheelCoefficient, 0);
        GameObject.bodyPoint = new PhysicsPoint(x << 8, (y << 8) - 7680, false, GameObject.bodyWeight, 0, 256);
        GameObject.ghostPoint = new PhysicsPoint(x << 8, (y << 8) - 7680, false, GameObject.bodyWeight, 0, 256);
        GameObject.frontSpring = new Spring(GameObject.leftWheelPoint, GameObject.bodyPoint, GameObject.springStiffness);
        GameObject.rearSpring = new Spring(GameObject.bodyPoint, GameObject.rightWheelPoint, GameObject.springStiffness);
        // Shared argument of every pushOut call in this class.
        GameObject.scratchPoint = new PhysicsPoint(0, 0, true, 0, 0, 0);
        GameObject.chassisSpring = new Spring(GameObject.leftWheelPoint, GameObject.rightWheelPoint, GameObject.springStiffness);
        GameObject.pathCount = 0;
        GameObject.crashed = false;
        GameObject.leftWheelObstacle = null;
        GameObject.rightWheelObstacle = null;
        GameObject.leftWheelObstacle2 = null;
        GameObject.rightWheelObstacle2 = null;
        GameObject.probeObstacle = null;
        GameObject.nitro = 30;
        GameCanvas.gaugeValue = 30;
        GameObject.boostTimer = 0;
        GameObject.boostSprite = null;
        (GameObject.boostSprite = new Display2(GameCanvas.sprites[16], 0, 0)).setAnimation(0, -1);
        GameObject.bonusTicks = 0;
        GameObject.riderSprite = null;
        (GameObject.riderSprite = new Display2(GameCanvas.sprites[GameObject.riderSheet], 0, 0)).setPalette(GameObject.riderPalette);
        GameObject.riderSprite.setAnimation(20, -1);
        updateSlope();
        GameObject.heading = toDirection(GameObject.slopeX, GameObject.slopeY);
        GameObject.blockerCount = 0;
        GameObject.bodyObstacle = null;
        GameObject.bodyRound = false;
    }
    
    /**
     * Drops the rig and its sprites. The bike must not tick or draw again until initBike has run.
     */
    public static void releaseBike() {
        GameObject.boostSprite = null;
        GameObject.riderSprite = null;
        GameObject.skidIcon = null;
        GameObject.leftWheelOverlay = null;
        GameObject.rightWheelOverlay = null;
        GameObject.leftWheelPoint = null;
        GameObject.rightWheelPoint = null;
        GameObject.bodyPoint = null;
        GameObject.ghostPoint = null;
        GameObject.scratchPoint = null;
        GameObject.chassisSpring = null;
        GameObject.frontSpring = null;
        GameObject.rearSpring = null;
        GameObject.leftWheelAltOverlay = null;
        GameObject.rightWheelAltOverlay = null;
    }
    
    /**
     * Places the rig at angle degrees around GameCanvas.player's position: the body 30 px along
     * (cos, -sin) and the wheels 25 px either way along (sin, cos). It then recomputes slope and
     * heading. Velocities are not set here.
     */
    final void placeBike(final int posX, final int posY, final int angle) {
        this.posX = posX;
        this.posY = posY;
        final int rotCos = GameCanvas.cos((angle << 8) / 360);
        final int rotSin = GameCanvas.sin((angle << 8) / 360);
        final int offX = rotSin * 25;
        final int offY = rotCos * 25;
        GameObject.bodyPoint.setPosition((GameCanvas.player.posX << 8) + rotCos * 30, (GameCanvas.player.posY << 8) + rotSin * -30);
        GameObject.leftWheelPoint.setPosition((GameCanvas.player.posX << 8) - offX, (GameCanvas.player.posY << 8) - offY);
        GameObject.rightWheelPoint.setPosition((GameCanvas.player.posX << 8) + offX, (GameCanvas.player.posY << 8) + offY);
        updateSlope();
        GameObject.heading = toDirection(GameObject.slopeX, GameObject.slopeY);
    }
    
    /**
     * Draws the wheel overlays and wheel sprites, the skid sprite, the rider and driver, then the
     * path arrows. preview draws at (previewX, previewY) with wheels 25 px either side, heading 0 and no
     * rotation.
     */
    public final void drawBike(final int previewX, final int previewY, final boolean preview) {
        final int viewX = Display2.getViewX(1);
        final int viewY = Display2.getViewY(1);
        int dir = GameObject.heading;
        final Graphics graphics = GameCanvas.graphics;
        int leftX = (GameObject.leftWheelPoint.x >> 8) - viewX;
        int leftY = (GameObject.leftWheelPoint.y >> 8) - viewY;
        if (preview) {
            leftX = previewX - 25;
            leftY = previewY;
            dir = 0;
        }
        if (!GameObject.useAltDraw) {
            GameObject.leftWheelOverlay.setPosition(leftX, leftY);
            GameObject.leftWheelOverlay.draw();
        }
        else {
            GameObject.leftWheelAltOverlay.update(GameCanvas.frameDelta);
            GameObject.leftWheelAltOverlay.setPosition(leftX, leftY);
            GameObject.leftWheelAltOverlay.draw();
        }
        // Shown only when leftWheelPoint is touching something (flag false) and drive is above
        // maxDrive / 4.
        if (!GameObject.leftWheelAirborne && GameObject.leftWheelPoint.drive > GameObject.maxDrive / 4) {
            boolean showSkid = false;
            int skidAnim = 7;
            if (GameObject.leftWheelPoint.getVelocityX() > 512) {
                skidAnim = 20;
            }
            // Headings 0..8 map to 7 - (2 * dir) / 3, so 0 gives 7 and 8 gives 2. Headings 27..35
            // map to 7 + (2 * (35 - dir)) / 3, so 27 gives 12 and 35 gives 7. Other headings show
            // nothing.
            if (dir >= 0 && dir <= 8) {
                skidAnim = 7 - (dir << 1) / 3;
                showSkid = true;
            }
            else if (dir >= 27 && dir <= 35) {
                skidAnim = 7 + (8 - (dir - 27) << 1) / 3;
                showSkid = true;
            }
            if (showSkid) {
                GameObject.skidIcon.setAnimation(skidAnim, -1);
                GameObject.skidIcon.setPosition(leftX + (10 * -GameObject.normalX >> 8), leftY + (10 * -GameObject.normalY >> 8));
                GameObject.skidIcon.draw();
            }
        }
        // Sheet 108 for leftWheelPoint and 107 for rightWheelPoint, each using the heading as its
        // frame.
        GameCanvas.sprites[108].paint(graphics, 0, dir, leftX, leftY, 0);
        int rightX = (GameObject.rightWheelPoint.x >> 8) - viewX;
        int rightY = (GameObject.rightWheelPoint.y >> 8) - viewY;
        if (preview) {
            rightX = previewX + 25;
            rightY = previewY;
        }
        if (!GameObject.useAltDraw) {
            GameObject.rightWheelOverlay.setPosition(rightX, rightY);
            GameObject.rightWheelOverlay.draw();
        }
        else {
            GameObject.rightWheelAltOverlay.update(GameCanvas.frameDelta);
            GameObject.rightWheelAltOverlay.setPosition(rightX, rightY);
            GameObject.rightWheelAltOverlay.draw();
        }
        GameCanvas.sprites[107].paint(graphics, 0, dir, rightX, rightY, 0);
        int bodyX = (GameObject.bodyPoint.x >> 8) - viewX;
        int bodyY = (GameObject.bodyPoint.y >> 8) - viewY;
        // The rider sits 30 px from the body along the perpendicular (-slopeY, slopeX). These stay
        // in 8.8 until added below.
        int riderOffX = -30 * GameObject.slopeY;
        int riderOffY = 30 * GameObject.slopeX;
        if (preview) {
            bodyX = previewX;
            bodyY = previewY;
            riderOffX = 0;
            riderOffY = 0;
        }
        final int velX = GameObject.leftWheelPoint.getVelocityX();
        final int velY = GameObject.leftWheelPoint.getVelocityY();
        // When both velocity components are at most 256 either way the offset alternates by one
        // 256-unit step (1 px) each frame.
        if (GameCanvas.abs(velX) <= 256 && GameCanvas.abs(velY) <= 256) {
            riderOffX += -GameObject.slopeY * GameObject.drawToggle;
            riderOffY += GameObject.slopeX * GameObject.drawToggle;
            GameObject.drawToggle = (GameObject.drawToggle + 1) % 2;
        }
        if (preview) {
            this.drawBikeParts(graphics, bodyX + (riderOffX >> 8), bodyY + (riderOffY >> 8), 0, 256, 256, 0, dir);
            drawDriver(graphics, bodyX + (riderOffX >> 8), bodyY + (riderOffY >> 8), 0, 256, 256, 0, dir);
        }
        else if (!GameObject.crashed) {
            this.drawBikeParts(graphics, bodyX + (riderOffX >> 8), bodyY + (riderOffY >> 8), -GameObject.slopeY, GameObject.slopeX, GameObject.slopeX, GameObject.slopeY, dir);
            drawDriver(graphics, bodyX + (riderOffX >> 8), bodyY + (riderOffY >> 8), -GameObject.slopeY, GameObject.slopeX, GameObject.slopeX, GameObject.slopeY, dir);
        }
        else {
            // After a crash the bike parts are drawn at posX/posY and the riderSprite is drawn
            // separately at the ghost point.
            this.drawBikeParts(graphics, this.posX - viewX, this.posY - viewY, -GameObject.slopeY, GameObject.slopeX, GameObject.slopeX, GameObject.slopeY, dir);
            final int ghostX = (GameObject.ghostPoint.x >> 8) - viewX;
            final int ghostY = (GameObject.ghostPoint.y >> 8) - viewY;
            GameObject.riderSprite.setPosition(ghostX, ghostY);
            GameObject.riderSprite.draw();
        }
        // arrows pointing toward the queued path points
        int pathIdx = 0;
        final SpriteFont markerFont = GameCanvas.sprites[9];
        for (int i = 0; i < GameObject.pathCount; ++i) {
            final int pointX = GameObject.pathPoints[pathIdx++];
            final int pointY = GameObject.pathPoints[pathIdx++];
            // normalize writes only slopeDir, so slopeX and slopeY stay as they were.
            normalize(pointX - (GameObject.rigCenterX >> 8), pointY - (GameObject.rigCenterY >> 8));
            final int arrowDir = toDirection(GameObject.slopeDir[0], GameObject.slopeDir[1]);
            // Reaching any queued point, on screen or passed to the left, clears the whole queue
            // and stops drawing arrows this frame.
            if (isOnScreen(pointX, pointY, viewX, viewY, 400, 240) || pointX < viewX) {
                GameObject.pathCount = 0;
                return;
            }
            // Distances from the bike centre to the screen edges the direction heads for, minus a
            // 30 px margin. With the centre at screen (200, 120) heading right and down they are
            // 170 and 90. The arrow is first tried at the larger distance along the direction, and
            // placed at the smaller one if that lands off screen.
            final int centerX = (GameObject.rigCenterX >> 8) - viewX;
            final int toRight = 400 - centerX;
            final int centerY = (GameObject.rigCenterY >> 8) - viewY;
            final int toBottom = 240 - centerY;
            int reachX;
            if (GameObject.slopeDir[0] < 0) {
                reachX = centerX - 30;
            }
            else {
                reachX = toRight - 30;
            }
            int reachY;
            if (GameObject.slopeDir[1] < 0) {
                reachY = centerY - 30;
            }
            else {
                reachY = toBottom - 30;
            }
            if (reachX < reachY) {
                final int swap = reachX;
                reachX = reachY;
                reachY = swap;
            }
            final int arrowX = centerX + (GameObject.slopeDir[0] * reachX >> 8);
            final int arrowY = centerY + (GameObject.slopeDir[1] * reachX >> 8);
            if (isOnScreen(arrowX, arrowY, 0, 0, 400, 240)) {
                // The frame is 36 minus the direction index, so the arrow rotates with the
                // target's bearing.
                markerFont.drawFrame(graphics, 36 - arrowDir, arrowX, arrowY, 0);
            }
            else {
                markerFont.drawFrame(graphics, 36 - arrowDir, centerX + (GameObject.slopeDir[0] * reachY >> 8), centerY + (GameObject.slopeDir[1] * reachY >> 8), 0);
            }
        }
    }
    
    /**
     * Sets crashed unless invincible or free movement is on. On the first crash it picks a rider
     * animation from whether a bonus was running and whether heading is 20 or more, spawns the
     * body effect when showEffect is true, places the ghost on the body, and sets body grip to 0 and both
     * body springs to stiffness 256.
     */
    private static void crash(final boolean showEffect) {
        if (GameCanvas.invincible || GameCanvas.freeMovement) {
            return;
        }
        if (!GameObject.crashed) {
            if (GameObject.bonusIndex != -1) {
                if (GameObject.heading >= 20) {
                    GameObject.riderSprite.setAnimation(31, 1);
                }
                else {
                    GameObject.riderSprite.setAnimation(25, 1);
                }
            }
            else if (GameObject.heading >= 20) {
                GameObject.riderSprite.setAnimation(29, 1);
            }
            else {
                GameObject.riderSprite.setAnimation(27, 1);
            }
            if (GameCanvas.hasBlood && showEffect) {
                // The effect sits 10 px from the body along (slopeY, -slopeX), in pixels after the
                // shift.
                spawnEffect(GameObject.bodyPoint.x + 10 * GameObject.slopeY >> 8, GameObject.bodyPoint.y - 10 * GameObject.slopeX >> 8, 15, 0);
            }
            GameObject.ghostPoint.setPosition(GameObject.bodyPoint.x, GameObject.bodyPoint.y);
            GameObject.bodyPoint.grip = 0;
            GameObject.frontSpring.stiffness = 256;
            GameObject.rearSpring.stiffness = 256;
        }
        GameObject.crashed = true;
    }
    
    /**
     * GameCanvas.gameplayState reads it after each updateAll and opens screen 28, which leads to a
     * retry, while running is set.
     */
    public static boolean isCrashed() {
        return GameObject.crashed;
    }
    
    /**
     * Tests one point against the surface plane of the tile it is in. A hit hands the penetration
     * to pushOut along the tile normal, or to both wheels for the centre probe, and leaves the
     * normal in normalX and normalY.
     */
    private static boolean collideWithMap(final PhysicsPoint point) {
        // Leaving the map at the sides or bottom crashes the bike but reports no contact. Above
        // the top there is never contact.
        if (point.x < 0 || point.x >> 8 >= GameCanvas.levelWidth) {
            crash(false);
            return false;
        }
        if (point.y >> 8 >= GameCanvas.levelHeight) {
            crash(false);
            return false;
        }
        if (point.y < 0) {
            return false;
        }
        // Tile coordinates: x 25600 (100 px) gives 25600 / 20 >> 8 = 5.
        final int tileX = point.x / 20 >> 8;
        final int tileY = point.y / 20 >> 8;
        boolean blocked = false;
        for (int i = 0; i < GameObject.blockerCount; ++i) {
            final int[] blocker = GameObject.blockers[i];
            if (blocker != null && tileX >= blocker[0] && tileX <= blocker[2] && tileY >= blocker[1] && tileY <= blocker[3]) {
                blocked = true;
                break;
            }
        }
        if (blocked) {
            return false;
        }
        // Offset inside the tile in fixed point, 0..5119.
        final int inTileX = point.x % 5120;
        final int inTileY = point.y % 5120;
        int tile = Display2.getTile(3, tileX, tileY);
        // Tile 66 crashes on contact and reports a hit without any push. The body effect is shown
        // only when it is the body point.
        if (tile == 66) {
            crash(point == GameObject.bodyPoint);
            return true;
        }
        // Tile 104 plays sound 33 while the bike is moving and the sound is not already playing.
        if (tile == 104 && !GameObject.crashed && GameCanvas.vectorLength(GameObject.leftWheelPoint.getVelocityX(), GameObject.leftWheelPoint.getVelocityY()) > 256 && !GameCanvas.isJinglePlaying(33)) {
            GameCanvas.playSound(33);
        }
        int shiftX = 0;
        int shiftY = 0;
        if (tile != 255) {
            // arrow tiles redirect to the neighbouring tile's shape
            switch (tile) {
                // The neighbour's plane is shifted by one tile (5120) so it is measured in this
                // tile's frame.
                case 154: {
                    shiftX = 5120;
                    tile = Display2.getTile(3, tileX + 1, tileY);
                    break;
                }
                case 155: {
                    shiftX = -5120;
                    tile = Display2.getTile(3, tileX - 1, tileY);
                    break;
                }
                case 156: {
                    shiftY = -5120;
                    tile = Display2.getTile(3, tileX, tileY - 1);
                    break;
                }
                case 157: {
                    shiftY = 5120;
                    tile = Display2.getTile(3, tileX, tileY + 1);
                    break;
                }
                default: {
                    break;
                }
            }
            // Four entries per tile starting at tile * 4.
            int baseX = GameObject.tilePlanes[tile << 2] + shiftX;
            int baseY = GameObject.tilePlanes[(tile << 2) + 1] + shiftY;
            GameObject.normalX = GameObject.tilePlanes[(tile << 2) + 2];
            GameObject.normalY = GameObject.tilePlanes[(tile << 2) + 3];
            // In the right half of tiles 25 and 99 the plane becomes x 5120 with normal (256, 0),
            // so depth is inTileX - 5120, always negative there. At offset 3000 in tile 25: -2120 - 256
            // = -2376.
            if ((tile == 25 || tile == 99) && inTileX >= 2560) {
                baseX = 5120;
                baseY = 0;
                GameObject.normalX = 256;
                GameObject.normalY = 0;
            }
            // Signed distance from the plane. With base y 1280 and normal (0, -256), an offset y
            // of 2000 gives (720 * -256) >> 8 = -720, a 720 push (about 2.8 px). An offset y of
            // 1000 gives +280, so no contact.
            int depth = ((inTileX - baseX) * GameObject.normalX >> 8) + ((inTileY - baseY) * GameObject.normalY >> 8);
            if (tile == 25) {
                depth -= 256;
            }
            if (depth < 0) {
                // The centre probe is never moved itself. Its penetration is applied to both
                // wheels.
                if (point == GameObject.centerPoint) {
                    GameObject.leftWheelPoint.pushOut(GameObject.scratchPoint, GameObject.normalX, GameObject.normalY, -depth);
                    GameObject.rightWheelPoint.pushOut(GameObject.scratchPoint, GameObject.normalX, GameObject.normalY, -depth);
                }
                else {
                    point.pushOut(GameObject.scratchPoint, GameObject.normalX, GameObject.normalY, -depth);
                }
                return true;
            }
        }
        return false;
    }
    
    private static void updateSlope() {
        // slopeX and slopeY become the unit vector from leftWheelPoint to rightWheelPoint.
        normalize(GameObject.rightWheelPoint.x - GameObject.leftWheelPoint.x, GameObject.rightWheelPoint.y - GameObject.leftWheelPoint.y);
        GameObject.slopeX = GameObject.slopeDir[0];
        GameObject.slopeY = GameObject.slopeDir[1];
    }
    
    /**
     * Scales (dx, dy) to 256 length: with GameCanvas.vectorLength(3, 4) at 5 the result is (768 / 5, 1024
     * / 5) = (153, 204).
     */
    private static void normalize(final int dx, final int dy) {
        final int len = GameCanvas.vectorLength(dx, dy);
        GameObject.slopeDir[0] = (dx << 8) / len;
        GameObject.slopeDir[1] = (dy << 8) / len;
    }
    
    /**
     * Maps a 256-scale direction to 0..35 in 10 degree steps. (256, 0) passes every entry and
     * gives 0. (0, 256) first falls below entry 9 and gives 27. (0, -256) gives 18 - 9 = 9. (-256,
     * 0) stops at entry 0 and gives 18.
     */
    private static int toDirection(final int dirX, final int dirY) {
        for (int i = 0; i < 18; ++i) {
            if (dirX < GameObject.headingThresholds[i]) {
                if (dirY <= 0) {
                    return 18 - i;
                }
                return i + 18;
            }
        }
        return 0;
    }
    
    /**
     * (perpX, perpY) is the perpendicular and (alongX, alongY) the slope, both 256 scale. Each part is offset
     * from (x, y) along them: the plate by -14 perpendicular and -13 along, the tire and optional
     * flag by -3 and +2.
     */
    private void drawBikeParts(final Graphics graphics, final int x, final int y, final int perpX, final int perpY, final int alongX, final int alongY, final int dir) {
        final SpriteFont plateFont = GameCanvas.sprites[GameObject.plateSprite];
        final SpriteFont tireFont = GameCanvas.sprites[GameObject.tireSprite];
        tireFont.setPalette(GameObject.tirePalette);
        plateFont.setPalette(GameObject.platePalette);
        plateFont.paint(graphics, 0, dir, (perpX * -14 - alongX * 13 >> 8) + x, (perpY * -14 - alongY * 13 >> 8) + y, 0);
        final int tireOffX = perpX * -3 + alongX * 2;
        final int tireOffY = perpY * -3 + alongY * 2;
        tireFont.paint(graphics, 0, dir, (tireOffX >> 8) + x, (tireOffY >> 8) + y, 0);
        // flagSprite is 113 plus partConfig[5][0], so this matches the case where loadBikeSprites
        // loaded the flag sheet.
        if (GameObject.flagSprite >= 113) {
            final SpriteFont flagFont = GameCanvas.sprites[GameObject.flagSprite];
            flagFont.setPalette(GameObject.flagPalette);
            flagFont.paint(graphics, 0, dir, (tireOffX >> 8) + x, (tireOffY >> 8) + y, 0);
        }
        if (GameObject.boostSprite != null && GameObject.boostTimer > 0) {
            // The heading in 10 degree steps becomes 256-step angle units: heading 9 gives (90 <<
            // 8) / 360 = 64.
            GameUtil.drawRotated(GameObject.boostSprite.getSheet(), GameObject.boostSprite.getFrameId(), graphics, (perpX * -16 - alongX * 23 >> 8) + x, (perpY * -16 - alongY * 23 >> 8) + y, (GameObject.heading * 10 << 8) / 360);
        }
    }
    
    /**
     * Draws the riderSprite frame 5 px across and 2 px along from the rider point. Resting animation
     * 20 uses leanFrame as the frame so the lean shows, and other animations use the sprite's own
     * frame.
     */
    private static void drawDriver(final Graphics graphics, final int x, final int y, final int perpX, final int perpY, final int alongX, final int alongY, final int dir) {
        final int offX = perpX * -5 + alongX * 2;
        final int offY = perpY * -5 + alongY * 2;
        final SpriteFont sheet = GameObject.riderSprite.getSheet();
        if (GameObject.riderSprite.getAnimation() == 20) {
            drawComposite(graphics, sheet, sheet.getFrameId(20, GameObject.leanFrame), (offX >> 8) + x, (offY >> 8) + y, dir, alongX, alongY);
            return;
        }
        drawComposite(graphics, sheet, GameObject.riderSprite.getFrameId(), (offX >> 8) + x, (offY >> 8) + y, dir, alongX, alongY);
    }
    
    /**
     * Removes the object from every contact slot, including bodyObstacle, so the bike stops
     * colliding with it in the current tick.
     */
    private static void clearContacts(final GameObject obstacle) {
        if (GameObject.leftWheelObstacle == obstacle) {
            GameObject.leftWheelObstacle = null;
        }
        if (GameObject.rightWheelObstacle == obstacle) {
            GameObject.rightWheelObstacle = null;
        }
        if (GameObject.leftWheelObstacle2 == obstacle) {
            GameObject.leftWheelObstacle2 = null;
        }
        if (GameObject.rightWheelObstacle2 == obstacle) {
            GameObject.rightWheelObstacle2 = null;
        }
        if (GameObject.probeObstacle == obstacle) {
            GameObject.probeObstacle = null;
        }
        if (GameObject.bodyObstacle == obstacle) {
            GameObject.bodyObstacle = null;
        }
    }
    
    /**
     * Records the obstacle in each free slot whose test point lies inside its box: the probe for
     * probeObstacle, leftWheelPoint for leftWheelObstacle and then leftWheelObstacle2,
     * rightWheelPoint for rightWheelObstacle and then rightWheelObstacle2. A slot is filled only
     * while empty, so the first obstacles in tick order win, and the second slot is tried only
     * after the first is taken.
     */
    private static void checkContacts(final GameObject obstacle, final boolean round) {
        final int[] box = obstacle.updateBounds();
        if (GameObject.probeObstacle == null) {
            final int probeX = GameObject.probePoint.x >> 8;
            final int probeY = GameObject.probePoint.y >> 8;
            if (probeX >= box[0] && probeX <= box[2] && probeY >= box[1] && probeY <= box[3]) {
                GameObject.probeObstacle = obstacle;
                GameObject.probeRound = round;
            }
        }
        if (GameObject.leftWheelObstacle == null) {
            final int wheelX = GameObject.leftWheelPoint.x >> 8;
            final int wheelY = GameObject.leftWheelPoint.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                GameObject.leftWheelObstacle = obstacle;
                GameObject.leftWheelRound = round;
            }
        }
        else if (GameObject.leftWheelObstacle2 == null) {
            final int wheelX = GameObject.leftWheelPoint.x >> 8;
            final int wheelY = GameObject.leftWheelPoint.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                GameObject.leftWheelObstacle2 = obstacle;
                GameObject.leftWheelRound2 = round;
            }
        }
        if (GameObject.rightWheelObstacle == null) {
            final int wheelX = GameObject.rightWheelPoint.x >> 8;
            final int wheelY = GameObject.rightWheelPoint.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                GameObject.rightWheelObstacle = obstacle;
                GameObject.rightWheelRound = round;
            }
        }
        else if (GameObject.rightWheelObstacle2 == null) {
            final int wheelX = GameObject.rightWheelPoint.x >> 8;
            final int wheelY = GameObject.rightWheelPoint.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                GameObject.rightWheelObstacle2 = obstacle;
                GameObject.rightWheelRound2 = round;
            }
        }
    }
    
    /**
     * Pushes one point out of an obstacle and reports whether it did. With round set the obstacle is a
     * circle, otherwise a slab around a line through the obstacle's position at its angle. Null
     * obstacles, and the centre probe against round ones, never collide.
     */
    private static boolean collideWithObject(final PhysicsPoint point, final GameObject obstacle, final boolean round) {
        if (obstacle == null) {
            return false;
        }
        final int[] box = obstacle.updateBounds();
        if (GameObject.centerPoint == point && round) {
            return false;
        }
        // The x range test uses the box from updateBounds. The centre probe skips it because its
        // push goes to the wheels.
        if (GameObject.centerPoint != point && (point.x >> 8 < box[0] || point.x >> 8 > box[2])) {
            return false;
        }
        if (round) {
            // round obstacle: circle inscribed in the top of the box
            final int radius = box[2] - box[0] >> 1 << 8;
            final int centerX = (box[0] << 8) + radius;
            final int centerY = (box[1] << 8) + radius;
            final int dx = point.x - centerX;
            final int dy = point.y - centerY;
            if (dy > radius) {
                return false;
            }
            final int dist = GameCanvas.vectorLength(dx, dy);
            if (dist < radius && dist > 0) {
                point.pushOut(GameObject.scratchPoint, (dx << 8) / dist, (dy << 8) / dist, radius - dist);
                return true;
            }
        }
        else {
            int rotCos = GameCanvas.cos(obstacle.angle);
            int rotSin = GameCanvas.sin(obstacle.angle);
            // The pair is negated when sin is zero or positive, so the normal's y is never
            // positive.
            if (rotSin >= 0) {
                rotSin = -rotSin;
                rotCos = -rotCos;
            }
            final int originX = obstacle.posX << 8;
            int originY = obstacle.posY << 8;
            // Contact is limited to half the length along the line's direction: params[9] for type
            // 233, box width otherwise.
            final int halfLength = ((obstacle.type == 233) ? obstacle.params[9] : (obstacle.bounds[2] - obstacle.bounds[0])) << 8 >> 1;
            final int midX = box[0] + box[2] << 8 >> 1;
            final int midY = box[1] + box[3] << 8 >> 1;
            if (GameCanvas.abs(((midX - point.x) * -rotSin >> 8) + ((midY - point.y) * rotCos >> 8)) > halfLength) {
                return false;
            }
            // Slab half-thickness is 15 px, or 30 px for 235 and 205. For 239 and 241 the line is
            // moved 10 px down.
            int thickness = 3840;
            if (obstacle.type == 235) {
                thickness = 7680;
            }
            if (obstacle.type == 205) {
                thickness = 7680;
            }
            if (obstacle.type == 239) {
                thickness = 3840;
                originY += 2560;
            }
            if (obstacle.type == 241) {
                thickness = 3840;
                originY += 2560;
            }
            final int depth = ((point.x - originX) * rotCos >> 8) + ((point.y - originY) * rotSin >> 8);
            // Types 235 and 205 are one-sided: anything at or below thickness along the normal,
            // even far behind, is pushed out to thickness. Depth -2000 gives a push of 7680 + 2000
            // = 9680.
            if (obstacle.type == 235 || obstacle.type == 205) {
                if (depth <= thickness) {
                    final int push = thickness - depth;
                    if (point == GameObject.centerPoint) {
                        GameObject.leftWheelPoint.pushOut(GameObject.scratchPoint, rotCos, rotSin, push);
                        GameObject.rightWheelPoint.pushOut(GameObject.scratchPoint, rotCos, rotSin, push);
                    }
                    else {
                        point.pushOut(GameObject.scratchPoint, rotCos, rotSin, push);
                    }
                    GameObject.normalX = rotCos;
                    GameObject.normalY = rotSin;
                    return true;
                }
                return false;
            }
            // Other slabs are two-sided. Depth 1000 is pushed along the normal to thickness by
            // 2840, and depth -1000 is pushed the other way by 2840. The normal recorded for the
            // caller flips to match.
            if (depth > 0 && depth <= thickness) {
                final int push = thickness - depth;
                if (point == GameObject.centerPoint) {
                    GameObject.leftWheelPoint.pushOut(GameObject.scratchPoint, rotCos, rotSin, push);
                    GameObject.rightWheelPoint.pushOut(GameObject.scratchPoint, rotCos, rotSin, push);
                }
                else {
                    point.pushOut(GameObject.scratchPoint, rotCos, rotSin, push);
                }
                GameObject.normalX = rotCos;
                GameObject.normalY = rotSin;
                return true;
            }
            if (depth <= 0 && depth >= -thickness) {
                final int push = depth + thickness;
                if (point == GameObject.centerPoint) {
                    GameObject.leftWheelPoint.pushOut(GameObject.scratchPoint, -rotCos, -rotSin, push);
                    GameObject.rightWheelPoint.pushOut(GameObject.scratchPoint, -rotCos, -rotSin, push);
                }
                else {
                    point.pushOut(GameObject.scratchPoint, -rotCos, -rotSin, push);
                }
                GameObject.normalX = -rotCos;
                GameObject.normalY = -rotSin;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Clamps at 166 but does not floor, so negative amounts pass through unchecked.
     */
    public static void addNitro(final int amount) {
        GameObject.nitro += amount;
        if (GameObject.nitro > 166) {
            GameObject.nitro = 166;
        }
    }
    
    /**
     * Called at the start of every gameplay draw, as resume is at the start of every update. Both
     * do nothing.
     */
    public static void beginDraw() {
    }
    
    public static void resume() {
    }
    
    static void lockInput() {
        GameObject.inputLocked = true;
    }
    
    static void unlockInput() {
        GameObject.inputLocked = false;
    }
    
    /**
     * Zeroes only the wheels. The body keeps its velocity. GameCanvas also calls it when the result
     * screen opens, so the bike stops where it finished until levelDone freezes it.
     */
    static void stopWheels() {
        GameObject.leftWheelPoint.setVelocity(0, 0);
        GameObject.rightWheelPoint.setVelocity(0, 0);
    }
    
    /**
     * Applies to the wheels and body but not the ghost.
     */
    static void setVelocityX(final int vel) {
        GameObject.leftWheelPoint.setVelocity(vel, GameObject.leftWheelPoint.getVelocityY());
        GameObject.rightWheelPoint.setVelocity(vel, GameObject.rightWheelPoint.getVelocityY());
        GameObject.bodyPoint.setVelocity(vel, GameObject.bodyPoint.getVelocityY());
    }
    
    static void setVelocityY(final int vel) {
        GameObject.leftWheelPoint.setVelocity(GameObject.leftWheelPoint.getVelocityX(), vel);
        GameObject.rightWheelPoint.setVelocity(GameObject.rightWheelPoint.getVelocityX(), vel);
        GameObject.bodyPoint.setVelocity(GameObject.bodyPoint.getVelocityX(), vel);
    }
    
    static int getVelocityX() {
        return GameObject.leftWheelPoint.getVelocityX();
    }
    
    static int getVelocityY() {
        return GameObject.leftWheelPoint.getVelocityY();
    }
    
    // draws each module of a frame rotated by (rotCos, rotSin) around (x, y)
    private static void drawComposite(final Graphics graphics, final SpriteFont sheet, final int frameId, final int x, final int y, final int dir, final int rotCos, final int rotSin) {
        // Each module's centre, built from its position plus half its size, is rotated by (rotCos, rotSin)
        // and drawn with a frame index rotated by the direction dir in 36 steps. Bit 4 of the flags
        // swaps width and height before halving.
        final int count = sheet.getModuleCount(frameId);
        for (int i = 0; i < count; ++i) {
            final int moduleId = sheet.getModuleId(frameId, i);
            final int moduleFlags = sheet.getModuleFlags(frameId, i, 0);
            int halfW = sheet.getModuleWidth(frameId, i) >> 1;
            int halfH = sheet.getModuleHeight(frameId, i) >> 1;
            if ((moduleFlags & 0x4) != 0x0) {
                final int swap = halfW;
                halfW = halfH;
                halfH = swap;
            }
            final int midX = sheet.getModuleX(frameId, i) + halfW;
            final int midY = sheet.getModuleY(frameId, i) + halfH;
            // The module id is split as id / 9 % 14 for the row passed to drawCentered and id % 9
            // for the column.
            final int row = moduleId / 9 % 14;
            final int column = moduleId % 9;
            // Flags 0, 7, 3 and 4 add the direction to bases 0, 8, 17 and 26, while flags 1, 5, 2
            // and 6 subtract it. Flags 0, column 2 and direction 30 give (2 + 30 + 36) % 36 = 32.
            // Flags 1, column 3 and direction 30 give 9.
            final int rotatedColumn = (((moduleFlags == 0) ? (column + dir)
                    : (moduleFlags == 7) ? (column + 8 + dir)
                    : (moduleFlags == 3) ? (column + 17 + dir)
                    : (moduleFlags == 4) ? (column + 26 + dir)
                    : (moduleFlags == 1) ? (column - dir)
                    : (moduleFlags == 5) ? (column + 8 - dir)
                    : (moduleFlags == 2) ? (column + 17 - dir)
                    : (moduleFlags == 6) ? (column + 26 - dir) : 0) + 36) % 36;
            // Rotation of the centre: x' = x·c - y·s and y' = y·c + x·s, where (c, s) is the
            // slope, or (256, 0) in preview.
            final int rotX = midX * rotCos - midY * rotSin;
            final int rotY = midY * rotCos + midX * rotSin;
            // The last drawCentered argument is 1 when exactly one of the two low flag bits is set.
            if ((moduleFlags & 0x3) != 0x0 && (moduleFlags & 0x3) != 0x3) {
                sheet.drawCentered(graphics, row, rotatedColumn, x + (rotX >> 8), y + (rotY >> 8), 1);
            }
            else {
                sheet.drawCentered(graphics, row, rotatedColumn, x + (rotX >> 8), y + (rotY >> 8), 0);
            }
        }
    }
    
    /**
     * Loads each part's sheet at a base index plus its partConfig offset, and flags it with 1 | 1
     * << (palette + 4): palette 2 gives 65. It then records sheet and palette pairs for drawing.
     * The wheel and overlay sheets share row 4, and row 5 loads only when its offset is not
     * negative.
     */
    public static void loadBikeSprites() {
        GameCanvas.loadCell(85 + GameObject.partConfig[0][0]);
        GameCanvas.setCellField(85 + GameObject.partConfig[0][0], 1 | 1 << GameObject.partConfig[0][1] + 4);
        GameCanvas.loadCell(175 + GameObject.partConfig[1][0]);
        GameCanvas.setCellField(175 + GameObject.partConfig[1][0], 1 | 1 << GameObject.partConfig[1][1] + 4);
        GameCanvas.loadCell(189 + GameObject.partConfig[2][0]);
        GameCanvas.setCellField(189 + GameObject.partConfig[2][0], 1 | 1 << GameObject.partConfig[2][1] + 4);
        GameCanvas.loadCell(190 + GameObject.partConfig[3][0]);
        GameCanvas.setCellField(190 + GameObject.partConfig[3][0], 1 | 1 << GameObject.partConfig[3][1] + 4);
        GameCanvas.loadCell(181 + GameObject.partConfig[4][0]);
        GameCanvas.setCellField(181 + GameObject.partConfig[4][0], 1 | 1 << GameObject.partConfig[4][1] + 4);
        GameCanvas.loadCell(191 + GameObject.partConfig[6][0]);
        GameCanvas.setCellField(191 + GameObject.partConfig[6][0], 1 | 1 << GameObject.partConfig[6][1] + 4);
        if (GameObject.partConfig[5][0] >= 0) {
            GameCanvas.loadCell(195 + GameObject.partConfig[5][0]);
            GameCanvas.setCellField(195 + GameObject.partConfig[5][0], 1 | 1 << GameObject.partConfig[5][1] + 4);
        }
        GameObject.riderSheet = 3 + GameObject.partConfig[0][0];
        GameObject.riderPalette = GameObject.partConfig[0][1];
        GameObject.tireSprite = 93 + GameObject.partConfig[1][0];
        GameObject.tirePalette = GameObject.partConfig[1][1];
        GameObject.wheelSprite = 99 + GameObject.partConfig[4][0];
        GameObject.wheelPalette = GameObject.partConfig[4][1];
        GameObject.shadowSprite = 99 + GameObject.partConfig[4][0];
        GameObject.shadowPalette = GameObject.partConfig[4][1];
        GameObject.plateSprite = 109 + GameObject.partConfig[6][0];
        GameObject.platePalette = GameObject.partConfig[6][1];
        GameObject.flagSprite = 113 + GameObject.partConfig[5][0];
        GameObject.flagPalette = GameObject.partConfig[5][1];
    }
    
    /**
     * Reaction of an obstacle when the bike was pushed by it this tick. A resting 205 starts its
     * launch and raises launching for at least 10 ticks. A mode 0 233 starts tipping away
     * from the bike's side, and a mode 2 233 sets holding so its drop timer runs. A resting 239
     * starts crumbling. A moving 235 pushes both wheels in x.
     */
    private void onContact(final GameObject obstacle) {
        if (obstacle.type == 205 && !GameObject.crashed && obstacle.state == 0) {
            obstacle.state = 1;
            obstacle.animTick = 0;
            GameObject.launching = true;
            GameObject.launchTicks = 10;
            GameObject.pendingSound = obstacle.params[13];
        }
        if (obstacle.type == 233) {
            if (obstacle.params[11] == 0) {
                final int offsetX = this.posX - obstacle.posX;
                if (offsetX < 0) {
                    obstacle.turnSpeed = -1;
                }
                else if (offsetX > 0) {
                    obstacle.turnSpeed = 1;
                }
            }
            else if (obstacle.params[11] == 2) {
                obstacle.holding = true;
                if (obstacle.elapsed == 1000) {
                    obstacle.elapsed = 1000;
                }
            }
        }
        if (obstacle.type == 239 && obstacle.state == 0) {
            obstacle.state = 1;
            GameObject.crumbleTimer = 0;
        }
        if (obstacle.type == 235 && obstacle.state == 1) {
            int push;
            // carrierY at or above 256 is at least 1 px in fixed point, and gives 768000 instead of
            // 1024000.
            if (GameObject.carrierY >= 256) {
                push = 768000;
            }
            else {
                push = 1024000;
            }
            GameObject.leftWheelPoint.applyForce(push, 0);
            GameObject.rightWheelPoint.applyForce(push, 0);
        }
    }
    
    /**
     * Weighted centre of the rig, with the wheels weighing 13 each and the body 5. Wheels at y 0
     * and the body at y -7936 (31 px above) give 5 * -7936 / 31 = -1280, i.e. 5 px above the
     * wheels.
     */
    static void updateCenter() {
        final int totalWeight = GameObject.wheelWeight + GameObject.wheelWeight + GameObject.bodyWeight;
        GameObject.rigCenterX = (GameObject.wheelWeight * GameObject.rightWheelPoint.x + GameObject.wheelWeight * GameObject.leftWheelPoint.x + GameObject.bodyWeight * GameObject.bodyPoint.x) / totalWeight;
        GameObject.rigCenterY = (GameObject.wheelWeight * GameObject.rightWheelPoint.y + GameObject.wheelWeight * GameObject.leftWheelPoint.y + GameObject.bodyWeight * GameObject.bodyPoint.y) / totalWeight;
    }
    
    private static boolean overlaps(final int[] box, final int[] other) {
        return GameCanvas.intersects(box, other);
    }
    
    private boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0x0;
    }
    
    public final void clearFlags() {
        this.flags = 0;
    }
    
    /**
     * Setting 16 also sends event 5 and clearing it sends event 4, even when the bit was already
     * in that state.
     */
    public final void setFlag(final int flag) {
        this.flags |= flag;
        if (flag == 16) {
            this.handleEvent(5);
        }
    }
    
    public final void clearFlag(final int flag) {
        this.flags &= ~flag;
        if (flag == 16) {
            this.handleEvent(4);
        }
    }
    
    /**
     * Objects that belong to no trigger group are removed on the next update. Grouped ones are
     * only disabled so tracking can enable them again.
     */
    private void dismiss() {
        if (this.groupId == -1) {
            this.setFlag(256);
        }
        else {
            this.setFlag(16);
        }
    }
    
    private void setState(final int state) {
        this.state = state;
    }
    
    private void setStateAnim(final int state, final int anim, final int loop) {
        this.state = state;
        this.setAnimation(anim, loop);
    }
    
    /**
     * Creates a type 501 effect in layer 2 at pixel (x, y) with the given sheet and animation. The
     * 1024 and 2048 flags make updateAll remove it after its animation ends. The shared
     * spawnParams is overwritten by each call, but this type reads its params only in init.
     */
    private static void spawnEffect(final int x, final int y, final int sheet, final int anim) {
        GameObject.spawnParams[0] = 501;
        GameObject.spawnParams[2] = x;
        GameObject.spawnParams[3] = y;
        GameObject.spawnParams[4] = sheet;
        GameObject.spawnParams[5] = anim;
        final GameObject effect = createInLayer(501, 2, GameObject.spawnParams);
        effect.setFlag(1024);
        effect.setFlag(2048);
    }
    
    /**
     * Thin hit box for a falling bar: at angles 0 and 128 it is params[9] wide and 10 px tall
     * under posY, and at 64 and 192 it is 10 px wide and params[9] tall. Other angles leave bounds
     * as they were.
     */
    private void updateFallBounds() {
        if (this.angle != 0 && this.angle != 128) {
            if (this.angle == 64 || this.angle == 192) {
                this.bounds[0] = this.posX - 5;
                this.bounds[1] = this.posY - (this.params[9] >> 1);
                this.bounds[2] = this.posX + 5;
                this.bounds[3] = this.posY + (this.params[9] >> 1);
            }
            return;
        }
        this.bounds[0] = this.posX - (this.params[9] >> 1);
        this.bounds[1] = this.posY;
        this.bounds[2] = this.posX + (this.params[9] >> 1);
        this.bounds[3] = this.posY + 10;
    }
    
    // draws a three-part rope: middle pieces outward from the center, then both end caps
    private void drawRope(final Graphics graphics, final int centerX, final int centerY) {
        // Only animations with exactly three frames (start cap, middle, end cap) are drawn.
        final SpriteFont sheet = this.sprite.getSheet();
        if (sheet.getFrameCount(this.params[5]) == 3) {
            final int startId = sheet.getFrameId(this.params[5], 0);
            final int midId = sheet.getFrameId(this.params[5], 1);
            final int endId = sheet.getFrameId(this.params[5], 2);
            int pieceWidth = sheet.getFrameWidth(startId);
            // Each end lies half of (length minus one cap) from the centre along the rotated axis.
            // Middle pieces step 2 px less than their width so they overlap.
            final int halfLength = this.params[9] - pieceWidth >> 1;
            final int rotCos = GameCanvas.cos(this.angle);
            final int rotSin = GameCanvas.sin(this.angle);
            int endX = centerX - GameCanvas.roundFixed(rotSin * halfLength);
            int endY = centerY + GameCanvas.roundFixed(rotCos * halfLength);
            pieceWidth -= 2;
            GameUtil.drawSpriteAt(sheet, midId, rotCos, rotSin, 8);
            GameUtil.drawBuffer(graphics, centerX, centerY);
            // The axis with the larger trig component decides when a piece has passed the end. The
            // end's other coordinate is then clamped to the previous piece so the caps meet the
            // chain.
            final boolean alongX = Math.abs(rotSin) >= Math.abs(rotCos);
            int i = 1;
            while (true) {
                final int pieceX = centerX - GameCanvas.roundFixed(rotSin * pieceWidth * i);
                final int pieceY = centerY + GameCanvas.roundFixed(rotCos * pieceWidth * i);
                reached: {
                    if (alongX) {
                        if ((rotSin <= 0 || pieceX > endX) && (rotSin >= 0 || pieceX < endX)) {
                            break reached;
                        }
                        final int prevY = centerY + GameCanvas.roundFixed(rotCos * pieceWidth * (i - 1));
                        if ((rotCos >= 0 && prevY > endY) || (rotCos <= 0 && prevY < endY)) {
                            endY = prevY;
                        }
                    }
                    else {
                        if ((rotCos <= 0 || pieceY < endY) && (rotCos >= 0 || pieceY > endY)) {
                            break reached;
                        }
                        final int prevX = centerX - GameCanvas.roundFixed(rotSin * pieceWidth * (i - 1));
                        if ((rotSin >= 0 && prevX < endX) || (rotSin <= 0 && prevX > endX)) {
                            endX = prevX;
                        }
                    }
                    GameUtil.drawSprite(sheet, startId, graphics, endX, endY, rotCos, rotSin, 8);
                    GameUtil.drawSprite(sheet, endId, graphics, (centerX << 1) - endX, (centerY << 1) - endY, rotCos, rotSin, 8);
                    return;
                }
                // Pieces are drawn in mirrored pairs, the second reflected through the centre as
                // (2 centerX - x, 2 centerY - y).
                GameUtil.drawBuffer(graphics, pieceX, pieceY);
                GameUtil.drawBuffer(graphics, (centerX << 1) - pieceX, (centerY << 1) - pieceY);
                ++i;
            }
        }
    }
    
    /**
     * Trigger object, with the mode in params[8]. Mode 0 sets off its target, or runs the script
     * in params when params[10] is not zero. Mode 1 tags overlapping pickups with its id on reset
     * and arms view tracking on touch. Mode 2 shows text params[6] as a notification. All modes
     * need params[7] set except mode 1, and a spent trigger disables itself on its next tick.
     */
    private void updateTrigger(final int event) {
        switch (event) {
            case 0:
            case 9: {
                if (this.params[8] == 0) {
                    this.target = findById(this.params[6]);
                }
                else if (this.params[8] == 1) {
                    for (GameObject nextObj, obj = GameObject.layers[1]; obj != null; obj = nextObj) {
                        nextObj = obj.next;
                        if (obj.type == 203 || obj.type == 204 || obj.type == 202) {
                            if (GameCanvas.intersects(this.updateBounds(), obj.updateBounds())) {
                                obj.groupId = this.params[1];
                            }
                        }
                    }
                }
                this.state = 0;
                break;
            }
            case 2: {
                switch (this.state) {
                    case 0: {
                        if (this.params[8] == 0) {
                            if (this.params[7] == 0) {
                                return;
                            }
                            if (this.params[10] != 0) {
                                if (GameCanvas.intersects(this.updateBounds(), GameCanvas.player.bounds) && !GameObject.crashed) {
                                    // params[10] holds the command count, followed by the encoded commands
                                    int cursor = 1;
                                    // Script words are read from params[11] on. Two-byte values
                                    // are little-endian: low + (high << 8), so 57 and 2 give 569.
                                    for (int i = 0; i < this.params[10]; ++i) {
                                        switch (this.params[10 + cursor++]) {
                                            case 102: {
                                                final int soundIndex = this.params[10 + cursor++];
                                                // Command 102 consumes one more word it does not
                                                // use. A sound index below 0 plays nothing.
                                                ++cursor;
                                                if (soundIndex >= 0) {
                                                    GameCanvas.playSound(GameCanvas.soundTable[soundIndex]);
                                                }
                                                break;
                                            }
                                            case 103: {
                                                GameCanvas.stopMusic();
                                                break;
                                            }
                                            case 105: {
                                                final int dialogId = this.params[10 + cursor++] + (this.params[10 + cursor++] << 8);
                                                GameCanvas.dialogOpen = true;
                                                GameCanvas.openDialog(dialogId);
                                                GameCanvas.dialogCloseKey = -1;
                                                break;
                                            }
                                            case 107: {
                                                final int step = this.params[10 + cursor++];
                                                int textId = this.params[10 + cursor++] + (this.params[10 + cursor++] << 8);
                                                // A value of 2141 becomes -1 and leaves hintTextId
                                                // alone, though tutorialStep is still set.
                                                if (textId == 2141) {
                                                    textId = -1;
                                                }
                                                if (textId >= 0) {
                                                    GameCanvas.hintTextId = textId;
                                                }
                                                GameCanvas.tutorialStep = step;
                                                break;
                                            }
                                            case 108: {
                                                GameCanvas.clearTutorial();
                                                break;
                                            }
                                            case 118: {
                                                final GameObject found = findById(this.params[10 + cursor++] + (this.params[10 + cursor++] << 8));
                                                // Enables and sets off the object only if it was not
                                                // already triggered. A trigger target also gets
                                                // params[7] 1 so it becomes active.
                                                if (!found.triggered) {
                                                    found.clearFlag(16);
                                                    found.triggered = true;
                                                    if (found.type == 234) {
                                                        found.params[7] = 1;
                                                    }
                                                }
                                                break;
                                            }
                                            case 119: {
                                                final GameObject found = findById(this.params[10 + cursor++] + (this.params[10 + cursor++] << 8));
                                                // Disables the object and clears triggered. A
                                                // trigger target also gets params[7] 0.
                                                found.setFlag(16);
                                                found.triggered = false;
                                                if (found.type == 234) {
                                                    found.params[7] = 0;
                                                }
                                                break;
                                            }
                                            case 121: {
                                                final GameObject found = findById(this.params[10 + cursor++] + (this.params[10 + cursor++] << 8));
                                                final int newX = (this.params[10 + cursor++] + (this.params[10 + cursor++] << 8)) * 100 / 100;
                                                final int newY = (this.params[10 + cursor++] + (this.params[10 + cursor++] << 8)) * 100 / 100;
                                                found.setPosition(newX, newY);
                                                break;
                                            }
                                            case 122: {
                                                GameObject.inputLocked = false;
                                                break;
                                            }
                                            case 123: {
                                                GameObject.inputLocked = true;
                                                break;
                                            }
                                            case 124: {
                                                final GameObject found = findById(this.params[10 + cursor++] + (this.params[10 + cursor++] << 8));
                                                // Appends the object's position to pathPoints as the
                                                // next pair.
                                                int idx = GameObject.pathCount << 1;
                                                GameObject.pathPoints[idx++] = found.posX;
                                                GameObject.pathPoints[idx] = found.posY;
                                                ++GameObject.pathCount;
                                                break;
                                            }
                                            case 127: {
                                                final int left = (this.params[10 + cursor++] + (this.params[10 + cursor++] << 8)) * 100 / 100;
                                                final int top = (this.params[10 + cursor++] + (this.params[10 + cursor++] << 8)) * 100 / 100;
                                                final int right = (this.params[10 + cursor++] + (this.params[10 + cursor++] << 8)) * 100 / 100;
                                                final int bottom = (this.params[10 + cursor++] + (this.params[10 + cursor++] << 8)) * 100 / 100;
                                                // The rectangle arrives in pixels and is stored in
                                                // tiles by dividing by 20.
                                                GameObject.blockers[GameObject.blockerCount][0] = left / 20;
                                                GameObject.blockers[GameObject.blockerCount][1] = top / 20;
                                                GameObject.blockers[GameObject.blockerCount][2] = right / 20;
                                                GameObject.blockers[GameObject.blockerCount][3] = bottom / 20;
                                                ++GameObject.blockerCount;
                                                break;
                                            }
                                            case 128: {
                                                final GameObject found = findById(this.params[10 + cursor++] + (this.params[10 + cursor++] << 8));
                                                found.hasSegments = true;
                                                final SpriteFont sheet = found.sprite.getSheet();
                                                final int midId = sheet.getFrameId(found.params[5], 1);
                                                found.segmentSpacing = sheet.getFrameWidth(midId);
                                                // Segment count is the length over the middle frame
                                                // width plus one: params[9] 100 with spacing 20
                                                // gives 6.
                                                found.segmentCount = found.params[9] / found.segmentSpacing + 1;
                                                for (int j = 0; j < found.segmentOffsets.length; ++j) {
                                                    found.segmentOffsets[j] = 0;
                                                }
                                                break;
                                            }
                                            case 129: {
                                                GameCanvas.timerRunning = true;
                                                break;
                                            }
                                            case 130: {
                                                if (GameCanvas.screenId == 27) {
                                                    GameCanvas.setScreen(41);
                                                }
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                    this.state = 2;
                                }
                            }
                            // Without a target the script branch is all this trigger does.
                            if (this.target == null) {
                                return;
                            }
                            if (GameCanvas.intersects(this.updateBounds(), GameCanvas.player.bounds) && !GameObject.crashed) {
                                // The target is set off, and a trigger target also gets params[7]
                                // 1 so its own tick starts checking.
                                this.target.triggered = true;
                                this.checkpointMark = GameObject.checkpointId;
                                this.target.checkpointMark = GameObject.checkpointId;
                                if (this.target.type == 234) {
                                    this.target.params[7] = 1;
                                }
                                this.state = 2;
                            }
                            return;
                        }
                        if (this.params[8] == 1) {
                            // Tracking is armed on touch even after a crash, unlike mode 0.
                            if (GameCanvas.intersects(this.updateBounds(), GameCanvas.player.bounds)) {
                                GameObject.tracking = true;
                                GameObject.trackDistance = this.params[4];
                                GameObject.trackStartX = Display2.getViewX(1);
                                GameObject.trackCount = this.params[9];
                                GameObject.trackId = this.params[1];
                                this.state = 2;
                            }
                            return;
                        }
                        if (this.params[8] == 2) {
                            if (this.params[7] == 0) {
                                return;
                            }
                            if (GameCanvas.intersects(this.updateBounds(), GameCanvas.player.bounds)) {
                                GameCanvas.showNotification(GameCanvas.getString(this.params[6]));
                                this.state = 2;
                            }
                        }
                        return;
                    }
                    case 2: {
                        this.checkpointMark = GameObject.checkpointId;
                        this.setFlag(16);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Clears launching unless a type 205 launch started fewer than launchTicks ticks ago.
     */
    private static void endLaunch(final boolean b) {
        if (GameObject.launchTicks > 0) {
            return;
        }
        GameObject.launching = false;
    }
    
    /**
     * 0 enables the object and 1 disables it. Both also send events 4 and 5 through the flag
     * setters.
     */
    public final void setEnabled(final int mode) {
        switch (mode) {
            case 0: {
                this.clearFlag(16);
                break;
            }
            case 1: {
                this.setFlag(16);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Carrier. Reset finds the destination by params[11]. Once triggered, it moves from its own
     * position toward the destination in fixed point, then shows animation params[5] in state 2
     * and clears triggered.
     */
    private void updateCarrier(final int event) {
        switch (event) {
            case 0:
            case 9: {
                this.state = 0;
                this.updateBounds();
                this.target = findById(this.params[11]);
                break;
            }
            case 2: {
                checkContacts(this, false);
                switch (this.state) {
                    case 0: {
                        if (this.triggered) {
                            GameObject.carrierX = this.posX << 8;
                            GameObject.carrierY = this.posY << 8;
                            final int dx = (this.target.posX << 8) - GameObject.carrierX;
                            final int dy = (this.target.posY << 8) - GameObject.carrierY;
                            final int dist = GameCanvas.vectorLength(dx, dy);
                            // The unit direction (256 scale) shifted left by 3 is 2048, i.e. 8 px
                            // per tick.
                            GameObject.carrierVelX = (dx << 8) / dist << 3;
                            GameObject.carrierVelY = (dy << 8) / dist << 3;
                            GameObject.activeCarrier = this;
                            this.setStateAnim(1, this.sprite.getAnimation() + 1, -1);
                            GameCanvas.playSound(34);
                        }
                        return;
                    }
                    case 1: {
                        // Only the carrier that last started moving owns the shared carrier values,
                        // so an older carrier stops where it is.
                        if (GameObject.activeCarrier == this) {
                            GameObject.carrierX = GameUtil.approach(GameObject.carrierX, GameObject.carrierVelX, this.target.posX << 8);
                            GameObject.carrierY = GameUtil.approach(GameObject.carrierY, GameObject.carrierVelY, this.target.posY << 8);
                            this.posX = GameObject.carrierX >> 8;
                            this.posY = GameObject.carrierY >> 8;
                            if (this.posX == this.target.posX && this.posY == this.target.posY) {
                                this.setStateAnim(2, this.params[5], -1);
                            }
                        }
                        return;
                    }
                    case 2: {
                        this.triggered = false;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                return;
            }
        }
        // Reached only from reset and restore, which also clear triggered.
        this.triggered = false;
    }
    
    /**
     * True when the object's box meets a 10 by 20 box around the centre probe or around the body
     * point.
     */
    private boolean touchesBike() {
        setBox(GameObject.boundsBuf, GameObject.centerPoint.x >> 8, GameObject.centerPoint.y >> 8, 10, 20);
        if (GameCanvas.intersects(this.updateBounds(), GameObject.boundsBuf)) {
            return true;
        }
        setBox(GameObject.boundsBuf, GameObject.bodyPoint.x >> 8, GameObject.bodyPoint.y >> 8, 10, 20);
        return GameCanvas.intersects(this.updateBounds(), GameObject.boundsBuf);
    }
    
    /**
     * Level objects always go into layer 1.
     */
    public static GameObject create(final int type, final int[] params) {
        return createInLayer(type, 1, params);
    }
    
    // inserts the new object into its layer list sorted by draw order
    private static GameObject createInLayer(final int type, final int layerIndex, final int[] params) {
        // init runs before the object is linked, so drawOrder is known for the sort below.
        final GameObject obj = new GameObject();
        obj.init(type, params);
        obj.layer = layerIndex;
        obj.sortKey = obj.drawOrder << 20;
        GameObject before = null;
        GameObject after;
        for (after = GameObject.layers[layerIndex]; after != null; after = after.next) {
            // The loop stops at the first object with a larger drawOrder, so a new object goes
            // after all existing ones of equal order, keeping insertion order.
            if (obj.sortKey < after.drawOrder << 20) {
                break;
            }
            // Type 230 breaks the tie only against a type 16 object, so a drawOrder 31 sprite goes
            // before the drawOrder 31 tile object.
            if (obj.type == 230 && obj.sortKey <= after.drawOrder << 20 && after.type == 16) {
                break;
            }
            before = after;
        }
        obj.prev = before;
        obj.next = after;
        if (before == null) {
            GameObject.layers[layerIndex] = obj;
        }
        else {
            before.next = obj;
        }
        if (after != null) {
            after.prev = obj;
        }
        return obj;
    }
}
