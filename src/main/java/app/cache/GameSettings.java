/*
 * Holds the client's settings and session state in one mutable object that is shared through
 * GameApp. Some setters write the whole object back at once through ConfigManager.saveSettings,
 * while others change memory only, so whether a change persists depends on the setter used.
 * Derived values come from the current platform and screen: the frame rate cap and vsync from
 * frameRateMode, the visible tile grid from zoomMode and the screen size, and zoomScale from a
 * pixel value. Static helpers classify integer unit types and detect large Android screens for UI
 * scaling.
 */
package app.cache;

import app.listener.ActionEvent;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.math.MathUtils;

public class GameSettings {
   private int playerX;
   private int playerY;
   private int playerZ;
   private int prevPlayerX;
   private int prevPlayerY;
   private int prevPlayerZ;
   private int classId;
   private int gender;
   private boolean hasCustomUi = false;
   /**
    * Per-element UI layout for portrait, seven slots each; the setters store the caller's array
    * itself and the getters return it, so edits to that array show up here without a setter call.
    */
   private float[] customUiPosX = new float[7];
   private float[] customUiPosY = new float[7];
   private boolean[] customUiHidden = new boolean[7];
   private boolean hasCustomUiLandscape = false;
   /**
    * The same layout data for landscape, kept separate from the portrait arrays.
    */
   private float[] customUiPosXLandscape = new float[7];
   private float[] customUiPosYLandscape = new float[7];
   private boolean[] customUiHiddenLandscape = new boolean[7];
   private boolean enableLights = true;
   private boolean analogIndicator = true;
   private boolean soundEnabled = true;
   private boolean autoRotate = false;
   private boolean showGrid = false;
   private boolean performanceMode = false;
   private float barOffset = 1.7F;
   private float maxDistance = 37.0F;
   private boolean showFps = false;
   /**
    * Valid modes are 0 to 3; getFrameRateLimit maps the mode to a cap, and applyGraphics maps it
    * to vsync.
    */
   private int frameRateMode = 0;
   private int windowWidth = 640;
   private int windowHeight = 360;
   private String language = "en";
   /**
    * Rewritten by updateTileGrid from the tile counts it computes.
    */
   public boolean webClient = true;
   public boolean newCharacter = false;
   private int clientVersion = 135;
   private String clientName = "game_client";
   private String imei = "";
   private float masterVolume = 0.35F;
   private float musicVolume = 0.35F;
   private float sfxVolume = 0.35F;
   private int lastMotdNumber = 0;
   /**
    * addSavedCharacter and clearSavedCharacters persist, but getSavedCharacters returns this live
    * list, and changes made through it do not trigger a save.
    */
   private final List<ConfigManager.SavedCharacter> savedCharacters = new ArrayList();
   private String loginHost = "login.game-server.example";
   private String gameServerHost = "login.game-server.example";
   private int serverPort = 9191;
   private int gameServerPort = 9191;
   private int timeoutMs = 600;
   private int blockSize = 64;
   private boolean showTooltips = true;
   private boolean lowPower = true;
   private float dragStartX = -1.0F;
   private float dragStartY = -1.0F;
   /**
    * Derived by setZoomScale, which clamps it between minZoomScale and 3.5.
    */
   public float zoomScale = 1.9F;
   private int tilesWide = 19;
   private int tilesHigh = 17;
   private int zoomMode = 2;
   private int tileMargin = 14;
   private int dictionaryId = 40;
   private String defaultClientName = "game_client";
   private String playerName = "";
   private String maskedPassword = "";
   private int worldId = 0;
   private int gameServerWorld = 200;
   private final List<String> messages = new ArrayList();
   private boolean circularBars = true;
   private boolean questIndicator = true;
   private boolean creatureLevels = false;
   private boolean clickToWalk = true;
   private boolean tapToUse = true;
   private boolean antialias = true;
   private String versionUrl = "https://game-server.example/Downloads/version.txt";
   private String downloadUrl = "https://game-server.example/Downloads/Official-Client.zip";
   public float pixelScale = 8.0F;
   public float minZoomScale = 1.0F;
   /**
    * Static, so every GameSettings instance and every caller sees the same heights.
    */
   public static float compactTitleHeight = 120.0F;
   public static float rowHeight = 90.0F;
   private boolean updateCheck = true;

   /**
    * Unit type codes used by these helpers: 1 is a player, 2 and 4 are hostile, 3 is an NPC, and
    * other values match none of them.
    */
   public static boolean isNpc(int unitType) {
      return unitType == 3;
   }

   public static float getRowHeight() {
      return rowHeight;
   }

   public static boolean isSingleMode(int unitType) {
      // Uses the same test as isPlayer.
      return isPlayer(unitType);
   }

   public static boolean isHostile(int unitType) {
      return unitType == 2 || unitType == 4;
   }

   public static float getCompactTitleHeight() {
      return compactTitleHeight;
   }

   // Android device whose shorter side is at least 600 dp
   public static boolean isLargeAndroid() {
      if (Gdx.app.getType() != Application.ApplicationType.Android) {
         return false;
      } else {
         float density = Gdx.graphics.getDensity();
         // A non-positive density cannot give a dp size, so the device is treated as not large;
         // 1080x2400 at density 2.625 gives about 411 dp (not large), and 1600x2560 at 2.0 gives
         // 800 dp (large).
         if (density <= 0.0F) {
            return false;
         } else {
            float smallestPx = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            float smallestDp = smallestPx / density;
            return smallestDp >= 600.0F;
         }
      }
   }

   public static float getUiScale() {
      if (!isLargeAndroid()) {
         return 1.0F;
      } else {
         float width = Gdx.graphics.getWidth();
         // Takes the larger of the short side divided by 720 and the density, clamped to 1..3; for
         // 1600x2560 at density 2.0 that is max(2.22, 2.0) = 2.22.
         float shortSide = Math.min(width, Gdx.graphics.getHeight()) / 720.0F;
         float byDensity = Gdx.graphics.getDensity();
         float scale = Math.max(shortSide, byDensity);
         return MathUtils.clamp(scale, 1.0F, 3.0F);
      }
   }

   public static boolean isPlayer(int unitType) {
      return unitType == 1;
   }

   public String getLanguage() {
      return this.language;
   }

   public void setClickToWalk(boolean value) {
      this.clickToWalk = value;
      // Persists at once; several setters below do the same, while the others only change memory.
      ConfigManager.saveSettings(this);
   }

   public int getLastMotdNumber() {
      return this.lastMotdNumber;
   }

   public void setTilesHigh(int value) {
      this.tilesHigh = value;
   }

   public String getLoginHost() {
      return this.loginHost;
   }

   /**
    * Host and port change together and are not saved.
    */
   public void setLoginServer(String host, int port) {
      this.loginHost = host;
      this.serverPort = port;
   }

   public boolean getAntialias() {
      return this.antialias;
   }

   public void setTilesWide(int value) {
      this.tilesWide = value;
   }

   public int getServerPort() {
      return this.serverPort;
   }

   public void setNewCharacter(boolean value) {
      this.newCharacter = value;
   }

   public ActionEvent getPlayerTile() {
      // Builds a new ActionEvent on each call from the current position.
      return new ActionEvent(this.getPlayerX(), this.getPlayerY(), this.getPlayerZ());
   }

   public void setCustomUiHidden(boolean[] value) {
      this.customUiHidden = value;
   }

   public String getPlayerName() {
      return this.playerName;
   }

   public void setCustomUiHiddenLandscape(boolean[] value) {
      this.customUiHiddenLandscape = value;
   }

   public String getMaskedPassword() {
      return this.maskedPassword;
   }

   public void setCustomUiPosX(float[] value) {
      this.customUiPosX = value;
   }

   public String getFirstMessage() {
      // Returns an empty string when no messages are set.
      return this.messages.isEmpty() ? "" : (String)this.messages.get(0);
   }

   public void setCustomUiPosXLandscape(float[] value) {
      this.customUiPosXLandscape = value;
   }

   public int getBlockSize() {
      return this.blockSize;
   }

   public void setCustomUiPosY(float[] value) {
      this.customUiPosY = value;
   }

   public List<ConfigManager.SavedCharacter> getSavedCharacters() {
      return this.savedCharacters;
   }

   public void setCustomUiPosYLandscape(float[] value) {
      this.customUiPosYLandscape = value;
   }

   public float getMasterVolume() {
      return this.masterVolume;
   }

   public void setEnableLights(boolean value) {
      this.enableLights = value;
      ConfigManager.saveSettings(this);
   }

   public float getSfxVolume() {
      return this.sfxVolume;
   }

   public void setGameServerHost(String value) {
      this.gameServerHost = value;
   }

   public float getMusicVolume() {
      return this.musicVolume;
   }

   public void setGameServerPort(int value) {
      this.gameServerPort = value;
   }

   public void setTimeoutMs(int value) {
      this.timeoutMs = value;
   }

   public float getMaxDistance() {
      return this.maxDistance;
   }

   public void setGender(int value) {
      this.gender = value;
   }

   public int getFrameRateLimit() {
      // Modes 1, 2 and 3 give 30, 60 and 120; 0 and any other value give 0.
      switch (this.frameRateMode) {
         case 1:
            return 30;
         case 2:
            return 60;
         case 3:
            return 120;
         default:
            return 0;
      }
   }

   public int getPlayerY() {
      return this.playerY;
   }

   public void setHasCustomUi(boolean value) {
      this.hasCustomUi = value;
   }

   public int getFrameRateMode() {
      return this.frameRateMode;
   }

   public void setHasCustomUiLandscape(boolean value) {
      this.hasCustomUiLandscape = value;
   }

   public void setWindowHeight(int value) {
      this.windowHeight = value;
      ConfigManager.saveSettings(this);
   }

   public void setBarOffset(float value) {
      this.barOffset = value;
      ConfigManager.saveSettings(this);
   }

   public String getVersionUrl() {
      return this.versionUrl;
   }

   public int getClassId() {
      return this.classId;
   }

   public void setImei(String value) {
      this.imei = value;
      ConfigManager.saveSettings(this);
   }

   public int getWindowWidth() {
      return this.windowWidth;
   }

   public void setAutoRotate(boolean value) {
      this.autoRotate = value;
   }

   public int getWorldId() {
      return this.worldId;
   }

   public void setShowGrid(boolean value) {
      this.showGrid = value;
   }

   public int getPlayerX() {
      return this.playerX;
   }

   public void setGameServerWorld(int value) {
      this.gameServerWorld = value;
   }

   public void setLanguage(String language) {
      this.language = language;
      ConfigManager.saveSettings(this);
   }

   public int getPlayerZ() {
      return this.playerZ;
   }

   public void setLastMotdNumber(int number) {
      this.lastMotdNumber = number;
      ConfigManager.saveSettings(this);
   }

   public int getZoomMode() {
      return this.zoomMode;
   }

   public void setPerformanceMode(boolean value) {
      this.performanceMode = value;
      ConfigManager.saveSettings(this);
   }

   public void addSavedCharacter(ConfigManager.SavedCharacter character) {
      this.savedCharacters.add(character);
      ConfigManager.saveSettings(this);
   }

   public boolean getHasCustomUi() {
      return this.hasCustomUi;
   }

   public void setPlayerName(String value) {
      this.playerName = value;
   }

   public void applyGraphics() {
      // Mode 0 turns vsync on and passes 0 as the foreground limit; modes 1 to 3 turn vsync off
      // and pass 30, 60 or 120.
      boolean vsyncEnabled = this.frameRateMode == 0;
      int reportedLimit = this.getFrameRateLimit();
      Gdx.graphics.setVSync(vsyncEnabled);
      Gdx.graphics.setForegroundFPS(reportedLimit);
   }

   public boolean getHasCustomUiLandscape() {
      return this.hasCustomUiLandscape;
   }

   public void setMaskedPassword(String value) {
      this.maskedPassword = value;
   }

   // Computes the number of visible tiles (always odd) for the platform and zoom mode
   public void updateTileGrid() {
      Application.ApplicationType type = Gdx.app.getType();
      // isLargeAndroid is false off Android, so iOS always takes the small-phone branch, and
      // desktop and other types take the middle branch.
      boolean isMobile = type == Application.ApplicationType.Android || type == Application.ApplicationType.iOS;
      boolean isLargeScreen = isLargeAndroid();
      boolean isSmallPhone = isMobile && !isLargeScreen;
      int targetTilesW;
      int targetTilesH;
      if (isSmallPhone) {
         int z = this.zoomMode;
         float tilesAcross;
         if (z == 0) {
            tilesAcross = 6.0F;
         } else if (z == 1) {
            tilesAcross = 7.5F;
         } else {
            tilesAcross = 9.0F;
         }

         int screenW = Gdx.graphics.getWidth();
         // Rows follow the aspect ratio: a 2400x1080 screen at zoom 2 gives 9 across and 4.05
         // down, so 11 by 7 here, before the odd and minimum rules raise both to 17.
         float tilesDown = (float)Gdx.graphics.getHeight() / screenW * tilesAcross;
         targetTilesW = (int)Math.ceil((double)tilesAcross) + 2;
         targetTilesH = (int)Math.ceil((double)tilesDown) + 2;
      } else if (!isLargeScreen) {
         int block = Math.max(1, this.getBlockSize());
         // This branch sizes the grid from the monitor's display mode, not the window, and
         // reserves block*3+4 pixels of width (196 at block 64).
         int boundsW = Gdx.graphics.getDisplayMode().width;
         int boundsH = Gdx.graphics.getDisplayMode().height;
         float blockF = (float)block;
         int tilesW = (int)Math.ceil((double)((float)(boundsW - (block * 3 + 4)) / blockF));
         int tilesH = (int)Math.ceil((double)((float)boundsH / blockF));
         int z = this.zoomMode;
         float multiplier;
         if (z == 0) {
            multiplier = 0.5F;
         } else if (z == 1) {
            multiplier = 0.75F;
         } else {
            multiplier = 1.0F;
         }

         targetTilesH = (int)((float)tilesH * multiplier) + 2;
         // Example: 1920x1080 at block 64 gives 27 by 17 tiles, so zoom 2 makes it 29 by 19; zoom
         // 0 gives 15 by 10, which the rules below raise to 19 by 19.
         targetTilesW = (int)((float)tilesW * multiplier) + 2;
      } else {
         int z = this.zoomMode;
         float tilesAcross;
         if (z == 0) {
            tilesAcross = 8.0F;
         } else if (z == 1) {
            tilesAcross = 9.5F;
         } else {
            tilesAcross = 11.0F;
         }

         int screenW = Gdx.graphics.getWidth();
         float tilesDown = (float)Gdx.graphics.getHeight() / screenW * tilesAcross;
         targetTilesW = (int)Math.ceil((double)tilesAcross) + 2;
         targetTilesH = (int)Math.ceil((double)tilesDown) + 2;
      }

      // Even counts go up by one; the minimums of 17 and 19 and the cap of 43 are odd as well, so
      // the final counts stay odd.
      if (targetTilesW % 2 == 0) {
         ++targetTilesW;
      }

      if (targetTilesH % 2 == 0) {
         ++targetTilesH;
      }

      if (targetTilesW < 17) {
         targetTilesW = 17;
      }

      if (targetTilesH < 17) {
         targetTilesH = 17;
      }

      // Only the desktop branch gets the minimum of 19 and the cap of 43; phone and tablet counts
      // have no upper bound.
      if (!isSmallPhone && !isLargeScreen) {
         if (targetTilesW < 19) {
            targetTilesW = 19;
         }

         if (targetTilesH < 19) {
            targetTilesH = 19;
         }

         if (targetTilesW > 43) {
            targetTilesW = 43;
         }

         if (targetTilesH > 43) {
            targetTilesH = 43;
         }
      }

      this.setTilesWide(targetTilesW);
      this.setTilesHigh(targetTilesH);
      if (targetTilesW > 15 || targetTilesH > 15) {
         this.webClient = true;
      } else {
         this.webClient = false;
      }

      System.out.println("[GameSettings] ZoomMode: " + this.zoomMode + " | Tiles: W=" + targetTilesW + ", H=" + targetTilesH + " | WebClient(2Bytes): " + this.webClient);
   }

   public boolean getAnalogIndicator() {
      return this.analogIndicator;
   }

   public void setQuestIndicator(boolean value) {
      this.questIndicator = value;
   }

   public void clearSavedCharacters() {
      this.savedCharacters.clear();
      ConfigManager.saveSettings(this);
   }

   public void setMessages(List<String> lines) {
      this.messages.clear();
      // A null argument just clears the list; any other list is copied, so later changes to the
      // caller's list do not show here.
      if (lines != null) {
         this.messages.addAll(lines);
      }
   }

   public String getDownloadUrl() {
      return this.downloadUrl;
   }

   // The block size is fixed at 64; the argument is ignored
   public void setBlockSize(int blockSize) {
      this.blockSize = 64;
   }

   public int getTilesHigh() {
      return this.tilesHigh;
   }

   public boolean getCircularBars() {
      return this.circularBars;
   }

   public void setCreatureLevels(boolean value) {
      this.creatureLevels = value;
   }

   public String getClientName() {
      return this.clientName;
   }

   public boolean getClickToWalk() {
      return this.clickToWalk;
   }

   public void setShowFps(boolean value) {
      this.showFps = value;
      ConfigManager.saveSettings(this);
   }

   public int getTileMargin() {
      return this.tileMargin;
   }

   public boolean getNewCharacter() {
      return this.newCharacter;
   }

   public void setMasterVolume(float value) {
      // Clamped to 0..1, so 1.4 is stored as 1.0 and -0.2 as 0.0; the sfx and music volumes follow
      // the same rule.
      this.masterVolume = MathUtils.clamp(value, 0.0F, 1.0F);
   }

   public int getPlatformCode() {
      // Android and iOS each get their own code; desktop and every other type share the default.
      switch (Gdx.app.getType()) {
         case Android:
            return 23;
         case iOS:
            return 24;
         default:
            return 22;
      }
   }

   public boolean getEnableLights() {
      return this.enableLights;
   }

   public void setSfxVolume(float value) {
      this.sfxVolume = MathUtils.clamp(value, 0.0F, 1.0F);
   }

   public int getClientVersion() {
      return this.clientVersion;
   }

   public boolean getSoundEnabled() {
      return this.soundEnabled;
   }

   public void setMusicVolume(float value) {
      this.musicVolume = MathUtils.clamp(value, 0.0F, 1.0F);
   }

   public int getTilesWide() {
      return this.tilesWide;
   }

   public boolean getShowTooltips() {
      return this.showTooltips;
   }

   public void setTapToUse(boolean value) {
      this.tapToUse = value;
      ConfigManager.saveSettings(this);
   }

   public boolean[] getCustomUiHidden() {
      return this.customUiHidden;
   }

   public boolean getAutoRotate() {
      return this.autoRotate;
   }

   public void setFrameRateMode(int mode) {
      // Only stores and saves the mode; the running vsync and fps cap change only when
      // applyGraphics runs.
      this.frameRateMode = mode;
      ConfigManager.saveSettings(this);
   }

   public boolean[] getCustomUiHiddenLandscape() {
      return this.customUiHiddenLandscape;
   }

   public boolean getShowGrid() {
      return this.showGrid;
   }

   public void setLowPower(boolean value) {
      this.lowPower = value;
   }

   public float[] getCustomUiPosX() {
      return this.customUiPosX;
   }

   public boolean getUpdateCheck() {
      return this.updateCheck;
   }

   public void setClassId(int mode) {
      this.classId = mode;
   }

   public float[] getCustomUiPosXLandscape() {
      return this.customUiPosXLandscape;
   }

   public void setWindowWidth(int value) {
      this.windowWidth = value;
      // Each dimension saves on its own, so setting the width and then the height writes the
      // settings twice.
      ConfigManager.saveSettings(this);
   }

   public float[] getCustomUiPosY() {
      return this.customUiPosY;
   }

   public void setWorldId(int value) {
      this.worldId = value;
   }

   public float[] getCustomUiPosYLandscape() {
      return this.customUiPosYLandscape;
   }

   public boolean getPerformanceMode() {
      return this.performanceMode;
   }

   public void setZoomMode(int mode) {
      // The visible grid changes only when updateTileGrid runs again.
      this.zoomMode = mode;
   }

   public int getDictionaryId() {
      return this.dictionaryId;
   }

   public void setPlayerPosition(int x, int y, int z) {
      // Keeps the previous position before overwriting it.
      this.prevPlayerX = this.playerX;
      this.prevPlayerY = this.playerY;
      this.prevPlayerZ = this.playerZ;
      this.playerX = x;
      this.playerY = y;
      this.playerZ = z;
   }

   public String getGameServerHost() {
      return this.gameServerHost;
   }

   public boolean getQuestIndicator() {
      return this.questIndicator;
   }

   public void setZoomScale(float value) {
      float pxPerUnit = this.pixelScale;
      float block = this.getBlockSize();
      float blockSize = block <= 0.0F ? 32.0F : block;
      // Example: 1000 / 8 / 64 is about 1.95 and is kept; 300 gives about 0.59 and is raised to
      // minZoomScale, which is 1.0 by default.
      this.zoomScale = value / pxPerUnit / blockSize;
      this.zoomScale = MathUtils.clamp(this.zoomScale, this.minZoomScale, 3.5F);
   }

   public int getGameServerPort() {
      return this.gameServerPort;
   }

   public boolean getCreatureLevels() {
      return this.creatureLevels;
   }

   public int getGender() {
      return this.gender;
   }

   public boolean getShowFps() {
      return this.showFps;
   }

   public int getWindowHeight() {
      return this.windowHeight;
   }

   public boolean getTapToUse() {
      return this.tapToUse;
   }

   public float getBarOffset() {
      return this.barOffset;
   }

   public boolean getLowPower() {
      return this.lowPower;
   }

   public String getImei() {
      return this.imei;
   }

   public void setAnalogIndicator(boolean value) {
      this.analogIndicator = value;
      ConfigManager.saveSettings(this);
   }

   public int getGameServerWorld() {
      return this.gameServerWorld;
   }

   /**
    * Not saved, unlike setAnalogIndicator above.
    */
   public void setCircularBars(boolean value) {
      this.circularBars = value;
   }
}
