/*
 * Reads numbered XML pack descriptions from pack folders under a base path and builds a map of
 * tile animations keyed by pack id and static id. load runs in two passes. The first pass parses
 * each file, queues its textures on the AssetManager and keeps the parsed root; finishLoading then
 * blocks until every queued texture is ready. The second pass cuts regions out of those textures
 * and builds the tiles. Textures are found through AssetResolver and tracked by absolute path, so
 * unload releases exactly those this loader queued. A file that fails in either pass is logged and
 * skipped while the others continue.
 */
package app.assets;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class TileLoader {

    /**
     * Matched against the whole name without extension, so "12.xml" qualifies but "12a.xml" does
     * not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    private final AssetManager assetManager;
    private final String basePath;
    /**
     * Keyed by (packId << 8) | si, as built in buildTiles.
     */
    private final Map<Integer, SubOutfitAnimation> tiles = new HashMap<>();

    /**
     * Absolute texture paths this loader queued. Each path is queued only once, even when several
     * packs share a texture.
     */
    private final Set<String> loadedPaths = new HashSet<>();

    public TileLoader(AssetManager assetManager, String basePath) {
        this.assetManager = assetManager;
        this.basePath = basePath;
    }

    /**
     * A region cut from a pack texture, together with the pixel offset read from the tile's "o"
     * attribute.
     */
    private static class TileFrame {
        final TextureRegion region;
        final int offsetX;
        final int offsetY;

        TileFrame(TextureRegion region, int offsetX, int offsetY) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * Maps each "t" element's id to its frame for one pack root. A texture file that does not
     * resolve is skipped here. A repeated id across textures keeps the last one read.
     */
    private Map<Integer, TileFrame> loadFrames(XmlReader.Element root, int packId) {
        Map<Integer, TileFrame> frameMap = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return frameMap;

        for (XmlReader.Element textureNode : images.getChildrenByName("texture")) {
            String fileName = textureNode.getAttribute("file");
            FileHandle textureFile = AssetResolver.resolve(basePath, fileName, packId);
            if (textureFile == null) continue;

            // This get succeeds only because load called finishLoading on the same absolute path
            // first; asking for a path that is not loaded makes the AssetManager throw.
            Texture texture = assetManager.get(textureFile.file().getAbsolutePath(), Texture.class);

            for (XmlReader.Element tile : textureNode.getChildrenByName("t")) {
                int id = tile.getIntAttribute("id");

                // "s" holds "w,h" and "p" holds "x,y" in texture pixels. A missing attribute, or a
                // value without a comma, throws and aborts this pack in load.
                String[] size = tile.getAttribute("s").split(",");
                int w = Integer.parseInt(size[0]);
                int h = Integer.parseInt(size[1]);

                String[] pos = tile.getAttribute("p").split(",");
                int x = Integer.parseInt(pos[0]);
                int y = Integer.parseInt(pos[1]);

                TextureRegion region = createRegion(texture, x, y, w, h, 0.1f);

                String[] offParts = tile.getAttribute("o", "0,0").split(",");
                int offsetX = Integer.parseInt(offParts[0]);
                int offsetY = Integer.parseInt(offParts[1]);

                frameMap.put(id, new TileFrame(region, offsetX, offsetY));
            }
        }

        return frameMap;
    }

    /**
     * Registers one SubOutfitAnimation per "x" element. A frame id missing from frameMap throws a
     * NullPointerException, which aborts the rest of this pack.
     */
    private void buildTiles(XmlReader.Element statics, Map<Integer, TileFrame> frameMap, int packId) {
        // An "x" element without an "si" attribute throws.
        for (XmlReader.Element x : statics.getChildrenByName("x")) {
            int si = x.getIntAttribute("si");

            // These flags are true only for the value 1; any other value, or a missing attribute,
            // gives false. mc defaults to -1.
            boolean up = x.getIntAttribute("up", 0) == 1;
            boolean sh = x.getIntAttribute("sh", 0) == 1;
            boolean fo = x.getIntAttribute("fo", 0) == 1;
            boolean dl = x.getIntAttribute("dl", 0) == 1;
            int mc = x.getIntAttribute("mc", -1);

            int lightStrength = 0;
            Color lightColor = null;

            XmlReader.Element lightNode = x.getChildByName("light");
            if (lightNode != null) {
                lightStrength = lightNode.getIntAttribute("s", 0);
                // "c" must hold four comma-separated values from 0 to 255 for r, g, b and a; for
                // example, "255,128,0,255" becomes (1, 0.502, 0, 1). A light element without "c"
                // throws.
                String[] rgb = lightNode.getAttribute("c").split(",");
                float r = Integer.parseInt(rgb[0]) / 255f;
                float g = Integer.parseInt(rgb[1]) / 255f;
                float b = Integer.parseInt(rgb[2]) / 255f;
                float a = Integer.parseInt(rgb[3]) / 255f;
                lightColor = new Color(r, g, b, a);
            }

            XmlReader.Element animNode = x.getChildByName("a");
            Array<XmlReader.Element> frameNodes;
            boolean isAnimated;
            boolean isSync = false;

            // Frames come from the "a" child when present, otherwise from "f" children directly
            // under "x". Only more than one frame counts as animated, so a single-frame "a" is
            // built as static but keeps its sync flag.
            if (animNode != null) {
                frameNodes = animNode.getChildrenByName("f");
                isAnimated = frameNodes.size > 1;
                isSync = animNode.getIntAttribute("s", 0) == 1;
            } else {
                frameNodes = x.getChildrenByName("f");
                isAnimated = frameNodes != null && frameNodes.size > 1;
            }

            Array<TextureRegion> rawRegions = new Array<>();
            Array<Vector2> rawOffsets = new Array<>();

            float[] minDurations;
            float[] maxDurations;

            if (isAnimated) {
                Array<Float> minList = new Array<>();
                Array<Float> maxList = new Array<>();

                for (XmlReader.Element f : frameNodes) {
                    int id = f.getIntAttribute("id");
                    TileFrame frame = frameMap.get(id);

                    rawRegions.add(frame.region);
                    rawOffsets.add(new Vector2(frame.offsetX, frame.offsetY));

                    // Frame timing in milliseconds: "n", "a,b" or "a-b"
                    String ptStr = f.getAttribute("p", "150");
                    float minDur, maxDur;

                    // "40,200" gives a minimum of 0.04 s and a maximum of 0.2 s, the same as "40-200".
                    // "150", the default, gives 0.15 s for both.
                    if (ptStr.contains(",")) {
                        String[] parts = ptStr.split(",");
                        minDur = Integer.parseInt(parts[0]) / 1000f;
                        maxDur = Integer.parseInt(parts[1]) / 1000f;
                    } else if (ptStr.contains("-")) {
                        String[] parts = ptStr.split("-");
                        minDur = Integer.parseInt(parts[0]) / 1000f;
                        maxDur = Integer.parseInt(parts[1]) / 1000f;
                    } else {
                        // A value that is not a plain integer, such as "abc", throws
                        // NumberFormatException and aborts this pack.
                        minDur = maxDur = Integer.parseInt(ptStr) / 1000f;
                    }

                    minList.add(minDur);
                    maxList.add(maxDur);
                }

                // Copies the boxed lists into primitive arrays holding one minimum and one maximum
                // per frame, in frame order.
                minDurations = new float[minList.size];
                maxDurations = new float[maxList.size];
                for (int i = 0; i < minList.size; i++) {
                    minDurations[i] = minList.get(i);
                    maxDurations[i] = maxList.get(i);
                }

            } else {
                // A static entry with no frames produces a SubOutfitAnimation with empty region and offset
                // arrays but one-element timing arrays.
                XmlReader.Element singleFrame = (frameNodes != null && frameNodes.size > 0)
                        ? frameNodes.get(0) : null;

                if (singleFrame != null) {
                    int id = singleFrame.getIntAttribute("id");
                    TileFrame frame = frameMap.get(id);
                    rawRegions.add(frame.region);
                    rawOffsets.add(new Vector2(frame.offsetX, frame.offsetY));
                }

                // Static tiles get a single zero duration for both bounds.
                minDurations = new float[]{0};
                maxDurations = new float[]{0};
            }

            // The region and offset arrays have equal length, one entry per frame.
            TextureRegion[] trArray = rawRegions.toArray(TextureRegion.class);
            int len = rawOffsets.size;
            int[] xOffs = new int[len];
            int[] yOffs = new int[len];

            for (int i = 0; i < rawOffsets.size; i++) {
                xOffs[i] = (int) rawOffsets.get(i).x;
                yOffs[i] = (int) rawOffsets.get(i).y;
            }

            // Pack id in the upper bits, static id in the low 8 bits
            int uniqueKey = (packId << 8) | si;
            // For packId 3 and si 5, the key is 3 * 256 + 5 = 773. A repeated key replaces the
            // earlier tile.
            tiles.put(uniqueKey, new SubOutfitAnimation(uniqueKey, trArray, minDurations, maxDurations, xOffs, yOffs, up, mc, sh, fo, dl, lightStrength, lightColor, isSync));
        }
    }

    // Builds a region whose UV bounds are shrunk by the given padding in pixels
    private static TextureRegion createRegion(Texture texture, int x, int y, int w, int h, float padding) {
        TextureRegion region = new TextureRegion(texture, x, y, w, h);
        float invW = 1f / texture.getWidth();
        float invH = 1f / texture.getHeight();
        // For a 256-pixel-wide texture with x 32 and w 32, u runs from 32.1/256 to 63.9/256.
        region.setRegion((x + padding) * invW, (y + padding) * invH, (x + w - padding) * invW, (y + h - padding) * invH);
        return region;
    }

    /**
     * Resolves every texture a pack names and queues it on the AssetManager; nothing is loaded
     * until finishLoading. An unresolved file throws, and load catches it, so that pack is
     * dropped. Textures queued before the throw stay queued and tracked.
     */
    private void preloadTextures(XmlReader.Element root, int packId) {
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return;

        for (XmlReader.Element texture : images.getChildrenByName("texture")) {
            String fileName = texture.getAttribute("file");

            FileHandle file = AssetResolver.resolve(basePath, fileName, packId);
            if (file == null) {
                throw new GdxRuntimeException(
                  "Texture não encontrada: file=\"" + fileName + "\" pack=" + packId + " base=" + basePath
                );
            }

            String path = file.file().getAbsolutePath();

            // add returns false for a path already seen, so each path is queued only once.
            if (loadedPaths.add(path)) {
                assetManager.load(path, Texture.class);
            }
        }
    }

    /**
     * Unloads only the textures this loader queued, through the manager passed in, then forgets
     * all tiles. getTile returns null afterwards until load runs again.
     */
    public void unload(AssetManager manager) {
        for (String path : loadedPaths) {
            if (manager.isLoaded(path, Texture.class)) {
                manager.unload(path);
            }
        }
        loadedPaths.clear();
        tiles.clear();
    }

    /**
     * id must be the combined key, for example 773 for pack 3, static 5. Returns null when no tile
     * has that key.
     */
    public SubOutfitAnimation getTile(int id) {
        return tiles.get(id);
    }

    public void load() {
        // basePath must be an existing directory for anything to be found; list on a path that is
        // not a directory returns an empty array.
        FileHandle dir = Gdx.files.absolute(basePath);
        XmlReader reader = new XmlReader();

        List<XmlReader.Element> roots = new ArrayList<>();
        List<Integer> packIds = new ArrayList<>();

        for (FileHandle packDir : dir.list()) {
            if (!packDir.isDirectory()) continue;
            if (!packDir.name().startsWith("pack")) continue;

            for (FileHandle file : packDir.list("xml")) {
                String name = file.nameWithoutExtension();
                if (!NUMBER_PATTERN.matcher(name).matches()) continue;

                try {
                    String xml = file.readString("UTF-8");
                    // Strips a leading byte order mark so that parsing starts at the XML itself.
                    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') {
                        xml = xml.substring(1);
                    }

                    XmlReader.Element root = reader.parse(xml);

                    XmlReader.Element statics = root.getChildByName("statics");
                    // Files without a non-empty statics element are skipped before their textures
                    // are queued.
                    if (statics == null || statics.getChildCount() == 0) continue;

                    // packid is required. The pack id comes from this attribute, not from the
                    // folder or file name.
                    int packId = statics.getIntAttribute("packid");

                    preloadTextures(root, packId);

                    // Roots and ids are kept in matching order so the second pass can pair them by
                    // index.
                    roots.add(root);
                    packIds.add(packId);

                } catch (Exception e) {
                    Gdx.app.error("TileLoader", "Falha ao parsear " + file.path(), e);
                }
            }
        }

        // Blocks until all queued textures have loaded, which loadFrames needs before it can call
        // assetManager.get.
        assetManager.finishLoading();

        for (int i = 0; i < roots.size(); i++) {
            int packId = packIds.get(i);
            try {
                Map<Integer, TileFrame> frames = loadFrames(roots.get(i), packId);
                XmlReader.Element statics = roots.get(i).getChildByName("statics");
                // statics was already checked to be non-empty in the first pass.
                buildTiles(statics, frames, packId);
            } catch (Exception e) {
                Gdx.app.error("TileLoader", "Falha ao construir tiles pack=" + packId, e);
            }
        }
    }
}
