package app.assets;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import app.assets.Outfit.AnimationFrames;

import com.badlogic.gdx.math.Vector2;

import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.assets.AssetManager;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Carrega e organiza todos os outfits a partir de arquivos XML de nome
 * numérico organizados em subpastas cujo nome começa com "pack" dentro da
 * pasta raiz.
 */
public class OutfitLoader {

    /**
     * Accepts only file names made entirely of digits, e.g. "12" but not "12a".
     */
    private static final Pattern numericPattern = Pattern.compile("\\d+");

    private final AssetManager assets;

    private final String folder;
    public final int canvasWidth;
    public final int canvasHeight;

    /**
     * Key is the full outfit id, (packId << 8) | outfitId, built in buildOutfits.
     */
    private final Map<Integer, Outfit> outfitsById = new HashMap<>();
    /**
     * Absolute paths already queued on the AssetManager, so a texture shared by several XML files
     * is queued once and unloaded once.
     */
    private final Set<String> loadedPaths = new HashSet<>();

    /**
     *
     * @param assets      instância usada para carregar e descarregar texturas
     * @param folder      pasta raiz que contém as subpastas de pack
     * @param canvasWidth largura do canvas de referência para posicionamento
     *                    horizontal
     * @param canvasHeight altura do canvas de referência
     */
    public OutfitLoader(AssetManager assets, String folder,
            int canvasWidth, int canvasHeight) {
        this.assets = assets;
        this.folder = folder;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    /**
     * Lê os arquivos XML e monta os outfits na memória.
     */
    public void load() {
        FileHandle root = Gdx.files.absolute(folder);

        XmlReader xml = new XmlReader();

        // Lista paralela: documentos XML e seu packId correspondente
        List<XmlReader.Element> outfitElements = new ArrayList<>();
        List<Integer> packIds = new ArrayList<>();

        // Percorre todas as subpastas pack*
        for (FileHandle packDir : root.list()) {
            if (!packDir.isDirectory() || !packDir.name().startsWith("pack"))
                continue;

            for (FileHandle file : packDir.list("xml")) {

                String fileName = file.nameWithoutExtension();
                if (!numericPattern.matcher(fileName).matches())
                    continue;

                try {
                    String xmlText = file.readString("UTF-8");

                    // Remove BOM se existir
                    if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') {
                        xmlText = xmlText.substring(1);
                    }

                    XmlReader.Element elem = xml.parse(xmlText);
                    XmlReader.Element container = elem.getChildByName("outfits");

                    if (container == null) {
                        continue;
                    }

                    // Read from the document itself, not from the folder name.
                    int packId = container.getIntAttribute("packid");

                    // Registra as texturas listadas neste XML, mas não as carrega ainda
                    registerTextures(elem, packId);

                    outfitElements.add(elem);
                    packIds.add(packId);

                } catch (Exception e) {
                    Gdx.app.error("OutfitLoader",
                            "Falha ao parsear XML: " + e.getMessage(), e);
                }
            }
        }

        // Carrega todas as texturas de uma vez antes de montar os frames
        assets.finishLoading();

        // Constrói os outfits depois que todas as texturas estão disponíveis
        for (int i = 0; i < outfitElements.size(); i++) {
            int packId = packIds.get(i);
            try {
                Map<Integer, Placement> placements = loadPlacements(outfitElements.get(i), packId);
                XmlReader.Element outfitsContainer = outfitElements.get(i).getChildByName("outfits");
                buildOutfits(outfitsContainer, placements, packId);
            } catch (Exception e) {
                Gdx.app.error("OutfitLoader",
                        "Falha ao construir outfits pack=" + packId + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Maps each <t> id to its region and offset. An id repeated in the same document keeps the
     * last one read. Textures the resolver cannot find are skipped here; registerTextures throws
     * for them instead.
     */
    private Map<Integer, Placement> loadPlacements(
            XmlReader.Element doc,
            int packId) {
        Map<Integer, Placement> result = new HashMap<>();

        XmlReader.Element images = doc.getChildByName("images");
        if (images == null) {
            return result;
        }

        // Percorre todos os <texture>
        for (XmlReader.Element tex : images.getChildrenByName("texture")) {

            String fileName = tex.getAttribute("file");

            FileHandle file = AssetResolver.resolve(folder, fileName, packId);
            if (file == null)
                continue;

            Texture textureFile = assets.get(
                    file.file().getAbsolutePath(),
                    Texture.class);

            // Percorre todos os <t>
            for (XmlReader.Element t : tex.getChildrenByName("t")) {

                int id = t.getIntAttribute("id");

                // "s" and "p" must each hold two comma-separated integers. A missing part or a
                // non-number throws and aborts the pack.
                String[] size = t.getAttribute("s").split(",");
                int width = Integer.parseInt(size[0]);
                int height = Integer.parseInt(size[1]);

                String[] pos = t.getAttribute("p").split(",");
                int x = Integer.parseInt(pos[0]);
                int y = Integer.parseInt(pos[1]);

                TextureRegion region = createRegion(
                        textureFile,
                        x, y,
                        width, height,
                        0.1f);

                // offset opcional
                String[] off = t.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(off[0]);
                int oy = Integer.parseInt(off[1]);

                result.put(id, new Placement(region, ox, oy));
            }
        }

        return result;
    }

    private void buildOutfits(
            XmlReader.Element container,
            Map<Integer, Placement> placements,
            int packId) {

        // cada outfit (id)
        for (XmlReader.Element outfitData : container.getChildrenByName("x")) {

            // Only the low 8 bits survive once combined with packId, so ids from 256 upward
            // overlap the next pack's range.
            int outfitId = outfitData.getIntAttribute("si");

            Map<Integer, Map<Integer, List<FramePart>>> animations = new HashMap<>();

            for (XmlReader.Element part : outfitData.getChildrenByName("ap")) {

                int depth = part.getIntAttribute("p");
                int frameNumber = part.getIntAttribute("pn");
                int animId = part.getIntAttribute("a");

                for (XmlReader.Element frameRef : part.getChildrenByName("f")) {

                    int textureId = frameRef.getIntAttribute("id");

                    Placement placement = placements.get(textureId);
                    if (placement == null)
                        continue;

                    // Defaults to five zeroes when absent. Only the second field is read, as the
                    // horizontal flip flag.
                    String name = frameRef.getAttribute("tf", "0,0,0,0,0");

                    String[] values = name.split(",");

                    // segundo valor (índice 1)
                    boolean flip = values.length > 1 && "1".equals(values[1]);

                    int colorLayer = frameRef.getIntAttribute("mo", 0);

                    // Copied so that flipping one use does not flip the shared Placement region.
                    TextureRegion region = new TextureRegion(placement.region);

                    int x = placement.x;
                    int y = placement.y;

                    if (flip) {
                        region.flip(true, false);
                        // Mirrors the x offset across the canvas. Example: canvas 200, width 40, x
                        // 10 gives 150.
                        x = canvasWidth - region.getRegionWidth() - x;
                    }

                    animations
                            .computeIfAbsent(animId, k -> new HashMap<>())
                            .computeIfAbsent(frameNumber, k -> new ArrayList<>())
                            .add(new FramePart(
                                    region,
                                    x,
                                    y,
                                    depth,
                                    name,
                                    colorLayer));
                }
            }

            Map<Integer, AnimationFrames> frames = new HashMap<>();

            for (var entry : animations.entrySet()) {

                int animationId = entry.getKey();
                Map<Integer, List<FramePart>> framesMap = entry.getValue();

                // Frame numbers "pn" are 1-based, and the largest one sets the length, so gaps
                // become empty frames. A number 0 or below is never stored.
                int totalFrames = Collections.max(framesMap.keySet());

                TextureRegion[][] regionsArray = new TextureRegion[totalFrames][];
                Vector2[][] posArray = new Vector2[totalFrames][];
                String[][] namesArray = new String[totalFrames][];
                int[][] indicesArray = new int[totalFrames][];
                float[] durations = new float[totalFrames];
                int[][] colorLayerArray = new int[totalFrames][];

                for (int frameIndex = 1; frameIndex <= totalFrames; frameIndex++) {

                    List<FramePart> parts = framesMap.get(frameIndex);

                    if (parts == null || parts.isEmpty()) {

                        regionsArray[frameIndex - 1] = new TextureRegion[0];
                        posArray[frameIndex - 1] = new Vector2[0];
                        namesArray[frameIndex - 1] = new String[0];
                        indicesArray[frameIndex - 1] = new int[0];
                        colorLayerArray[frameIndex - 1] = new int[0];
                        // An empty frame gets duration 0, so frameIndex skips it during playback.
                        durations[frameIndex - 1] = 0;

                        continue;
                    }

                    // Sorted by ascending "p", so parts are listed back to front in draw order.
                    parts.sort(Comparator.comparingInt(fp -> fp.depth));

                    int size = parts.size();

                    TextureRegion[] partsArray = new TextureRegion[size];
                    Vector2[] posArrayPart = new Vector2[size];
                    String[] namesArrayPart = new String[size];
                    int[] indicesArrayPart = new int[size];
                    int[] colorLayersPart = new int[size];

                    for (int i = 0; i < size; i++) {

                        FramePart fp = parts.get(i);

                        partsArray[i] = fp.region;
                        posArrayPart[i] = new Vector2(fp.x, fp.y);
                        namesArrayPart[i] = fp.name;
                        indicesArrayPart[i] = fp.depth;
                        colorLayersPart[i] = fp.colorLayer;
                    }

                    regionsArray[frameIndex - 1] = partsArray;
                    posArray[frameIndex - 1] = posArrayPart;
                    namesArray[frameIndex - 1] = namesArrayPart;
                    indicesArray[frameIndex - 1] = indicesArrayPart;
                    colorLayerArray[frameIndex - 1] = colorLayersPart;

                    // Every filled frame lasts a fixed 0.1 s. Durations are not read from the XML.
                    durations[frameIndex - 1] = 0.1f;
                }

                frames.put(animationId,
                        new AnimationFrames(
                                regionsArray,
                                posArray,
                                namesArray,
                                indicesArray,
                                colorLayerArray,
                                durations,
                                true,
                                false,
                                0,
                                null));
            }

            int fullOutfitId = (packId << 8) | outfitId;
            // A later document with the same combined id replaces the earlier outfit.
            outfitsById.put(fullOutfitId, new Outfit(fullOutfitId, frames));
        }
    }

    /**
     * Registra no conjunto interno — mas não carrega ainda — todas as texturas
     * listadas em um XML via {@code <images/>/<texture/>}.
     *
     * @param doc    documento XML já parseado
     * @param packId pack de origem, usado para resolver o caminho do arquivo
     */
    private void registerTextures(XmlReader.Element doc, int packId) {
        XmlReader.Element images = doc.getChildByName("images");
        if (images == null)
            return;

        for (XmlReader.Element tex : images.getChildrenByName("texture")) {
            String fileName = tex.getAttribute("file");
            FileHandle file = AssetResolver.resolve(folder, fileName, packId);

            if (file == null) {
                throw new GdxRuntimeException(
                        "Texture não encontrada: " + fileName + " (pack " + packId + ")");
            }

            // Absolute path is the asset key; loadPlacements must resolve to the same path to
            // fetch the texture.
            String assetPath = file.file().getAbsolutePath();
            if (loadedPaths.add(assetPath)) {
                assets.load(assetPath, Texture.class);
            }
        }
    }

    /**
     * Descarrega texturas e limpa o cache de outfits construídos.
     *
     * @param assets instância que possui as texturas carregadas
     */
    public void unloadTextures(AssetManager assets) {
        for (String path : loadedPaths) {
            if (assets.isLoaded(path, Texture.class)) {
                assets.unload(path);
            }
        }

        loadedPaths.clear();
        outfitsById.clear();
    }

    /**
     * Retorna o outfit correspondente ao identificador fornecido.
     *
     * @param id identificador do outfit
     * @return o outfit, ou {@code null} se não existir
     */
    public Outfit getOutfit(int id) {
        return outfitsById.get(id);
    }

    /**
     * Cria uma {@link TextureRegion} para uma parte da textura spritesheet,
     * recuando as coordenadas UV em {@code halfPixel} em cada borda.
     */
    private static TextureRegion createRegion(Texture texture, int x, int y,
            int width, int height, float halfPixel) {

        TextureRegion region = new TextureRegion(texture, x, y, width, height);

        float invertWidth = 1f / texture.getWidth();
        float invertHeight = 1f / texture.getHeight();

        region.setRegion(
                (x + halfPixel) * invertWidth,
                (y + halfPixel) * invertHeight,
                (x + width - halfPixel) * invertWidth,
                (y + height - halfPixel) * invertHeight);

        return region;
    }

    /**
     * Uma peça individual de um quadro de animação: a região de textura, a
     * posição, a profundidade de desenho e os metadados declarados no XML.
     */
    private static class FramePart {
        final TextureRegion region;
        final int x, y;
        final int depth;
        final String name;
        /**
         * Holds the raw "mo" attribute, default 0: the outfit colour layer (1 to 4) that tints
         * this part. The horizontal flip has already been applied to region and x.
         */
        final int colorLayer;

        FramePart(TextureRegion region, int x, int y, int depth, String name, int colorLayer) {
            this.region = region;
            this.x = x;
            this.y = y;
            this.depth = depth;
            this.name = name;
            this.colorLayer = colorLayer;
        }
    }

    /**
     * Posicionamento de um quadro/textura.
     */
    private static class Placement {
        final TextureRegion region;
        final int x, y;

        Placement(TextureRegion region, int x, int y) {
            this.region = region;
            this.x = x;
            this.y = y;
        }
    }

}
