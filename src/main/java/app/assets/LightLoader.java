/*
 * Scans the pack subdirectories of a base path for XML files with all-digit names that describe
 * light sources, and builds one FrameAnimation per light, keyed by its si attribute. Loading runs
 * in three phases. First it parses every file and queues its textures. Then it blocks until the
 * AssetManager has loaded them. Last, it cuts sprite regions and assembles the animations. The
 * loadedPaths set links loading and unloading: each texture path is queued once and released
 * later. Results stay available through get until unload clears them.
 */
package app.assets;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class LightLoader {

    /**
     * Keyed by si alone, so a later file with the same si replaces an earlier light, whichever
     * pack it came from.
     */
    private final Map<Integer, FrameAnimation> lights = new HashMap<>();
    /**
     * Absolute texture paths this loader queued; used to skip duplicates and to know what to
     * unload.
     */
    private final Set<String> loadedPaths = new HashSet<>();

    private final AssetManager assets;
    private final String basePath;

    /**
     * matches() needs the whole name to be digits, so 12.xml is read but 12a.xml is skipped.
     */
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    public LightLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    // -------------------------------------------------------------------------
    // Loaders
    // -------------------------------------------------------------------------

    /** Carrega sprites usando packId para resolver o caminho da textura. */
    private Map<Integer, LightSpritePlacement> loadSprites(XmlReader.Element root, int packId) {
        // Maps each t element id to its region and pixel offset; a repeated id keeps the last one.
        Map<Integer, LightSpritePlacement> spriteMap = new HashMap<>();

        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return spriteMap;

        for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            String file = tex.getAttribute("file");
            // Unlike loadTextures, an unresolvable texture is skipped here instead of thrown.
            FileHandle textureFile = AssetResolver.resolve(basePath, file, packId);
            if (textureFile == null) continue;

            String textureFilePath = textureFile.file().getAbsolutePath();
            // assets.get works only because load called finishLoading after queuing this same
            // absolute path.
            Texture texture =
                    assets.get(textureFilePath, Texture.class);

            for (XmlReader.Element t : tex.getChildrenByName("t")) {
                int id = t.getIntAttribute("id");

                // s holds width,height and p holds x,y in texture pixels, each as comma-separated
                // integers.
                String[] size = t.getAttribute("s").split(",");
                int sw = Integer.parseInt(size[0]);
                int sh = Integer.parseInt(size[1]);

                String[] pos = t.getAttribute("p").split(",");
                int x = Integer.parseInt(pos[0]);
                int y = Integer.parseInt(pos[1]);

                TextureRegion region = createSprite(texture, x, y, sw, sh, 0.1f);

                // The o offset is optional and defaults to 0,0.
                String[] offAttr = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(offAttr[0]);
                int oy = Integer.parseInt(offAttr[1]);

                spriteMap.put(id, new LightSpritePlacement(region, ox, oy));
            }
        }

        return spriteMap;
    }

    /** Constrói as FrameAnimations a partir dos dados carregados. */
    private void buildLights(XmlReader.Element lightsources,
                             Map<Integer, LightSpritePlacement> sprites) {
        // Each x element becomes one animation; every f frame id is looked up in the sprites map
        // built from the same file.
        for (XmlReader.Element x : lightsources.getChildrenByName("x")) {
            int si = x.getIntAttribute("si");

            XmlReader.Element animElement = x.getChildByName("a");
            Array<XmlReader.Element> frames = animElement.getChildrenByName("f");

            Array<TextureRegion> frameRegions = new Array<>();
            // Lista de offsets na ordem dos frames
            Array<Vector2> orderedOffsets = new Array<>();
            Array<Float> durations = new Array<>();

            for (XmlReader.Element f : frames) {
                int id = f.getIntAttribute("id");
                LightSpritePlacement placement = sprites.get(id);

                frameRegions.add(placement.region);

                orderedOffsets.add(new Vector2(placement.offsetX, placement.offsetY));

                // Duration in milliseconds, default 150; for a pair such as 200,400 or a range
                // such as 200-400 only the first number is kept, so both give 0.2 seconds.
                String duration = f.getAttribute("p", "150");
                if (duration.contains(",")) duration = duration.split(",")[0];
                else if (duration.contains("-")) duration = duration.split("-")[0];
                durations.add(Integer.parseInt(duration) / 1000f);
            }

            // Cria o array final de regions
            TextureRegion[] regionsArray = frameRegions.toArray(TextureRegion.class);
            // Cria o array final de durations
            float[] durationsArray = new float[durations.size];
            for (int i = 0; i < durations.size; i++) {
                durationsArray[i] = durations.get(i);
            }

            int[] offsetXs = new int[orderedOffsets.size];
            int[] offsetYs = new int[orderedOffsets.size];
            for (int i = 0; i < orderedOffsets.size; i++) {
                // Vector2 stores floats; the casts back to int are exact because the values came
                // from ints.
                offsetXs[i] = (int) orderedOffsets.get(i).x;
                offsetYs[i] = (int) orderedOffsets.get(i).y;
            }

            // Regions, durations and offsets stay index-aligned because each f element appends to
            // all three lists.
            FrameAnimation fa = new FrameAnimation(si, regionsArray, durationsArray, offsetXs, offsetYs);
            lights.put(si, fa);
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static TextureRegion createSprite(Texture texture, int x, int y, int w, int h, float margin) {
        TextureRegion sprite = new TextureRegion(texture, x, y, w, h);

        float texelWidth = 1f / texture.getWidth();
        float texelHeight = 1f / texture.getHeight();

        // Pulls each UV edge inward by margin texels: on a 256-pixel-wide texture, a 32-pixel
        // region at x 0 with margin 0.1 gets u1 = 0.1/256 and u2 = 31.9/256, so sampling stays
        // inside the region.
        float u1 = (x + margin) * texelWidth;
        float v1 = (y + margin) * texelHeight;
        float u2 = (x + w - margin) * texelWidth;
        float v2 = (y + h - margin) * texelHeight;

        sprite.setRegion(u1, v1, u2, v2);
        return sprite;
    }

    /**
     * Only queues textures for phase 1; an unresolved file throws, and load catches it and drops
     * that XML.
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

            // add returns false for a path already queued, so a texture shared by several XML
            // files is loaded once.
            if (loadedPaths.add(textureFilePath)) {
                assets.load(textureFilePath, Texture.class);
            }
        }
    }

    /**
     * Unloads from the manager passed in, only paths it reports as loaded, then forgets all paths
     * and lights so load can run again.
     */
    public void unload(AssetManager assets) {
        for (String path : loadedPaths) {
            if (assets.isLoaded(path, Texture.class))
                assets.unload(path);
        }
        loadedPaths.clear();
        lights.clear();
    }

    // -------------------------------------------------------------------------
    // Acesso
    // -------------------------------------------------------------------------
    public FrameAnimation get(int index) {
        // Returns null for an unknown si.
        return lights.get(index);
    }

    // -------------------------------------------------------------------------
    // Load
    // -------------------------------------------------------------------------
    public void load() {
        // basePath is read as an absolute filesystem path.
        FileHandle dir = Gdx.files.absolute(basePath);
        XmlReader reader = new XmlReader();
        List<XmlReader.Element> parsedRoots  = new ArrayList<>();
        List<Integer>             parsedPackIds = new ArrayList<>();

        // --- Fase 1: parse XMLs ---
        for (FileHandle subdir : dir.list()) {
            if (!subdir.isDirectory()) continue;
            // Only directories whose name starts with pack are scanned.
            if (!subdir.name().startsWith("pack")) continue;

            for (FileHandle file : subdir.list("xml")) {
                if (!DIGITS.matcher(file.nameWithoutExtension()).matches()) continue;

                try {
                    String xml = file.readString("UTF-8");
                    // Strips a leading UTF-8 byte order mark before parsing.
                    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF')
                        xml = xml.substring(1);

                    XmlReader.Element root = reader.parse(xml);
                    XmlReader.Element lightsources = root.getChildByName("lightsources");
                    // Files without a lightsources element are ignored and queue no textures.
                    if (lightsources == null) continue;

                    int packId = lightsources.getIntAttribute("packid");

                    // Textures are queued before the root is recorded, so a missing texture throws
                    // here and the file never reaches phase 3.
                    loadTextures(root, packId);

                    parsedRoots.add(root);
                    parsedPackIds.add(packId);

                } catch (Exception e) {
                    Gdx.app.error("LightLoader", "Erro ao parsear " + file.path(), e);
                }
            }
        }

        // --- Fase 2: carrega as texturas agendadas ---
        assets.finishLoading();

        // --- Fase 3: construir todas as lights ---
        for (int i = 0; i < parsedRoots.size(); i++) {
            // parsedRoots and parsedPackIds are filled together, so index i pairs each root with
            // its pack id.
            XmlReader.Element root   = parsedRoots.get(i);
            int packId                  = parsedPackIds.get(i);
            try {
                Map<Integer, LightSpritePlacement> sprites = loadSprites(root, packId);
                buildLights(root.getChildByName("lightsources"), sprites);
            } catch (Exception e) {
                Gdx.app.error("LightLoader", "Erro ao construir lights pack=" + packId, e);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Classe interna — sprite individual com offset
    // -------------------------------------------------------------------------

    private static class LightSpritePlacement {
        /**
         * Region cut by createSprite, plus the pixel offset from the t element's o attribute.
         */
        final TextureRegion region;
        final int offsetX, offsetY;

        LightSpritePlacement(TextureRegion region, int offsetX, int offsetY) {
            this.region  = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
