/*
 * Shows short-lived text labels at world positions that rise by one block and disappear after 1.1
 * time units. addText measures each string once at font scale 1 and appends an Entry to a deque
 * capped at 50. render drops every label when the player's Z level changes, then pops expired
 * entries from the front and draws the rest through a temporarily scaled projection. Both methods
 * force the shared font's scale to 1. render puts back the batch projection and resets the font
 * color before returning.
 */
package app.listener;

import app.cache.GameSettings;
import com.badlogic.gdx.graphics.OrthographicCamera;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayDeque;

public class FloatingText {
  private final BitmapFont font;
  /**
   * Ordered oldest first. render expires entries only from the front, so expiry assumes the time
   * values passed to addText never decrease.
   */
  private final ArrayDeque<Entry> entries = new ArrayDeque<>();
  private final GlyphLayout layout = new GlyphLayout();
  /**
   * Because it starts at Integer.MIN_VALUE, the first render clears entries added before it,
   * unless getPlayerZ() returns that exact value.
   */
  private int lastPlayerZ = Integer.MIN_VALUE;
  /**
   * Reused for each entry so the shared Color constants returned by colorFor are never modified.
   */
  private final Color textColor = new Color(Color.WHITE);
  /**
   * Its alpha is overwritten on every shadowed draw, so only its RGB is fixed.
   */
  private final Color shadowColor = new Color(0.0F, 0.0F, 0.0F, 1.0F);
  private final Color outlineColor = new Color(0.0F, 0.0F, 0.0F, 1.0F);
  private final Matrix4 transform = new Matrix4();
  private final Matrix4 projectionMatrix = new Matrix4();

  public FloatingText(BitmapFont font) {
    this.font = font;
    font.getData().setScale(1.0F);
    font.setUseIntegerPositions(true);
  }

  private static float clamp01(float value) {
    if (value < 0.0F) {
      value = 0.0F;
    } else if (value > 1.0F) {
      value = 1.0F;
    }

    return value;
  }

  /**
   * With mobShadow, this draws one outline copy shifted right and down at 55% of alpha, then four
   * shadow copies shifted left, right, down and up at 90%. The real text comes last, so it sits on
   * top. alpha scales only these copies; the text itself uses color unchanged.
   */
  private void drawWithShadow(
      SpriteBatch batch, String text, float x, float y, Color color, float alpha, boolean mobShadow,
      float outlineOffset) {
    if (mobShadow) {
      Color sc = this.outlineColor;
      sc.a = alpha * 0.55F;
      this.font.setColor(sc);
      this.font.draw(batch, text, x + outlineOffset, y - outlineOffset);
      sc = this.shadowColor;
      sc.a = alpha * 0.9F;
      this.font.setColor(sc);
      this.font.draw(batch, text, x - outlineOffset, y);
      this.font.draw(batch, text, x + outlineOffset, y);
      this.font.draw(batch, text, x, y - outlineOffset);
      this.font.draw(batch, text, x, y + outlineOffset);
    }

    this.font.setColor(color);
    this.font.draw(batch, text, x, y);
  }


  /**
   * Returns the shared library constants, so callers copy the channels instead of changing them.
   */
  private Color colorFor(int type) {
    switch (type) {
      case 2:
        return Color.RED;
      case 3:
        return Color.GREEN;
      default:
        return Color.WHITE;
    }
  }

  public void addText(float worldX, float worldY, int type, String text, float time, boolean mobShadow) {
    // Null or empty text creates no entry.
    if (text != null && !text.isEmpty()) {
      // Measure at scale 1, then restore the font's previous scale
      float oldScaleX = this.font.getData().scaleX;
      float oldScaleY = this.font.getData().scaleY;
      this.font.getData().setScale(1.0F);
      this.layout.setText(this.font, text);
      float width = this.layout.width;
      this.font.getData().setScale(oldScaleX, oldScaleY);
      this.entries.addLast(new Entry(text, type, time, worldX, worldY, width, mobShadow));

      // Adding a 51st entry evicts the oldest, so at most 50 are queued.
      while (this.entries.size() > 50) {
        this.entries.removeFirst();
      }
    }
  }

  public void render(SpriteBatch batch, OrthographicCamera camera, GameSettings config, float now, float zoom) {
    int playerZ = config.getPlayerZ();
    if (playerZ != this.lastPlayerZ) {
      this.entries.clear();
      this.lastPlayerZ = playerZ;
    }

    // For example, an entry added at time 10.0 is removed once now reaches 11.1.
    while (!this.entries.isEmpty() && now - entries.peekFirst().time >= 1.1F) {
      this.entries.removeFirst();
    }

    if (!this.entries.isEmpty()) {
      // Draw through a scaled, Y-flipped projection; positions are divided back by the scale
      this.projectionMatrix.set(batch.getProjectionMatrix());
      this.transform.set(this.projectionMatrix).scale(zoom, -zoom, 1.0F);
      batch.setProjectionMatrix(this.transform);
      this.font.getData().setScale(1.0F);
      // sx undoes the zoom. Under a projection scaled by (zoom, -zoom), a point passed as (x/zoom,
      // -y/zoom) lands back at (x, y) in the original projection.
      float sx = 1.0F / zoom;
      float riseDistance = config.getBlockSize() * 1.0F;

      for (Entry entry : entries) {
        float start = now - entry.time;
        // Catches expired entries that sit behind a younger front entry, which the front-only
        // purge cannot reach.
        if (start < 1.1F) {
          float alpha = 1.0F;
          float t = clamp01(start / 1.1F);
          // Example: blockSize 32 and an age of 0.55 give t = 0.5 and rise = 16, moving the label
          // 16 units toward smaller y.
          float rise = t * riseDistance;
          // Text measured at scale 1 spans width*zoom original units under the scaled projection,
          // so this centres it on entry.x. With width 40, zoom 2 and x 100, drawX is 60.
          float drawX = entry.x - entry.width * zoom / 2.0F;
          float drawY = entry.y - rise;
          Color typeColor = this.colorFor(entry.kind);
          this.textColor.set(typeColor.r, typeColor.g, typeColor.b, 1.0F);
          this.drawWithShadow(
              batch, entry.text, drawX * sx, -(drawY * sx), this.textColor, alpha, entry.shadow, 1.0F);
        }
      }

      batch.setProjectionMatrix(this.projectionMatrix);
      this.font.getData().setScale(1.0F);
      this.font.setColor(Color.WHITE);
    }
  }

  /**
   * Fixed label record: time is the creation timestamp on the same clock as render's now, and
   * width is the text width at scale 1.
   */
  private static class Entry {
    final String text;
    final int kind;
    final float time;
    final float x;
    final float y;
    final float width;
    final boolean shadow;


    Entry(String text, int kind,
        float time, float x, float y, float width, boolean shadow) {
      this.text = text;
      this.kind = kind;
      this.time = time;
      this.x = x;
      this.y = y;
      this.width = width;
      this.shadow = shadow;
    }
  }
}
