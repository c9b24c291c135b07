package app.assets;

import H.b0;

import com.badlogic.gdx.graphics.g2d.o_2;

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
     * File names must be all digits to be parsed; packPathPattern takes an optional "./" or "../"
     * prefix before "packN/".
     */
    private static final Pattern numberPattern = Pattern.compile("\\d+");
    private static final Pattern packPathPattern = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");
    private final String basePath;
    private final j.d_2 assets;
    private final Map<Integer, EffectAnimation> effects = new HashMap<>();
    private final Map<Integer, Integer> packOfEffect = new HashMap<>();
    private final Set<String> loadedPaths = new HashSet<>();

    public EffectLoader(j.d_2 assets, String effectPath) {
        this.assets = assets;
        this.basePath = effectPath.replace('\\', '/');
    }

    private static class TextureEntry {
        String path;
        float scale;
    }

    private static class EffectFrame {
        final o_2 sprite;
        final int offsetX, offsetY;

        EffectFrame(o_2 sprite, int offsetX, int offsetY) {
            this.sprite = sprite;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    private Map<Integer, EffectFrame> buildSprites(b0.a_2 root, List<TextureEntry> tex) {
        Map<Integer, EffectFrame> frames = new HashMap<>();
        b0.a_2 images = root.f("images");
        if (images == null) return frames;

        // Relies on tex holding one entry per texture element, in the same order as loadTextures
        // built it.
        int t = 0;
        for (b0.a_2 textureEl : images.h("texture")) {
            TextureEntry entry = tex.get(t++);
            q.l_2 texture = assets.n(entry.path, q.l_2.class);
            texture.r(q.l_2.b_2.Nearest, q.l_2.b_2.Nearest);
            texture.s(q.l_2.c_2.ClampToEdge, q.l_2.c_2.ClampToEdge);
            float sc = entry.scale;

            for (b0.a_2 tile : textureEl.h("t")) {
                int id = tile.l("id");

                String[] sParts = tile.c("s").split(",");
                int sw = Integer.parseInt(sParts[0]);
                int sh = Integer.parseInt(sParts[1]);

                String[] pParts = tile.c("p").split(",");
                int px = Integer.parseInt(pParts[0]);
                int py = Integer.parseInt(pParts[1]);

                // Source rectangle and offsets are scaled by the ratio of real to declared image
                // scale; example: p=10,20 at ratio 0.5 gives 5,10.
                o_2 sprite = makeSprite(
                    texture,
                    Math.round(px * sc), Math.round(py * sc),
                    Math.round(sw * sc), Math.round(sh * sc),
                    0.1f
                );

                String[] oParts = tile.d("o", "0,0").split(",");
                int ox = Math.round(Integer.parseInt(oParts[0]) * sc);
                int oy = Math.round(Integer.parseInt(oParts[1]) * sc);

                frames.put(id, new EffectFrame(sprite, ox, oy));
            }
        }
        return frames;
    }

    private void loadEffects(b0.a_2 effectsSection, Map<Integer, EffectFrame> frames, int packId) {
        for (b0.a_2 effect : effectsSection.h("x")) {
            int si = effect.l("si");
            b0.a_2 animation = effect.f("a");
            if (animation == null) continue;

            H.c_2<o_2> frameSprites = new H.c_2<>();
            H.c_2<E.m_2> offsets = new H.c_2<>();
            H.c_2<Float> durations = new H.c_2<>();

            for (b0.a_2 f : animation.h("f")) {
                EffectFrame cached = frames.get(f.l("id"));
                if (cached == null) continue;

                frameSprites.a(cached.sprite);
                offsets.a(new E.m_2(cached.offsetX, cached.offsetY));

                // Durations are milliseconds, default 150; for a list or range only the first
                // number is kept, so "100-300" becomes 0.1 s.
                String duration = f.d("p", "150");
                if (duration.contains(",")) duration = duration.split(",")[0];
                else if (duration.contains("-")) duration = duration.split("-")[0];
                durations.a(Integer.parseInt(duration) / 1000f);
            }

            // Effects whose frames all point at unknown tile ids are skipped.
            if (frameSprites.b == 0) continue;

            o_2[] sprites = frameSprites.y(o_2.class);
            float[] dur = new float[durations.b];
            for (int i = 0; i < durations.b; i++) dur[i] = durations.i(i);

            int[] x = new int[offsets.b], y = new int[offsets.b];
            for (int i = 0; i < offsets.b; i++) {
                x[i] = (int) offsets.i(i).a;
                y[i] = (int) offsets.i(i).b;
            }

            // Um pack de número menor não substitui o effect já carregado de um pack maior
            Integer prevPack = packOfEffect.get(si);
            // Packs run in ascending order, so an equal or higher pack replaces an earlier effect
            // with the same si.
            if (prevPack != null && packId < prevPack) {
                continue;
            }
            if (prevPack != null) {
                i.i_2.a.f("EffectLoader", "Substituindo effect si=" + si + " do pack " + prevPack + " pelo pack " + packId);
            }

            effects.put(si, new EffectAnimation(si, sprites, dur, x, y));
            packOfEffect.put(si, packId);
        }
    }

    // Recua as coordenadas UV em 'padding' pixels em cada borda da região
    private static o_2 makeSprite(q.l_2 texture, int x, int y, int w, int h, float padding) {
        o_2 region = new o_2(texture, x, y, w, h);
        float invW = 1f / texture.F();
        float invH = 1f / texture.C();
        region.k(
            (x + padding) * invW,
            (y + padding) * invH,
            (x + w - padding) * invW,
            (y + h - padding) * invH
        );
        return region;
    }

    private static class ParsedPack {
        final b0.a_2 xml;
        final List<TextureEntry> textures;
        final int packId;
        final int overridePack;

        ParsedPack(b0.a_2 xml, List<TextureEntry> textures, int packId, int overridePack) {
            this.xml = xml;
            this.textures = textures;
            this.packId = packId;
            this.overridePack = overridePack;
        }
    }

    public void load() {
        p.a_2 dir = i.i_2.e.g(basePath);
        b0 reader = new b0();

        List<p.a_2> packFolders = new ArrayList<>();
        for (p.a_2 f : dir.h()) {
            if (!f.f()) continue;
            String name = f.m();
            if (name.startsWith("pack")) {
                packFolders.add(f);
            }
        }
        // Folder order sets which pack wins for a shared si; folder names that are not "pack" plus
        // a number count as pack 0.
        Collections.sort(packFolders, Comparator.comparingInt(EffectLoader::packNumber));

        List<ParsedPack> parsed = new ArrayList<>();

        for (p.a_2 packFolder : packFolders) {
            int packId = packNumber(packFolder);
            p.a_2[] xmlFiles = packFolder.i("xml");
            // Numeric names sort by value, so "10" follows "9"; any other name sorts last.
            java.util.Arrays.sort(xmlFiles, (a, b) -> compareFileNames(a, b));

            for (p.a_2 file : xmlFiles) {
                String name = file.n();
                if (!numberPattern.matcher(name).matches()) continue;

                try {
                    String content = file.v("UTF-8");
                    // A leading byte-order mark is stripped so the XML parser sees the root
                    // element first.
                    if (!content.isEmpty() && content.charAt(0) == '\ufeff') content = content.substring(1);

                    b0.a_2 xml = reader.o(content);
                    b0.a_2 effectsSection = xml.f("effects");
                    if (effectsSection == null) continue;

                    // packid in the XML selects a fallback pack for textures; it defaults to the
                    // folder's own number.
                    int effectsPackId = effectsSection.m("packid", packId);

                    List<TextureEntry> textures = loadTextures(xml, packId, effectsPackId);
                    parsed.add(new ParsedPack(xml, textures, packId, effectsPackId));
                } catch (Exception e) {
                    i.i_2.a.c("EffectLoader", "Erro ao parsear " + file.p(), e);
                }
            }
        }

        // All textures are queued during parsing, then loaded in one blocking pass before any
        // sprite is built from them.
        assets.l();

        for (ParsedPack p : parsed) {
            try {
                Map<Integer, EffectFrame> frames = buildSprites(p.xml, p.textures);
                loadEffects(p.xml.f("effects"), frames, p.packId);
            } catch (Exception e) {
                i.i_2.a.c("EffectLoader", "Erro ao construir effects pack=" + p.packId, e);
            }
        }
    }

    private static int compareFileNames(p.a_2 a, p.a_2 b) {
        int na = numberPattern.matcher(a.n()).matches() ? Integer.parseInt(a.n()) : Integer.MAX_VALUE;
        int nb = numberPattern.matcher(b.n()).matches() ? Integer.parseInt(b.n()) : Integer.MAX_VALUE;
        return Integer.compare(na, nb);
    }

    private static int packNumber(p.a_2 folder) {
        try {
            return Integer.parseInt(folder.m().replace("pack", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private static int scaleFromName(String name) {
        if (name.endsWith(".4.png")) return 4;
        if (name.endsWith(".2.png")) return 2;
        if (name.endsWith(".1.png")) return 1;
        return 1;
    }

    private List<TextureEntry> loadTextures(b0.a_2 xml, int currentPack, int overridePack) {
        b0.a_2 images = xml.f("images");
        List<TextureEntry> textures = new ArrayList<>();
        if (images == null) return textures;

        for (b0.a_2 textureEl : images.h("texture")) {
            String rawPath = textureEl.c("file").replace('\\', '/');
            int declaredScale = scaleFromName(rawPath);

            int pack = currentPack;
            String imgName = rawPath;
            boolean hasPackPrefix = false;
            Matcher pm = packPathPattern.matcher(rawPath);
            if (pm.matches()) {
                pack = Integer.parseInt(pm.group(1));
                imgName = pm.group(2);
                hasPackPrefix = true;
            }

            p.a_2 texFile = findTexture(pack, imgName);

            // The fallback pack is tried only for plain names; an explicit packN/ prefix must be
            // found in that pack.
            if (texFile == null && !hasPackPrefix && overridePack != pack) {
                texFile = findTexture(overridePack, imgName);
            }

            if (texFile == null) {
                throw new H.m_2("Texture não encontrada: pack=" + pack + " file=\"" + imgName + "\" base=" + basePath);
            }

            String path = texFile.e().getAbsolutePath().replace('\\', '/');
            // Example: declared .4.png resolved to a .2.png file gives 2/4 = 0.5, halving XML
            // coordinates.
            float realScale = scaleRatio(declaredScale, scaleFromName(texFile.m()));

            // Each absolute path is queued once even when several packs reference it.
            if (loadedPaths.add(path)) {
                k.p_2.b_2 params = new k.p_2.b_2();
                params.g = q.l_2.b_2.Nearest;
                params.f = q.l_2.b_2.Nearest;
                params.c = false;
                assets.F(path, q.l_2.class, params);
            }

            TextureEntry entry = new TextureEntry();
            entry.path = path;
            entry.scale = realScale;
            textures.add(entry);
        }
        return textures;
    }

    private static float scaleRatio(int declared, int real) {
        int d = declared <= 0 ? 1 : declared;
        int r = real <= 0 ? 1 : real;
        return (float) r / d;
    }

    // Se o arquivo exato não existir, tenta as variantes de escala .4, .2 e .1
    private p.a_2 findTexture(int pack, String imgName) {
        String packDir = basePath + "/pack" + pack + "/";
        String clean = imgName.replace('\\', '/');
        p.a_2 exact = i.i_2.e.g(packDir + clean);
        if (exact.c()) return exact;

        int lastDot = clean.lastIndexOf('.');
        // For "fx.4.png" the base is "fx"; for "fx.png" it is "fx", so both probe fx.4.png,
        // fx.2.png, fx.1.png in that order.
        int prevDot = clean.lastIndexOf('.', lastDot - 1);
        String base = (lastDot > 0 && prevDot >= 0)
            ? clean.substring(0, prevDot)
            : (lastDot > 0 ? clean.substring(0, lastDot) : clean);

        for (int sc : new int[]{4, 2, 1}) {
            p.a_2 candidate = i.i_2.e.g(packDir + base + "." + sc + ".png");
            if (candidate.c()) return candidate;
        }
        return null;
    }

    /**
     * Only textures this loader queued are unloaded, and only if the given manager still holds
     * them.
     */
    public void unload(j.d_2 assets) {
        for (String path : loadedPaths) {
            if (assets.D(path, q.l_2.class)) {
                assets.M(path);
            }
        }
        loadedPaths.clear();
        effects.clear();
        packOfEffect.clear();
    }

    public EffectAnimation getEffect(int effectId) {
        return effects.get(effectId);
    }
}
