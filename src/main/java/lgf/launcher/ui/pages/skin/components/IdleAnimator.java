/*
 * Drives an idle animation for a character rig by writing angles and offsets onto JavaFX Rotate
 * and Translate transforms that the caller supplies. Each tick advances a clock and computes a
 * four-second breathing cycle plus slow smoothed noise for weight shift, head and cape. It then
 * adds the pose of an occasional keyframed gesture, picked at random by weight. Gestures alternate
 * with quiet dwell periods. The clock, current gesture, dwell and jitter live in the instance, so
 * one animator drives one rig, and tick must be called repeatedly with elapsed seconds.
 */
package lgf.launcher.ui.pages.skin.components;

import java.util.List;
import java.util.random.RandomGenerator;

import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Has no timer of its own; it moves only when the caller invokes tick.
 */
final class IdleAnimator
{
    @FunctionalInterface
    private interface Ease
    {
        double apply(double t);
    }

    /**
     * With k above 1 this extrapolates past b, which is how easeOutBack makes a gesture overshoot
     * its key pose.
     */
    private static double lerp(double a, double b, double k)
    {
        return a + (b - a) * k;
    }

    private static double clamp01(double t)
    {
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }

    /** Perlin smootherstep : easing natif C2, sans accrochage aux rebords. */
    private static double smootherstep(double t)
    {
        // Clamping keeps progress outside [0,1] from pushing the polynomial past its endpoints;
        // for example t = 0.5 gives 0.125 * (-6 + 10) = 0.5, and slope and curvature are zero at
        // both ends.
        t = clamp01(t);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double easeInOutCubic(double t)
    {
        t = clamp01(t);
        // Both halves meet at 0.5 when t = 0.5; t = 0.25 gives 4 * 0.015625 = 0.0625.
        return t < 0.5 ? 4 * t * t * t
                : 1 - Math.pow(-2 * t + 2, 3) / 2;
    }

    private static double easeOutCubic(double t)
    {
        t = clamp01(t);
        return 1 - Math.pow(1 - t, 3);
    }

    private static double easeOutBack(double t)
    {
        t = clamp01(t);
        double c1 = 2.4; // dépassement ~18 %
        double p = t - 1;
        // Endpoints check out: t = 0 gives p = -1 and 1 - 3.4 + 2.4 = 0, t = 1 gives 1, and the
        // curve peaks near 1.18 around t = 0.53 before settling.
        return 1 + (c1 + 1) * p * p * p + c1 * p * p;
    }

    /** Une pose de la tête et des bras, en degrés. */
    private record Pose(
            double headYaw, double headPitch, double headRoll,
            double lArmPitch, double lArmRoll,
            double rArmPitch, double rArmRoll)
    {
        /**
         * Neutral offset returned between gestures, so tick then adds nothing to the idle motion.
         */
        private static final Pose ZERO =
                new Pose(0, 0, 0, 0, 0, 0, 0);

        private Pose blend(Pose b, double k)
        {
            return new Pose(
                    lerp(headYaw, b.headYaw, k), lerp(headPitch, b.headPitch, k),
                    lerp(headRoll, b.headRoll, k),
                    lerp(lArmPitch, b.lArmPitch, k), lerp(lArmRoll, b.lArmRoll, k),
                    lerp(rArmPitch, b.rArmPitch, k), lerp(rArmRoll, b.rArmRoll, k));
        }

        /**
         * Scaling around zero applies the amplitude jitter while leaving a neutral pose neutral.
         */
        private Pose scale(double s)
        {
            return new Pose(
                    headYaw * s, headPitch * s, headRoll * s,
                    lArmPitch * s, lArmRoll * s,
                    rArmPitch * s, rArmRoll * s);
        }
    }

    /** Une image-clé d'un geste : instant (s), pose, et easing vers cette pose. */
    private record Key(double time, Pose pose, Ease ease) {}

    /** Geste nommé et pondéré : suite d'images-clés interpolées. */
    private record Gesture(String name, double weight, List<Key> keys)
    {
        private double duration()
        {
            // The last key's time is the length, so keys must be in ascending time order for
            // sample and the end test in gesture to agree.
            return keys.getLast().time();
        }

        private Pose sample(double s)
        {
            // Uses the first segment whose end time is at or after s, shaped by the ease of that
            // segment's end key, so a first key's ease is never applied. Example: the clasp
            // gesture at s = 0.51 lies between 0.22 and 0.80, k = 0.29 / 0.58 = 0.5,
            // easeInOutCubic gives 0.5, so left arm pitch is lerp(4, -44, 0.5) = -20.
            for (int i = 1; i < keys.size(); i++)
            {
                Key a = keys.get(i - 1);
                Key b = keys.get(i);
                if (s <= b.time())
                {
                    double k = (s - a.time()) / (b.time() - a.time());
                    return a.pose().blend(b.pose(), b.ease().apply(k));
                }
            }
            // Past the last key the final pose is held.
            return keys.getLast().pose();
        }
    }

    /** Bruit de valeur 1D lissé, déterministe à graine constante (jamais de saut). */
    private static final class Noise1D
    {
        /**
         * Added into every hash, so the six instances below, seeded 1 to 6, give unrelated curves.
         */
        private final long seed;

        private Noise1D(long seed)
        {
            this.seed = seed;
        }

        /** Valeur aléatoire stable dans [-1, 1] par entier, sans état. */
        private double hash(int i)
        {
            // The int index widens to long before the multiply; the xor-shifts and multiplies
            // scramble the bits so neighbouring integers get unrelated values.
            long h = i * 0x9E3779B97F4A7C15L + seed;
            h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
            h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
            h ^= h >>> 31;
            // The top 53 bits divided by 2^53 lie in [0,1), and * 2 - 1 maps that to [-1,1).
            return ((h >>> 11) / (double) (1L << 53)) * 2 - 1;
        }

        private double at(double x)
        {
            // Value noise: blends the hashed values at floor(x) and floor(x) + 1 with a
            // smootherstep fade, so the curve passes each lattice value with zero slope. Example:
            // x = 2.5 gives u = 0.5, the average of hash(2) and hash(3).
            int i = (int) Math.floor(x);
            double f = x - i;
            double u = f * f * f * (f * (f * 6 - 15) + 10);
            return hash(i) * (1 - u) + hash(i + 1) * u;
        }

        /** Deux octaves : mouvement oisif organique, non mécanique. */
        private double fbm(double x)
        {
            // Weights 0.7 and 0.3 sum to 1, keeping the result in [-1,1]; the second octave runs
            // 2.3 times faster and is offset by 11.5 so its lattice points fall elsewhere.
            return at(x) * 0.7 + at(x * 2.3 + 11.5) * 0.3;
        }
    }

    // --- Réglages d'amplitude (degrés / pixels) ---

    private static final double HEAD_YAW_NOISE = 10;      // oisif
    private static final double HEAD_YAW_SHIFT = 4;       // fuite lente sous transfert
    private static final double HEAD_PITCH_BREATH = 0.8;  // la tête bouge à l'inspire
    private static final double HEAD_PITCH_NOISE = 4;
    private static final double HEAD_ROLL_SHIFT = 3;
    private static final double HEAD_ROLL_NOISE = 2.5;
    private static final double ARM_ROLL_REST = 3;        // écart des bras au repos
    private static final double ARM_BREATH = 0.5;         // le thorax s'écarte à l'inspire
    private static final double LEG_SHIFT = 1.6;          // appui du poids sur les jambes
    private static final double CAPE_REST = 9;
    private static final double CAPE_BREATH = 2.5;
    private static final double CAPE_NOISE = 2;
    private static final double BODY_SHIFT_X = 0.6;
    private static final double BREATH_RISE_PX = 0.5;

    // --- État du rig ---

    private final Translate bodyShift;
    /**
     * Transforms belong to the caller's model; the animator only sets them and never reads them
     * back.
     */
    private final Rotate headYaw, headPitch, headRoll;
    private final Rotate leftArmSwing, leftArmZ, rightArmSwing, rightArmZ;
    private final Rotate leftLegSwing, rightLegSwing;
    private final Rotate capeSwing;

    private final Noise1D breathNoise = new Noise1D(1);
    private final Noise1D shiftNoise = new Noise1D(2);
    private final Noise1D yawNoise = new Noise1D(3);
    private final Noise1D pitchNoise = new Noise1D(4);
    private final Noise1D rollNoise = new Noise1D(5);
    private final Noise1D capeNoise = new Noise1D(6);

    /**
     * Noise seeds are fixed, so idle motion repeats from run to run, while gesture choice and
     * jitter come from this generator and differ.
     */
    private final List<Gesture> bag = buildGestures();
    private final RandomGenerator rng = RandomGenerator.getDefault();

    /**
     * Total animation seconds, feeding breath and every noise curve.
     */
    private double time;
    private double dwell = 2.5;         // silence avant le premier geste
    private Gesture current;
    /**
     * Seconds into the current gesture, advanced at speedJitter times real time.
     */
    private double localT;
    /**
     * Starts empty so the first pick accepts any gesture.
     */
    private String lastName = "";
    private double ampJitter = 1, speedJitter = 1;
    /**
     * Switches gesture between counting down dwell and playing keys.
     */
    private boolean playing;

    IdleAnimator(
            Translate bodyShift,
            Rotate headYaw, Rotate headPitch, Rotate headRoll,
            Rotate leftArmSwing, Rotate leftArmZ,
            Rotate rightArmSwing, Rotate rightArmZ,
            Rotate leftLegSwing, Rotate rightLegSwing,
            Rotate capeSwing)
    {
        this.bodyShift = bodyShift;
        this.headYaw = headYaw;
        this.headPitch = headPitch;
        this.headRoll = headRoll;
        this.leftArmSwing = leftArmSwing;
        this.leftArmZ = leftArmZ;
        this.rightArmSwing = rightArmSwing;
        this.rightArmZ = rightArmZ;
        this.leftLegSwing = leftLegSwing;
        this.rightLegSwing = rightLegSwing;
        this.capeSwing = capeSwing;
    }

    void tick(double dt)
    {
        // Pas borné : un pic de lag ne provoque pas de saut.
        dt = Math.min(dt, 0.05);
        // Time only grows; breath wraps it modulo 4, and the noise accepts any value.
        time += dt;

        double inhale = breath(time); // 1 = inspiration pleine, retombe lentement
        // One slow signal drives head yaw and roll, opposite leg swings and body X, so they move
        // together as a single weight transfer.
        double shift = shiftNoise.fbm(time * 0.08); // appui du poids d'un pied à l'autre

        // Before any gesture, yaw stays within about ±14 degrees: ±10 from noise plus ±4 from
        // shift.
        double yaw = HEAD_YAW_NOISE * yawNoise.fbm(time * 0.07) - HEAD_YAW_SHIFT * shift;
        double pitch = -HEAD_PITCH_BREATH * inhale + HEAD_PITCH_NOISE * pitchNoise.fbm(time * 0.06);
        double roll = -HEAD_ROLL_SHIFT * shift + HEAD_ROLL_NOISE * rollNoise.fbm(time * 0.05);
        // rotations X : négatif vers l'avant
        double lArmPitch = 0, rArmPitch = 0;
        // roll vers l'intérieur : positif pour le bras gauche, négatif pour le droit
        double lArmRoll = -ARM_ROLL_REST - ARM_BREATH * inhale;
        double rArmRoll = ARM_ROLL_REST + ARM_BREATH * inhale;
        // Equal and opposite swing, so one leg goes forward as the other goes back.
        double lLeg = LEG_SHIFT * shift, rLeg = -LEG_SHIFT * shift;

        // Le geste en cours s'ajoute à la pose oisive (ZERO hors geste).
        Pose g = gesture(dt);
        // Gesture deltas add on top of the idle values, so breathing and noise keep running during
        // a gesture; legs, body and cape take no gesture input.
        yaw += g.headYaw;
        pitch += g.headPitch;
        roll += g.headRoll;
        lArmPitch += g.lArmPitch;
        lArmRoll += g.lArmRoll;
        rArmPitch += g.rArmPitch;
        rArmRoll += g.rArmRoll;

        bodyShift.setX(BODY_SHIFT_X * shift);
        // Negative Y lifts the body in JavaFX's downward Y axis, up to 0.5 px at full inhale.
        bodyShift.setY(-BREATH_RISE_PX * inhale);

        headYaw.setAngle(yaw);
        headPitch.setAngle(pitch);
        headRoll.setAngle(roll);
        leftArmSwing.setAngle(lArmPitch);
        leftArmZ.setAngle(lArmRoll);
        rightArmSwing.setAngle(rArmPitch);
        rightArmZ.setAngle(rArmRoll);
        leftLegSwing.setAngle(lLeg);
        rightLegSwing.setAngle(rLeg);
        // Cape angle stays roughly between 7 and 13.5 degrees: 9 at rest, plus 0 to 2.5 with
        // breath, plus ±2 noise.
        capeSwing.setAngle(CAPE_REST + CAPE_BREATH * inhale + CAPE_NOISE * capeNoise.fbm(time * 0.10));
    }

    /** 1 sur l'inspir (40 % du cycle de 4 s, smootherstep), retombée lente. */
    private double breath(double t)
    {
        // Phase within the four-second cycle. Example t = 1.0: p = 0.25, smootherstep(0.625) ≈
        // 0.725. At p = 0.4 (t = 1.6) the rise reaches 1 and the fall starts from 1, and the fall
        // ends at 0 where the next rise begins, so the value never jumps.
        double p = (t % 4.0) / 4.0;
        // Maps noise in [-1,1] to a depth of 0.85 to 1.0, changing over one lattice step every 25
        // seconds.
        double depth = 0.85 + 0.15 * (breathNoise.at(t * 0.04) * 0.5 + 0.5);
        double v = p < 0.4
                ? smootherstep(p / 0.4)
                : 1 - smootherstep((p - 0.4) / 0.6);
        return depth * v;
    }

    /** Pose du geste en cours, ZERO hors geste. */
    private Pose gesture(double dt)
    {
        if (!playing)
        {
            // Dwell counts down only while nothing plays; the first gesture starts after 2.5
            // seconds.
            dwell -= dt;
            if (dwell > 0) return Pose.ZERO;

            // Nouveau geste : pas le même que le précédent, amplitude à ±15 %.
            current = pick();
            lastName = current.name();
            localT = 0;
            // Amplitude lands in 0.85 to 1.15 and speed in 0.90 to 1.10, so the 4.1-second clasp
            // plays for about 3.73 to 4.56 seconds.
            ampJitter = 0.85 + rng.nextDouble() * 0.30;
            speedJitter = 0.90 + rng.nextDouble() * 0.20;
            playing = true;
        }

        localT += dt * speedJitter;
        // Every gesture's last key is all zeros, so returning ZERO here matches the pose it was
        // reaching; each first key is zero too, so starting causes no jump.
        if (localT >= current.duration())
        {
            playing = false;
            // The frame that ends a gesture does not count against the new dwell.
            dwell = 4 + rng.nextDouble() * 4; // silence de 4 à 8 s
            return Pose.ZERO;
        }
        return current.sample(localT).scale(ampJitter);
    }

    /** Tirage pondéré, anti-répétition du dernier geste. */
    private Gesture pick()
    {
        // With the current bag the weights sum to 17.
        double total = bag.stream().mapToDouble(Gesture::weight).sum();
        for (int tries = 0; tries < 6; tries++)
        {
            // r lies in [0, total) and acc climbs to total, so a gesture matches; r = 4.0 passes
            // clasp at 3.0 and lands on wave at 4.5.
            double r = rng.nextDouble() * total;
            double acc = 0;
            for (Gesture g : bag)
            {
                acc += g.weight();
                if (r <= acc)
                {
                    // A repeat of the previous gesture breaks out to redraw; a bag of one skips
                    // the check.
                    if (bag.size() == 1 || !g.name().equals(lastName)) return g;
                    break; // refait un tirage
                }
            }
        }
        // After six rejected draws it falls back to the first gesture, even if that repeats.
        return bag.getFirst();
    }

    // --- Fabrique les images-clés compactes ---

    private static Key key(double t, Ease e,
                           double hy, double hp, double hr,
                           double lap, double lar, double rap, double rar)
    {
        // Angles follow Pose order: head yaw, pitch, roll, then left arm pitch and roll, then
        // right arm pitch and roll.
        return new Key(t, new Pose(hy, hp, hr, lap, lar, rap, rar), e);
    }

    /** Les 9 gestes disponibles, avec leur poids de tirage. */
    private static List<Gesture> buildGestures()
    {
        // 1. Mains jointes devant soi.
        Gesture clasp = new Gesture("mains jointes", 3.0, List.of(
                key(0.00, IdleAnimator::smootherstep, 0, 0, 0, 0, 0, 0, 0),
                key(0.22, IdleAnimator::smootherstep, 0, 0, 0, 4, -4, 4, 4),
                key(0.80, IdleAnimator::easeInOutCubic, 0, 7, 0, -44, 31, -44, -31),
                key(0.96, IdleAnimator::easeOutCubic, 0, 6, 0, -42, 27, -42, -27),
                key(3.40, IdleAnimator::smootherstep, 0, 6, 0, -42, 27, -42, -27),
                key(4.10, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 2. Coucou : salut du bras droit.
        Gesture wave = new Gesture("coucou", 1.5, List.of(
                key(0.00, IdleAnimator::smootherstep, 0, 0, 0, 0, 0, 0, 0),
                key(0.45, IdleAnimator::easeOutBack, -8, 0, 6, 0, 0, -8, 150),
                key(0.80, IdleAnimator::easeInOutCubic, -8, 0, 6, 0, 0, -6, 134),
                key(1.15, IdleAnimator::easeInOutCubic, -8, 0, 6, 0, 0, -8, 156),
                key(1.50, IdleAnimator::easeInOutCubic, -8, 0, 6, 0, 0, -6, 134),
                key(1.85, IdleAnimator::easeInOutCubic, -8, 0, 6, 0, 0, -8, 154),
                key(2.25, IdleAnimator::smootherstep, -8, 0, 6, 0, 0, -8, 150),
                key(3.10, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 3. Bras croisés.
        Gesture crossArms = new Gesture("bras croisés", 2.0, List.of(
                key(0.00, IdleAnimator::smootherstep, 0, 0, 0, 0, 0, 0, 0),
                key(0.32, IdleAnimator::smootherstep, 0, 0, 0, -22, 8, -22, -8),
                key(0.88, IdleAnimator::easeInOutCubic, 0, 3, 5, -78, 52, -70, -56),
                key(3.30, IdleAnimator::smootherstep, 0, 3, 5, -78, 52, -70, -56),
                key(4.00, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 4. Étirement : les deux bras levés.
        Gesture stretch = new Gesture("étirement", 1.5, List.of(
                key(0.00, IdleAnimator::smootherstep, 0, 0, 0, 0, 0, 0, 0),
                key(0.75, IdleAnimator::easeInOutCubic, 0, -7, 0, -12, -148, -12, 148),
                key(1.45, IdleAnimator::smootherstep, 0, -9, 0, -14, -158, -14, 158),
                key(2.30, IdleAnimator::smootherstep, 0, -9, 0, -14, -158, -14, 158),
                key(3.15, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 5. Regarde sa main droite, levée devant lui.
        Gesture checkHand = new Gesture("regarde sa main", 1.5, List.of(
                key(0.00, IdleAnimator::smootherstep, 0, 0, 0, 0, 0, 0, 0),
                key(0.55, IdleAnimator::easeInOutCubic, -8, 13, 0, 0, 0, -125, -24),
                key(2.30, IdleAnimator::smootherstep, -8, 13, 0, 0, 0, -125, -24),
                key(3.00, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 6. Regard autour : tête tournée sur le côté.
        Gesture lookAround = new Gesture("regard autour", 2.0, List.of(
                key(0.00, IdleAnimator::smootherstep, 0, 0, 0, 0, 0, 0, 0),
                key(0.55, IdleAnimator::smootherstep, 22, 2, 6, 0, 0, 0, 0),
                key(2.10, IdleAnimator::smootherstep, 22, 2, 6, 0, 0, 0, 0),
                key(2.80, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 7. Tête penchée.
        Gesture headTilt = new Gesture("tête penchée", 2.0, List.of(
                key(0.00, IdleAnimator::smootherstep, 0, 0, 0, 0, 0, 0, 0),
                key(0.45, IdleAnimator::easeOutBack, 0, 2, 13, 0, 0, 0, 0),
                key(1.90, IdleAnimator::smootherstep, 0, 2, 13, 0, 0, 0, 0),
                key(2.55, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 8. Hochement (oui) : double acquiescement.
        Gesture nod = new Gesture("hochement (oui)", 2.0, List.of(
                key(0.00, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0),
                key(0.30, IdleAnimator::easeInOutCubic, 0, 14, 0, 0, 0, 0, 0),
                key(0.62, IdleAnimator::easeInOutCubic, 0, 1, 0, 0, 0, 0, 0),
                key(0.92, IdleAnimator::easeInOutCubic, 0, 13, 0, 0, 0, 0, 0),
                key(1.24, IdleAnimator::easeInOutCubic, 0, 1, 0, 0, 0, 0, 0),
                key(1.60, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // 9. Signe (non) : va-et-vient horizontal de la tête.
        Gesture shake = new Gesture("signe (non)", 1.5, List.of(
                key(0.00, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0),
                key(0.35, IdleAnimator::easeInOutCubic, -16, 0, 3, 0, 0, 0, 0),
                key(0.70, IdleAnimator::easeInOutCubic, 16, 0, -3, 0, 0, 0, 0),
                key(1.05, IdleAnimator::easeInOutCubic, -14, 0, 3, 0, 0, 0, 0),
                key(1.42, IdleAnimator::easeInOutCubic, 12, 0, -2, 0, 0, 0, 0),
                key(1.85, IdleAnimator::easeInOutCubic, 0, 0, 0, 0, 0, 0, 0)));

        // Weights are relative: clasp at 3.0 of 17 comes up in about 18 % of draws, the 1.5
        // gestures in about 9 %.
        return List.of(clasp, wave, crossArms, stretch, checkHand, lookAround, headTilt, nod, shake);
    }
}
