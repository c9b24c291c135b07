/*
 * Shows a fallback screen for a crash report: a title, a hint, the details text in a vertically
 * scrolling panel, and Copy and Close buttons. show builds a stage sized from the app's window
 * settings and makes it the input processor. It then builds a skin of 1x1 solid-colour textures
 * plus label and button styles, which the widgets look up by name. Copy and Ctrl+C put the details
 * on the clipboard; Close and Escape exit the application. render clears to black and draws the
 * stage, and dispose releases the stage, the skin and the four textures one by one.
 */
package app.cache;

import app.assets.Assets;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane.ScrollPaneStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import com.badlogic.gdx.utils.viewport.ScalingViewport;

public final class CrashScreen extends ScreenAdapter {
   private final GameApp app;
   private final String details;
   /**
    * Created in show; dispose checks each of these for null, so it also works if show never ran.
    */
   private Stage stage;
   private Skin skin;
   /**
    * Textures behind the skin drawables; this screen creates them in buildSkin and disposes them
    * itself.
    */
   private Texture bgTexture;
   private Texture panelTexture;
   private Texture btnUpTexture;
   private Texture btnDownTexture;

   public CrashScreen(GameApp app, String details) {
      this.app = app;
      // A null report becomes placeholder text, so the label, the clipboard copy and the shortcuts
      // always have a string.
      this.details = details != null ? details : "(no crash details)";
   }

   /**
    * Must run before any widget is built in show, because every label, scroll pane and button
    * looks its style up in this skin by name.
    */
   private void buildSkin() {
      this.skin = new Skin();
      Color black = Color.BLACK;
      this.bgTexture = createSolidTexture(black);
      this.panelTexture = createSolidTexture(new Color(0.95F, 0.95F, 0.95F, 1.0F));
      this.btnUpTexture = createSolidTexture(new Color(0.2F, 0.2F, 0.2F, 1.0F));
      this.btnDownTexture = createSolidTexture(new Color(0.12F, 0.12F, 0.12F, 1.0F));
      this.skin.add("bg", new TextureRegionDrawable(this.bgTexture), Drawable.class);
      this.skin.add("panel", new TextureRegionDrawable(this.panelTexture), Drawable.class);
      this.skin.add("btnUp", new TextureRegionDrawable(this.btnUpTexture), Drawable.class);
      this.skin.add("btnDown", new TextureRegionDrawable(this.btnDownTexture), Drawable.class);
      // The shared font is used when it is loaded; when Assets.defaultFont is null, a default
      // BitmapFont is created so the screen can still draw text.
      BitmapFont font = Assets.defaultFont;
      if (font == null) {
         font = new BitmapFont();
      }

      this.skin.add("font", font);
      // Title and body text are black on the light grey panel; the hint is a slightly lighter dark
      // grey.
      this.skin.add("title", new LabelStyle(font, black));
      this.skin.add("hint", new LabelStyle(font, new Color(0.15F, 0.15F, 0.15F, 1.0F)));
      this.skin.add("content", new LabelStyle(font, black));
      ScrollPaneStyle sp = new ScrollPaneStyle();
      sp.background = this.skin.getDrawable("panel");
      // Registered as "default" so new ScrollPane(body, skin) finds it without a style name.
      this.skin.add("default", sp, ScrollPaneStyle.class);
      TextButtonStyle bs = new TextButtonStyle();
      bs.up = this.skin.getDrawable("btnUp");
      bs.down = this.skin.getDrawable("btnDown");
      bs.font = font;
      bs.fontColor = Color.WHITE;
      this.skin.add("btn", bs);
   }

   /**
    * A 1x1 pixel filled with one colour, which TextureRegionDrawable stretches to any widget size;
    * the pixmap is freed once the texture has been created from it.
    */
   private static Texture createSolidTexture(Color color) {
      Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
      pixmap.setColor(color);
      pixmap.fill();
      Texture texture = new Texture(pixmap);
      pixmap.dispose();
      return texture;
   }

   @Override
   public void show() {
      int width = this.app.getSettings().getWindowWidth();
      int height = this.app.getSettings().getWindowHeight();
      // Scaling.fit keeps the configured window size as the world size and letterboxes other
      // aspect ratios; stage.getWidth and getHeight below report this world size.
      this.stage = new Stage(new ScalingViewport(Scaling.fit, width, height));
      // Making the stage the input processor is what lets the buttons and the key listener receive
      // events.
      Gdx.input.setInputProcessor(this.stage);
      this.buildSkin();
      Table root = new Table();
      root.setFillParent(true);
      root.setBackground(this.skin.getDrawable("bg"));
      root.pad(24.0F);
      this.stage.addActor(root);
      Table card = new Table();
      card.setBackground(this.skin.getDrawable("panel"));
      card.pad(16.0F);
      Label title = new Label("An unexpected error occurred", this.skin, "title");
      title.setAlignment(Align.left);
      Label hint = new Label("Copy the details below and send them to support/dev.", this.skin, "hint");
      hint.setAlignment(Align.left);
      Label body = new Label(this.details, this.skin, "content");
      body.setWrap(true);
      body.setAlignment(Align.topLeft);
      ScrollPane scrollPane = new ScrollPane(body, this.skin);
      scrollPane.setFadeScrollBars(false);
      // Horizontal scrolling is off, so the wrapped label takes the pane's width and scrolls only
      // vertically.
      scrollPane.setScrollingDisabled(true, false);
      scrollPane.setOverscroll(false, false);
      Actor copyBtn = new TextButton("Copy", this.skin, "btn");
      Actor exitBtn = new TextButton("Close", this.skin, "btn");
      copyBtn.addListener(new ClickListener() {
         @Override
         public void clicked(InputEvent event, float x, float y) {
            // Throwable is swallowed so that a clipboard failure on this screen cannot escape the
            // click handler.
            try {
               Gdx.app.getClipboard().setContents(CrashScreen.this.details);
            } catch (Throwable ignored) {
            }
         }
      });
      exitBtn.addListener(new ClickListener() {
         @Override
         public void clicked(InputEvent event, float x, float y) {
            try {
               Gdx.app.exit();
            } catch (Throwable ignored) {
            }
         }
      });
      Table buttons = new Table();
      buttons.add(copyBtn).height(42.0F).width(160.0F).padRight(12.0F);
      buttons.add(exitBtn).height(42.0F).width(160.0F);
      float cardMaxW = this.stage.getWidth();
      float cardMaxH = this.stage.getHeight();
      // The details area is at most 920x560, but it leaves 80 pixels of width and 220 of height
      // for padding, title, hint and buttons; with the default 640x360 window it is 560x140.
      float scrollWidth = Math.min(920.0F, cardMaxW - 80.0F);
      float scrollHeight = Math.min(560.0F, cardMaxH - 220.0F);
      card.add(title).growX().left().row();
      card.add(hint).growX().left().padTop(6.0F).row();
      card.add(scrollPane).width(scrollWidth).height(scrollHeight).padTop(12.0F).growX().row();
      card.add(buttons).padTop(12.0F).left();
      root.add(card).center();
      // Ctrl+C copies the details, Escape closes the app
      this.stage.addListener(new ClickListener() {
         @Override
         public boolean keyDown(InputEvent event, int keycode) {
            // Either Ctrl key counts; Gdx.input is polled because the key event itself carries
            // no modifier state.
            boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
            if (ctrl && keycode == Input.Keys.C) {
               try {
                  Gdx.app.getClipboard().setContents(CrashScreen.this.details);
               } catch (Throwable ignored) {
               }

               // Returning true marks the key as handled; any other key returns false and passes
               // on.
               return true;
            } else if (keycode == Input.Keys.ESCAPE) {
               try {
                  Gdx.app.exit();
               } catch (Throwable ignored) {
               }

               return true;
            } else {
               return false;
            }
         }
      });
   }

   @Override
   public void resize(int width, int height) {
      // The true argument recentres the camera, so the card stays centred after the window is
      // resized.
      this.stage.getViewport().update(width, height, true);
   }

   @Override
   public void dispose() {
      // Each release sits in its own try block, so a failure in one does not skip the rest.
      try {
         if (this.stage != null) {
            this.stage.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.skin != null) {
            this.skin.dispose();
         }
      } catch (Throwable ignored) {
      }

      // The skin holds these textures only through TextureRegionDrawables, which are not
      // Disposable and so are left alone by Skin.dispose; each texture is therefore disposed here.
      try {
         if (this.bgTexture != null) {
            this.bgTexture.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.panelTexture != null) {
            this.panelTexture.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.btnUpTexture != null) {
            this.btnUpTexture.dispose();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.btnDownTexture != null) {
            this.btnDownTexture.dispose();
         }
      } catch (Throwable ignored) {
      }
   }

   @Override
   public void render(float delta) {
      // Clears to opaque black each frame; act runs before draw so that actions and input state
      // are updated before drawing.
      Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      this.stage.act(delta);
      this.stage.draw();
   }
}
