/*
 * Stores the game settings as one XML string under a single Preferences key and restores them into
 * a GameSettings object. saveSettings builds the text through writeSettings and hands it to
 * storeSettingsXml. loadSettings reads it back; when the key is empty it first copies a legacy
 * local settings.xml into the cache, or else saves the current values, and on any parse failure it
 * resets by deleting the key and saving the in-memory values again. The character helpers find an
 * entry by name (ignoring case) plus world number, swap in a new immutable SavedCharacter and save
 * everything again, while other keys in the same store hold the last news and last error.
 */
package app.cache;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

/**
 * Gerencia as settings do jogo, salvando direto no cache.
 *
 * Mantém dentro da chave "settings_xml" a estrutura em XML (UIs, personagens etc).
 */
public class ConfigManager {


/**
 * Serializa as settings em XML e grava direto no cache.
 */
private static void writeSettings(FileHandle unused, GameSettings settings) {
    // The XML declaration goes straight into the StringWriter before the XmlWriter opens its first
    // element, so it heads the output.
    StringWriter out = new StringWriter();
    XmlWriter xml = new XmlWriter(out);
    try {
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.element("settings").attribute("version", "1.6");

        xml.element("lastMessageOfTheDayNumber").text(Integer.toString(settings.getLastMotdNumber())).pop();
        xml.element("language").text(settings.getLanguage()).pop();
        xml.element("circleBarsEnabled").text(Boolean.toString(settings.getCircularBars())).pop();
        xml.element("enableLights").text(Boolean.toString(settings.getEnableLights())).pop();
        xml.element("performanceModeEnabled").text(Boolean.toString(settings.getPerformanceMode())).pop();
        xml.element("questIndicatorEnabled").text(Boolean.toString(settings.getQuestIndicator())).pop();
        xml.element("showCreatureLevels").text(Boolean.toString(settings.getCreatureLevels())).pop();
        xml.element("analogIndicatorEnabled").text(Boolean.toString(settings.getAnalogIndicator())).pop();
        xml.element("clickWalkEnabled").text(Boolean.toString(settings.getClickToWalk())).pop();
        xml.element("tapToUseEnabled").text(Boolean.toString(settings.getTapToUse())).pop();
        // Resolution is written as width, a lowercase x, then height, so 1280 and 720 give
        // "1280x720"; loadSettings splits on that x.
        xml.element("gameResolution").text(settings.getWindowWidth() + "x" + settings.getWindowHeight()).pop();
        xml.element("hudArcSpacing").text(Float.toString(settings.getBarOffset())).pop();
        // A null value is saved as an empty string, and loadSettings replaces an empty value with
        // a new random 15-digit one.
        xml.element("imei").text(settings.getImei() != null ? settings.getImei() : "").pop();

        xml.element("sound").text(Float.toString(settings.getMasterVolume())).pop();
        // The soundSfx element carries the music volume and soundMusic carries the sfx volume;
        // loadSettings reads them back with the same pairing, so a round trip keeps each value in
        // place, and a change must be made on both sides.
        xml.element("soundSfx").text(Float.toString(settings.getMusicVolume())).pop();
        xml.element("soundMusic").text(Float.toString(settings.getSfxVolume())).pop();

        xml.element("res").text(Integer.toString(settings.getBlockSize())).pop();
        xml.element("zoomMode").text(Integer.toString(settings.getZoomMode())).pop();
        xml.element("targetFpsIndex").text(Integer.toString(settings.getFrameRateMode())).pop();

        // Portrait UI
        xml.element("hasCustomUi").text(Boolean.toString(settings.getHasCustomUi())).pop();
        // Positions and hidden flags are written only when the flag is true. Each array must hold
        // at least 7 elements, or the loop throws ArrayIndexOutOfBoundsException, which the
        // IOException catch does not handle.
        if (settings.getHasCustomUi()) {
            StringBuilder px = new StringBuilder();
            StringBuilder py = new StringBuilder();
            float[] ppx = settings.getCustomUiPosX();
            float[] ppy = settings.getCustomUiPosY();
            for (int i = 0; i < 7; i++) {
                // Entries are joined with commas and no trailing comma: indices 0 to 5 add one,
                // index 6 does not, so seven values give "1.0,2.0,3.0,4.0,5.0,6.0,7.0".
                px.append(ppx[i]).append(i < 6 ? "," : "");
                py.append(ppy[i]).append(i < 6 ? "," : "");
            }
            xml.element("customUiPosX").text(px.toString()).pop();
            xml.element("customUiPosY").text(py.toString()).pop();

            StringBuilder hid = new StringBuilder();
            boolean[] h = settings.getCustomUiHidden();
            // Hidden flags become "1" or "0" in the same comma list, so only the second element
            // hidden gives "0,1,0,0,0,0,0".
            for (int i = 0; i < 7; i++) hid.append(h[i] ? "1" : "0").append(i < 6 ? "," : "");
            xml.element("customUiHidden").text(hid.toString()).pop();
        }

        // Landscape UI
        xml.element("hasCustomUiLandscape").text(Boolean.toString(settings.getHasCustomUiLandscape())).pop();
        // Landscape layout follows the same 7-entry format as portrait, under its own element
        // names.
        if (settings.getHasCustomUiLandscape()) {
            StringBuilder lpx = new StringBuilder();
            StringBuilder lpy = new StringBuilder();
            float[] lppx = settings.getCustomUiPosXLandscape();
            float[] lppy = settings.getCustomUiPosYLandscape();
            for (int i = 0; i < 7; i++) {
                lpx.append(lppx[i]).append(i < 6 ? "," : "");
                lpy.append(lppy[i]).append(i < 6 ? "," : "");
            }
            xml.element("customUiPosXLandscape").text(lpx.toString()).pop();
            xml.element("customUiPosYLandscape").text(lpy.toString()).pop();

            StringBuilder hid = new StringBuilder();
            boolean[] h = settings.getCustomUiHiddenLandscape();
            for (int i = 0; i < 7; i++) hid.append(h[i] ? "1" : "0").append(i < 6 ? "," : "");
            xml.element("customUiHiddenLandscape").text(hid.toString()).pop();
        }

        // The savedCharacters element stays open while each character is written as an
        // attribute-only child and popped at once; the two pops after the loop close it and then
        // the root.
        xml.element("savedCharacters");
        for (ConfigManager.SavedCharacter ch : settings.getSavedCharacters()) {
            xml.element("character")
                .attribute("version", ch.version)
                .attribute("name", ch.name)
                .attribute("password", ch.password)
                .attribute("worldNr", Integer.toString(ch.worldNr))
                .attribute("levelNr", Integer.toString(ch.levelNr))
                .attribute("lastLogin", ch.lastLogin)
                .attribute("vocation", ch.vocation)
                .attribute("gender", ch.gender)
                .attribute("savePassword", ch.savePassword)
                .attribute("lookType", Integer.toString(ch.lookType))
                .attribute("subOutfit", Integer.toString(ch.subOutfit))
                .attribute("hair", Integer.toString(ch.hair))
                .attribute("skin", Integer.toString(ch.skin))
                .attribute("body", Integer.toString(ch.body))
                .attribute("misc", Integer.toString(ch.misc))
                .attribute("hairColor", Integer.toString(ch.hairColor))
                .attribute("skinColor", Integer.toString(ch.skinColor))
                .attribute("bodyColorOne", Integer.toString(ch.bodyColorOne))
                .attribute("bodyColorTwo", Integer.toString(ch.bodyColorTwo))
                .attribute("miscColor", Integer.toString(ch.miscColor))
                .pop();
        }
        xml.pop(); // savedCharacters
        xml.pop(); // settings
        xml.close();

        // The text is stored only after the whole document is built, so an IOException part way
        // through leaves the previously cached XML unchanged.
        storeSettingsXml(out.toString());
    } catch (IOException e) {
        Gdx.app.error("ConfigManager", "Erro ao criar settings (cache/arquivo)", e);
    }
}



/**
 * Returns the index of the first entry whose name matches ignoring case and whose world number is
 * equal, skips null entries, and returns -1 when nothing matches.
 */
public static int indexOfCharacter(GameSettings settings, String name, int worldNr) {
    List<SavedCharacter> layers = settings.getSavedCharacters();
    for (int i = 0; i < layers.size(); i++) {
        SavedCharacter ch = layers.get(i);
        if (ch == null) continue;
        if (ch.name.equalsIgnoreCase(name) && ch.worldNr == worldNr) {
            return i;
        }
    }
    return -1;
}

/**
 * Gives 0 when no news id has ever been saved.
 */
public static int getLastNewsId() {
    Preferences cache = cache();
    return cache.getInteger("last_news_id", 0);
}

/**
 * Gives an empty string when no news text has ever been saved.
 */
public static String getLastNewsText() {
    Preferences cache = cache();

    return cache.getString("last_news_text", "");
}

/**
 * Every value missing from the XML falls back to what the settings object already holds, so its
 * current values act as the defaults. Any exception in the body sends control to resetSettings.
 */
public static void loadSettings(GameSettings settings) {
    try {
        String xmlStr = readSettingsXml();

        // se não existir XML no cache, tenta ler settings.xml legado e migrar;
        // se nem isso existir, cria defaults e já salva.
        if (xmlStr == null || xmlStr.trim().isEmpty()) {
            // The legacy file is copied into the cache as it is, and the file on disk is left in
            // place.
            xmlStr = readLegacySettings();
            if (xmlStr != null && !xmlStr.isEmpty()) {
                storeSettingsXml(xmlStr);
            } else {
                // With neither source present, the in-memory values are saved and then read back,
                // so they go through the same parse path.
                saveSettings(settings);
                xmlStr = readSettingsXml();
            }
        }

        // Reached only when storing also failed, since storeSettingsXml logs and swallows its own
        // errors.
        if (xmlStr == null || xmlStr.trim().isEmpty()) {
            resetSettings(settings);
            return;
        }

        XmlReader reader = new XmlReader();
        // Malformed XML makes XmlReader.parse throw, which the outer catch turns into a reset.
        XmlReader.Element root = reader.parse(xmlStr);
        if (root == null) {
            resetSettings(settings);
            return;
        }

        settings.setLastMotdNumber(root.getInt("lastMessageOfTheDayNumber", settings.getLastMotdNumber()));
        settings.setLanguage(root.get("language", settings.getLanguage()));
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text
        // present in the element becomes false.
        settings.setCircularBars(Boolean.parseBoolean(root.get("circleBarsEnabled",
                Boolean.toString(settings.getCircularBars()))));
        settings.setEnableLights(Boolean.parseBoolean(root.get("enableLights",
                Boolean.toString(settings.getEnableLights()))));
        settings.setPerformanceMode(Boolean.parseBoolean(root.get("performanceModeEnabled",
                Boolean.toString(settings.getPerformanceMode()))));
        settings.setQuestIndicator(Boolean.parseBoolean(root.get("questIndicatorEnabled",
                Boolean.toString(settings.getQuestIndicator()))));
        settings.setCreatureLevels(Boolean.parseBoolean(root.get("showCreatureLevels",
                Boolean.toString(settings.getCreatureLevels()))));
        settings.setAnalogIndicator(Boolean.parseBoolean(root.get("analogIndicatorEnabled",
                Boolean.toString(settings.getAnalogIndicator()))));
        settings.setClickToWalk(Boolean.parseBoolean(root.get("clickWalkEnabled",
                Boolean.toString(settings.getClickToWalk()))));
        settings.setTapToUse(Boolean.parseBoolean(root.get("tapToUseEnabled",
                Boolean.toString(settings.getTapToUse()))));
        settings.setBarOffset(root.getFloat("hudArcSpacing", settings.getBarOffset()));

        String imeiStr = root.get("imei", "");
        // An empty value, or this one fixed value, is replaced by 15 digits from
        // MathUtils.random(0, 9), whose bounds are inclusive. The new value is not saved here,
        // only on the next save.
        if (imeiStr.isEmpty() || imeiStr.equals("521536412252573")) {
            StringBuilder newImei = new StringBuilder();
            for (int i = 0; i < 15; i++) newImei.append(MathUtils.random(0, 9));
            settings.setImei(newImei.toString());
        } else {
            settings.setImei(imeiStr);
        }

        String gameRes = root.get("gameResolution",
                settings.getWindowWidth() + "x" + settings.getWindowHeight());
        // "1280x720" splits into two parts and both are applied; a value such as "1280", or parts
        // that are not numbers, leaves the current size as it is.
        String[] resParts = gameRes.split("x");
        if (resParts.length == 2) {
            try {
                int w = Integer.parseInt(resParts[0].trim());
                int h = Integer.parseInt(resParts[1].trim());
                settings.setWindowWidth(w);
                settings.setWindowHeight(h);
            } catch (NumberFormatException e) {
                // mantém atuais
            }
        }

        // Music and sfx fall back to the master volume just read, not to their current values, so
        // a file with sound 0.5 and no soundSfx sets music to 0.5.
        float master = root.getFloat("sound", settings.getMasterVolume());
        float music  = root.getFloat("soundSfx", master);
        float sfx    = root.getFloat("soundMusic", master);
        settings.setMasterVolume(master);
        settings.setMusicVolume(music);
        settings.setSfxVolume(sfx);

        settings.setBlockSize(root.getInt("res", settings.getBlockSize()));
        settings.setZoomMode(root.getInt("zoomMode", settings.getZoomMode()));
        // Runs after both block size and zoom mode have been set from the file, and before the
        // frame-rate mode.
        settings.updateTileGrid();
        settings.setFrameRateMode(root.getInt("targetFpsIndex", settings.getFrameRateMode()));

        // UI portrait
        boolean hasCustomUi = Boolean.parseBoolean(root.get("hasCustomUi", "false"));
        settings.setHasCustomUi(hasCustomUi);
        if (hasCustomUi) {
            String[] px = root.get("customUiPosX", "").split(",");
            String[] py = root.get("customUiPosY", "").split(",");
            // Entries start at 0, and an entry past the end of the list or one that fails to parse
            // stays 0, while entries beyond the seventh are ignored; "1.5,abc" gives
            // [1.5,0,0,0,0,0,0]. A missing element splits to one empty string, which fails to
            // parse.
            float[] ppx = new float[7];
            float[] ppy = new float[7];
            for (int i = 0; i < 7 && i < px.length; i++) {
                try { ppx[i] = Float.parseFloat(px[i]); } catch (Exception ignore) { }
            }
            for (int i = 0; i < 7 && i < py.length; i++) {
                try { ppy[i] = Float.parseFloat(py[i]); } catch (Exception ignore) { }
            }
            settings.setCustomUiPosX(ppx);
            settings.setCustomUiPosY(ppy);

            String[] hidden = root.get("customUiHidden", "").split(",");
            boolean[] h = new boolean[7];
            // Only the exact text "1" counts as hidden.
            for (int i = 0; i < 7 && i < hidden.length; i++) h[i] = "1".equals(hidden[i]);
            settings.setCustomUiHidden(h);
        }

        // UI landscape
        boolean hasCustomUiLandscape = Boolean.parseBoolean(root.get("hasCustomUiLandscape", "false"));
        settings.setHasCustomUiLandscape(hasCustomUiLandscape);
        if (hasCustomUiLandscape) {
            String[] lpx = root.get("customUiPosXLandscape", "").split(",");
            String[] lpy = root.get("customUiPosYLandscape", "").split(",");
            float[] lppx = new float[7];
            float[] lppy = new float[7];
            for (int i = 0; i < 7 && i < lpx.length; i++) {
                try { lppx[i] = Float.parseFloat(lpx[i]); } catch (Exception ignore) { }
            }
            for (int i = 0; i < 7 && i < lpy.length; i++) {
                try { lppy[i] = Float.parseFloat(lpy[i]); } catch (Exception ignore) { }
            }
            settings.setCustomUiPosXLandscape(lppx);
            settings.setCustomUiPosYLandscape(lppy);

            String[] lhidden = root.get("customUiHiddenLandscape", "").split(",");
            boolean[] lh = new boolean[7];
            for (int i = 0; i < 7 && i < lhidden.length; i++) lh[i] = "1".equals(lhidden[i]);
            settings.setCustomUiHiddenLandscape(lh);
        }

        // personagens salvos
        settings.clearSavedCharacters();
        XmlReader.Element chars = root.getChildByName("savedCharacters");
        if (chars != null) {
            for (XmlReader.Element ch : chars.getChildrenByName("character")) {
                // Missing attributes become an empty string or 0, but an integer attribute that is
                // not a number throws and sends the whole load into a reset.
                settings.addSavedCharacter(new SavedCharacter(
                        ch.getAttribute("version", ""),
                        ch.getAttribute("name", ""),
                        ch.getAttribute("password", ""),
                        ch.getIntAttribute("worldNr", 0),
                        ch.getIntAttribute("levelNr", 0),
                        ch.getAttribute("lastLogin", ""),
                        ch.getAttribute("vocation", ""),
                        ch.getAttribute("gender", ""),
                        ch.getAttribute("savePassword", ""),
                        ch.getIntAttribute("lookType", 0),
                        ch.getIntAttribute("subOutfit", 0),
                        ch.getIntAttribute("hair", 0),
                        ch.getIntAttribute("skin", 0),
                        ch.getIntAttribute("body", 0),
                        ch.getIntAttribute("misc", 0),
                        ch.getIntAttribute("hairColor", 0),
                        ch.getIntAttribute("skinColor", 0),
                        ch.getIntAttribute("bodyColorOne", 0),
                        ch.getIntAttribute("bodyColorTwo", 0),
                        ch.getIntAttribute("miscColor", 0)
                ));
            }
        }

        Gdx.app.log("ConfigManager", "Settings carregadas com sucesso.");

    } catch (Exception e) {
        Gdx.app.error("ConfigManager", "Arquivo de config corrompido ou antigo detectado. Resetando para o padrão...", e);
        // Fields applied before the failure keep their loaded values, and resetSettings saves this
        // partly loaded state.
        resetSettings(settings);
    }
}



/**
 * Guarda no cache o último erro recebido (id nunca negativo).
 */
public static void saveLastError(int errorId, String errorText) {
    Preferences cache = cache();
    cache.putInteger("last_error_id", Math.max(0, errorId));
    if (errorText != null) cache.putString("last_error_text", errorText);
    cache.flush();
}

public static void saveLastNews(GameSettings settings, int newsId, String newsText) {
    // Opens the same Preferences name that cache() uses, so getLastNewsId and getLastNewsText read
    // what is written here; a null text is stored as an empty string.
    Preferences cache = Gdx.app.getPreferences("JTME_SETTINGS_CACHE");
    cache.putInteger("last_news_id", newsId);
    cache.putString("last_news_text", newsText == null ? "" : newsText);
    cache.flush();
}
/**
 * Preferences usadas como cache das settings.
 */
private static Preferences cache() {
    return Gdx.app.getPreferences("JTME_SETTINGS_CACHE");
}

/**
 * Returns null when the key was never written.
 */
private static String readSettingsXml() {
    Preferences cache = cache();
    String xml = cache.getString("settings_xml", null);
    if (xml == null) return null;
    return xml;
}

/**
 * Lê o settings.xml legado do disco.
 */
private static String readLegacySettings() {
    try {
        // The path is relative to the platform's local storage. A read failure is logged and
        // treated like a missing file.
        FileHandle f = Gdx.files.local("JTME/settings.xml");
        if (!f.exists()) return null;
        return f.readString("UTF-8");
    } catch (Exception e) {
        Gdx.app.error("ConfigManager", "Falha ao ler arquivo legado.", e);
        return null;
    }
}

/**
 * Any index outside the list, including the -1 from indexOfCharacter, appends the entry; otherwise
 * it overwrites that slot in the list that getSavedCharacters returns.
 */
private static void putCharacter(GameSettings settings, int index, SavedCharacter layerSettings) {
    List<SavedCharacter> layers = settings.getSavedCharacters();
    if (index < 0 || index >= layers.size()) {
        layers.add(layerSettings);
    } else {
        layers.set(index, layerSettings);
    }
}

/**
 * After the key is removed, the values now in memory are written back, so the next load reads
 * them.
 */
private static void resetSettings(GameSettings settings) {
    // remove a chave do cache pra evitar relendo lixo
    Preferences cache = cache();
    cache.remove("settings_xml");
    cache.flush();

    // regrava as settings atuais
    saveSettings(settings);
    Gdx.app.log("ConfigManager", "Configuração resetada com sucesso.");
}

public static void saveSettings(GameSettings settings) {
    // The file handle argument is null; writeSettings sends its output only to the cache.
    writeSettings(null, settings);
}

/**
 * Ids of 0 or below are never unread, id 2 always is, and any other id counts as unread only when
 * it is above the stored one: with 7 stored, 8 is unread and 7 is not.
 */
public static boolean isNewsUnread(int newsId) {
    if (newsId <= 0) return false;

    // id 2 é sempre considerado não lido
    if (newsId == 2) return true;

    int last = getLastNewsId();
    return newsId > last;
}

/**
 * Acts only on an entry whose savePassword is "always" in any letter case; it builds a copy with
 * "suspended" and every other field kept, then saves the whole settings.
 */
public static void suspendCharacter(GameSettings settings, String characterName, int worldNr) {
    int found = indexOfCharacter(settings, characterName, worldNr);
    if (found < 0) return;

    SavedCharacter layerSettings = settings.getSavedCharacters().get(found);
    if (!"always".equalsIgnoreCase(layerSettings.savePassword)) return;

    putCharacter(settings, found, new SavedCharacter(
            layerSettings.version,
            layerSettings.name,
            layerSettings.password,
            layerSettings.worldNr,
            layerSettings.levelNr,
            layerSettings.lastLogin,
            layerSettings.vocation,
            layerSettings.gender,
            "suspended",
            layerSettings.lookType, layerSettings.subOutfit, layerSettings.hair, layerSettings.skin, layerSettings.body, layerSettings.misc,
            layerSettings.hairColor, layerSettings.skinColor, layerSettings.bodyColorOne, layerSettings.bodyColorTwo, layerSettings.miscColor
    ));
    saveSettings(settings);
}

/**
 * Guarda a senha já mascarada do personagem ("always"), ou a esquece quando ela é null ("never").
 */
public static void keepPassword(GameSettings settings, String characterName, int worldNr, String maskedPassword) {
    // Does nothing if the character is not found. A non-null password is stored as given with
    // "always"; null stores an empty password with "never".
    int found = indexOfCharacter(settings, characterName, worldNr);
    if (found < 0) return;

    SavedCharacter layerSettings = settings.getSavedCharacters().get(found);
    putCharacter(settings, found, new SavedCharacter(
            layerSettings.version,
            layerSettings.name,
            maskedPassword == null ? "" : maskedPassword,
            layerSettings.worldNr,
            layerSettings.levelNr,
            layerSettings.lastLogin,
            layerSettings.vocation,
            layerSettings.gender,
            maskedPassword == null ? "never" : "always",
            layerSettings.lookType, layerSettings.subOutfit, layerSettings.hair, layerSettings.skin, layerSettings.body, layerSettings.misc,
            layerSettings.hairColor, layerSettings.skinColor, layerSettings.bodyColorOne, layerSettings.bodyColorTwo, layerSettings.miscColor
    ));
    saveSettings(settings);
}

/**
 * The eleven values replace the appearance fields in constructor order, lookType through
 * miscColor, while the identity and login fields stay as they were.
 */
public static void updateCharacterStats(GameSettings settings, String characterName, int worldNr, int lt, int so, int ha, int sk, int bo, int mi, int hc, int shc, int bobc, int botc, int mic) {
    int found = indexOfCharacter(settings, characterName, worldNr);
    if (found < 0) return;
    SavedCharacter layerSettings = settings.getSavedCharacters().get(found);
    
    putCharacter(settings, found, new SavedCharacter(
        layerSettings.version, layerSettings.name, layerSettings.password,
        layerSettings.worldNr, layerSettings.levelNr, layerSettings.lastLogin,
        layerSettings.vocation, layerSettings.gender, layerSettings.savePassword,
        lt, so, ha, sk, bo, mi, hc, shc, bobc, botc, mic
    ));
    saveSettings(settings);
}

/**
 * Unlike the other helpers this one inserts as well: when the character is not found, found is -1
 * and putCharacter appends a new entry.
 */
public static void updateCharacterInfo(GameSettings settings, String characterName, int worldNr, String vocation, String gender, String lastLogin) {
    int found = indexOfCharacter(settings, characterName, worldNr);

    SavedCharacter layerSettings = found >= 0 ? settings.getSavedCharacters().get(found) : null;

    // A new entry gets version "1.6", an empty password, savePassword "false", level 0 and every
    // appearance value 0.
    String version = layerSettings != null && layerSettings.version != null && !layerSettings.version.isEmpty() ? layerSettings.version : "1.6";
    String password = layerSettings == null || layerSettings.password == null ? "" : layerSettings.password;
    String savePassword = layerSettings == null || layerSettings.savePassword == null ? "false" : layerSettings.savePassword;
    int levelNr = layerSettings == null ? 0 : layerSettings.levelNr;

    String currentVocation = layerSettings == null || layerSettings.vocation == null ? "" : layerSettings.vocation;
    String currentGender = layerSettings == null || layerSettings.gender == null ? "" : layerSettings.gender;
    String currentLastLogin = layerSettings == null || layerSettings.lastLogin == null ? "" : layerSettings.lastLogin;

    int lt = layerSettings == null ? 0 : layerSettings.lookType;
    int so = layerSettings == null ? 0 : layerSettings.subOutfit;
    int ha = layerSettings == null ? 0 : layerSettings.hair;
    int sk = layerSettings == null ? 0 : layerSettings.skin;
    int bo = layerSettings == null ? 0 : layerSettings.body;
    int mi = layerSettings == null ? 0 : layerSettings.misc;
    int hc = layerSettings == null ? 0 : layerSettings.hairColor;
    int shc = layerSettings == null ? 0 : layerSettings.skinColor;
    int bobc = layerSettings == null ? 0 : layerSettings.bodyColorOne;
    int botc = layerSettings == null ? 0 : layerSettings.bodyColorTwo;
    int mic = layerSettings == null ? 0 : layerSettings.miscColor;

    // A null argument keeps the stored value, while an empty string replaces it.
    String newVocation = vocation != null ? vocation : currentVocation;
    String newGender = gender != null ? gender : currentGender;
    String newLastLogin;
    // The first non-empty source wins: the given value, then the stored one, then the current
    // local time in "yyyy-MM-dd HH:mm" form.
    if (lastLogin != null && !lastLogin.isEmpty()) {
        newLastLogin = lastLogin;
    } else if (!currentLastLogin.isEmpty()) {
        newLastLogin = currentLastLogin;
    } else {
        newLastLogin = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
    }

    // The name comes from the argument, so an existing entry takes the letter case the caller
    // passed.
    SavedCharacter newLayer = new SavedCharacter(version, characterName, password, worldNr, levelNr, newLastLogin, newVocation, newGender, savePassword, lt, so, ha, sk, bo, mi, hc, shc, bobc, botc, mic);

    putCharacter(settings, found, newLayer);
    saveSettings(settings);
}



/**
 * Grava o XML das settings no cache.
 */
private static void storeSettingsXml(String xml) {
    // Failures are logged and swallowed, so callers cannot tell that a write did not happen.
    try {
        Preferences cache = cache();
        cache.putString("settings_xml", xml);
        cache.flush();
    } catch (Exception e) {
        Gdx.app.error("ConfigManager", "Erro ao escrever no cache", e);
    }
}

/**
 * Instances are immutable; every change in this class builds a new one and puts it into the list.
 */
public static class SavedCharacter {
    public final String version;
    public final String name;
    public final String password;
    public final int worldNr;
    public final int levelNr;
    public final String lastLogin;
    public final String vocation;
    public final String gender;
    /**
     * The code in this class sets "always", "never", "suspended" or "false" here; suspendCharacter
     * compares against "always".
     */
    public final String savePassword;
    
    public final int lookType;
    public final int subOutfit;
    public final int hair;
    public final int skin;
    public final int body;
    public final int misc;
    public final int hairColor;
    public final int skinColor;
    public final int bodyColorOne;
    public final int bodyColorTwo;
    public final int miscColor;

    /**
     * Sets all eleven appearance values to 0.
     */
    public SavedCharacter(String version, String name, String password, int worldNr, int levelNr, String lastLogin, String vocation, String gender, String savePassword) {
        this(version, name, password, worldNr, levelNr, lastLogin, vocation, gender, savePassword, 0,0,0,0,0,0,0,0,0,0,0);
    }

    public SavedCharacter(String version, String name, String password, int worldNr, int levelNr, String lastLogin, String vocation, String gender, String savePassword,
                          int lookType, int subOutfit, int hair, int skin, int body, int misc,
                          int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor) {
        this.version = version;
        this.name = name;
        this.password = password;
        this.worldNr = worldNr;
        this.levelNr = levelNr;
        this.lastLogin = lastLogin;
        this.vocation = vocation;
        this.gender = gender;
        this.savePassword = savePassword;
        
        this.lookType = lookType;
        this.subOutfit = subOutfit;
        this.hair = hair;
        this.skin = skin;
        this.body = body;
        this.misc = misc;
        this.hairColor = hairColor;
        this.skinColor = skinColor;
        this.bodyColorOne = bodyColorOne;
        this.bodyColorTwo = bodyColorTwo;
        this.miscColor = miscColor;
    }
}
}
