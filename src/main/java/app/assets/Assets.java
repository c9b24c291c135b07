/*
 * Holds, as static fields, the graphics, fonts, translations, dictionary, map data and audio setup
 * that a libGDX client draws and plays from. Start-up needs queueAssets first. It queues the UI
 * texture paths on one shared AssetManager and blocks until they load. loadUiAssets comes next: it
 * builds fonts, fetches those textures, cuts regions, nine-patches and animations, and ends by
 * loading translations, audio and the dictionary. reload and reloadGraphicsStep rebuild sprite
 * loaders, audio, language, map and dictionary later, and reloadedGroups lets each group run once
 * until clearLoadedGroups empties it. disposeAll releases the fonts, generators, hand-made
 * textures and the manager.
 */
package app.assets;

import app.cache.GameSettings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.ui.ShortTableReader;

import com.badlogic.gdx.files.FileHandle;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;

import com.badlogic.gdx.assets.AssetManager;

import app.listener.StatusIconActor;

import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.XmlReader;

/**
 * All state lives in static fields, so every caller shares one set of textures, fonts and tables,
 * and a change made through one screen is seen by all others.
 */
public class Assets {

    /**
     * Units that reload can rebuild; each value passed to reload is handled at most once until
     * clearLoadedGroups runs. UI has no case in reload's switch, so passing it only records it as
     * done.
     */
    public enum ReloadGroup { GRAPHICS, UI, DICTIONARY, LANGUAGE, SOUND, MAP }

    /**
     * Sprite loader kinds handled by reloadGraphicsStep. A GRAPHICS reload walks them in
     * declaration order, so icons are rebuilt first and outfits last, and the OUTFITS case is the
     * one that also marks GRAPHICS as loaded.
     */
    public enum ReloadStep { ICONS, EFFECTS, LIGHTS, TILES, ITEMS, MOBS, SUBOUTFITS, OUTFITS }

    // ── Carregadores de sprites ──
    public static TileLoader    tileLoader;
    /**
     * Each loader field is null until its reloadGraphicsStep case builds it. It is null again if
     * that loader's constructor throws; if only load() throws, the field keeps the instance that
     * failed to load. The previous loader is unloaded from the shared AssetManager before being
     * replaced, the outfit loader through unloadTextures.
     */
    public static SubOutfitLoader subOutfitLoader;
    public static OutfitLoader  outfitLoader;
    public static ItemLoader    itemLoader;
    public static EffectLoader  effectLoader;
    public static LightLoader   lightLoader;
    public static IconLoader    iconLoader;
    public static MobLoader     mobLoader;
    /**
     * Filled only by loadMap in low-power mode from local JTME/pack6/game_data.dat. It is null
     * when low-power mode is off, and when the file is missing loadMap leaves the current value as
     * it is, so readers must check for null.
     */
    public static ClientMap     mapData;

    /**
     * Rebuilt by buildPortraitTexture, which disposes the previous texture first, so a reference
     * kept from an earlier call must not be drawn after the next build.
     */
    public static Texture portraitTexture;
    public static Texture spritesTexture;
    public static Texture charactersCreateTexture;
    public static Texture mainMenuCharacterAddTexture;

    /**
     * Returned by getFlagTexture for the codes in LANGUAGES; fetched from the manager in
     * loadUiAssets, so they are null before that method has run.
     */
    public static Texture flagEnglish, flagIndonesian, flagMalay, flagPortuguese, flagThai, flagSpanish, flagPolish;

    public static Texture chatPublicIdleTexture, chatPublicActiveTexture;
    public static Texture chatGlobalIdleTexture, chatGlobalActiveTexture;
    public static Texture chatGuildIdleTexture, chatGuildActiveTexture;
    public static Texture chatPrivateIdleTexture, chatPrivateActiveTexture;
    public static Texture triangleMarkerTexture, triangleMarkerAltTexture;
    public static Texture listItemArrowTexture;
    public static NinePatch scrollbar;
    public static NinePatch scrollbarBackdrop;
    public static Texture statusBarGreyTexture;
    public static Texture healthBarTexture;
    public static Texture manaBarTexture;
    public static Texture monsterBarTexture;
    public static Texture xpBarTexture;
    public static Texture playerStatusBackground;
    public static Texture monsterStatusBackdrop;
    public static NinePatch statusBarGreyPatch;
    public static NinePatch healthBarPatch;
    public static NinePatch manaBarPatch;
    public static NinePatch monsterBarPatch;
    public static NinePatch xpBarPatch;

    public static Texture moreIdleTexture,       moreActiveTexture;
    public static Texture amuletIdleTexture,     amuletActiveTexture;
    public static Texture armorIdleTexture,      armorActiveTexture;
    public static Texture equippedIdleTexture,   equippedActiveTexture;
    public static Texture helmetIdleTexture,     helmetActiveTexture;
    public static Texture legsIdleTexture,       legsActiveTexture;
    public static Texture ringIdleTexture,       ringActiveTexture;
    public static Texture shieldIdleTexture,     shieldActiveTexture;
    public static Texture inventoryIdleTexture,  inventoryActiveTexture;
    public static Texture menuIdleTexture,       menuActiveTexture;
    public static Texture marketplaceIdleTexture, marketplaceActiveTexture;
    public static Texture logoutIdleTexture,     logoutActiveTexture;
    public static Texture buypotIdleTexture,     buypotActiveTexture;
    public static Texture switchIdleTexture,     switchActiveTexture;
    public static Texture contextAttackTexture;
    public static Texture contextTalkTexture;
    public static Texture contextGoTexture;
    public static Texture contextDropTexture;
    public static Texture contextLookTexture;
    public static Texture contextUseEquipTexture;
    public static Texture contextTakeTexture;
    public static Texture showChatIdleTexture, showChatActiveTexture;
    public static Texture eraseLineIdleTexture, eraseLineActiveTexture;
    public static Texture passwordHideIdleTexture, passwordHideActiveTexture;
    public static Texture passwordShowIdleTexture, passwordShowActiveTexture;
    public static Texture randomizeIdleTexture, randomizeActiveTexture;
    public static Texture okChatIdleTexture, okChatActiveTexture;

    public static Texture outfitBodyTexture;
    public static Texture outfitExtrasTexture;
    public static Texture outfitFaceTexture;
    public static Texture outfitHairTexture;
    public static Texture newsTexture;

    public static Texture menuScreenTexture;
    public static NinePatch smallBoxPatch;

    public static Texture buttonBackIdleTexture;
    public static Texture buttonBackActiveTexture;
    public static Texture saveButtonTexture;
    public static Texture closeActiveTexture;
    public static Texture closeIdleTexture;
    public static Texture lockIdleTexture;
    public static Texture lockActiveTexture;
    public static Texture deleteIdleTexture;
    public static Texture deleteActiveTexture;
    public static Texture dragHandleTexture;
    public static Texture settingsIdleTexture;
    public static Texture settingsActiveTexture;

    public static Texture targetWhiteTexture;
    public static Texture targetRedTexture;
    public static Texture targetCyanTexture;

    public static NinePatch conversationBackdrop;
    public static NinePatch pleaseWaitBackdrop;
    public static NinePatch headerBackdrop;
    public static NinePatch mainMenuBackdrop;
    public static NinePatch paymentHeaderBackdrop;
    public static NinePatch chatBackdrop;
    public static NinePatch textfieldListItemIdle;
    public static NinePatch textfieldListItemActive;
    public static NinePatch textfieldListItemHighlightedIdle;
    public static NinePatch textfieldListItemHighlightedActive;
    public static NinePatch buttonDefault;
    public static NinePatch buttonDefaultActive;
    public static NinePatch buttonGreen;
    public static NinePatch buttonGreenActive;
    public static NinePatch vocationBackgroundIdle;
    public static NinePatch vocationBackgroundActive;
    public static NinePatch questLogBackdrop;
    public static NinePatch contextMenuBackdropPatch;
    public static NinePatch statusLoadingPatch;
    public static NinePatch statusLoadingBackdropPatch;
    public static NinePatch userTextIdlePatch;
    public static NinePatch userTextActivePatch;
    /**
     * Built only when the checkbox textures are present. The idle patch keeps 48 pixels on the
     * left and 45 on the right unscaled, the active one the reverse, and neither keeps any rows
     * fixed.
     */
    public static NinePatchDrawable checkboxIdleDrawable;
    public static NinePatchDrawable checkboxActiveDrawable;
    public static Drawable gridIdleDrawable;
    public static Drawable gridActiveDrawable;
    public static Drawable interfaceDrawable;
    public static Drawable listboxDrawable;
    public static Drawable listboxDownDrawable;
    /**
     * infoBackdrop wraps paymentHeaderBackdrop and actionBackdrop wraps smallBoxPatch, so each
     * drawable shares its patch and texture rather than loading its own.
     */
    public static Drawable infoBackdrop;
    public static Drawable actionBackdrop;
    public static Texture checkboxActiveTexture;
    public static Texture checkboxIdleTexture;

    public static TextureRegion gotoIndicatorRegion;
    public static TextureRegion arrowRegion;
    public static TextureRegion arcBarRegion;
    public static Texture minimapPlayerTexture;
    public static TextureRegion gotoWalkIndicatorRegion;
    /**
     * Thirty 23×23 cells taken row by row from the top two rows of their sheet, so index = row ×
     * 15 + column; for example row 1, column 3 is index 18. Each cell's UV edges are pulled inward
     * by padRegion.
     */
    public static TextureRegion[] iconsSymbolsRegions;
    public static TextureRegion[] statusSymbolsRegions;
    public static Texture gotoIndicatorTexture;
    public static Texture gotoWalkIndicatorTexture;

    /**
     * 118×118 slices along the top edge of spritesTexture at x = 0, 118, 236 and 354.
     */
    public static TextureRegion warriorMaleIcon,  warriorFemaleIcon,  wizardMaleIcon,  wizardFemaleIcon;

    /**
     * 360×720 slices of charactersCreateTexture at x = 0, 360, 720 and 1080, together covering a
     * 1440×720 area from the top-left.
     */
    public static TextureRegion warriorMaleImage, warriorFemaleImage, wizardMaleImage, wizardFemaleImage;
    public static NinePatch     zoneIndicatorPatch;
    public static NinePatch     goldPlatinumPatch;

    /**
     * Created lazily by getBlankTexture as one opaque white pixel, which callers can tint to any
     * colour; disposeAll nulls it so the next getBlankTexture call makes a fresh one.
     */
    public static Texture blankTexture;

    public static Texture skillAttackActiveTexture;
    public static Texture skillAttackIdleTexture;
    public static Texture skillDefenseActiveTexture;
    public static Texture skillDefenseIdleTexture;

    public static Texture analogStickTexture;
    /**
     * At most six 140×140 cells from the top row of AnalogStick.png, fewer when the sheet is
     * narrower.
     */
    public static TextureRegion[] analogStickRegions;
    public static Texture playerIndicatorTexture;
    public static TextureRegion[] playerIndicatorRegions;
    public static Texture touchIndicatorTexture;
    public static TextureRegion touchIndicatorRegion;

    /**
     * objectBarsPatch is the 5×5 square at the sheet's top-left with 1-pixel unscaled borders;
     * objectBarsRegion is a separate 3×3 square starting at pixel (6, 1).
     */
    public static NinePatch objectBarsPatch;
    public static TextureRegion objectBarsRegion;

    /**
     * loadFonts sets this to the same object as uiFont, as it does mainFont; pickFont falls back
     * to it only when uiFont is null.
     */
    public static BitmapFont defaultFont;

    /**
     * The generators are kept alive because fontParams makes incremental fonts, and libGDX renders
     * their missing glyphs later through the generator that made them; disposeAll releases the
     * fonts before these generators.
     */
    public static FreeTypeFontGenerator uiFontFile;
    public static FreeTypeFontGenerator thaiFontFile;
    public static FreeTypeFontGenerator laoFontFile;
    public static FreeTypeFontGenerator polishFontFile;
    public static BitmapFont uiFont, thaiFont, laoFont, polishFont, mainFont;

    /**
     * Built from local JTME/pack3/dictionary040.cli by loadDictionary; keeps its previous value,
     * null at first, when the file is missing or reading fails.
     */
    public static ShortTableReader dictionary;

    /**
     * Resolves every path the manager loads. An absolute path goes straight to Gdx.files.absolute.
     * A relative one is looked up as an internal file first, then as an absolute file, and if
     * neither exists the internal handle is returned anyway. For example "pack1/scrollbar.png"
     * normally resolves internally, while "C:/x/y.png" is always treated as absolute.
     */
    private static final AssetManager assetManager = new AssetManager(new FileHandleResolver() {
        @Override
        public FileHandle resolve(String path) {
            if (isAbsolute(path)) return Gdx.files.absolute(path);
            FileHandle internal = Gdx.files.internal(path);
            if (internal.exists()) return internal;
            FileHandle absolute = Gdx.files.absolute(path);
            return absolute.exists() ? absolute : internal;
        }
    });

    /**
     * Order matters: nextLanguage steps through this array and wraps from the last entry back to
     * the first, and getFlagTexture has a flag for each code.
     */
    public static final String[] LANGUAGES = new String[]{"en", "id", "ms", "pt", "th", "pl", "es"};

    /**
     * Maps text keys to strings for currentLanguage only. loadLanguage treats an empty map as not
     * loaded, so it parses again even when the language is unchanged.
     */
    private static final HashMap<String, String> translations = new HashMap<>();
    /**
     * Starts empty, which equals no code in LANGUAGES, so the first loadLanguage call always
     * parses the XML.
     */
    private static String currentLanguage = "";

    /**
     * Survives across reload calls, so a second reload of the same group does nothing until
     * clearLoadedGroups empties the set.
     */
    private static final Set<ReloadGroup> reloadedGroups = new HashSet<>();

    /**
     * Splits the sheet into frameWidth × frameHeight cells and uses the first frameCount cells of
     * the top row as looping frames, flipping each vertically when flipY is set. It stores the
     * animation under id, replacing any earlier one with that id. The quest icons use 4 frames of
     * 0.15 s, so one loop lasts 0.6 s, and their sheets need at least 4 × 32 = 128 pixels of width
     * or frames[0][i] runs past the row.
     */
    private static void addAnimation(int id, Texture image, int frameWidth, int frameHeight,
                                     int frameCount, float frameDuration, boolean flipY) {
        TextureRegion[][] frames  = TextureRegion.split(image, frameWidth, frameHeight);
        TextureRegion[]   regions = new TextureRegion[frameCount];
        for (int i = 0; i < frameCount; i++) {
            regions[i] = frames[0][i];
            // flip changes only this region's V coordinates; split made fresh regions, so the
            // texture and other regions on it are untouched.
            if (flipY) regions[i].flip(false, true);
        }
        Animation<TextureRegion> anim = new Animation<>(frameDuration, regions);
        anim.setPlayMode(Animation.PlayMode.LOOP);
        animations.put(id, anim);
    }

    /**
     * Keyed by the ids passed to addAnimation; loadUiAssets fills ids 1, 2 and 3 from the three
     * quest-icon sheets.
     */
    private static final IntMap<Animation<TextureRegion>> animations =
            new IntMap<>();

    // ── Reload ────────────────────────────────────────────────────────────────
    public static void reload(ReloadGroup[] groups, GameSettings settings) {
        // Creates the local JTME directory if it is absent before any group runs.
        FileHandle base      = Gdx.files.local("JTME");
        base.mkdirs();

        // Groups run in the order the array lists them. A group already in reloadedGroups is
        // skipped, and each group that reaches the end of the loop body is recorded, even when its
        // work failed and was only logged.
        for (ReloadGroup group : groups) {
            if (reloadedGroups.contains(group)) continue;

            switch (group) {
                case GRAPHICS:
                    // Runs every ReloadStep in declaration order, ending with OUTFITS, which
                    // records GRAPHICS itself; the add after the switch then only repeats it.
                    for (ReloadStep step : ReloadStep.values())
                        reloadGraphicsStep(step, settings);
                    break;

                case DICTIONARY:
                    // Failures are logged rather than thrown so that the remaining groups in the
                    // array still run.
                    try { loadDictionary(); }
                    catch (Exception e) { Gdx.app.error("Assets.reload", "loadDictionary falhou", e); }
                    break;

                case LANGUAGE:
                    // Clearing first defeats loadLanguage's same-language shortcut, so the XML is
                    // parsed again even when the language has not changed.
                    try { translations.clear(); loadLanguage(settings.getLanguage()); }
                    catch (Exception e) { Gdx.app.error("Assets.reload", "loadLanguage falhou", e); }
                    break;

                case MAP:
                    try {
                    	// loadMap either replaces mapData with a newly read map or, with low-power
                    	// mode off, clears and drops it; this path does not clear the old map
                    	// first the way reloadMap does.
                    	loadMap(settings);
                    } catch (Exception e) {
                    	Gdx.app.error("Assets.reload", "loadClientMap falhou", e);
                    }
                    break;

                case SOUND:
                    try {
                        // Audio is shut down and started again on the pack5 directory under local
                        // storage, then both the music and effect volumes are set again from the
                        // current settings.
                        String soundDir = Gdx.files.getLocalStoragePath() + "JTME/pack5/";
                        audio.AudioManager.dispose();
                        audio.AudioManager.init(soundDir);
                        audio.AudioManager.setMusicVolume(settings.getMusicVolume());
                        audio.AudioManager.setSfxVolume(settings.getSfxVolume());
                    } catch (Exception e) { Gdx.app.error("Assets.reload", "Audio reload falhou", e); }
                    break;
            }

            reloadedGroups.add(group);
        }
    }

    /**
     * Rebuilds one sprite loader. It unloads the current loader from the shared manager, nulls the
     * field, then constructs and loads a new one against the absolute path of the local JTME
     * directory. Errors are logged, not thrown. It does not check reloadedGroups, so it always
     * rebuilds, but its OUTFITS case marks GRAPHICS as loaded, which makes a later reload of
     * GRAPHICS skip until clearLoadedGroups runs.
     */
    public static void reloadGraphicsStep(ReloadStep step, GameSettings settings) {
        AssetManager manager = getAssetManager();
        FileHandle   base    = Gdx.files.local("JTME");
        base.mkdirs();
        // Loaders receive a plain filesystem path, the full path of the local JTME directory,
        // rather than a FileHandle.
        String basePath = base.file().getAbsolutePath();

        switch (step) {
            case TILES:
                if (tileLoader != null) {
                    // The old loader is unloaded and forgotten before the constructor runs, so if
                    // construction throws the field stays null rather than pointing at an unloaded
                    // instance; every case follows this order.
                    tileLoader.unload(manager);
                    tileLoader = null;
                }
                try {
                    tileLoader = new TileLoader(manager, basePath);
                    tileLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "TileLoader falhou", e);
                }
                break;

            case ITEMS:
                if (itemLoader != null) {
                    itemLoader.unload(manager);
                    itemLoader = null;
                }
                try {
                    itemLoader = new ItemLoader(manager, basePath);
                    itemLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "ItemLoader falhou", e);
                }
                break;

            case MOBS:
                if (mobLoader != null) {
                    mobLoader.unload(manager);
                    mobLoader = null;
                }
                try {
                    // Mob and outfit loaders also take the block size from settings; the outfit
                    // loader receives it for two constructor arguments.
                    mobLoader = new MobLoader(manager, basePath, settings.getBlockSize());
                    mobLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "MobLoader falhou", e);
                }
                break;

            case OUTFITS:
                if (outfitLoader != null) {
                    outfitLoader.unloadTextures(manager);
                    outfitLoader = null;
                }
                try {
                    outfitLoader = new OutfitLoader(manager, basePath, settings.getBlockSize(), settings.getBlockSize());
                    outfitLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "OutfitLoader falhou", e);
                }
                // GRAPHICS is recorded here whether or not the outfit loader succeeded, since the
                // catch above only logs.
                reloadedGroups.add(ReloadGroup.GRAPHICS);
                break;

            case SUBOUTFITS:
                if (subOutfitLoader != null) {
                    subOutfitLoader.unload(manager);
                    subOutfitLoader = null;
                }
                try {
                    subOutfitLoader = new SubOutfitLoader(manager, basePath);
                    subOutfitLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "SubOutfitLoader falhou", e);
                }
                break;

            case EFFECTS:
                if (effectLoader != null) {
                    effectLoader.unload(manager);
                    effectLoader = null;
                }
                try {
                    effectLoader = new EffectLoader(manager, basePath);
                    effectLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "EffectLoader falhou", e);
                }
                break;

            case LIGHTS:
                if (lightLoader != null) {
                    lightLoader.unload(manager);
                    lightLoader = null;
                }
                try {
                    lightLoader = new LightLoader(manager, basePath);
                    lightLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "LightLoader falhou", e);
                }
                break;

            case ICONS:
                if (iconLoader != null) {
                    iconLoader.unload(manager);
                    iconLoader = null;
                }
                try {
                    iconLoader = new IconLoader(manager, basePath);
                    iconLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "IconLoader falhou", e);
                }
                break;
        }
    }

    /**
     * Clears and drops the current ClientMap before calling loadMap. When low-power mode is on but
     * the map file is missing, the result is therefore null rather than the old map.
     */
    public static void reloadMap(GameSettings settings) {
        if (mapData != null) {
            mapData.clear();
            mapData = null;
        }
        loadMap(settings);
    }

    // Escolhe a fonte pelo primeiro caractere tailandês, laosiano ou polonês do texto.
    private static BitmapFont pickFont(String text) {
        // Null or empty text has no characters to test, so it gets uiFont, or defaultFont when
        // uiFont has not been built yet.
        if (text == null || text.isEmpty()) return uiFont != null ? uiFont : defaultFont;
        boolean needsThai  = false;
        boolean needsLao   = false;
        boolean needsPolish = false;
        // The scan stops at the first character in any of the three ranges, so at most one flag is
        // set and the earliest such character decides. In "Łódź ไทย" the Ł (U+0141, in Latin
        // Extended-A) comes first, so the Polish font is chosen even though Thai follows. Both
        // break forms leave the same single loop.
        outer:
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x0E00 && c <= 0x0E7F) { needsThai  = true; break; }
            if (c >= 0x0E80 && c <= 0x0EFF) { needsLao   = true; break; }
            if ((c >= 0x0100 && c <= 0x017F) || c == 0x00D3 || c == 0x00F3) {
                needsPolish = true; break outer;
            }
        }
        // When the needed script font is null, the check falls through to uiFont or defaultFont.
        // Before loadFonts has run, all of these are null, so the method returns null.
        if (needsThai  && thaiFont  != null) return thaiFont;
        if (needsLao   && laoFont   != null) return laoFont;
        if (needsPolish && polishFont != null) return polishFont;
        return uiFont != null ? uiFont : defaultFont;
    }

    /**
     * Draws a StatusIconActor, set up with the given ids and colour values in the order they
     * arrive, into a new Texture through snapshot and keeps it in portraitTexture. The previous
     * portrait is disposed before the new actor is created.
     */
    public static void buildPortraitTexture(GameSettings settings,
                                           int secondaryId, int primaryId, int backId,
                                           int middleId, int frontId, int extraSlot,
                                           int backColor, int middleColor, int tertiaryColor,
                                           int quaternaryColor, int extraId) {
        if (portraitTexture != null) portraitTexture.dispose();

        StatusIconActor statusIconActor = new StatusIconActor(settings);
        statusIconActor.setState(secondaryId, primaryId, backId,
                middleId, frontId, extraSlot, backColor,
                middleColor, tertiaryColor, quaternaryColor, extraId);
        portraitTexture = statusIconActor.snapshot();
    }

    /**
     * Sets only the sound-effect volume on AudioManager; the music volume keeps its current level.
     */
    public static void setSoundVolume(int volume) {
        audio.AudioManager.setSfxVolume(volume);
    }

    /**
     * Package-level helper used by the manager's resolver; delegates to isAbsolutePath.
     */
    static boolean isAbsolute(String path) {
        return isAbsolutePath(path);
    }

    /**
     * Picks a font for the text through getFont and puts it into the label only when it differs
     * from the current one. The style is copied before the font changes because one LabelStyle
     * object can be shared by several labels, and editing it in place would change their fonts
     * too. Null text is shown as an empty string.
     */
    public static void setLabelText(Label label, String text) {
        if (label == null) return;
        BitmapFont resolved = getFont(text);
        Label.LabelStyle style = label.getStyle();
        // A label with a null style keeps it as is; its text is still set below.
        if (style != null && style.font != resolved) {
            Label.LabelStyle newStyle = new Label.LabelStyle(style);
            newStyle.font = resolved;
            label.setStyle(newStyle);
        }
        label.setText(text == null ? "" : text);
    }

    /**
     * Settings used for every generated font: incremental glyph rendering, full hinting, linear
     * filtering, gamma 1.2 and 2 pixels of padding on each side of each glyph. Incremental mode
     * renders glyphs on first use, which is why the generators stay alive as static fields.
     */
    private static FreeTypeFontGenerator.FreeTypeFontParameter fontParams(int size) {
        FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
        p.size       = size;
        p.incremental  = true;
        p.hinting   = FreeTypeFontGenerator.Hinting.Full;
        p.magFilter      = Texture.TextureFilter.Linear;
        p.minFilter       = Texture.TextureFilter.Linear;
        p.gamma          = 1.2f;
        p.padTop          = 2;
        p.padLeft = 2;
        p.padBottom           = 2;
        p.padRight  = 2;
        return p;
    }

    /**
     * Each call makes a new BitmapFont; loadFonts calls it once per generator, all at the same
     * size.
     */
    private static BitmapFont createFont(FreeTypeFontGenerator generator, int size) {
        return generator.generateFont(fontParams(size));
    }

    /**
     * Empties reloadedGroups so the next reload call runs every group it is given again.
     */
    public static void clearLoadedGroups() {
        reloadedGroups.clear();
    }

    /**
     * Releases the portrait, the four generated fonts, the font generators, the blank and cursor
     * textures, and then the AssetManager together with what it loaded. Fonts are freed before
     * their generators. Each field is nulled after disposal, so getBlankTexture and loadFonts
     * build fresh objects on their next call.
     */
    public static void disposeAll() {
        if (portraitTexture != null) { portraitTexture.dispose(); portraitTexture = null; }
        if (defaultFont      != null) { defaultFont.dispose();      defaultFont      = null; }
        if (uiFont       != null) { uiFont.dispose();           uiFont        = null; }
        if (thaiFont != null) { thaiFont.dispose();  thaiFont = null; }
        if (laoFont  != null) { laoFont.dispose();   laoFont  = null; }
        if (polishFont != null) { polishFont.dispose(); polishFont = null; }
        if (uiFontFile      != null) { uiFontFile.dispose();      uiFontFile      = null; }
        if (thaiFontFile != null) { thaiFontFile.dispose(); thaiFontFile = null; }
        if (laoFontFile  != null) { laoFontFile.dispose();  laoFontFile  = null; }
        if (polishFontFile != null) { polishFontFile.dispose(); polishFontFile = null; }
        if (blankTexture != null) { blankTexture.dispose(); blankTexture = null; }
        if (cursorTexture != null) { cursorTexture.dispose(); cursorTexture = null; }
        // This releases every texture obtained through loadTexture and loadNinePatch, so the
        // fields holding them must not be drawn afterwards.
        assetManager.dispose();
    }

    /**
     * Fetches a texture the manager has already loaded; it never loads anything itself. The path
     * must have been queued and finished by queueAssets, or AssetManager.get throws. The manager
     * holds one Texture per path, so filter or wrap changes made here or by the caller affect
     * every field sharing that path, and the last setting wins.
     */
    private static Texture loadTexture(String path) {
        Texture texture = assetManager.get(path, Texture.class);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * Checks only for JTME/packs.properties in local storage, not for the pack directories
     * themselves.
     */
    public static boolean packsExist() {
        return Gdx.files.local("JTME/packs.properties").exists();
    }

    /**
     * Must run after queueAssets has finished, since every loadTexture here only fetches. Fonts
     * are built first because the text cursor's height below comes from defaultFont. After the
     * textures, it loads the language chosen in settings, starts audio from local JTME/pack5/ with
     * the saved volumes, and reads the dictionary.
     */
    public static void loadUiAssets(GameSettings settings) {
        loadFonts();

        Texture canTakeQuestTexture = loadTexture("pack1/npc_can_take_quest_icon.png");
        // Sliced sheets use Nearest filtering and ClampToEdge wrapping so that sampling at a cell
        // edge does not blend in pixels from the next cell or from the opposite edge.
        canTakeQuestTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        canTakeQuestTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        addAnimation(1, canTakeQuestTexture, 32, 32, 4, 0.15f, true);

        Texture doneQuestTexture = loadTexture("pack1/npc_done_quest_icon.png");
        doneQuestTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        doneQuestTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        addAnimation(2, doneQuestTexture, 32, 32, 4, 0.15f, true);

        Texture incompleteQuestTexture = loadTexture("pack1/npc_incomplete_quest_icon.png");
        incompleteQuestTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        incompleteQuestTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        addAnimation(3, incompleteQuestTexture, 32, 32, 4, 0.15f, true);

        Texture iconsTexture = loadTexture("pack1/icons_symbols.png");
        iconsTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        iconsTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Cells are 23 pixels square and only the top two rows of fifteen are kept, so the sheet
        // must be at least 345 × 46 pixels for the loops below to stay inside the grid.
        TextureRegion[][] iconsSymbolsGrid = TextureRegion.split(iconsTexture, 23, 23);
        // A twentieth of a pixel, which padRegion converts to UV units per sheet; on a
        // 345-pixel-wide sheet each side moves in by about 0.000145 in U.
        final float insetPx = 0.05f;
        iconsSymbolsRegions = new TextureRegion[30];
        int iVal = 0;
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 15; x++) {
                TextureRegion region = iconsSymbolsGrid[y][x];
                padRegion(region, insetPx);
                iconsSymbolsRegions[iVal++] = region;
            }
        }

        Texture statusIconsTexture = loadTexture("pack1/statussymbolsicons.png");
        statusIconsTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        statusIconsTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Same 2 × 15 layout and inset as the icon sheet, giving another 30 regions.
        TextureRegion[][] statusSymbolsGrid = TextureRegion.split(statusIconsTexture, 23, 23);
        statusSymbolsRegions = new TextureRegion[30];
        int sVal = 0;
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 15; x++) {
                TextureRegion region = statusSymbolsGrid[y][x];
                padRegion(region, insetPx);
                statusSymbolsRegions[sVal++] = region;
            }
        }

        playerStatusBackground = loadTexture("pack1/background_playerstatus_125.png");
        monsterStatusBackdrop = loadTexture("pack1/backdrop_monsterstatus_125.png");
        statusBarGreyTexture = loadTexture("pack1/statusbar_grey_125.png");
        healthBarTexture = loadTexture("pack1/statusbar_health_125.png");
        manaBarTexture = loadTexture("pack1/statusbar_mana_125.png");
        monsterBarTexture = loadTexture("pack1/statusbar_monster_125.png");
        xpBarTexture = loadTexture("pack1/statusbar_xp_125.png");

        gotoIndicatorTexture = loadTexture("pack1/goto_indicator.png");
        gotoIndicatorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoIndicatorRegion = new TextureRegion(gotoIndicatorTexture);

        // Matches queueAssets, which queues the minimap marker only when its internal file exists.
        // Checking isLoaded keeps get from being called on an asset that was never queued, and
        // minimapPlayerTexture stays null in that case.
        if (assetManager.isLoaded("pack1/minimap_player.png", Texture.class)) {
            minimapPlayerTexture = loadTexture("pack1/minimap_player.png");
            minimapPlayerTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }

        gotoWalkIndicatorTexture = loadTexture("pack1/goto_walk_indicator.png");
        gotoWalkIndicatorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoWalkIndicatorRegion = new TextureRegion(gotoWalkIndicatorTexture);

        scrollbarBackdrop = loadNinePatch("pack1/backdrop_scrollbar.png", 2, 2, 2, 2);
        scrollbar = loadNinePatch("pack1/scrollbar.png", 2, 2, 2, 2);
        listItemArrowTexture = loadTexture("pack1/indicator_listitemarrow.png");
        triangleMarkerTexture = loadTexture("pack1/indicator_trianglemarker.png");

        // Each bar keeps 2 pixels at each horizontal end unscaled and fixes no rows, so bars can
        // be resized to any width and height while their end caps keep their width.
        statusBarGreyPatch = new NinePatch(statusBarGreyTexture, 2, 2, 0, 0);
        healthBarPatch = new NinePatch(healthBarTexture, 2, 2, 0, 0);
        manaBarPatch = new NinePatch(manaBarTexture, 2, 2, 0, 0);
        monsterBarPatch = new NinePatch(monsterBarTexture, 2, 2, 0, 0);
        xpBarPatch = new NinePatch(xpBarTexture, 2, 2, 0, 0);

        moreIdleTexture = loadTexture("pack1/more_idle.png");
        moreActiveTexture = loadTexture("pack1/more_active.png");

        // loadNinePatch takes left, right, top and bottom pixel sizes; 11 on every side keeps
        // 11-pixel corners unscaled while the middle stretches.
        pleaseWaitBackdrop = loadNinePatch("pack1/backdrop_pleasewait.png", 11, 11, 11, 11);
        chatBackdrop = loadNinePatch("pack1/backdrop_chat.png", 8, 8, 8, 8);
        goldPlatinumPatch = loadNinePatch("pack1/goldplatinum_status.png", 8, 8, 8, 8);
        zoneIndicatorPatch = loadNinePatch("pack1/background_zoneindicator.png", 8, 8, 8, 8);

        skillAttackActiveTexture  = loadTexture("pack1/button_skillAttack_active.png");
        skillAttackIdleTexture    = loadTexture("pack1/button_skillAttack_idle.png");
        skillDefenseActiveTexture = loadTexture("pack1/button_skillDefense_active.png");
        skillDefenseIdleTexture   = loadTexture("pack1/button_skillDefense_idle.png");

        showChatIdleTexture                = loadTexture("pack1/tile_button_ShowChat_idle_175.png");
        showChatActiveTexture              = loadTexture("pack1/tile_button_ShowChat_active_175.png");
        amuletActiveTexture                = loadTexture("pack1/button_amulet_active_175.png");
        amuletIdleTexture                  = loadTexture("pack1/button_amulet_idle_175.png");
        armorActiveTexture                 = loadTexture("pack1/button_armor_active_175.png");
        armorIdleTexture                   = loadTexture("pack1/button_armor_idle_175.png");
        equippedActiveTexture              = loadTexture("pack1/button_equipped_active_175.png");
        equippedIdleTexture                = loadTexture("pack1/button_equipped_idle_175.png");
        helmetActiveTexture                = loadTexture("pack1/button_helmet_active_175.png");
        helmetIdleTexture                  = loadTexture("pack1/button_helmet_idle_175.png");
        legsActiveTexture                  = loadTexture("pack1/button_legs_active_175.png");
        legsIdleTexture                    = loadTexture("pack1/button_legs_idle_175.png");
        ringActiveTexture                  = loadTexture("pack1/button_ring_active_175.png");
        ringIdleTexture                    = loadTexture("pack1/button_ring_idle_175.png");
        shieldActiveTexture                = loadTexture("pack1/button_shield_active_175.png");
        shieldIdleTexture                  = loadTexture("pack1/button_shield_idle_175.png");
        inventoryActiveTexture             = loadTexture("pack1/tile_button_inventory_active_175.png");
        inventoryIdleTexture               = loadTexture("pack1/tile_button_inventory_idle_175.png");
        menuActiveTexture                  = loadTexture("pack1/tile_button_menu_active_175.png");
        menuIdleTexture                    = loadTexture("pack1/tile_button_menu_idle_175.png");
        marketplaceActiveTexture           = loadTexture("pack1/button_marketplace_active.png");
        marketplaceIdleTexture             = loadTexture("pack1/button_marketplace_idle.png");
        logoutActiveTexture                = loadTexture("pack1/tile_button_logout_active.png");
        logoutIdleTexture                  = loadTexture("pack1/tile_button_logout_idle.png");
        buypotActiveTexture                = loadTexture("pack1/tile_button_buypot_active.png");
        buypotIdleTexture                  = loadTexture("pack1/tile_button_buypot_idle.png");
        switchActiveTexture                = loadTexture("pack1/tile_button_switch_active.png");
        switchIdleTexture                  = loadTexture("pack1/tile_button_switch_idle.png");
        eraseLineIdleTexture               = loadTexture("pack1/button_eraseline_idle.png");
        eraseLineActiveTexture             = loadTexture("pack1/button_eraseline_active.png");

        contextAttackTexture   = loadTexture("pack1/tile_button_contextmenu_attack_175.png");
        contextTalkTexture     = loadTexture("pack1/tile_button_contextmenu_talk_175.png");
        contextGoTexture       = loadTexture("pack1/tile_button_contextmenu_go_175.png");
        contextDropTexture     = loadTexture("pack1/tile_button_contextmenu_drop_175.png");
        contextLookTexture     = loadTexture("pack1/tile_button_contextmenu_lookmagnifier_175.png");
        contextUseEquipTexture = loadTexture("pack1/tile_button_contextmenu_useequip_175.png");
        contextTakeTexture     = loadTexture("pack1/tile_button_contextmenu_take_175.png");
        // indicator_trianglemarker.png was already fetched for triangleMarkerTexture, so both
        // fields hold the same Texture object, and arrowRegion covers all of it.
        triangleMarkerAltTexture = loadTexture("pack1/indicator_trianglemarker.png");
        arrowRegion = new TextureRegion(triangleMarkerAltTexture);

        outfitBodyTexture   = loadTexture("pack1/icon_outfit-body.png");
        outfitExtrasTexture = loadTexture("pack1/icon_outfit-extras.png");
        outfitFaceTexture   = loadTexture("pack1/icon_outfit-face.png");
        outfitHairTexture   = loadTexture("pack1/icon_outfit-hair.png");

        chatPublicActiveTexture = loadTexture("pack1/tile_button_chat-public_active_175.png");
        chatPublicIdleTexture   = loadTexture("pack1/tile_button_chat-public_idle_175.png");
        chatGlobalActiveTexture = loadTexture("pack1/tile_button_chat-global_active_175.png");
        chatGlobalIdleTexture   = loadTexture("pack1/tile_button_chat-global_idle_175.png");
        chatGuildActiveTexture  = loadTexture("pack1/tile_button_chat-guild_active_175.png");
        chatGuildIdleTexture    = loadTexture("pack1/tile_button_chat-guild_idle_175.png");
        chatPrivateActiveTexture = loadTexture("pack1/tile_button_chat-private_active_175.png");
        chatPrivateIdleTexture   = loadTexture("pack1/tile_button_chat-private_idle_175.png");

        okChatActiveTexture = loadTexture("pack1/button_okchat_active.png");
        okChatIdleTexture   = loadTexture("pack1/button_okchat_idle.png");

        passwordHideIdleTexture   = loadTexture("pack1/button_passwordhide_idle.png");
        passwordHideActiveTexture = loadTexture("pack1/button_passwordhide_active.png");
        passwordShowIdleTexture   = loadTexture("pack1/button_passwordshow_idle.png");
        passwordShowActiveTexture = loadTexture("pack1/button_passwordshow_active.png");
        randomizeIdleTexture      = loadTexture("pack1/button_randomize_idle.png");
        randomizeActiveTexture    = loadTexture("pack1/button_randomize_active.png");

        Texture gridBgIdle = loadTexture("pack1/grid_background_idle.png");
        // Repeat wrap is set on each of these textures before it is handed to NinePatchDrawable2.
        gridBgIdle.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        gridIdleDrawable = new NinePatchDrawable2(gridBgIdle, 5, 5, 5, 5);

        Texture gridBgActive = loadTexture("pack1/grid_background_active.png");
        gridBgActive.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        gridActiveDrawable = new NinePatchDrawable2(gridBgActive, 5, 5, 5, 5);

        Texture interfaceTexture = loadTexture("pack1/backdrop_interface.png");
        interfaceTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        interfaceDrawable = new NinePatchDrawable2(interfaceTexture, 8, 8, 8, 8);

        newsTexture                         = loadTexture("pack1/news_1.png");
        menuScreenTexture                   = loadTexture("pack1/backdrop_menuscreen_125.png");
        questLogBackdrop                    = loadNinePatch("pack1/QuestLog.png", 16, 16, 16, 16);
        mainMenuBackdrop                    = loadNinePatch("pack1/backdrop_mainmenu.png", 16, 16, 16, 16);
        headerBackdrop                      = loadNinePatch("pack1/backdrop_header.png", 32, 32, 16, 16);
        // Border sizes differ per side here: 32 left, 16 right, 20 top and 16 bottom.
        paymentHeaderBackdrop               = loadNinePatch("pack1/backdrop_paymentheader.png", 32, 16, 20, 16);
        infoBackdrop                        = new NinePatchDrawable(paymentHeaderBackdrop);

        Texture listboxTex = loadTexture("pack1/backdrop_header-listbox.png");
        listboxTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        listboxDrawable = new NinePatchDrawable2(listboxTex, 2, 2, 2, 2);

        Texture listboxDownTex = loadTexture("pack1/backdrop_header-listbox-down.png");
        listboxDownTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        listboxDownDrawable = new NinePatchDrawable2(listboxDownTex, 2, 2, 2, 2);

        textfieldListItemIdle                = loadNinePatch("pack1/textfield_listitem_idle.png", 16, 16, 8, 8);
        conversationBackdrop                 = loadNinePatch("pack1/conversation_backdrop.png", 8, 8, 8, 8);
        textfieldListItemActive              = loadNinePatch("pack1/textfield_listitem_active.png", 16, 16, 8, 8);
        textfieldListItemHighlightedIdle     = loadNinePatch("pack1/textfield_listitem_highlighted_idle.png", 16, 16, 8, 8);
        textfieldListItemHighlightedActive   = loadNinePatch("pack1/textfield_listitem_highlighted_active.png", 16, 16, 8, 8);
        buttonDefault                        = loadNinePatch("pack1/button_default_idle.png", 16, 16, 16, 16);
        buttonDefaultActive                  = loadNinePatch("pack1/button_default_active.png", 16, 16, 16, 16);
        buttonGreen                          = loadNinePatch("pack1/button_green_idle.png", 16, 16, 16, 16);
        buttonGreenActive                    = loadNinePatch("pack1/button_green_active.png", 16, 16, 16, 16);
        vocationBackgroundIdle               = loadNinePatch("pack1/vocation_background_idle.png", 16, 16, 16, 16);
        vocationBackgroundActive             = loadNinePatch("pack1/vocation_background_active.png", 16, 16, 16, 16);

        buttonBackIdleTexture  = loadTexture("pack1/button_back_idle_125.png");
        buttonBackActiveTexture = loadTexture("pack1/button_back_active_125.png");
        saveButtonTexture       = loadTexture("pack1/button_save_ui.png");
        closeIdleTexture        = loadTexture("pack1/tile_button_close_idle_175.png");
        closeActiveTexture      = loadTexture("pack1/tile_button_close_active_175.png");
        lockIdleTexture         = loadTexture("pack1/lock_idleTexture.png");
        lockActiveTexture       = loadTexture("pack1/lock_activeTexture.png");
        checkboxActiveTexture   = loadTexture("pack1/checkbox_active_125.png");
        checkboxIdleTexture     = loadTexture("pack1/checkbox_idle_125.png");
        deleteIdleTexture       = loadTexture("pack1/button_delete_idle.png");
        deleteActiveTexture     = loadTexture("pack1/button_delete_active.png");
        dragHandleTexture       = loadTexture("pack1/button_drag_handle.png");
        dragHandleTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        settingsIdleTexture     = loadTexture("pack1/settings_idle.png");
        settingsActiveTexture   = loadTexture("pack1/settings_active.png");

        contextMenuBackdropPatch             = loadNinePatch("pack1/backdrop_button_contextmenu_idle.png", 8, 8, 8, 8);
        smallBoxPatch                        = loadNinePatch("pack1/backdrop_smallbox.png", 8, 8, 8, 8);
        actionBackdrop                       = new NinePatchDrawable(smallBoxPatch);
        // The loading bar keeps 1 pixel unscaled at each horizontal end and 5 rows at the top, 6
        // at the bottom.
        statusLoadingPatch                   = loadNinePatch("pack1/statusbar_loading.png", 1, 1, 5, 6);
        statusLoadingBackdropPatch           = loadNinePatch("pack1/statusbar_loading_backdrop.png", 3, 3, 3, 3);
        userTextIdlePatch                    = loadNinePatch("pack1/textfield_usertext_Idle.png", 8, 8, 8, 8);
        userTextActivePatch                  = loadNinePatch("pack1/textfield_usertext_Active.png", 8, 8, 8, 8);

        // These three are built directly from internal files instead of being fetched from
        // assetManager, so they are separate Texture objects from the copies queueAssets loads.
        targetWhiteTexture = new Texture(Gdx.files.internal("pack1/target_white.png"));
        targetRedTexture   = new Texture(Gdx.files.internal("pack1/target_red.png"));
        targetCyanTexture  = new Texture(Gdx.files.internal("pack1/target_cyan.png"));

        if (checkboxIdleTexture != null)
            checkboxIdleDrawable   = new NinePatchDrawable(new NinePatch(checkboxIdleTexture, 48, 45, 0, 0));
        if (checkboxActiveTexture != null)
            checkboxActiveDrawable = new NinePatchDrawable(new NinePatch(checkboxActiveTexture, 45, 48, 0, 0));

        analogStickTexture = loadTexture("pack1/AnalogStick.png");
        analogStickTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        TextureRegion[][] analogGrid = TextureRegion.split(analogStickTexture, 140, 140);
        // Math.min keeps the copy inside the first row when the sheet has fewer than six cells
        // across; for example a 560-pixel-wide sheet gives four regions.
        int cols = Math.min(6, analogGrid[0].length);
        analogStickRegions = new TextureRegion[cols];
        for (int i = 0; i < cols; i++) analogStickRegions[i] = analogGrid[0][i];

        playerIndicatorTexture = loadTexture("pack1/player_indicator.png");
        playerIndicatorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        TextureRegion[][] indGrid = TextureRegion.split(playerIndicatorTexture, 128, 128);
        playerIndicatorRegions = new TextureRegion[5];
        // Unlike the analog stick, the count here is fixed at five, so the sheet must be at least
        // 640 pixels wide for indGrid[0][4] to exist.
        for (int i = 0; i < 5; i++) playerIndicatorRegions[i] = indGrid[0][i];

        touchIndicatorTexture = loadTexture("pack1/touch_indicator.png");
        touchIndicatorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        touchIndicatorRegion = new TextureRegion(touchIndicatorTexture);

        Texture arcBarTex = loadTexture("pack1/arc_bar.png");
        arcBarTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        arcBarRegion = new TextureRegion(arcBarTex);

        Texture objectBarsTex = loadTexture("pack1/object_bars.png");
        objectBarsTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        TextureRegion ninePatchRegion = new TextureRegion(objectBarsTex, 0, 0, 5, 5);
        objectBarsPatch  = new NinePatch(ninePatchRegion, 1, 1, 1, 1);
        objectBarsRegion = new TextureRegion(objectBarsTex, 6, 1, 3, 3);

        spritesTexture        = loadTexture("pack1/backdrop_sprites_125.png");
        warriorMaleIcon  = sliceRegion(spritesTexture,   0, 0, 118, 118);
        warriorFemaleIcon  = sliceRegion(spritesTexture, 118, 0, 118, 118);
        wizardMaleIcon  = sliceRegion(spritesTexture, 236, 0, 118, 118);
        wizardFemaleIcon  = sliceRegion(spritesTexture, 354, 0, 118, 118);

        mainMenuCharacterAddTexture = loadTexture("pack1/Mainmenu_CharacterAdd_125.png");

        charactersCreateTexture = loadTexture("pack1/characters_create.png");
        warriorMaleImage   = sliceRegion(charactersCreateTexture,    0, 0, 360, 720);
        warriorFemaleImage   = sliceRegion(charactersCreateTexture,  360, 0, 360, 720);
        wizardMaleImage   = sliceRegion(charactersCreateTexture,  720, 0, 360, 720);
        wizardFemaleImage   = sliceRegion(charactersCreateTexture, 1080, 0, 360, 720);

        flagEnglish    = loadTexture("pack1/flags_eng_125.png");
        flagIndonesian = loadTexture("pack1/flags_indo_125.png");
        flagMalay      = loadTexture("pack1/flags_malay_125.png");
        flagPortuguese = loadTexture("pack1/flags_pt_125.png");
        flagThai       = loadTexture("pack1/flags_thai_125.png");
        flagSpanish    = loadTexture("pack1/flags_es_125.png");
        flagPolish     = loadTexture("pack1/flags_pl_125.png");

        // The cursor is a 1-pixel-wide white strip as tall as one line of the default font,
        // rounded; a line height of 19.6 gives a 1×20 strip. defaultFont is set by the loadFonts
        // call at the top of this method.
        int fontHeight = Math.round(defaultFont.getLineHeight());
        Pixmap pixmap = new Pixmap(1, fontHeight, Pixmap.Format.RGBA8888);
        pixmap.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        pixmap.fill();
        // The strip from an earlier call is released before it is replaced.
        if (cursorTexture != null) cursorTexture.dispose();
        cursorTexture = new Texture(pixmap);
        // The pixmap is needed only to upload its pixels, so it is disposed once the texture
        // exists.
        pixmap.dispose();

        cursorDrawable = new TextureRegionDrawable(new TextureRegion(cursorTexture));

        // loadLanguage returns at once if this language is already current and its map is filled.
        loadLanguage(settings.getLanguage());

        String soundDir = Gdx.files.getLocalStoragePath() + "JTME/pack5/";
        // Unlike the SOUND reload, audio is not disposed before init here.
        audio.AudioManager.init(soundDir);
        audio.AudioManager.setMusicVolume(settings.getMusicVolume());
        audio.AudioManager.setSfxVolume(settings.getSfxVolume());

        // loadDictionary catches only IOException, so any other failure while the dictionary is
        // parsed escapes from this method.
        loadDictionary();
    }

    /**
     * Wraps cursorTexture; loadUiAssets replaces both on every call.
     */
    public static Drawable cursorDrawable;
    private static Texture cursorTexture;

    /**
     * Generates the UI, Thai, Polish and Lao fonts at getFontSize() and points defaultFont and
     * mainFont at the UI font. The early return checks only the UI, Thai and Lao fonts. Once those
     * exist, later calls just repeat the two assignments without generating anything, so a change
     * in screen density is not picked up until disposeAll clears the fonts.
     */
    public static void loadFonts() {
        if (uiFont != null && thaiFont != null && laoFont != null) {
            defaultFont = uiFont;
            mainFont    = uiFont;
            return;
        }

        uiFontFile = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_default.ttf"));
        uiFont     = createFont(uiFontFile, getFontSize());
        // Linear filtering on each glyph page texture smooths glyphs that are drawn at a scale
        // other than 1.
        uiFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        thaiFontFile = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_thai.ttf"));
        thaiFont     = createFont(thaiFontFile, getFontSize());
        thaiFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        polishFontFile = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_pl.ttf"));
        polishFont     = createFont(polishFontFile, getFontSize());
        polishFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        laoFontFile = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_lao.ttf"));
        laoFont     = createFont(laoFontFile, getFontSize());
        laoFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        defaultFont = uiFont;
        mainFont    = uiFont;
    }

    // Encolhe as coordenadas UV da região em uma fração de pixel
    // para evitar 'texture bleeding'.
    private static void padRegion(TextureRegion region, float pad) {
        // The pad is given in pixels and turned into UV units by dividing by the texture size,
        // then applied inward from all four edges. A 23-pixel cell on a 345-pixel-wide sheet spans
        // 23/345 ≈ 0.0667 in U and loses about 0.000145 on each side.
        Texture texture = region.getTexture();
        float px = pad / texture.getWidth();
        float py = pad / texture.getHeight();

        region.setU(region.getU() + px);
        region.setV(region.getV() + py);
        region.setU2(region.getU2() - px);
        region.setV2(region.getV2() - py);
    }

    /**
     * Non-mobile platforms always get 16. On Android and iOS the size is 16 times the reported
     * density, rounded and clamped to 16–48: density 2.0 gives 32; 0.75 gives 12, which is raised
     * to 16; 3.5 gives 56, which is capped at 48. A density of zero or less is treated as 1,
     * giving 16.
     */
    public static int getFontSize() {
        if (!isMobilePlatform()) return 16;
        float density = Gdx.graphics.getDensity();
        if (density <= 0) density = 1f;
        int fontSize = Math.round(16f * density);
        return Math.max(16, Math.min(48, fontSize));
    }

    /**
     * A drive letter, a colon and a slash or backslash, or a leading slash, count as absolute:
     * "C:\games\a.png" and "/data/a.png" match, while "pack1/a.png" and null do not.
     */
    private static boolean isAbsolutePath(String path) {
        return path != null && (
                path.matches("^[A-Za-z]:[\\\\/].*") ||
                        path.startsWith("/")
        );
    }

    /**
     * getFontSize uses this to decide whether density scaling applies.
     */
    public static boolean isMobilePlatform() {
        Application.ApplicationType type = Gdx.app.getType();
        return type == Application.ApplicationType.Android || type == Application.ApplicationType.iOS;
    }

    /**
     * Queues the textures loadUiAssets fetches, all through the custom resolver, then blocks in
     * finishLoading until they are loaded. This must run on the rendering thread and before
     * loadUiAssets. A file that fails to load makes finishLoading throw.
     */
    public static void queueAssets(GameSettings settings) {
    	AssetManager manager = assetManager;
    	
        manager.load("pack1/news_1.png", Texture.class);
        manager.load("pack1/npc_can_take_quest_icon.png", Texture.class);
        manager.load("pack1/npc_done_quest_icon.png", Texture.class);
        manager.load("pack1/npc_incomplete_quest_icon.png", Texture.class);

        // Controles de UI Base
        manager.load("pack1/backdrop_scrollbar.png", Texture.class);
        manager.load("pack1/scrollbar.png", Texture.class);
        manager.load("pack1/indicator_listitemarrow.png", Texture.class);
        manager.load("pack1/indicator_trianglemarker.png", Texture.class);

        // Ícones de aparência
        manager.load("pack1/icon_outfit-body.png", Texture.class);
        manager.load("pack1/icon_outfit-extras.png", Texture.class);
        manager.load("pack1/icon_outfit-face.png", Texture.class);
        manager.load("pack1/icon_outfit-hair.png", Texture.class);

        // Ícones de símbolos e de status
        manager.load("pack1/icons_symbols.png", Texture.class);
        manager.load("pack1/statussymbolsicons.png", Texture.class);

        // Indicadores de Mundo e Rota
        manager.load("pack1/goto_indicator.png", Texture.class);
        manager.load("pack1/goto_walk_indicator.png", Texture.class);
        // The minimap marker is optional: it is queued only when its internal file exists, and
        // loadUiAssets checks isLoaded before fetching it.
        if (Gdx.files.internal("pack1/minimap_player.png").exists()) {
        	manager.load("pack1/minimap_player.png", Texture.class);
        }
        
        // Botões de expandir menu
        manager.load("pack1/more_idle.png", Texture.class);
        manager.load("pack1/more_active.png", Texture.class);

        // Barras e fundos de status
        manager.load("pack1/background_playerstatus_125.png", Texture.class);
        manager.load("pack1/backdrop_monsterstatus_125.png", Texture.class);
        manager.load("pack1/statusbar_grey_125.png", Texture.class);
        manager.load("pack1/statusbar_health_125.png", Texture.class);
        manager.load("pack1/statusbar_mana_125.png", Texture.class);
        manager.load("pack1/statusbar_monster_125.png", Texture.class);
        manager.load("pack1/statusbar_xp_125.png", Texture.class);
        
        // Indicadores de alvo
        manager.load("pack1/target_white.png", Texture.class);
        manager.load("pack1/target_red.png", Texture.class);
        manager.load("pack1/target_cyan.png", Texture.class);
        
        manager.load("pack1/tile_button_ShowChat_idle_175.png", Texture.class);
        manager.load("pack1/tile_button_ShowChat_active_175.png", Texture.class);

        manager.load("pack1/goldplatinum_status.png", Texture.class);
        manager.load("pack1/background_zoneindicator.png", Texture.class);

        manager.load("pack1/backdrop_chat.png", Texture.class);
        manager.load("pack1/backdrop_pleasewait.png", Texture.class);
        
        // Fundos (backdrops)
        manager.load("pack1/grid_background_idle.png", Texture.class);
        manager.load("pack1/grid_background_active.png", Texture.class);
        manager.load("pack1/backdrop_mainmenu.png", Texture.class);
        manager.load("pack1/backdrop_header.png", Texture.class);
        manager.load("pack1/backdrop_paymentheader.png", Texture.class);
        manager.load("pack1/backdrop_header-listbox.png", Texture.class);
        manager.load("pack1/backdrop_header-listbox-down.png", Texture.class);

        // Itens de lista
        manager.load("pack1/textfield_listitem_idle.png", Texture.class);
        manager.load("pack1/textfield_listitem_active.png", Texture.class);
        manager.load("pack1/textfield_listitem_highlighted_idle.png", Texture.class);
        manager.load("pack1/textfield_listitem_highlighted_active.png", Texture.class);
        manager.load("pack1/conversation_backdrop.png", Texture.class);

        // Botões de voltar, salvar e fechar (Idle e Active)
        manager.load("pack1/button_back_idle_125.png", Texture.class);
        manager.load("pack1/button_back_active_125.png", Texture.class);
        manager.load("pack1/button_save_ui.png", Texture.class);
        manager.load("pack1/tile_button_close_idle_175.png", Texture.class);
        manager.load("pack1/tile_button_close_active_175.png", Texture.class);

        manager.load("pack1/backdrop_menuscreen_125.png", Texture.class);
        manager.load("pack1/checkbox_active_125.png", Texture.class);
        manager.load("pack1/checkbox_idle_125.png", Texture.class);
        
        manager.load("pack1/button_default_idle.png", Texture.class);
        manager.load("pack1/button_default_active.png", Texture.class);
        manager.load("pack1/button_green_idle.png", Texture.class);
        manager.load("pack1/button_green_active.png", Texture.class);
        manager.load("pack1/button_delete_idle.png", Texture.class);
        manager.load("pack1/button_delete_active.png", Texture.class);
        manager.load("pack1/button_drag_handle.png", Texture.class);
        manager.load("pack1/lock_idleTexture.png", Texture.class);
        manager.load("pack1/lock_activeTexture.png", Texture.class);
        manager.load("pack1/settings_idle.png", Texture.class);
        manager.load("pack1/settings_active.png", Texture.class);
        
        manager.load("pack1/backdrop_smallbox.png", Texture.class);
        manager.load("pack1/textfield_usertext_Idle.png", Texture.class);
        manager.load("pack1/textfield_usertext_Active.png", Texture.class);
        manager.load("pack1/statusbar_loading.png", Texture.class);
        manager.load("pack1/statusbar_loading_backdrop.png", Texture.class);
        manager.load("pack1/vocation_background_idle.png", Texture.class);
        manager.load("pack1/QuestLog.png", Texture.class);
        manager.load("pack1/backdrop_button_contextmenu_idle.png", Texture.class);
        manager.load("pack1/backdrop_button_contextmenu_active.png", Texture.class);
        manager.load("pack1/vocation_background_active.png", Texture.class);
        
        manager.load("pack1/tile_button_contextmenu_attack_175.png", Texture.class);
        manager.load("pack1/tile_button_contextmenu_talk_175.png", Texture.class);
        manager.load("pack1/tile_button_contextmenu_go_175.png", Texture.class);
        manager.load("pack1/tile_button_contextmenu_drop_175.png", Texture.class);
        manager.load("pack1/tile_button_contextmenu_lookmagnifier_175.png", Texture.class);
        manager.load("pack1/tile_button_contextmenu_useequip_175.png", Texture.class);
        manager.load("pack1/tile_button_contextmenu_take_175.png", Texture.class);
        
        manager.load("pack1/indicator_trianglemarker.png", Texture.class);

        // Telas de menu e criação de personagem
        manager.load("pack1/backdrop_sprites_125.png", Texture.class);
        manager.load("pack1/backdrop_interface.png", Texture.class);
        manager.load("pack1/Mainmenu_CharacterAdd_125.png", Texture.class);
        manager.load("pack1/characters_create.png", Texture.class);

        // Botões de skills
        manager.load("pack1/button_skillAttack_active.png", Texture.class);
        manager.load("pack1/button_skillAttack_idle.png", Texture.class);
        manager.load("pack1/button_skillDefense_active.png", Texture.class);
        manager.load("pack1/button_skillDefense_idle.png", Texture.class);
        
        // Botões de equipamento e inventário
        manager.load("pack1/button_amulet_active_175.png", Texture.class);
        manager.load("pack1/button_amulet_idle_175.png", Texture.class);
        manager.load("pack1/button_armor_active_175.png", Texture.class);
        manager.load("pack1/button_armor_idle_175.png", Texture.class);
        manager.load("pack1/button_equipped_active_175.png", Texture.class);
        manager.load("pack1/button_equipped_idle_175.png", Texture.class);
        manager.load("pack1/button_helmet_active_175.png", Texture.class);
        manager.load("pack1/button_helmet_idle_175.png", Texture.class);
        manager.load("pack1/button_legs_active_175.png", Texture.class);
        manager.load("pack1/button_legs_idle_175.png", Texture.class);
        manager.load("pack1/button_ring_active_175.png", Texture.class);
        manager.load("pack1/button_ring_idle_175.png", Texture.class);
        manager.load("pack1/button_shield_active_175.png", Texture.class);
        manager.load("pack1/button_shield_idle_175.png", Texture.class);
        
        manager.load("pack1/tile_button_inventory_active_175.png", Texture.class);
        manager.load("pack1/tile_button_inventory_idle_175.png", Texture.class);
        manager.load("pack1/tile_button_menu_active_175.png", Texture.class);
        manager.load("pack1/tile_button_menu_idle_175.png", Texture.class);
        manager.load("pack1/button_marketplace_active.png", Texture.class);
        manager.load("pack1/button_marketplace_idle.png", Texture.class);
        manager.load("pack1/tile_button_logout_active.png", Texture.class);
        manager.load("pack1/tile_button_logout_idle.png", Texture.class);
        manager.load("pack1/tile_button_buypot_active.png", Texture.class);
        manager.load("pack1/tile_button_buypot_idle.png", Texture.class);
        manager.load("pack1/tile_button_switch_active.png", Texture.class);
        manager.load("pack1/tile_button_switch_idle.png", Texture.class);
        manager.load("pack1/button_eraseline_idle.png", Texture.class);
        manager.load("pack1/button_eraseline_active.png", Texture.class);
        
        // Botões de senha e de aleatorizar
        manager.load("pack1/button_passwordhide_idle.png", Texture.class);
        manager.load("pack1/button_passwordhide_active.png", Texture.class);
        manager.load("pack1/button_passwordshow_idle.png", Texture.class);
        manager.load("pack1/button_passwordshow_active.png", Texture.class);
        manager.load("pack1/button_randomize_idle.png", Texture.class);
        manager.load("pack1/button_randomize_active.png", Texture.class);
        
        // Abas do chat
        manager.load("pack1/tile_button_chat-public_active_175.png", Texture.class);
        manager.load("pack1/tile_button_chat-public_idle_175.png", Texture.class);
        manager.load("pack1/tile_button_chat-global_active_175.png", Texture.class);
        manager.load("pack1/tile_button_chat-global_idle_175.png", Texture.class);
        manager.load("pack1/tile_button_chat-guild_active_175.png", Texture.class);
        manager.load("pack1/tile_button_chat-guild_idle_175.png", Texture.class);
        manager.load("pack1/tile_button_chat-private_active_175.png", Texture.class);
        manager.load("pack1/tile_button_chat-private_idle_175.png", Texture.class);
        
        manager.load("pack1/button_okchat_active.png", Texture.class);
        manager.load("pack1/button_okchat_idle.png", Texture.class);
        
        // Bandeiras de idioma
        manager.load("pack1/flags_eng_125.png", Texture.class);
        manager.load("pack1/flags_indo_125.png", Texture.class);
        manager.load("pack1/flags_malay_125.png", Texture.class);
        manager.load("pack1/flags_pt_125.png", Texture.class);
        manager.load("pack1/flags_thai_125.png", Texture.class);
        manager.load("pack1/flags_pl_125.png", Texture.class);
        manager.load("pack1/flags_es_125.png", Texture.class);

        // Analógico, indicadores e barras
        manager.load("pack1/AnalogStick.png", Texture.class);
        manager.load("pack1/player_indicator.png", Texture.class);
        manager.load("pack1/touch_indicator.png", Texture.class);
        manager.load("pack1/arc_bar.png", Texture.class);
        manager.load("pack1/object_bars.png", Texture.class);

        // Carrega de imediato tudo o que está na fila
        manager.finishLoading();
    }

	/**
	 * In low-power mode it reads the whole of local JTME/pack6/game_data.dat into a new ClientMap.
	 * If the file is absent it logs and returns, leaving mapData unchanged, and a read or parse
	 * failure is logged the same way. With low-power mode off, any loaded map is cleared and
	 * dropped, so after this call mapData is null whenever low-power mode is off.
	 */
	private static void loadMap(GameSettings settings) {
		if (settings.getLowPower()) {
			String mapPackPath = Gdx.files.getLocalStoragePath() + "JTME/pack6/";
			String mapFileName = mapPackPath + "game_data.dat";
			FileHandle savedFile = Gdx.files.absolute(mapFileName);
			
			if (!savedFile.exists()) {
				Gdx.app.log("Assets", "Mapa nativo não encontrado (será baixado): "
						+ savedFile.path());
				return;
			}

			try {
				byte[] fileData = savedFile.readBytes();
				mapData = new ClientMap(fileData);
			} catch (Exception e) {
				Gdx.app.error("Assets", "Falha ao ler arquivo do mapa.", e);
			}
		} else {
			if (mapData != null) {
				mapData.clear();
				mapData = null;
			}
		}
	}

    /**
     * Reads local JTME/pack3/dictionary040.cli in one piece and parses it with ShortTableReader. A
     * missing file is logged and the previous dictionary is kept. Only IOException is caught here,
     * so other exceptions pass to the caller; reload catches them in its own handler.
     */
    private static void loadDictionary() {
        String dictPackPath  = Gdx.files.getLocalStoragePath() + "JTME/pack3/";
        String dictFileName  = dictPackPath + "dictionary040.cli";
        FileHandle dictFile  = Gdx.files.absolute(dictFileName);

        if (!dictFile.exists()) {
            Gdx.app.error("Assets", "Dicionário não encontrado em " + dictFile.path());
            return;
        }

        try {
            byte[] bytes = dictFile.readBytes();
            dictionary   = new ShortTableReader(bytes);
        } catch (IOException e) {
            Gdx.app.error("Assets", "Erro ao carregar dicionário de " + dictFile.path(), e);
        }
    }

    /**
     * Null and any code not listed, including "en", give the English flag; for example "fr"
     * returns flagEnglish. All results are null until loadUiAssets has run.
     */
    public static Texture getFlagTexture(String lang) {
        if (lang == null) return flagEnglish;
        switch (lang) {
            case "id":
                return flagIndonesian;
            case "ms":
                return flagMalay;
            case "pt":
                return flagPortuguese;
            case "th":
                return flagThai;
            case "pl":
                return flagPolish;
            case "es":
                return flagSpanish;
            default:
                return flagEnglish;
        }
    }

    /**
     * Finds current in LANGUAGES and returns the next code, wrapping at the end: "th" (index 4)
     * gives "pl", and "es" (index 6) gives index 7 % 7 = 0, which is "en". An unknown or null
     * current leaves idx at 0, so the result is "id".
     */
    public static String nextLanguage(String current) {
        int idx = 0;
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(current)) {
                idx = i;
                break;
            }
        }
        return LANGUAGES[(idx + 1) % LANGUAGES.length];
    }

    /**
     * Returns the one shared manager, the same object that reloadGraphicsStep hands to each loader
     * and that disposeAll disposes.
     */
    public static AssetManager getAssetManager() {
        return assetManager;
    }

    /**
     * Rebuilds the translation map from lang/jtme_languages.xml for lang, unless that language is
     * already current and the map is non-empty. Each <text> element adds its id attribute as key
     * and the text of its child named lang, or of its "en" child when that child is missing; an
     * element with neither is skipped.
     */
    public static void loadLanguage(String lang) {
        // An empty map never counts as loaded, so a missing file or a failed parse is retried on
        // the next call.
        if (currentLanguage.equals(lang) && !translations.isEmpty()) return;
        translations.clear();
        // Set before parsing, so a failed parse still leaves currentLanguage equal to lang.
        currentLanguage = lang;

        try {
            XmlReader xmlReader = new XmlReader();
            FileHandle languageFile = Gdx.files.internal("lang/jtme_languages.xml");

            if (!languageFile.exists()) {
                Gdx.app.error("Assets", "Arquivo de idiomas nao encontrado: " + languageFile.path());
                return;
            }

            XmlReader.Element root = xmlReader.parse(languageFile);

            for (XmlReader.Element child : root.getChildrenByName("text")) {
                String key = child.getAttribute("id");
                XmlReader.Element langEl = child.getChildByName(lang);
                // The English fallback applies per entry, so a language missing some strings still
                // gets the English text for each of them.
                if (langEl == null) {
                    langEl = child.getChildByName("en");
                }
                if (langEl != null) {
                    String value = langEl.getText();
                    // The XML holds a literal backslash followed by n; for example "Line one\nLine
                    // two" becomes two lines.
                    value = value.replace("\\n", "\n");
                    translations.put(key, value);
                }
            }

            Gdx.app.log("Assets", "Idiomas carregados com sucesso: " + lang + " (" + translations.size() + " textos)");

        } catch (Exception e) {
            Gdx.app.error("Assets", "Erro ao fazer parser do XML de idiomas: ", e);
        }
    }

    /**
     * Uses text itself as the key. It returns the text unchanged when no entry exists, and "" for
     * null or empty text. A language other than currentLanguage reloads the whole shared table, so
     * alternating between languages parses the XML on each switch and changes the language every
     * other caller sees.
     */
    public static String translate(String lang, String text) {
        if (text == null || text.isEmpty()) return "";

        // Null or empty lang falls back to English.
        if (lang == null || lang.isEmpty()) lang = "en";
        loadLanguage(lang);

        if (translations.containsKey(text)) {
            return translations.get(text);
        }

        return text;
    }

    /**
     * Fetches the texture from the manager, so the path must already be loaded, and wraps it;
     * left, right, top and bottom are pixel widths that stay unscaled when the patch stretches.
     */
    private static NinePatch loadNinePatch(String path, int left, int right, int top, int bottom) {
        Texture texture = loadTexture(path);
        return new NinePatch(texture, left, right, top, bottom);
    }

    /**
     * The rectangle is measured in pixels from the texture's top-left corner, as TextureRegion
     * uses.
     */
    private static TextureRegion sliceRegion(Texture texture, int x, int y, int width, int height) {
        return new TextureRegion(texture, x, y, width, height);
    }

    /**
     * Made once and cached; the pixmap is disposed as soon as its pixels are uploaded.
     */
    public static Texture getBlankTexture() {
        if (blankTexture == null) {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            pixmap.fill();
            blankTexture = new Texture(pixmap);
            pixmap.dispose();
        }
        return blankTexture;
    }

    /**
     * Returns pickFont's choice after resetting its scale to 1, so any scaling another caller
     * applied to that shared font is undone. A null font, possible before loadFonts, is returned
     * as it is.
     */
    public static BitmapFont getFont(String text) {
        BitmapFont f = pickFont(text);
        if (f != null) f.getData().setScale(1f);
        return f;
    }
}
