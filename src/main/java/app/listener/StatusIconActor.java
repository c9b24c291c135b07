/*
 * Draws a one-tile preview of a creature or an outfitted figure, always in direction 3 at
 * animation time 0, from ids and colors set through setState or the public fields. When primaryId
 * is a mob id, draw shows the mob sprite, an optional additive light and an optional sub-outfit.
 * Otherwise it collects the frame parts of the front, middle and back outfit slots into DrawItems,
 * sorts them by slot order, tints each by its color layer and draws them, then runs the same
 * sub-outfit step. snapshot runs draw into a block-sized offscreen framebuffer and returns the
 * result as a new texture.
 */
package app.listener;

import app.assets.Assets;
import app.assets.FrameAnimation;
import app.assets.LightGroup;
import app.assets.Outfit;
import app.assets.RegionAnimation;
import app.cache.GameSettings;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import app.ui.UiHelper;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StatusIconActor extends Actor {
  private final GameSettings config;
  private int secondaryId;
  private int primaryId;
  public int extraSlot;
  public int backId;
  public int middleId;
  public int frontId;
  public int extraId;
  /**
   * The four color fields hold 0xRRGGBB values. The top byte is ignored, and drawn alpha is always
   * 1.
   */
  public int backColor;
  public int middleColor;
  public int tertiaryColor;
  public int quaternaryColor;

  // Layering order of outfit slots for the given direction
  private static int[] slotOrder(int dirInt) {
    // Switches on the decimal string of the direction. Directions 5, 9 and 13 share one order, and
    // 2, 4, 6, 8 and 12 share another. Every other value falls to the default, including the 3
    // that draw uses. A new array is built on each call.
    switch (String.valueOf(dirInt)) {
      case "5":
      case "9":
      case "13":
        return new int[]{4, 3, 0, 6, 8, 9, 2, 5};
      case "4":
      case "8":
      case "12":
      case "2":
      case "6":
        return new int[]{5, 3, 0, 6, 8, 9, 2, 4};
      default:
        return new int[]{3, 0, 6, 8, 9, 2, 4, 5};
    }
  }

  public StatusIconActor(GameSettings config) {
    this.config = config;
    this.primaryId = 0;
    this.secondaryId = 0;
    this.backId = 0;
    this.middleId = 0;
    this.frontId = 0;
    this.extraSlot = 0;
    this.backColor = 0;
    this.middleColor = 0;
    this.tertiaryColor = 0;
    this.quaternaryColor = 0;
    this.extraId = 0;
    // Width and height both equal the block size, so snapshot's centring puts the actor at (0, 0)
    // unless the size changes later.
    float size = config.getBlockSize();
    this.setSize(size, size);
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    // A Batch that is not a SpriteBatch draws nothing.
    if (batch instanceof SpriteBatch) {
      SpriteBatch spriteBatch = (SpriteBatch) batch;
      float baseX = this.getX();
      float baseY = this.getY();
      if (UiHelper.isMobId(this.primaryId)) {
        LightGroup mobAnim = Assets.mobLoader != null
            ? Assets.mobLoader.get(this.primaryId) : null;
        // A missing loader or mob ends drawing here, so no light or sub-outfit is drawn either.
        if (mobAnim == null) {
          return;
        }

        TextureRegion mobRegion = mobAnim.getSprite(3, 0.0F);
        Vector2 mobOffset = mobAnim.getOffset(3, 0.0F);
        if (mobOffset == null) {
          mobOffset = new Vector2(0.0F, 0.0F);
        }

        // A null sprite also returns before the light and sub-outfit steps.
        if (mobRegion == null) {
          return;
        }

        float mobDrawX = baseX + mobOffset.x;
        float mobDrawY = baseY + mobOffset.y;
        // Passing y + height with a negative height flips the region vertically while it still
        // covers y to y + height. Positions are rounded to whole pixels.
        spriteBatch.draw(mobRegion, MathUtils.round(mobDrawX),
            MathUtils.round(mobDrawY + mobRegion.getRegionHeight()), mobRegion.getRegionWidth(),
            -mobRegion.getRegionHeight());
        LightGroup.LightAnimation mobLight = mobAnim.animations.get(3);
        // Light strength selects which light animation to load; a strength of 0 or less means no
        // light.
        if (mobLight != null && mobLight.getStrength() > 0) {
          FrameAnimation mobLightAnim =
              Assets.lightLoader != null ? Assets.lightLoader.get(mobLight.getStrength()) : null;
          if (mobLightAnim != null) {
            TextureRegion lightRegion = mobLightAnim.getRegion(0.0F);
            Vector2 lightOffset = mobLightAnim.getOffset(0.0F);
            if (lightOffset == null) {
              lightOffset = new Vector2(0.0F, 0.0F);
            }

            float tileSize = this.config.getBlockSize();
            // Light sprites are shifted down-left by half a tile. With tile 32 and light offset
            // (4, 4), the light lands at base minus (12, 12).
            float lightDrawX = baseX + lightOffset.x - tileSize / 2.0F;
            float lightDrawY = baseY + lightOffset.y - tileSize / 2.0F;
            if (lightRegion != null) {
              // Additive blending for the light overlay
              spriteBatch.flush();
              Gdx.gl.glEnable(GL20.GL_BLEND);
              spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
              spriteBatch.setColor(mobLight.getColor());
              spriteBatch.draw(lightRegion, MathUtils.round(lightDrawX), MathUtils.round(lightDrawY),
                  lightRegion.getRegionWidth(), lightRegion.getRegionHeight());
              spriteBatch.setColor(Color.WHITE);
              // Restores standard alpha blending, after the tint was reset to white, so later
              // draws in the batch are not additive.
              spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
              Gdx.gl.glDisable(GL20.GL_BLEND);
            }
          }
        }

        // Secondary ids 0 and 1 mean no sub-outfit, and so does a code that maps to -1.
        if (this.secondaryId != 0 && this.secondaryId != 1) {
          int subMobCode = UiHelper.subOutfitIdFromCode(this.secondaryId);
          if (subMobCode != -1) {
            RegionAnimation subMobAnim = Assets.subOutfitLoader != null
                ? Assets.subOutfitLoader.getOutfit(subMobCode) : null;
            if (subMobAnim != null) {
              TextureRegion subRegion = subMobAnim.regionAt(0.0F);
              Vector2 subOffset = subMobAnim.pointAt(0.0F);
              if (subOffset == null) {
                subOffset = new Vector2(0.0F, 0.0F);
              }

              if (subRegion != null) {
                float subDrawX = baseX + subOffset.x;
                float subDrawY = baseY + subOffset.y;
                spriteBatch.draw(subRegion, MathUtils.round(subDrawX),
                    MathUtils.round(subDrawY + subRegion.getRegionHeight()), subRegion.getRegionWidth(),
                    -subRegion.getRegionHeight());
                if (subMobAnim.getLightStrength() > 0) {
                  FrameAnimation subLightAnim =
                      Assets.lightLoader != null ?
                          Assets.lightLoader.get(subMobAnim.getLightStrength())
                          : null;
                  if (subLightAnim != null) {
                    TextureRegion subLightRegion = subLightAnim.getRegion(0.0F);
                    Vector2 subLightOffset = subLightAnim.getOffset(0.0F);
                    if (subLightOffset == null) {
                      subLightOffset = new Vector2(0.0F, 0.0F);
                    }

                    if (subLightRegion != null) {
                      // The sub-outfit light uses the same half-tile down-left shift as the mob
                      // light.
                      float subLightDrawX = baseX + subLightOffset.x;
                      float subLightDrawY = baseY + subLightOffset.y;
                      float tileSize = this.config.getBlockSize();
                      subLightDrawX -= tileSize / 2.0F;
                      subLightDrawY -= tileSize / 2.0F;
                      spriteBatch.flush();
                      Gdx.gl.glEnable(GL20.GL_BLEND);
                      spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                      spriteBatch.setColor(subMobAnim.getLightColor());
                      spriteBatch.draw(subLightRegion, MathUtils.round(subLightDrawX),
                          MathUtils.round(subLightDrawY));
                      spriteBatch.setColor(Color.WHITE);
                      spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                      Gdx.gl.glDisable(GL20.GL_BLEND);
                    }
                  }
                }
              }
            }
          }
        }
      } else {
        // Direction 3 resolves to the default order {3, 0, 6, 8, 9, 2, 4, 5}.
        int[] drawOrder = slotOrder(3);
        List<StatusIconActor.DrawItem> drawItems = new ArrayList<>();
        // Each slot contributes the parts of its direction-3 frame at time 0. Null regions are
        // skipped. Missing positions, indices or color layers fall back to (0, 0), 0 and 0.
        if (this.frontId != 0 && !(Assets.outfitLoader == null)) {
          Outfit outfit = Assets.outfitLoader.getOutfit(this.frontId);
          if (outfit != null) {
            Outfit.AnimationFrames frame = outfit.frames.get(3);
            if (frame != null) {
              TextureRegion[] regions = frame.regionsAt(0.0F);
              Vector2[] positions = frame.positionsAt(0.0F);
              int[] indices = frame.indicesAt(0.0F);
              int[] offsets = frame.colorLayersAt(0.0F);
              if (regions != null) {
                for (int i = 0; i < regions.length; ++i) {
                  TextureRegion region = regions[i];
                  if (region != null) {
                    Vector2 offset = positions != null && i < positions.length ?
                        positions[i] : null;
                    if (offset == null) {
                      offset = new Vector2(0.0F, 0.0F);
                    }

                    int index = indices != null && i < indices.length ? indices[i] : 0;
                    int sortOffset = offsets != null && i < offsets.length ? offsets[i] : 0;
                    // The constructor order is (region, offset, z, sortOffset, index). The frame
                    // index becomes z, the color layer becomes sortOffset, and the slot tag (0
                    // front, 1 middle, 2 back) becomes index.
                    drawItems.add(new StatusIconActor.DrawItem(
                        region, offset, index, sortOffset, 0));
                  }
                }
              }
            }
          }
        }

        // Middle slot, tagged 1; gathered the same way as the front slot.
        if (this.middleId != 0 && !(Assets.outfitLoader == null)) {
          Outfit outfit = Assets.outfitLoader.getOutfit(this.middleId);
          if (outfit != null) {
            Outfit.AnimationFrames frame = outfit.frames.get(3);
            if (frame != null) {
              TextureRegion[] regions = frame.regionsAt(0.0F);
              Vector2[] positions = frame.positionsAt(0.0F);
              int[] indices = frame.indicesAt(0.0F);
              int[] offsets = frame.colorLayersAt(0.0F);
              if (regions != null) {
                for (int i = 0; i < regions.length; ++i) {
                  TextureRegion region = regions[i];
                  if (region != null) {
                    Vector2 offset = positions != null && i < positions.length ?
                        positions[i] : null;
                    if (offset == null) {
                      offset = new Vector2(0.0F, 0.0F);
                    }

                    int index = indices != null && i < indices.length ? indices[i] : 0;
                    int sortOffset = offsets != null && i < offsets.length ? offsets[i] : 0;
                    drawItems.add(new StatusIconActor.DrawItem(
                        region, offset, index, sortOffset, 1));
                  }
                }
              }
            }
          }
        }

        // Back slot, tagged 2.
        if (this.backId != 0 && !(Assets.outfitLoader == null)) {
          Outfit outfit = Assets.outfitLoader.getOutfit(this.backId);
          if (outfit != null) {
            Outfit.AnimationFrames frame = outfit.frames.get(3);
            if (frame != null) {
              TextureRegion[] regions = frame.regionsAt(0.0F);
              Vector2[] positions = frame.positionsAt(0.0F);
              int[] indices = frame.indicesAt(0.0F);
              int[] offsets = frame.colorLayersAt(0.0F);
              if (regions != null) {
                for (int i = 0; i < regions.length; ++i) {
                  TextureRegion region = regions[i];
                  if (region != null) {
                    Vector2 offset = positions != null && i < positions.length ?
                        positions[i] : null;
                    if (offset == null) {
                      offset = new Vector2(0.0F, 0.0F);
                    }

                    int index = indices != null && i < indices.length ? indices[i] : 0;
                    int sortOffset = offsets != null && i < offsets.length ? offsets[i] : 0;
                    drawItems.add(new StatusIconActor.DrawItem(
                        region, offset, index, sortOffset, 2));
                  }
                }
              }
            }
          }
        }

        // Sort by slot order, then by outfit layer
        drawItems.sort(new Comparator<StatusIconActor.DrawItem>() {
          @Override
          public int compare(StatusIconActor.DrawItem left,
              StatusIconActor.DrawItem right) {
            // Rank is z's position in drawOrder, and a z not in the order ranks 9, after every
            // listed value. For example, z 6 ranks 2 and draws before z 4 at rank 6. Ties fall to
            // the slot tag, so front parts draw first. Because List.sort is stable, fully equal
            // items keep their frame order.
            int leftRank = left.indexOf(drawOrder);
            int rightRank = right.indexOf(drawOrder);
            if (leftRank != rightRank) {
              return Integer.compare(leftRank, rightRank);
            } else {
              return Integer.compare(left.index, right.index);
            }
          }
        });

        for (StatusIconActor.DrawItem item : drawItems) {
          // Color layer 1 uses middleColor, 2 backColor, 3 tertiaryColor and 4 quaternaryColor;
          // anything else is white. For example, 0xFF8000 becomes (1.0, about 0.502, 0.0, 1.0).
          switch (item.sortOffset) {
            case 1 -> {
              int middleHex = this.middleColor;
              spriteBatch.setColor((middleHex >> 16 & 255) / 255.0F,
                  (middleHex >> 8 & 255) / 255.0F,
                  (middleHex & 255) / 255.0F, 1.0F);
            }
            case 2 -> {
              int backHex = this.backColor;
              spriteBatch.setColor((backHex >> 16 & 255) / 255.0F,
                  (backHex >> 8 & 255) / 255.0F,
                  (backHex & 255) / 255.0F, 1.0F);
            }
            case 3 -> {
              int tertiaryHex = this.tertiaryColor;
              spriteBatch.setColor((tertiaryHex >> 16 & 255) / 255.0F,
                  (tertiaryHex >> 8 & 255) / 255.0F,
                  (tertiaryHex & 255) / 255.0F, 1.0F);
            }
            case 4 -> {
              int quaternaryHex = this.quaternaryColor;
              spriteBatch.setColor((quaternaryHex >> 16 & 255) / 255.0F,
                  (quaternaryHex >> 8 & 255) / 255.0F,
                  (quaternaryHex & 255) / 255.0F, 1.0F);
            }
            default -> spriteBatch.setColor(Color.WHITE);
          }

          float itemX = baseX + item.offset.x;
          float itemY = baseY + item.offset.y;
          spriteBatch.draw(item.region, MathUtils.round(itemX),
              MathUtils.round(itemY + item.region.getRegionHeight()), item.region.getRegionWidth(),
              -item.region.getRegionHeight());
        }

        // Reset so the sub-outfit below is not tinted by the last part's color.
        spriteBatch.setColor(Color.WHITE);
        // The same sub-outfit and light steps as the mob branch, drawn over the outfit parts.
        if (this.secondaryId != 0 && this.secondaryId != 1) {
          int subMobCode = UiHelper.subOutfitIdFromCode(this.secondaryId);
          if (subMobCode != -1) {
            RegionAnimation subMobAnim = Assets.subOutfitLoader != null
                ? Assets.subOutfitLoader.getOutfit(subMobCode) : null;
            if (subMobAnim != null) {
              TextureRegion subRegion = subMobAnim.regionAt(0.0F);
              Vector2 subOffset = subMobAnim.pointAt(0.0F);
              if (subOffset == null) {
                subOffset = new Vector2(0.0F, 0.0F);
              }

              if (subRegion != null) {
                float subDrawX = baseX + subOffset.x;
                float subDrawY = baseY + subOffset.y;
                spriteBatch.draw(subRegion, MathUtils.round(subDrawX),
                    MathUtils.round(subDrawY + subRegion.getRegionHeight()), subRegion.getRegionWidth(),
                    -subRegion.getRegionHeight());
                if (subMobAnim.getLightStrength() > 0) {
                  FrameAnimation subLightAnim =
                      Assets.lightLoader != null ?
                          Assets.lightLoader.get(subMobAnim.getLightStrength())
                          : null;
                  if (subLightAnim != null) {
                    TextureRegion subLightRegion = subLightAnim.getRegion(0.0F);
                    Vector2 subLightOffset = subLightAnim.getOffset(0.0F);
                    if (subLightOffset == null) {
                      subLightOffset = new Vector2(0.0F, 0.0F);
                    }

                    if (subLightRegion != null) {
                      float subLightDrawX = baseX + subLightOffset.x;
                      float subLightDrawY = baseY + subLightOffset.y;
                      float tileSize = this.config.getBlockSize();
                      subLightDrawX -= tileSize / 2.0F;
                      subLightDrawY -= tileSize / 2.0F;
                      spriteBatch.flush();
                      Gdx.gl.glEnable(GL20.GL_BLEND);
                      spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                      spriteBatch.setColor(subMobAnim.getLightColor());
                      spriteBatch.draw(subLightRegion, MathUtils.round(subLightDrawX),
                          MathUtils.round(subLightDrawY));
                      spriteBatch.setColor(Color.WHITE);
                      spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                      Gdx.gl.glDisable(GL20.GL_BLEND);
                    }
                  }
                }
              }
            }
          }
        }

      }
    }
  }

  /**
   * Creates its own framebuffer and SpriteBatch and disposes both before returning, so the caller
   * owns the returned texture. As a side effect it moves the actor with setPosition.
   */
  public Texture snapshot() {
    int w = this.config.getBlockSize();
    int h = this.config.getBlockSize();
    GLFrameBuffer<Texture> fbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);
    fbo.begin();
    Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    OrthographicCamera camera = new OrthographicCamera((float) w, (float) h);
    // A y-up camera over the w by h canvas, unlike the y-down camera in LabelCache.
    camera.setToOrtho(false, (float) w, (float) h);
    camera.update();
    SpriteBatch batch = new SpriteBatch();
    batch.setProjectionMatrix(camera.combined);
    batch.begin();
    this.setPosition((float) w / 2.0F - this.getWidth() / 2.0F,
        (float) h / 2.0F - this.getHeight() / 2.0F);
    this.draw(batch, 1.0F);
    batch.end();
    // Pixels are read while the framebuffer is still bound, before end() switches rendering back.
    Pixmap pixmap = Pixmap.createFromFrameBuffer(0, 0, w, h);
    Texture texture = new Texture(pixmap);
    pixmap.dispose();
    fbo.end();
    batch.dispose();
    fbo.dispose();
    return texture;
  }

  /**
   * Replaces all eleven values at once; draw reads them on its next call.
   */
  public void setState(int secondaryId, int primaryId, int backId,
      int middleId, int frontId, int extraSlot,
      int backColor, int middleColor, int tertiaryColor, int quaternaryColor, int extraId) {
    this.secondaryId = secondaryId;
    this.primaryId = primaryId;
    this.backId = backId;
    this.middleId = middleId;
    this.frontId = frontId;
    this.extraSlot = extraSlot;
    this.backColor = backColor;
    this.middleColor = middleColor;
    this.tertiaryColor = tertiaryColor;
    this.quaternaryColor = quaternaryColor;
    this.extraId = extraId;
  }

  /**
   * One sprite part: z is matched against the slot order, index breaks ties, and sortOffset
   * selects the tint.
   */
  class DrawItem {
    final TextureRegion region;
    final Vector2 offset;
    final int z;
    final int sortOffset;
    final int index;

    int indexOf(int[] order) {
      for (int i = 0; i < order.length; ++i) {
        if (order[i] == this.z) {
          return i;
        }
      }

      // Not found returns length + 1, so unknown values sort after every listed one.
      return order.length + 1;
    }

    DrawItem(TextureRegion region, Vector2 offset, int z, int sortOffset, int index) {
      this.region = region;
      this.offset = offset;
      this.z = z;
      this.sortOffset = sortOffset;
      this.index = index;
    }
  }
}
