/*
 * Checks ItemLoader on a pack folder made in a temp directory: one 16 by 8 PNG sheet and an XML
 * with two 8 by 8 regions and three items of pack 8. A headless application with a proxy GL lets
 * textures load without a GPU. Items are looked up by the pack id shifted left 8 bits, ORed with
 * the item's si; pack 8, si 2 gives 2048 | 2 = 2050.
 */
package app.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

class ItemLoaderTest {

    private static HeadlessApplication app;

    @BeforeAll
    static void startHeadless() {
        app = new HeadlessApplication(new ApplicationAdapter() {});
        // Textures only need a GL that accepts every call; numbers and objects come back as 0 and null.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == float.class) return 0f;
                    return null;
                });
    }

    @AfterAll
    static void stopHeadless() {
        app.exit();
    }

    @Test
    void readsItemsPackIntoAnimationsKeyedByPackAndSi(@TempDir Path dir) throws Exception {
        Path pack = Files.createDirectories(dir.resolve("pack8"));
        Pixmap pixmap = new Pixmap(16, 8, Pixmap.Format.RGBA8888);
        PixmapIO.writePNG(new FileHandle(pack.resolve("sheet.png").toFile()), pixmap);
        pixmap.dispose();
        // Item 1 is one still frame; item 2 animates frames 1 and 2 with p timings and has a
        // light; item 3 has no frames at all.
        Files.writeString(pack.resolve("1.xml"),
                "<pack>"
                + "<images><texture file=\"sheet.png\">"
                + "<t id=\"1\" s=\"8,8\" p=\"0,0\"/>"
                + "<t id=\"2\" s=\"8,8\" p=\"8,0\" o=\"3,-2\"/>"
                + "</texture></images>"
                + "<items packid=\"8\">"
                + "<x si=\"1\"><f id=\"1\"/></x>"
                + "<x si=\"2\"><a><f id=\"1\" p=\"100\"/><f id=\"2\" p=\"200,400\"/></a><light s=\"5\" c=\"255,0,0,255\"/></x>"
                + "<x si=\"3\"/>"
                + "</items></pack>");

        AssetManager assets = new AssetManager(new AbsoluteFileHandleResolver());
        ItemLoader loader = new ItemLoader(assets, dir.toAbsolutePath().toString());
        loader.load();

        ItemAnimation still = loader.getItem((8 << 8) | 1);
        assertNotNull(still);
        assertFalse(still.isAnimated());
        // The width 8 comes from the s attribute of region 1, not from the 16-wide sheet.
        assertEquals(8, still.getRegion(0f).getRegionWidth());

        ItemAnimation moving = loader.getItem((8 << 8) | 2);
        assertNotNull(moving);
        assertTrue(moving.isAnimated());
        // Time 0.05 still falls on frame 1, and the same region object as the still item comes
        // back, so items share regions by id.
        assertSame(still.getRegion(0f), moving.getRegion(0.05f));
        // At 0.15 the animation is on frame 2, whose o attribute gives the offset (3, -2).
        assertEquals(3f, moving.getOffset(0.15f).x);
        assertEquals(-2f, moving.getOffset(0.15f).y);
        assertEquals(5, moving.getLightStrength());

        // si 3 has no frames, so no animation is stored; id 1 means pack 0, si 1, and no pack 0
        // was loaded.
        assertNull(loader.getItem((8 << 8) | 3));
        assertNull(loader.getItem(1));
        assets.dispose();
    }
}
