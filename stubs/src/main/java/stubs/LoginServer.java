package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in login server (not the real one, which is not part of this project): speaks the client's
 * login protocol (app.listener.LoginClient) so the login flow can run on this machine. It answers the
 * hello and world request with the list of the packs it holds under stubs/packs, streams each pack the
 * client asks for, and after the client's acks sends the address of the stand-in game server.
 * A world it does not serve gets an error (op 11). An optional message of the day goes out as op 20,
 * once per session, in answer to the acks (op 17) when they name the world that was asked for: a
 * saved-character login has chosen its world before it asks, and LoginDialog shows the message and
 * asks for the world again; a new game chooses its world later, in its form, and shows none.
 */
public class LoginServer implements Runnable {
    static final int VERSION = 1;
    private static final int DICTIONARY_ID = 40;
    private final ServerSocket server;
    private final File packs;
    private final Set<Integer> worlds;
    private final String gameHost;
    private final int gamePort;
    private final String motd;

    public LoginServer(int port, File packs, Set<Integer> worlds, String gameHost, int gamePort, String motd) throws IOException {
        this.server = new ServerSocket(port);
        this.packs = packs;
        this.worlds = worlds;
        this.gameHost = gameHost;
        this.gamePort = gamePort;
        this.motd = motd;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "login-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        int world = -1;
        boolean motdSent = motd == null;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            while (true) {
                Wire.In p = new Wire.In(Wire.readFrame(in));
                switch (p.op()) {
                    case 3 -> log("hello, language " + p.u8() + "/" + p.str());
                    case 16 -> {
                        world = p.u16();
                        if (!worlds.contains(world)) {
                            Wire.writeFrame(out, new Wire.Out(11).u16(2).str("World " + world + " is not served here."));
                        } else {
                            Wire.writeFrame(out, manifest());
                        }
                    }
                    case 12 -> {
                        // pack id, then block size and a flag
                        int id = p.u8();
                        sendPack(out, id, id);
                    }
                    case 13 -> {
                        p.u8();
                        sendPack(out, 3, 3);
                    }
                    case 20 -> {
                        p.str();
                        sendPack(out, 5, 5);
                    }
                    case 11 -> {
                        int id = p.u8();
                        sendPack(out, id, id);
                    }
                    case 18 -> p.u8();
                    case 17 -> {
                        if (p.u16() == world && !motdSent) {
                            motdSent = true;
                            Wire.writeFrame(out, new Wire.Out(20).u16(1).str(motd).str(""));
                        } else {
                            // flag 0: the client draws the ground from the map pack (pack6).
                            Wire.writeFrame(out, new Wire.Out(100).u16(world).str(gameHost).u16(gamePort).u8(0));
                        }
                    }
                    default -> log("unknown op " + p.op());
                }
            }
        } catch (EOFException e) {
            // the client closed the session
        } catch (IOException e) {
            log("session ended: " + e.getMessage());
        }
    }

    /** Op 50: graphics packs, the dictionary (pack3), no animations, the sound pack (pack5), the map (pack6). */
    Wire.Out manifest() {
        List<Integer> graphics = new ArrayList<>();
        File[] dirs = packs.listFiles((d, n) -> n.matches("pack\\d+"));
        if (dirs != null) {
            for (File dir : dirs) {
                int id = Integer.parseInt(dir.getName().substring(4));
                if (id != 3 && id != 5 && id != 6) {
                    graphics.add(id);
                }
            }
        }
        graphics.sort(null);
        Wire.Out m = new Wire.Out(50).u8(graphics.size());
        for (int id : graphics) {
            m.u8(id).u16(VERSION).i32((int) sizeOf(pack(id))).u8(0);
        }
        m.u8(pack(3).isDirectory() ? 1 : 0);
        if (pack(3).isDirectory()) {
            m.u16(VERSION).i32((int) sizeOf(pack(3))).u8(DICTIONARY_ID);
        }
        m.u8(0);
        m.u8(pack(5).isDirectory() ? 1 : 0);
        if (pack(5).isDirectory()) {
            m.u16(VERSION).i32((int) sizeOf(pack(5))).str("ogg");
        }
        m.u8(pack(6).isDirectory() ? 1 : 0);
        if (pack(6).isDirectory()) {
            m.u16(VERSION).i32((int) sizeOf(pack(6))).u8(6);
        }
        return m;
    }

    /** Ops 40, then 41 and 42 for each file, then 43. */
    private void sendPack(OutputStream out, int id, int resType) throws IOException {
        File dir = pack(id);
        List<File> files = new ArrayList<>();
        collect(dir, files);
        Wire.writeFrame(out, new Wire.Out(40).u8(resType).u16(VERSION).i32((int) sizeOf(dir)).u8(0).str(""));
        for (File f : files) {
            String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            Wire.writeFrame(out, new Wire.Out(41).str(name));
            byte[] data = Files.readAllBytes(f.toPath());
            for (int off = 0; off < data.length; off += 60000) {
                int n = Math.min(60000, data.length - off);
                Wire.writeFrame(out, new Wire.Out(42).u16(n).raw(data, off, n));
            }
        }
        Wire.writeFrame(out, new Wire.Out(43));
    }

    private File pack(int id) {
        return new File(packs, "pack" + id);
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    static long sizeOf(File dir) {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        return size;
    }

    private static void log(String s) {
        System.out.println("[login] " + s);
    }
}
