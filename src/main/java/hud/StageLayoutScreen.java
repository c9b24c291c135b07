/*
 * Adjusts ChatLayoutPanel's layout by orientation. In landscape it derives pixelScale from the
 * stage height, lowers minZoomScale, places seven control slots in a column on the right edge
 * unless a custom landscape UI is set, narrows the insets and shows anchorActor behind the column.
 * In portrait it restores pixelScale 8 and minZoomScale 1, clears the inset overrides and hides
 * anchorActor. A guard flag drops nested layoutPanel calls, and slot placement happens once until
 * resetLayout re-arms it.
 */
package hud;

import app.cache.GameApp;
import app.cache.GameSettings;
import app.listener.Context;
import app.listener.EntityView;
import app.listener.PlayerRenderer;

import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.Map;

public class StageLayoutScreen extends ChatLayoutPanel {
    private boolean layingOut = false;
    private boolean slotsPlaced = false;

    public StageLayoutScreen(GameScreen gameScreen, Stage stage, GameApp gameApp, Context context, GameSettings gameSettings, Map<Integer, EntityView> map, PlayerRenderer playerRenderer) {
        super(gameScreen, stage, gameApp, context, gameSettings, map, playerRenderer);
        // Runs a resize with the stage's current size straight after construction.
        gameScreen.resize((int) stage.getWidth(), (int) stage.getHeight());
    }

    @Override
    protected void layoutPanel(float stageWidth, float stageHeight) {
        // Ignore nested calls while a layout is in progress.
        if (layingOut) {
            return;
        }
        layingOut = true;
        // finally clears the guard even when a layout throws, so later layouts are not blocked.
        try {
            boolean landscape = stageWidth >= stageHeight;
            if (landscape) {
                // Example: a stage 720 high gives 720 / ((720 - 61.6) / 11.7), about 12.8; the
                // result never drops below 8, the portrait value.
                settings.pixelScale = Math.max(8.0F, stageHeight / ((stageHeight - 8.0F - 13.6F - 40.0F) / 11.7F));
                settings.minZoomScale = 0.5F;

                // The parent layout runs before blockSize and zoomScale are read below, and runs
                // again after the slot positions are applied.
                super.layoutPanel(stageWidth, stageHeight);

                final float blockSize = settings.getBlockSize() * settings.zoomScale;
                final float columnWidth = 3.0F * blockSize + 4.0F;
                // Example: blockSize 40 at zoom 1 gives a 124 wide column, which starts at x 1152
                // on a 1280 wide stage.
                final float columnX = stageWidth - 4.0F - columnWidth;

                // Landscape: lay the control slots out in a column along the right edge.
                if (!slotsPlaced && !settings.getHasCustomUiLandscape()) {
                    // Indexed by slot; these arrays go to applySlotPositions together, so both must
                    // keep the same length and order.
                    float[] rowX = new float[7];
                    float[] rowY = new float[7];

                    rowX[2] = 4.0F;
                    rowY[2] = (stageHeight - columnWidth) / 2.0F;
                    rowX[4] = columnX;
                    rowY[4] = 4.0F;
                    float rowGap = columnWidth + 10.0F;
                    float actionRowBaseY = rowGap + 4.0F;

                    // Two slots side by side, centered in the column.
                    float actionRowWidth = blockSize * 2.0F;
                    // Example with blockSize 40 and columnX 1152: slots 5 and 6 start at x 1171.5
                    // and 1216.5, both at y 138; slot 3 is at y 188, slot 1 at y 322 and slot 0 at
                    // y 414, x 1158.2. Slot 2 sits at the left edge, vertically centered, and slot
                    // 4 at y 4.
                    float actionRowStartX = rowX[5] = columnX + (columnWidth - (actionRowWidth + 5.0F)) / 2.0F;
                    rowY[5] = actionRowBaseY;
                    rowX[6] = actionRowStartX + blockSize + 5.0F;
                    rowY[6] = actionRowBaseY;

                    float nextY = actionRowBaseY + (blockSize + 10.0F);
                    rowX[3] = columnX;
                    rowY[3] = nextY;

                    nextY += rowGap;
                    rowX[1] = columnX;
                    rowY[1] = nextY;

                    rowX[0] = (columnWidth - columnWidth * 0.9F) / 2.0F + columnX;
                    rowY[0] = nextY + (actionRowWidth + 2.0F + 10.0F);
                    applySlotPositions(rowX, rowY);
                    super.layoutPanel(stageWidth, stageHeight);
                    // Slots are placed once per landscape session; resetLayout clears this flag.
                    slotsPlaced = true;
                }
                overrideLeftInset = 4.0F;
                // Example: blockSize 40 gives a right inset of 16.
                overrideRightInset = 0.3F * blockSize + 4.0F;
                overrideBubbleInset = 4.0F;
                setEdgesVisible(false);

                if (anchorActor != null) {
                    anchorActor.setVisible(true);
                    anchorActor.setPosition(columnX - 10.0F, -6.0F);
                    // Background covering the whole slot column.
                    anchorActor.setSize(
                            columnWidth + 20.0F,
                            columnWidth + 10.0F + blockSize + 10.0F + columnWidth + 10.0F + (blockSize * 2.0F + 2.0F) + 10.0F + 0.9F * columnWidth + 20.0F
                    );
                    anchorActor.toBack();
                }
            } else {
                settings.pixelScale = 8.0F;
                // Restore normal rendering when orientation switches back to portrait.
                settings.minZoomScale = 1.0F;
                overrideLeftInset = null;
                overrideRightInset = null;
                overrideBubbleInset = null;
                if (anchorActor != null) {
                    anchorActor.setVisible(false);
                }
                super.layoutPanel(stageWidth, stageHeight);
            }
        } finally {
            layingOut = false;
        }
    }

    @Override
    public void resetLayout() {
        // Clearing the flag lets the next landscape layout place the slots again.
        slotsPlaced = false;
        super.resetLayout();
    }

    /**
     * Width of three zoomed blocks plus margins.
     */
    public float getPanelWidth() {
        // Example: blockSize 40 at zoom 1 gives 3 * 40 + 4 + 8 = 132, the landscape column width
        // plus 8.
        return settings.getBlockSize() * settings.zoomScale * 3.0F + 4.0F + 8.0F;
    }
}
