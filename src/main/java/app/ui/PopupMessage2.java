package app.ui;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import app.cache.GameSettings;

import hud.GameScreen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.badlogic.gdx.graphics.Texture;

import app.assets.Assets;

/**
 * Displays transient top-of-screen popup messages as a centered,
 * auto-fading panel. Parses icon markers in the text so icon glyphs can
 * appear inline with the message. Only one popup is shown at a time;
 * showing a new message while one is already visible fades the old one
 * out before showing the replacement.
 */
public class PopupMessage2
{

    /**
     * Shared by every call; replaced when a popup is shown on a different stage, so only one stage
     * holds an overlay at a time.
     */
    private static Group overlay;
    /**
     * At most one popup is tracked; a new message checks this to fade out the old panel first, and
     * removePopup clears it only if it still points at that panel.
     */
    public static Actor currentPopup = null;

    // Maps the third character of an icon marker (prefix 0xEE 0x80)
    // to the index used in Assets.iconsSymbolsRegions.
    private static final Map<Character, Integer> iconCodes = new HashMap<>();

    static {
        // Marker ids run consecutively, so icon index equals the id character minus 0x81; adding
        // an icon means extending both this map and Assets.iconsSymbolsRegions.
        iconCodes.put((char) 0x0081, 0);
        iconCodes.put((char) 0x0082, 1);
        iconCodes.put((char) 0x0083, 2);
        iconCodes.put((char) 0x0084, 3);
        iconCodes.put((char) 0x0085, 4);
        iconCodes.put((char) 0x0086, 5);
        iconCodes.put((char) 0x0087, 6);
        iconCodes.put((char) 0x0088, 7);
        iconCodes.put((char) 0x0089, 8);
        iconCodes.put((char) 0x008A, 9);
        iconCodes.put((char) 0x008B, 10);
        iconCodes.put((char) 0x008C, 11);
        iconCodes.put((char) 0x008D, 12);
        iconCodes.put((char) 0x008E, 13);
        iconCodes.put((char) 0x008F, 14);
        iconCodes.put((char) 0x0090, 15);
        iconCodes.put((char) 0x0091, 16);
        iconCodes.put((char) 0x0092, 17);
        iconCodes.put((char) 0x0093, 18);
        iconCodes.put((char) 0x0094, 19);
        iconCodes.put((char) 0x0095, 20);
        iconCodes.put((char) 0x0096, 21);
        iconCodes.put((char) 0x0097, 22);
        iconCodes.put((char) 0x0098, 23);
    }

    static Group getOverlay()
    {
        return overlay;
    }

    // Lazily creates the transparent overlay group the popup panel is added to,
    // then moves it to the top of the stage's render order.
    private static void ensureOverlay(Stage stage)
    {
        // A cached overlay from another stage would never render here, so it is detached and
        // rebuilt.
        if (overlay == null || overlay.getStage() != stage)
        {
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupMessageUpOverlay");
            // No transform keeps children drawn in stage coordinates without extra matrix work.
            overlay.setTransform(false);
            // Disabled touch lets taps pass through the popup area to the game UI beneath.
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }

        overlay.toFront();
        // toFront alone can be undone by actors added later; forcing the last index also states
        // the intended order.
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    /** Parse marker bytes into a list of text tokens, icon tokens, and newlines. */
    private static List<LayoutToken> tokenize(String text)
    {
        // A marker needs all three characters present; a truncated marker at the end of the text
        // is kept as plain characters.
        List<LayoutToken> tokens = new ArrayList<>();
        StringBuilder currentText = new StringBuilder();
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            // Real newline in the message text.
            if (c == '\n')
            {
                // Text collected before the break is flushed first so token order matches the
                // source; consecutive newlines give empty rows.
                if (currentText.length() > 0)
                {
                    tokens.add(LayoutToken.textToken(currentText.toString()));
                    currentText.setLength(0);
                }
                tokens.add(LayoutToken.newlineToken());
                i++;
                continue;
            }
            // Icon marker: 0xEE 0x80 followed by the icon id character.
            if (i + 2 < text.length() && text.charAt(i) == (char) 0x00EE && text.charAt(i + 1) == (char) 0x0080
                && iconCodes.containsKey(text.charAt(i + 2)))
            {
                if (currentText.length() > 0)
                {
                    tokens.add(LayoutToken.textToken(currentText.toString()));
                    currentText.setLength(0);
                }
                tokens.add(LayoutToken.iconToken(iconCodes.get(text.charAt(i + 2))));
                i += 3;
                continue;
            }
            // Plain character — accumulate into the current text buffer.
            currentText.append(text.charAt(i));
            i++;
        }
        if (currentText.length() > 0)
        {
            tokens.add(LayoutToken.textToken(currentText.toString()));
        }
        return tokens;
    }

    /** Word-wraps a token stream into a column of horizontally centered rows. */
    private static Table layoutText(String text, Label.LabelStyle labelStyle, float maxWidth, float fontScale)
    {
        // Each row is its own nested table so rows of different widths can each be centered.
        Table container = new Table().top().center();
        container.defaults().center();

        GlyphLayout glyphLayout = new GlyphLayout();
        float itemWidth = 0f;
        Table currentRow = new Table().center();
        currentRow.defaults().center();

        for (LayoutToken token : tokenize(text))
        {
            // Explicit line break from a real newline in the source string.
            if (token.type == LayoutToken.TokenType.NEWLINE)
            {
                addCenteredRow(container, currentRow);
                currentRow = new Table().center();
                currentRow.defaults().center();
                itemWidth = 0f;
                continue;
            }

            // Inline icon marker — wrap to a new row if it won't fit,
            // then add a scaled icon image.
            if (token.type == LayoutToken.TokenType.ICON)
            {
                float iconSize = 23f;
                float advance = iconSize + 4f;
                // A row that is still empty always takes the icon, so an icon never produces an
                // empty row even if maxWidth is under 23.
                if (itemWidth > 0f && itemWidth + iconSize > maxWidth)
                {
                    addCenteredRow(container, currentRow);
                    currentRow = new Table().center();
                    currentRow.defaults().center();
                    itemWidth = 0f;
                }

                TextureRegion icon = null;
                // A missing texture array or out-of-range index drops the icon silently and adds
                // no width.
                if (Assets.iconsSymbolsRegions != null && token.iconIndex >= 0 && token.iconIndex < Assets.iconsSymbolsRegions.length)
                {
                    icon = Assets.iconsSymbolsRegions[token.iconIndex];
                }

                if (icon != null && icon.getTexture() != null)
                {
                    // Nearest filtering keeps the small pixel icons sharp when scaled to 23 px.
                    icon.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    icon.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                    Image iconImg = new Image(new TextureRegionDrawable(icon));
                    iconImg.setScaling(Scaling.fit);
                    currentRow.add(iconImg).size(iconSize).padLeft(2f).padRight(2f).center();
                    // Advance counts the 2 px padding on each side: 23 + 4 = 27 per icon.
                    itemWidth += advance;
                }
                continue;
            }

            // Text token — split into words and spaces so we can wrap at
            // spaces and handle words longer than maxWidth by breaking
            // per-character.
            String[] parts = token.text.split("(?<=\\s)|(?=\\s)");

            for (String part : parts)
            {
                // The lookaround split can yield empty strings at the edges; they would add
                // zero-width labels.
                if (part.isEmpty()) continue;

                glyphLayout.setText(labelStyle.font, part);
                // The width is measured once per part; the same measure decides both the oversize
                // branch and wrapping.
                float partWidth = glyphLayout.width * fontScale;

                // Only a single part wider than the whole row is split by character; anything
                // narrower moves whole to the next row.
                if (partWidth > maxWidth)
                {
                    // Word itself exceeds maxWidth — break it character-by-
                    // character, wrapping onto new rows as needed.
                    if (currentRow.getChildren().size > 0)
                    {
                        addCenteredRow(container, currentRow);
                        currentRow = new Table().center();
                        currentRow.defaults().center();
                        itemWidth = 0f;
                    }

                    StringBuilder buffer = new StringBuilder();
                    for (int c = 0; c < part.length(); c++)
                    {
                        buffer.append(part.charAt(c));
                        glyphLayout.setText(labelStyle.font, buffer);

                        if (glyphLayout.width * fontScale > maxWidth)
                        {
                            // Flush the buffer minus its last character as a
                            // complete row, then start a fresh buffer with the
                            // character that didn't fit.
                            if (buffer.length() > 1)
                            {
                                char last = buffer.charAt(buffer.length() - 1);
                                buffer.setLength(buffer.length() - 1);
                                Label lbl = new Label(buffer.toString(), labelStyle);
                                lbl.setFontScale(fontScale);
                                lbl.setWrap(false);
                                lbl.setAlignment(Align.center);
                                currentRow.add(lbl).center();
                                addCenteredRow(container, currentRow);
                                currentRow = new Table().center();
                                currentRow.defaults().center();
                                buffer.setLength(0);
                                buffer.append(last);
                            }
                            else
                            {
                                Label lbl = new Label(buffer.toString(), labelStyle);
                                lbl.setFontScale(fontScale);
                                lbl.setWrap(false);
                                lbl.setAlignment(Align.center);
                                currentRow.add(lbl).center();
                                addCenteredRow(container, currentRow);
                                currentRow = new Table().center();
                                currentRow.defaults().center();
                                buffer.setLength(0);
                            }
                            itemWidth = 0f;
                        }
                    }

                    if (buffer.length() > 0)
                    {
                        Label lbl = new Label(buffer.toString(), labelStyle);
                        lbl.setFontScale(fontScale);
                        lbl.setWrap(false);
                        lbl.setAlignment(Align.center);
                        currentRow.add(lbl).center();
                        glyphLayout.setText(labelStyle.font, buffer);
                        // The leftover tail starts the new row, so later words wrap against its
                        // measured width.
                        itemWidth = glyphLayout.width * fontScale;
                    }
                }
                else
                {
                    // Whole word fits — wrap to a new row if it would push
                    // the current row past maxWidth.
                    if (itemWidth > 0f && itemWidth + partWidth > maxWidth)
                    {
                        addCenteredRow(container, currentRow);
                        currentRow = new Table().center();
                        currentRow.defaults().center();
                        itemWidth = 0f;
                    }
                    Label lbl = new Label(part, labelStyle);
                    lbl.setFontScale(fontScale);
                    lbl.setWrap(false);
                    lbl.setAlignment(Align.center);
                    currentRow.add(lbl).center();
                    itemWidth += partWidth;
                }
            }
        }

        // Skipped when empty so a trailing newline does not add a blank row.
        if (currentRow.getChildren().size > 0)
        {
            addCenteredRow(container, currentRow);
        }

        return container;
    }

    private static void addCenteredRow(Table container, Table row)
    {
        container.add(row).center().row();
    }

    /** Bumps the overlay to the top of the render order so it draws above all game UI. */
    public static void bringOverlayToFront()
    {
        if (overlay != null)
        {
            overlay.toFront();
        }
    }

    /** Removes the currently displayed popup and immediately shows a new one. */
    private static void replaceMessage(Stage stage, String newText, GameSettings settings)
    {
        // Only reached from the fade-out action, where currentPopup is still the faded panel;
        // clearing it makes the next call show directly instead of fading again.
        currentPopup.remove();
        currentPopup = null;
        showMessageWithCallback(stage, newText, settings);
    }

    private static void removePopup(Table popupTable)
    {
        popupTable.remove();
        if (currentPopup == popupTable)
        {
            currentPopup = null;
        }
    }

    public static void showMessage(Stage stage, String text)
    {
        showMessageWithCallback(stage, text, null);
    }

    public static void showMessageWithCallback(Stage stage, String text, final GameSettings settings)
    {
        // Stale popup from a different stage — remove it before proceeding.
        if (currentPopup != null && currentPopup.getStage() != stage)
        {
            currentPopup.remove();
            currentPopup = null;
        }

        // A popup is already on screen — fade it out, then show the new one.
        if (currentPopup != null)
        {
            // Clearing actions stops the show timer so the old removePopup cannot fire during the
            // replacement fade.
            currentPopup.clearActions();
            currentPopup.addAction(Actions.sequence(
                Actions.fadeOut(0.35f),
                Actions.run(() -> replaceMessage(stage, text, settings))
            ));
            // The new text is shown only after the 0.35 s fade-out via replaceMessage.
            return;
        }

        ensureOverlay(stage);

        // Mobile: restrict width to the area between worldAreaLeft and worldAreaRight.
        boolean isMobile = Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS;
        float popupWidthCap;
        if (isMobile)
        {
            float worldAreaWidth = GameScreen.worldAreaRight - GameScreen.worldAreaLeft;
            // At least 150 world units even if the gap is narrow; e.g. gap 400 gives a 360 cap.
            popupWidthCap = Math.max(150f, worldAreaWidth * 0.9f);
        }
        else
        {
            // Desktop width is 90% of the world width, clamped to 150..350; e.g. 1000 wide gives
            // 350.
            popupWidthCap = Math.max(150f, Math.min(350f, stage.getViewport().getWorldWidth() * 0.9f));
        }

        String plain = stripIconMarkers(text);
        // The font is chosen from the text without markers so marker characters do not affect
        // selection.
        Label.LabelStyle ls = new Label.LabelStyle(Assets.getFont(plain), Color.WHITE);
        Table groupContent = layoutText(text, ls, popupWidthCap, 1f);
        groupContent.pack();
        groupContent.align(Align.center);

        Table t = new Table();
        t.setBackground(new NinePatchDrawable(Assets.pleaseWaitBackdrop));
        t.defaults().center();
        t.setClip(true);
        t.pad(4f);
        t.add(groupContent).pad(4f).center().row();
        t.pack();

        final Table popup = t;
        float worldWidth = stage.getViewport().getWorldWidth();
        float screenHeight = stage.getViewport().getWorldHeight();
        // A positive playerStageX replaces the screen center as the horizontal anchor.
        float centerX = GameScreen.playerStageX > 0 ? GameScreen.playerStageX : (worldWidth / 2f);

        // Mobile — clamp between worldAreaLeft and worldAreaRight, at 85% of the height.
        final boolean mobile = isMobile;

        if (mobile)
        {
            float popupW = t.getWidth();
            float popupH = t.getHeight();
            float unitMid = centerX - popupW / 2f;
            float minPad = GameScreen.worldAreaLeft + 10f;
            float maxPad = GameScreen.worldAreaRight - popupW - 10f;
            // The lower bound wins if the two limits cross, so the popup then stays at worldAreaLeft +
            // 10.
            float finalX = Math.max(minPad, Math.min(unitMid, maxPad));
            t.setPosition(Math.round(finalX), Math.round(screenHeight * 0.85f - popupH));
        }
        else
        {
            float ux = centerX - t.getWidth() / 2f;
            // Desktop places the panel 80% of the free vertical space up from the bottom.
            float uy = (screenHeight - t.getHeight()) * 0.8f;
            t.setPosition(Math.round(ux), Math.round(uy));
        }
        // Starts fully transparent so the first frame does not flash before the fade-in.
        popup.getColor().a = 0f;

        overlay.addActor(popup);
        overlay.toFront();
        popup.toFront();
        popup.setZIndex(overlay.getChildren().size - 1);
        // Set before the actions start so a call arriving during the fade-in fades this panel out.
        currentPopup = popup;

        // Fade in, hold for 3s, fade out, then clean up.
        // A forever action runs in parallel to reposition the popup whenever
        // the stage viewport dimensions change (e.g. window resize).
        popup.addAction(Actions.parallel(
            Actions.sequence(
                Actions.fadeIn(0.35f),
                Actions.delay(3f),
                Actions.fadeOut(0.35f),
                Actions.run(() -> removePopup(popup))
            ),
            // Continuously keep the popup positioned correctly as long as it
            // is in the stage tree. Only recalculates position when the
            // viewport dimensions have actually changed.
            Actions.forever(new Action()
            {
                // Cache the last known viewport size so we can detect resizes.
                private float lastWidth = stage.getViewport().getWorldWidth();
                private float lastHeight = stage.getViewport().getWorldHeight();

                // Always returns false, so the forever wrapper never ends by itself; it stops only
                // when the popup is detached and its actions no longer run.
                @Override
                public boolean act(float delta)
                {
                    // Re-assert the overlay's front-most position every frame.
                    if (PopupMessage2.getOverlay() != null && PopupMessage2.getOverlay().getStage() != null)
                    {
                        PopupMessage2.getOverlay().toFront();
                        PopupMessage2.getOverlay().setZIndex(PopupMessage2.getOverlay().getStage().getRoot().getChildren().size - 1);
                    }

                    // Nothing more to do once the popup has been removed.
                    if (popup.getParent() == null) return false;

                    // Keep the popup on top of its sibling actors.
                    popup.toFront();
                    popup.setZIndex(popup.getParent().getChildren().size - 1);

                    // Only recompute position when the viewport size changed.
                    float curWidth = stage.getViewport().getWorldWidth();
                    float curHeight = stage.getViewport().getWorldHeight();
                    // Exact float equality is enough here since the values only change on a
                    // resize.
                    if (lastWidth == curWidth && lastHeight == curHeight) return false;

                    lastWidth = curWidth;
                    lastHeight = curHeight;

                    float centerX = GameScreen.playerStageX > 0 ? GameScreen.playerStageX : (curWidth / 2f);
                    float popupW = popup.getWidth();
                    float popupH = popup.getHeight();

                    if (mobile)
                    {
                        float unitMid = centerX - popupW / 2f;
                        float minPad = GameScreen.worldAreaLeft + 10f;
                        float maxPad = GameScreen.worldAreaRight - popupW - 10f;
                        float finalX = Math.max(minPad, Math.min(unitMid, maxPad));
                        popup.setPosition(Math.round(finalX), Math.round(curHeight * 0.85f - popupH));
                    }
                    else
                    {
                        popup.setPosition(Math.round(centerX - popupW / 2f), Math.round((curHeight - popupH) * 0.8f));
                    }

                    return false;
                }
            })
        ));
    }

    /**
     * Matches exactly the markers tokenize() accepts, so the stripped text is what appears as
     * plain text.
     */
    private static String stripIconMarkers(String text)
    {
        if (text == null || text.isEmpty())
        {
            return "";
        }

        StringBuilder stripped = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length())
        {
            if (i + 2 < text.length()
                && text.charAt(i) == (char) 0x00EE
                && text.charAt(i + 1) == (char) 0x0080
                && iconCodes.containsKey(text.charAt(i + 2)))
            {
                i += 3;
                continue;
            }

            stripped.append(text.charAt(i++));
        }
        return stripped.toString();
    }

    // ------------------------------------------------------------------
    // Token types produced by tokenize()
    // ------------------------------------------------------------------

    private static class LayoutToken
    {
        enum TokenType { TEXT, ICON, NEWLINE }

        final TokenType type;
        /**
         * Non-null only for TEXT tokens.
         */
        final String text;   // non-null only for TEXT tokens
        /**
         * -1 for non-icon tokens, which fails the index range check in layoutText.
         */
        final int iconIndex; // >= 0 only for ICON tokens; -1 for all others

        LayoutToken(TokenType type, String text, int iconIndex)
        {
            this.type = type;
            this.text = text;
            this.iconIndex = iconIndex;
        }

        static LayoutToken newlineToken()
        {
            return new LayoutToken(TokenType.NEWLINE, null, -1);
        }

        static LayoutToken iconToken(int iconIndex)
        {
            return new LayoutToken(TokenType.ICON, null, iconIndex);
        }

        static LayoutToken textToken(String text)
        {
            return new LayoutToken(TokenType.TEXT, text, -1);
        }
    }

}
