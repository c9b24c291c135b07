/*
 * Bakes a list of layered sprite regions into a cached 128x128 texture. It uses one shared
 * offscreen framebuffer, batch and y-down camera, all created lazily by init. bakeSprite tints
 * each item by its layer, reads the pixels back into a new texture and stores it under the key,
 * and getSprite looks it up later. hasBudget resets the per-frame count when the frame id changes
 * and reports whether fewer than two bakes were counted. bakeSprite only increments that count and
 * does not check it.
 */
package app.listener;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.ScreenUtils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelCache {
  /**
   * Keyed by the caller's string. Baking the same key again replaces the entry.
   */
  private static final Map<String, TextureRegion> cache = new HashMap<>();
  private static long lastFrame = -1L;
  private static int drawCount = 0;
  private static FrameBuffer frameBuffer;
  private static SpriteBatch batch;
  private static OrthographicCamera camera;
  private static final IntBuffer viewportBuffer = BufferUtils.newIntBuffer(16);

  public static TextureRegion bakeSprite(String key, List<EntityView.BatchItem> drawList,
      Color bodyColor, Color accent1, Color accent2, Color accent3) {
    if (frameBuffer == null) {
      init();
    }

    // Counts toward the per-frame budget even though bakeSprite never checks the budget.
    ++drawCount;
    // Save the current viewport so it can be restored after offscreen rendering
    ((Buffer) viewportBuffer).clear();
    Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, viewportBuffer);
    frameBuffer.begin();
    Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    batch.begin();

    for (int i = 0; i < drawList.size(); ++i) {
      EntityView.BatchItem item = drawList.get(i);
      // Layer 1 takes the body color, layers 2 to 4 take the three accents, and any other layer is
      // drawn white.
      switch (item.layer) {
        case 1 -> batch.setColor(bodyColor);
        case 2 -> batch.setColor(accent1);
        case 3 -> batch.setColor(accent2);
        case 4 -> batch.setColor(accent3);
        default -> batch.setColor(Color.WHITE);
      }

      // Offsets are relative to the canvas centre (64, 64). Drawing at y + height with a negative
      // height flips each region vertically. Anything landing outside 0..128 is clipped.
      batch.draw(item.region, item.offset.x + 64.0F,
          64.0F + item.offset.y + item.region.getRegionHeight(), item.region.getRegionWidth(),
          -item.region.getRegionHeight());
    }

    batch.end();
    // Read while the framebuffer is still bound, so the pixels come from the offscreen canvas.
    Pixmap pixelMap = ScreenUtils.getFrameBufferPixmap(0, 0, 128, 128);
    frameBuffer.end();
    // Puts back the exact viewport saved before begin(), so the caller's viewport survives the
    // offscreen pass.
    Gdx.gl.glViewport(viewportBuffer.get(0), viewportBuffer.get(1), viewportBuffer.get(2),
        viewportBuffer.get(3));
    Texture texture = new Texture(pixelMap);
    pixelMap.dispose();
    TextureRegion region = new TextureRegion(texture);
    region.flip(false, true);
    cache.put(key, region);
    return region;
  }

  public static boolean hasBudget() {
    long frame = Gdx.graphics.getFrameId();
    // The first call in a new frame resets the count, so bakes counted before that call are
    // forgotten.
    if (frame != lastFrame) {
      lastFrame = frame;
      drawCount = 0;
    }

    return drawCount < 2;
  }

  public static TextureRegion getSprite(String key) {
    return cache.get(key);
  }

  public static void init() {
    // Repeated calls keep the existing framebuffer, batch and camera.
    if (frameBuffer == null) {
      frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 128, 128, false);
      batch = new SpriteBatch();
      camera = new OrthographicCamera();
      // A y-down ortho camera centred on the 128x128 canvas, matching the +64 offsets in
      // bakeSprite.
      camera.setToOrtho(true, 128.0F, 128.0F);
      camera.position.set(64.0F, 64.0F, 0.0F);
      camera.update();
      batch.setProjectionMatrix(camera.combined);
    }

  }
}
