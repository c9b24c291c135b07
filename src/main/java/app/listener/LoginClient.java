/*
 * Runs the login-server exchange over a TCP socket with length-prefixed packets and keeps local
 * resource packs in step with the server before passing control to the game server. connect opens
 * the socket and starts a daemon thread; that thread reads each packet and dispatches it in
 * handlePacket. Manifest packet 50 checks every advertised pack against the JTME directory and
 * packs.properties and queues the stale ones. nextDownload requests one pack at a time. Packets
 * 40, 41, 42 and 43 then stream that pack into a temporary directory, which is checked and renamed
 * into place before the next request goes out. When the queue is empty, assets reload step by step
 * on the rendering thread, the version check and sendMotdAck go out, and packet 100 then supplies
 * the game server address.
 */
package app.listener;

import app.assets.Assets;
import app.assets.Assets.ReloadGroup;
import app.assets.Assets.ReloadStep;
import app.cache.GameApp;
import app.cache.GameSettings;

import hud.RegisterScreen;
import hud.StageProvider;

import app.ui.BinaryReader;
import app.ui.ByteWriter;
import app.ui.PopupMessage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

public class LoginClient {
    /**
     * These are the asset groups reloaded after the graphics steps, in this order. reloadStep
     * indexes them as i - ReloadStep.values().length.
     */
    private static final ReloadGroup[] packOrder = {
        ReloadGroup.UI,
        ReloadGroup.DICTIONARY,
        ReloadGroup.SOUND,
        ReloadGroup.MAP
    };
    /**
     * Local JTME directory under the libGDX local root. Every pack directory, its .tmp twin and
     * packs.properties sit directly inside it.
     */
    private final File baseDir;
    private final File propsFile;
    /**
     * connect creates the socket and both streams. disconnect closes them but leaves the
     * references set.
     */
    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    /**
     * Started by connect. disconnect interrupts it, but a blocked read only ends when the socket
     * is closed.
     */
    private Thread responseThread;
    /**
     * Receives the server address from packet 100. While this is null, that packet only stores the
     * address in settings.
     */
    private Context gameClient;
    private LoginListener uiListener;
    /**
     * File of the pack now streaming. Packet 41 opens it and closeOutput closes it and sets it to
     * null. A chunk that arrives while it is null ends the connection.
     */
    private FileOutputStream packStream;
    /**
     * Status packet 20 sets this and resendGameConnect clears it, so at most one reconnect request
     * goes out per such packet.
     */
    private boolean needsResend = false;
    /**
     * Stale packs from the last manifest, taken one at a time by nextDownload.
     */
    private final Deque<DownloadTask> downloadQueue = new ArrayDeque<>();
    /**
     * In-memory copy of packs.properties. Its keys pack<id>, dict<id> and sound<name> map to
     * version numbers stored as strings.
     */
    private final Properties packProperties = new Properties();
    private final GameSettings settings;
    private final GameApp services;
    /**
     * totalPacks is fixed when the manifest is handled. donePacks counts requests already sent and
     * feeds the counter message.
     */
    private int totalPacks = 0;
    private int donePacks = 0;
    /**
     * Byte counters for the progress bar. totalBytes sums the queued sizes, doneBytes sums the
     * accepted packs, and currentBytes counts chunks of the pack in progress.
     */
    private long totalBytes = 0;
    private long doneBytes = 0;
    private long currentBytes = 0;
    /**
     * Header of the pack in progress, taken from packet 40. Packet 43 uses it to verify the pack
     * and record its version.
     */
    private int packId = -1;
    private int packVersion = -1;
    private long expectedSize = 0;
    /**
     * currentDir is where packet 41 places files; once packet 40 has run it is the same as
     * tempDir. packDir is the final location the temp directory is renamed to.
     */
    private File currentDir = null;
    private File packDir = null;
    private File tempDir = null;

    /**
     * Creates the JTME directory if it is missing and loads the saved pack versions, so the first
     * manifest can be compared against them.
     */
    public LoginClient(final GameSettings settings, final GameApp services) {
        this.settings = settings;
        this.services = services;
        final FileHandle handle = Gdx.files.local("JTME");
        handle.mkdirs();
        this.baseDir = handle.file();
        this.propsFile = new File(this.baseDir, "packs.properties");
        this.loadProperties();
    }

    /**
     * Writes an empty .complete file. Because it is empty, sizeOf of the pack directory does not
     * change and the size check in isGraphicsPackCurrent still matches. A failure is ignored and
     * only makes the pack look stale next time.
     */
    private void markComplete(final File dir) {
        try {
            this.completeMarkerOf(dir).createNewFile();
        } catch (final IOException ignored) {
        }
    }

    private File completeMarkerOf(final File dir) {
        return new File(dir, ".complete");
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Adding the
     * separator keeps a sibling such as pack1x from counting as inside pack1. A null base or a
     * path that cannot be resolved gives false.
     */
    private boolean isWithin(final File base, final File file) {
        if (base == null) {
            return false;
        }
        try {
            final String basePath = base.getCanonicalPath();
            final String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (final IOException e) {
            return false;
        }
    }

    private void logPacket(final String direction, final byte[] data) {
    }

    /**
     * Runs one asset-reload step. Indexes below the ReloadStep count reload a graphics step; the
     * next packOrder.length indexes each reload one group. With G graphics steps, i = G reloads UI
     * and i = G + 3 reloads MAP. Each following step is posted as a new runnable on the rendering
     * thread instead of looping. After the last step the version check and acknowledgement are
     * sent, and a send failure disconnects.
     */
    private void reloadStep(final int i) {
        final int graphicsCount = ReloadStep.values().length;
        final int utilsCount = packOrder.length;
        if (i < graphicsCount) {
            Assets.reloadGraphicsStep(ReloadStep.values()[i], this.settings);
        } else {
            final int j = i - graphicsCount;
            if (j < utilsCount) {
                Assets.reload(new ReloadGroup[]{packOrder[j]}, this.settings);
            }
        }
        if (i + 1 < graphicsCount + utilsCount) {
            Gdx.app.postRunnable(() -> this.reloadNextStep(i));
        } else {
            try {
                this.sendVersionCheck(this.settings.getWorldId());
                this.sendMotdAck(this.settings.getWorldId());
            } catch (final IOException e) {
                this.disconnect();
            }
        }
    }

    /**
     * Rewrites the whole file. A write failure is only printed, so memory and disk may then
     * disagree until the next save.
     */
    private void saveProperties() {
        try (FileOutputStream out = new FileOutputStream(this.propsFile)) {
            this.packProperties.store(out, "Packs JTME");
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the next queued request, or ends the download phase when the queue is empty. If
     * anything was queued this round, totalPacks is positive and startDownloads reloads the assets
     * first; its last step sends the version check and acknowledgement. Otherwise they are sent at
     * once.
     */
    private void nextDownload() {
        if (this.downloadQueue.isEmpty()) {
            if (this.totalPacks > 0) {
                Gdx.app.postRunnable(this::startDownloads);
            } else {
                try {
                    this.sendVersionCheck(this.settings.getWorldId());
                    this.sendMotdAck(this.settings.getWorldId());
                } catch (final IOException e) {
                    this.disconnect();
                }
            }
            return;
        }
        // Counted before the poll, so with three queued packs the first message reads 1 of 3.
        this.donePacks++;
        final String counterMessage = String.format(Assets.translate(this.settings.getLanguage(), "id_downloading_game_data_counter_d_of_maxcounter_d"), this.donePacks, this.totalPacks);
        if (this.uiListener != null) {
            this.uiListener.onMessage(counterMessage);
        }
        final DownloadTask task = this.downloadQueue.poll();
        try {
            // A dictionary request uses the configured dictionary id and a sound request always
            // asks for ogg, so only graphics and map tasks use their stored id.
            switch (task.type) {
                case GRAPHICS:
                    this.sendGraphicsRequest(task.id, task.blockSize, 1);
                    break;
                case DICTIONARY:
                    this.sendDictionaryRequest(this.settings.getDictionaryId());
                    break;
                case SOUND:
                    this.sendSoundRequest("ogg");
                    break;
                case MAP:
                    this.sendMapRequest(task.id);
                    break;
            }
        } catch (final IOException e) {
            this.disconnect();
        }
    }

    /**
     * Prefixes the body with its length as a short. The length counts the opcode byte, so a body
     * of opcode 13 plus one id byte goes out as 4 bytes with length 2. This is the same size
     * convention readResponses expects from the server.
     */
    private void sendPacket(final byte[] data) throws IOException {
        final ByteWriter header = new ByteWriter();
        header.writeShort(data.length);
        header.writeBytes(data);
        final byte[] packet = header.toByteArray();
        this.logPacket("C->S", packet);
        this.output.write(packet);
        this.output.flush();
    }

    private void sendDictionaryRequest(final int id) throws IOException {
        final ByteWriter body = new ByteWriter();
        body.writeByte(13);
        body.writeByte(id);
        this.sendPacket(body.toByteArray());
    }

    /**
     * The body is opcode 12, pack id, block-size flags and request type; nextDownload always
     * passes type 1.
     */
    private void sendGraphicsRequest(final int id, int flags, final int type) throws IOException {
        flags = this.encodeId(flags);
        final ByteWriter body = new ByteWriter();
        body.writeByte(12);
        body.writeByte(id);
        body.writeByte(flags);
        body.writeByte(type);
        this.sendPacket(body.toByteArray());
    }

    private void sendMapRequest(final int index) throws IOException {
        final ByteWriter body = new ByteWriter();
        body.writeByte(11);
        body.writeByte(index);
        this.sendPacket(body.toByteArray());
    }

    private void sendSoundRequest(final String format) throws IOException {
        final ByteWriter body = new ByteWriter();
        body.writeByte(20);
        body.writeString(format);
        this.sendPacket(body.toByteArray());
    }

    /**
     * Opcode 18 with one byte. reloadStep and nextDownload pass the world id here.
     */
    private void sendVersionCheck(final int os) throws IOException {
        final ByteWriter body = new ByteWriter();
        body.writeByte(18);
        body.writeByte(os);
        this.sendPacket(body.toByteArray());
    }

    /**
     * A daemon thread, so it does not keep the JVM running at exit.
     */
    private void startResponseThread() {
        (this.responseThread = new Thread(this::readResponses, "LoginClient-Response")).setDaemon(true);
        this.responseThread.start();
    }

    /**
     * Returns a sibling path, not a child: JTME/pack2 becomes JTME/pack2.tmp. Deleting the final
     * directory therefore never touches a download in progress.
     */
    private File tempFileOf(final File file) {
        return new File(file.getAbsolutePath() + ".tmp");
    }

    /**
     * The field is set to null in finally even if close fails. A later chunk then finds no stream
     * and disconnects.
     */
    private void closeOutput() {
        if (this.packStream == null) {
            return;
        }
        try {
            this.packStream.flush();
            this.packStream.close();
        } catch (final IOException ignored) {
        } finally {
            this.packStream = null;
        }
    }

    /**
     * Deletes depth-first, so each directory is empty before its own delete. Null or missing paths
     * do nothing, and failed deletes are not reported.
     */
    private void deleteRecursive(final File file) {
        if (file == null || !file.exists()) {
            return;
        }
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                if (child.isDirectory()) {
                    this.deleteRecursive(child);
                }
                child.delete();
            }
        }
        file.delete();
    }

    private void logError(final String message) {
    }

    private int encodeId(final int value) {
        return value;
    }

    /**
     * Total size of all regular files below the directory, dot-files included. A non-directory or
     * unreadable path counts as 0.
     */
    private long sizeOf(final File file) {
        long size = 0;
        final File[] children = file.listFiles();
        if (children == null) {
            return 0;
        }
        for (final File child : children) {
            size += child.isFile() ? child.length() : this.sizeOf(child);
        }
        return size;
    }

    /**
     * Works like sizeOf but skips files whose names start with a dot, at any depth. Directories
     * are still descended whatever their name.
     */
    private long sizeOfVisible(final File file) {
        long size = 0;
        final File[] children = file.listFiles();
        if (children == null) {
            return 0;
        }
        for (final File child : children) {
            if (child.isDirectory()) {
                size += this.sizeOfVisible(child);
            } else if (!child.getName().startsWith(".")) {
                size += child.length();
            }
        }
        return size;
    }

    /**
     * Looks only at the pack3 directory whatever the id. It checks no .complete marker, only the
     * total size and the stored dict version.
     */
    private boolean isDictionaryCurrent(final int id, final int dictVersion, final long dictSize) {
        final File packDir = new File(this.baseDir, "pack3");
        if (!packDir.exists() || !packDir.isDirectory()) {
            return false;
        }
        if (this.sizeOf(packDir) != dictSize) {
            return false;
        }
        final String key = "dict" + id;
        return this.packProperties.containsKey(key) && Integer.parseInt(this.packProperties.getProperty(key)) == dictVersion;
    }

    /**
     * Current only if the directory exists, holds the .complete marker, its size matches the
     * manifest and the stored version equals the advertised one.
     */
    private boolean isGraphicsPackCurrent(final int id, final int packVersion, final long packSize) {
        final File packDir = new File(this.baseDir, "pack" + id);
        if (!packDir.exists() || !packDir.isDirectory()) {
            return false;
        }
        if (!this.completeMarkerOf(packDir).exists()) {
            return false;
        }
        if (this.sizeOf(packDir) != packSize) {
            return false;
        }
        final String key = "pack" + id;
        return this.packProperties.containsKey(key) && Integer.parseInt(this.packProperties.getProperty(key)) == packVersion;
    }

    /**
     * Same as the graphics check but without the marker. A stored version that is not a number
     * counts as stale instead of throwing.
     */
    private boolean isMapPackCurrent(final int id, final int packVersion, final long packSize) {
        final File packDir = new File(this.baseDir, "pack" + id);
        if (!packDir.exists() || !packDir.isDirectory()) {
            return false;
        }
        if (this.sizeOf(packDir) != packSize) {
            return false;
        }
        final String key = "pack" + id;
        if (!this.packProperties.containsKey(key)) {
            return false;
        }
        try {
            final int storedVersion = Integer.parseInt(this.packProperties.getProperty(key));
            return storedVersion == packVersion;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /**
     * Checks only existence and size; the sound version recorded from the manifest is not
     * consulted.
     */
    private boolean isSoundPackCurrent(final String pack, final long packSize) {
        final File packDir = new File(this.baseDir, pack);
        return packDir.exists() && packDir.isDirectory() && this.sizeOf(packDir) == packSize;
    }

    /**
     * Runs on the rendering thread. If the listener is itself the active screen, it receives the
     * failure. Otherwise, when the active screen has a stage, a popup shows the message; in any
     * other case nothing is shown.
     */
    private void reportError(final LoginListener listener, final int code, final String message) {
        final Screen screen = this.services.getScreen();
        if (listener != null && listener instanceof Screen && screen == (Screen)listener) {
        	listener.onFailure(code, message);
        } else if (screen instanceof StageProvider) {
        	PopupMessage.show(((StageProvider)screen).getStage(), message);
        }
    }

    /**
     * Forwards the address only when a RegisterScreen is active and its form was submitted;
     * otherwise nothing connects. Unlike the saved-character path, this does not set the game
     * client's UI listener.
     */
    private void notifyLogin(final String host, final int port) {
        if (this.services.getScreen() instanceof RegisterScreen && ((RegisterScreen) this.services.getScreen()).isSubmitted()) {
            this.gameClient.connectToGame(host, port);
        }
    }

    private void reloadNextStep(int i) {
        this.reloadStep(i + 1);
    }

    /**
     * Clears the loaded asset groups, then starts the reload chain at step 0 on the rendering
     * thread that ran this runnable.
     */
    private void startDownloads() {
        Assets.clearLoadedGroups();
        this.reloadStep(0);
    }

    /**
     * Reads packets until the thread is interrupted or an I/O error occurs. Closing the socket in
     * disconnect also ends the loop, and that error calls disconnect again from this thread.
     * handlePacket runs here, so listener calls it makes directly happen off the rendering thread.
     */
    private void readResponses() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // cabeçalho: tamanho em 2 bytes (little-endian) seguido do código do pacote
                final int size = (this.input.readUnsignedByte() | this.input.readUnsignedByte() << 8) & 0xFFFF;
                final int op = this.input.readUnsignedByte();
                // The size counts the opcode, so size - 1 bytes remain. For the bytes 05 00 28,
                // the size is 5, op is 40, and four more bytes follow.
                final byte[] rest = new byte[size - 1];
                this.input.readFully(rest);
                // Rebuilds the packet with its header so handlePacket can read from offset 0.
                // handlePacket skips the size short, and each case skips the op byte.
                final byte[] fullPacket = new byte[2 + size];
                fullPacket[0] = (byte)(size & 0xFF);
                fullPacket[1] = (byte)(size >> 8);
                fullPacket[2] = (byte)op;
                System.arraycopy(rest, 0, fullPacket, 3, rest.length);
                this.logPacket("S->C", fullPacket);
                this.handlePacket(op, new BinaryReader(fullPacket, 0));
            }
        } catch (final IOException e) {
            this.disconnect();
        }
    }

    /**
     * A missing or unreadable file leaves the properties empty, so every pack then looks stale.
     */
    private void loadProperties() {
        if (!this.baseDir.exists()) {
            this.baseDir.mkdirs();
        }
        if (this.propsFile.exists()) {
            try (FileInputStream in = new FileInputStream(this.propsFile)) {
                this.packProperties.load(in);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Progress marks are 0.1 here, 0.2 at the game server ack, 0.5 at the acknowledgement and 0.7
     * when connecting to the game server. Pack downloads fill the range 0.2 to 1.0. The body is
     * opcode 3, a fixed 0x24, login, os, version as a short, a zero byte and the password.
     */
    public void sendLogin(final int version, final String login, final String password, final int os) throws IOException {
        if (this.uiListener != null) {
            this.uiListener.onProgress(0.1f);
            this.uiListener.onMessage(Assets.translate(this.settings.getLanguage(), "id_connect_to_login_server"));
        }
        final ByteWriter body = new ByteWriter();
        body.writeByte(3);
        body.writeByte(0x24);
        body.writeString(login);
        body.writeByte(os);
        body.writeShort(version);
        body.writeByte(0);
        body.writeString(password);
        this.sendPacket(body.toByteArray());
    }

    public void sendMotdAck(final int world) throws IOException {
        if (this.uiListener != null) {
            this.uiListener.onProgress(0.5f);
            this.uiListener.onMessage(Assets.translate(this.settings.getLanguage(), "id_motd_received"));
        }
        final ByteWriter body = new ByteWriter();
        body.writeByte(17);
        body.writeShort(world);
        this.sendPacket(body.toByteArray());
    }

    /**
     * Opcode 19 with the server type and minor version.
     */
    public void sendGameServerAck(int serverType, final int gameMinor) throws IOException {
        if (this.uiListener != null) {
            this.uiListener.onProgress(0.2f);
            this.uiListener.onMessage(Assets.translate(this.settings.getLanguage(), "id_connection_to_game_server_established"));
        }
        serverType = this.encodeId(serverType);
        final ByteWriter body = new ByteWriter();
        body.writeByte(19);
        body.writeByte(serverType);
        body.writeByte(gameMinor);
        this.sendPacket(body.toByteArray());
    }

    /**
     * Opcode 16 with the world as a short; resendGameConnect also sends it.
     */
    public void sendGameServerConnect(final int world) throws IOException {
        if (this.uiListener != null) {
            this.uiListener.onProgress(0.7f);
            this.uiListener.onMessage(Assets.translate(this.settings.getLanguage(), "id_connect_to_game_server"));
        }
        final ByteWriter body = new ByteWriter();
        body.writeByte(16);
        body.writeShort(world);
        this.sendPacket(body.toByteArray());
    }

    public void setListener(final LoginListener listener) {
        this.uiListener = listener;
    }

    public void setGameClient(final Context clientGame) {
        this.gameClient = clientGame;
    }

    /**
     * The timeout covers only the connect, not reads. The streams are assigned before the reader
     * thread starts, because that thread reads input immediately.
     */
    public void connect(final String address, final int destPort, final int timeout) throws IOException {
        (this.socket = new Socket()).connect(new InetSocketAddress(address, destPort), timeout);
        this.output = new DataOutputStream(this.socket.getOutputStream());
        this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 5000));
        this.startResponseThread();
    }

    /**
     * Clears the flag before sending, so repeated calls send once per status packet 20. A send
     * failure disconnects.
     */
    public void resendGameConnect() {
        if (!this.needsResend) {
            return;
        }
        this.needsResend = false;
        try {
            this.sendGameServerConnect(this.settings.getWorldId());
        } catch (final IOException e) {
            this.disconnect();
        }
    }

    /**
     * Closes the current pack file and deletes the temp directory, so a partial download is
     * discarded. Failure code 1 is reported on every call, including after a server error packet.
     * Fields are not cleared, so a second call closes streams that are already closed, and the
     * errors are ignored.
     */
    public void disconnect() {
        this.closeOutput();
        this.deleteRecursive(this.tempDir);
        if (this.responseThread != null) {
            this.responseThread.interrupt();
        }
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (final IOException ignored) {
        }
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (final IOException ignored) {
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (final IOException ignored) {
        }
        if (this.uiListener != null) {
            this.uiListener.onFailure(1, Assets.translate(this.settings.getLanguage(), "id_connection_to_login_server_failed"));
        }
    }

    protected void handlePacket(final int id, final BinaryReader reader) {
        // Skips the length short; each case then skips the opcode byte before reading its own
        // fields.
        reader.readUnsignedShort();
        switch (id) {
            // Server error carrying a code and a message. The listener is captured and the
            // connection closed, then reportError shows the error on the rendering thread.
            case 11: // '\013'
                reader.readUnsignedByte();
                final int error = reader.readUnsignedShort();
                final String errorMessage = reader.readUnicodeString();
                final LoginListener listener = this.uiListener;
                this.disconnect();
                Gdx.app.postRunnable(() -> this.reportError(listener, error, errorMessage));
                break;

            // Manifest of graphics, dictionary, animation, sound and map packs. Stale entries are
            // queued. Totals are set and the first request sent only after every section has been
            // read and saved.
            case 50: // ='2'
                reader.readUnsignedByte();
                final int graphicsCount = reader.readUnsignedByte();
                for (int i = 0; i < graphicsCount; i++) {
                    final int graphicsId = reader.readUnsignedByte();
                    final int graphicsVersion = reader.readUnsignedShort();
                    final int graphicsSize = reader.readInt();
                    // Read to keep the stream aligned; DownloadTask does not keep it.
                    final int colorType = reader.readUnsignedByte();
                    if (!this.isGraphicsPackCurrent(graphicsId, graphicsVersion, graphicsSize)) {
                        final int blockSize = this.encodeId(this.settings.getBlockSize());
                        this.downloadQueue.add(new DownloadTask(DownloadTask.TaskType.GRAPHICS, graphicsId, blockSize, colorType, null, graphicsSize));
                    }
                }
                final int dictCount = reader.readUnsignedByte();
                for (int j = 0; j < dictCount; j++) {
                    // Dictionary entries put version and size before the id, unlike graphics
                    // entries.
                    final int dictVersion = reader.readUnsignedShort();
                    final int dictSize = reader.readInt();
                    final int dictId = reader.readUnsignedByte();
                    // Only the dictionary matching getDictionaryId is recorded or queued. Its
                    // version is checked against the stored one, then written to the properties
                    // before download, so isDictionaryCurrent trusts the directory size to catch an
                    // incomplete copy.
                    if (dictId != this.settings.getDictionaryId()) {
                        continue;
                    }
                    if (dictId == this.settings.getDictionaryId() && !this.isDictionaryCurrent(dictId, dictVersion, dictSize)) {
                        this.downloadQueue.add(new DownloadTask(DownloadTask.TaskType.DICTIONARY, dictId, 0, 0, null, dictSize));
                    }
                    this.packProperties.setProperty("dict" + dictId, String.valueOf(dictVersion));
                }
                // Animation entries are read and discarded.
                final int animCount = reader.readUnsignedByte();
                for (int k = 0; k < animCount; k++) {
                    reader.readUnsignedShort();
                    reader.readInt();
                    reader.readUnicodeString();
                }
                final int soundCount = reader.readUnsignedByte();
                for (int m = 0; m < soundCount; m++) {
                    final int soundVersion = reader.readUnsignedShort();
                    final int soundBytes = reader.readInt();
                    final String soundName = reader.readUnicodeString();
                    // Every sound entry records its version, but only ogg is checked, against
                    // pack5, and queued.
                    this.packProperties.setProperty("sound" + soundName, String.valueOf(soundVersion));
                    if ("ogg".equalsIgnoreCase(soundName) && !this.isSoundPackCurrent("pack5", soundBytes)) {
                        this.downloadQueue.add(new DownloadTask(DownloadTask.TaskType.SOUND, 0, 0, 0, soundName, soundBytes));
                    }
                }
                final int mapsCount = reader.readUnsignedByte();
                for (int n = 0; n < mapsCount; n++) {
                    final int mapVersion = reader.readUnsignedShort();
                    final int mapSize = reader.readInt();
                    final int mapId = reader.readUnsignedByte();
                    // Apart from this, graphics and map versions are written only by packet 43
                    // after a verified download. A failed download therefore keeps the old
                    // version, or none.
                    if (!this.isMapPackCurrent(mapId, mapVersion, mapSize)) {
                        this.downloadQueue.add(new DownloadTask(DownloadTask.TaskType.MAP, mapId, 0, 0, null, mapSize));
                    } else {
                        this.packProperties.setProperty("pack" + mapId, String.valueOf(mapVersion));
                    }
                }
                this.saveProperties();
                // Totals must be set before nextDownload, which uses totalPacks to decide whether
                // assets reload. Queued sizes of 300 and 700 give a totalBytes of 1000.
                this.totalPacks = this.downloadQueue.size();
                this.donePacks = 0;
                this.totalBytes = 0;
                for (final DownloadTask task : this.downloadQueue) {
                    this.totalBytes += task.size;
                }
                this.doneBytes = 0;
                this.currentBytes = 0;
                this.nextDownload();
                break;

            // Game server address. Clients above version 228 read one extra byte before the auth
            // code. A full byte of 1 turns low-power mode off, and any other value turns it on.
            // World, host and port are stored in settings before any connect.
            case 100: // 'd'
                reader.readUnsignedByte();
                if (this.settings.getClientVersion() > 228) {
                    reader.readUnsignedByte();
                }
                final int authCode = reader.readUnsignedShort();
                final String serverIp = reader.readUnicodeString();
                final int serverPort = reader.readUnsignedShort();
                final int serverFull = reader.readUnsignedByte();
                if (serverFull == 1) {
                    this.settings.setLowPower(false);
                } else {
                    this.settings.setLowPower(true);
                }
                this.settings.setGameServerWorld(authCode);
                this.settings.setGameServerHost(serverIp);
                this.settings.setGameServerPort(serverPort);
                // For a saved character, the game client connects right away from this thread. For a
                // new character, the login is deferred to the Gdx thread and applied only if the
                // register screen is active and its form was sent.
                if (this.gameClient != null && !this.settings.getNewCharacter()) {
                    this.gameClient.setUiListener(this.uiListener);
                    this.gameClient.connectToGame(serverIp, serverPort);
                } else if (this.gameClient != null && this.settings.getNewCharacter()) {
                    Gdx.app.postRunnable(() -> this.notifyLogin(serverIp, serverPort));
                }
                break;

            // Starts a file inside the current temp directory. A name that resolves outside it is
            // skipped and no stream is opened, so the chunks that follow disconnect. The same
            // happens for a 41 that arrives before any 40, because currentDir is still null.
            case 41: // ')'
                reader.readUnsignedByte();
                final String fileName = reader.readUnicodeString();
                this.closeOutput();
                final File outFile = new File(this.currentDir, fileName);
                if (!this.isWithin(this.currentDir, outFile)) {
                    this.logError("arquivo fora do diretório do pack: " + fileName);
                    break;
                }
                final File parent = outFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // If the file cannot be opened the stream stays null, and the next chunk
                // disconnects.
                try {
                    this.packStream = new FileOutputStream(outFile, false);
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            // A chunk is a short length followed by that many bytes, appended to the open file.
            // Progress maps bytes into 0.2 to 1.0. With 1000 bytes in total and 250 done, it is
            // 0.25 * 0.8 + 0.2 = 0.4. With no total bytes it shows 1.0.
            case 42: // '*'
                reader.readUnsignedByte();
                final int chunkSize = reader.readUnsignedShort();
                final byte[] buffer = reader.readBytes(chunkSize);
                if (this.packStream == null) {
                    this.disconnect();
                    break;
                }
                try {
                    this.packStream.write(buffer);
                    this.currentBytes += chunkSize;
                    final long totalDone = this.doneBytes + this.currentBytes;
                    float packProgress = (this.totalBytes > 0L ? (float)totalDone / this.totalBytes : 1.0f) * 0.8f + 0.2f;
                    if (packProgress > 1.0f) {
                        packProgress = 1.0f;
                    }
                    if (this.uiListener != null) {
                        this.uiListener.onProgress(packProgress);
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                    if (this.uiListener != null) {
                        this.uiListener.onFailure(1, "Erro ao escrever dados do dicionário");
                    }
                }
                break;

            // Pack header. Records id, version and expected size for packet 43 and creates the
            // final directory. Type 4 nests the named directory under pack4, checked with
            // isWithin. Files go into a sibling .tmp directory that is emptied first, so leftovers
            // from an interrupted attempt are not counted.
            case 40: // '('
                reader.readUnsignedByte();
                final int resType = reader.readUnsignedByte();
                final int packVersion = reader.readUnsignedShort();
                final int packLength = reader.readInt();
                reader.readUnsignedByte();
                final String dirName = reader.readUnicodeString();
                this.packId = resType;
                this.packVersion = packVersion;
                this.expectedSize = packLength;
                File targetDir = new File(this.baseDir, "pack" + resType);
                if (resType == 4) {
                    final File groupDir = targetDir;
                    targetDir = new File(groupDir, dirName);
                    if (!this.isWithin(groupDir, targetDir)) {
                        this.logError("diretório fora do pack: " + dirName);
                        this.disconnect();
                        break;
                    }
                }
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                this.packDir = targetDir;
                this.tempDir = this.tempFileOf(targetDir);
                this.deleteRecursive(this.tempDir);
                this.tempDir.mkdirs();
                this.currentDir = this.tempDir;
                this.currentBytes = 0;
                break;

            // Pack end. The pack is kept only when the expected size is positive and both the
            // counted chunk bytes and the visible bytes on disk equal it. For example, 5000
            // expected, 5000 counted and 5000 on disk is kept.
            case 43: // '+'
                reader.readUnsignedByte();
                this.closeOutput();
                final long expected = this.expectedSize;
                final long received = this.currentBytes;
                // Gives -1 when no pack header was seen, which makes the check fail.
                final long actual = this.tempDir != null ? this.sizeOfVisible(this.tempDir) : -1L;
                final boolean ok = expected > 0L && received == expected && actual == expected;
                if (ok) {
                    // Removes the old directory before the rename. The marker and the version are
                    // written only after a successful rename. If the run stops in between, the
                    // stored version is not updated and a graphics pack also lacks its marker.
                    this.deleteRecursive(this.packDir);
                    final boolean renamed = this.tempDir.renameTo(this.packDir);
                    if (!renamed) {
                        this.logError("renameTo falhou...");
                    } else {
                        this.markComplete(this.packDir);
                        this.packProperties.setProperty("pack" + this.packId, String.valueOf(this.packVersion));
                        this.saveProperties();
                    }
                } else {
                    this.deleteRecursive(this.tempDir);
                }
                // doneBytes grows only for accepted packs, even when the rename then failed.
                if (ok) {
                    this.doneBytes += received;
                }
                this.currentBytes = 0;
                this.nextDownload();
                break;

            // Fields are read and ignored.
            case 51: // '3'
                reader.readUnsignedByte();
                reader.readUnsignedShort();
                reader.readInt();
                reader.readUnicodeString();
                break;

            // Status code and message go to the listener, and the second string is ignored.
            // Setting needsResend lets resendGameConnect send one game-server connect request.
            case 20: // '\024'
                reader.readUnsignedByte();
                final int statusCode = reader.readUnsignedShort();
                final String statusMsg = reader.readUnicodeString();
                reader.readUnicodeString();
                if (this.uiListener != null) {
                    this.uiListener.onStatusCode(statusCode, statusMsg);
                }
                this.needsResend = true;
                break;

            // Unknown opcodes are only printed. readResponses has already consumed their bytes, so
            // the stream stays aligned.
            default:
            	System.out.println("Unk Packet LOGIN ID: 0x" + Integer.toHexString(id));
                break;
        }
    }

    /**
     * One queued request. id is the pack id for graphics and maps; blockSize is used only by
     * graphics requests.
     */
    private static class DownloadTask {
        final TaskType type;
        final int id;
        final int blockSize;
        /**
         * Advertised size in bytes, summed into totalBytes.
         */
        final long size;

        /**
         * colorType and label are accepted but not stored.
         */
        DownloadTask(final TaskType type, final int id, final int blockSize, final int colorType, final String label, final long size) {
            this.type = type;
            this.id = id;
            this.blockSize = blockSize;
            this.size = size;
        }

        enum TaskType {
            GRAPHICS,
            DICTIONARY,
            SOUND,
            MAP
        }
    }
}
