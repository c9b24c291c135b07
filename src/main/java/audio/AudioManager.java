/*
 * Static front end that sends game audio requests to one sound-effect manager and one music
 * manager. init loads both from XML files under baseDir and sets the enabled flag. Until then, and
 * after dispose, the play, stop and updateMusic calls return without effect, while the two volume
 * setters always forward. playSound adds a per-id replay throttle on top of SfxManager.play. Fades
 * only progress when updateMusic is called with elapsed time.
 */
package audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

public final class AudioManager {
    private static final SfxManager sfxManager = new SfxManager();
    private static final MusicManager musicManager = new MusicManager();

    private static boolean enabled = false;
    private static boolean throttleEnabled = true;
    private static long throttleMs = 1500L;
    // Sound ids that bypass the replay throttle
    private static final java.util.Set<Integer> unthrottledIds = new java.util.HashSet<Integer>();
    /**
     * Holds the time of the last accepted play for each throttled id. Skipped calls do not update
     * it, so the window counts from the last sound actually played.
     */
    private static final java.util.Map<Integer, Long> lastPlayTimes = new java.util.HashMap<Integer, Long>();

    static {
        unthrottledIds.add(1);
        unthrottledIds.add(2);
        unthrottledIds.add(3);
        unthrottledIds.add(4);
    }

    public static void dispose() {
        sfxManager.dispose();
        musicManager.dispose();
        enabled = false;
        lastPlayTimes.clear();
    }

    /**
     * baseDir is joined to file names by plain string concatenation, so it needs its trailing
     * separator. A missing directory is only logged, and loading still proceeds.
     */
    public static void init(String baseDir) {
        if (!Gdx.files.internal(baseDir).exists()) {
            Gdx.app.error("Audio", "BaseDir não existe: " + baseDir);
        }

        sfxManager.load(baseDir, "soundfx.xml");
        musicManager.loadSettings(baseDir, "music.xml");

        enabled = true;
        lastPlayTimes.clear();
    }

    public static void playMusic(int trackId) {
        if (!enabled) {
            return;
        }

        musicManager.playTrack(trackId);
    }

    public static void playSound(int id) {
        if (!enabled) {
            return;
        }

        if (unthrottledIds.contains(id)) {
            sfxManager.play(id);
            return;
        }

        // Skip the sound if the same id was played less than throttleMs ago
        if (throttleEnabled && throttleMs > 0L) {
            long now = TimeUtils.millis();
            Long last = lastPlayTimes.get(id);
            if (last != null && now - last.longValue() < throttleMs) {
                return;
            }
            lastPlayTimes.put(id, Long.valueOf(now));
        }

        sfxManager.play(id);
    }

    public static void setMusicVolume(float volume) {
        musicManager.setVolume(volume);
    }

    public static void setSfxVolume(float volume) {
        sfxManager.setVolume(volume);
    }

    public static void stopSounds() {
        if (!enabled) {
            return;
        }

        sfxManager.stopAll();
    }

    public static void stopMusic() {
        if (!enabled) {
            return;
        }

        musicManager.stop();
    }

    public static void updateMusic(float dt) {
        if (!enabled) {
            return;
        }

        musicManager.advanceFade(dt);
    }
}
