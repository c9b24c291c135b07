/*
 * Shows one short-lived message popup on a scene2d Stage that fades in, stays about three seconds
 * and fades out. showWithCallback splits the message into text, icon and line-break segments.
 * buildMessageTable lays them out as centered rows of labels and images that wrap at a width
 * chosen by platform. The finished table goes into a shared overlay group that cannot be touched
 * and sits on top of the stage. The static fields currentPopup and overlay carry state between
 * calls, so a new call while a popup is visible fades the old one out before replaceCurrent builds
 * the new one.
 */
package app.ui;

import com.badlogic.gdx.utils.Scaling;

import app.assets.Assets;
import app.cache.GameSettings;

import hud.GameScreen;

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
import com.badlogic.gdx.utils.Align;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.badlogic.gdx.graphics.Texture;

public class PopupMessage {
    /**
     * The popup now shown or fading, or null when there is none. removeIfCurrent clears it only if
     * it still points at the same popup, so a late callback from an older popup never clears a
     * newer one.
     */
    public static Actor currentPopup = null;

    static Group getOverlay() { return overlay; }
    /**
     * Created lazily by ensureOverlay and replaced when popups are shown on a different stage;
     * until then bringOverlayToFront does nothing.
     */
    private static Group overlay = null;

    // Third character of a three-character icon marker -> index into Assets.iconsSymbolsRegions
    private static final Map<Character,Integer> iconIndexByChar = new HashMap<>();
    static {
        iconIndexByChar.put('\u0081',0);
        iconIndexByChar.put('\u0082',1);
        iconIndexByChar.put('\u0083',2);
        iconIndexByChar.put('\u0084',3);
        iconIndexByChar.put('\u0085',4);
        iconIndexByChar.put('\u0086',5);
        iconIndexByChar.put('\u0087',6);
        iconIndexByChar.put('\u0088',7);
        iconIndexByChar.put('\u0089',8);
        iconIndexByChar.put('\u008A',9);
        iconIndexByChar.put('\u008B',10);
        iconIndexByChar.put('\u008C',11);
        iconIndexByChar.put('\u008D',12);
        iconIndexByChar.put('\u008E',13);
        iconIndexByChar.put('\u008F',14);
        iconIndexByChar.put('\u0090',15);
        iconIndexByChar.put('\u0091',16);
        iconIndexByChar.put('\u0092',17);
        iconIndexByChar.put('\u0093',18);
        iconIndexByChar.put('\u0094',19);
        iconIndexByChar.put('\u0095',20);
        iconIndexByChar.put('\u0096',21);
        iconIndexByChar.put('\u0097',22);
        iconIndexByChar.put('\u0098',23);
    }

    public static void bringOverlayToFront() {
        if (overlay != null) overlay.toFront();
    }

    /**
     * One parsed piece of a message. iconIndex is -1 for text and newline pieces, and text is null
     * for icon and newline pieces.
     */
    private static class Segment {
        enum Kind { TEXT, ICON, NEWLINE }
        final Kind kind; final String text; final int iconIndex;
        Segment(Kind k, String t, int i){ kind=k; text=t; iconIndex=i; }
        static Segment text(String t){ return new Segment(Kind.TEXT, t, -1); }
        static Segment icon(int i){ return new Segment(Kind.ICON, null, i); }
        static Segment newline(){ return new Segment(Kind.NEWLINE, null, -1); }
    }

    /**
     * Scans the input once and collects plain characters in sb, flushing them as a TEXT segment
     * before each newline or icon. Example: "a\nb" gives TEXT "a", NEWLINE, TEXT "b". Consecutive
     * newlines give consecutive NEWLINE segments with no empty text between them. An empty input
     * gives an empty list.
     */
    private static List<Segment> parseSegments(String input) {
        List<Segment> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (c == '\n') { if (sb.length()>0){ out.add(Segment.text(sb.toString())); sb.setLength(0);} out.add(Segment.newline()); continue; }

            // i + 2 < length makes sure all three marker characters exist. If the third character
            // is not in the map, the first character is kept as ordinary text and scanning goes on
            // from the next one.
            if (i + 2 < input.length()
                && input.charAt(i)=='î'
                && input.charAt(i+1)=='\u0080'
                && iconIndexByChar.containsKey(input.charAt(i+2))) {
                if (sb.length()>0){ out.add(Segment.text(sb.toString())); sb.setLength(0); }
                out.add(Segment.icon(iconIndexByChar.get(input.charAt(i+2))));
                // Together with the loop's i++, this skips the whole three-character marker.
                i += 2;
                continue;
            }

            sb.append(c);
        }
        if (sb.length()>0) out.add(Segment.text(sb.toString()));
        return out;
    }

    /**
     * Ending the body row after each added row stacks rows vertically, each centered.
     */
    private static void addRow(Table table, Table row) { table.add(row).center().row(); }

    /**
     * Greedy wrapping. rowW estimates the width of the open row from GlyphLayout widths scaled by
     * fontScale. A new row starts when the next item would go past maxLabelWidth, but only if rowW
     * > 0, so an item on an empty row is always placed. Each word and each whitespace run becomes
     * its own Label.
     */
    private static Table buildMessageTable(String message, Label.LabelStyle style, float maxLabelWidth, float fontScale) {
        final float iconSize = 23f;
        Table body = new Table(); body.top().center(); body.defaults().center();

        final com.badlogic.gdx.graphics.g2d.GlyphLayout layout = new com.badlogic.gdx.graphics.g2d.GlyphLayout();
        Table row = new Table().center(); row.defaults().center();
        float rowW = 0f;

        for (Segment seg : parseSegments(message)) {
            if (seg.kind==Segment.Kind.NEWLINE) { addRow(body,row); row=new Table().center(); row.defaults().center(); rowW=0f; continue; }

            if (seg.kind==Segment.Kind.ICON) {
                // The wrap test uses iconSize alone, but rowW later adds iconSize plus the 2f
                // padding on each side. Example: maxLabelWidth 150 and rowW 130 give 130 + 23 >
                // 150, so the icon starts a new row.
                if (rowW>0 && rowW+iconSize>maxLabelWidth) { addRow(body,row); row=new Table().center(); row.defaults().center(); rowW=0f; }
                com.badlogic.gdx.graphics.g2d.TextureRegion tex =
                    (Assets.iconsSymbolsRegions!=null && seg.iconIndex>=0 && seg.iconIndex<Assets.iconsSymbolsRegions.length)
                        ? Assets.iconsSymbolsRegions[seg.iconIndex] : null;
                // When the index is out of range or the region or texture is missing, nothing is
                // added and rowW stays the same.
                if (tex!=null && tex.getTexture()!=null) {
                    // Filter and wrap are set on the whole texture, so they apply to every region
                    // that shares it.
                    tex.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    tex.getTexture().setWrap(Texture.TextureWrap.ClampToEdge,  Texture.TextureWrap.ClampToEdge);
                    Image img = new Image(new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(tex));
                    img.setScaling(Scaling.fit);
                    row.add(img).size(iconSize).padLeft(2f).padRight(2f).center();
                    rowW += iconSize+4f;
                }
                continue;
            }

            // The lookaround split cuts at both sides of each whitespace character and keeps it as
            // its own token. Example: "ab cd" becomes "ab", " ", "cd". Empty tokens that the split
            // can produce are skipped.
            for (String w : seg.text.split("(?<=\\s)|(?=\\s)")) {
                if (w.isEmpty()) continue;
                layout.setText(style.font, w);
                float wWidth = layout.width * fontScale;

                if (wWidth > maxLabelWidth) {
                    // Word wider than a whole row: break it character by character
                    if (row.getChildren().size>0){ addRow(body,row); row=new Table().center(); row.defaults().center(); rowW=0f; }
                    StringBuilder buf = new StringBuilder();
                    for (int c = 0; c < w.length(); c++) {
                        buf.append(w.charAt(c));
                        layout.setText(style.font, buf);
                        // On overflow, the last character is moved to start the next piece.
                        // Example: if "abcd" fits but "abcde" does not, "abcd" fills a row and the
                        // buffer restarts with "e".
                        if (layout.width * fontScale > maxLabelWidth) {
                            if (buf.length() > 1) {
                                char leftover = buf.charAt(buf.length()-1);
                                buf.setLength(buf.length()-1);
                                Label l = new Label(buf.toString(), style);
                                l.setFontScale(fontScale); l.setWrap(false); l.setAlignment(Align.center);
                                row.add(l).center(); addRow(body,row); row=new Table().center(); row.defaults().center();
                                buf.setLength(0); buf.append(leftover);
                            } else {
                                Label l = new Label(buf.toString(), style);
                                l.setFontScale(fontScale); l.setWrap(false); l.setAlignment(Align.center);
                                row.add(l).center(); addRow(body,row); row=new Table().center(); row.defaults().center(); buf.setLength(0);
                            }
                            rowW = 0f;
                        }
                    }
                    // The last piece stays on the open row, and rowW becomes its width so that
                    // following words can share the row.
                    if (buf.length()>0){
                        Label l = new Label(buf.toString(), style);
                        l.setFontScale(fontScale); l.setWrap(false); l.setAlignment(Align.center);
                        row.add(l).center(); layout.setText(style.font, buf); rowW = layout.width*fontScale;
                    }
                    continue;
                }

                // The common case: the token is added to the open row or, if it doesn't fit, to a
                // fresh one.
                if (rowW>0 && rowW + wWidth > maxLabelWidth) { addRow(body,row); row=new Table().center(); row.defaults().center(); rowW=0f; }
                Label l = new Label(w, style);
                l.setFontScale(fontScale); l.setWrap(false); l.setAlignment(Align.center);
                row.add(l).center();
                rowW += wWidth;
            }
        }
        // A NEWLINE segment adds its row even when that row is empty, so "a\n\nb" has a blank row
        // in the middle. A trailing empty row is not added.
        if (row.getChildren().size>0) addRow(body,row);
        return body;
    }

    /**
     * Keeps the overlay if it is already on this stage. Otherwise it detaches the old one and
     * builds a new one here. Touchable.disabled means popups never take input away from the actors
     * below them.
     */
    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupMessageOverlay");
            overlay.setTransform(false);
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        overlay.toFront();
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    /**
     * Runs after the old popup's fade-out. Because currentPopup is null by the time
     * showWithCallback is called again, the new popup is built directly.
     */
    private static void replaceCurrent(Stage stage, String message, GameSettings settings) {
        currentPopup.remove();
        currentPopup = null;
        showWithCallback(stage, message, settings);
    }

    private static void removeIfCurrent(Table popup) {
        popup.remove();
        if (currentPopup == popup) currentPopup = null;
    }

    public static void show(Stage stage, String message) {
        showWithCallback(stage, message, null);
    }

    public static void showWithCallback(Stage stage, String message, GameSettings settings) {
        // A popup on another stage is removed right away with no fade.
        if (currentPopup != null && currentPopup.getStage() != stage) { currentPopup.remove(); currentPopup = null; }

        if (currentPopup != null) {
            // clearActions cancels the old popup's display timer and repositioning loop. If more
            // calls arrive during the 0.35s fade, each one replaces the pending replacement, so
            // only the latest message is shown.
            currentPopup.clearActions();
            currentPopup.addAction(Actions.sequence(Actions.fadeOut(0.35f), Actions.run(() -> replaceCurrent(stage, message, settings))));
            return;
        }

        ensureOverlay(stage);

        Application.ApplicationType type = Gdx.app.getType();
        boolean isMobile = (type == Application.ApplicationType.Android || type == Application.ApplicationType.iOS);

        // On mobile the width is 90% of the world area with a minimum of 150. On desktop it is 90%
        // of the viewport width, clamped to 150–350. Example: a viewport 800 wide gives 720, then
        // 350; one 100 wide gives 90, then 150.
        float maxLabelWidth = isMobile
            ? Math.max(150f, (GameScreen.worldAreaRight - GameScreen.worldAreaLeft) * 0.9f)
            : Math.max(150f, Math.min(350f, stage.getViewport().getWorldWidth() * 0.9f));

        // The font is picked from the text with icon markers removed, so the marker characters
        // play no part in choosing it.
        String visibleText = stripIconMarkers(message);
        Label.LabelStyle style = new Label.LabelStyle(Assets.getFont(visibleText), com.badlogic.gdx.graphics.Color.WHITE);

        Table popup = new Table();
        popup.setBackground(new NinePatchDrawable(Assets.pleaseWaitBackdrop));
        final float basePad = 4f;
        popup.defaults().center();
        popup.setClip(true);
        popup.pad(basePad);

        // The popup is laid out once here at scale 1. Later resizes only move it and never rebuild
        // it.
        Table inner = buildMessageTable(message, style, maxLabelWidth, 1.0f);
        inner.pack();
        inner.align(Align.center);
        popup.add(inner).pad(basePad).center().row();
        popup.pack();

        float cameraWidth = stage.getViewport().getWorldWidth();
        float cameraHeight = stage.getViewport().getWorldHeight();
        // When playerStageX is positive it is used as the horizontal center instead of half the
        // viewport value.
        float centerX = GameScreen.playerStageX > 0f ? GameScreen.playerStageX : cameraWidth / 2f;

        // Mobile clamps x inside the world area with 10-unit margins and centers vertically.
        // Example: worldAreaLeft 0, worldAreaRight 400, width 200, centerX 350 give 250 against
        // maxX 190, so x = 190. If the popup is wider than the area, maxX < minX and x becomes
        // minX. Desktop does no clamping and places the popup at 40% of the free height.
        if (isMobile) {
            float popupWidth = popup.getWidth();
            float popupHeight = popup.getHeight();
            float minX = GameScreen.worldAreaLeft + 10f;
            float maxX = GameScreen.worldAreaRight - popupWidth - 10f;
            float x = Math.max(minX, Math.min(centerX - popupWidth / 2f, maxX));
            float y = (cameraHeight - popupHeight) / 2f;
            popup.setPosition(Math.round(x), Math.round(y));
        } else {
            float x = centerX - popup.getWidth() / 2f;
            float y = (cameraHeight - popup.getHeight()) * 0.4f;
            popup.setPosition(Math.round(x), Math.round(y));
        }

        // Starting fully transparent lets fadeIn run from 0 to 1.
        popup.getColor().a = 0f;
        overlay.addActor(popup);
        overlay.toFront();
        popup.toFront();
        popup.setZIndex(overlay.getChildren().size - 1);
        currentPopup = popup;

        final boolean isMobileFinal = isMobile;

        // The timed sequence lasts 3.7s in total. The forever branch never finishes, so the
        // parallel action ends only through clearActions or removal of the popup.
        popup.addAction(Actions.parallel(
            Actions.sequence(
                Actions.fadeIn(0.35f),
                Actions.delay(3f),
                Actions.fadeOut(0.35f),
                Actions.run(() -> removeIfCurrent(popup))
            ),
            // Keeps overlay and popup on top and repositions the popup when the viewport size changes
            Actions.forever(new Action() {
                // These hold the viewport size when the action was created, so the popup is moved
                // only after a real resize.
                private float lastSX = stage.getViewport().getWorldWidth();
                private float lastSY = stage.getViewport().getWorldHeight();

                @Override public boolean act(float delta) {
                    if (getOverlay()!=null && getOverlay().getStage()!=null) {
                        getOverlay().toFront();
                        getOverlay().setZIndex(getOverlay().getStage().getRoot().getChildren().size - 1);
                    }
                    if (popup.getParent() != null) {
                        popup.toFront();
                        popup.setZIndex(popup.getParent().getChildren().size - 1);

                        float sx = stage.getViewport().getWorldWidth();
                        float sy = stage.getViewport().getWorldHeight();
                        // Position uses the same rules as the first placement, with the current
                        // size and player position.
                        if (lastSX != sx || lastSY != sy) {
                            lastSX = sx; lastSY = sy;
                            float cx = GameScreen.playerStageX > 0f ? GameScreen.playerStageX : sx / 2f;
                            float popW = popup.getWidth();
                            float popH = popup.getHeight();
                            if (isMobileFinal) {
                                float minX = GameScreen.worldAreaLeft + 10f;
                                float maxX = GameScreen.worldAreaRight - popW - 10f;
                                float x = Math.max(minX, Math.min(cx - popW / 2f, maxX));
                                float y = (sy - popH) / 2f;
                                popup.setPosition(Math.round(x), Math.round(y));
                            } else {
                                popup.setPosition(Math.round(cx - popW / 2f),
                                    Math.round((sy - popH) * 0.4f));
                            }
                        }
                    }
                    // Returning false keeps this action running every frame.
                    return false;
                }
            })
        ));
    }

    /**
     * Uses the same marker test as parseSegments but drops the markers entirely. Newlines are
     * kept, and null gives an empty string.
     */
    private static String stripIconMarkers(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            if (i + 2 < s.length()
                && s.charAt(i)=='î'
                && s.charAt(i+1)=='\u0080'
                && iconIndexByChar.containsKey(s.charAt(i+2))) { i += 3; continue; }
            out.append(s.charAt(i)); i++;
        }
        return out.toString();
    }
}
