/*
 * Finds every pack<N> folder under a root directory and reads the <suboutfits> section of each
 * numerically named XML file, turning it into animations keyed by outfit id. Loading runs in two
 * passes. The first parses XML, resolves texture files and queues them on the AssetManager;
 * finishLoading then blocks until they exist, and the second pass cuts texture regions and
 * assembles animations from them. Packs and files are visited in ascending numeric order, and an
 * outfit id defined again in an equal or higher pack replaces the earlier definition. unload
 * releases the textures and clears all state.
 */
package app.assets;

import com.badlogic.gdx.utils.XmlReader;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

import java.util.Comparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubOutfitLoader {
    private static final Pattern pattern = Pattern.compile("\\d+");
    /**
     * Matches a texture path that names its own pack, optionally after ./ or ../; e.g.
     * "../pack3/body.png" yields pack 3 and file "body.png".
     */
    private static final Pattern packPattern = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    /**
     * Names made only of digits compare by value, and any other name counts as Integer.MAX_VALUE
     * and sorts last; e.g. 2.xml, 10.xml, notes.xml.
     */
    private static int compareFileNames(FileHandle a, FileHandle b) {
        String nameA = a.nameWithoutExtension();
        String nameB = b.nameWithoutExtension();

        int numA = (pattern.matcher(nameA).matches()) ? Integer.parseInt(nameA) : Integer.MAX_VALUE;
        int numB = (pattern.matcher(nameB).matches()) ? Integer.parseInt(nameB) : Integer.MAX_VALUE;

        return Integer.compare(numA, numB);
    }


    private final Map<Integer, RegionAnimation> suboutfits = new HashMap<>();

    private final AssetManager assets;
    private final String root;
    /**
     * Integer left after removing "pack" from the directory name, or 0 when that fails; e.g.
     * "pack12" gives 12.
     */
    private static int packNumber(FileHandle f){ try{ return Integer.parseInt(f.name().replace("pack","")); }catch(Exception e){ return 0; } }
    /**
     * Pack that supplied the current animation for each outfit id, checked before a later
     * definition may replace it.
     */
    private final Map<Integer, Integer> packOf = new HashMap<>();
    /**
     * Resolution factor taken from the file name suffix; a name without .4.png or .2.png counts as
     * scale 1.
     */
    private static int scaleOf(String p){ return p.endsWith(".4.png")?4:p.endsWith(".2.png")?2:p.endsWith(".1.png")?1:1; }

    public SubOutfitLoader(AssetManager assets, String root) {
        this.assets   = assets;
        // Backslashes become slashes so every path built from root uses one separator.
        this.root     = root.replace('\\', '/');
    }

    /**
     * The asset key of one resolved texture and the factor by which XML pixel coordinates for it
     * are multiplied.
     */
    private static class TextureEntry {
        String path;
        float scale;
    }

    /**
     * Parsed XML carried from the first pass to the second, with its texture entries in the same
     * order as its <texture> elements.
     */
    private static class PendingSubOutfit {
        final XmlReader.Element xml;
        final List<TextureEntry> textures;
        final int pack, packId;
        PendingSubOutfit(XmlReader.Element xml, List<TextureEntry> tex, int pack, int packId) {
            this.xml = xml;
            this.textures = tex;
            this.pack = pack;
            this.packId = packId;
        }
    }

    /**
     * Example: "body.png" (declared 1) resolved to "body.4.png" (found 4) gives 4 / 1 = 4.0, so
     * that file's XML coordinates are multiplied by 4.
     */
    private static float scaleRatio(int declared, int found){
        if(declared <= 0) declared = 1;   // defesa
        if(found    <= 0) found    = 1;
        return (float)found / declared;
    }

    /**
     * Returns one entry per <texture> under <images> in document order, or an empty list when
     * there is no <images>, queuing each new file on the AssetManager as it goes.
     */
    private List<TextureEntry> loadTextures(
        XmlReader.Element x,
        int pack,                 // pack onde o container está
        int defaultPack          // pack DECLARADO no <suboutfits packid=..>
) {
        XmlReader.Element images = x.getChildByName("images");
        List<TextureEntry> list = new ArrayList<>();
        if (images == null) return list;

        for (XmlReader.Element t : images.getChildrenByName("texture")) {
            String file = t.getAttribute("file").replace('\\','/');
            int declaredScale = scaleOf(file);

            // A) prefixo ../packY/ ou packY/
            Matcher pm = packPattern.matcher(file);
            // The first search uses the pack named in the path if there is one, else the pack
            // whose folder holds the XML.
            int effectivePack = pack;
            if (pm.matches()) {
                effectivePack  = Integer.parseInt(pm.group(1));
                file = pm.group(2);
            }

            // B) tentativa 1: pack do prefixo ou do container
            FileHandle fh = findTexture(effectivePack, file);

            // C) tentativa 2: pack declarado, se diferente do anterior
            if (fh == null && !pm.matches() && defaultPack != effectivePack) {
                // The declared packid is tried only for paths without an explicit pack prefix, and
                // only when it differs from the pack already searched.
                fh = findTexture(defaultPack, file);
            }

            // An unresolvable texture aborts this XML file; load logs it and queues no pending
            // entry, though textures queued earlier for the same file stay queued.
            if (fh == null) {
                throw new GdxRuntimeException("Texture não encontrada: " +
                        "tentou pack " + effectivePack + (defaultPack!=effectivePack ? " e pack "+defaultPack : "") +
                        " para \"" + file + "\" base=" + root);
            }

            // The absolute path is both the asset key and the dedup key, so a file referenced from
            // several XMLs or packs is queued once.
            String key  = fh.file().getAbsolutePath().replace('\\','/');
            float ratio = scaleRatio(declaredScale, scaleOf(fh.name()));

            if (loadedPaths.add(key)) {
                TextureLoader.TextureParameter p = new TextureLoader.TextureParameter();
                p.minFilter = p.magFilter = Texture.TextureFilter.Nearest;
                p.genMipMaps = false;
                assets.load(key, Texture.class, p);
            }

            TextureEntry e = new TextureEntry();
            e.path  = key;
            e.scale = ratio;
            list.add(e);
        }
        return list;
    }

    /**
     * Looks under root/pack<N>/ for the exact path first, then for the same base name at scale 4,
     * 2 and 1; returns null when none exists.
     */
    private FileHandle findTexture(int pack, String file) {
        String base = root + "/pack" + pack + "/";
        String rel  = file.replace('\\','/');

        // exato
        FileHandle fh = Gdx.files.internal(base + rel);
        if (fh.exists()) return fh;

        // retira sufixo .1/.2/.4
        int dot = rel.lastIndexOf('.');
        int d2  = rel.lastIndexOf('.', dot-1);
        // Drops the extension and any dot segment before it, so "body.2.png" and "body.png" both
        // become "body"; a name without a dot is kept whole.
        if (dot > 0 && d2 >= 0) rel = rel.substring(0, d2);
        else if (dot > 0)       rel = rel.substring(0, dot);

        // Higher resolutions are tried first, so body.4.png is chosen over body.2.png when both
        // exist.
        for (int s : new int[]{4,2,1}) {
            fh = Gdx.files.internal(base + rel + "." + s + ".png");
            if (fh.exists()) return fh;
        }
        return null;
    }

    /**
     * Absolute paths of every texture this loader has queued; unload walks this set to release
     * them.
     */
    private final Set<String> loadedPaths = new HashSet<>();
    private static class RegionEntry {
        final TextureRegion region;
        final int offsetX, offsetY;
        RegionEntry(TextureRegion r, int ox, int oy) {
            this.region = r;
            this.offsetX = ox;
            this.offsetY = oy;
        }
    }

    /**
     * The idx counter pairs each <texture> element with the entry loadTextures made for it, which
     * holds because both walk the same elements in the same order. Must run after the queued
     * textures finish loading, since AssetManager.get throws for an asset that is not loaded.
     */
    private Map<Integer, RegionEntry> buildRegions(
        XmlReader.Element x,
        List<TextureEntry> tex) {

        Map<Integer, RegionEntry> map = new HashMap<>();
        XmlReader.Element images = x.getChildByName("images");
        if (images == null) return map;

        int idx = 0;
        for (XmlReader.Element t : images.getChildrenByName("texture")) {
            TextureEntry te = tex.get(idx++);

            Texture txt = assets.get(te.path, Texture.class);
            // Filter and wrap are set on the shared Texture, so they apply to every region cut
            // from it.
            txt.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            txt.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

            final float scale = te.scale;
            for (XmlReader.Element f : t.getChildrenByName("t")) {
                int id = f.getInt("id");

                // s holds width,height and p holds x,y in XML pixels; each needs two
                // comma-separated integers, or the exception drops this file's outfits in load.
                int rw = Integer.parseInt(f.getAttribute("s").split(",")[0]);
                int rh = Integer.parseInt(f.getAttribute("s").split(",")[1]);
                int rx = Integer.parseInt(f.getAttribute("p").split(",")[0]);
                int ry = Integer.parseInt(f.getAttribute("p").split(",")[1]);

                // Example: p="64,0" and s="32,32" with a ratio of 2 give a 64x64 region at 128,0.
                int x1 = Math.round(rx * scale);
                int y1 = Math.round(ry * scale);

                int w2 = Math.round(rw * scale);
                int h2 = Math.round(rh * scale);

                TextureRegion r = new TextureRegion(txt, x1, y1, w2, h2);

                // The offset defaults to 0,0 and is scaled and rounded the same way as the
                // rectangle.
                String[] offsetParts = f.get("o", "0,0").split(",");
                int ox = Integer.parseInt(offsetParts[0]);
                int oy = Integer.parseInt(offsetParts[1]);

                ox = Math.round(ox * scale);
                oy = Math.round(oy * scale);

                // Region ids are scoped to one XML file, and a repeated id overwrites the earlier
                // region.
                map.put(id, new RegionEntry(r, ox, oy));
            }
        }
        return map;
    }


    /**
     * Builds one animation per <x si=..> from regions of the same XML file, joining the frames of
     * all its <a> elements in document order.
     */
    private void buildOutfits(XmlReader.Element suboutfitsXml,
                              Map<Integer, RegionEntry> regions,
                              int pack) {

        for (XmlReader.Element x : suboutfitsXml.getChildrenByName("x")) {
            int outfitId = x.getInt("si");

            int lightSize = 0;
            Color lightColor = null;
            XmlReader.Element light = x.getChildByName("light");
            // Colour components are 0-255 integers scaled to 0-1, and c needs four parts; without
            // <light>, size stays 0 and colour null.
            if (light != null) {
                lightSize = light.getInt("s", 0);
                String[] parts = light.getAttribute("c").split(",");
                lightColor = new Color(
                    Integer.parseInt(parts[0]) / 255f,
                    Integer.parseInt(parts[1]) / 255f,
                    Integer.parseInt(parts[2]) / 255f,
                    Integer.parseInt(parts[3]) / 255f
                );
            }


            Array<TextureRegion> frames = new Array<>();
            Array<Vector2> offsets = new Array<>();
            Array<Float> times = new Array<>();

            for (XmlReader.Element anim : x.getChildrenByName("a")) {
                for (XmlReader.Element f : anim.getChildrenByName("f")) {
                    int frameId = f.getInt("id");

                    RegionEntry re = regions.get(frameId);
                    // A frame id with no region in this file is dropped along with its duration,
                    // keeping frames, offsets and times aligned.
                    if (re == null) continue;

                    frames.add(re.region);
                    offsets.add(new Vector2(re.offsetX, re.offsetY));

                    // Duration in milliseconds, 150 by default; a range written as "a,b" or "a-b"
                    // keeps only a, so "120-300" gives 0.12 seconds.
                    String rawPt = f.get("p", "150");
                    if (rawPt.contains(",")) rawPt = rawPt.split(",")[0];
                    else if (rawPt.contains("-")) rawPt = rawPt.split("-")[0];
                    times.add(Integer.parseInt(rawPt) / 1000f);

                }
            }

            // An outfit whose frames all went missing is not registered.
            if (frames.size == 0) continue;

            // Cria a RegionAnimation
            TextureRegion[] regionArray = frames.toArray(TextureRegion.class);

            float[] durations = new float[times.size];
            for (int i = 0; i < times.size; i++) durations[i] = times.get(i);

            int[] offX = new int[offsets.size];
            int[] offY = new int[offsets.size];
            for (int i = 0; i < offsets.size; i++) {
                offX[i] = (int) offsets.get(i).x;
                offY[i] = (int) offsets.get(i).y;
            }

            Integer prev = packOf.get(outfitId);
            // A new id is always stored, and a known one is replaced when this pack is equal or
            // higher; with packs and files processed in ascending order, the last definition in
            // the highest pack wins.
            if (prev == null || pack >= prev) {
                RegionAnimation animation = new RegionAnimation(
                    outfitId,
                    regionArray,
                    durations,
                    offX,
                    offY,
                    lightSize,
                    lightColor);
                suboutfits.put(outfitId, animation);
                packOf.put(outfitId, pack);   // guarda o pack vencedor
            }
        }
    }

    /** Limpa referências e libera texturas carregadas. */
    public void unload(AssetManager assets) {
        // Only textures this loader queued and the given AssetManager still holds are unloaded;
        // afterwards getOutfit returns null until load runs again.
        for (String p : loadedPaths) {
            if (assets.isLoaded(p, Texture.class)) {
                assets.unload(p);
            }
        }
        loadedPaths.clear();
        suboutfits.clear();
        packOf.clear();
    }

    /* ---------- API pública ------------------------------------ */
    public RegionAnimation getOutfit(int id){
        // Null for an id that no loaded XML defined.
        return suboutfits.get(id);
    }

    /* ---------- Loader principal ------------------------------- */
    public void load() {
        FileHandle rootDir = Gdx.files.internal(this.root);
        XmlReader xmlReader = new XmlReader();

        /* ---------- 1) Descobrir e ordenar as pastas packxxx ----- */
        List<FileHandle> packs = new ArrayList<>();
        for (FileHandle f : rootDir.list()) {
            // Only directories whose names start with pack are used; one with a non-numeric suffix
            // sorts as pack 0.
            if (f.isDirectory() && f.name().startsWith("pack")) packs.add(f);
        }
        // ordena por número do pack → pack maior sobrescreve o menor
        packs.sort(
                    Comparator.comparingInt(SubOutfitLoader::packNumber));

        /* ---------- 2) Passada 1: enfileirar texturas ------------ */
        List<PendingSubOutfit> pendencies = new ArrayList<>();

        // Ascending pack order lets buildOutfits have higher packs override lower ones.
        for (FileHandle packDir : packs) {
            int pack = packNumber(packDir);
            FileHandle[] xmlFiles = packDir.list("xml");

            // Ordene os arquivos por número antes do for
            Arrays.sort(xmlFiles,
                (a, b) -> compareFileNames(a, b)
            );

            for (FileHandle xmlFile : xmlFiles) {
                String xmlId = xmlFile.nameWithoutExtension();        // "123"

                // Verifica se o xmlId é numérico usando o pattern já definido
                if (!pattern.matcher(xmlId).matches()) {
                    // Non-numeric names such as notes.xml are skipped even though the sort placed
                    // them last.
                    continue;
                }

                try {
                    String xmlStr = xmlFile.readString("UTF-8");
                    // A leading byte-order mark is dropped so the parser starts at the first tag.
                    if (!xmlStr.isEmpty() && xmlStr.charAt(0) == '\uFEFF') {
                        xmlStr = xmlStr.substring(1);
                    }

                    XmlReader.Element root = xmlReader.parse(xmlStr);
                    XmlReader.Element so   = root.getChildByName("suboutfits");
                    // A file without <suboutfits> contributes nothing.
                    if (so == null) continue;

                    // packid defaults to the folder's own pack, in which case loadTextures has no
                    // second pack to try.
                    int packDeclared = so.getInt("packid", pack);
                    List<TextureEntry> texList =
                        loadTextures(root, pack, packDeclared);

                    pendencies.add(
                        new PendingSubOutfit(root, texList, pack, packDeclared));
                } catch (Exception e) {
                    // A bad file is logged and skipped, and the remaining files and packs still
                    // load.
                    Gdx.app.error("SubOutfitLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }

        /* ---------- 3) Carrega tudo das packs ----------------------------------------*/
        assets.finishLoading();   // garante que já está tudo na RAM

        /* ---------- 4) Passada 2: montar TextureRegions --------- */
        for (PendingSubOutfit p : pendencies) {
            try {
                // Runs after finishLoading above because buildRegions fetches the queued textures
                // with assets.get.
                Map<Integer,RegionEntry> regions = buildRegions(p.xml, p.textures);
                XmlReader.Element so = p.xml.getChildByName("suboutfits");
                buildOutfits(so, regions, p.pack);
            } catch (Exception e) {
                // A failure here drops this file's outfits but keeps those built from other files.
                Gdx.app.error("SubOutfitLoader", "Erro ao construir suboutfits pack=" + p.pack, e);
            }
        }

    }

}
