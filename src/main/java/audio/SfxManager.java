/*
 * Loads sound-effect groups from an XML file and plays one randomly chosen clip per request. load
 * reads each setting id and gathers the sound elements under its client and channel children into
 * a weighted group. Only groups that received at least one playable clip are kept. Clips are
 * created once and shared by file base name across groups and reloads. play picks an entry by
 * weight, scales its drawn volume by the master volume, and keeps at most one looping voice per id
 * so stopLooping and stopAll can end it.
 */
package audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

final class SfxManager {
    /**
     * Maps each setting id to its group; load rebuilds this map from scratch.
     */
    private final Map<Integer, SoundGroup> groups = new HashMap<Integer, SoundGroup>();
    /**
     * Caches clips by file base name alone. load does not clear this cache; only dispose does.
     */
    private final Map<String, Sound> clips = new HashMap<String, Sound>();
    /**
     * Holds the voice handles of looping sounds, one per id; one-shot voices are not tracked.
     */
    private final Map<Integer, LoopingSound> looping = new HashMap<Integer, LoopingSound>();
    private final Random random = new Random();
    private float volume = 1.0f;

    /**
     * Returns null when file is missing or empty or no clip can be loaded, so that sound is left
     * out of its group. probability defaults to 100 and becomes the entry's weight.
     */
    private SoundEntry parseSound(String baseDir, XmlReader.Element el) {
        String file = el.getAttribute("file", null);
        if (file == null || file.isEmpty()) {
            return null;
        }

        VolumeRange vr = parseVolume(el.getAttribute("volume", "100"), 100.0f);
        boolean loop = "infinite".equalsIgnoreCase(el.getAttribute("repetitions", ""));
        int prob = el.getIntAttribute("probability", 100);

        Sound clip = loadClip(baseDir, file);
        if (clip == null) {
            return null;
        }

        return new SoundEntry(clip, vr, loop, prob);
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }

    // Clips are cached by their file base name
    private Sound loadClip(String baseDir, String fileBase) {
        Sound cached = clips.get(fileBase);
        if (cached != null) {
            return cached;
        }

        // Because the cache key ignores baseDir, a base name keeps the first file it resolved to,
        // even when later calls pass another directory.
        FileHandle file = findSoundFile(baseDir, fileBase);
        if (file == null) {
            Gdx.app.log("SfxManager", "Arquivo de som não encontrado para: " + fileBase);
            return null;
        }

        // An exception from newSound is not caught here and ends the whole load through load's
        // catch.
        Sound clip = Gdx.audio.newSound(file);
        clips.put(fileBase, clip);
        return clip;
    }

    /**
     * Sound children placed directly under the channel and those inside its first randomize child
     * all go into the same group and are weighted together.
     */
    private void parseChannel(SoundGroup group, String baseDir, XmlReader.Element channel) {
        for (XmlReader.Element sound : channel.getChildrenByName("sound")) {
            SoundEntry entry = parseSound(baseDir, sound);
            if (entry != null) {
                group.add(entry);
            }
        }

        XmlReader.Element randomize = channel.getChildByName("randomize");
        if (randomize != null) {
            for (XmlReader.Element sound : randomize.getChildrenByName("sound")) {
                SoundEntry entry = parseSound(baseDir, sound);
                if (entry != null) {
                    group.add(entry);
                }
            }
        }
    }

    /**
     * Parses percent text to a clamped range the same way as in MusicManager; for example, "30-70"
     * gives 0.3..0.7, and unparsable text falls back to defaultValue/100.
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
     * Probes .wav, then .ogg, then .mp3, and returns the first that exists.
     */
    private FileHandle findSoundFile(String baseDir, String fileBase) {
        FileHandle wav = Gdx.files.internal(baseDir + fileBase + ".wav");
        if (wav.exists()) {
            return wav;
        }

        FileHandle ogg = Gdx.files.internal(baseDir + fileBase + ".ogg");
        if (ogg.exists()) {
            return ogg;
        }

        FileHandle mp3 = Gdx.files.internal(baseDir + fileBase + ".mp3");
        if (mp3.exists()) {
            return mp3;
        }

        return null;
    }

    /**
     * stopAll runs first, so looping voices end before their clips are disposed. Each clip's
     * dispose exception is swallowed so the remaining clips are still released.
     */
    void dispose() {
        stopAll();

        for (Sound clip : clips.values()) {
            try {
                clip.dispose();
            } catch (Exception e) {
            }
        }

        clips.clear();
        groups.clear();
    }

    /**
     * A missing file leaves no groups. A non-numeric id, or a clip that fails to load, aborts
     * parsing through the catch, keeping the groups stored so far.
     */
    void load(String baseDir, String soundFxFile) {
        groups.clear();

        FileHandle handle = Gdx.files.internal(baseDir + soundFxFile);
        if (!handle.exists()) {
            return;
        }

        try {
            XmlReader.Element root = new XmlReader().parse(handle);

            for (XmlReader.Element setting : root.getChildrenByName("setting")) {
                String idText = setting.getAttribute("id", null);
                if (idText == null) {
                    continue;
                }

                int id = Integer.parseInt(idText);
                SoundGroup group = new SoundGroup(id);

                // Only children named client are read, and within each client every channel
                // element is read.
                for (int i = 0; i < setting.getChildCount(); i++) {
                    XmlReader.Element client = setting.getChild(i);
                    if ("client".equals(client.getName())) {
                        for (XmlReader.Element child : client.getChildrenByName("channel")) {
                            parseChannel(group, baseDir, child);
                        }
                    }
                }

                if (!group.entries.isEmpty()) {
                    groups.put(id, group);
                }
            }
        } catch (Exception e) {
            Gdx.app.error("SfxManager", "Falha parseando " + handle.path(), e);
        }
    }

    /**
     * Returns the voice id from the clip, or -1 when the id has no group.
     */
    long play(int id) {
        SoundGroup group = groups.get(id);
        if (group == null) {
            return -1;
        }

        SoundEntry entry = group.pick(random);
        if (entry == null) {
            return -1;
        }

        // A master volume of 0.5 with an entry drawn at 0.8 plays at 0.4.
        float vol = clamp01(volume * entry.volume.nextVolume(random));
        if (entry.loop) {
            // Only one looping instance per id
            stopLooping(id);

            long voiceId = entry.clip.loop(vol);
            looping.put(id, new LoopingSound(entry.clip, voiceId));
            return voiceId;
        }

        return entry.clip.play(vol);
    }

    void setVolume(float value) {
        volume = clamp01(value);
    }

    void stopLooping(int id) {
        LoopingSound loop = looping.remove(id);
        if (loop != null) {
            loop.clip.stop(loop.playbackId);
        }
    }

    void stopAll() {
        // Iterates over a copy of the keys because stopLooping removes entries from the map during
        // the loop.
        for (Integer key : new ArrayList<Integer>(looping.keySet())) {
            stopLooping(key);
        }
    }

    private static final class SoundGroup {
        final int id;
        final ArrayList<SoundEntry> entries = new ArrayList<SoundEntry>();
        int totalWeight;

        SoundGroup(int id) {
            this.id = id;
        }

        void add(SoundEntry entry) {
            entries.add(entry);
            totalWeight += entry.weight;
        }

        // Weighted pick by probability; uniform pick when no entry has weight
        SoundEntry pick(Random random) {
            if (entries.isEmpty()) {
                return null;
            }

            // A single entry is returned even when its weight is 0.
            if (entries.size() == 1) {
                return entries.get(0);
            }

            if (totalWeight <= 0) {
                return entries.get(random.nextInt(entries.size()));
            }

            // roll falls in 1..totalWeight. For example, weights 30 and 70 give a total of 100,
            // and roll 45 passes the first entry (accum 30) and lands on the second (accum 100).
            // Zero-weight entries are never chosen while the total is positive.
            int roll = random.nextInt(totalWeight) + 1;
            int accum = 0;
            for (SoundEntry entry : entries) {
                accum += entry.weight;
                if (roll <= accum) {
                    return entry;
                }
            }

            return entries.get(entries.size() - 1);
        }
    }

    private static final class SoundEntry {
        final Sound clip;
        final VolumeRange volume;
        final boolean loop;
        final int weight;

        SoundEntry(Sound clip, VolumeRange volume, boolean loop, int weight) {
            this.clip = clip;
            this.volume = volume;
            this.loop = loop;
            // Negative probabilities count as zero weight.
            this.weight = Math.max(0, weight);
        }
    }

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
     * Pairs a clip with the voice handle needed to stop that looping playback.
     */
    private static final class LoopingSound {
        final Sound clip;
        final long playbackId;

        LoopingSound(Sound clip, long playbackId) {
            this.clip = clip;
            this.playbackId = playbackId;
        }
    }
}
