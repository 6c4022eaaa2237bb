package fr.zalsato.qol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Loader minimal de modèles Blockbench ({@code .bbmodel}).
 *
 * <p>On parse le {@code .bbmodel} directement (pas de dépendance Blockbench à l'exécution).
 * Supporte les cubes d'un {@code outliner} (groupes imbriqués) avec leurs {@code from/to},
 * {@code origin}, {@code rotation}, leurs faces UV (et leur {@code rotation}), et la texture
 * embarquée en data-URI (convertie en {@link DynamicTexture}).
 *
 * <p>Rendu via un {@link VertexConsumer} (couleur et light donnés). La normale se prend via
 * {@code pose.normal()} ({@link Matrix3f}) transformée par JOML.
 */
public final class BbModel {

    /** Cube : plage dans l'espace du groupe, pivot, rotation et UV par face. */
    public record Cube(float x1, float y1, float z1, float x2, float y2, float z2,
                       float[] origin, float[] rot, Map<String, float[]> uv,
                       Map<String, Integer> uvRot) {}

    /** Groupe : transform propre + cubes + enfants. */
    public static final class ModelGroup {
        public String name;
        public String uuid;
        public float[] origin = new float[3];
        public float[] rotation = new float[3];
        public final List<Cube> cubes = new ArrayList<>();
        public final List<ModelGroup> children = new ArrayList<>();

        private ModelGroup() {}
    }

    /** Une keyframe : temps + valeurs x,y,z sur un canal. */
    public record Keyframe(float t, float x, float y, float z) {}

    /** Une animation nommée : longueur + boucle + keyframes par bone-name par canal. */
    public static final class Animation {
        public final String name;
        public final float length;
        public final boolean loop;
        /** bone-name → canal ("position"/"rotation"/"scale") → keyframes triées par temps. */
        public final Map<String, Map<String, List<Keyframe>>> keyframes = new HashMap<>();
        public Animation(String name, float length, boolean loop) {
            this.name = name; this.length = length; this.loop = loop;
        }
    }

    /** État d'animation à rendre : animation principale + overlay optionnel, chacun avec son temps. */
    public record AnimationState(String anim, float time, String overlay, float overlayTime) {}

    public final String modelName;
    private final List<ModelGroup> groups = new ArrayList<>();
    private final Map<String, Animation> animations = new HashMap<>();
    private final float textureWidth;
    private final float textureHeight;
    private final byte[] textureBytes;
    private Identifier texture;

    private BbModel(String modelName, float textureWidth, float textureHeight, byte[] textureBytes) {
        this.modelName = modelName;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.textureBytes = textureBytes;
    }

    public static BbModel load(String id) throws Exception {
        String path = "/assets/zalsato_qol/rpg/" + id + ".bbmodel";
        try (InputStream in = BbModel.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("mod\u00e8le introuvable : " + id);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return fromJson(id, root);
        }
    }

    public static BbModel fromJson(String id, JsonObject root) {
        // Dimensions UV : préférer uv_width/uv_height de la texture, sinon resolution.
        JsonObject res = root.getAsJsonObject("resolution");
        float uvW = res.get("width").getAsFloat();
        float uvH = res.get("height").getAsFloat();
        JsonArray textures = root.getAsJsonArray("textures");
        JsonObject tex = textures.get(0).getAsJsonObject();
        if (tex.has("uv_width")) {
            uvW = tex.get("uv_width").getAsFloat();
            uvH = tex.get("uv_height").getAsFloat();
        }

        // Texture embarquée : data-URI base64 "data:image/png;base64,….".
        String src = tex.get("source").getAsString();
        // Only the text after the first comma is decoded. A source with no comma gives indexOf -1,
        // so the whole string is decoded.
        byte[] pngBytes = Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1));

        BbModel model = new BbModel(id, uvW, uvH, pngBytes);

        // Indexe tous les cubes (élément type "cube") par uuid.
        Map<String, Cube> cubesByUuid = new HashMap<>();
        for (JsonElement el : root.getAsJsonArray("elements")) {
            JsonObject obj = el.getAsJsonObject();
            // Elements without a "type" field count as cubes. Any other type, such as a locator or
            // a mesh, is left out of the index.
            if (obj.has("type") && !"cube".equals(obj.get("type").getAsString())) continue;
            float[] from = readVec3(obj.get("from"));
            float[] to = readVec3(obj.get("to"));
            // "inflate" gonfle le cube de N px dans chaque direction :
            // on réduit 'from' et agrandit 'to', les UV restent identiques (étirement par face).
            float inflate = obj.has("inflate") ? obj.get("inflate").getAsFloat() : 0f;
            Map<String, float[]> uv = new HashMap<>();
            Map<String, Integer> uvRotByFace = new HashMap<>();
            JsonObject faces = obj.getAsJsonObject("faces");
            for (String faceName : faces.keySet()) {
                JsonObject face = faces.getAsJsonObject(faceName);
                // Saute les faces sans UV OU sans texture assignée (texture: null).
                if (!face.has("uv")) continue;
                // A face whose "texture" key is missing is still drawn. Only an explicit JSON null
                // removes it.
                if (face.has("texture") && face.get("texture").isJsonNull()) continue;
                uv.put(faceName, readVec4(face.get("uv")));
                if (face.has("rotation")) uvRotByFace.put(faceName, face.get("rotation").getAsInt());
            }
            // Two elements with the same uuid overwrite each other, and the last one wins.
            cubesByUuid.put(obj.get("uuid").getAsString(), new Cube(
                    from[0] - inflate, from[1] - inflate, from[2] - inflate,
                    to[0] + inflate, to[1] + inflate, to[2] + inflate,
                    obj.has("origin") ? readVec3(obj.get("origin")) : new float[3],
                    obj.has("rotation") ? readVec3(obj.get("rotation")) : new float[3],
                    uv, uvRotByFace));
        }

        // Parcourt l'outliner pour construire les groupes nommés.
        for (JsonElement el : root.getAsJsonArray("outliner")) {
            // Top-level entries that are bare uuid strings are cubes outside any group, and they
            // are skipped. Those cubes are never rendered.
            if (!el.isJsonObject()) continue;
            model.groups.add(parseGroup(el.getAsJsonObject(), cubesByUuid));
        }

        // Parse les animations (Blockbench "animations" : nommées par bone-name, keyframes par canal).
        if (root.has("animations")) {
            for (JsonElement aEl : root.getAsJsonArray("animations")) {
                JsonObject a = aEl.getAsJsonObject();
                String aName = a.get("name").getAsString();
                float len = a.get("length").getAsFloat();
                // Only the string "loop" marks a looping animation. Any other loop mode plays once
                // and then holds.
                boolean loop = "loop".equals(a.has("loop") ? a.get("loop").getAsString() : "");
                Animation anim = new Animation(aName, len, loop);
                if (a.has("animators")) {
                    JsonObject animators = a.getAsJsonObject("animators");
                    for (String animKey : animators.keySet()) {
                        JsonObject animator = animators.getAsJsonObject(animKey);
                        String boneName = animator.get("name").getAsString();
                        for (JsonElement kEl : animator.getAsJsonArray("keyframes")) {
                            JsonObject kf = kEl.getAsJsonObject();
                            String channel = kf.get("channel").getAsString();
                            float t = kf.get("time").getAsFloat();
                            // Only the first data point is read, so the second point of a split
                            // keyframe is ignored.
                            JsonObject dp = kf.getAsJsonArray("data_points").get(0).getAsJsonObject();
                            // x/y/z peuvent être encodés en texte : on parse tolérant au lieu du typé strict.
                            float x = readFloat(dp.get("x")), y = readFloat(dp.get("y")), z = readFloat(dp.get("z"));
                            anim.keyframes
                                    .computeIfAbsent(boneName, n -> new HashMap<>())
                                    .computeIfAbsent(channel, c -> new ArrayList<>())
                                    .add(new Keyframe(t, x, y, z));
                        }
                    }
                }
                // Trie chaque canal par temps (interpolation linéaire attend l'ordre croissant).
                for (Map<String, List<Keyframe>> chans : anim.keyframes.values()) {
                    for (List<Keyframe> kfs : chans.values()) {
                        // sampleKeyframes walks each list in order and stops at the first keyframe
                        // whose time is at or after t, so the lists must be sorted ascending. The
                        // sort is stable, so keyframes with equal times keep their file order.
                        kfs.sort((a1, b1) -> Float.compare(a1.t, b1.t));
                    }
                }
                // Animations with the same name overwrite each other, and the last one wins.
                model.animations.put(anim.name, anim);
            }
        }
        return model;
    }

    private static ModelGroup parseGroup(JsonObject obj, Map<String, Cube> cubesByUuid) {
        ModelGroup g = new ModelGroup();
        g.name = obj.get("name").getAsString();
        // A group without a uuid falls back to its name. Animations look groups up by name, not by
        // uuid.
        g.uuid = obj.has("uuid") ? obj.get("uuid").getAsString() : g.name;
        if (obj.has("origin")) g.origin = readVec3(obj.get("origin"));
        if (obj.has("rotation")) g.rotation = readVec3(obj.get("rotation"));
        for (JsonElement child : obj.getAsJsonArray("children")) {
            if (child.isJsonPrimitive()) {
                Cube cube = cubesByUuid.get(child.getAsString());
                // A uuid that points to an element not in the index, such as a non-cube or an
                // unknown one, is dropped silently.
                if (cube != null) g.cubes.add(cube);
            } else {
                g.children.add(parseGroup(child.getAsJsonObject(), cubesByUuid));
            }
        }
        return g;
    }

    private static float[] readVec3(JsonElement el) {
        JsonArray a = el.getAsJsonArray();
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    private static float[] readVec4(JsonElement el) {
        JsonArray a = el.getAsJsonArray();
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat() };
    }

    /** Lit en float une valeur bbmodel encodée en texte ({@code "1.5"}, {@code -8.1}, ou {@code ["-8"]}), {@code 0f} sinon. */
    private static float readFloat(JsonElement el) {
        if (el == null || el.isJsonNull()) return 0f;
        // getAsString takes a one-element array like ["-8"] as that element. Anything that does
        // not parse becomes 0 rather than failing the load.
        try { return Float.parseFloat(el.getAsString().trim()); }
        catch (NumberFormatException ex) { return 0f; }
    }

    public boolean hasAnimation(String name) {
        return animations.containsKey(name);
    }

    public float getAnimationLength(String name) {
        Animation anim = animations.get(name);
        return anim == null ? 0f : anim.length;
    }

    /** Texture embarquée enregistrée dans le moteur de texture (lazy). */
    public Identifier getTexture() {
        // The texture is built on the first call, which must run on the thread that owns the
        // texture manager. If decoding or registration fails, a white texture is used instead, and
        // loading is not retried.
        if (texture == null) {
            try {
                NativeImage image = NativeImage.read(textureBytes);
                // The path is lowercased because resource identifiers reject uppercase characters.
                texture = Identifier.fromNamespaceAndPath("zalsato_qol", "rpg/" + modelName.toLowerCase(Locale.ROOT));
                // Le label de la DynamicTexture est fourni par un Supplier de String.
                Minecraft.getInstance().getTextureManager().register(texture,
                        new DynamicTexture(() -> "zalsato_qol_rpg_" + modelName, image));
            } catch (Exception e) {
                ErrorReporter.report("BbModel.texture", e);
                texture = Identifier.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
            }
        }
        return texture;
    }

    /**
     * Rend le modèle dans l'espace du porteur.
     * @param pose stack déjà orienté sur le porteur (le {@code UNIT = 1/16} de conversion px→bloc
     *             est appliqué à l'entrée via {@code scale}).
     * @param vc   consommateur de vertex utilisé pour toutes les faces.
     * @param state état d'animation (anim + overlay optionnel) avec temps.
     * @param color tint ARGB.
     * @param packedLight lightmap packed.
     */
    public void render(PoseStack pose, VertexConsumer vc, AnimationState state, int color, int packedLight) {
        final float UNIT = 1f / 16f;
        pose.pushPose();
        // The model is authored in pixels, so scaling by 1/16 makes 16 model units one block.
        // Every translate made below is in pixels.
        pose.scale(UNIT, UNIT, UNIT);
        for (ModelGroup group : groups) {
            renderGroup(pose, vc, group, state, color, packedLight);
        }
        pose.popPose();
    }

    /** Rend un groupe : applique son rotation/position/scale d'animation, sa hiérarchie + ses cubes. */
    private void renderGroup(PoseStack pose, VertexConsumer vc, ModelGroup group,
                             AnimationState state, int color, int packedLight) {
        // Rotation = base du groupe + Δ animations. Position delta = Δ animations (origin group ignoré).
        float[] rot = { group.rotation[0], group.rotation[1], group.rotation[2] };
        float[] posDelta = new float[3];
        float[] scale = { 1f, 1f, 1f };
        // The overlay is applied after the main animation and on top of it. Rotation and position
        // add together and scale multiplies, so a 1.5 scale from both gives 2.25. An overlay name
        // with no matching animation changes nothing.
        applyAnimation(state.anim, state.time, group.name, rot, posDelta, scale);
        if (state.overlay != null) {
            applyAnimation(state.overlay, state.overlayTime, group.name, rot, posDelta, scale);
        }

        pose.pushPose();
        // pos + origin + R → rotZ(rz) * rotY(ry) * rotX(rx) * scale.
        pose.translate(posDelta[0], posDelta[1], posDelta[2]);
        // Moving to the pivot, then rotating and scaling, then moving back makes the group turn
        // and scale around its origin instead of around the model's zero.
        pose.translate(group.origin[0], group.origin[1], group.origin[2]);
        applyRotation(pose, rot);
        pose.scale(scale[0], scale[1], scale[2]);
        pose.translate(-group.origin[0], -group.origin[1], -group.origin[2]);
        for (Cube cube : group.cubes) {
            renderCube(pose, vc, cube, color, packedLight);
        }
        for (ModelGroup child : group.children) {
            renderGroup(pose, vc, child, state, color, packedLight);
        }
        pose.popPose();
    }

    /** Applique les keyframes d'une animation à un groupe : ajoute rotation/position, multiplie scale. */
    private void applyAnimation(String animName, float time, String boneName,
                                float[] rot, float[] posDelta, float[] scale) {
        Animation anim = animName == null ? null : animations.get(animName);
        if (anim == null) return;
        Map<String, List<Keyframe>> chans = anim.keyframes.get(boneName);
        if (chans == null) return;
        // Anim boucle : wrap modulo length. Sinon : clamp à length.
        float t = anim.loop && anim.length > 0f ? (time % anim.length) : Math.min(time, anim.length);
        float[] r = sampleKeyframes(chans.get("rotation"), t);
        if (r != null) { rot[0] += r[0]; rot[1] += r[1]; rot[2] += r[2]; }
        float[] p = sampleKeyframes(chans.get("position"), t);
        if (p != null) { posDelta[0] += p[0]; posDelta[1] += p[1]; posDelta[2] += p[2]; }
        float[] s = sampleKeyframes(chans.get("scale"), t);
        if (s != null) { scale[0] *= s[0]; scale[1] *= s[1]; scale[2] *= s[2]; }
    }

    /** Echantillonne un canal à un temps t via interpolation linéaire entre 2 keyframes adjacentes. */
    private static float[] sampleKeyframes(List<Keyframe> kfs, float t) {
        if (kfs == null || kfs.isEmpty()) return null;
        Keyframe prev = kfs.get(0);
        // Before the first keyframe, and with a single keyframe, the channel holds the first
        // keyframe's value.
        if (t <= prev.t) return new float[] { prev.x, prev.y, prev.z };
        for (int i = 1; i < kfs.size(); i++) {
            Keyframe next = kfs.get(i);
            if (t <= next.t) {
                float span = next.t - prev.t;
                // Two keyframes at the same time would give a zero span and a division by zero.
                // Taking alpha = 1 jumps straight to the later one. Example: prev at t=0 with x=0,
                // next at t=2 with x=10, sampled at t=0.5, gives alpha 0.25 and x 2.5.
                float alpha = span > 0 ? (t - prev.t) / span : 1f;
                return new float[] {
                    prev.x + (next.x - prev.x) * alpha,
                    prev.y + (next.y - prev.y) * alpha,
                    prev.z + (next.z - prev.z) * alpha
                };
            }
            prev = next;
        }
        // Past the last keyframe the value holds at the last keyframe.
        return new float[] { prev.x, prev.y, prev.z };
    }

    private static void applyRotation(PoseStack pose, float[] rot) {
        // The Z, then Y, then X multiplication order is shared by groups and cubes, so the two
        // must stay in step. Axes at zero are skipped, which only saves a multiply.
        if (rot[2] != 0f) pose.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(rot[2])));
        if (rot[1] != 0f) pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(rot[1])));
        if (rot[0] != 0f) pose.mulPose(new Quaternionf().rotationX((float) Math.toRadians(rot[0])));
    }

    private void renderCube(PoseStack pose, VertexConsumer vc, Cube cube, int color, int light) {
        pose.pushPose();
        // A cube with no rotation skips the pivot translation entirely, since that translation
        // alone would not move anything.
        if (cube.rot[0] != 0f || cube.rot[1] != 0f || cube.rot[2] != 0f) {
            pose.translate(cube.origin[0], cube.origin[1], cube.origin[2]);
            applyRotation(pose, cube.rot);
            pose.translate(-cube.origin[0], -cube.origin[1], -cube.origin[2]);
        }
        PoseStack.Pose last = pose.last();
        float x1 = cube.x1, y1 = cube.y1, z1 = cube.z1, x2 = cube.x2, y2 = cube.y2, z2 = cube.z2;

        // 6 faces + normale attendue. UV servis par régions du bbmodel.
        addFace(vc, last, cube, "north",  0, 0, -1, x2, y2, z1, x1, y2, z1, x1, y1, z1, x2, y1, z1, color, light);
        addFace(vc, last, cube, "south",  0, 0,  1, x1, y2, z2, x2, y2, z2, x2, y1, z2, x1, y1, z2, color, light);
        addFace(vc, last, cube, "east",   1, 0, 0,  x2, y2, z2, x2, y2, z1, x2, y1, z1, x2, y1, z2, color, light);
        addFace(vc, last, cube, "west",  -1, 0, 0,  x1, y2, z1, x1, y2, z2, x1, y1, z2, x1, y1, z1, color, light);
        addFace(vc, last, cube, "up",     0, 1, 0,  x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, color, light);
        addFace(vc, last, cube, "down",   0,-1, 0,  x1, y1, z2, x2, y1, z2, x2, y1, z1, x1, y1, z1, color, light);

        pose.popPose();
    }

    /** Émet un quad (4 vertex) d'une face, avec ses UV et la rotation {@code rotation} éventuelle du bbmodel. */
    private void addFace(VertexConsumer vc, PoseStack.Pose last, Cube cube, String face, float nx, float ny, float nz,
                         float ax, float ay, float az, float bx, float by, float bz,
                         float cx, float cy, float cz, float dx, float dy, float dz, int color, int light) {
        float[] uvRect = cube.uv.get(face);
        if (uvRect == null) return; // face absente de la spec → non rendue
        // Coins UV dans l'ordre quad : (u1,v1),(u2,v1),(u2,v2),(u1,v2).
        float u1 = uvRect[0] / textureWidth, v1 = uvRect[1] / textureHeight, u2 = uvRect[2] / textureWidth, v2 = uvRect[3] / textureHeight;
        float[][] corners = { {u1, v1}, {u2, v1}, {u2, v2}, {u1, v2} };
        // applique la rotation UV (0/90/180/270) : déplace les coins de K crans.
        int rotation = cube.uvRot.getOrDefault(face, 0);
        // Masking with 3 wraps the step count into 0..3, so 360 gives 0 and -90 gives 3. A
        // rotation that is not a multiple of 90 is truncated toward zero by the division, so 45
        // becomes 0.
        int K = (rotation / 90) & 3;
        float[][] rotated = new float[4][];
        // Rotating by K steps makes corner i take corner (i - K) mod 4, so for rotation 90 the
        // first vertex gets (u1,v2) and the second gets (u1,v1). The +4 keeps the index
        // non-negative before masking.
        for (int i = 0; i < 4; i++) rotated[i] = corners[(i - K + 4) & 3];

        // The normal matrix is copied before transform because transform writes into the matrix it
        // is called on. The pose's own matrix must stay untouched for the following faces.
        Vector3f normal = new Matrix3f(last.normal()).transform(new Vector3f(nx, ny, nz));
        // Alpha is taken with an unsigned shift so that a fully opaque colour like 0xFF… gives 255
        // instead of a negative number.
        int a = color >>> 24, red = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;

        addVertex(vc, last, ax, ay, az, rotated[0], normal, red, g, b, a, light);
        addVertex(vc, last, bx, by, bz, rotated[1], normal, red, g, b, a, light);
        addVertex(vc, last, cx, cy, cz, rotated[2], normal, red, g, b, a, light);
        addVertex(vc, last, dx, dy, dz, rotated[3], normal, red, g, b, a, light);
    }

    private static void addVertex(VertexConsumer vc, PoseStack.Pose last, float x, float y, float z, float[] uv,
                                  Vector3f normal, int r, int g, int b, int a, int light) {
        vc.addVertex(last, x, y, z).setColor(r, g, b, a).setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normal.x, normal.y, normal.z);
    }
}
