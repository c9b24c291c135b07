/*
 * Plays one background track at a time with fade-in, fade-out and crossfade, driven by a small
 * state machine. loadSettings maps track ids to file base names, volume ranges, fade lengths and
 * looping read from an XML file. playTrack looks up an entry, resolves a file by extension, and
 * either fades it in or crossfades from the current track. advanceFade, called with elapsed time,
 * counts fadeRemaining or crossfadeRemaining down and rescales volumes, then promotes or disposes
 * Music objects when a fade ends. Each Music created here is released through disposeMusic.
 */
package audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class MusicManager {
    /**
     * Holds paths that already failed in createMusic, plus the combined keys loadMusic adds when
     * every extension fails; add returning false is what suppresses repeated log lines.
     */
    private final Set<String> missingFiles = new HashSet<String>();
    private final Map<Integer, MusicEntry> tracks = new HashMap<Integer, MusicEntry>();
    private final Random random = new Random();
    /**
     * This prefix is concatenated directly with file names and is set by loadSettings, which must
     * run before playTrack.
     */
    String baseDir;

    /**
     * Holds the track that is playing or fading; during CROSSFADE it is the outgoing one.
     */
    private Music currentMusic;
    /**
     * Holds the incoming track, which is set only while a crossfade is under way.
     */
    private Music nextMusic;

    /**
     * The master volume set by setVolume is multiplied into every track's own volume.
     */
    private float volume = 1.0f;
    /**
     * Holds the per-track volume drawn from the entry's range when the track starts; nextVolume
     * plays the same role for the incoming track.
     */
    private float currentVolume = 1.0f;
    private float fadeRemaining = 0.0f;
    private float fadeDuration = 0.0f;
    private float nextVolume = 1.0f;
    private float crossfadeRemaining = 0.0f;
    private float crossfadeDuration = 0.0f;

    private MusicState state = MusicState.IDLE;

    /**
     * Recomputes volumes from the current state without advancing time, so a master volume change
     * takes effect in the middle of a fade. The fractions match those computed in advanceFade.
     */
    private void applyVolumes() {
        if (state == MusicState.CROSSFADE && currentMusic != null && nextMusic != null) {
            float t = 1.0f - (crossfadeRemaining / nonZero(crossfadeDuration));
            applyVolume(currentMusic, currentVolume, 1.0f - t);
            applyVolume(nextMusic, nextVolume, t);
            return;
        }

        if (currentMusic != null) {
            if (state == MusicState.FADING_IN) {
                float t = 1.0f - (fadeRemaining / nonZero(fadeDuration));
                applyVolume(currentMusic, currentVolume, t);
            } else if (state == MusicState.FADING_OUT) {
                float t = fadeRemaining / nonZero(fadeDuration);
                applyVolume(currentMusic, currentVolume, t);
            } else {
                applyVolume(currentMusic, currentVolume, 1.0f);
            }
        }
    }

    /**
     * Limits the value to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
     */
    private static float clamp01(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }

    /**
     * Starts fading the current track to silence, and drops any pending incoming track at once
     * instead of fading it. A length below 0.05 is raised to 0.05, so the countdown never starts
     * at zero.
     */
    private void fadeOut(float seconds) {
        if (currentMusic == null) {
            state = MusicState.IDLE;
            return;
        }

        if (nextMusic != null) {
            disposeMusic(nextMusic);
            nextMusic = null;
        }

        state = MusicState.FADING_OUT;
        fadeRemaining = Math.max(0.05f, seconds);
        fadeDuration = fadeRemaining;
    }

    /**
     * Searches depth-first and returns the first element named "sound". It checks el itself before
     * its children, in document order, and returns null if none is found.
     */
    private XmlReader.Element findSoundNode(XmlReader.Element el) {
        if ("sound".equals(el.getName())) {
            return el;
        }

        for (int i = 0; i < el.getChildCount(); i++) {
            XmlReader.Element found = findSoundNode(el.getChild(i));
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Stops and then disposes, swallowing exceptions from each step separately so dispose still
     * runs when stop throws.
     */
    private void disposeMusic(Music m) {
        if (m == null) {
            return;
        }

        try {
            m.stop();
        } catch (Exception e) {
        }

        try {
            m.dispose();
        } catch (Exception e) {
        }
    }

    // Walks the cause chain looking for a non-Vorbis OGG decoding error
    private static boolean isVorbisError(Throwable e) {
        // Matches case-insensitively at every level of the cause chain, since the decoder's text
        // may sit on a wrapped cause rather than the outer exception.
        while (e != null) {
            String msg = e.getMessage();
            if (msg != null) {
                String m = msg.toLowerCase();
                if (m.contains("does not contain vorbis") || m.contains("vorbis audio data")) {
                    return true;
                }
            }

            e = e.getCause();
        }

        return false;
    }

    // Tries the given file first, then the other extensions in mp3, wav, ogg order
    private Music loadMusic(FileHandle base, String fileBase) {
        Music m = createMusic(base);
        if (m != null) {
            return m;
        }

        // Each fallback skips any candidate whose path equals base, so the file that already
        // failed is not tried twice.
        FileHandle ogg = Gdx.files.internal(baseDir + fileBase + ".ogg");
        FileHandle mp3 = Gdx.files.internal(baseDir + fileBase + ".mp3");
        FileHandle wav = Gdx.files.internal(baseDir + fileBase + ".wav");

        if (mp3.exists() && (base == null || !mp3.path().equals(base.path()))) {
            m = createMusic(mp3);
            if (m != null) {
                return m;
            }
        }

        if (wav.exists() && (base == null || !wav.path().equals(base.path()))) {
            m = createMusic(wav);
            if (m != null) {
                return m;
            }
        }

        if (ogg.exists() && (base == null || !ogg.path().equals(base.path()))) {
            m = createMusic(ogg);
            if (m != null) {
                return m;
            }
        }

        // When every candidate fails, the combined key is recorded, and null tells the caller that
        // nothing could be opened.
        String key = baseDir + fileBase + ".[ogg|mp3|wav]";
        missingFiles.add(key);
        return null;
    }

    /**
     * Converts percent text to a 0..1 range: "80" gives 0.8..0.8, and "80-40" gives 0.4..0.8 after
     * the ends are ordered. A leading minus (sep 0) is parsed as a single number, so "-20" clamps
     * to 0. Blank or unparsable text yields defaultValue/100, which is not clamped.
     */
    private static VolumeRange parseVolume(String text, float defaultValue) {
        if (text == null || text.trim().isEmpty()) {
            float v = defaultValue / 100.0f;
            return new VolumeRange(v, v);
        }

        String t = text.trim();
        int sep = t.indexOf('-');

        try {
            if (sep > 0) {
                float a = Float.parseFloat(t.substring(0, sep).trim()) / 100.0f;
                float b = Float.parseFloat(t.substring(sep + 1).trim()) / 100.0f;
                float min = Math.min(a, b);
                float max = Math.max(a, b);
                return new VolumeRange(clamp01(min), clamp01(max));
            }

            float v = clamp01(Float.parseFloat(t) / 100.0f);
            return new VolumeRange(v, v);
        } catch (Exception e) {
            float v = defaultValue / 100.0f;
            return new VolumeRange(v, v);
        }
    }

    /**
     * Entries without a positive fadeInDuration get 0.45, the same length playTrack uses to fade
     * out on unknown ids.
     */
    private float fadeOrDefault(float fadeIn) {
        return fadeIn > 0.0f ? fadeIn : 0.45f;
    }

    private FileHandle findMusicFile(String baseDir, String fileBase) {
        FileHandle ogg = Gdx.files.internal(baseDir + fileBase + ".ogg");
        if (ogg.exists()) {
            return ogg;
        }

        FileHandle mp3 = Gdx.files.internal(baseDir + fileBase + ".mp3");
        if (mp3.exists()) {
            return mp3;
        }

        FileHandle wav = Gdx.files.internal(baseDir + fileBase + ".wav");
        if (wav.exists()) {
            return wav;
        }

        return null;
    }

    /**
     * Sets a floor for divisors, so fade fractions never divide by zero.
     */
    private static float nonZero(float value) {
        return value <= 0.0001f ? 0.0001f : value;
    }

    /**
     * The final gain is the product of three clamped factors; for example, base 0.8, master 0.5
     * and fade factor 0.25 give 0.1.
     */
    private void applyVolume(Music music, float baseVolume, float factor) {
        if (music == null) {
            return;
        }

        float v = clamp01(baseVolume);
        float vol = clamp01(volume);
        music.setVolume(v * vol * clamp01(factor));
    }

    /**
     * Loads the incoming track and starts it silent, while the outgoing track is set to its full
     * volume; advanceFade then shifts the balance. A crossfade shorter than 0.05 is raised to
     * 0.05. If loading fails or throws, the outgoing track keeps playing in PLAYING state.
     */
    private void startCrossfade(FileHandle base, MusicEntry entry, float fadeSeconds) {
        if (nextMusic != null) {
            disposeMusic(nextMusic);
            nextMusic = null;
        }

        try {
            Music m = loadMusic(base, entry.file);
            if (m == null) {
                state = MusicState.PLAYING;
                applyVolumes();
                return;
            }

            nextMusic = m;
            nextMusic.setLooping(entry.loop);
            nextVolume = clamp01(entry.volume.nextVolume(random));
            crossfadeDuration = Math.max(0.05f, fadeSeconds);
            crossfadeRemaining = crossfadeDuration;
            state = MusicState.CROSSFADE;

            applyVolume(currentMusic, currentVolume, 1.0f);
            nextMusic.setVolume(0f);
            nextMusic.play();
        } catch (Throwable t) {
            Gdx.app.error("MusicManager",
                    "Falha iniciando crossfade: " + base.path() + " size=" + base.length(), t);
            disposeMusic(nextMusic);
            nextMusic = null;
            state = MusicState.PLAYING;
            applyVolumes();
        }
    }

    /**
     * Used only when no track is current. The new track starts at volume 0 in FADING_IN and ramps
     * to its drawn volume over at least 0.01. On failure, the Music is released and the state
     * returns to IDLE.
     */
    private void startTrack(FileHandle base, MusicEntry entry, float fadeIn) {
        try {
            Music m = loadMusic(base, entry.file);
            if (m == null) {
                state = MusicState.IDLE;
                return;
            }

            currentMusic = m;
            currentMusic.setLooping(entry.loop);
            currentVolume = clamp01(entry.volume.nextVolume(random));
            fadeDuration = Math.max(0.01f, fadeIn);
            fadeRemaining = fadeDuration;
            state = MusicState.FADING_IN;

            currentMusic.setVolume(0f);
            currentMusic.play();
        } catch (Throwable t) {
            Gdx.app.error("MusicManager",
                    "Falha tocando musica: " + base.path() + " size=" + base.length(), t);
            disposeMusic(currentMusic);
            currentMusic = null;
            state = MusicState.IDLE;
        }
    }

    // Failures are reported only once per path
    private Music createMusic(FileHandle base) {
        if (base == null || !base.exists()) {
            return null;
        }

        try {
            return Gdx.audio.newMusic(base);
        } catch (GdxRuntimeException e) {
            boolean vorbisError = base.extension().equalsIgnoreCase("ogg") && isVorbisError(e);
            if (missingFiles.add(base.path())) {
                if (vorbisError) {
                    Gdx.app.error("MusicManager",
                            "OGG não-Vorbis (não suportado pelo libGDX): " + base.path()
                                    + " — forneça .mp3/.wav com o mesmo fileBase ou converta para OGG Vorbis.");
                } else {
                    Gdx.app.error("MusicManager",
                            "Falha criando Music para: " + base.path() + " size=" + base.length(), e);
                }
            }

            return null;
        } catch (Throwable t) {
            if (missingFiles.add(base.path())) {
                Gdx.app.error("MusicManager",
                        "Falha inesperada criando Music para: " + base.path() + " size=" + base.length(), t);
            }

            return null;
        }
    }

    /**
     * Unlike stop, also forgets every track entry, so each playTrack call only falls through to
     * fadeOut and IDLE until loadSettings runs again.
     */
    void dispose() {
        disposeMusic(currentMusic);
        disposeMusic(nextMusic);

        currentMusic = null;
        nextMusic = null;
        state = MusicState.IDLE;
        tracks.clear();
        fadeRemaining = 0.0f;
        fadeDuration = 0.0f;
        crossfadeRemaining = 0.0f;
        crossfadeDuration = 0.0f;
    }

    /**
     * Rebuilds the id-to-entry table, and a missing settings file leaves it empty. A later setting
     * with the same id replaces the earlier one.
     */
    void loadSettings(String baseDir, String settingsFile) {
        this.baseDir = baseDir;
        tracks.clear();

        FileHandle handle = Gdx.files.internal(baseDir + settingsFile);
        if (!handle.exists()) {
            return;
        }

        try {
            String data = handle.readString("UTF-8");
            // Strip a leading byte order mark
            if (!data.isEmpty() && data.charAt(0) == '\uFEFF') {
                data = data.substring(1);
            }

            XmlReader.Element root = new XmlReader().parse(data);
            for (XmlReader.Element setting : root.getChildrenByName("setting")) {
                String idText = setting.getAttribute("id", null);
                if (idText == null) {
                    continue;
                }

                // A non-numeric id throws here, and the outer catch ends parsing while keeping the
                // entries already added.
                int trackId = Integer.parseInt(idText);
                XmlReader.Element sound = findSoundNode(setting);
                if (sound == null) {
                    continue;
                }

                String file = sound.getAttribute("file", null);
                if (file == null || file.isEmpty()) {
                    continue;
                }

                VolumeRange volume = parseVolume(sound.getAttribute("volume", "100"), 100.0f);
                // fadeInDuration is counted down in the same time units as the dt passed to
                // advanceFade.
                float fadeIn = sound.getFloatAttribute("fadeInDuration", 0.0f);
                // Only repetitions="infinite" loops; any other value plays once.
                boolean loop = "infinite".equalsIgnoreCase(sound.getAttribute("repetitions", ""));
                tracks.put(trackId, new MusicEntry(trackId, file, volume, fadeIn, loop));
            }
        } catch (Exception e) {
            Gdx.app.error("MusicManager", "Falha parseando " + handle.path(), e);
        }
    }

    /**
     * An unknown id fades out whatever is playing over 0.45. A known id with no file under any
     * extension is only logged and leaves playback unchanged. Otherwise, the entry's fade length
     * serves as the fade-in or the crossfade length.
     */
    void playTrack(int trackId) {
        MusicEntry entry = tracks.get(trackId);
        if (entry == null) {
            fadeOut(0.45f);
            return;
        }

        // Probes .ogg, then .mp3, then .wav; loadMusic falls back to the other extensions if this
        // file cannot be opened.
        FileHandle base = findMusicFile(baseDir, entry.file);
        if (base == null) {
            Gdx.app.log("MusicManager", "Arquivo de música não encontrado: " + entry.file);
            return;
        }

        float fade = fadeOrDefault(entry.fadeIn);
        if (currentMusic == null) {
            startTrack(base, entry, fade);
            return;
        }

        startCrossfade(base, entry, fade);
    }

    void setVolume(float volume) {
        this.volume = clamp01(volume);
        applyVolumes();
    }

    /**
     * Cuts playback instantly with no fade, and keeps the loaded track table.
     */
    void stop() {
        disposeMusic(currentMusic);
        disposeMusic(nextMusic);

        currentMusic = null;
        nextMusic = null;
        state = MusicState.IDLE;
        fadeRemaining = 0.0f;
        fadeDuration = 0.0f;
        crossfadeRemaining = 0.0f;
        crossfadeDuration = 0.0f;
    }

    /**
     * A non-positive dt is ignored. Each state checks its Music objects first because stop or
     * fadeOut may have cleared them between calls.
     */
    void advanceFade(float dt) {
        if (dt <= 0.0f) {
            return;
        }

        switch (state) {
            case FADING_IN:
                if (currentMusic == null) {
                    state = MusicState.IDLE;
                    break;
                }

                fadeRemaining -= dt;
                if (fadeRemaining <= 0.0f) {
                    fadeRemaining = 0.0f;
                    state = MusicState.PLAYING;
                    applyVolume(currentMusic, currentVolume, 1.0f);
                } else {
                    // With fadeDuration 2 and 0.5 left, t is 0.75, so the track plays at three
                    // quarters of its drawn volume.
                    float t = 1.0f - (fadeRemaining / nonZero(fadeDuration));
                    applyVolume(currentMusic, currentVolume, t);
                }
                break;

            case FADING_OUT:
                if (currentMusic == null) {
                    state = MusicState.IDLE;
                    break;
                }

                fadeRemaining -= dt;
                if (fadeRemaining <= 0.0f) {
                    fadeRemaining = 0.0f;
                    // Reaching zero releases the track entirely instead of leaving it loaded and
                    // silent.
                    disposeMusic(currentMusic);
                    currentMusic = null;
                    state = MusicState.IDLE;
                } else {
                    float t = fadeRemaining / nonZero(fadeDuration);
                    applyVolume(currentMusic, currentVolume, t);
                }
                break;

            case CROSSFADE:
                if (currentMusic == null || nextMusic == null) {
                    disposeMusic(nextMusic);
                    nextMusic = null;
                    state = currentMusic != null ? MusicState.PLAYING : MusicState.IDLE;
                    applyVolumes();
                    break;
                }

                // With crossfadeDuration 2, after 0.5 elapsed there is 1.5 left and t = 0.25, so
                // the outgoing track plays at 0.75 and the incoming one at 0.25 of their drawn
                // volumes.
                crossfadeRemaining -= dt;
                if (crossfadeRemaining <= 0.0f) {
                    crossfadeRemaining = 0.0f;
                    // On completion, the incoming track and its volume become current, and the
                    // outgoing track is disposed.
                    disposeMusic(currentMusic);
                    currentMusic = nextMusic;
                    currentVolume = nextVolume;
                    nextMusic = null;
                    state = MusicState.PLAYING;
                    applyVolume(currentMusic, currentVolume, 1.0f);
                } else {
                    float t = 1.0f - (crossfadeRemaining / nonZero(crossfadeDuration));
                    applyVolume(currentMusic, currentVolume, 1.0f - t);
                    applyVolume(nextMusic, nextVolume, t);
                }
                break;

            case IDLE:
            default:
                break;
        }
    }

    private static final class MusicEntry {
        final int trackId;
        final String file;
        final VolumeRange volume;
        final float fadeIn;
        final boolean loop;

        MusicEntry(int trackId, String file, VolumeRange volume, float fadeIn, boolean loop) {
            this.trackId = trackId;
            this.file = file;
            this.volume = volume;
            this.fadeIn = fadeIn;
            this.loop = loop;
        }
    }

    /**
     * Holds ends already clamped by parseVolume. nextVolume draws uniformly in [min, max), so
     * 0.4..0.8 with nextFloat 0.5 gives 0.6.
     */
    private static final class VolumeRange {
        final float min;
        final float max;

        VolumeRange(float min, float max) {
            this.min = min;
            this.max = max;
        }

        float nextVolume(Random random) {
            if (min == max) {
                return min;
            }

            return min + random.nextFloat() * (max - min);
        }
    }

    /**
     * IDLE and PLAYING have no timer, while FADING_IN, FADING_OUT and CROSSFADE each drive one
     * countdown in advanceFade.
     */
    private enum MusicState {
        IDLE,
        FADING_IN,
        PLAYING,
        CROSSFADE,
        FADING_OUT
    }
}
