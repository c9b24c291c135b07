/*
 * Finds numbered item XML files in "pack*" folders under basePath and turns each "x" entry into an
 * ItemAnimation keyed by pack and sprite id. The first phase parses every file and queues its
 * textures, which AssetResolver.resolve locates. finishLoading blocks until they are loaded, and
 * the second phase cuts regions from them and builds frames, timings, offsets and light data.
 * loadedPaths records queued textures so that unload can release them.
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

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ItemLoader {

    /**
     * Only all-digit base names such as "12.xml" are read.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    private final AssetManager assets;
    private final String basePath;

    /**
     * Keyed by (packId << 8) | sprite id.
     */
    private final Map<Integer, ItemAnimation> items = new HashMap<>();
    /**
     * Absolute paths already queued, so shared textures are queued once and can be unloaded later.
     */
    private final Set<String> loadedPaths = new HashSet<>();

    public ItemLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    private static class RegionOffset {
        final TextureRegion region;
        final int offsetX, offsetY;

        RegionOffset(TextureRegion region, int offsetX, int offsetY) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * Maps each "t" id of one pack to a padded region and offset; textures that cannot be resolved
     * are skipped and repeated ids overwrite earlier ones.
     */
    private Map<Integer, RegionOffset> loadRegions(XmlReader.Element root, int packId) {
        Map<Integer, RegionOffset> regions = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return regions;

        for (XmlReader.Element texNode : images.getChildrenByName("texture")) {
            FileHandle file = AssetResolver.resolve(basePath, texNode.get("file"), packId);
            if (file == null) continue;

            // Only valid after finishLoading, so this runs in load's second phase.
            Texture texture = assets.get(file.file().getAbsolutePath(), Texture.class);
            // Nearest filtering samples the single closest texel, and clamping keeps sampling at
            // the border from wrapping to the opposite edge.
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

            int texWidth = texture.getWidth();
            int texHeight = texture.getHeight();

            for (XmlReader.Element t : texNode.getChildrenByName("t")) {
                int tid = t.getInt("id");

                String[] size = t.get("s").split(",");
                int w = Integer.parseInt(size[0]);
                int h = Integer.parseInt(size[1]);

                String[] pos = t.get("p").split(",");

                int x = Integer.parseInt(pos[0]);
                int y = Integer.parseInt(pos[1]);

                TextureRegion region = new TextureRegion(texture, x, y, w, h);

                // inset by a quarter pixel to avoid bleeding from neighbouring sprites
                float padU = 0.25f / texWidth;
                // With a 512-pixel-wide texture, padU is 0.25/512 ≈ 0.00049, so each edge moves in
                // by a quarter pixel.
                float padV = 0.25f / texHeight;
                region.setU(region.getU() + padU);
                region.setV(region.getV() + padV);
                region.setU2(region.getU2() - padU);
                region.setV2(region.getV2() - padV);

                // An absent offset is 0,0.
                String[] off = t.getAttribute("o", "0,0").split(",");

                int ox = Integer.parseInt(off[0]);
                int oy = Integer.parseInt(off[1]);

                regions.put(tid, new RegionOffset(region, ox, oy));
            }
        }
        return regions;
    }

    /**
     * root is the "items" element. Frames come from an "a" child when present, or else from "f"
     * elements directly under "x".
     */
    private void buildItems(XmlReader.Element root, Map<Integer, RegionOffset> regions, int packId) {
        for (XmlReader.Element x : root.getChildrenByName("x")) {
            int id = x.getInt("si");
            XmlReader.Element aNode = x.getChildByName("a");
            Array<XmlReader.Element> framesNode;
            if (aNode != null) {
                framesNode = aNode.getChildrenByName("f");
            } else {
                framesNode = x.getChildrenByName("f");
            }

            // Entries without frames are logged and produce no item.
            if (framesNode == null || framesNode.size == 0) {
                Gdx.app.log("ItemLoader", "SI sem frames: " + id);
                continue;
            }

            XmlReader.Element light = x.getChildByName("light");

            int lightStrength = 0;
            Color lightColor = null;
            if (light != null) {
                lightStrength = light.getInt("s", 0);
                // Four 0 to 255 components as r,g,b,a, e.g. "0,0,255,128" gives (0, 0, 1, about
                // 0.502).
                String[] rgb = light.get("c").split(",");
                lightColor = new Color(
                        Integer.parseInt(rgb[0]) / 255f,
                        Integer.parseInt(rgb[1]) / 255f,
                        Integer.parseInt(rgb[2]) / 255f,
                        Integer.parseInt(rgb[3]) / 255f
                );
            }

            Array<TextureRegion> frames = new Array<>();
            Array<Vector2> offsets = new Array<>();
            Array<Float> times = new Array<>();

            for (XmlReader.Element f : framesNode) {
                RegionOffset ro = regions.get(f.getInt("id"));
                frames.add(ro.region);
                offsets.add(new Vector2(ro.offsetX, ro.offsetY));
                // frame duration in milliseconds; only the first value of a list or range is used
                String timeStr = f.getAttribute("p", "150");
                if (timeStr.contains(",")) {
                    timeStr = timeStr.split(",")[0];
                } else if (timeStr.contains("-")) {
                    timeStr = timeStr.split("-")[0];
                }
                // An absent "p" gives 0.15 s; "100,200" and "100-200" both give 0.1 s.
                times.add(Integer.parseInt(timeStr) / 1000f);
            }

            TextureRegion[] frameArray = frames.toArray(TextureRegion.class);

            float[] frameTimes = new float[times.size];
            for (int i = 0; i < times.size; i++) {
                frameTimes[i] = times.get(i);
            }

            // Index i holds frame i's offset, matching frameArray.
            int[] offsetX = new int[offsets.size];
            int[] offsetY = new int[offsets.size];
            for (int i = 0; i < offsets.size; i++) {
                offsetX[i] = (int) offsets.get(i).x;
                offsetY[i] = (int) offsets.get(i).y;
            }

            // pack id in the upper bits, sprite id in the lowest byte
            int key = (packId << 8) | id;
            // Pack 2 with sprite 10 gives 512 | 10 = 522, the key getItem expects.
            items.put(key, new ItemAnimation(key, frameArray, frameTimes, offsetX, offsetY, lightStrength, lightColor));
        }
    }

    /**
     * First-phase step that only queues textures. An unresolved texture throws, and load then logs
     * and skips the whole file.
     */
    private void loadTextures(XmlReader.Element root, int packId) {
        final var images = root.getChildByName("images");
        if (images == null) return;

        for (final var texture : images.getChildrenByName("texture")) {
            final FileHandle file = AssetResolver.resolve(basePath, texture.get("file"), packId);
            if (file == null) {
                throw new GdxRuntimeException("Texture não encontrada: file=\"" + texture.get("file") + "\" pack=" + packId + " base=" + basePath);
            }
            final var path = file.file().getAbsolutePath();
            // Queues a path only on its first sight.
            if (loadedPaths.add(path)) {
                assets.load(path, Texture.class);
            }
        }
    }

    /**
     * Releases recorded textures still loaded in the given manager and clears all state, after
     * which load can be run again.
     */
    public void unload(AssetManager assets) {
        for (String path : loadedPaths) {
            if (assets.isLoaded(path, Texture.class)) {
                assets.unload(path);
            }
        }
        loadedPaths.clear();
        items.clear();
    }

    /**
     * Null for unknown keys or before load.
     */
    public ItemAnimation getItem(int id) {
        return items.get(id);
    }

    /**
     * A parse, resolve or build failure is logged and skips only that file or pack. The call
     * returns after all textures are loaded and all items are built.
     */
    public void load() {
        FileHandle base = Gdx.files.internal(basePath);
        XmlReader xmlReader = new XmlReader();

        List<XmlReader.Element> roots = new ArrayList<>();
        List<Integer> packIds = new ArrayList<>();

        for (FileHandle dir : base.list()) {
            if (!dir.isDirectory() || !dir.name().startsWith("pack")) continue;

            for (FileHandle file : dir.list("xml")) {
                final var fileName = file.nameWithoutExtension();
                if (!digitsPattern.matcher(fileName).matches()) continue;

                try {
                    String xml = file.readString("UTF-8");
                    // strip byte order mark
                    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') {
                        xml = xml.substring(1);
                    }
                    XmlReader.Element root = xmlReader.parse(xml);
                    XmlReader.Element itemsNode = root.getChildByName("items");
                    // Files without an "items" element are ignored along with their textures.
                    if (itemsNode == null) continue;

                    int packId = itemsNode.getInt("packid");

                    loadTextures(root, packId);

                    // These two lists stay aligned by index for the second loop.
                    roots.add(root);
                    packIds.add(packId);
                } catch (Exception e) {
                    Gdx.app.error("ItemLoader", "Erro ao parsear " + file.path(), e);
                }
            }
        }

        // Must precede loadRegions, whose assets.get calls need loaded textures.
        assets.finishLoading();

        for (int i = 0; i < roots.size(); i++) {
            int packId = packIds.get(i);
            try {
                Map<Integer, RegionOffset> regions = loadRegions(roots.get(i), packId);
                buildItems(roots.get(i).getChildByName("items"), regions, packId);
            } catch (Exception e) {
                Gdx.app.error("ItemLoader", "Erro ao construir items pack=" + packId, e);
            }
        }
    }
}
