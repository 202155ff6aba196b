/**
 * Particle effects in the race view: a pool of live effects, each drawn by one of
 * AppTHQMXTV's drawSparks/drawRings/drawSmoke/drawSpray routines from its fields and its
 * progress, plus the seeded generator those routines and the background draws reseed so the
 * same particles come out every frame. Time is the game clock, so effects stop with a pause.
 */

import java.util.Random;
public class EffectsPlayer {

    private static final int SPARKS = 0;
    private static final int RINGS = 1;
    private static final int SMOKE = 2;
    private static final int SPRAY = 3;

    // Effects beyond this many live ones are not started.
    private static final EffectsPlayer[] pool = new EffectsPlayer[48];
    /**
     * pool[0..liveCount) are live; entries past it are finished objects kept for reuse.
     */
    private static int liveCount;

    // Only ever reseeded with setSeed; never shared with AudioPlayer.nextRandom.
    private static final Random random = new Random();

    /** Counts world scroll steps. */
    public static int wrapCount;

    // Meaning per kind, as the draw routines read them:
    // sparks: x/y world centre, spread/angle direction (1/1024 units), count, seed;
    // rings: x entity, y direction in degrees, spread distance range, count, angle seed;
    // smoke: x/y world position, spread particle count, count distance range, angle seed;
    // spray: x entity, spread particle count, count distance range, angle direction and seed,
    // timer boost (-1 idle).
    public int x;
    public int y;
    public int count;
    public int spread;
    public int angle;
    public int seed;
    public int timer;

    private int kind;
    private int startTime;
    private int duration;

    public static void setSeed(int value) {
        random.setSeed(value);
    }

    // Next value in [0, bound) of the seeded sequence; bound must be positive.
    public static int nextInt(int bound) {
        return random.nextInt(bound);
    }

    // Elapsed game time of this effect; with getDenominator it gives the progress.
    public int getNumerator() {
        return AppTHQMXTV.clockPosition() - startTime;
    }

    public int getDenominator() {
        return duration;
    }

    // The sparks shooting up from the finish line. They repeat for the whole race with a new
    // pattern each round; there is one finish line, so a second spawn moves the live sparks.
    public static void spawn(int worldX, int worldY) {
        EffectsPlayer e = null;
        for (int i = 0; i < liveCount; i++) {
            // Only spawn starts sparks and it reuses a live one, so at most one exists.
            if (pool[i].kind == SPARKS) {
                e = pool[i];
            }
        }
        if (e == null) {
            e = start(SPARKS, 1500);
        }
        if (e != null) {
            e.x = worldX;
            e.y = worldY;
            e.spread = 0;
            // 512 of the 1024 units is half a turn.
            e.angle = 512;
            e.count = 20;
        }
    }

    // A fan of dust thrown from an entity: count particles going out up to range world units
    // in the direction dirDeg (180 is straight up).
    public static void spawnParticles(int entity, int dirDeg, int range, int particles) {
        EffectsPlayer e = start(RINGS, 800);
        if (e != null) {
            e.x = entity;
            e.y = dirDeg;
            e.spread = range;
            e.count = particles;
            e.angle = AudioPlayer.nextRandom();
        }
    }

    // Exhaust from a bike, blown out backwards along the bike's angle; a boost timer above 0
    // makes it bigger and brighter.
    public static void emitExhaust(int car, int particles, int range, int boost) {
        EffectsPlayer e = start(SPRAY, 500);
        if (e != null) {
            e.x = car;
            e.spread = particles;
            e.count = range;
            e.timer = boost;
            // The shift divides by 4096 and floors: angles[car] = 8192 gives 114, so angle 384;
            // -100 gives -2.
            e.angle = 270 + (AppTHQMXTV.angles[car] * 57 >> 12);
        }
    }

    // Dirt kicked up where a driven wheel touches the ground.
    public static void emitWheelDust(int car, int wheel) {
        EffectsPlayer e = start(SMOKE, 600);
        if (e != null) {
            e.x = AppTHQMXTV.bodyPosX[wheel];
            e.y = AppTHQMXTV.bodyPosY[wheel];
            e.spread = 2;
            e.count = 8000;
            e.angle = AudioPlayer.nextRandom();
        }
    }

    // Draws every live effect and drops those that have run their time; the finish sparks
    // start over instead.
    public static void render() {
        int now = AppTHQMXTV.clockPosition();
        for (int i = 0; i < liveCount; ) {
            EffectsPlayer e = pool[i];
            // Ages are measured on the game clock, so a pause keeps effects alive until it ends.
            if (now - e.startTime >= e.duration) {
                if (e.kind != SPARKS) {
                    // Swap-remove: the last live effect fills slot i and the finished object parks
                    // past liveCount for start to reuse; skipping i++ makes the moved one get
                    // checked and drawn this pass.
                    pool[i] = pool[--liveCount];
                    pool[liveCount] = e;
                    continue;
                }
                // Sparks never expire: a new start and seed give the next round a new pattern.
                e.startTime = now;
                e.seed = AudioPlayer.nextRandom();
            }
            switch (e.kind) {
                case SPARKS:
                    AppTHQMXTV.drawSparks(e);
                    break;
                case RINGS:
                    AppTHQMXTV.drawRings(e);
                    break;
                case SMOKE:
                    AppTHQMXTV.drawSmoke(e);
                    break;
                default:
                    AppTHQMXTV.drawSpray(e);
                    break;
            }
            i++;
        }
    }

    // Removes all effects (race start).
    public static void clear() {
        // Pooled objects stay in the array; start reuses them.
        liveCount = 0;
    }

    // Takes a free pool entry and starts it now, or returns null when the pool is full.
    private static EffectsPlayer start(int kind, int duration) {
        if (liveCount == pool.length) {
            return null;
        }
        EffectsPlayer e = pool[liveCount];
        // Objects are created only the first time a slot is reached.
        if (e == null) {
            e = pool[liveCount] = new EffectsPlayer();
        }
        liveCount++;
        e.kind = kind;
        e.duration = duration;
        e.startTime = AppTHQMXTV.clockPosition();
        // The seed comes from the unseeded generator, so each effect differs; the seeded one is
        // kept for repeatable redraws.
        e.seed = AudioPlayer.nextRandom();
        // Cleared so a reused object never carries an old boost; emitExhaust sets its own
        // afterwards.
        e.timer = 0;
        return e;
    }
}
