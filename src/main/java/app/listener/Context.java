package app.listener;

import app.assets.Assets;
import app.cache.ConfigManager;
import app.cache.GameApp;
import app.cache.GameSettings;

import audio.AudioManager;

import hud.ChatChannel;
import hud.GameScreen;
import hud.StageProvider;

import app.ui.BinaryReader;
import app.ui.ByteWriter;
import app.ui.MessagePopup;
import app.ui.OutfitShop;
import app.ui.PopupManager;
import app.ui.PopupMessage;
import app.ui.PopupMessage2;
import app.ui.ShortTableReader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Handles the game-server session: it connects and logs in with what the screens stored in the
 * settings, sends the player's requests and hands every server event to the game screen. Packets
 * are read on a daemon thread and handled on the Gdx thread. An accepted login puts the character
 * in the saved list (a new one with its class and gender), and the player's look is kept with it.
 *
 * Framing, strings and byte order are those of the login server. A client packet is followed by the
 * 32-byte HmacSigner signature of its opcode and body; the seed is the number of packets sent before
 * it on this connection. All numbers below are i32 unless marked.
 *
 * Client to server:
 *  1 login: u8 new character, str name, str password (masked), u16 world, u8 class, u8 gender,
 *    u8 platform, u16 version, u8 view width, u8 view height
 *  2 step: direction (100 north, 101 east, 102 south, 103 west)
 *  3 look at tile: dx, dy (offsets in the view)     4 look at creature: id
 *  5 talk to NPC: id                                 6 NPC answer: option (0 = goodbye)
 *  7 attack: id                                      8 skill: id (101, 102)
 *  9 window: kind, id (18 quests, 14 character, 118 inventory, 141, 13)
 * 10 take: backpack slot                            11 enter shop: dx, dy
 * 12 set outfit: hair, head, body, extras, hair colour, head colour, body colour, extras colour, misc
 * 13 leave shop                                     14 chat: u8 tab (0 public, 1 global, 2 guild,
 *    3 private), str text; a private line then str recipient
 * 15 ping: time                                     16 logout
 * 17 use item: backpack slot (the quick slots 1 to 9)
 * 18 key: kind, key code (111 Escape, after the outfit shop's OK)
 *
 * Server to client:
 *  1 login result: u16 code (0 = accepted), str message; when accepted x, y, u8 z
 *  2 position: x, y, u8 z                            3 message: str
 *  4 NPC dialogue: str title, u8 n x str message, u8 n x str option
 *  5 item information: u16 item, u8 type, str name, str description, str sprite set
 *  6 outfit shop: str title, 11 x u16 (gender, skin, hair, head, body, extras, hair colour, head
 *    colour, body colour, extras colour, misc), style lists, colour lists (u8 n x {u8 m x u16})
 *  7 music: u16 track                                8 pong: the time of the ping
 *  9 target: x, y, u8 z, str name (the origin clears it)
 * Listener events, fields in parameter order (int i32, long i64, byte u8, String str, int[] u8 n x i32,
 * short[][] u8 n x tile, short[][][] u8 rows x u8 columns x tile; tile = u8 n x u16 sprite, read
 * through Assets.dictionary when it holds that code):
 * 20 onItemAdded, 21 onPlayerStepDurationChanged, 22 onOwnMessage, 23 onPlayerStats, 24 onChatMessage,
 * 25 onTileChanged, 26 onHealthBarChanged, 27 onPrivateMessage, 28 onPlayerFacingChanged, 29 onDiamondsChanged,
 * 30 onTargetHealthChanged, 31 onStatusFlagsChanged, 32 onManaCooldownChanged, 33 onGoldChanged, 34 onExperienceChanged,
 * 35 onHealthChanged, 36 onDualBarsChanged, 37 onTripleBarsChanged (ClientListener); 40 onIndexes,
 * 41 onStatusText, 42 onProgress, 43 onRange (StatusListener); 45 onAreaChanged, 46 onTileDrawn
 * (SpriteListener); 50 onStepDurationChanged, 51 onTilePlaced, 52 onFacingChanged, 53 onPlayerData,
 * 54 onEntityAssigned, 55 onEntityMoved, 56 onAnimationStarted, 57 onTileStateChanged,
 * 58 onFrameStart, 59 moveSprite, 60 onLabelChange, 61 onTileData, 62 onPairUpdate, 63 onVolumeData,
 * 64 onNamedUpdate, 65 onProgressValue, 66 updateSprite, 67 onSpriteValue, 68 addEntity,
 * 69 removeEntity (Layer).
 */
public class Context {
    private final GameSettings settings;
    private final GameApp services;
    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private Thread responseThread;
    private int seed;
    private int ping;
    private ByteWriter pending;
    private LoginListener uiListener;
    private Runnable lostCallback;
    private GameScreen screen;
    private ClientListener client;
    private StatusListener status;
    private Layer layer;
    private SpriteListener sprite;

    /**
     * Hands itself to the login client during construction; the connection fields stay unset until
     * connectToGame.
     */
    public Context(final GameSettings settings, final GameApp services, final LoginClient loginClient) {
        this.settings = settings;
        this.services = services;
        loginClient.setGameClient(this);
    }

    /**
     * A request that carries one number. runTask sends it where no IOException may escape, such as
     * the options of the NPC dialogue.
     */
    interface GameTaskSink {
        void send(int value) throws IOException;
    }

    /**
     * Only an IOException is turned into a lost connection; any other exception still reaches the
     * caller.
     */
    static void runTask(final Context owner, final GameTaskSink task, final Integer value) {
        try {
            task.send(value);
        } catch (final IOException e) {
            owner.connectionLost();
        }
    }

    public void setUiListener(final LoginListener listener) {
        this.uiListener = listener;
    }

    /**
     * The game screen hands over what to run when the connection drops without a logout.
     */
    public void setConnectionLostCallback(final Runnable callback) {
        this.lostCallback = callback;
    }

    public void registerClient(final ClientListener listener) {
        this.client = listener;
    }

    public void registerStatus(final StatusListener listener) {
        this.status = listener;
    }

    public void registerLayer(final Layer listener) {
        this.layer = listener;
    }

    public void registerSprite(final SpriteListener listener) {
        this.sprite = listener;
    }

    /**
     * Opens the game-server connection and logs in. A failure goes to the login screens; the game
     * screen appears when the server accepts the login.
     */
    public void connectToGame(final String host, final int port) {
        // Drops any earlier connection first; its reader stays quiet because disconnect clears
        // responseThread before closing the socket.
        this.disconnect();
        // With no callback, failures until one is installed are reported to the login screens.
        this.lostCallback = null;
        // The connect waits at most 5000 ms; a timeout or refusal arrives in the catch below as an
        // IOException.
        try {
            (this.socket = new Socket()).connect(new InetSocketAddress(host, port), 5000);
            this.output = new DataOutputStream(this.socket.getOutputStream());
            this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream(), 5000));
            // The seed restarts at 0 for each connection, so the login packet below is signed with
            // seed 0.
            this.seed = 0;
            (this.responseThread = new Thread(this::readResponses, "Context-Response")).setDaemon(true);
            this.responseThread.start();
            if (this.uiListener != null) {
                this.uiListener.onProgress(0.9f);
                this.uiListener.onMessage(Assets.translate(this.settings.getLanguage(), "id_connection_to_game_server_established"));
            }
            // The body order must match opcode 1 in the class comment; a new-character byte of 0
            // means an existing one.
            final ByteWriter body = new ByteWriter();
            body.writeByte(1);
            body.writeByte(this.settings.getNewCharacter() ? 1 : 0);
            body.writeString(this.settings.getPlayerName());
            body.writeString(this.settings.getMaskedPassword());
            body.writeShort(this.settings.getWorldId());
            body.writeByte(this.settings.getClassId());
            body.writeByte(this.settings.getGender());
            body.writeByte(this.settings.getPlatformCode());
            body.writeShort(this.settings.getClientVersion());
            body.writeByte(this.settings.getTilesWide());
            body.writeByte(this.settings.getTilesHigh());
            this.sendPacket(body.toByteArray());
        } catch (final IOException e) {
            this.connectionLost();
        }
    }

    public void sendGo(final byte direction) throws IOException {
        this.sendRequest(2, direction);
    }

    public void sendLookTile(final int dx, final int dy) throws IOException {
        this.sendRequest(3, dx, dy);
    }

    public void sendLookCreature(final int id) throws IOException {
        this.sendRequest(4, id);
    }

    public void sendChatWithNpc(final int npcId) throws IOException {
        this.sendRequest(5, npcId);
    }

    /**
     * Option 0 says goodbye and closes the dialogue.
     */
    public void sendNpcAnswer(final int option) throws IOException {
        // The dialogue closes only after option 0 was sent; if the send throws, it stays open.
        this.sendRequest(6, option);
        if (option == 0) {
            this.closeNpcDialogue();
        }
    }

    public void closeNpcDialogue() {
        if (MessagePopup.current != null) {
            MessagePopup.current.hide();
        }
    }

    public boolean isNpcDialogueOpen() {
        return MessagePopup.current != null;
    }

    /**
     * Leaves the NPC dialogue as its farewell option does.
     */
    public void leaveNpcDialogue() {
        // Goes through runTask so it fits callers that allow no IOException, such as the
        // dialogue's close action.
        runTask(this, this::sendNpcAnswer, 0);
    }

    public void sendRangedAttack(final int uid) throws IOException {
        this.sendRequest(7, uid);
    }

    public void useSkill(final int skill) throws IOException {
        this.sendRequest(8, skill);
    }

    public void requestWindow(final int kind, final int id) {
        // Unlike most senders here, this, dispatchKey and useQuickSlot report a failed send as a
        // lost connection instead of throwing.
        try {
            this.sendRequest(9, kind, id);
        } catch (final IOException e) {
            this.connectionLost();
        }
    }

    public void requestTake(final int slot) throws IOException {
        this.sendRequest(10, slot);
    }

    /**
     * Sends a key to the server, as the outfit shop does with Escape when its OK is pressed.
     */
    public void dispatchKey(final int kind, final int keycode) {
        try {
            this.sendRequest(18, kind, keycode);
        } catch (final IOException e) {
            this.connectionLost();
        }
    }

    public void useQuickSlot(final int slot) {
        try {
            this.sendRequest(17, slot);
        } catch (final IOException e) {
            this.connectionLost();
        }
    }

    public void requestEnterShop(final int dx, final int dy) throws IOException {
        this.sendRequest(11, dx, dy);
    }

    public void setOutfit(final int hair, final int head, final int body, final int extras, final int hairColor, final int headColor, final int bodyColor, final int extrasColor, final int misc) throws IOException {
        this.sendRequest(12, hair, head, body, extras, hairColor, headColor, bodyColor, extrasColor, misc);
    }

    /**
     * Begins the request that leaves the shop; sendLeaveShop sends it and closes the shop.
     */
    public void beginLeaveShop() {
        // sendLeaveShop needs this to have run first; pending is not cleared after sending.
        this.pending = new ByteWriter();
        this.pending.writeByte(13);
    }

    public void sendLeaveShop() throws IOException {
        // The shop closes only after the send succeeded; a thrown IOException leaves it open.
        this.sendPacket(this.pending.toByteArray());
        this.screen.closeOutfitShop();
    }

    /**
     * A chat line on the given tab; a private line also names its recipient.
     */
    public void sendMessage(final ChatChannel tab, final String text, final String recipient) {
        final ByteWriter body = new ByteWriter();
        body.writeByte(14);
        // The tab goes out as its ChatChannel ordinal, so the enum order must stay public, global,
        // guild, private (0 to 3).
        body.writeByte(tab.ordinal());
        body.writeString(text);
        if (tab == ChatChannel.PRIVATE) {
            body.writeString(recipient);
        }
        try {
            this.sendPacket(body.toByteArray());
        } catch (final IOException e) {
            this.connectionLost();
        }
    }

    /**
     * Sends a ping and returns the round trip of the last answered one, in milliseconds.
     */
    public int getPing() {
        try {
            // Only the low 32 bits of the clock are sent; the pong handler subtracts in the same
            // int range, so wrapping cancels out.
            this.sendRequest(15, (int) System.currentTimeMillis());
        } catch (final IOException e) {
            this.connectionLost();
        }
        // This is the result of an earlier pong, not this ping's; 0 until the first pong arrives.
        return this.ping;
    }

    public void showMessage(final String text) {
        PopupMessage2.showMessage(this.screen.getStage(), text);
    }

    /**
     * Logs out and closes the connection, so its end is not reported as lost.
     */
    public void dispose() {
        // The callback is cleared first so nothing is reported as lost; a failed logout send is
        // ignored and the socket is closed anyway.
        this.screen = null;
        this.lostCallback = null;
        try {
            this.sendRequest(16);
        } catch (final IOException ignored) {
        }
        this.disconnect();
    }

    private void sendRequest(final int op, final int... values) throws IOException {
        final ByteWriter body = new ByteWriter();
        body.writeByte(op);
        // Every value goes out as an i32; sendGo's byte direction is widened to four bytes.
        for (final int value : values) {
            body.writeInt(value);
        }
        this.sendPacket(body.toByteArray());
    }

    /**
     * Frame layout: a 2-byte length, the opcode and body, then their signature.
     */
    private synchronized void sendPacket(final byte[] data) throws IOException {
        // Synchronized so the seed counts packets in send order and frames from different threads
        // never interleave. Post-increment: the first packet uses seed 0.
        final byte[] signature = HmacSigner.sign(data[0], Arrays.copyOfRange(data, 1, data.length), this.seed++);
        final ByteWriter frame = new ByteWriter();
        // The length covers opcode, body and the 32-byte signature but not itself; a step (1 + 4
        // bytes) gives 37.
        frame.writeShort(data.length + signature.length);
        frame.writeBytes(data);
        frame.writeBytes(signature);
        this.output.write(frame.toByteArray());
        this.output.flush();
    }

    private void readResponses() {
        // Read through a local copy, so a later connectToGame replacing input does not switch this
        // thread's stream.
        final DataInputStream in = this.input;
        try {
            // An interrupt alone does not unblock a socket read; closing the socket in disconnect
            // does, through an IOException.
            while (!Thread.currentThread().isInterrupted()) {
                // The length is low byte first and counts only opcode and body; server frames
                // carry no signature. A length of 5 means an opcode plus a 4-byte body.
                final int size = (in.readUnsignedByte() | in.readUnsignedByte() << 8) & 0xFFFF;
                final int op = in.readUnsignedByte();
                final byte[] body = new byte[size - 1];
                in.readFully(body);
                // Each body is decoded on the Gdx thread in arrival order; the framing has already
                // consumed it, so a handler that reads too little leaves the stream in step.
                Gdx.app.postRunnable(() -> this.handlePacket(op, new BinaryReader(body, 0)));
            }
        } catch (final IOException e) {
            // A reader whose connection was closed here, or replaced by a newer one, stays quiet.
            if (Thread.currentThread() == this.responseThread) {
                this.connectionLost();
            }
        }
    }

    /**
     * Closes the connection once; returns false when it was already closed.
     */
    private synchronized boolean disconnect() {
        // The null check makes this idempotent; connectionLost uses the result to report a drop
        // only once.
        if (this.socket == null) {
            return false;
        }
        // Cleared before the socket closes, so the IOException that the close causes in the reader
        // is not reported.
        if (this.responseThread != null) {
            this.responseThread.interrupt();
            this.responseThread = null;
        }
        // Same monitor as sendPacket, so this close never lands in the middle of writing a frame.
        try {
            this.socket.close();
        } catch (final IOException ignored) {
        }
        this.socket = null;
        return true;
    }

    /**
     * A connection that ends without a logout is reported to the game screen while playing, and to
     * the login screens before.
     */
    private void connectionLost() {
        if (!this.disconnect()) {
            return;
        }
        // Posted because this can run on the reader thread; a set callback means the game screen
        // installed one.
        if (this.lostCallback != null) {
            Gdx.app.postRunnable(this.lostCallback);
        } else {
            // Code 1 is used for a lost connection.
            Gdx.app.postRunnable(() -> this.reportError(1, Assets.translate(this.settings.getLanguage(), "id_connection_to_game_server_lost")));
        }
    }

    /**
     * Shows the error through the listener when it is the active screen, otherwise as a popup on
     * the active screen's stage.
     */
    private void reportError(final int code, final String message) {
        final Screen active = this.services.getScreen();
        // The listener handles it only while it is the active screen; if the active screen offers
        // no stage, nothing is shown.
        if (this.uiListener != null && active == this.uiListener) {
            this.uiListener.onFailure(code, message);
        } else if (active instanceof StageProvider) {
            PopupMessage.show(((StageProvider) active).getStage(), message);
        }
    }

    private List<String> readStrings(final BinaryReader reader) {
        final List<String> list = new ArrayList<>();
        // A u8 count, so at most 255 strings.
        for (int n = reader.readUnsignedByte(); n > 0; n--) {
            list.add(reader.readUnicodeString());
        }
        return list;
    }

    private List<int[]> readLists(final BinaryReader reader) {
        final List<int[]> lists = new ArrayList<>();
        for (int n = reader.readUnsignedByte(); n > 0; n--) {
            // Each list is a u8 length followed by that many u16 values; a length of 0 gives an
            // empty list.
            final int[] list = new int[reader.readUnsignedByte()];
            for (int i = 0; i < list.length; i++) {
                list[i] = reader.readUnsignedShort();
            }
            lists.add(list);
        }
        return lists;
    }

    private int[] readInts(final BinaryReader reader) {
        final int[] values = new int[reader.readUnsignedByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = reader.readInt();
        }
        return values;
    }

    /**
     * One tile: its sprite stack. Codes the dictionary holds are read through it.
     */
    private short[] readTile(final BinaryReader reader) {
        final ShortTableReader dictionary = Assets.dictionary;
        final short[] stack = new short[reader.readUnsignedByte()];
        for (int i = 0; i < stack.length; i++) {
            final int code = reader.readUnsignedShort();
            // Codes outside the table, or all codes when there is no dictionary, are kept as sent;
            // codes above 32767 turn negative, e.g. 40000 becomes -25536.
            final boolean known = dictionary != null && dictionary.primaryTable != null && code < dictionary.primaryTable.length;
            stack[i] = known ? dictionary.getEntry(code) : (short) code;
        }
        return stack;
    }

    private short[][] readTiles(final BinaryReader reader) {
        final short[][] tiles = new short[reader.readUnsignedByte()][];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = this.readTile(reader);
        }
        return tiles;
    }

    private short[][][] readVolume(final BinaryReader reader) {
        // The two sizes are read left to right, rows then columns; every row has the same width,
        // and tiles fill row by row.
        final short[][][] rows = new short[reader.readUnsignedByte()][reader.readUnsignedByte()][];
        for (final short[][] row : rows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = this.readTile(reader);
            }
        }
        return rows;
    }

    /**
     * Runs on the Gdx thread, in the order the packets arrived.
     */
    private void handlePacket(final int id, final BinaryReader r) {
        // Each case reads in argument order, which Java evaluates left to right; reordering
        // arguments changes the wire format.
        switch (id) {
            case 1: // login result
                final int code = r.readUnsignedShort();
                final String message = r.readUnicodeString();
                if (code != 0) {
                    // Disconnecting first keeps the reader's closing IOException silent, so only
                    // the server's code and message are shown.
                    this.disconnect();
                    this.reportError(code, message);
                    break;
                }
                this.settings.setPlayerPosition(r.readInt(), r.readInt(), r.readUnsignedByte());
                // Class and gender are saved only for a new character; for an existing one null is
                // passed.
                final boolean created = this.settings.getNewCharacter();
                ConfigManager.updateCharacterInfo(this.settings, this.settings.getPlayerName(), this.settings.getWorldId(),
                        created ? String.valueOf(this.settings.getClassId()) : null, created ? String.valueOf(this.settings.getGender()) : null,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                // The screen is built and its ring allocated before it becomes the active screen.
                this.screen = new GameScreen(this.services, this, this.settings);
                this.screen.allocateRing();
                this.services.setScreen(this.screen);
                break;
            case 2: // position
                this.settings.setPlayerPosition(r.readInt(), r.readInt(), r.readUnsignedByte());
                break;
            case 3: // message
                this.showMessage(r.readUnicodeString());
                break;
            case 4: // NPC dialogue
                final String title = r.readUnicodeString();
                final List<String> messages = this.readStrings(r);
                final List<String> options = this.readStrings(r);
                // An open dialogue is updated in place instead of a second one being opened.
                if (MessagePopup.current != null) {
                    MessagePopup.current.update(title, messages, options);
                } else {
                    MessagePopup.open(this.screen.getStage(), this.settings, title, messages, options, this::leaveNpcDialogue, new PackTaskConsumer(this, this::sendNpcAnswer), null);
                }
                break;
            case 5: // item information
                PopupManager.showPopup(this.screen.getStage(), r.readUnsignedShort(), r.readUnsignedByte(), r.readUnicodeString(), r.readUnicodeString(), r.readUnicodeString(), this.settings);
                break;
            case 6: // outfit shop
                // Eleven u16 values in the order listed for opcode 6, then the style lists, then
                // the colour lists.
                this.screen.setOutfitShop(OutfitShop.create(this.screen.getStage(), this.settings, r.readUnicodeString(),
                        r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedShort(),
                        r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedShort(),
                        this.readLists(r), this.readLists(r), this));
                break;
            case 7: // music
                AudioManager.playMusic(r.readUnsignedShort());
                break;
            case 8: // pong
                // If the ping went out at 2147483600 and the pong comes 100 ms later, the clock
                // reads -2147483596 here and the int subtraction wraps back to 100.
                this.ping = (int) System.currentTimeMillis() - r.readInt();
                break;
            case 9: // target
                this.screen.setDestination(new ActionEvent(r.readInt(), r.readInt(), r.readUnsignedByte()), r.readUnicodeString());
                break;
            // Opcodes 20 to 69 need the matching listener registered beforehand.
            case 20:
                this.client.onItemAdded(r.readInt());
                break;
            case 21:
                this.client.onPlayerStepDurationChanged(r.readInt());
                break;
            case 22:
                this.client.onOwnMessage(r.readUnicodeString());
                break;
            case 23:
                // Five i32, three i64, then two i32.
                this.client.onPlayerStats(r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readLong(), r.readLong(), r.readLong(), r.readInt(), r.readInt());
                break;
            case 24:
                this.client.onChatMessage(r.readUnicodeString(), r.readUnicodeString());
                break;
            case 25:
                this.client.onTileChanged(r.readInt(), r.readInt(), r.readInt());
                break;
            case 26:
                this.client.onHealthBarChanged(r.readInt(), r.readInt());
                break;
            case 27:
                this.client.onPrivateMessage(r.readUnicodeString(), r.readUnicodeString());
                break;
            case 28:
                this.client.onPlayerFacingChanged(r.readInt());
                break;
            case 29:
                this.client.onDiamondsChanged(r.readInt());
                break;
            case 30:
                this.client.onTargetHealthChanged(r.readInt(), r.readInt());
                break;
            case 31:
                this.client.onStatusFlagsChanged(r.readInt());
                break;
            case 32:
                this.client.onManaCooldownChanged(r.readInt());
                break;
            case 33:
                this.client.onGoldChanged(r.readInt());
                break;
            case 34:
                this.client.onExperienceChanged(r.readLong(), r.readLong());
                break;
            case 35:
                this.client.onHealthChanged(r.readInt());
                break;
            case 36:
                this.client.onDualBarsChanged(r.readInt(), r.readInt(), r.readInt());
                break;
            case 37:
                this.client.onTripleBarsChanged(r.readInt(), r.readInt(), r.readInt(), r.readInt());
                break;
            case 40:
                this.status.onIndexes(this.readInts(r));
                break;
            case 41:
                this.status.onStatusText(r.readUnicodeString());
                break;
            case 42:
                this.status.onProgress(r.readInt());
                break;
            case 43:
                this.status.onRange(r.readInt(), r.readInt());
                break;
            case 45:
                this.sprite.onAreaChanged(r.readInt(), r.readInt(), r.readInt(), r.readInt());
                break;
            case 46:
                this.sprite.onTileDrawn(r.readInt(), r.readInt(), r.readInt());
                break;
            case 50:
                this.layer.onStepDurationChanged(r.readInt(), r.readInt());
                break;
            case 51:
                this.layer.onTilePlaced(r.readInt(), r.readInt());
                break;
            case 52:
                this.layer.onFacingChanged(r.readInt(), r.readInt());
                break;
            case 53:
                // Read into an array first so the same eleven values reach the layer and the saved
                // character stats.
                final int[] look = new int[11];
                for (int i = 0; i < look.length; i++) {
                    look[i] = r.readInt();
                }
                this.layer.onPlayerData(look[0], look[1], look[2], look[3], look[4], look[5], look[6], look[7], look[8], look[9], look[10]);
                ConfigManager.updateCharacterStats(this.settings, this.settings.getPlayerName(), this.settings.getWorldId(),
                        look[0], look[1], look[2], look[3], look[4], look[5], look[6], look[7], look[8], look[9], look[10]);
                break;
            case 54:
                // Values 128 to 255 become negative after the byte cast.
                this.layer.onEntityAssigned(r.readInt(), r.readInt(), (byte) r.readUnsignedByte());
                break;
            case 55:
                this.layer.onEntityMoved(r.readInt());
                break;
            case 56:
                this.layer.onAnimationStarted(r.readInt());
                break;
            case 57:
                this.layer.onTileStateChanged(r.readInt(), r.readInt());
                break;
            case 58:
                // This opcode has no body.
                this.layer.onFrameStart();
                break;
            case 59:
                this.layer.moveSprite(r.readInt(), r.readInt());
                break;
            case 60:
                this.layer.onLabelChange(r.readInt(), r.readUnicodeString());
                break;
            case 61:
                this.layer.onTileData(r.readInt(), r.readInt(), r.readInt(), r.readInt(), this.readTiles(r));
                break;
            case 62:
                this.layer.onPairUpdate(r.readInt(), r.readInt(), r.readInt());
                break;
            case 63:
                this.layer.onVolumeData(r.readInt(), r.readInt(), r.readInt(), this.readVolume(r));
                break;
            case 64:
                this.layer.onNamedUpdate(r.readInt(), r.readInt(), r.readUnicodeString());
                break;
            case 65:
                this.layer.onProgressValue(r.readInt());
                break;
            case 66:
                this.layer.updateSprite(r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt());
                break;
            case 67:
                this.layer.onSpriteValue(r.readInt(), r.readInt());
                break;
            case 68:
                this.layer.addEntity(r.readInt(), r.readInt(), r.readInt(), r.readUnicodeString(), r.readInt(), r.readInt(),
                        r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(),
                        r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readInt());
                break;
            case 69:
                this.layer.removeEntity(r.readInt());
                break;
            default:
                // Unknown opcodes are only logged; their body was already consumed by the framing.
                System.out.println("Unk Packet GAME ID: 0x" + Integer.toHexString(id));
                break;
        }
    }
}
