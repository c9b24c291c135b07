/*
 * Turns a texture file name from pack data into a file handle by trying a fixed series of places
 * in turn. resolve sends absolute paths straight to the file system. A leading "packN/" is read as
 * a pack number that overrides the packId argument. Otherwise resolve looks in the numbered pack
 * folder under the assets base, then in a name index of every "pack*" folder there, then in the
 * internal "packN/" folder, then in a name index read from an internal assets.txt. Both indexes
 * are built lazily into shared, unsynchronized static maps and kept for later calls.
 */
package app.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.Objects;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AssetResolver {

  /**
   * Maps a lower-cased png file name to every matching file across the pack folders, in directory
   * listing order. It is rebuilt only when the base changes.
   */
  private static Map<String, List<FileHandle>> packFiles = null;
  private static String packBase = null;
  /**
   * Maps a lower-cased png file name to the normalized paths listed for it in assets.txt.
   */
  private static Map<String, List<String>> assetIndex = null;
  private static String indexName = null;

  /**
   * Returns a new empty list whatever base is given; the pack index is not consulted.
   */
  public static List pf(String base) {
    return emptyPackList(base);
  }

  /**
   * Like pf, returns a new empty list whatever name is given.
   */
  public static List af(String name) {
    return emptyAssetList(name);
  }

  private static void indexPack(String base) {
    // Reuses the map built for the same base. A different base, including null, discards the map
    // and rescans.
    if (packFiles != null && Objects.equals(packBase, base)) {
      return;
    }

    packFiles = new HashMap<>();
    packBase = base;

    // A missing or non-directory base leaves an empty map cached for that base, so later lookups
    // with it find nothing without touching the disk again.
    if (!isExistingDir(base)) {
      return;
    }

    FileHandle baseDir = Gdx.files.absolute(base);

    for (FileHandle packDir : baseDir.list()) {
      if (!packDir.isDirectory()) {
        continue;
      }
      if (!packDir.name().startsWith("pack")) {
        continue;
      }

      for (FileHandle file : packDir.list()) {
        if (file.isDirectory()) {
          continue;
        }
        if (!"png".equalsIgnoreCase(file.extension())) {
          continue;
        }

        // Only the bare name is kept as key, so pack1/a.png and pack2/A.PNG share one list.
        String key = file.name().toLowerCase(Locale.ROOT);
        List<FileHandle> list = packFiles.computeIfAbsent(key, ignored -> new ArrayList<>());
        list.add(file);
      }
    }
  }

  private static void indexAssets() {
    // indexName is always set to the same constant, so after the first call the index is never
    // reread, even if assets.txt was missing then.
    if (assetIndex != null && Objects.equals(indexName, "assets.txt")) {
      return;
    }

    assetIndex = new HashMap<>();
    indexName = "assets.txt";

    FileHandle index = Gdx.files.internal("assets.txt");
    if (!index.exists()) {
      return;
    }

    // Any read failure is swallowed, leaving whatever lines were indexed before it.
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(index.read(), StandardCharsets.UTF_8))) {

      String line;
      while ((line = reader.readLine()) != null) {
        // Backslashes become slashes before trimming, so Windows-style lines match. The png and
        // pack checks are case-sensitive, unlike the extension check in the file-system index.
        String normalized = normalizePath(line).trim();
        if (normalized.isEmpty()) {
          continue;
        }
        if (!normalized.endsWith(".png")) {
          continue;
        }
        if (!normalized.startsWith("pack")) {
          continue;
        }

        // The key is the part after the last slash, lower-cased; for example, "pack2/ui/Btn.png"
        // is stored under "btn.png".
        int idx = normalized.lastIndexOf('/');
        String fileName = (idx >= 0) ? normalized.substring(idx + 1) : normalized;
        String key = fileName.toLowerCase(Locale.ROOT);

        List<String> list = assetIndex.computeIfAbsent(key, ignored -> new ArrayList<>());
        list.add(normalized);
      }

    } catch (Exception ignored) {

    }
  }

  private static boolean isExistingDir(String path) {
    if (path == null || path.isEmpty()) {
      return false;
    }
    FileHandle dir = Gdx.files.absolute(path);
    return dir.exists() && dir.isDirectory();
  }

  private static boolean isAbsolutePath(String path) {
    if (path == null) {
      return false;
    }
    // Accepts a drive letter followed by a colon and a slash, such as C:/x, or a leading slash.
    // Callers normalize first, so backslash forms have already become slashes.
    if (path.matches("^[A-Za-z]:[\\\\/].*")) {
      return true;
    }
    return path.startsWith("/");
  }

  private static List emptyPackList(String base) {
    return new ArrayList<>();
  }

  private static List emptyAssetList(String indexName) {
    return new ArrayList<>();
  }

  private static String normalizePath(String path) {
    if (path == null) {
      return "";
    }
    return path.replace('\\', '/');
  }

  public static FileHandle resolve(String assetsBase, String fileName, int packId) {
    String normalized = normalizePath(fileName);

    // An absolute path is tried as given, then with scale variants in the same folder. None of the
    // pack lookups apply, so a miss returns null.
    if (isAbsolutePath(normalized)) {
      FileHandle direct = Gdx.files.absolute(normalized);
      if (direct.exists()) {
        return direct;
      }

      FileHandle parent = direct.parent();
      String name = direct.name();

      for (String candidate : candidateNames(name)) {
        FileHandle alt = parent.child(candidate);
        if (alt.exists()) {
          return alt;
        }
      }

      return null;
    }

    // For "pack3/ui/btn.png" with packId 1, packNum becomes 3 and rel becomes "ui/btn.png", and
    // every lookup below uses pack 3. The "pack" prefix match is case-sensitive, and a digit run
    // too large for int makes parseInt throw.
    Matcher m = Pattern.compile("^pack(\\d+)/(.*)$").matcher(normalized);
    if (m.find()) {
      int packNum = Integer.parseInt(m.group(1));
      String rel = m.group(2);

      if (isExistingDir(assetsBase)) {
        FileHandle byDir = findInPackDir(assetsBase, packNum, rel);
        if (byDir != null) {
          return byDir;
        }

        // The index lookups match only the bare lower-cased name, with no scale variants, so
        // "ui/btn.png" is looked up as "btn.png" in any pack folder.
        int slash = rel.lastIndexOf('/');
        String fName = (slash >= 0) ? rel.substring(slash + 1) : rel;
        FileHandle byIndex = findInPackIndex(assetsBase, fName);
        if (byIndex != null) {
          return byIndex;
        }
      }

      // Also reached when assetsBase is not an existing directory. These lookups use libGDX's
      // internal file type instead of assetsBase.
      FileHandle byPackId = findInPackById(packNum, rel);
      if (byPackId != null) {
        return byPackId;
      }

      int slash2 = rel.lastIndexOf('/');
      String fName2 = (slash2 >= 0) ? rel.substring(slash2 + 1) : rel;
      FileHandle byAssetIndex = findInAssetIndex(fName2);
      if (byAssetIndex != null) {
        return byAssetIndex;
      }

      return null;
    }

    // Without a pack prefix, the same four-step order runs with the packId argument.
    if (isExistingDir(assetsBase)) {
      FileHandle byDir = findInPackDir(assetsBase, packId, normalized);
      if (byDir != null) {
        return byDir;
      }

      int slash = normalized.lastIndexOf('/');
      String fName = (slash >= 0) ? normalized.substring(slash + 1) : normalized;
      FileHandle byIndex = findInPackIndex(assetsBase, fName);
      if (byIndex != null) {
        return byIndex;
      }
    }

    FileHandle byPackId = findInPackById(packId, normalized);
    if (byPackId != null) {
      return byPackId;
    }

    int slash2 = normalized.lastIndexOf('/');
    String fName2 = (slash2 >= 0) ? normalized.substring(slash2 + 1) : normalized;
    FileHandle byAssetIndex = findInAssetIndex(fName2);
    if (byAssetIndex != null) {
      return byAssetIndex;
    }

    return null;
  }

  private static FileHandle findInPackIndex(String assetsBase, String fileName) {
    indexPack(assetsBase);

    String key = fileName.toLowerCase(Locale.ROOT);
    List<FileHandle> list = packFiles.get(key);
    if (list != null && !list.isEmpty()) {
      // When several pack folders hold the same name, the first one listed wins.
      return list.get(0);
    }
    return null;
  }

  private static FileHandle findInAssetIndex(String fileName) {
    indexAssets();

    String key = fileName.toLowerCase(Locale.ROOT);
    List<String> list = assetIndex.get(key);
    if (list != null && !list.isEmpty()) {
      // Only the first listed path is tried. If it does not exist, later entries for the same name
      // are ignored.
      FileHandle rf = Gdx.files.internal(list.get(0));
      if (rf.exists()) {
        return rf;
      }
    }
    return null;
  }

  private static FileHandle findInPackDir(String assetsBase, int packId, String relativeFile) {
    // relativeFile may contain subfolders, which child resolves beneath packN.
    FileHandle packDir = Gdx.files.absolute(assetsBase).child("pack" + packId);
    if (!packDir.exists()) {
      return null;
    }

    for (String candidate : candidateNames(relativeFile)) {
      FileHandle file = packDir.child(candidate);
      if (file.exists()) {
        return file;
      }
    }

    return null;
  }

  private static FileHandle findInPackById(int packId, String relativeFile) {
    String prefix = "pack" + packId + "/";
    for (String candidate : candidateNames(relativeFile)) {
      FileHandle file = Gdx.files.internal(prefix + candidate);
      if (file.exists()) {
        return file;
      }
    }
    return null;
  }

  // The name itself, then the scale-suffixed variants (.4, .2, .1) of a png
  private static List<String> candidateNames(String fileName) {
    String base = normalizePath(fileName);

    List<String> list = new ArrayList<>();
    list.add(base);

    if (base.endsWith(".png")) {
      String noExt = base.substring(0, base.length() - 4);

      list.add(noExt + ".png");

      // Drops one trailing ".digits" group, so "tree.2.png" falls back to tree.4.png, tree.2.png
      // and tree.1.png, and "tree.png" tries the same three. Names ending in upper-case ".PNG" get
      // no variants.
      String stripped = noExt.replaceFirst("\\.\\d+$", "");
      list.add(stripped + ".4.png");
      list.add(stripped + ".2.png");
      list.add(stripped + ".1.png");
    }

    return list;
  }
}
