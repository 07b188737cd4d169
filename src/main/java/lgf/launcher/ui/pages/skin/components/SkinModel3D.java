/*
 * Builds a box-figure character from a 64×64 texture atlas and shows it as a fixed 240×320 image.
 * Each animation frame it snapshots an off-screen SubScene at four times that size and averages
 * the samples down. Textures go through padTo64 (for the cape), alphaBleed, forceOpaque and
 * upscale, via process, before makeMat turns them into materials. setSkin rebuilds the body meshes
 * and keeps any cape that setCape attached. The meshes share their Rotate and Translate objects
 * with IdleAnimator, which changes them on each tick before render snapshots the scene; mouse
 * drags and arrow keys turn the whole figure about Y.
 */
package lgf.launcher.ui.pages.skin.components;

import java.nio.IntBuffer;

import javafx.animation.AnimationTimer;
import javafx.scene.AccessibleRole;
import javafx.scene.AmbientLight;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.shape.VertexFormat;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * The pane's min, pref and max size are all VIEW_W×VIEW_H and it is clipped to that rectangle, so
 * layout never stretches the downsampled image.
 */
public class SkinModel3D extends StackPane {

    // -- Constantes -- //
    private static final double VIEW_W = 240;
    private static final double VIEW_H = 320;

    private static final int TEXTURE_SIZE = 64;
    private static final int UPSCALE_FACTOR = 32;
    /**
     * Half an upscaled pixel, in atlas texels: 0.5 / 32 = 0.015625. Each atlas texel spans 32
     * upscaled pixels, so an inset UV stays inside the texel's own block.
     */
    private static final float UV_INSET = 0.5f / UPSCALE_FACTOR;

    // Rendu supersamplé : SS×SS échantillons par pixel, sur une scène HI_W×HI_H.
    private static final int SS = 4;
    private static final int OUT_W = (int) VIEW_W, OUT_H = (int) VIEW_H;
    /**
     * 960×1280 samples: hiBuf holds 1,228,800 ints and outBuf 76,800, and both are reused every
     * frame.
     */
    private static final int HI_W = OUT_W * SS, HI_H = OUT_H * SS;
    // SubScene "hors écran", positionnée en X très négatif.
    private static final int OFFSCREEN_X = -100000;
    private static final double KEYBOARD_STEP_DEGREES = 15.0;

    // -- Scène 3D & surrendu -- //
    private final Group model = new Group();
    /**
     * The turntable group carries this rotation, so drags and keys spin the whole model, cape
     * included, on top of the animator's offsets.
     */
    private final Rotate rotateY = new Rotate(0, 0, 2, 0, Rotate.Y_AXIS);
    private final ImageView display = new ImageView();
    private final SnapshotParameters snapParams = new SnapshotParameters();
    private final WritablePixelFormat<IntBuffer> argbFormat = WritablePixelFormat.getIntArgbInstance();
    private final int[] hiBuf = new int[HI_W * HI_H];
    private final int[] outBuf = new int[OUT_W * OUT_H];
    private final WritableImage outImage = new WritableImage(OUT_W, OUT_H);
    private final SubScene subScene;
    /**
     * Starts null; the first snapshot allocates the image, and later frames pass it back in for
     * reuse.
     */
    private WritableImage hiImage;

    // -- États structurels -- //
    // Un membre et son layer partagent le MÊME objet Rotate : un seul setAngle anime les deux.
    private final Rotate rightArmSwing = new Rotate(0, 0, -6, 0, Rotate.X_AXIS);
    private final Rotate leftArmSwing = new Rotate(0, 0, -6, 0, Rotate.X_AXIS);
    private final Rotate rightLegSwing = new Rotate(0, 0, -6, 0, Rotate.X_AXIS);
    private final Rotate leftLegSwing = new Rotate(0, 0, -6, 0, Rotate.X_AXIS);
    /**
     * The cape box is 16 high, so -8 is its top edge.
     */
    private final Rotate capeSwing = new Rotate(0, 0, -8, 0, Rotate.X_AXIS); // balancement de la cape
    private final Translate bodyShift = new Translate();
    // Rotations de la tête, appliquées dans l'ordre lacet, tangage, roulis.
    private final Rotate headYaw = new Rotate(0, 0, -6, 0, Rotate.Y_AXIS);
    private final Rotate headPitch = new Rotate(0, 0, -6, 0, Rotate.X_AXIS);
    private final Rotate headRoll = new Rotate(0, 0, -6, 0, Rotate.Z_AXIS);
    /**
     * Same -6 pivot as the swing, so the sideways spread also turns about the shoulder.
     */
    private final Rotate rightArmZ = new Rotate(0, 0, -6, 0, Rotate.Z_AXIS); // écartement latéral
    private final Rotate leftArmZ = new Rotate(0, 0, -6, 0, Rotate.Z_AXIS);
    private Group cape;

    // -- Rotation à la souris / animation idle -- //
    private double dragStartX, dragStartAngleY;
    /**
     * Receives the very transform objects that setSkin and setCape attach, so each tick moves the
     * meshes directly.
     */
    private final IdleAnimator animator = new IdleAnimator(bodyShift, headYaw, headPitch, headRoll,
            leftArmSwing, leftArmZ, rightArmSwing, rightArmZ, leftLegSwing, rightLegSwing, capeSwing);
    private long lastNow;
    private final AnimationTimer idleTimer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            // now is in nanoseconds: a 16,666,667 ns gap gives dt ≈ 0.0167 s. With lastNow at 0
            // (first frame, or after a scene change) dt is 0, not the whole off-scene time.
            double dt = lastNow == 0 ? 0 : (now - lastNow) / 1e9;
            lastNow = now;
            animator.tick(dt);
            render(); // re-capture à chaque frame : les animations (tête/bras/jambes…) sont alors visibles
        }
    };

    // -- Initialisation -- //
    public SkinModel3D() {
        model.getTransforms().add(bodyShift); // décalage du corps piloté par l'animateur
        // rotateY sits on the wrapper, outside bodyShift, so the turntable angle applies after the
        // animated body offset.
        Group turntable = new Group(model);
        turntable.getTransforms().add(rotateY);

        // The only light is a white AmbientLight, so faces show their texture colours without
        // directional shading.
        Group root = new Group(turntable,
                new AmbientLight(Color.WHITE));

        // With the eye fixed at z = -80, the near and far clips of 40 and 150 keep world depths
        // from about -40 to 70 in view.
        PerspectiveCamera camera = new PerspectiveCamera(true);
        camera.setNearClip(40);
        camera.setFarClip(150);
        camera.setFieldOfView(30);
        camera.setTranslateZ(-80);
        camera.setTranslateY(2);

        // Scène haute résolution rendue hors écran par snapshot, puis réduite dans render().
        subScene = new SubScene(root, HI_W, HI_H, true, SceneAntialiasing.DISABLED);
        subScene.setCamera(camera);
        subScene.setFill(Color.TRANSPARENT);
        snapParams.setFill(Color.TRANSPARENT);
        display.setFitWidth(VIEW_W);
        display.setFitHeight(VIEW_H);
        display.setPickOnBounds(true); // toute la zone du panneau attrape le drag, pas seulement le corps
        display.setCursor(Cursor.OPEN_HAND);
        display.setImage(outImage);
        // Unmanaged, so the StackPane neither positions it nor sizes itself from its 960×1280
        // bounds; it stays a child only so it can be snapshotted.
        subScene.setManaged(false);
        subScene.setMouseTransparent(true);
        subScene.setTranslateX(OFFSCREEN_X); // hors écran ; ne capture rien
        getChildren().addAll(subScene, display);
        setMinSize(VIEW_W, VIEW_H);
        setPrefSize(VIEW_W, VIEW_H);
        setMaxSize(VIEW_W, VIEW_H);
        setClip(new Rectangle(VIEW_W, VIEW_H));

        // Interactions utilisateur
        getStyleClass().add("skin-model");
        display.setOnMousePressed(e -> {
            dragStartX = e.getSceneX();
            dragStartAngleY = rotateY.getAngle();
            display.setCursor(Cursor.CLOSED_HAND);
            // Focus is taken on press so the arrow keys work right after a click.
            requestFocus();
            e.consume();
        });
        display.setOnMouseDragged(e -> {
            // One degree per scene pixel: starting at 0 and dragging 90 px to the right gives -90.
            rotateY.setAngle(dragStartAngleY - (e.getSceneX() - dragStartX));
            e.consume();
        });
        display.setOnMouseReleased(e -> {
            display.setCursor(Cursor.OPEN_HAND);
            e.consume();
        });
        setFocusTraversable(true);
        setAccessibleRole(AccessibleRole.IMAGE_VIEW);
        setAccessibleText("Aperçu 3D du skin. Utilisez les flèches gauche et droite pour le faire pivoter, Origine pour revenir de face.");
        // Each key press adds or removes 15 degrees without wrapping, so the angle can grow past
        // ±360.
        setOnKeyPressed(e -> {
            switch (e.getCode()) {
                case LEFT -> { rotateY.setAngle(rotateY.getAngle() + KEYBOARD_STEP_DEGREES); e.consume(); }
                case RIGHT -> { rotateY.setAngle(rotateY.getAngle() - KEYBOARD_STEP_DEGREES); e.consume(); }
                case HOME -> { rotateY.setAngle(0); e.consume(); }
                default -> {}
            }
        });
        // Animation démarrée/arrêtée selon la présence du composant dans une scène.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                idleTimer.start();
            } else {
                idleTimer.stop();
                lastNow = 0;
            }
        });
    }

    // -- Fonction de rendu -- //
    private void render() {
        hiImage = subScene.snapshot(snapParams, hiImage);
        // Scanline stride HI_W, so sample (sx, sy) sits at hiBuf[sy * HI_W + sx].
        hiImage.getPixelReader().getPixels(0, 0, HI_W, HI_H, argbFormat, hiBuf, 0, HI_W);
        for (int y = 0; y < OUT_H; y++) {
            for (int x = 0; x < OUT_W; x++) {
                // Moyenne des SS×SS échantillons, couleurs pondérées par l'alpha : les
                // échantillons transparents n'assombrissent pas les bords.
                int a = 0, r = 0, g = 0, b = 0;
                for (int sy = 0; sy < SS; sy++) {
                    // Start of sample row sy in the 4×4 block for output (x, y); for x = 1, y = 0,
                    // sy = 2 it is 2 * 960 + 4 = 1924.
                    int row = (y * SS + sy) * HI_W + x * SS;
                    for (int sx = 0; sx < SS; sx++) {
                        int p = hiBuf[row + sx];
                        // Unsigned shift, so alpha stays in 0..255 even when the sign bit is set.
                        int pa = p >>> 24;
                        a += pa;
                        // At most 16 * 255 * 255 = 1,040,400, well inside int range.
                        r += ((p >> 16) & 0xFF) * pa;
                        g += ((p >> 8) & 0xFF) * pa;
                        b += (p & 0xFF) * pa;
                    }
                }
                // Eight opaque red samples and eight transparent ones give a = 2040 and r =
                // 520,200: red stays 255 and alpha is 127. An all-transparent block writes 0.
                outBuf[y * OUT_W + x] = a == 0 ? 0 :
                        (a / (SS * SS)) << 24   // alpha moyen
                        | (r / a) << 16
                        | (g / a) << 8
                        | (b / a);
            }
        }
        // outImage is what display shows, so this swap is the only on-screen update.
        outImage.getPixelWriter().setPixels(0, 0, OUT_W, OUT_H, argbFormat, outBuf, 0, OUT_W);
    }

    // -- Types internes -- //
    public record Textures(Image base, Image layer) {}

    // -- Opérations publiques -- //
    public void clear() {
        model.getChildren().clear();
        cape = null;
    }

    /**
     * Replaces any existing cape. It is padded to 64×64 and textured from the opaque base, using
     * the atlas block at (0, 0) for a 10×16×1 box.
     */
    public void setCape(Image capeTexture) {
        removeCape();
        MeshView mesh = box(10, 16, 1, 10, 16, 1, 0, 0, makeMat(process(padTo64(capeTexture)).base()));
        // Culling is off, so both sides of the thin box are drawn.
        mesh.setCullFace(CullFace.NONE);
        mesh.setScaleZ(-1); // retourné sur l'axe Z
        cape = new Group(mesh);
        cape.setTranslateY(2);  // sous l'épaule
        cape.setTranslateZ(2.5); // sur le dos (corps : profondeur z ∈ [-2, 2])
        cape.getTransforms().add(capeSwing);
        model.getChildren().add(cape);
    }

    public void clearCape() {
        removeCape();
    }

    private void removeCape() {
        if (cape != null) {
            model.getChildren().remove(cape); // si déjà absente (clear/setSkin), no-op
            cape = null;
        }
    }

    // Les textures non-64×64 sont ramenées à 64×64 : la zone utile garde ses coordonnées,
    // le reste est transparent et ce qui dépasse est coupé.
    static Image padTo64(Image src) {
        int w = (int) src.getWidth(), h = (int) src.getHeight();
        // Returns the same instance when already 64×64; a 64×32 texture keeps its 32 rows and gets
        // 32 transparent rows below.
        if (w == TEXTURE_SIZE && h == TEXTURE_SIZE) return src;
        WritableImage dst = new WritableImage(TEXTURE_SIZE, TEXTURE_SIZE);
        PixelReader reader = src.getPixelReader();
        PixelWriter writer = dst.getPixelWriter();
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                writer.setArgb(x, y, x < w && y < h ? reader.getArgb(x, y) : 0);
            }
        }
        return dst;
    }

    /**
     * Both textures come from the same bled image; a 64×64 input gives two 2048×2048 images.
     */
    public static Textures process(Image img) {
        Image bled = alphaBleed(img);               // avant forceOpaque : RGB des pixels 0 encore utile
        return new Textures(upscale(forceOpaque(bled)), upscale(bled));
    }

    /**
     * Builds new meshes each call and replaces all children with setAll; classic selects 4-wide
     * arms, otherwise 3-wide.
     */
    public void setSkin(Textures textures, boolean classic) {
        PhongMaterial baseMat = makeMat(textures.base());
        PhongMaterial layerMat = makeMat(textures.layer());

        // Skins "Slim" : bras de 3 px (centre déplacé de 0,5 px), même origine UV
        int armW = classic ? 4 : 3;
        // Arm centres sit at ±(4 + armHalfW): ±6 for classic and ±5.5 for slim, so each arm's
        // inner face meets the body's side at x = ±4.
        double armHalfW = armW / 2.0;

        // The head spans y -14 to -6, the body -6 to 6 and the legs 6 to 18, so the parts stack
        // without gaps.
        MeshView head = box(8, 8, 8, 8, 8, 8, 0, 0, baseMat);
        head.setTranslateY(-10);
        // Couche chapeau légèrement plus grande que la tête
        MeshView hat = box(9, 9, 9, 8, 8, 8, 32, 0, layerMat);
        hat.setTranslateY(-10);
        Group headGroup = new Group(head, hat);
        headGroup.getTransforms().addAll(headYaw, headPitch, headRoll); // lacet, tangage, roulis de la tête

        // Les layers (+0,5 u) sont écartées pour éviter le Z-fighting
        MeshView body = box(8, 12, 4, 8, 12, 4, 16, 16, baseMat);
        MeshView jacket = box(8.5, 12.5, 4.5, 8, 12, 4, 16, 32, layerMat);

        // Right limbs go on -X and take atlas blocks (40,16) for the arm and (0,16) for the leg;
        // left limbs use the 48-row blocks.
        MeshView rightArm = box(armW, 12, 4, armW, 12, 4, 40, 16, baseMat);
        rightArm.setTranslateX(-(4 + armHalfW));
        rightArm.getTransforms().addAll(rightArmSwing, rightArmZ);
        // The layer is taller than the arm, but both boxes are centred on their origin and share
        // the Rotate, so they pivot at the same local y = -6.
        MeshView rightArmLayer = box(armW + 0.5, 12.6, 5, armW, 12, 4, 40, 32, layerMat);
        rightArmLayer.setTranslateX(-(4 + armHalfW));
        rightArmLayer.getTransforms().addAll(rightArmSwing, rightArmZ);

        MeshView leftArm = box(armW, 12, 4, armW, 12, 4, 32, 48, baseMat);
        leftArm.setTranslateX(4 + armHalfW);
        leftArm.getTransforms().addAll(leftArmSwing, leftArmZ);
        MeshView leftArmLayer = box(armW + 0.5, 12.6, 5, armW, 12, 4, 48, 48, layerMat);
        leftArmLayer.setTranslateX(4 + armHalfW);
        leftArmLayer.getTransforms().addAll(leftArmSwing, leftArmZ);

        MeshView rightLeg = box(4, 12, 4, 4, 12, 4, 0, 16, baseMat);
        rightLeg.setTranslateX(-2);
        rightLeg.setTranslateY(12);
        rightLeg.getTransforms().add(rightLegSwing);
        MeshView rightLegLayer = box(4.2, 12.5, 4.55, 4, 12, 4, 0, 32, layerMat);
        // Shifted 0.1 outward to match the extra 0.2 width, keeping the layer's inner face level
        // with the leg's.
        rightLegLayer.setTranslateX(-2.1);
        rightLegLayer.setTranslateY(12);
        rightLegLayer.getTransforms().add(rightLegSwing);

        MeshView leftLeg = box(4, 12, 4, 4, 12, 4, 16, 48, baseMat);
        leftLeg.setTranslateX(2);
        leftLeg.setTranslateY(12);
        leftLeg.getTransforms().add(leftLegSwing);
        MeshView leftLegLayer = box(4.2, 12.5, 4.55, 4, 12, 4, 0, 48, layerMat);
        leftLegLayer.setTranslateX(2.1);
        leftLegLayer.setTranslateY(12);
        leftLegLayer.getTransforms().add(leftLegSwing);

        model.getChildren().setAll(headGroup, body, jacket,
                rightArm, rightArmLayer, leftArm, leftArmLayer,
                rightLeg, rightLegLayer, leftLeg, leftLegLayer);
        // The cape outlives a rebuild: it is added back after setAll, so it stays on until clear
        // or clearCape.
        if (cape != null) {
            model.getChildren().add(cape);
        }
    }

    // -- Fonctions internes -- //
    static PhongMaterial makeMat(Image texture) {
        PhongMaterial mat = new PhongMaterial();
        mat.setDiffuseMap(texture);
        return mat;
    }

    // Propage en 2 passes la couleur moyenne des voisins visibles dans les pixels alpha 0
    // (qui restent transparents) : le filtrage ne mélange plus une couleur parasite aux bords.
    static Image alphaBleed(Image src) {
        int w = (int) src.getWidth(), h = (int) src.getHeight();
        PixelReader reader = src.getPixelReader();
        int[] buf = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                buf[y * w + x] = reader.getArgb(x, y);
        // Visible pixels, then those bled in an earlier pass, which feed the next pass.
        boolean[] filled = new boolean[w * h];
        // Any nonzero alpha counts as visible.
        for (int i = 0; i < w * h; i++) filled[i] = buf[i] >>> 24 != 0;
        for (int pass = 0; pass < 2; pass++) {
            // Writes go to copies, so a pixel bled in this pass feeds only the next one; two
            // passes reach pixels up to two steps from visible ones.
            int[] next = buf.clone();
            boolean[] nextFilled = filled.clone();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int idx = y * w + x;
                    // Any pixel with nonzero alpha, even partial, or already bled, is left unchanged.
                    if (filled[idx]) continue;
                    int sumR = 0, sumG = 0, sumB = 0, count = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (dx == 0 && dy == 0) continue;
                            int nx = x + dx, ny = y + dy;
                            // Neighbours outside the image are skipped, so edge pixels average
                            // fewer samples.
                            if (nx < 0 || nx >= w || ny < 0 || ny >= h) continue;
                            int n = buf[ny * w + nx];
                            if (!filled[ny * w + nx]) continue;
                            sumR += (n >> 16) & 0xFF;
                            sumG += (n >> 8) & 0xFF;
                            sumB += n & 0xFF;
                            count++;
                        }
                    }
                    if (count > 0) {
                        // The alpha bits stay 0, so the pixel is still invisible. Neighbours
                        // (255,0,0) and (0,0,255) give (127,0,127).
                        next[idx] = (sumR / count) << 16 | (sumG / count) << 8 | (sumB / count);
                        nextFilled[idx] = true;
                    }
                }
            }
            buf = next;
            filled = nextFilled;
        }
        WritableImage dst = new WritableImage(w, h);
        PixelWriter writer = dst.getPixelWriter();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                writer.setArgb(x, y, buf[y * w + x]);
        return dst;
    }

    // Copie de la texture avec l'alpha forcé à 255 ; utilisée pour la couche de base.
    static Image forceOpaque(Image src) {
        int w = (int) src.getWidth(), h = (int) src.getHeight();
        WritableImage dst = new WritableImage(w, h);
        PixelReader reader = src.getPixelReader();
        PixelWriter writer = dst.getPixelWriter();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                writer.setArgb(x, y, 0xFF000000 | (reader.getArgb(x, y) & 0x00FFFFFF));
        return dst;
    }

    // Chaque pixel logique occupe un bloc (UPSCALE_FACTOR × UPSCALE_FACTOR) pour garder
    // des contours nets malgré le filtrage de la texture
    static Image upscale(Image src) {
        int srcW = (int) src.getWidth();
        int srcH = (int) src.getHeight();
        WritableImage dst = new WritableImage(srcW * UPSCALE_FACTOR, srcH * UPSCALE_FACTOR);
        PixelReader reader = src.getPixelReader();
        PixelWriter writer = dst.getPixelWriter();
        for (int y = 0; y < srcH; y++) {
            for (int x = 0; x < srcW; x++) {
                int argb = reader.getArgb(x, y);
                for (int dy = 0; dy < UPSCALE_FACTOR; dy++) {
                    for (int dx = 0; dx < UPSCALE_FACTOR; dx++) {
                        // A 64×64 source gives 4,194,304 writes, each texel filling a 32×32 block.
                        writer.setArgb(x * UPSCALE_FACTOR + dx, y * UPSCALE_FACTOR + dy, argb);
                    }
                }
            }
        }
        return dst;
    }

    /**
     * Construit un cube avec ses 6 faces plaquées selon l'atlas de texture Minecraft (64×64).
     */
    static MeshView box(double w, double h, double d, double tw, double th, double td, int tx, int ty, PhongMaterial mat) {
        TriangleMesh mesh = new TriangleMesh(VertexFormat.POINT_TEXCOORD);
        float hw = (float) (w / 2), hh = (float) (h / 2), hd = (float) (d / 2);
        // Point index = x + 2y + 4z, where each bit picks the + side of that axis: 0 is (-,-,-)
        // and 7 is (+,+,+).
        mesh.getPoints().addAll(
                -hw, -hh, -hd, hw, -hh, -hd, -hw, hh, -hd, hw, hh, -hd,
                -hw, -hh, hd, hw, -hh, hd, -hw, hh, hd, hw, hh, hd
        );
        float ts = TEXTURE_SIZE;
        float fw = (float) tw, fh = (float) th, fd = (float) td, p = UV_INSET;
        // Four corners per face: top, front (-z), x-, x+, back, then bottom. The strip starts at
        // (tx, ty + td), and top and bottom sit above it. For the head (0, 0, 8), the front spans
        // u from 8 to 16 texels, each inset by 0.015625.
        mesh.getTexCoords().addAll(
                // UV rentrés de UV_INSET pour ne pas déborder sur les pixels voisins de l'atlas
                (tx + fd + p) / ts, (ty + p) / ts, (tx + fd + fw - p) / ts, (ty + p) / ts,
                (tx + fd + p) / ts, (ty + fd - p) / ts, (tx + fd + fw - p) / ts, (ty + fd - p) / ts,
                (tx + fd + p) / ts, (ty + fd + p) / ts, (tx + fd + fw - p) / ts, (ty + fd + p) / ts,
                (tx + fd + p) / ts, (ty + fd + fh - p) / ts, (tx + fd + fw - p) / ts, (ty + fd + fh - p) / ts,
                (tx + p) / ts, (ty + fd + p) / ts, (tx + fd - p) / ts, (ty + fd + p) / ts,
                (tx + p) / ts, (ty + fd + fh - p) / ts, (tx + fd - p) / ts, (ty + fd + fh - p) / ts,
                (tx + fd + fw + p) / ts, (ty + fd + p) / ts, (tx + 2 * fd + fw - p) / ts, (ty + fd + p) / ts,
                (tx + fd + fw + p) / ts, (ty + fd + fh - p) / ts, (tx + 2 * fd + fw - p) / ts, (ty + fd + fh - p) / ts,
                (tx + 2 * fd + fw + p) / ts, (ty + fd + p) / ts, (tx + 2 * fd + 2 * fw - p) / ts, (ty + fd + p) / ts,
                (tx + 2 * fd + fw + p) / ts, (ty + fd + fh - p) / ts, (tx + 2 * fd + 2 * fw - p) / ts, (ty + fd + fh - p) / ts,
                (tx + fd + fw + p) / ts, (ty + fd - p) / ts, (tx + fd + 2 * fw - p) / ts, (ty + fd - p) / ts,
                (tx + fd + fw + p) / ts, (ty + p) / ts, (tx + fd + 2 * fw - p) / ts, (ty + p) / ts
        );
        // Each triple of pairs is one triangle of (point, texcoord) indices, two per face; the
        // bottom face's texcoords run from ty + td up to ty, so its image is flipped vertically.
        mesh.getFaces().addAll(
                4, 0, 0, 2, 1, 3, 4, 0, 1, 3, 5, 1,//dessus
                0, 4, 2, 6, 3, 7, 0, 4, 3, 7, 1, 5, //avant
                4, 8, 6, 10, 2, 11, 4, 8, 2, 11, 0, 9,//côté x-
                1, 12, 3, 14, 7, 15, 1, 12, 7, 15, 5, 13,//côté x+
                5, 16, 7, 18, 6, 19, 5, 16, 6, 19, 4, 17,//arrière
                2, 20, 6, 22, 7, 23, 2, 20, 7, 23, 3, 21 //dessous
        );
        MeshView mv = new MeshView(mesh);
        mv.setMaterial(mat);
        return mv;
    }
}
