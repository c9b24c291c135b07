/*
 * Scans pack subdirectories for XML files with all-digit names that describe creatures, and turns
 * each creature into a LightGroup of animations. Each group is keyed by its pack id and sprite
 * group id. It runs three phases: parse files and queue textures, block in finishLoading, then cut
 * regions and build animations. Frames can be mirrored horizontally, with their x offsets
 * reflected across canvasWidth. Every animation gets a fixed 0.1 seconds per frame plus the
 * creature's optional light strength and colour. loadedPaths and mobs persist until unload clears
 * them.
 */
package app.assets;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MobLoader {

    /**
     * Keyed by (packId << 8) | si as computed in buildMobs; public, so callers may read it
     * directly as well as through get.
     */
    public final Map<Integer, LightGroup> mobs = new HashMap<>();
    private final Set<String> loadedPaths = new HashSet<>();

    private final AssetManager assets;
    private final String basePath;
    /**
     * Width in pixels across which mirrored frames have their x offsets reflected.
     */
    private final int canvasWidth;

    /**
     * Accepts only names made entirely of digits, such as 7.xml.
     */
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    public MobLoader(AssetManager assets, String basePath, int canvasWidth) {
        this.assets  = assets;
        this.basePath = basePath;
        this.canvasWidth = canvasWidth;
    }

    // -------------------------------------------------------------------------
    // Loaders
    // -------------------------------------------------------------------------

    /** Carrega sprites usando packId para resolver o caminho da textura. */
    private Map<Integer, MobSpritePlacement> loadSprites(XmlReader.Element root, int packId) {
        // Maps t id to region and offset; a repeated id keeps the last one.
        Map<Integer, MobSpritePlacement> spriteMap = new HashMap<>();

        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return spriteMap;

        for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            String file = tex.getAttribute("file");
            FileHandle textureFile = AssetResolver.resolve(basePath, file, packId);
            if (textureFile == null) continue;

            String textureFilePath = textureFile.file().getAbsolutePath();
            // Needs the texture already loaded; load calls this only after finishLoading.
            Texture texture =
                    assets.get(textureFilePath, Texture.class);

            for (XmlReader.Element t : tex.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");

                // s holds width,height and p holds x,y, both in texture pixels.
                String[] size = t.getAttribute("s").split(",");
                int sw = Integer.parseInt(size[0]);
                int sh = Integer.parseInt(size[1]);

                String[] pos = t.getAttribute("p").split(",");
                int px = Integer.parseInt(pos[0]);
                int py = Integer.parseInt(pos[1]);

                // Insets the UVs by 0.1 texel on every side, as in the light loader, so sampling
                // stays inside the region.
                TextureRegion region = createSprite(texture, px, py, sw, sh, 0.1f);

                // Optional offset, default 0,0.
                String[] offAttr = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(offAttr[0]);
                int oy = Integer.parseInt(offAttr[1]);

                spriteMap.put(id, new MobSpritePlacement(region, ox, oy));
            }
        }

        return spriteMap;
    }

    /** Constrói os LightGroups (mobs) a partir dos dados carregados. packId deixa cada spritegroupId único. */
    private void buildMobs(XmlReader.Element creatures,
                           Map<Integer, MobSpritePlacement> sprites, int packId) {
        // Each x element is one creature; its a children become animations keyed by their id
        // attribute, and a repeated id replaces the earlier one.
        for (XmlReader.Element creature : creatures.getChildrenByName("x")) {
            int spritegroupId = creature.getIntAttribute("si");

            Map<Integer, LightGroup.LightAnimation> anims = new HashMap<>();

            for (XmlReader.Element a : creature.getChildrenByName("a")) {
                int id    = a.getIntAttribute("id");
                boolean loop = a.getIntAttribute("l", 1) == 1;   // loop padrão = true se ausente
                boolean sync = a.getIntAttribute("s", 0) == 1;   // sync padrão = false se ausente

                int strength = 0;
                Color color = null;
                // The light element is read from the creature, not the animation, so every
                // animation of a creature gets the same strength and colour; without it strength
                // is 0 and colour is null.
                XmlReader.Element light = creature.getChildByName("light");
                if (light != null) {
                    strength = light.getIntAttribute("s", 0);
                    // c holds four components from 0 to 255 in r,g,b,a order, scaled to 0..1; for
                    // example 255,128,0,255 gives about 1, 0.5, 0, 1.
                    String[] rgba = light.getAttribute("c").split(",");
                    float  r = Integer.parseInt(rgba[0]) / 255f;
                    float  g = Integer.parseInt(rgba[1]) / 255f;
                    float  b = Integer.parseInt(rgba[2]) / 255f;
                    float  alpha = Integer.parseInt(rgba[3]) / 255f;
                    color = new Color(r,g,b,alpha);
                }

                Array<TextureRegion> frameRegions = new Array<>();
                Array<Vector2>  frameOffsets  = new Array<>();
                Array<Float>   frameDurations = new Array<>();
                Array<String> frameTag = new Array<>();

                for (XmlReader.Element f : a.getChildrenByName("f")) {
                    int fid = f.getIntAttribute("id");
                    MobSpritePlacement placement = sprites.get(fid);
                    // Frames whose id has no sprite are dropped; this keeps regions, offsets,
                    // durations and tags aligned but shortens the animation.
                    if (placement == null) continue;

                    // A copy is flipped, so the shared placement region used by other frames keeps
                    // its orientation.
                    TextureRegion region = new TextureRegion(placement.region);

                    int offsetX = placement.offsetX;
                    // tf is a comma-separated list defaulting to five zeros; only its second
                    // field, the flip flag, is read, and the whole string is kept as the frame
                    // tag.
                    String tag = f.getAttribute("tf", "0,0,0,0,0");
                    String[] tf = tag.split(",");

                    boolean flipX = false;
                    // A tf with a single field leaves flipX false.
                    if (tf.length > 1) flipX = "1".equals(tf[1]);

                    if (flipX) {
                        region.flip(true, false);
                        // Mirrors the offset across canvasWidth. For example, with canvasWidth 64, width
                        // 32 and offset 4, the offset becomes 28.
                        offsetX = canvasWidth - region.getRegionWidth() - offsetX;
                    }

                    frameRegions.add(region);
                    frameOffsets.add(new Vector2(offsetX, placement.offsetY));
                    // Every frame lasts 0.1 s, so an animation of n frames has a period of n × 0.1
                    // s.
                    frameDurations.add(0.1f); // duração fixa por frame
                    frameTag.add(tag);
                }

                TextureRegion[] regionsArray   = frameRegions.toArray(TextureRegion.class);

                float[] durationsArray = new float[frameDurations.size];
                for (int i = 0; i < frameDurations.size; i++) durationsArray[i] = frameDurations.get(i);

                Vector2[] offsetsArray = new Vector2[frameOffsets.size];
                for (int i = 0; i < frameOffsets.size; i++) offsetsArray[i] = frameOffsets.get(i);

                String[] tagsArray = frameTag.toArray(String.class);

                // An a element with no usable frames gives empty arrays, for which LightAnimation
                // returns a null sprite and a zero offset.
                anims.put(id, new LightGroup.LightAnimation(regionsArray, durationsArray, offsetsArray, tagsArray, loop, sync, strength, color));
            }

            // Combina packId e spritegroupId em uma chave única
            // packId << 8: reserva os 8 bits menores para o spritegroupId
            // desde que spritegroupId < 256
            int key = (packId << 8) | spritegroupId;
            // For example, packId 3 and si 5 give key 773; a later creature with the same key
            // replaces the earlier one.
            mobs.put(key, new LightGroup(key, anims));
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static TextureRegion createSprite(Texture texture, int x, int y, int w, int h, float margin) {
        TextureRegion sprite = new TextureRegion(texture, x, y, w, h);

        float texelWidth = 1f / texture.getWidth();
        float texelHeight = 1f / texture.getHeight();

        float u1 = (x + margin) * texelWidth;
        float v1 = (y + margin) * texelHeight;
        float u2 = (x + w - margin) * texelWidth;
        float v2 = (y + h - margin) * texelHeight;

        sprite.setRegion(u1, v1, u2, v2);
        return sprite;
    }

    /**
     * Phase 1 only queues textures; an unresolved file throws, which load catches, dropping that
     * XML.
     */
    private void loadTextures(XmlReader.Element root, int packId) {

        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return;

        for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            String file = tex.getAttribute("file");
            FileHandle textureFile = AssetResolver.resolve(basePath, file, packId);
            if (textureFile == null) {
                throw new GdxRuntimeException(
                        "Texture não encontrada: file=\"" + file
                                + "\" pack=" + packId
                                + " base=" + basePath
                );
            }
            String textureFilePath = textureFile.file().getAbsolutePath();

            // add returns false for a path already queued, so a shared texture is loaded once.
            if (loadedPaths.add(textureFilePath)) {
                assets.load(textureFilePath, Texture.class);
            }
        }
    }

    /**
     * Unloads from the manager passed in, only paths it reports as loaded, then clears paths and
     * mobs so load can run again.
     */
    public void unload(AssetManager assets) {
        for (String path : loadedPaths) {
            if (assets.isLoaded(path, Texture.class))
                assets.unload(path);
        }
        loadedPaths.clear();
        mobs.clear();
    }

    // -------------------------------------------------------------------------
    // Acesso
    // -------------------------------------------------------------------------

    public LightGroup get(int index) {
        // Expects the combined pack and si key; an unknown key returns null.
        return mobs.get(index);
    }

    // -------------------------------------------------------------------------
    // Load
    // -------------------------------------------------------------------------

    public void load() {
        // basePath is read as an absolute filesystem path.
        FileHandle dir = Gdx.files.absolute(basePath);
        XmlReader reader = new XmlReader();

        // --- Fase 1: parse XMLs e carrega texturas ---
        List<XmlReader.Element> parsedRoots  = new ArrayList<>();
        List<Integer>             parsedPackIds = new ArrayList<>();

        for (FileHandle subdir : dir.list()) {
            if (!subdir.isDirectory()) continue;
            // Only directories whose name starts with pack are scanned.
            if (!subdir.name().startsWith("pack")) continue;

            for (FileHandle file : subdir.list("xml")) {
                if (!DIGITS.matcher(file.nameWithoutExtension()).matches()) continue;

                try {
                    String raw = file.readString("UTF-8");
                    // Strips a leading UTF-8 byte order mark before parsing.
                    if (!raw.isEmpty() && raw.charAt(0) == '\uFEFF')
                        raw = raw.substring(1);

                    XmlReader.Element root = reader.parse(raw);
                    XmlReader.Element creatures = root.getChildByName("creatures");
                    // Files without a creatures element are ignored and queue no textures.
                    if (creatures == null) continue;

                    // packid has no default, so a missing or non-numeric value throws and the file
                    // is logged and skipped.
                    int packId = creatures.getIntAttribute("packid");

                    // agenda as texturas no asset manager
                    loadTextures(root, packId);

                    // Recorded only after its textures were queued without error, so phase 3 sees
                    // only files whose textures are loaded.
                    parsedRoots.add(root);
                    parsedPackIds.add(packId);

                } catch (Exception e) {
                    Gdx.app.error("MobLoader", "Falha ao parsear XML: " + e.getMessage());
                }
            }
        }

        // --- Fase 2: carrega as texturas agendadas ---
        assets.finishLoading();

        // --- Fase 3: construir todos os mobs ---
        for (int i = 0; i < parsedRoots.size(); i++) {
            // Both lists were filled together, so index i pairs each root with its pack id.
            XmlReader.Element root  = parsedRoots.get(i);
            int packId                 = parsedPackIds.get(i);
            try {
                Map<Integer, MobSpritePlacement> sprites = loadSprites(root, packId);
                buildMobs(root.getChildByName("creatures"), sprites, packId);
            } catch (Exception e) {
                Gdx.app.error("MobLoader", "Falha ao construir mobs pack=" + packId
                        + ": " + e.getMessage());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Classe interna — sprite individual com offset
    // -------------------------------------------------------------------------

    private static class MobSpritePlacement {
        /**
         * Unflipped region and its pixel offset; buildMobs copies the region before any flip.
         */
        final TextureRegion region;
        final int offsetX, offsetY;

        MobSpritePlacement(TextureRegion region, int offsetX, int offsetY) {
            this.region  = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
