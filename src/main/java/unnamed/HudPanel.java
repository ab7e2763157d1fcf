package unnamed;

/**
 * The object at the end of a level: points, a polygon or a circle (shape 1, 2, 3; 0 none) that
 * turns at the top of the field, hurts the player on contact and loses strength to the player's
 * weapons. State 0 off, 1 on, 2 dying, 3 gone.
 */
public final class HudPanel {
    private static final int RADIUS = 3000;
    private static final int DYING_FRAMES = 20;
    /** A point's drawn radius, about 16 px on a 240 px screen: drawOrbit draws r/8 segments a quarter, none under 8 px. */
    private static final int POINT_RADIUS = 1400;

    int state;
    int shape;
    /**
     * 17 has bit 16 without 32, so this list holds Vec2 points, room for six.
     */
    final DataList points = new DataList(17, 6);
    int[] outline;
    Vec2[] vertices;
    final Vec2 position = new Vec2(0, -5000);
    final Transform transform = new Transform();
    final Vec2 center = new Vec2(0, -5000);
    final Rect bounds = new Rect();

    private final GameView game;
    private int levelShape;
    private int levelStrength;
    private int strength;
    private int frames;

    HudPanel(GameView game) {
        this.game = game;
    }

    /** Level table columns 2 and 3: the shape, and the hits it takes. */
    void setup(int shape, int strength) {
        levelShape = shape;
        levelStrength = strength;
        reset();
    }

    /** Back to the object setup chose, switched off. */
    void reset() {
        state = 0;
        shape = levelShape;
        strength = levelStrength;
        frames = 0;
        transform.center.copy(center);
        transform.angle = 0;
        // New triangle vertices on each reset, relative to position, so earlier changes do not
        // carry over.
        vertices = new Vec2[] {new Vec2(0, -RADIUS), new Vec2(RADIUS, RADIUS), new Vec2(-RADIUS, RADIUS)};
        outline = new int[vertices.length];
        points.count = 0;
        if (shape == 1) {
            // Only the points shape has points; for the other shapes place positions nothing.
            for (int i = 0; i < 6; i++) {
                points.addVec();
            }
        }
        place();
    }

    void setState(int s) {
        state = s;
    }

    /** Points and bounds in the world at the current angle. */
    private void place() {
        for (int i = 0; i < points.count; i++) {
            // Evenly spaced over a 1024 turn. Six points sit at 0, 170, 341, 512, 682 and 853 past
            // the angle.
            int a = transform.angle + i * 1024 / points.count;
            // The shift takes sin and cos as 1024ths, putting each point RADIUS from center.
            points.getVec(i).set(center.x + (MathUtil.sin(a) * RADIUS >> 10), center.y + (MathUtil.cos(a) * RADIUS >> 10));
        }
        // the circle is the 2000 square GameView also tests against the player
        int half = shape == 3 ? 1000 : RADIUS;
        bounds.set(center.x - half, center.y - half, 2 * half, 2 * half);
    }

    void update() {
        if (state == 1) {
            frames++;
            // 6 units a frame: a 1024 turn takes about 171 frames, about 10 s at 60 ms a tick.
            transform.angle = frames * 6;
            place();
            boolean hit = false;
            if (shape == 1) {
                // `|=` always evaluates tryHit, so every point is tested even after one has hit.
                for (int i = points.lastIndex(); i >= 0; i--) {
                    Vec2 p = points.getVec(i);
                    hit |= game.tryHit(p.x, p.y, true);
                }
            } else if (shape != 0) {
                hit = game.collideWith(bounds, (byte) 1, true);
            }
            // Any number of hits in one frame cost one unit of strength.
            if (hit && --strength <= 0) {
                state = 2;
                frames = 0;
                // Points are awarded once, on the switch to dying.
                game.awardPoints(5000, levelStrength, center.x, center.y);
            }
        } else if (state == 2) {
            // A blast every 4th dying frame: frames 0, 4, ... 20, six in all.
            if (frames % 4 == 0) {
                game.spawnBlast(center.x + MathUtil.randomRange(-RADIUS, RADIUS), center.y + MathUtil.randomRange(-RADIUS, RADIUS));
            }
            if (++frames > DYING_FRAMES) {
                state = 3;
            }
        }
    }

    /** The collider's outline in lines and circles; it blinks while dying. */
    void draw(GameGraphics g) {
        // Drawn while on; while dying, only on even frames.
        if (state != 1 && (state != 2 || frames % 2 == 1)) {
            return;
        }
        g.setColor(state == 1 ? 0xff40ff : 0xffffff);
        int cx = GameView.toScreenX(center.x);
        int cy = GameView.toScreenY(center.y);
        if (shape == 1) {
            for (int i = 0; i < points.count; i++) {
                Vec2 p = points.getVec(i);
                // The world radius is taken through the screen mapping, so it scales with the
                // view.
                int r = GameView.toScreenX(p.x + POINT_RADIUS) - GameView.toScreenX(p.x);
                GameView.drawOrbit(g, GameView.toScreenX(p.x), GameView.toScreenY(p.y), r, r);
            }
        } else if (shape == 2) {
            // Each obtain is paired with one of the releases below.
            Vec2 a = Vec2.obtain();
            Vec2 b = Vec2.obtain();
            for (int i = 0; i < vertices.length; i++) {
                a.copy(vertices[i]);
                a.add(position);
                transform.apply(a, a);
                b.copy(vertices[(i + 1) % vertices.length]);
                b.add(position);
                transform.apply(b, b);
                g.drawLine(GameView.toScreenX(a.x), GameView.toScreenY(a.y), GameView.toScreenX(b.x), GameView.toScreenY(b.y));
            }
            Vec2.release();
            Vec2.release();
        } else if (shape == 3) {
            int r = GameView.toScreenX(center.x + 1000) - cx;
            GameView.drawOrbit(g, cx, cy, r, r);
        }
    }
}
