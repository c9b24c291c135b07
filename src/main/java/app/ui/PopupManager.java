/*
 * Shows one short-lived item popup on a libGDX Stage at a time. showPopup loads an item or icon
 * sprite and sizes the panel from the settings, the platform and the viewport. It builds a Table
 * with icon, name, optional description and wrapped body text, then places it in a shared,
 * non-touchable overlay group. The static overlay and currentPopup fields carry state across
 * calls: each new popup removes the previous one. Attached actions fade it in, hold it, fade it
 * out and then call dismiss, while a per-frame action keeps it on top and re-centres it after a
 * viewport resize. Body text passes through parseTokens into text, icon and newline tokens, which
 * buildWrappedText lays out row by row.
 */
package app.ui;

import app.assets.Assets;
import app.assets.ItemAnimation;
import app.assets.TintedEffectAnimation;

import app.cache.GameSettings;

import hud.GameScreen;

import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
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
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gestisce il popup informativo con icona, nome e testo.
 *
 * - Si dissolve dopo 4 secondi (0.05s enter + 4s hold + 0.05s exit)
 *
 */
public class PopupManager {

	/**
	 * A single group reused across popups; ensureOverlay replaces it when showPopup is called with
	 * a different stage.
	 */
	private static Group overlay;
	/**
	 * Holds at most one popup; dismiss clears it only if it still points at the popup being
	 * dismissed.
	 */
	private static Actor currentPopup;

	/**
	 * Null until the first showPopup call.
	 */
	static Group getOverlay() {
		return overlay;
	}

	/**
	 * Porta l'overlay dei popup in primo piano, se esiste.
	 */
	public static void bringOverlayToFront() {
		if (overlay != null) {
			overlay.toFront();
		}
	}

	// ── Wrapping tokenizzato ─────────────────────────────────────────

	/** Costruisce una Table wrappata contenente labels per il testo normale
	 *  e immagini per i glifi icona. */
	private static Table buildWrappedText(String text, Label.LabelStyle infoStyle, float glyphSize, float wrapW, float fs) {
		// lineW tracks the width of the row being filled. A row is flushed when the next item
		// would pass wrapW, but only if the row already holds something, so an item wider than
		// wrapW still lands alone on its own row. With wrapW set to infinity, only NEWLINE tokens
		// start new rows.
		Table wrapTable = new Table();
		wrapTable.top().left();
		wrapTable.defaults().left();

		GlyphLayout g = new GlyphLayout();
		Table lineT = new Table().left();
		lineT.defaults().left();
		float lineW = 0f;

		for (Token t : parseTokens(text)) {
			if (t.kind == Token.TokenKind.NEWLINE) {
				wrapTable.add(lineT).left().row();
				lineT = new Table().left();
				lineT.defaults().left();
				lineW = 0f;
				continue;
			}

			if (t.kind == Token.TokenKind.ICON) {
				float iconW = glyphSize;
				// An icon counts as glyphSize plus 4 for its left and right padding.
				if (lineW > 0f && lineW + iconW > wrapW) {
					wrapTable.add(lineT).left().row();
					lineT = new Table().left();
					lineT.defaults().left();
					lineW = 0f;
				}
				// An index outside the loaded symbol regions drops the icon silently and leaves
				// lineW unchanged.
				TextureRegion icon = (Assets.iconsSymbolsRegions != null && t.iconIndex >= 0 && t.iconIndex < Assets.iconsSymbolsRegions.length)
						? Assets.iconsSymbolsRegions[t.iconIndex] : null;
				if (icon != null && icon.getTexture() != null) {
					// Filter and wrap are set on the shared Texture, so they apply to every region
					// drawn from it.
					icon.getTexture().setFilter(
							Texture.TextureFilter.Nearest,
							Texture.TextureFilter.Nearest
					);
					icon.getTexture().setWrap(
							Texture.TextureWrap.ClampToEdge,
							Texture.TextureWrap.ClampToEdge
					);
					Image img = new Image(new TextureRegionDrawable(icon));
					img.setScaling(Scaling.none);
					lineT.add(img).size(glyphSize).padLeft(2f).padRight(2f).center();
					lineW += glyphSize + 4f;
				}
			} else {
				// TEXT: splitta su whitespace, wrappa parola per parola
				for (String word : t.text.split("(?<=\\s)|(?=\\s)")) {
					if (word.isEmpty()) continue;
					g.setText(infoStyle.font, word);
					// Measured at the font's current scale, then multiplied by fs to match the
					// label's font scale.
					float wordW = g.width * fs;
					if (wordW > wrapW) {
						// Parola lunga: monta carattere per carattere
						if (lineT.getChildren().size > 0) {
							wrapTable.add(lineT).left().row();
							lineT = new Table().left();
							lineT.defaults().left();
							lineW = 0f;
						}
						StringBuilder sub = new StringBuilder();
						for (int ci = 0; ci < word.length(); ci++) {
							sub.append(word.charAt(ci));
							g.setText(infoStyle.font, sub);
							// When adding a character overflows, any earlier characters become a
							// finished row and the new character carries over. A single character
							// that is too wide on its own gets a row to itself.
							if (g.width * fs > wrapW) {
								if (sub.length() > 1) {
									char last = sub.charAt(sub.length() - 1);
									sub.setLength(sub.length() - 1);
									Label sl = new Label(sub.toString(), infoStyle);
									sl.setFontScale(fs); sl.setWrap(false); sl.setAlignment(Align.left);
									lineT.add(sl).left();
									wrapTable.add(lineT).left().row();
									lineT = new Table().left();
									lineT.defaults().left();
									sub.setLength(0);
									sub.append(last);
								} else {
									Label sl = new Label(sub.toString(), infoStyle);
									sl.setFontScale(fs); sl.setWrap(false); sl.setAlignment(Align.left);
									lineT.add(sl).left();
									wrapTable.add(lineT).left().row();
									lineT = new Table().left();
									lineT.defaults().left();
									sub.setLength(0);
								}
								lineW = 0f;
							}
						}
						if (sub.length() > 0) {
							Label sl = new Label(sub.toString(), infoStyle);
							sl.setFontScale(fs); sl.setWrap(false); sl.setAlignment(Align.left);
							lineT.add(sl).left();
							g.setText(infoStyle.font, sub);
							// The leftover piece stays on the open row, and lineW is set to its
							// width so the following words continue after it.
							lineW = g.width * fs;
						}
					} else if (lineW > 0f && lineW + wordW > wrapW) {
						wrapTable.add(lineT).left().row();
						lineT = new Table().left();
						lineT.defaults().left();
						lineW = 0f;
						Label wl = new Label(word, infoStyle);
						wl.setFontScale(fs); wl.setWrap(false); wl.setAlignment(Align.left);
						lineT.add(wl).left();
						lineW += wordW;
					} else {
						Label wl = new Label(word, infoStyle);
						wl.setFontScale(fs); wl.setWrap(false); wl.setAlignment(Align.left);
						lineT.add(wl).left();
						lineW += wordW;
					}
				}
			}
		}

		// Flushes the last row; empty text yields an empty table.
		if (lineT.getChildren().size > 0) {
			wrapTable.add(lineT).left().row();
		}
		return wrapTable;
	}

	// ── Overlay: layer effimero per i popup ──────────────────────

	/** Crea o ricrea il gruppo overlay per i popup e lo porta
	 * in cima al root dello stage. */
	private static void ensureOverlay(Stage stage) {
		// When the stage changes, the old group is removed from its stage before a new one is
		// made.
		if (overlay == null || overlay.getStage() != stage) {
			if (overlay != null) overlay.remove();
			overlay = new Group();
			overlay.setName("PopupOverlay");
			overlay.setTransform(false);
			// Disabled so the overlay never intercepts input meant for the actors beneath it.
			overlay.setTouchable(Touchable.disabled);
			stage.addActor(overlay);
		}
		overlay.toFront();
		overlay.setZIndex(stage.getRoot().getChildren().size - 1);
	}

	// ── Dismiss ────────────────────────────────────────────────────

	private static void dismiss(Table popup) {
		popup.remove();
		if (currentPopup == popup) currentPopup = null;
	}

	// ── Show popup ─────────────────────────────────────────────────

	public static void showPopup(Stage stage, int itemId, int itemType,
			String itemName, String itemDesc, String bodyText,
			GameSettings settings) {
		// Rimuovi popup precedente se presente
		if (currentPopup != null) {
			currentPopup.remove();
			currentPopup = null;
		}

		ensureOverlay(stage);

		boolean isMobile = (Gdx.app.getType() == Application.ApplicationType.Android
				|| Gdx.app.getType() == Application.ApplicationType.iOS);

		// The font is picked with the item name, and this one style serves the name, the
		// description and the body.
		Label.LabelStyle infoStyle = new Label.LabelStyle(Assets.getFont(itemName),
				Color.WHITE);

		// ── Carica l'icona ──
		TextureRegion sprite = null;
		// Type 4 takes frame 0 from the icon loader; every other type takes frame 0 from the item
		// loader. A missing entry leaves the popup without an icon.
		if (itemType == 4) {
			// Tipo 4: cerca in IconLoader
			TintedEffectAnimation iconAnim = Assets.iconLoader.getIcon(itemId);
			if (iconAnim != null) {
				sprite = iconAnim.spriteAt(0f);
			}
		} else {
			// Altri tipi: cerca in ItemLoader
			ItemAnimation itemAnim = Assets.itemLoader.getItem(itemId);
			if (itemAnim != null) {
				sprite = itemAnim.getRegion(0f);
			}
		}
		if (sprite != null && sprite.getTexture() != null) {
			sprite.getTexture().setFilter(
					Texture.TextureFilter.Nearest,
					Texture.TextureFilter.Nearest
			);
			sprite.getTexture().setWrap(
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge
			);
		}

		// ── Dimensioni ──
		float screenW = stage.getViewport().getWorldWidth();
		float screenH = stage.getViewport().getWorldHeight();
		// Only mobile scales by zoomScale; infoSize is 0 when there is no sprite, which drops the
		// icon column from the width sums.
		float fs = isMobile ? settings.zoomScale : 1.0f;
		float infoSize = (sprite != null) ? settings.getBlockSize() * fs : 0f;
		float popupW;

		if (isMobile) {
			// On mobile the width comes from the free span between worldAreaLeft and worldAreaRight, less
			// icon and padding, but never below 150.
			float panelW = (GameScreen.worldAreaRight - GameScreen.worldAreaLeft) * 0.9f;
			// Example: a span of 400 gives panelW 360; with infoSize 48 this leaves 360 - 56 - 12
			// = 292.
			popupW = Math.max(150, panelW - (infoSize > 0 ? infoSize + 8f : 0f) - 12);
		} else {
			// popupW ends up as the text column width, not the whole panel. With screenW 1280 and
			// infoSize 48: min(500, 1152) = 500, then 500 - 56 - 12 = 432. With screenW 200 the
			// result would be 112, so the floor of 150 applies.
			popupW = Math.min(500, screenW * 0.9f);
			float textW = popupW - (infoSize > 0 ? infoSize + 8 : 0) - 12;
			popupW = Math.max(150, textW);
		}

		// ── Costruisce il popup ──────────────────────────────────
		Table popup = new Table();
		popup.setTransform(false);
		popup.setBackground(new NinePatchDrawable(Assets.conversationBackdrop));
		popup.pad(6);
		popup.setTouchable(Touchable.disabled);

		// 1) Icona
		if (sprite != null) {
			// The sprite keeps its native pixel size, centred in an unscaled block-sized cell. A
			// 24px sprite in a 32 cell sits at offset 4; a sprite larger than the cell gets a
			// negative offset and overhangs.
			float cellSize = settings.getBlockSize();

			Image icon = new Image(new TextureRegionDrawable(sprite));
			icon.setScaling(Scaling.none);
			icon.setSize(sprite.getRegionWidth(), sprite.getRegionHeight());

			Group iconGroup = new Group();
			iconGroup.setTransform(true);
			iconGroup.setSize(cellSize, cellSize);
			iconGroup.addActor(icon);
			icon.setPosition(
					MathUtils.round(
							(cellSize - sprite.getRegionWidth())
									/ 2
					),
					MathUtils.round(
							(cellSize - sprite.getRegionHeight())
									/ 2
					));
			// On mobile the group is scaled by fs around its centre, matching the cell size
			// infoSize = blockSize * fs used below.
			if (isMobile) {
				iconGroup.setScale(fs);
				iconGroup.setOrigin(Align.center);
			}

			// Cella con iconGroup centrato
			Table iconCell = new Table();
			iconCell.defaults().center();
			iconCell.add(iconGroup).size(cellSize, cellSize).center();

			// Fitta nel popup: dimensione finale uguale a infoSize
			popup.add(iconCell).width(infoSize).height(infoSize).padRight(8).expandY().center();
		}

		// 2) Info block: nome + testi
		Table infoTable = new Table();

		Label nameLabel = new Label(itemName, infoStyle);
		nameLabel.setAlignment(Align.left);
		nameLabel.setFontScale(1.0f);
		nameLabel.setWrap(true);

		boolean hasDesc = itemDesc != null && !itemDesc.isEmpty();

		// Prima riga: nome a sinistra (70% della larghezza), itemDesc a destra senza a capo
		if (hasDesc) {
			// The description is laid out with infinite wrap width, so it stays on one line apart
			// from explicit newlines.
			infoTable.add(nameLabel).width(popupW * 0.70f).expandX().left();
			infoTable.add(buildWrappedText(itemDesc, infoStyle, 23f, Float.POSITIVE_INFINITY, 1.0f))
					.right().padRight(4);
		} else {
			infoTable.add(nameLabel).width(popupW).expandX().left();
		}
		infoTable.row();

		// Seconda riga: testo sotto il titolo (wrap su tutta la larghezza)
		infoTable.add(buildWrappedText(bodyText, infoStyle, 23f, popupW, 1.0f))
				.colspan(2).minWidth(popupW).padTop(6).left();

		popup.add(infoTable).expandY().center().row();

		// Dimensiona a contenuto
		popup.pack();

		// 3) Altezza minima pari a un blocco; posizione centrata su GameScreen.playerStageX
		//    o, se non valido, al centro dello stage
		float iconH = settings.getBlockSize();
		// Runs after pack, so short content is stretched to at least one block in height.
		if (popup.getHeight() < iconH) {
			popup.setHeight(iconH);
		}
		// A playerStageX of 0 or less is treated as unset, and the popup centres on the stage
		// instead.
		float anchorX = (GameScreen.playerStageX > 0) ? GameScreen.playerStageX : screenW / 2f;
		if (isMobile) {
			float pw = popup.getWidth(), ph = popup.getHeight();
			float px = anchorX - pw / 2f;
			float py;
			// Schermo orizzontale: in basso; verticale: a metà altezza
			if (screenW >= screenH) {
				// Landscape example: screenH 720 and ph 100 give 115.2 - 50 = 65.2, centring the
				// popup at 16% of the height.
				py = screenH * 0.16f - ph / 2f;
			} else {
				py = screenH * 0.5f - ph / 2f;
			}
			// Clamped to stay 10 units inside the worldAreaLeft..worldAreaRight span; when the popup is
			// wider than that span the left bound wins.
			px = Math.max(GameScreen.worldAreaLeft + 10, Math.min(px,
					GameScreen.worldAreaRight - pw - 10));
			// Keeps the popup at least 10 units above the bottom edge.
			py = Math.max(10, py);
			popup.setPosition(Math.round(px), Math.round(py));
		} else {
			float finalX = anchorX - popup.getWidth() / 2f;
			// Desktop has no clamping: screenH 720 and height 100 give 310 - 90 = 220, i.e. 90
			// below vertical centre.
			float finalY = (screenH - popup.getHeight()) / 2f - 90f;
			popup.setPosition(Math.round(finalX), Math.round(finalY));
		}

		// Aggiungi al gruppo overlay
		popup.getColor().a = 0;
		overlay.addActor(popup);

		// Porta l'overlay in cima
		overlay.toFront();
		// Porta il popup in cima all'overlay
		popup.toFront();
		popup.setZIndex(overlay.getChildren().size - 1);

		currentPopup = popup;

		// ── Animazione: dissolvenza e sincronizzazione della posizione ogni frame ──
		final boolean mobile = isMobile;
		// The visible sequence lasts 4.1 seconds. The forever branch never completes, so the
		// parallel action ends only when dismiss takes the popup off the stage.
		popup.addAction(Actions.parallel(
				Actions.sequence(
						Actions.fadeIn(0.05f),
						Actions.delay(4f),
						Actions.fadeOut(0.05f),
						Actions.run(() -> dismiss(popup))
				),
				// Action trasparente: ad ogni frame porta l'overlay in cima
				// e sincronizza la posizione del popup
				Actions.forever(new Action() {
					// Sizes captured at creation, so the first frame does not trigger a
					// reposition.
					private float lastScreenW = stage.getViewport().getWorldWidth();
					private float lastScreenH = stage.getViewport().getWorldHeight();

					@Override
					public boolean act(float delta) {
						if (overlay != null && overlay.getStage() != null) {
							overlay.toFront();
							overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
						}
						if (popup.getParent() != null) {
							popup.toFront();
							popup.setZIndex(popup.getParent().getChildren().size - 1);

							// Sincronizza la posizione se lo schermo è stato ridimensionato
							float curW = stage.getViewport().getWorldWidth();
							float curH = stage.getViewport().getWorldHeight();
							// Repeats showPopup's placement rules with the current sizes; the two
							// blocks must be changed together to keep initial and resized
							// positions consistent.
							if (lastScreenW != curW || lastScreenH != curH) {
								lastScreenW = curW;
								lastScreenH = curH;
								float ax = (GameScreen.playerStageX > 0) ? GameScreen.playerStageX : curW / 2f;
								float w = popup.getWidth();
								float h = popup.getHeight();
								if (mobile) {
									float px = ax - w / 2f;
									float py2;
									if (curW >= curH) {
										py2 = curH * 0.16f - h / 2f;
									} else {
										py2 = curH * 0.5f - h / 2f;
									}
									px = Math.max(GameScreen.worldAreaLeft + 10, Math.min(px,
											GameScreen.worldAreaRight - w - 10));
									py2 = Math.max(10, py2);
									popup.setPosition(Math.round(px), Math.round(py2));
								} else {
									float finalX = ax - w / 2f;
									float finalY = (curH - h) / 2f - 90f;
									popup.setPosition(Math.round(finalX), Math.round(finalY));
								}
							}
						}
						return false;
					}
				})
		));
	}

	// ── Tokenizzazione del testo ───────────────────────
	// Converte il testo in una lista di token TEXT / ICON / NEWLINE:
	// la sequenza 'î' + U+0080 + carattere presente nella mappa diventa un'icona.

	private static class Token {
		/**
		 * text is set only for TEXT tokens and iconIndex only for ICON tokens; the unused field is
		 * null or -1.
		 */
		final TokenKind kind;
		final String text;
		final int iconIndex;

		enum TokenKind { TEXT, ICON, NEWLINE }

		Token(TokenKind kind, String text, int iconIndex) {
			this.kind = kind;
			this.text = text;
			this.iconIndex = iconIndex;
		}

		static Token newlineToken() {
			return new Token(TokenKind.NEWLINE, null, -1);
		}

		static Token iconToken(int idx) {
			return new Token(TokenKind.ICON, null, idx);
		}

		static Token textToken(String text) {
			return new Token(TokenKind.TEXT, text, -1);
		}
	}

	/** Mappa carattere marcatore → indice icona */
	private static final Map<Character, Integer> iconIndexByChar = new HashMap<>();
	static {
		// U+0081 through U+0098 map in order to indices 0 through 23; U+0080 and any later
		// character are not markers.
		iconIndexByChar.put('\u0081', 0);
		iconIndexByChar.put('\u0082', 1);
		iconIndexByChar.put('\u0083', 2);
		iconIndexByChar.put('\u0084', 3);
		iconIndexByChar.put('\u0085', 4);
		iconIndexByChar.put('\u0086', 5);
		iconIndexByChar.put('\u0087', 6);
		iconIndexByChar.put('\u0088', 7);
		iconIndexByChar.put('\u0089', 8);
		iconIndexByChar.put('\u008A', 9);
		iconIndexByChar.put('\u008B', 10);
		iconIndexByChar.put('\u008C', 11);
		iconIndexByChar.put('\u008D', 12);
		iconIndexByChar.put('\u008E', 13);
		iconIndexByChar.put('\u008F', 14);
		iconIndexByChar.put('\u0090', 15);
		iconIndexByChar.put('\u0091', 16);
		iconIndexByChar.put('\u0092', 17);
		iconIndexByChar.put('\u0093', 18);
		iconIndexByChar.put('\u0094', 19);
		iconIndexByChar.put('\u0095', 20);
		iconIndexByChar.put('\u0096', 21);
		iconIndexByChar.put('\u0097', 22);
		iconIndexByChar.put('\u0098', 23);
	}

	/**
	 * Scans once from left to right, buffering plain characters. A newline or marker flushes the
	 * buffer first, so token order follows the text. Example: "a", 'î', U+0080, U+0082, "b",
	 * newline gives TEXT "a", ICON 1, TEXT "b", NEWLINE.
	 */
	private static List<Token> parseTokens(String text) {
		List<Token> tokens = new ArrayList<Token>();
		StringBuilder buf = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\n') {
				if (buf.length() > 0) {
					tokens.add(Token.textToken(buf.toString()));
					buf.setLength(0);
				}
				tokens.add(Token.newlineToken());
				i++;
				continue;
			}
			// Controlla marcatore icona: 'î' + U+0080 + carattere della mappa
			if (i + 2 < text.length()
					&& text.charAt(i) == 'î'
					&& text.charAt(i + 1) == '\u0080'
					&& iconIndexByChar.containsKey(text.charAt(i + 2))) {
				if (buf.length() > 0) {
					tokens.add(Token.textToken(buf.toString()));
					buf.setLength(0);
				}
				int iconIdx = iconIndexByChar.get(text.charAt(i + 2));
				tokens.add(Token.iconToken(iconIdx));
				i += 3;
				continue;
			}
			buf.append(c);
			i++;
		}
		// Text after the last newline or icon is emitted here; empty input yields an empty list.
		if (buf.length() > 0) {
			tokens.add(Token.textToken(buf.toString()));
		}
		return tokens;
	}
}
