/*
 * Shows a modal outfit editor over a scene2d Stage: a dimmed full-screen group holds a panel with
 * a title bar, a live preview, a category list, and one grid that is reused for style and color
 * choices. create reorders the incoming lists, builds an OutfitState and calls show. show builds
 * the layout, looks up the list ids that match the current outfit, and slides the panel in. Each
 * pick writes both the drawn value and its list id into the shared OutfitState, redraws the
 * preview, and moves the grid on to the next list. Save sends the chosen ids through the Context,
 * and closing goes through requestLeave and dismiss, which slide the panel out and detach it.
 */
package app.ui;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import app.assets.Assets;

import app.listener.Context;
import app.listener.StatusIconActor;

import app.cache.GameSettings;

import app.ui.Outfits.Outfit;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Application;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/**
 * Instances come only from create. Each one owns its overlay group, its panel, its dimmer and an
 * optional backdrop texture until detach drops them.
 */
public final class OutfitShop {

    /**
     * Working copy of the outfit being edited. It holds two parallel sets: the style and color
     * values drawn by previews, and the matching list ids that the save button sends. It also
     * keeps the widget references that click handlers need to switch views. gender and skinTone
     * are fixed for the whole session.
     */
    private static final class OutfitState {
        final GameSettings settings;
        final int gender;
        final int skinTone;

        int hairStyle;
        int headStyle;
        int bodyStyle;
        int extrasStyle;
        int hairColor;
        int headColor;
        int bodyColor;
        int extrasColor;
        int miscColor;

        // [hairStyleId, headStyleId, bodyStyleId, extrasStyleId]
        final List<int[]> styleLists;
        // [hairColorId, headColorId, bodyColorId, extrasColorId, miscColorId]
        final List<int[]> colorLists;

        /** Categoria atualmente selecionada (0=Hair,1=Head,2=Body,3=Misc). */
        int selectedCategory = 0;

        /** IDs das opcoes atualmente selecionadas (estilos e cores). */
        int hairId = 0;
        /**
         * The id fields stay 0 unless resolveSlots finds a match or the user picks an entry.
         */
        int headId = 0;
        int bodyId = 0;
        int extrasId = 0;
        int hairColorId = 0;
        int headColorId = 0;
        int bodyColorId = 0;
        int extrasColorId = 0;
        int miscColorId = 0;

        /**
         * Unscaled panel width written by buildLayout. fillGrid divides it into columns, and
         * layout never updates it, so the column count keeps the width the shop opened with.
         */
        float contentWidth = 0f;

        /**
         * Kept so showCategoryList can put the header back after openCategory has replaced it with
         * a category name.
         */
        String title;
        Label titleLabel;
        ImageButton arrowButton;
        Table categoryTable;
        Table itemPanel;
        Image previewImage;
        Table itemsTable; // tabela compartilhada por items e cores

        OutfitState(GameSettings settings, int gender, int skinTone,
                    int hairStyle, int headStyle, int bodyStyle, int extrasStyle,
                    int hairColor, int headColor, int bodyColor, int extrasColor, int miscColor,
                    List<int[]> styleLists, List<int[]> colorLists) {
            this.settings = settings;
            this.gender = gender;
            this.skinTone = skinTone;
            this.hairStyle = hairStyle;
            this.headStyle = headStyle;
            this.bodyStyle = bodyStyle;
            this.extrasStyle = extrasStyle;
            this.hairColor = hairColor;
            this.headColor = headColor;
            this.bodyColor = bodyColor;
            this.extrasColor = extrasColor;
            this.miscColor = miscColor;
            this.styleLists = styleLists;
            this.colorLists = colorLists;
        }

        /**
         * Builds a fresh Outfit from the current values. Previews and withPart/withColor work on
         * such copies, so showing a candidate never changes the state.
         */
        Outfit toOutfit() {
            return new Outfit(gender, skinTone,
                    hairStyle, headStyle, bodyStyle, extrasStyle,
                    hairColor, headColor, bodyColor, extrasColor, miscColor);
        }
    }

    /**
     * Points at the open instance. show sets it, and dismiss clears it only while it still points
     * at that same instance.
     */
    public static OutfitShop current;

    private Group group;
    private Table panel;
    private Actor dimmer;
    /**
     * Created only when Assets.mainMenuBackdrop is null. detach disposes it.
     */
    private Texture backdropTexture;

    private static final Texture newWhiteTexture() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();

        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }
    
    /**
     * Static and created lazily, so every instance shares the same 1x1 white texture for fallbacks
     * and the dimmer.
     */
    private static Texture blankTexture;

    /**
     * Shared 1x1 fully transparent texture, built on the first call to createTransparentDrawable.
     */
    private static Texture transparentTexture;

    /**
     * Builds the white texture once and returns the cached one on later calls. The Pixmap is
     * disposed as soon as the Texture has been uploaded from it.
     */
    private static Texture getBlankTexture() {
        if (blankTexture != null) return blankTexture;
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        blankTexture = new Texture(pixmap);
        pixmap.dispose();
        return blankTexture;
    }

    /**
     * One-shot guard set by requestLeave, so repeated close taps or ESC presses send the leave
     * request only once.
     */
    private boolean leaving = false;
    private final Context connection;
    private float stageWidth = 0f;
    private float stageHeight = 0f;
    /**
     * True on small Android devices and on portrait stages. It picks the larger scales and the
     * paddings used throughout the layout.
     */
    private boolean compact = false;

    /**
     * Read only when sizing the category arrow icon. dialogScale multiplies every item-height
     * based cell size.
     */
    private float scale = 1.0f;
    
    private float dialogScale = 1.0f;

    /**
     * Private, so create is the only way to get an instance.
     */
    private OutfitShop(Context context) {
    	this.connection = context;
    }

    // ================================================================= API
    // estatica

    public static OutfitShop create(Stage stage,
                                    GameSettings settings,
                                    String title,
                                    int gender, int skinTone,
                                    int hairStyle, int headStyle, int bodyStyle, int extrasStyle,
                                    int hairColor, int headColor, int bodyColor, int extrasColor, int miscColor,
                                    List<int[]> styleLists,
                                    List<int[]> colorLists,
                                    Context context) {
        
    	// With five or more color lists, the first two entries trade places before they are
    	// stored. Later slots index this reordered list, and shorter lists are kept as given.
    	if (colorLists != null && colorLists.size() >= 5) {
	        List<int[]> mapped = new ArrayList<int[]>(5);
	        mapped.add(colorLists.get(1));
	        mapped.add(colorLists.get(0));
	        mapped.add(colorLists.get(2));
	        mapped.add(colorLists.get(3));
	        mapped.add(colorLists.get(4));
	        colorLists = mapped;
    	}
    	
        // Same swap of the first two entries for the style lists, applied only when at least four
        // are present.
        if (styleLists != null && styleLists.size() >= 4) {
	        List<int[]> mapped = new ArrayList<int[]>(4);
	        mapped.add(styleLists.get(1));
	        mapped.add(styleLists.get(0));
	        mapped.add(styleLists.get(2));
	        mapped.add(styleLists.get(3));
	        styleLists = mapped;
    	}
    	
		OutfitState state = new OutfitState(settings, gender, skinTone,
                hairStyle, headStyle, bodyStyle, extrasStyle,
                hairColor, headColor, bodyColor, extrasColor, miscColor,
                styleLists, colorLists);
		
		// A null or empty title falls back to the fixed English label.
		final String resolvedTitle = (title != null && !title.isEmpty()) ? title : "Outfit Shop";
        OutfitShop shop = new OutfitShop(context);
        shop.show(stage, resolvedTitle, state);
        return shop;
    }

    /**
     * Runs the same slide-out as the other exits, but without sending any leave request through
     * the Context.
     */
    public void close() {
        dismiss();
    }

    // ================================================================= show

    private void show(Stage stage, String title, OutfitState state) {
        // On a fresh instance group is still null, so this returns at once. It does not close a
        // different instance that current may point to.
        dismiss();
        current = this;

        this.stageWidth = stage.getWidth();
        this.stageHeight = stage.getHeight();
        
        // Compact when running on Android without the large-screen flag, or on any platform when
        // the stage is taller than it is wide.
        if ((Gdx.app.getType() == Application.ApplicationType.Android) && !GameSettings.isLargeAndroid()) {
            this.compact = true;
        } else if (this.stageHeight > this.stageWidth) {
            this.compact = true;
        } else {
            this.compact = false;
        }
        
        // Compact mode doubles the arrow scale and sizes grid cells at 2.1 times the item height.
        if(compact) {
        	this.scale = 2f;
        	this.dialogScale = 2.1f;
        } else {
        	this.scale = 1f;
        	this.dialogScale = 1f;
        }
        
        // The group spans the whole stage and takes keyboard focus, so its keyDown listener
        // receives ESCAPE and BACK.
        group = new Group();
        group.setTouchable(Touchable.enabled);
        group.setSize(stageWidth, stageHeight);
        group.setPosition(0, 0);
        stage.addActor(group);
        group.toFront();
        stage.setKeyboardFocus(group);

        // The dimmer is added before the panel, so it draws behind the panel and catches touches
        // outside it.
        dimmer = createDimmer();
        group.addActor(dimmer);

        panel = buildLayout(title, state);
        panel.setTouchable(Touchable.enabled);
        group.addActor(panel);

        // Only the save button reads the resolved ids, so they just need to be in place before the
        // user can tap it.
        resolveSlots(state);

        // Transform is turned on so that setScale affects how children are drawn. UiHelper then
        // applies the same factor to the fonts.
        float uiScale = GameSettings.getUiScale();
        panel.setTransform(true);
        panel.setScale(uiScale);
        UiHelper.applyFontScale(panel, uiScale);

        // The panel slides horizontally from the right edge to the centre. Example: stage
        // 1280x720, panel 560x510, uiScale 1 gives startX 1280, startY 105 and endX 360.
        float targetWidth = panel.getWidth() * uiScale;
        float targetHeight = panel.getHeight() * uiScale;
        float startX = Math.round(stageWidth);
        float startY = Math.round((stageHeight - targetHeight) * 0.5f);
        float endX = Math.round((stageWidth - targetWidth) * 0.5f);
        panel.setPosition(startX, startY);
        panel.addAction(Actions.moveTo(endX, startY, 0.18f, Interpolation.smooth));

        // Per-frame watcher that re-runs layout whenever the stage size changes.
        group.addAction(new Action() {
            private float lastWidth = stage.getWidth();
            private float lastHeight = stage.getHeight();

            public boolean act(float delta) {
                // Returning true tells scene2d the action is finished, which removes it once the
                // overlay has been detached. Otherwise it returns false and stays attached.
                if (group == null) return true;
                float width = stage.getWidth();
                float height = stage.getHeight();
                if (lastWidth != width || lastHeight != height) {
                    lastWidth = width;
                    lastHeight = height;
                    layout(stage);
                }
                return false;
            }
        });

        // ESCAPE or BACK first leaves the item grid for the category list. Only from the category
        // list does it close the shop.
        group.addListener(new InputListener() {
            public boolean keyDown(InputEvent event, int keycode) {
                // ESCAPE ou BACK
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    if (state.itemPanel.isVisible()) {
                        showCategoryList(state);
                    } else {
                        requestLeave();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    // ================================================================= layout

    private void layout(Stage stage) {
        // Does nothing once detach has cleared the widgets.
        if (group == null || panel == null || dimmer == null) return;

        float w = stage.getWidth();
        float h = stage.getHeight();
        stageWidth = w;
        stageHeight = h;
        dimmer.setSize(w, h);
        float uiScale = GameSettings.getUiScale();
        float pw, ph;

        // Sizes are in unscaled units, so after setScale the panel covers 95% by 90% of the stage
        // in compact mode. Otherwise it is capped at 560x510. Example: stage 1000x800, uiScale
        // 1.25 gives min(560, 760)=560 and min(510, 608)=510.
        if (compact) {
            pw = w * 0.95f / uiScale;
            ph = h * 0.9f / uiScale;
        } else {
            pw = Math.min(560, w * 0.95f / uiScale);
            ph = Math.min(510, h * 0.95f / uiScale);
        }
        float pwRounded = Math.round(pw);
        float phRounded = Math.round(ph);
        panel.setSize(pwRounded, phRounded);
        // Clears any running move action, so a resize during the slide-in snaps the panel straight
        // to the centre.
        panel.clearActions();
        panel.setTransform(true);
        panel.setScale(uiScale);
        UiHelper.applyFontScale(panel, uiScale);
        // Centres the scaled footprint. Continuing the example: round((1000-700)/2)=150 and
        // round((800-637.5)/2)=81.
        float finalX = Math.round((w - pwRounded * uiScale) * 0.5f);
        float finalY = Math.round((h - phRounded * uiScale) * 0.5f);
        panel.setPosition(finalX, finalY);
        panel.invalidateHierarchy();
    }

    // ================================================================= ids
    // selecionados a partir de styleLists / colorLists

    private void resolveSlots(OutfitState state) {
        // Each style list is a flat run of triples. The code reads the first value as the list id
        // and the third as the style value, and ignores the middle one.
        if (state.styleLists != null) {
            if (state.styleLists.size() > 0 && state.styleLists.get(0) != null) {
                int[] a = state.styleLists.get(0);
                int i = 0;
                // Stops before an incomplete trailing triple. The first matching entry wins, and
                // with no match the id keeps its previous value, 0 on a fresh state.
                while (i + 2 < a.length) {
                    int slotId = a[i], styleId = a[i + 2];
                    if (styleId == state.hairStyle) {
                        state.hairId = slotId;
                        break;
                    }
                    i += 3;
                }
            }
            if (state.styleLists.size() > 1 && state.styleLists.get(1) != null) {
                int[] a = state.styleLists.get(1);
                int i = 0;
                while (i + 2 < a.length) {
                    int slotId = a[i], styleId = a[i + 2];
                    if (styleId == state.headStyle) {
                        state.headId = slotId;
                        break;
                    }
                    i += 3;
                }
            }
            if (state.styleLists.size() > 2 && state.styleLists.get(2) != null) {
                int[] a = state.styleLists.get(2);
                int i = 0;
                while (i + 2 < a.length) {
                    int slotId = a[i], styleId = a[i + 2];
                    if (styleId == state.bodyStyle) {
                        state.bodyId = slotId;
                        break;
                    }
                    i += 3;
                }
            }
            if (state.styleLists.size() > 3 && state.styleLists.get(3) != null) {
                int[] a = state.styleLists.get(3);
                int i = 0;
                while (i + 2 < a.length) {
                    int slotId = a[i], styleId = a[i + 2];
                    if (styleId == state.extrasStyle) {
                        state.extrasId = slotId;
                        break;
                    }
                    i += 3;
                }
            }
        }
        // Each color list is a flat run of pairs [id, packed color]. The packed color goes through
        // toRgbColor before it is compared with the state's value.
        if (state.colorLists != null) {
            if (state.colorLists.size() > 0 && state.colorLists.get(0) != null) {
                int curRgb = state.hairColor;
                int[] a = state.colorLists.get(0);
                int i = 0;
                // Example: list [7, 0x112233FF, ...] converts to 0x332211, so a hairColor of
                // exactly 0x332211 sets hairColorId to 7.
                while (i + 1 < a.length) {
                    int colorId = a[i];
                    int rgb = toRgbColor(a[i + 1]);
                    if (rgb == curRgb) {
                        state.hairColorId = colorId;
                        break;
                    }
                    i += 2;
                }
            }
            if (state.colorLists.size() > 1 && state.colorLists.get(1) != null) {
                int curRgb = state.headColor;
                int[] a = state.colorLists.get(1);
                int i = 0;
                while (i + 1 < a.length) {
                    int colorId = a[i];
                    int rgb = toRgbColor(a[i + 1]);
                    if (rgb == curRgb) {
                        state.headColorId = colorId;
                        break;
                    }
                    i += 2;
                }
            }
            if (state.colorLists.size() > 2 && state.colorLists.get(2) != null) {
                int curRgb = state.bodyColor;
                int[] a = state.colorLists.get(2);
                int i = 0;
                while (i + 1 < a.length) {
                    int colorId = a[i];
                    int rgb = toRgbColor(a[i + 1]);
                    if (rgb == curRgb) {
                        state.bodyColorId = colorId;
                        break;
                    }
                    i += 2;
                }
            }
            if (state.colorLists.size() > 3 && state.colorLists.get(3) != null) {
                int curRgb = state.extrasColor;
                int[] a = state.colorLists.get(3);
                int i = 0;
                while (i + 1 < a.length) {
                    int colorId = a[i];
                    int rgb = toRgbColor(a[i + 1]);
                    if (rgb == curRgb) {
                        state.extrasColorId = colorId;
                        break;
                    }
                    i += 2;
                }
            }
            if (state.colorLists.size() > 4 && state.colorLists.get(4) != null) {
                int curRgb = state.miscColor;
                int[] a = state.colorLists.get(4);
                int i = 0;
                while (i + 1 < a.length) {
                    int colorId = a[i];
                    int rgb = toRgbColor(a[i + 1]);
                    if (rgb == curRgb) {
                        state.miscColorId = colorId;
                        break;
                    }
                    i += 2;
                }
            }
        }
    }

    // ================================================================= paineis
    // +selecao de slot

    private void openCategory(OutfitState state, int category, String title) {
        // Swaps the stacked content to the item grid, shows the back arrow, and puts the category
        // name in the header.
        state.selectedCategory = category;
        state.titleLabel.setText(title);
        state.arrowButton.setVisible(true);
        state.categoryTable.setVisible(false);
        state.itemPanel.setVisible(true);
        showItems(state, category);
    }

    /**
     * Reverse of openCategory. The grid contents are kept and get rebuilt the next time a category
     * opens.
     */
    private void showCategoryList(OutfitState state) {
        state.titleLabel.setText(state.title);
        state.arrowButton.setVisible(false);
        state.categoryTable.setVisible(true);
        state.itemPanel.setVisible(false);
    }

    private void showItems(OutfitState state, int slot) {
        // itemsTable is shared by the style and color views, so it is cleared before each fill.
        state.itemsTable.clearChildren();
        state.itemsTable.top().left();

        // A missing list, a null entry, or a slot past the end all count as empty and show the
        // placeholder label.
        int[] arr = (state.styleLists != null && state.styleLists.size() > slot)
                ? state.styleLists.get(slot) : null;

        if (arr == null || arr.length == 0) {
            Label emptyLabel = UiHelper.createLabel("Sem itens.", Color.WHITE, false, Align.left);
            emptyLabel.setFontScale(1.0f);
            state.itemsTable.add(emptyLabel).top().left();
            return;
        }

        final int[] arrFinal = arr;

        // One cell per complete triple: a list of 10 values gives 3 cells and ignores the last
        // value.
        fillGrid(state, arr.length / 3, index -> {
            return createPartCell(arrFinal, state, slot, index);
        });

        state.itemsTable.invalidateHierarchy();
    }

    private Actor createPartCell(int[] arr, OutfitState state, int slot, int index) {
    	
        // Each cell previews the current outfit with only this slot's style replaced. A list of N
        // entries therefore renders N preview snapshots every time the grid is built.
        int baseIndex = index * 3;
        int slotId = arr[baseIndex];
        int styleId = arr[baseIndex + 2];
		
		return createSlotButton(state, buildPreview(state, withPart(state.toOutfit(), slot, styleId)), () -> applyPart(state, slot, styleId, slotId));
    }
    
    /**
     * Stores both the style value and its list id, redraws the large preview, then goes straight
     * to a color list.
     */
    private void applyPart(OutfitState state, int slot, int styleId, int slotId) {
        setStyleIndex(state, slot, styleId);
        switch (slot) {
            case 0: state.hairId = slotId; break;
            case 1: state.headId = slotId; break;
            case 2: state.bodyId = slotId; break;
            case 3: state.extrasId = slotId; break;
        }
        refreshPreview(state);
        // Cada categoria segue para a sua lista de cores.
        int colorSlot = slot == 3 ? 4 : slot;
        // Categories 0 to 2 go to the color list with the same index. Category 3 goes to list 4,
        // so from here color list 3 is reached only through the body chain in selectColor.
        showColors(state, colorSlot, false);
    }

    /**
     * continuous marks a color grid that was reached by chaining from another color pick, which
     * stops selectColor from chaining again.
     */
    private void showColors(OutfitState state, int slot, boolean continuous) {
    	
        state.itemsTable.clearChildren();
        state.itemsTable.top().left();

        int[] arr = (state.colorLists != null && state.colorLists.size() > slot)
                ? state.colorLists.get(slot) : null;

        if (arr == null || arr.length == 0) {
            Label emptyLabel = UiHelper.createLabel("Sem cores.", Color.WHITE, false, Align.left);
            emptyLabel.setFontScale(1.0f);
            state.itemsTable.add(emptyLabel).top().left();
            return;
        }

        final int[] arrFinal = arr;
        
        fillGrid(state, arr.length / 2, index -> {
        	return createColorCell(arrFinal, state, slot, continuous, index);
        });

        state.itemsTable.invalidateHierarchy();
    }

    private Actor createColorCell(int[] arr, OutfitState state, int slot, boolean continuous, int index) {
    	        
        // Pairs are two ints wide. The candidate color is converted once and used both for the
        // preview and for the click handler.
        int baseIndex = index * 2;
        int slotId = arr[baseIndex];
        int rgb = toRgbColor(arr[baseIndex + 1]);
        
		return createSlotButton(state, buildPreview(state, withColor(state.toOutfit(), slot, rgb)), () -> selectColor(state, slot, rgb, slotId, continuous));
    }

    /**
     * Stores the color and its id, redraws the preview, then decides which grid comes next.
     */
    private void selectColor(OutfitState state, int slot, int rgb, int slotId, boolean continuous) {
        setColorIndex(state, slot, rgb);
        switch (slot) {
            case 0: state.hairColorId = slotId; break;
            case 1: state.headColorId = slotId; break;
            case 2: state.bodyColorId = slotId; break;
            case 3: state.extrasColorId = slotId; break;
            case 4: state.miscColorId = slotId; break;
        }
        refreshPreview(state);

        // Body colors chain to list 3. Example: Body style, then body color, then list 3 with
        // continuous=true, then after that pick the Body style grid again. Every other color pick
        // returns to the style grid of the open category.
        if (slot == 2 && !continuous) {
            showColors(state, 3, true); // Proximo: Misc
        } else {
            showItems(state, state.selectedCategory);
        }
    }

    // ================================================================= preview

    private void refreshPreview(OutfitState state) {
        // When buildPreview returns null (mob skin, all styles zero, or a failed render), the
        // previous drawable stays on screen.
        Image preview = buildPreview(state, state.toOutfit());
        if (preview != null) {
			state.previewImage.setDrawable(preview.getDrawable());

			state.previewImage.invalidateHierarchy();
		}
    }

    // ================================================================= build
    // layout

    private Table buildLayout(String title, OutfitState state) {
        // Builds the whole panel tree and stores widget references in state. show depends on the
        // root's size being set here before it computes the slide-in.
        state.title = title;

        // Side length of preview and grid cells. In compact mode it is 2.1 times the item height.
        float cellSize = UiHelper.getItemHeight(state.settings) * dialogScale;
        float margin = this.compact ? 8f : 10f;
        float titleHeight = compact ? GameSettings.getCompactTitleHeight() : GameSettings.getRowHeight();

        // Falls back to the group size, then the window size, when the stage size is not known
        // yet.
        float width = this.stageWidth > 0 ? this.stageWidth : (group != null ? group.getWidth() : Gdx.graphics.getWidth());
        float height = this.stageHeight > 0 ? this.stageHeight : (group != null ? group.getHeight() : Gdx.graphics.getHeight());
        float panelWidth;
        float panelHeight;

        // Same sizing rule as layout, so the first frame matches later resizes.
        if (compact) {
            panelWidth = width * 0.95f / GameSettings.getUiScale();
            panelHeight = height * 0.9f / GameSettings.getUiScale();
        } else {
            panelWidth = Math.min(560, width * 0.95f / GameSettings.getUiScale());
            panelHeight = Math.min(510, height * 0.95f / GameSettings.getUiScale());
        }

        panelWidth = Math.round(panelWidth);
        panelHeight = Math.round(panelHeight);
        
        // Recorded before rounding is undone by nothing else, so fillGrid sees the whole-number
        // width.
        state.contentWidth = panelWidth;
        
        Table root = new Table();
        root.top();
        
        // The generated dark-gray texture is kept in backdropTexture so that detach can dispose
        // it.
        if (Assets.mainMenuBackdrop != null) {
			root.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
		} else {
			Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
	        pixmap.setColor(Color.DARK_GRAY);
	        pixmap.fill();
	        backdropTexture = new Texture(pixmap);
	        pixmap.dispose();
	        root.setBackground(new TextureRegionDrawable(new TextureRegion(backdropTexture)));
		}
        
        // Compact mode reserves at least 12% of the panel height at the bottom. Example: a
        // 600-unit panel gets max(8, 72)=72.
        root.pad(margin, margin, this.compact ? Math.max(margin, panelHeight * 0.12f) : margin, margin);
        root.setSize(panelWidth, panelHeight);

        // -- Barra de titulo (voltar, titulo, fechar) --
        Table titleContainer = new Table();
        if (Assets.headerBackdrop != null) {
			titleContainer.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
		}
        titleContainer.pad(0);
        // The close button height follows the title height, and its width follows the close
        // texture's aspect ratio. Without that texture the fixed ratio is used, e.g. 40 * 1.02 =
        // 40.8 tall gives about 29.3 wide.
        float closeButtonHeight = (compact ? 0.8f : 1.02f) * titleHeight;
        float closeButtonWidth = closeButtonHeight * (Assets.closeIdleTexture != null ? Assets.closeIdleTexture.getWidth() / Math.max(1.0f, Assets.closeIdleTexture.getHeight()) : 0.71875f);
        // A negative pad in normal mode pulls the back and close buttons slightly past the
        // container's edges.
        float backPadding = compact ? 15f : -4f;
        
        TextureRegion backIdleRegion = toRegion(Assets.buttonBackIdleTexture);
        TextureRegion backActiveRegion = toRegion(Assets.buttonBackActiveTexture);

		ImageButton.ImageButtonStyle arrowStyle = new ImageButton.ImageButtonStyle();
		arrowStyle.imageUp = new TextureRegionDrawable(backIdleRegion);
		arrowStyle.imageDown = new TextureRegionDrawable(backActiveRegion);
		state.arrowButton = new ImageButton(arrowStyle);
		state.arrowButton.getImage().setScaling(Scaling.fit);
		state.arrowButton.getImageCell().pad(0).expand().fill();
		state.arrowButton.setVisible(false);
		state.arrowButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				showCategoryList(state);
			}
		});
		
        // The stack keeps a cell of fixed size whether or not the arrow is visible.
        Actor backSpacer = new Actor();
        backSpacer.setTouchable(Touchable.disabled);
        Stack backStack = new Stack();
        backStack.add(backSpacer);
        backStack.add(state.arrowButton);
        
		Label.LabelStyle labelstyle = new Label.LabelStyle(Assets.getFont(title), Color.WHITE);
        state.titleLabel = new Label(title != null ? title : "", labelstyle);
        state.titleLabel.setAlignment(Align.center);
		ImageButton closeBtn = createCloseButton(closeButtonWidth, closeButtonHeight);

        // The back and close cells share the same size, so the title stays centred with or without
        // the arrow.
        titleContainer.add(backStack).size(closeButtonWidth, closeButtonHeight).left().padLeft(backPadding);
        titleContainer.add(state.titleLabel).expand().fill().center().minWidth(0);
        titleContainer.add(closeBtn).size(closeButtonWidth, closeButtonHeight).right().padRight(backPadding);

        // -- Barra de informacoes (preview + botao de icone) --
        Table infoBar = new Table();
        if (Assets.infoBackdrop != null) {
			infoBar.setBackground(Assets.infoBackdrop);
		}
		float infoPadding = compact ? 24f : 8f;
		float infoVerticalPadding = compact ? 8f : 6f;
        infoBar.pad(infoVerticalPadding, infoPadding, infoVerticalPadding, infoPadding);

        // The preview Image must exist before refreshPreview runs at the end of this method.
        Image previewImage = createPreviewImage(state, cellSize);
        // The icon next to the preview runs sendSetOutfit.
        Actor iconBtn = createIconButton(cellSize, this::sendSetOutfit);

        Table previewRowTable = new Table();
        previewRowTable.add(previewImage).size(cellSize, cellSize).padRight(15);
        previewRowTable.add(iconBtn).size(cellSize, cellSize);
        infoBar.add(previewRowTable).left().expandX();

        // -- Content area (Stack: panel de categorias + panel de items) --
        Stack contentArea = new Stack();

        // Painel de categoria: 4 botoes, uma por slot
        state.categoryTable = new Table().top();
        // One button per category. Each label uses the translation for the key and falls back to
        // the English text.
        state.categoryTable.defaults().growX().space(compact ? 2f : 0);
        state.categoryTable.add(createCategoryButton(state, getText(state, "id_hair", "Hair"), 0, Assets.outfitHairTexture)).row();
        state.categoryTable.add(createCategoryButton(state, getText(state, "id_head", "Head"), 1, Assets.outfitFaceTexture)).row();
        state.categoryTable.add(createCategoryButton(state, getText(state, "id_body", "Body"), 2, Assets.outfitBodyTexture)).row();
        state.categoryTable.add(createCategoryButton(state, getText(state, "id_extras", "Misc"), 3, Assets.outfitExtrasTexture)).row();

        // Vertical scrolling only, with the scrollbar always shown and forced on the vertical
        // axis.
        ScrollPane charPanel = new ScrollPane(state.categoryTable);
        charPanel.setScrollingDisabled(true, false);
        charPanel.setFadeScrollBars(false);
        charPanel.setForceScroll(false, true);

        // Painel de items/cores
        state.itemsTable = new Table().top().left();
        ScrollPane itemScroll = new ScrollPane(state.itemsTable);
        itemScroll.setScrollingDisabled(true, false);
        itemScroll.setFadeScrollBars(false);
        itemScroll.setForceScroll(false, true);
		itemScroll.setOverscroll(false, true);

        // Starts hidden. openCategory and showCategoryList toggle it against categoryTable.
        state.itemPanel = new Table().top().left();
        state.itemPanel.add(itemScroll).expand().fill();
        state.itemPanel.setVisible(false);

        // Both panels share one Stack cell. Visibility alone decides which one shows and receives
        // input.
        contentArea.add(charPanel);
        contentArea.add(state.itemPanel);

        // -- Rodape (barra de acoes + botao salvar) --
        Table footer = new Table();
        footer.bottom();

        Table actionTable = new Table();
        if (Assets.actionBackdrop != null) {
			actionTable.setBackground(Assets.actionBackdrop);
		} else if (Assets.infoBackdrop != null) {
		    actionTable.setBackground(Assets.infoBackdrop);
		}

        // The save button reuses the list-item nine-patches, and pressed falls back to idle when
        // there is no active art.
        Button.ButtonStyle itemButton = new Button.ButtonStyle();
        NinePatchDrawable normalDrawable = new NinePatchDrawable(Assets.textfieldListItemIdle);
        itemButton.up = normalDrawable;
        
		if (Assets.textfieldListItemActive != null) {
			itemButton.down = new NinePatchDrawable(Assets.textfieldListItemActive);
		} else {
			itemButton.down = normalDrawable;
		}
		
		Button saveLabel = new Button(itemButton);
		saveLabel.pad(0, (compact ? 0f : 4f), 0, (compact ? 0f : 4f));

		// Compact mode makes the save row as tall as a grid cell. Otherwise it uses the standard
		// row height.
		float itemSpacing = compact ? cellSize : GameSettings.getRowHeight();
		Label saveText = UiHelper.createLabel(getText(state, "id_save", "Salvar"), Color.WHITE, false, Align.center);
		saveText.setFontScale(1.0f);

		saveLabel.add(saveText).expandX().fillX().center().minHeight(itemSpacing);
		// Sends the list ids, not the style or color values, and then requests leaving the shop.
		// Any exception is logged and the overlay is left as it is.
		saveLabel.addListener(new ClickListener() {
		    @Override
		    public void clicked(InputEvent event, float x, float y) {
		        try {
		            connection.setOutfit(
		                state.hairId, state.headId, state.bodyId, state.extrasId,
		                state.hairColorId, state.headColorId, state.bodyColorId, state.extrasColorId, state.miscColorId);
		            connection.beginLeaveShop();
		            connection.sendLeaveShop();
		        } catch (Exception e) {
		            Gdx.app.error("OutfitShop0", "Falha ao enviar RequestSetOutfit", e);
		        }
		    }
		});

        // The action bar above the save button is an empty, fixed-height row that only carries a
        // background.
        float actionHeight = GameSettings.getRowHeight();
        footer.add(actionTable).growX().height(actionHeight).row();
        footer.add(saveLabel).growX().height(itemSpacing).row();

        // -- Assembly --
        root.add(titleContainer).growX().height(titleHeight).row();
        // The info bar height is one cell plus its top and bottom padding.
        root.add(infoBar).growX().height(cellSize + infoVerticalPadding * 2).row();
        root.add(contentArea).grow().row();
        root.add(footer).growX().bottom().row();

        // Draws the initial preview now that previewImage exists and the state holds the incoming
        // outfit.
        refreshPreview(state);
        return root;
    }

    // ================================================================= botoes
    // auxiliares

    private Table createCategoryButton(OutfitState state, String label, int categoryId, Texture icon) {
		// The whole row is one Button. Clicking it opens the category's item grid with the label
		// as the title.
		Button.ButtonStyle style = new Button.ButtonStyle();
		NinePatchDrawable normalDrawable = new NinePatchDrawable(Assets.textfieldListItemIdle);
		
		style.up = normalDrawable;
		if (Assets.textfieldListItemActive != null) {
			style.down = new NinePatchDrawable(Assets.textfieldListItemActive);
		} else {
			style.down = normalDrawable;
		}
		
		Button button = new Button(style);
		button.pad(0, (compact ? 0f : 8f), 0, (compact ? 0f : 8f));

		// Entry height matches the grid cell size, so icons line up with the items shown later.
		float entryHeight = UiHelper.getItemHeight(state.settings) * dialogScale;

		if (icon != null) {
			Texture tex = icon;
			// setFilter changes the shared asset texture itself, so linear filtering also applies
			// wherever else that texture is drawn.
			tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			// Decorative frame around the icon. Touch is disabled so that clicks fall through to
			// the outer button.
			Button btnImage = new Button(getDefaultBackground());
			Image iconImage = new Image(new TextureRegionDrawable(new TextureRegion(tex)));
			iconImage.setScaling(Scaling.fit);
			float pad = compact ? 8f : 2f;
			btnImage.add(iconImage).expand().fill().pad(pad).center();
			btnImage.setTouchable(Touchable.disabled);
			float padLeft = compact ? 24f : 0f;
			button.add(btnImage).size(entryHeight, entryHeight).padRight(10).padLeft(padLeft).left();
		}

		Label titleLabel = UiHelper.createLabel(label, Color.WHITE, false, Align.left);
		titleLabel.setFontScale(1.0f);

		float titlePadLeft = compact ? 24f : 8f;
		// Without an icon, the label itself gets the left padding instead.
		button.add(titleLabel).expandX().fillX().left().minHeight(entryHeight).padLeft((icon != null) ? 0 : titlePadLeft);

		Texture arrowTex = Assets.listItemArrowTexture;
		if (arrowTex != null) {
			Image arrowIcon = new Image(new TextureRegionDrawable(new TextureRegion(arrowTex)));
			arrowIcon.setScaling(Scaling.fit);
			
			// The arrow is 9x23 at base size. In compact mode it is 1.5 times scale, which is 3
			// with scale 2, giving 27x69.
			float arrowScale = compact ? 1.5f * scale : 1f;
			float arrowWidth = 9f * arrowScale;
			float arrowHeight = 23f * arrowScale;
			float arrowPadRight = compact ? 16f : 4f;
			float arrowPadLeft = 8f;
			button.add(arrowIcon).size(arrowWidth, arrowHeight).padRight(arrowPadRight).padLeft(arrowPadLeft).right();
		}

		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				openCategory(state, categoryId, label);
			}
		});

		return button;
	}
    
    private Actor createIconButton(float cellSize, Runnable onClick) {
        // Transparent button background, so only the icon images show. onClick may be null, in
        // which case clicks do nothing.
        ImageButton.ImageButtonStyle styleIcon = new ImageButton.ImageButtonStyle();
        styleIcon.down = styleIcon.up = createTransparentDrawable();
        
		TextureRegion iconRegion = toRegion(Assets.okChatIdleTexture);
		if (iconRegion.getTexture() != null) {
			Texture texture = iconRegion.getTexture();
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		TextureRegionDrawable upDrawable = new TextureRegionDrawable(iconRegion);
		
		// sem textura ativa, reaproveita a regiao normal
		if (Assets.okChatActiveTexture != null) {
			iconRegion = new TextureRegion(Assets.okChatActiveTexture);
		}
		// This sets the filter on the active texture, or again on the idle one when no active
		// texture exists.
		if (iconRegion.getTexture() != null) {
			Texture texture = iconRegion.getTexture();
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		TextureRegionDrawable downDrawable = new TextureRegionDrawable(iconRegion);
		
        styleIcon.imageUp = upDrawable;
        styleIcon.imageDown = downDrawable;
        ImageButton btn = new ImageButton(styleIcon);
        btn.getImage().setScaling(Scaling.fit);
        float factor = (compact) ? 1.0f : 0.92f;
        btn.getImageCell().size(factor * cellSize, factor * cellSize).center();
        btn.setSize(cellSize, cellSize);
        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (onClick != null) onClick.run();
            }
        });
        return btn;
    }

    private Drawable getActiveBackground() {
		// Pressed and checked background for grid cells, falling back to the idle look.
		if (Assets.gridActiveDrawable != null) {
			return Assets.gridActiveDrawable;
		}
		return getDefaultBackground();
	}

    private ImageButton createCloseButton(float width, float height) {
		// Same transparent-background pattern as the icon button. A click goes through
		// requestLeave, so it also notifies the Context.
		Drawable transparent = createTransparentDrawable();
		TextureRegion region = toRegion(Assets.closeIdleTexture);
		if (region.getTexture() != null) {
			Texture texture = region.getTexture();
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		Drawable idleDraw = new TextureRegionDrawable(region);
		// sem textura ativa, reaproveita a regiao normal
		if (Assets.closeActiveTexture != null) {
			region = new TextureRegion(Assets.closeActiveTexture);
		}
		if (region.getTexture() != null) {
			Texture texture = region.getTexture();
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		Drawable activeDraw = new TextureRegionDrawable(region);
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.up = transparent;
		style.down = transparent;
		style.imageUp = idleDraw;
		style.imageDown = activeDraw;
		ImageButton btn = new ImageButton(style);
		btn.getImage().setScaling(Scaling.fit);
		btn.getImageCell().pad(0).expand().fill();
		btn.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				requestLeave();
			}
		});
		return btn;
	}

    private Drawable getDefaultBackground() {
		// Builds a new nine-patch drawable on each call when there is no shared grid drawable.
		if (Assets.gridIdleDrawable != null) {
			return Assets.gridIdleDrawable;
		}
		return new NinePatchDrawable(Assets.textfieldListItemIdle);
	}

    private Actor createSlotButton(OutfitState state, Actor view, Runnable onClick) {
        // Fixed square cell that wraps a preview actor. Hover keeps the idle look, while pressed
        // and checked use the active one.
        float size = UiHelper.getItemHeight(state.settings) * dialogScale;
        Button.ButtonStyle style = new Button.ButtonStyle();

        style.over = style.up = getDefaultBackground();
		style.checked = style.down = getActiveBackground();
        
        Button button = new Button(style);
        button.defaults().center();
        button.add(view).expand().fill().center();
        button.pack();
        button.setSize(size, size);
            
        // Grid cells sit inside a ScrollPane, so a press that drags more than 10 stage units
        // counts as a scroll and does not fire onClick.
        button.addListener(new ClickListener() {
            private boolean moved = false;
            private float startX, startY;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!moved && onClick != null) {
                    onClick.run();
                }
            }

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                moved = false;
                startX = event.getStageX();
                startY = event.getStageY();
                // Passing through to super keeps ClickListener's own pressed and over tracking
                // working.
                return super.touchDown(event, x, y, pointer, button);
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (!moved) {
                    float dx = Math.abs(event.getStageX() - startX);
                    float dy = Math.abs(event.getStageY() - startY);
                    // Once moved becomes true it stays true until the next touchDown resets it.
                    moved = dx > 10f || dy > 10f;
                }
            }
        });
        
		return button;
    }

    // ================================================================= catalogo

    private void fillGrid(OutfitState state, int count, CellFactory cells) {
        // Lays out count cells left to right and wraps after as many columns as fit in
        // contentWidth.
        float size = UiHelper.getItemHeight(state.settings);
        float gap = UiHelper.computeMargin(size);
        float cellSize = dialogScale * size;
        float buttonPadding = this.compact ? 24f : 20f;
        // Example: contentWidth 560, item height 48, dialogScale 1, a gap of 8 and padding 20 give
        // (560-20-20+8)/(48+8)=9.4, so 9 columns. At least one column is always used.
        int columns = (int) ((state.contentWidth - buttonPadding - 20f + gap) / (cellSize + gap));
        if (columns < 1) columns = 1;

        Table grid = new Table();
        grid.top().left();
        grid.defaults().space(gap).size(cellSize, cellSize).top().left();

        int column = 0;
        for (int index = 0; index < count; index++) {
            grid.add(cells.createCell(index));
            column++;
            // A new row starts after every multiple of columns, so the last row may be partly
            // filled.
            if (column % columns == 0) {
                grid.row();
            }
        }

        // The grid is added to the already cleared itemsTable, so each view holds exactly one
        // grid.
        state.itemsTable.add(grid).top().left().expandX();
    }

    /**
     * Lambda target that builds the cell for a given position. The callers map that position to an
     * offset in their flat list.
     */
    private interface CellFactory {
        Actor createCell(int index);
    }

    // ================================================================= helpers
    // compartilhados (preview/sync/UI)

    private Image createPreviewImage(OutfitState state, float cellSize) {
    	// Creates the Image once. refreshPreview later only swaps its drawable, so it keeps its
    	// place in the layout.
    	state.previewImage = new Image();
		state.previewImage.setScaling(Scaling.fit);
		state.previewImage.setAlign(Align.center);
        return state.previewImage;
    }
    
    private String getText(OutfitState state, String key, String fallback) {
    	
        // With no settings the language is passed as null. An empty result, null, or any Throwable
        // from the lookup gives the fallback text.
        try {
            String value = Assets.translate((state != null && state.settings != null) ? state.settings.getLanguage() : null, key);
            return (value != null && !value.isEmpty()) ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private void requestLeave() {
        if (leaving) return;
        // leaving is never reset, so an instance sends the leave request at most once.
        leaving = true;
        try {
            connection.beginLeaveShop();
            connection.sendLeaveShop();
        } catch (Exception ex) {
            Gdx.app.error("OutfitShop0", "Falha ao enviar RequestLeaveShop", ex);
        } finally {
            // Runs even when sending fails, so the overlay always closes.
            dismiss();
        }
    }

    private void sendSetOutfit() {
        // Sends the same leave sequence as the save button but without setOutfit. An IOException
        // is only printed, and the key dispatch below still runs.
        try {
			connection.beginLeaveShop();
			connection.sendLeaveShop();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Forwards the fixed key arguments shown to the Context after the leave request.
        connection.dispatchKey(0, 111);
    }
    
    /**
     * Always returns a new region. With a null texture it points at the shared blank texture, so
     * callers never get a region without a texture.
     */
    private static TextureRegion toRegion(Texture texture) {
		if (texture != null) {
			return new TextureRegion(texture);
		} else {
			// A missing texture is replaced by the shared 1×1 blank texture.
			return new TextureRegion(getBlankTexture());
		}
	}
    
    /**
     * Caches the transparent texture statically but wraps it in a new drawable on every call.
     */
    private static Drawable createTransparentDrawable() {
        if (transparentTexture != null) return new TextureRegionDrawable(new TextureRegion(transparentTexture));
        Pixmap px = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        px.setColor(0f, 0f, 0f, 0f);
        px.fill();
        Texture texture = new Texture(px);
        px.dispose();
        transparentTexture = texture;
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    // ================================================================= dismiss

    private Actor createDimmer() {
        // The full-stage backdrop tints the white texture through the actor color.
        Actor dimmer = new Image(new TextureRegionDrawable(new TextureRegion(getBlankTexture())));
        float width = stageWidth > 0 ? stageWidth : (group != null ? group.getWidth() : Gdx.graphics.getWidth());
        float height = stageHeight > 0 ? stageHeight : (group != null ? group.getHeight() : Gdx.graphics.getHeight());
        dimmer.setSize(width, height);
        // Starts fully transparent and fades to 55% black over 0.12 seconds.
        dimmer.setColor(0f, 0f, 0f, 0f);
        dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
        dimmer.setTouchable(Touchable.enabled);
        // Returning true consumes every touch outside the panel. Tapping the backdrop therefore
        // neither closes the shop nor reaches actors behind it.
        dimmer.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }
        });
        return dimmer;
    }

    private void detach(Stage stage) {
        // Final teardown, run at the end of the slide-out. Keyboard focus goes back to the stage
        // root, and the backdrop texture this instance created is disposed.
        if (group != null) group.remove();
        if (stage != null) {
            stage.setKeyboardFocus(stage.getRoot());
        }
        group = null;
        panel = null;
        dimmer = null;
        if (backdropTexture != null) backdropTexture.dispose();
        backdropTexture = null;
    }

    private void dismiss() {
        // Does nothing once detached, so close, requestLeave and show can all call it.
        if (group == null) return;
        // current is cleared at the start of the slide-out, so bringToFront ignores an overlay
        // that is on its way out.
        if (current == this) current = null;
        // The stage is read now, because the group is removed before detach uses it.
        Stage stage = group.getStage();
        try {
            if (panel != null) {
                // Slides the panel off the left edge over 0.2 seconds, then detaches. Without a
                // panel, the same cleanup runs at once, except for the texture disposal.
                panel.addAction(Actions.sequence(
                    Actions.moveTo(-panel.getWidth(), panel.getY(), 0.2f, Interpolation.smooth),
                    Actions.run(() -> detach(stage))
                ));
            } else {
                group.remove();
                if (stage != null) {
                    stage.setKeyboardFocus(stage.getRoot());
                }
                group = null;
                panel = null;
                dimmer = null;
            }
        } catch(Throwable ignored) {
        }
    }

    /** Traz o overlay aberto para a frente do stage. */
    public static void bringToFront() {
        if (current != null && current.group != null) {
            current.group.toFront();
        }
    }
    
    /**
     * Renders an outfit to a new Image through a StatusIconActor snapshot. Returns null for mob
     * skins, for an outfit with no styles, or on any failure, which is logged.
     */
    private Image buildPreview(OutfitState state, Outfit outfit) {
		try {
			// Mob skin ids get no preview. Grid cells then wrap a null view, and refreshPreview
			// keeps the old drawable.
			if (UiHelper.isMobId(outfit.skinTone)) {
				return null;
			}

			// The OR is zero only when all four style values are zero.
			if ((outfit.hairStyle | outfit.headStyle | outfit.bodyStyle | outfit.extrasStyle) == 0) {
				return null;
			}

			// Colors are cut to 24 bits, and pure black becomes white before rendering.
			int hairColor = opaqueRgb(outfit.hairColor);
			int headColor = opaqueRgb(outfit.headColor);
			int bodyColor = opaqueRgb(outfit.bodyColor);
			int extrasColor = opaqueRgb(outfit.extrasColor);
			int miscColor = opaqueRgb(outfit.miscColor);

			StatusIconActor statusIconActor = new StatusIconActor(state.settings);
			statusIconActor.setState(outfit.gender, outfit.skinTone, outfit.hairStyle, outfit.headStyle, outfit.bodyStyle, outfit.extrasStyle, hairColor, headColor, bodyColor, extrasColor, miscColor);
			Texture snapshot = statusIconActor.snapshot();
			if (snapshot == null) {
				return null;
			}
			snapshot.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			TextureRegionDrawable snapDraw = new TextureRegionDrawable(new TextureRegion(snapshot));
			// Outfits.releaseTexture is called only after the drawable has wrapped the snapshot.
			Outfits.releaseTexture(snapshot);
            
            Image previewImage = new Image(snapDraw);
            previewImage.setScaling(Scaling.fit);
			return previewImage;
		} catch (Throwable ex) {
			Gdx.app.error("OutfitShop0", "OutfitShop0 preview fail", ex);
			return null;
		}
	}

    /**
     * Field-by-field copy, so that changing the result leaves the source Outfit alone.
     */
    private static Outfit copyOf(Outfit outfit) {
        return new Outfit(outfit.gender, outfit.skinTone,
                outfit.hairStyle, outfit.headStyle, outfit.bodyStyle, outfit.extrasStyle,
                outfit.hairColor, outfit.headColor, outfit.bodyColor, outfit.extrasColor, outfit.miscColor);
    }

	/**
	 * Returns a copy with one style replaced. An unknown slot returns an unchanged copy.
	 */
	private static Outfit withPart(Outfit outfit, int slot, int styleId) {
		Outfit copy = copyOf(outfit);
		switch (slot) {
		case 0: copy.hairStyle = styleId; break;
		case 1: copy.headStyle = styleId; break;
		case 2: copy.bodyStyle = styleId; break;
		case 3: copy.extrasStyle = styleId; break;
		}
		return copy;
	}

	/**
	 * Returns a copy with one color replaced. Slot 4 is the misc color, and an unknown slot
	 * changes nothing.
	 */
	private static Outfit withColor(Outfit outfit, int slot, int rgb) {
		Outfit copy = copyOf(outfit);
		switch (slot) {
		case 0: copy.hairColor = rgb; break;
		case 1: copy.headColor = rgb; break;
		case 2: copy.bodyColor = rgb; break;
		case 3: copy.extrasColor = rgb; break;
		case 4: copy.miscColor = rgb; break;
		}
		return copy;
	}

	/**
	 * Writes the style value, not a list position, into the state field for the slot. Slots
	 * outside 0 to 3 are ignored.
	 */
	private static void setStyleIndex(OutfitState state, int slot, int styleId) {
		switch (slot) {
		case 0: state.hairStyle = styleId; break;
		case 1: state.headStyle = styleId; break;
		case 2: state.bodyStyle = styleId; break;
		case 3: state.extrasStyle = styleId; break;
		}
	}

	/**
	 * Writes the converted 24-bit color into the state field for the slot. Slots outside 0 to 4
	 * are ignored.
	 */
	private static void setColorIndex(OutfitState state, int slot, int rgb) {
		switch (slot) {
		case 0: state.hairColor = rgb; break;
		case 1: state.headColor = rgb; break;
		case 2: state.bodyColor = rgb; break;
		case 3: state.extrasColor = rgb; break;
		case 4: state.miscColor = rgb; break;
		}
	}

    /**
     * Keeps the low 24 bits and turns zero into white. Example: 0x80123456 gives 0x123456, and
     * 0xFF000000 gives 0xFFFFFF.
     */
    private static int opaqueRgb(int color) {
        int rgb = color & 0x00FFFFFF;
        return (rgb != 0) ? rgb : 0x00FFFFFF;
    }

    /**
     * Takes the top three bytes in reverse order as the 24-bit color. Example: 0x112233FF gives
     * 0x332211. When those bytes are all zero it uses the low 24 bits instead, and a zero result
     * still becomes white.
     */
    private static int toRgbColor(int argb) {
        int rgb = (((argb >>> 8) & 0xFF) << 16) | (((argb >>> 16) & 0xFF) << 8) | ((argb >>> 24) & 0xFF);
        if (rgb == 0) {
            rgb = argb & 0x00FFFFFF;
        }
        return (rgb != 0) ? rgb : 0x00FFFFFF;
    }
}
