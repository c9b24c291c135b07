/*
 * Builds the options, key-binding and delete-confirmation dialogs with the Dialogs builder, and
 * saves every changed setting through ConfigManager. buildOptionsMenu lays out category headers,
 * toggles and selectors, each bound to a listener object. The public setX methods forward to
 * private apply methods, which update the settings, push audio or graphics changes, and save. Key
 * rebinding relies on two static fields, pendingAction and keyListener, which hold the action
 * awaiting a key and the capture listener installed on the stage. The controls menu is rebuilt
 * after every rebind step so its labels follow that state, and only one rebind can be pending at a
 * time.
 */
package R;

import com.badlogic.gdx.math.MathUtils;

import app.cache.GameApp;

import app.keybind.KeyAction;

import hud.GameScreen;

import app.ui.Dialogs;

import app.assets.Assets;

import app.cache.ConfigManager;

import audio.AudioManager;

import com.badlogic.gdx.scenes.scene2d.Stage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Application;

import app.keybind.KeyBindings;

public class OptionsMenu {


    /**
     * The action whose entry shows the press-key prompt. buildControlsMenu compares each action
     * against it, and removeKeyListener resets it to null.
     */
    private static KeyAction pendingAction = null;
/**
 * The capture listener added by startRebind. It is kept so that removeKeyListener can detach the
 * same instance later.
 */
private static com.badlogic.gdx.scenes.scene2d.InputListener keyListener = null;

/**
 * Used as the dialog's cancel handler, so a dismissed controls menu leaves no capture listener
 * behind.
 */
private static void dismissRebind(com.badlogic.gdx.scenes.scene2d.Stage stage) {
    removeKeyListener(stage);
}

/**
 * The listener is removed before parentAction runs, so the menu that opens next never receives
 * keys meant for a rebind.
 */
private static void dismissRebindAndRun(com.badlogic.gdx.scenes.scene2d.Stage stage, Runnable parentAction) {
    removeKeyListener(stage);
    parentAction.run();
}

/**
 * isPending is fixed when the menu is built. Tapping the entry already awaiting a key cancels the
 * rebind and redraws the menu. Tapping any other entry moves the rebind to that action, because
 * startRebind first drops the old listener.
 */
private static void onRebindChoice(boolean alreadyPending, com.badlogic.gdx.scenes.scene2d.Stage stage, GameApp app, Runnable parentAction, KeyAction action) {
    if (alreadyPending) {
        removeKeyListener(stage);
        buildControlsMenu(app, stage, parentAction);
    } else {
        startRebind(app, stage, action, parentAction);
    }
}

/**
 * Any pending rebind is cancelled before the bindings are reset, so the rebuilt menu shows the
 * default key names with no prompt.
 */
private static void resetKeyBindings(com.badlogic.gdx.scenes.scene2d.Stage stage, GameApp app, Runnable parentAction) {
    removeKeyListener(stage);
    KeyBindings.resetBindings();
    buildControlsMenu(app, stage, parentAction);
}

private static void showControls(GameApp app, com.badlogic.gdx.scenes.scene2d.Stage stage) {
    openControlsScreen(app, stage);
}

/**
 * postRunnable runs showControls on the render thread at the start of a later frame, after
 * closeAll and the current click handler have finished.
 */
private static void openControlsMenu(GameApp app, com.badlogic.gdx.scenes.scene2d.Stage stage) {
    Dialogs.closeAll();
    Gdx.app.postRunnable(() -> showControls(app, stage));
}

private static void applyShowFps(GameApp app, Boolean val) {
    app.settings.setShowFps(val);
    ConfigManager.saveSettings(app.settings);
}

private static void applyBarDistance(GameApp app, Integer idx) {
    // The bar distance is 0.5 plus 0.1 per step, so index 0 gives 0.5 and index 5 gives 1.0.
    float level = 0.5f + (idx * 0.1f);
    app.settings.setBarOffset(level);
    ConfigManager.saveSettings(app.settings);
}

private static void applyEnableLights(GameApp app, Boolean val) {
    app.settings.setEnableLights(val);
    ConfigManager.saveSettings(app.settings);
}

private static void applyPerformanceMode(GameApp app, Boolean val) {
    app.settings.setPerformanceMode(val);
    ConfigManager.saveSettings(app.settings);
}

/**
 * idx runs over the 21 selector steps, so the volume grows by 0.05 per step, e.g. index 7 gives
 * 0.35. AudioManager is updated as well as the stored setting, so the new volume is heard at once.
 */
private static void applySfxVolume(GameApp app, Integer idx) {
    float sfx = idx * 0.05f;
    app.settings.setSfxVolume(sfx);
    AudioManager.setSfxVolume(sfx);
    ConfigManager.saveSettings(app.settings);
}

/**
 * Same mapping as the effects volume: index 20 gives 1.0 and index 0 gives silence.
 */
private static void applyMusicVolume(GameApp app, Integer idx) {
    float mus = idx * 0.05f;
    app.settings.setMusicVolume(mus);
    AudioManager.setMusicVolume(mus);
    ConfigManager.saveSettings(app.settings);
}

private static void applyClickToWalk(GameApp app, Boolean val) {
    app.settings.setClickToWalk(val);
    ConfigManager.saveSettings(app.settings);
}

private static void applyFpsLimit(GameApp app, Integer val) {
    app.settings.setFrameRateMode(val);
    // applyGraphics() runs before the save, so the setting takes effect even if saving fails later.
    app.settings.applyGraphics();
    ConfigManager.saveSettings(app.settings);
}

private static void applyAnalogIndicator(GameApp app, Boolean val) {
    app.settings.setAnalogIndicator(val);
    ConfigManager.saveSettings(app.settings);
}

private static void showOptionsMenu(GameApp app, com.badlogic.gdx.scenes.scene2d.Stage stage) {
    buildOptionsMenu(app, stage);
}

/**
 * applyResolution already rebuilds the options menu at its end, and the posted runnable builds it
 * once more on a later frame.
 */
private static void applyResolutionAndReopen(GameApp app, com.badlogic.gdx.scenes.scene2d.Stage stage, Integer index) {
    applyResolution(app, stage, index);
    Gdx.app.postRunnable(() -> showOptionsMenu(app, stage));
}

private static void applyCircularBars(GameApp app, Boolean val) {
    app.settings.setCircularBars(val);
    ConfigManager.saveSettings(app.settings);
}

private static void applyQuestIndicator(GameApp app, Boolean val) {
    app.settings.setQuestIndicator(val);
    ConfigManager.saveSettings(app.settings);
}

private static void applyCreatureLevels(GameApp app, Boolean val) {
    app.settings.setCreatureLevels(val);
    ConfigManager.saveSettings(app.settings);
}

/**
 * The back action passed here reopens the options menu, so leaving the controls screen returns to
 * options.
 */
public static void openControlsScreen(GameApp app, com.badlogic.gdx.scenes.scene2d.Stage stage) {
    buildControlsMenu(app, stage, () -> reopenOptionsMenu(app, stage));
}

/**
 * Rebuilt after every rebind step. The fields themselves are read only for labels and the pending
 * entry.
 */
public static void buildControlsMenu(GameApp app, com.badlogic.gdx.scenes.scene2d.Stage stage, Runnable parentAction) {
    String lang = app.getSettings().getLanguage();
    String title = Assets.translate(lang, "id_controls_keybinds");
    if (title == null)
        title = "Controls";

    // Cancel only drops the key listener, while Back also runs parentAction to return to the
    // calling menu.
    Dialogs.Builder b = Dialogs.builder(app.getSettings())
            .title(title)
            .setDismissable(true)
            .onCancel(() -> dismissRebind(stage))
            .onBack(() -> dismissRebindAndRun(stage, parentAction));

    // Entries take ids starting at 100 in enum order, and the reset button takes the next id. With
    // 8 actions, for example, the entries use 100 to 107 and reset uses 108.
    int itemId = 100;
    for (KeyAction action : KeyAction.values()) {
        // The translation key is id_action_ followed by the lowercased constant name. If no
        // translation exists, the enum's own label is used.
        String label = Assets.translate(lang, "id_action_" + action.name().toLowerCase());
        if (label == null)
            label = action.getLabel();

        final boolean isPending = (action == pendingAction);
        String displayKey;
        if (isPending) {
            displayKey = Assets.translate(lang, "id_press_key");
            if (displayKey == null)
                displayKey = "Press Key...";
            displayKey = "[ " + displayKey + " ]";
        } else {
            displayKey = "[" + KeyBindings.getKeyName(action) + "]";
        }

        // Type 1 marks the single entry that is waiting for a key; every other entry is passed
        // type 0.
        final int type = isPending ? 1 : 0;
        b.addOption(itemId++, type, label, null, displayKey, () -> {
            onRebindChoice(isPending, stage, app, parentAction, action);
        });
    }

    String resetLabel = Assets.translate(lang, "id_reset_defaults");
    b.addButton(itemId++, resetLabel != null ? resetLabel : "Reset Defaults", () -> {
        resetKeyBindings(stage, app, parentAction);
    });

    Dialogs.show(stage, b.build());
}

    /**
     * The dialog cannot be dismissed, so the user must choose an answer. Only Yes runs onConfirm,
     * since No is given null.
     */
    public static void buildDeleteDialog(GameApp app, Stage stage, Runnable onConfirm) {
    String lang = app.getSettings().getLanguage();
    String title = Assets.translate(lang, "id_really_delete_header");
    String msg = Assets.translate(lang, "id_really_delete_character_entry_text");
    String yes = Assets.translate(lang, "id_yes");
    String no = Assets.translate(lang, "id_no");

    Dialogs.show(stage, Dialogs.builder(app.getSettings())
            .title(title != null ? title : "Delete Character")
            .setMessage(msg != null ? msg : "Are you sure?")
            .setDismissable(false)
            .confirm(yes != null ? yes : "Yes", no != null ? no : "No", onConfirm, null)
            .build());
}

/**
 * Item ids are grouped by category in tens: 10s for controls, 20s for video, 30s for interface and
 * 40s for audio. helpText is chained on the builder just before each item is added.
 */
public static void buildOptionsMenu(GameApp app, Stage stage) {
    String lang = app.getSettings().getLanguage();
    String title = Assets.translate(lang, "id_options");
    if (title == null)
        title = "Options";
        String helpText = Assets.translate(lang, "id_help_options_default");
    Dialogs.Builder b = Dialogs.builder(app.getSettings())
            .title(title)
            .setDismissable(true)
            .setHelp(helpText);

    // CONTROLES (Ocultar se for Mobile)
    if (!Assets.isMobilePlatform()) {
        // The controls category is added only off mobile platforms, so ids 10 and 11 are absent
        // there.
        String catControls = Assets.translate(lang, "id_cat_controls");
        if (catControls == null)
            catControls = "CONTROLES";

        b.addHeader(10, 1, " " + catControls.toUpperCase(), null);
        String keybindsLabel = Assets.translate(lang, "id_controls_keybinds");
        b.helpText(Assets.translate(lang, "id_help_controls")).addHeader(11, 0, keybindsLabel, () -> {
            openControlsMenu(app, stage);
        });
    }

    // --- CATEGORIA: VÍDEO ---
    String catVideo = Assets.translate(lang, "id_cat_video");
    if (catVideo == null)
        catVideo = "V\u00cdDEO E GR\u00c1FICOS";
    b.addHeader(20, 1, " " + catVideo.toUpperCase(), null);

    String showFps = Assets.translate(lang, "id_show_fps");
    if (showFps == null)
        showFps = "Show FPS";
    b.helpText(Assets.translate(lang, "id_help_fps")).addToggle(21, showFps, app.settings.getShowFps(),
            new ShowFpsListener(app));

    // Limite de FPS
    String[] fpsOpts = new String[] { "V-Sync", "30 FPS", "60 FPS", "120 FPS", "Ilimitado" };
    String fpsLabel = Assets.translate(lang, "id_fps_limit");
    if (fpsLabel == null)
        fpsLabel = "Limite de FPS";
        String fpsHelp = Assets.translate(lang, "id_help_fps_limit");
        if (fpsHelp == null) fpsHelp = "Controla o limite de quadros. Valores menores economizam bateria.";
    b.helpText(fpsHelp).addSelector(22, fpsLabel, fpsOpts, app.settings.getFrameRateMode(),
            new FpsLimitListener(app));

// Ativar Luzes
String lightsLabel = Assets.translate(lang, "id_enable_lights");
if (lightsLabel == null) lightsLabel = "Enable Lights";
String lightsHelp = Assets.translate(lang, "id_help_enable_lights");
if (lightsHelp == null) lightsHelp = "Ativa ou desativa a ilumina\u00e7\u00e3o din\u00e2mica. Desligue para mais desempenho.";
b.helpText(lightsHelp).addToggle(23, lightsLabel, app.settings.getEnableLights(), new LightsListener(app));

    // Distância de Visão
    String viewDist = Assets.translate(lang, "id_view_distance");
    // The stored zoom mode is used directly as the index into these three options.
    String[] vOpts = {
            Assets.translate(lang, "id_view_near"),
            Assets.translate(lang, "id_view_far"),
            Assets.translate(lang, "id_view_very_far")
    };
    b.helpText(Assets.translate(lang, "id_help_view_distance")).addSelector(24, viewDist, vOpts,
            app.getSettings().getZoomMode(), new ViewDistanceListener(app, stage));

// Modo Performance
String perfLabel = Assets.translate(lang, "id_performance_mode");
if (perfLabel == null) perfLabel = "Performance Mode";
String perfHelp = Assets.translate(lang, "id_help_performance_mode");
if (perfHelp == null) perfHelp = "Congela as anima\u00e7\u00f5es dos tiles do mapa para melhorar o desempenho.";
b.helpText(perfHelp).addToggle(25, perfLabel, app.settings.getPerformanceMode(), new PerformanceModeListener(app));

    // --- CATEGORIA: INTERFACE E HUD ---
    String catInterface = Assets.translate(lang, "id_cat_interface");
    if (catInterface == null)
        catInterface = "INTERFACE E HUD";
    b.addHeader(30, 1, " " + catInterface.toUpperCase(), null);

    String ctwLabel = Assets.translate(lang, "id_click_to_walk");
    if (ctwLabel == null)
        ctwLabel = "Click to Walk";
    b.helpText(Assets.translate(lang, "id_help_click_to_walk") != null ? Assets.translate(lang, "id_help_click_to_walk") : "Enables or disables moving by tapping on the screen.").addToggle(31, ctwLabel,
            app.settings.getClickToWalk(), new ClickToWalkListener(app));

    String indicatorLabel = Assets.translate(lang, "id_analog_indicator");
    if (indicatorLabel == null)
        indicatorLabel = "Movement Indicator";
b.helpText(Assets.translate(lang, "id_help_analog_indicator") != null ? Assets.translate(lang, "id_help_analog_indicator") : "Exibe um indicador visual abaixo do personagem ao se movimentar.").addToggle(32, indicatorLabel,
            app.settings.getAnalogIndicator(), new AnalogIndicatorListener(app));

    String barsLabel = Assets.translate(lang, "id_circular_bars");
    b.helpText(Assets.translate(lang, "id_help_circular_bars")).addToggle(33, barsLabel, app.settings.getCircularBars(), new CircularBarsListener(app));

    // BAR OFFSET (Distância das barras em 0-100%)
    String[] offOpts = new String[21];
    for (int i = 0; i <= 20; i++)
        offOpts[i] = (i * 5) + "%";

    String offLabel = Assets.translate(lang, "id_bar_distance");
    if (offLabel == null)
        offLabel = "Bar Distance";

    // This inverts applyBarDistance. An offset of 0.8, for example, gives (0.8 - 0.5) / 0.1 = 3.
    // The clamp keeps out-of-range stored values inside 0 to 20.
    int currentOffIdx = MathUtils.clamp(Math.round((app.settings.getBarOffset() - 0.5f) / 0.1f), 0,
            20);
    b.helpText(Assets.translate(lang, "id_help_bar_distance") != null ? Assets.translate(lang, "id_help_bar_distance") : "Ajusta a dist\u00e2ncia das barras de HP e MP em rela\u00e7\u00e3o ao personagem.").addSelector(34, offLabel, offOpts, currentOffIdx, new BarDistanceListener(app));

    String questLabel = Assets.translate(lang, "id_quest_indicator");
b.helpText(Assets.translate(lang, "id_help_quest_indicator")).addToggle(35, questLabel, app.settings.getQuestIndicator(), new QuestIndicatorListener(app));

String creatureLabel = Assets.translate(lang, "id_show_creature_levels");
    b.helpText(Assets.translate(lang, "id_help_creature_levels")).addToggle(36, creatureLabel, app.settings.getCreatureLevels(), new CreatureLevelsListener(app));

    // --- CATEGORIA: ÁUDIO ---
    String catAudio = Assets.translate(lang, "id_cat_audio");
    if (catAudio == null)
        catAudio = "\u00c1UDIO";
    b.addHeader(40, 1, " " + catAudio.toUpperCase(), null);

    // Efeitos Sonoros (Volume 0-20 internamente, exibindo em %)
    String sfxLabel = Assets.translate(lang, "id_sound_effect_volume");
    // A stored volume of 0.35 becomes index 7, which displays as 35%.
    int sfxIdx = Math.round(app.settings.getSfxVolume() * 20f);
    b.helpText(Assets.translate(lang, "id_help_sfx_volume")).addSelector(41, sfxLabel, offOpts, sfxIdx,
            new SfxVolumeListener(app));

    // Música Ambiente
    String musLabel = Assets.translate(lang, "id_ambient_volume");
    int musIdx = Math.round(app.settings.getMusicVolume() * 20f);
    b.helpText(Assets.translate(lang, "id_help_music_volume")).addSelector(42, musLabel, offOpts, musIdx,
            new MusicVolumeListener(app));

    Dialogs.show(stage, b.build());
}

/**
 * removeKeyListener clears pendingAction, so the new action must be assigned after it. The menu
 * must be rebuilt after that assignment so the chosen entry shows the prompt.
 */
private static void startRebind(GameApp app, Stage stage, KeyAction action, Runnable parentAction) {
    removeKeyListener(stage);
    pendingAction = action;

    // Atualiza a label para mostrar aguardando
    buildControlsMenu(app, stage, parentAction);

    // As a capture listener, it sees key events before the stage's actors. event.stop keeps the
    // key from reaching other listeners.
    stage.addCaptureListener(keyListener = new com.badlogic.gdx.scenes.scene2d.InputListener() {
        @Override
        public boolean keyDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, int keycode) {
            event.stop();
            // ESCAPE cancels without changing the binding, so Escape itself can never be bound
            // through this menu.
            if (keycode == com.badlogic.gdx.Input.Keys.ESCAPE) {
                clearRebind(stage);
                buildControlsMenu(app, stage, parentAction);
                return true;
            }

            // Any other keycode is stored for the action and the settings are saved. The listener
            // then removes itself, and the menu is redrawn with the new key name.
            KeyBindings.setKeyCode(action, keycode);
            ConfigManager.saveSettings(app.getSettings());
            clearRebind(stage);
            buildControlsMenu(app, stage, parentAction);
            return true;
        }
    });
}

/**
 * Each public setter forwards to its private apply method, which stores the value and saves the
 * settings.
 */
public static void setCreatureLevels(GameApp app, Boolean val) {
    applyCreatureLevels(app, val);
}

public static void setMusicVolume(GameApp app, Integer idx) {
    applyMusicVolume(app, idx);
}

public static void setPerformanceMode(GameApp app, Boolean val) {
    applyPerformanceMode(app, val);
}

public static void setResolution(GameApp app, Stage stage, Integer index) {
    applyResolutionAndReopen(app, stage, index);
}

public static void setQuestIndicator(GameApp app, Boolean val) {
    applyQuestIndicator(app, val);
}

public static void setCircularBars(GameApp app, Boolean val) {
    applyCircularBars(app, val);
}

public static void setFpsLimit(GameApp app, Integer val) {
    applyFpsLimit(app, val);
}

public static void setAnalogIndicator(GameApp app, Boolean val) {
    applyAnalogIndicator(app, val);
}

public static void setBarDistance(GameApp app, Integer idx) {
    applyBarDistance(app, idx);
}

public static void setSfxVolume(GameApp app, Integer idx) {
    applySfxVolume(app, idx);
}

public static void setClickToWalk(GameApp app, Boolean val) {
    applyClickToWalk(app, val);
}

public static void setShowFps(GameApp app, Boolean val) {
    applyShowFps(app, val);
}

public static void setEnableLights(GameApp app, Boolean val) {
    applyEnableLights(app, val);
}

/**
 * Package-visible entry point that cancels a pending rebind from outside this class.
 */
static void clearRebind(Stage stage) {
    removeKeyListener(stage);
}

    /**
     * The zoom mode is stored on every platform, but the window is resized only on desktop.
     */
    private static void applyResolution(GameApp app, Stage stage, int index) {
    app.getSettings().setZoomMode(index);
    
    if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
        int sw = Gdx.graphics.getDisplayMode().width;
        int sh = Gdx.graphics.getDisplayMode().height;
        
        int width, height;
        // On a 1920x1080 display, index 0 gives 1056x594 before the minimum below is applied, and
        // index 1 gives 1440x810.
        if (index == 0) { // Pequena (55%)
            width = (int)(sw * 0.55f);
            height = (int)(sh * 0.55f);
        } else if (index == 1) { // Média (75%)
            width = (int)(sw * 0.75f);
            height = (int)(sh * 0.75f);
        } else { // Grande
            // Nunca maior que a tela: 95% da largura e 90% da altura.
            width = (int)(sw * 0.95f);
            height = (int)(sh * 0.90f);
        }
        
        // Garante um mínimo de segurança
        width = Math.max(width, 800);
        height = Math.max(height, 600);

        Gdx.graphics.setWindowedMode(width, height);
        app.getSettings().setWindowWidth(width);
        app.getSettings().setWindowHeight(height);
    }
    
    // The tile grid is recalculated and saved on every platform, after any new window size has
    // been stored.
    app.getSettings().updateTileGrid();
    ConfigManager.saveSettings(app.getSettings());

    // Only a GameScreen is resized, using the size Gdx.graphics reports after the window change.
    if (app.getScreen() instanceof GameScreen) {
        ((GameScreen) app.getScreen()).resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }
    
    buildOptionsMenu(app, stage);
}

    /**
     * pendingAction is cleared even when stage is null, but the listener is detached and forgotten
     * only when a stage is given.
     */
    private static void removeKeyListener(Stage stage) {
    pendingAction = null;
    if (keyListener != null && stage != null) {
        stage.removeCaptureListener(keyListener);
        keyListener = null;
    }
}

/**
 * Returns true only for a scene2d InputEvent of type touchDown. Other event types and a null event
 * give false.
 */
public static boolean isTouchDown(com.badlogic.gdx.scenes.scene2d.Event event) {
    return event instanceof com.badlogic.gdx.scenes.scene2d.InputEvent
            && ((com.badlogic.gdx.scenes.scene2d.InputEvent) event)
                    .getType() == com.badlogic.gdx.scenes.scene2d.InputEvent.Type.touchDown;
}

/**
 * Passed as the parent action of the controls screen, so going back rebuilds the options menu from
 * the current settings.
 */
private static void reopenOptionsMenu(GameApp app, Stage stage) {
    OptionsMenu.buildOptionsMenu(app, stage);
}

}
