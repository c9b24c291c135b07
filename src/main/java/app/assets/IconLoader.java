/*
 * Finds numbered icon XML files in "pack*" folders under basePath and builds animations keyed by
 * pack and sprite id, in two phases. The first phase parses every file and queues each referenced
 * texture on the AssetManager. finishLoading then blocks until all queued textures are loaded. The
 * second phase cuts regions out of those textures and assembles per-sprite frame lists, light
 * settings and offsets. findTexture resolves texture file names in both phases, and loadedPaths
 * records each queued path so that unload can release it.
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

public class IconLoader {

    /**
     * Accepts only all-digit base names: "12.xml" qualifies, "12a.xml" does not.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    private final AssetManager assets;
    private final String basePath;

    /**
     * Keyed by (packId << 8) | sprite id, as built in buildIcons.
     */
    private final Map<Integer, TintedEffectAnimation> icons = new HashMap<>();
    /**
     * Absolute paths queued by loadTextures, so a texture shared by several files is queued once.
     */
    private final Set<String> loadedPaths = new HashSet<>();

    public IconLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    /**
     * A cut-out sheet region with the "o" attribute's pixel offset, looked up by frame id in
     * buildIcons.
     */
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
     * Maps each "t" id of one pack to its region; a repeated id overwrites the earlier one, and a
     * texture that cannot be resolved is skipped.
     */
    private Map<Integer, RegionOffset> loadRegions(XmlReader.Element root, int packId) {
        Map<Integer, RegionOffset> regions = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return regions;

        for (XmlReader.Element texNode : images.getChildrenByName("texture")) {
            FileHandle file = findTexture(basePath, texNode.get("file"), packId);
            if (file == null) continue;

            // assets.get only succeeds after finishLoading in load, so this must run in the second
            // phase.
            Texture texture = assets.get(file.file().getAbsolutePath(), Texture.class);

            for (XmlReader.Element t : texNode.getChildrenByName("t")) {
                int id = t.getInt("id");
                // "s" is "width,height" and "p" is "x,y", in sheet pixels.
                String[] size = t.get("s").split(",");
                int w = Integer.parseInt(size[0]);
                int h = Integer.parseInt(size[1]);
                String[] pos = t.get("p").split(",");
                int x = Integer.parseInt(pos[0]);
                int y = Integer.parseInt(pos[1]);
                TextureRegion region = createRegion(texture, x, y, w, h, 0.1f);
                // A missing offset defaults to 0,0.
                String[] off = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(off[0]);
                int oy = Integer.parseInt(off[1]);

                regions.put(id, new RegionOffset(region, ox, oy));
            }
        }
        return regions;
    }

    /**
     * root is the "icons" element; each "x" child becomes one animation whose frames refer to ids
     * from loadRegions.
     */
    private void buildIcons(XmlReader.Element root, Map<Integer, RegionOffset> regions, int packId) {
        for (XmlReader.Element x : root.getChildrenByName("x")) {
            int id = x.getInt("si");
            // Expects an "a" child holding the "f" frame elements.
            Array<XmlReader.Element> framesNode = x.getChildByName("a").getChildrenByName("f");
            XmlReader.Element light = x.getChildByName("light");

            int lightStrength = 0;
            Color lightColor = null;
            if (light != null) {
                lightStrength = light.getInt("s", 0);
                // Four 0 to 255 components in r,g,b,a order, e.g. "255,128,0,255" gives about (1,
                // 0.502, 0, 1); without a light element the strength is 0 and the colour null.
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
                // Examples: absent gives 150 → 0.15 s, "100,200" gives 0.1 s, and "80-120" gives
                // 0.08 s.
                times.add(Integer.parseInt(timeStr) / 1000f);
            }

            TextureRegion[] frameArray = frames.toArray(TextureRegion.class);

            float[] frameTimes = new float[times.size];
            for (int i = 0; i < times.size; i++) {
                frameTimes[i] = times.get(i);
            }

            // Offsets are copied into int arrays whose index matches the frame index.
            int[] offsetX = new int[offsets.size];
            int[] offsetY = new int[offsets.size];
            for (int i = 0; i < offsets.size; i++) {
                offsetX[i] = (int) offsets.get(i).x;
                offsetY[i] = (int) offsets.get(i).y;
            }

            // pack id in the upper bits, sprite id in the lowest byte
            final var key = (packId << 8) | id;
            // Pack 3 with sprite 5 gives 768 | 5 = 773, the key getIcon expects.
            icons.put(key, new TintedEffectAnimation(key, frameArray, frameTimes, offsetX, offsetY, lightStrength, lightColor));
        }
    }

    // Region whose texture coordinates are inset by pad pixels to avoid bleeding from neighbouring sprites
    private static TextureRegion createRegion(Texture sheet, int x, int y, int w, int h, float pad) {
        TextureRegion r = new TextureRegion(sheet, x, y, w, h);
        float invW = 1f / sheet.getWidth();
        float invH = 1f / sheet.getHeight();
        // With a 256-pixel-wide sheet, x = 32 and w = 16, the U range becomes 32.1/256 to 47.9/256
        // instead of 32/256 to 48/256.
        r.setRegion((x + pad) * invW, (y + pad) * invH, (x + w - pad) * invW, (y + h - pad) * invH);
        return r;
    }

    /**
     * First-phase step: only queues loading, and throws when a texture cannot be resolved, which
     * makes load skip the whole file.
     */
    private void loadTextures(XmlReader.Element root, int packId) {
        final var images = root.getChildByName("images");
        if (images == null) return;

        for (final var texture : images.getChildrenByName("texture")) {
            final var file = findTexture(basePath, texture.get("file"), packId);

            if (file == null) {
                throw new GdxRuntimeException("Texture não encontrada: file=\"" + texture.get("file") + "\" pack=" + packId + " base=" + basePath);
            }

            final var path = file.file().getAbsolutePath();

            // Set.add returns false for a path already queued, so it is not queued twice.
            if (loadedPaths.add(path)) {
                assets.load(path, Texture.class);
            }
        }
    }

    /**
     * Resolves a texture name under basePath by checking candidates in a fixed order. The first
     * existing file wins, and null means none was found.
     */
    private static FileHandle findTexture(String basePath, String fileName, int packId) {
        if (fileName.contains("/") || fileName.contains("\\")) {
            // Names containing a path separator are tried relative to basePath first; here only
            // the name's backslashes become slashes.
            FileHandle file = Gdx.files.internal(basePath + "/" + fileName.replace('\\', '/'));

            if (file.exists()) {
                return file;
            }

            // Second attempt that also converts backslashes inside basePath.
            file = Gdx.files.internal((basePath + "/" + fileName).replace('\\', '/'));

            if (file.exists()) {
                return file;
            }
        }

        // Next comes the file's own pack folder, e.g. basePath/pack7/a.4.png.
        FileHandle file = Gdx.files.internal(basePath + "/pack" + packId + "/" + fileName);

        if (file.exists()) {
            return file;
        }

        // A ".4.png" name falls back to the ".2.png" and then the ".1.png" variant of the same
        // name.
        if (fileName.endsWith(".4.png")) {
            file = Gdx.files.internal(basePath + "/pack" + packId + "/" + fileName.replace(".4.png", ".2.png"));

            if (file.exists()) {
                return file;
            }

            file = Gdx.files.internal(basePath + "/pack" + packId + "/" + fileName.replace(".4.png", ".1.png"));

            if (file.exists()) {
                return file;
            }
        }

        // fall back to searching every pack folder
        for (int i = 1; i <= 99; i++) {
            // Each pack folder from 1 to 99 is tried in ascending order, with the same variant
            // fallbacks, so the lowest-numbered match wins.
            file = Gdx.files.internal(basePath + "/pack" + i + "/" + fileName);

            if (file.exists()) {
                return file;
            }

            if (fileName.endsWith(".4.png")) {
                file = Gdx.files.internal(basePath + "/pack" + i + "/" + fileName.replace(".4.png", ".2.png"));

                if (file.exists()) {
                    return file;
                }

                file = Gdx.files.internal(basePath + "/pack" + i + "/" + fileName.replace(".4.png", ".1.png"));

                if (file.exists()) {
                    return file;
                }
            }
        }

        return null;
    }

    /**
     * Unloads every recorded path that the given manager still has loaded, then forgets paths and
     * icons, so load can be run again.
     */
    public void unload(AssetManager assets) {
        for (String path : loadedPaths) {
            if (assets.isLoaded(path, Texture.class)) {
                assets.unload(path);
            }
        }
        loadedPaths.clear();
        icons.clear();
    }

    /**
     * Returns null for an unknown key or before load has run.
     */
    public TintedEffectAnimation getIcon(int id) {
        return icons.get(id);
    }

    /**
     * Blocks until all textures are loaded. A file that fails to parse or to resolve a texture is
     * logged and skipped, and so is a pack whose regions or icons fail to build, so other packs
     * still load.
     */
    public void load() {
        FileHandle base = Gdx.files.internal(basePath);
        XmlReader xmlReader = new XmlReader();

        List<XmlReader.Element> roots = new ArrayList<>();
        List<Integer> packIds = new ArrayList<>();

        for (FileHandle dir : base.list()) {
            if (!dir.isDirectory() || !dir.name().startsWith("pack")) continue;

            for (FileHandle file : dir.list("xml")) {
                String fileName = file.nameWithoutExtension();
                if (!digitsPattern.matcher(fileName).matches()) continue;

                try {
                    String xml = file.readString("UTF-8");
                    // strip byte order mark
                    if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') xml = xml.substring(1);
                    XmlReader.Element root = xmlReader.parse(xml);
                    XmlReader.Element iconsNode = root.getChildByName("icons");
                    // Files without an "icons" element are ignored, and so are their textures.
                    if (iconsNode == null) continue;

                    int packId = iconsNode.getInt("packid");

                    loadTextures(root, packId);

                    // roots and packIds stay aligned by index for the second phase.
                    roots.add(root);
                    packIds.add(packId);

                } catch (Exception e) {
                    Gdx.app.error("IconLoader", "Erro ao parsear " + file.path(), e);
                }
            }
        }

        // Textures queued by every file are loaded here, before any of them is read with
        // assets.get.
        assets.finishLoading();

        for (int i = 0; i < roots.size(); i++) {
            int packId = packIds.get(i);
            try {
                Map<Integer, RegionOffset> regions = loadRegions(roots.get(i), packId);
                // Passes the "icons" element, whose "x" children buildIcons reads.
                buildIcons(roots.get(i).getChildByName("icons"), regions, packId);
            } catch (Exception e) {
                Gdx.app.error("IconLoader", "Erro ao construir icons pack=" + packId, e);
            }
        }
    }
}
