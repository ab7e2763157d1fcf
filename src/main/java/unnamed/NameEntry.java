package unnamed;

/**
 * Drives the game modes 1 to 5 (kind; 0 is the campaign): 1 endless, enemies crossing the field
 * on straight paths while the player has no weapon; 2 a challenge whose spawns follow the name
 * typed for it; 3 the level scripts one after another, turned and faster each round; 4 the
 * level-end objects against the clock; 5 five challenges (table 294) with medals at their goals.
 */
public final class NameEntry {
    /** Table 294, one row per challenge: spawn interval, first wave, then goals for medals 3, 2, 1. */
    private static final int CHALLENGES = 294;
    /**
     * Table 292 has one row per level. Column 0 is the level's script, and column 2 is nonzero for
     * levels with an end object.
     */
    private static final int LEVELS = 292;
    /** Mode 2's spawns: frames between them and the waves it draws from. */
    private static final int NAMED_INTERVAL = 45;
    private static final int[] NAMED_WAVES = {0, 1, 2, 3, 4, 5};

    int kind;
    int tier;
    int bonus;
    int spawnDelay;
    int spawnX;
    int spawnY;
    /**
     * These are five (x, y) pairs, matching spawnCount.
     */
    int[] spawnPoints = {-8000, -12000, 0, -12000, 8000, -12000, -12000, -4000, 12000, -4000};
    int spawnIndex;
    int spawnCount = 5;
    int angle;
    int[] waves = {0, 1, 2};
    int waveSlot;
    int interval = 60;
    int timeOffset = 10000;
    int speed;
    int targetSpeed;
    int lastScore;
    int scoreGoal1;
    int scoreGoal2;
    int scoreGoal3;
    int stage;
    int state;
    int modeIndex;
    final GameView game;

    private final int[] path = new int[9];
    private int lastPath;
    private int seed;
    private int random;
    private int script;
    private int scriptRow;
    private int round;

    NameEntry(GameView game) {
        this.game = game;
    }

    /** Starts mode (0 the campaign); mode 5 takes its challenge from flags. */
    void start(int mode, int flags) {
        kind = mode;
        // The challenge index sits above the low three bits of flags, so flags 17 gives 2. A
        // negative flags gives challenge 0.
        modeIndex = stage = flags < 0 ? 0 : flags >> 3;
        if (kind == 5) {
            // scoreGoal1 is the medal-1 goal (column 4) and scoreGoal3 the medal-3 goal (column
            // 2), in the same columns that rank reads.
            scoreGoal1 = Resources.getTableValue(CHALLENGES, modeIndex, 4);
            scoreGoal2 = Resources.getTableValue(CHALLENGES, modeIndex, 3);
            scoreGoal3 = Resources.getTableValue(CHALLENGES, modeIndex, 2);
            // Because modeIndex is never negative, the seed is at least 1, and each challenge
            // repeats its own sequence.
            seed = modeIndex + 1;
        }
        // reset clears state, so the starting state of the mode has to be set after it.
        reset();
        state = kind == 2 ? 2 : 0;
    }

    /** Clears one run's progress; what start set stays, as a retry does not start again. */
    void reset() {
        spawnIndex = 0;
        spawnDelay = 0;
        angle = 0;
        waveSlot = 0;
        bonus = 0;
        lastScore = 0;
        state = 0;
        lastPath = 0;
        // Restarting the generator from seed makes a retry spawn exactly the same sequence again.
        random = seed;
        script = -1;
        scriptRow = 0;
        round = 0;
        // Integer division truncates at each step. With timeOffset 10000, the divisor is 10420000
        // / 180000 = 57, giving 143719. timeOffset must keep the divisor at 1 or more.
        targetSpeed = 8192000 / ((180000 + (timeOffset << 10)) / 180000);
        speed = targetSpeed;
    }

    /** The challenge name decides mode 2's spawns; PlanetMapCanvas has put it in text 35, and letters past it are stale. */
    void setName(char[] name) {
        seed = 1;
        int length = TextUtil.getText(35).length();
        // This builds a hash in the manner of String.hashCode, starting from 1 and wrapping on
        // overflow: the name "A" gives 96.
        for (int i = 0; i < length && i < name.length; i++) {
            seed = seed * 31 + name[i];
        }
    }

    void setState(int s) {
        state = s;
    }

    void restartSpawns() {
        spawnIndex = 0;
    }

    /** 0 <= r < n, repeating for the same seed. */
    private int nextRandom(int n) {
        // This generator wraps on int overflow. The unsigned shift keeps the result non-negative,
        // so the remainder falls in 0..n-1; n must be above 0.
        random = random * 1103515245 + 12345;
        return (random >>> 8) % n;
    }

    /**
     * A path slot with a straight path from (x, y) through the field along angle to the border;
     * speed is time per distance. With every slot busy it hands back the slot used last.
     */
    int pickPath(int x, int y, int a, int time) {
        if (GameView.countFreePaths() == 0) {
            return lastPath;
        }
        // This is the point the path passes through, on a radius of 6000 at angle a; angle 0 gives
        // (0, 6000).
        int tx = MathUtil.sin(a) * 6000 >> 10;
        int ty = MathUtil.cos(a) * 6000 >> 10;
        int dx = tx - x;
        int dy = ty - y;
        // extend from the field point until one coordinate meets the border exactly
        long k = Long.MAX_VALUE;
        if (dx != 0) {
            // k is the distance, in 1/1024 of (dx, dy), from the through point to the ±20000
            // border along each axis, and the nearer one wins. If both dx and dy are 0, k stays at
            // Long.MAX_VALUE and the products are 0.
            k = Math.min(k, ((long) (dx > 0 ? 20000 : -20000) - tx << 10) / dx);
        }
        if (dy != 0) {
            k = Math.min(k, ((long) (dy > 0 ? 20000 : -20000) - ty << 10) / dy);
        }
        int ex = MathUtil.clamp((int) (tx + (dx * k >> 10)), -20000, 20000);
        int ey = MathUtil.clamp((int) (ty + (dy * k >> 10)), -20000, 20000);
        // Truncation can leave both coordinates just short of the border; for example dx 6000 from
        // 0 reaches 19998. Then y is put on the border in the direction of travel, or at -20000
        // when dy is 0.
        if (Math.abs(ex) != 20000 && Math.abs(ey) != 20000) {
            ey = dy > 0 ? 20000 : -20000;
        }
        // The through point is reached at frame first, and the border at the summed frames, capped
        // at 499.
        int first = frames(x - tx, y - ty, time);
        path[0] = x;
        path[1] = y;
        path[2] = 0;
        path[3] = tx;
        path[4] = ty;
        path[5] = first;
        path[6] = ex;
        path[7] = ey;
        path[8] = Math.min(first + frames(ex - tx, ey - ty, time), 499);
        lastPath = game.addPath(path, 3, 1);
        return lastPath;
    }

    private static int frames(int dx, int dy, int time) {
        // The time is the distance times time, shifted down by 25, with at least 10 frames.
        // Distance 6000 at speed 143719 gives 25, so a larger speed value means a slower path.
        return Math.max(10, (int) ((long) MathUtil.isqrt((long) dx * dx + (long) dy * dy) * time >> 25));
    }

    /** Modes 2 and 5: a wave on a path of their own every interval, chosen by the run's seed. */
    void updateSpawner() {
        // Because of the post-decrement, a delay of 45 returns on 45 calls and spawns on the 46th.
        // A delay of 0, as after reset, spawns at once.
        if (spawnDelay-- > 0) {
            return;
        }
        int wave;
        if (kind == 5) {
            spawnDelay = Resources.getTableValue(CHALLENGES, modeIndex, 0);
            // The result is the row's first wave or one of the two after it.
            wave = Resources.getTableValue(CHALLENGES, modeIndex, 1) + nextRandom(3);
        } else {
            spawnDelay = NAMED_INTERVAL;
            wave = NAMED_WAVES[nextRandom(NAMED_WAVES.length)];
        }
        // x falls in -8000..7999, and every wave starts at y -12000.
        int x = nextRandom(16000) - 8000;
        // The nextRandom calls run in a fixed order: the wave, then x, then the angle. Reordering
        // them changes every seeded run. The angle is drawn even when pickPath reuses the last
        // path.
        game.spawnWave(wave, 0, pickPath(x, -12000, nextRandom(1024), speed), 0, 0);
    }

    /** Mode 3: the level scripts' rows in turn; each round turns the enemy types and runs faster, mirrored every other. */
    void updateWaves() {
        // A new script starts on the first call, and again once every row of the current one has
        // been spawned.
        if (script == -1 || scriptRow == Resources.getHeight(script)) {
            // round counts the scripts started, so after 25 of them the levels begin again from
            // level 0.
            int level = round % 25;
            script = Resources.getTableValue(LEVELS, level, 0);
            scriptRow = 0;
            round++;
        }
        if (game.checkWaveCondition(Resources.getTableValue(script, scriptRow, 0))) {
            // turns is 0 for the first 25 scripts and 1 for the next 25, and so on. An odd turns
            // value mirrors the wave.
            int turns = (round - 1) / 25;
            game.spawnPathWave(script, scriptRow, Resources.getTableValue(script, scriptRow, 6), turns, turns, (turns & 1) != 0);
            GameView.stateElapsed = 0;
            scriptRow++;
        }
    }

    /** Mode 4: the levels with an end object one after another; after the last the run ends. */
    void finish() {
        // From state 3 the search starts before level 0, so it finds the first level with an end
        // object.
        int level = GameView.state == 3 ? -1 : GameView.currentLevel();
        // This skips levels whose column 2 is 0 and stops at 25.
        do {
            level++;
        } while (level < 25 && Resources.getTableValue(LEVELS, level, 2) == 0);
        if (level < 25) {
            game.setCurrentLevel(level);
            game.changeState(4);
        } else {
            game.changeState(6);
        }
    }

    /** Frame of sprite 84 for a challenge's score: 1, 2, 3 for the goals met, 4 for none. */
    static int rank(int challenge, int score) {
        for (int medal = 1; medal <= 3; medal++) {
            // The goal for medal m is in column 5 - m. Trying medal 1 first means the first goal
            // met decides the frame.
            if (score >= Resources.getTableValue(CHALLENGES, challenge, 5 - medal)) {
                return medal;
            }
        }
        return 4;
    }

    static int rankFor(int stage, int score) {
        return rank(stage, score);
    }
}
