package hud;

import app.ClientHarness;
import app.cache.GameApp;
import app.ui.PopupMessage;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.math.Vector2;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.LoginServer;

/** Test helper for the login screens: a stand-in login server, a game-server peer, and user input on a stage. */
final class LoginFlow {
    private LoginFlow() {
    }

    /** Starts a stand-in login server on a free port serving the given worlds, handing over to gamePort. */
    static LoginServer loginServer(int gamePort, String motd, Integer... worlds) throws IOException {
        // Daemon, so a server still blocked on its socket does not keep the test JVM alive once
        // the tests finish.
        LoginServer login = new LoginServer(0, new File(ClientHarness.stubsDir(), "packs"), Set.of(worlds), "127.0.0.1", gamePort, motd);
        Thread t = new Thread(login, "login-server");
        t.setDaemon(true);
        t.start();
        return login;
    }

    /** The first frame the game server receives: the login (op 1, new flag, name, password, world, class, gender). */
    record GameLogin(boolean newCharacter, String name, String password, int world, int classId, int gender) {
        static GameLogin accept(ServerSocket peer, int timeoutMs) throws IOException {
            // With no client, accept throws SocketTimeoutException after timeoutMs. The tests use
            // that to show no login was sent.
            peer.setSoTimeout(timeoutMs);
            Socket s = peer.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The length takes two bytes, low byte first, because Java evaluates the left read
            // first. For example, 0x2A 0x01 gives 42 + 256 = 298 bytes.
            byte[] f = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(f);
            if (f[0] != 1) {
                throw new AssertionError("not a login: op " + f[0]);
            }
            // A one-element array lets str move the shared read position. Starting at 2 skips the
            // op and the new-character flag.
            int[] at = {2};
            String name = str(f, at);
            String password = str(f, at);
            // The world is little-endian like the length, so 200 arrives as 0xC8 0x00. The class
            // and gender follow as one byte each.
            int world = (f[at[0]] & 0xFF) | (f[at[0] + 1] & 0xFF) << 8;
            return new GameLogin(f[1] == 1, name, password, world, f[at[0] + 2] & 0xFF, f[at[0] + 3] & 0xFF);
        }

        /**
         * A one-byte length, counted in bytes rather than characters, then UTF-8 text. A string
         * holds at most 255 bytes.
         */
        private static String str(byte[] f, int[] at) {
            int n = f[at[0]] & 0xFF;
            String s = new String(f, at[0] + 1, n, StandardCharsets.UTF_8);
            at[0] += 1 + n;
            return s;
        }
    }

    static Stage stage(GameApp game) {
        // Throws ClassCastException when the current screen does not provide a stage.
        return ((StageProvider) game.getScreen()).getStage();
    }

    /** Waits for the screen to finish sliding in. */
    static void settle(Class<? extends Screen> type) throws Exception {
        ClientHarness.waitForScreen(type, 10000);
        // Taps aim at where actors are now, so they must not be made while the screen is still
        // sliding.
        Thread.sleep(600);
    }

    /**
     * Visible fields in depth-first scene order. RegisterScreenTest's submit relies on that order.
     */
    static List<TextField> fields(Stage stage) {
        List<TextField> out = new ArrayList<>();
        collect(stage.getRoot(), TextField.class, out);
        return out;
    }

    static <A extends Actor> void collect(Actor actor, Class<A> type, List<A> out) {
        // Only the actor's own flag is checked, and a hidden group's children are still visited.
        // That is why label also checks shown.
        if (type.isInstance(actor) && actor.isVisible()) {
            out.add(type.cast(actor));
        }
        if (actor instanceof Group group) {
            for (Actor child : group.getChildren()) {
                collect(child, type, out);
            }
        }
    }

    /** The visible label showing exactly this text, or null. */
    static Label label(Stage stage, String text) {
        List<Label> labels = new ArrayList<>();
        collect(stage.getRoot(), Label.class, labels);
        for (Label l : labels) {
            // The text must match exactly. The shown check drops labels under a hidden parent or
            // off the stage.
            if (l.getText().toString().equals(text) && shown(l)) {
                return l;
            }
        }
        return null;
    }

    /** The text of the popup message now shown (its words are separate labels). */
    static String popupText() {
        List<Label> labels = new ArrayList<>();
        // With no popup the text is empty, so a wait on it keeps polling.
        if (PopupMessage.currentPopup != null) {
            collect(PopupMessage.currentPopup, Label.class, labels);
        }
        StringBuilder text = new StringBuilder();
        for (Label l : labels) {
            // Labels are joined in scene order with nothing between them.
            text.append(l.getText());
        }
        return text.toString();
    }

    static boolean shown(Actor actor) {
        for (Actor a = actor; a != null; a = a.getParent()) {
            if (!a.isVisible()) {
                return false;
            }
        }
        // Being visible all the way up is not enough: an actor detached from its stage is not on
        // screen.
        return actor.getStage() != null;
    }

    /** A tap in the middle of the actor, as the user's pointer would give it. */
    static void tap(Actor actor) {
        Stage stage = actor.getStage();
        // The centre goes from local to stage to screen coordinates, because touchDown takes
        // screen coordinates, whose y runs downward.
        Vector2 p = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        // Pointer 0, left button. Both down and up are sent because a click is only heard on the
        // release over the actor.
        stage.touchDown((int) p.x, (int) p.y, 0, 0);
        stage.touchUp((int) p.x, (int) p.y, 0, 0);
    }
}
