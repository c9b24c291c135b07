/*
 * Builds effect animations from numbered XML files inside packN folders under a base directory,
 * keyed by each effect's si attribute. Loading runs in two passes. The first parses each XML file
 * and queues its textures on the AssetManager, then finishLoading blocks until they exist. The
 * second cuts TextureRegions from those textures and assembles EffectAnimation objects. Folders
 * are visited in ascending pack number, and an effect from a lower pack never replaces one from a
 * higher pack. loadedPaths records every queued texture so each file is queued once and unload can
 * release them all.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EffectLoader {

    /**
     * Used with matches(), so the whole name must be digits: "12" passes, "12a" does not.
     */
    private static final Pattern numberPattern = Pattern.compile("\\d+");
    /**
     * Matches texture paths such as pack3/fx/a.png or ../pack3/fx/a.png; group 1 is the pack
     * number and group 2 the path inside that pack.
     */
    private static final Pattern packPathPattern = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");
    private final String basePath;
    private final AssetManager assets;
    private final Map<Integer, EffectAnimation> effects = new HashMap<>();
    /**
     * Pack number that supplied each effect now in effects, read by the override rule in
     * loadEffects.
     */
    private final Map<Integer, Integer> packOfEffect = new HashMap<>();
    /**
     * Absolute texture paths already queued on the AssetManager; a texture shared by several XML
     * files is queued only once.
     */
    private final Set<String> loadedPaths = new HashSet<>();

    public EffectLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath.replace('\\', '/');
    }

    /**
     * One resolved texture of an XML file: the absolute path used as the AssetManager key, and the
     * factor that maps the XML's pixel coordinates onto the file actually found.
     */
    private static class TextureEntry {
        String path;
        float scale;
    }

    /**
     * A tile cut from a texture, with its offset already multiplied by that texture's scale
     * factor.
     */
    private static class EffectFrame {
        final TextureRegion sprite;
        final int offsetX, offsetY;

        EffectFrame(TextureRegion sprite, int offsetX, int offsetY) {
            this.sprite = sprite;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * Walks the texture elements in the same order as loadTextures did, so the n-th element pairs
     * with the n-th TextureEntry. The textures must already be loaded because assets.get is used.
     * Tile ids share one map for the whole file, so a repeated id keeps the last tile.
     */
    private Map<Integer, EffectFrame> buildSprites(XmlReader.Element root, List<TextureEntry> tex) {
        Map<Integer, EffectFrame> frames = new HashMap<>();
        XmlReader.Element images = root.getChildByName("images");
        if (images == null) return frames;

        int t = 0;
        for (XmlReader.Element textureEl : images.getChildrenByName("texture")) {
            TextureEntry entry = tex.get(t++);
            Texture texture = assets.get(entry.path, Texture.class);
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // Example: a file declared as x.2.png but found as x.4.png has scale 2, so p="10,20"
            // and s="16,16" become a 32 by 32 region at (20, 40).
            float sc = entry.scale;

            for (XmlReader.Element tile : textureEl.getChildrenByName("t")) {
                int id = tile.getInt("id");

                String[] sParts = tile.get("s").split(",");
                int sw = Integer.parseInt(sParts[0]);
                int sh = Integer.parseInt(sParts[1]);

                String[] pParts = tile.get("p").split(",");
                int px = Integer.parseInt(pParts[0]);
                int py = Integer.parseInt(pParts[1]);

                TextureRegion sprite = makeSprite(
                    texture,
                    Math.round(px * sc), Math.round(py * sc),
                    Math.round(sw * sc), Math.round(sh * sc),
                    0.1f
                );

                // The o attribute is optional; without it the frame is drawn with no offset.
                String[] oParts = tile.get("o", "0,0").split(",");
                int ox = Math.round(Integer.parseInt(oParts[0]) * sc);
                int oy = Math.round(Integer.parseInt(oParts[1]) * sc);

                frames.put(id, new EffectFrame(sprite, ox, oy));
            }
        }
        return frames;
    }

    private void loadEffects(XmlReader.Element effectsSection, Map<Integer, EffectFrame> frames, int packId) {
        // Each x element is one effect, and its a child lists frames as f elements whose id refers
        // to a tile built by buildSprites. Frames whose tile is missing are skipped, and an effect
        // with no usable frame is not stored.
        for (XmlReader.Element effect : effectsSection.getChildrenByName("x")) {
            int si = effect.getInt("si");
            XmlReader.Element animation = effect.getChildByName("a");
            if (animation == null) continue;

            Array<TextureRegion> frameSprites = new Array<>();
            Array<Vector2> offsets = new Array<>();
            Array<Float> durations = new Array<>();

            for (XmlReader.Element f : animation.getChildrenByName("f")) {
                EffectFrame cached = frames.get(f.getInt("id"));
                if (cached == null) continue;

                frameSprites.add(cached.sprite);
                offsets.add(new Vector2(cached.offsetX, cached.offsetY));

                // Duration is in milliseconds, 150 when absent. For a range such as "100-200" or a
                // list "100,200", only the first number is used, so both give 0.1 seconds.
                String duration = f.get("p", "150");
                if (duration.contains(",")) duration = duration.split(",")[0];
                else if (duration.contains("-")) duration = duration.split("-")[0];
                durations.add(Integer.parseInt(duration) / 1000f);
            }

            if (frameSprites.size == 0) continue;

            TextureRegion[] sprites = frameSprites.toArray(TextureRegion.class);
            float[] dur = new float[durations.size];
            for (int i = 0; i < durations.size; i++) dur[i] = durations.get(i);

            int[] x = new int[offsets.size], y = new int[offsets.size];
            for (int i = 0; i < offsets.size; i++) {
                x[i] = (int) offsets.get(i).x;
                y[i] = (int) offsets.get(i).y;
            }

            // Um pack de número menor não substitui o effect já carregado de um pack maior
            Integer prevPack = packOfEffect.get(si);
            // An equal pack number falls through, so a later file in the same pack replaces an
            // earlier effect and is logged as a replacement.
            if (prevPack != null && packId < prevPack) {
                continue;
            }
            if (prevPack != null) {
                Gdx.app.log("EffectLoader", "Substituindo effect si=" + si + " do pack " + prevPack + " pelo pack " + packId);
            }

            // The arrays are handed over directly, and EffectAnimation keeps them as given.
            effects.put(si, new EffectAnimation(si, sprites, dur, x, y));
            packOfEffect.put(si, packId);
        }
    }

    // Recua as coordenadas UV em 'padding' pixels em cada borda da região
    private static TextureRegion makeSprite(Texture texture, int x, int y, int w, int h, float padding) {
        // The constructor sets pixel bounds, then setRegion overwrites the UVs with bounds pulled
        // in by padding on every side so edge samples stay inside the tile. Example: x=20, w=32 on
        // a 256 wide texture gives u=20.1/256 and u2=51.9/256.
        TextureRegion region = new TextureRegion(texture, x, y, w, h);
        float invW = 1f / texture.getWidth();
        float invH = 1f / texture.getHeight();
        region.setRegion(
            (x + padding) * invW,
            (y + padding) * invH,
            (x + w - padding) * invW,
            (y + h - padding) * invH
        );
        return region;
    }

    /**
     * Output of the first pass in load: the parsed XML and its resolved textures, kept until
     * finishLoading has run. packId is the folder number used by the override rule.
     */
    private static class ParsedPack {
        final XmlReader.Element xml;
        final List<TextureEntry> textures;
        final int packId;
        final int fallbackPack;

        ParsedPack(XmlReader.Element xml, List<TextureEntry> textures, int packId, int fallbackPack) {
            this.xml = xml;
            this.textures = textures;
            this.packId = packId;
            this.fallbackPack = fallbackPack;
        }
    }

    public void load() {
        FileHandle dir = Gdx.files.absolute(basePath);
        XmlReader reader = new XmlReader();

        List<FileHandle> packFolders = new ArrayList<>();
        // Only directories whose names start with pack are scanned, and packNumber sorts them
        // numerically, so pack2 comes before pack10.
        for (FileHandle f : dir.list()) {
            if (!f.isDirectory()) continue;
            String name = f.name();
            if (name.startsWith("pack")) {
                packFolders.add(f);
            }
        }
        Collections.sort(packFolders, Comparator.comparingInt(EffectLoader::packNumber));

        List<ParsedPack> parsed = new ArrayList<>();

        for (FileHandle packFolder : packFolders) {
            int packId = packNumber(packFolder);
            FileHandle[] xmlFiles = packFolder.list("xml");
            // Numeric order, not text order, so 2.xml is read before 10.xml.
            java.util.Arrays.sort(xmlFiles, (a, b) -> compareFileNames(a, b));

            for (FileHandle file : xmlFiles) {
                String name = file.nameWithoutExtension();
                // Only files whose names are digits alone are read.
                if (!numberPattern.matcher(name).matches()) continue;

                try {
                    String content = file.readString("UTF-8");
                    // A leading byte order mark is dropped before parsing.
                    if (!content.isEmpty() && content.charAt(0) == '\ufeff') content = content.substring(1);

                    XmlReader.Element xml = reader.parse(content);
                    XmlReader.Element effectsSection = xml.getChildByName("effects");
                    if (effectsSection == null) continue;

                    // The effects element may name another pack with packid, which loadTextures
                    // uses as a second place to look for textures that have no explicit pack
                    // prefix. Without the attribute it is this folder's number.
                    int effectsPackId = effectsSection.getInt("packid", packId);

                    List<TextureEntry> textures = loadTextures(xml, packId, effectsPackId);
                    parsed.add(new ParsedPack(xml, textures, packId, effectsPackId));
                } catch (Exception e) {
                    Gdx.app.error("EffectLoader", "Erro ao parsear " + file.path(), e);
                }
            }
        }

        // Blocks until every queued texture is loaded, which buildSprites needs because it calls
        // assets.get.
        assets.finishLoading();

        // Same order as parsing, ascending pack then file number, so later entries can replace
        // earlier ones under the rule in loadEffects.
        for (ParsedPack p : parsed) {
            try {
                Map<Integer, EffectFrame> frames = buildSprites(p.xml, p.textures);
                loadEffects(p.xml.getChildByName("effects"), frames, p.packId);
            } catch (Exception e) {
                Gdx.app.error("EffectLoader", "Erro ao construir effects pack=" + p.packId, e);
            }
        }
    }

    private static int compareFileNames(FileHandle a, FileHandle b) {
        // Names that are not all digits sort last as Integer.MAX_VALUE.
        int na = numberPattern.matcher(a.nameWithoutExtension()).matches() ? Integer.parseInt(a.nameWithoutExtension()) : Integer.MAX_VALUE;
        int nb = numberPattern.matcher(b.nameWithoutExtension()).matches() ? Integer.parseInt(b.nameWithoutExtension()) : Integer.MAX_VALUE;
        return Integer.compare(na, nb);
    }

    private static int packNumber(FileHandle folder) {
        try {
            // Removes every "pack" in the name. pack7 gives 7, while a name like packs leaves "s",
            // which fails to parse and counts as pack 0.
            return Integer.parseInt(folder.name().replace("pack", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the scale suffix before .png, as in fire.2.png; any other name counts as scale 1.
     */
    private static int scaleFromName(String name) {
        if (name.endsWith(".4.png")) return 4;
        if (name.endsWith(".2.png")) return 2;
        if (name.endsWith(".1.png")) return 1;
        return 1;
    }

    private List<TextureEntry> loadTextures(XmlReader.Element xml, int currentPack, int fallbackPack) {
        XmlReader.Element images = xml.getChildByName("images");
        List<TextureEntry> textures = new ArrayList<>();
        if (images == null) return textures;

        for (XmlReader.Element textureEl : images.getChildrenByName("texture")) {
            // declaredScale comes from the name written in the XML, which is the scale its
            // coordinates are measured against.
            String rawPath = textureEl.get("file").replace('\\', '/');
            int declaredScale = scaleFromName(rawPath);

            int pack = currentPack;
            String imgName = rawPath;
            boolean hasPackPrefix = false;
            Matcher pm = packPathPattern.matcher(rawPath);
            // An explicit pack prefix sends the lookup to that pack and turns off the fallback
            // below.
            if (pm.matches()) {
                pack = Integer.parseInt(pm.group(1));
                imgName = pm.group(2);
                hasPackPrefix = true;
            }

            FileHandle texFile = findTexture(pack, imgName);

            // Example: a texture without a prefix in pack 5 with packid 3 is looked up in pack5
            // and then pack3; with packid 5 there is only one lookup.
            if (texFile == null && !hasPackPrefix && fallbackPack != pack) {
                texFile = findTexture(fallbackPack, imgName);
            }

            // This throw ends the parsing of the whole XML file in load.
            if (texFile == null) {
                throw new GdxRuntimeException("Texture não encontrada: pack=" + pack + " file=\"" + imgName + "\" base=" + basePath);
            }

            String path = texFile.file().getAbsolutePath().replace('\\', '/');
            // Example: declared a.4.png but found a.1.png gives 1/4 = 0.25, so the XML coordinates
            // are quartered.
            float realScale = scaleRatio(declaredScale, scaleFromName(texFile.name()));

            // add returns false for a path already queued, so each texture file is queued once
            // across all packs and files.
            if (loadedPaths.add(path)) {
                TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
                params.magFilter = Texture.TextureFilter.Nearest;
                params.minFilter = Texture.TextureFilter.Nearest;
                params.genMipMaps = false;
                assets.load(path, Texture.class, params);
            }

            TextureEntry entry = new TextureEntry();
            entry.path = path;
            entry.scale = realScale;
            textures.add(entry);
        }
        return textures;
    }

    private static float scaleRatio(int declared, int real) {
        // Non-positive scales are treated as 1, so the division never uses zero.
        int d = declared <= 0 ? 1 : declared;
        int r = real <= 0 ? 1 : real;
        return (float) r / d;
    }

    // Se o arquivo exato não existir, tenta as variantes de escala .4, .2 e .1
    private FileHandle findTexture(int pack, String imgName) {
        // Example: a missing fx/fire.2.png gives base fx/fire and tries fire.4.png, fire.2.png,
        // then fire.1.png, so the largest available variant wins. A name with only one dot loses
        // just its extension.
        String packDir = basePath + "/pack" + pack + "/";
        String clean = imgName.replace('\\', '/');
        FileHandle exact = Gdx.files.absolute(packDir + clean);
        if (exact.exists()) return exact;

        int lastDot = clean.lastIndexOf('.');
        int prevDot = clean.lastIndexOf('.', lastDot - 1);
        String base = (lastDot > 0 && prevDot >= 0)
            ? clean.substring(0, prevDot)
            : (lastDot > 0 ? clean.substring(0, lastDot) : clean);

        for (int sc : new int[]{4, 2, 1}) {
            FileHandle candidate = Gdx.files.absolute(packDir + base + "." + sc + ".png");
            if (candidate.exists()) return candidate;
        }
        return null;
    }

    /**
     * Takes its AssetManager as a parameter and unloads only paths still loaded there. Clearing
     * all three collections lets a later load queue every texture again.
     */
    public void unload(AssetManager assets) {
        for (String path : loadedPaths) {
            if (assets.isLoaded(path, Texture.class)) {
                assets.unload(path);
            }
        }
        loadedPaths.clear();
        effects.clear();
        packOfEffect.clear();
    }

    /**
     * Returns null for an si that no pack defined.
     */
    public EffectAnimation getEffect(int effectId) {
        return effects.get(effectId);
    }
}
