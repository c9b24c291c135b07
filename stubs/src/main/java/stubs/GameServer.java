package stubs;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in game server (not the real one, which is not part of this project): written from the
 * client's side of the protocol, the opcodes and field layouts that app.listener.Context lists in its
 * class comment. It keeps a small world in memory for the process lifetime: the map the login
 * stand-in serves (pack6), characters (created on their first login), one NPC with a dialogue, one
 * creature that can be attacked and bites players next to it (the NPC's quest marks it as the
 * player's target until it dies), one item on the ground, one outfit
 * shop tile and a potion offer (window 141) paid in gold. A character that died logs in again at the
 * start tile with full health. Every connection has its own thread, and one more thread runs the
 * bites; the world is shared and changed under this object's lock.
 * The 32-byte signature that ends each client packet is not checked.
 */
public class GameServer implements Runnable {
    private static final int START_X = 108;
    private static final int START_Y = 110;
    private static final int START_Z = 7;
    private static final int SHOP_X = 104;
    private static final int SHOP_Y = 110;
    private static final int OUTFIT = 1793;
    private static final int CREATURE_LOOK = 2817;
    private static final int ITEM = 2049;
    private static final int POTION = 2050;
    private static final int POTION_PRICE = 10;
    private static final int BITE = 5;
    private static final int BITE_MS = 1500;
    private static final int MOVE_MS = 600;
    private static final int COOLDOWN_S = 3;
    private static final int SLOTS = 9;
    /** Shop lists in the client's slot order hair, head, body, extras: {list id, price, style}. */
    private static final int[][] STYLES = {{1, 0, 0, 2, 0, OUTFIT}, {1, 0, 0, 2, 0, OUTFIT}, {1, 0, OUTFIT, 2, 0, 0}, {1, 0, 0, 2, 0, OUTFIT}};
    /** Shop colours for hair, head, body, extras, misc: {list id, 0xGGBB colour}. */
    private static final int[] PALETTE = {1, 0xC0C0, 2, 0xFF00, 3, 0x00FF, 4, 0xFFFF, 5, 0x8040};

    private final ServerSocket server;
    private final Map<Long, short[]> tiles = new HashMap<>();
    private final Set<Integer> blocking = new HashSet<>();
    private final Map<String, Hero> characters = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<Integer, Creature> creatures = new HashMap<>();
    private final Map<Long, Integer> groundItems = new HashMap<>();
    private int nextId = 1;

    public GameServer(int port, File packs) throws IOException {
        this.server = new ServerSocket(port);
        loadMap(new File(packs, "pack6/game_data.dat"));
        loadBlocking(packs);
        creatures.put(10001, new Creature(10001, "Mara", 3, 0, 106, 110, 100));
        creatures.put(10002, new Creature(10002, "Rat", 4, CREATURE_LOOK, 110, 112, 100));
        groundItems.put(key(109, 108, START_Z), ITEM);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops accepting and drops every connection, as a server that goes down does. */
    public synchronized void close() throws IOException {
        server.close();
        for (Session s : sessions) {
            s.socket.close();
        }
    }

    @Override
    public void run() {
        Thread bites = new Thread(this::bites, "game-bites");
        bites.setDaemon(true);
        bites.start();
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "game-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The map pack: every byte XOR 0x5F, gzip, then a header, the origin and size, and tile records to the end. */
    private void loadMap(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        for (int i = 0; i < data.length; i++) {
            data[i] ^= 0x5F;
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            in.readUTF();
            in.readShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
            while (true) {
                int x = in.readUnsignedShort();
                int y = in.readUnsignedShort();
                int z = in.readUnsignedByte();
                short[] stack = new short[in.readUnsignedByte()];
                for (int i = 0; i < stack.length; i++) {
                    stack[i] = in.readShort();
                }
                tiles.put(key(x, y, z), stack);
            }
        } catch (EOFException e) {
            // the records end with the file
        }
    }

    /** Tiles that block: the statics marked up="1" in the graphics packs; id = pack id * 256 + si. */
    private void loadBlocking(File packs) throws IOException {
        File[] xmls = packs.listFiles((d, n) -> n.matches("pack\\d+"));
        if (xmls == null) {
            return;
        }
        for (File dir : xmls) {
            File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
            for (File f : files == null ? new File[0] : files) {
                try {
                    NodeList statics = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("statics");
                    for (int i = 0; i < statics.getLength(); i++) {
                        Element pack = (Element) statics.item(i);
                        NodeList xs = pack.getElementsByTagName("x");
                        for (int j = 0; j < xs.getLength(); j++) {
                            Element x = (Element) xs.item(j);
                            if ("1".equals(x.getAttribute("up"))) {
                                blocking.add(Integer.parseInt(pack.getAttribute("packid")) * 256 + Integer.parseInt(x.getAttribute("si")));
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IOException("cannot read " + f, e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Session s = null;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                Wire.In p = new Wire.In(Wire.readFrame(in));
                if (p.op() == 1 && s == null) {
                    s = login(p, socket);
                } else if (p.op() == 16) {
                    return;
                } else if (s != null) {
                    handle(s, p);
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            log("session ended: " + e.getMessage());
        } finally {
            if (s != null) {
                leave(s);
            }
        }
    }

    /** Op 1. A refused login leaves the socket open; the client closes it after showing the message. */
    private synchronized Session login(Wire.In p, Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        boolean create = p.u8() != 0;
        String name = p.str().trim();
        String password = p.str();
        p.u16();
        p.u8();
        int gender = p.u8();
        p.u8();
        p.u16();
        int viewW = p.u8();
        int viewH = p.u8();
        Hero hero = characters.get(name.toLowerCase());
        String refusal = null;
        int code = 0;
        if (name.isEmpty()) {
            code = 4;
            refusal = "Please enter a name.";
        } else if (hero == null && !create) {
            code = 2;
            refusal = "There is no character named " + name + ".";
        } else if (hero != null && !hero.password.equals(password)) {
            code = 1;
            refusal = "Wrong password for " + hero.name + ".";
        } else if (hero != null && online(hero) != null) {
            code = 3;
            refusal = hero.name + " is already in the game.";
        }
        if (refusal != null) {
            log("login refused: " + refusal);
            Wire.writeFrame(out, new Wire.Out(1).u16(code).str(refusal));
            return null;
        }
        if (hero == null) {
            hero = new Hero(nextId++, name, password, gender);
            characters.put(name.toLowerCase(), hero);
            log("new character " + name);
        } else if (hero.health == 0) {
            hero.health = 100;
            hero.x = START_X;
            hero.y = START_Y;
            hero.z = START_Z;
        }
        Session s = new Session(hero, socket, viewW, viewH);
        sessions.add(s);
        log(hero.name + " entered the world");
        send(s, new Wire.Out(1).u16(0).str("").i32(hero.x).i32(hero.y).u8(hero.z));
        send(s, new Wire.Out(7).u16(1));
        sendView(s);
        send(s, playerData(hero));
        sendStats(s);
        sendBackpack(s);
        for (Session other : sessions) {
            if (other != s && sees(other, hero.x, hero.y, hero.z)) {
                send(other, addEntity(other, hero));
            }
        }
        return s;
    }

    private synchronized void handle(Session s, Wire.In p) {
        Hero hero = s.hero;
        switch (p.op()) {
            case 2 -> step(s, p.i32());
            case 3 -> lookTile(s, hero.x - s.viewW / 2 + p.i32(), hero.y - s.viewH / 2 + p.i32());
            case 4 -> lookCreature(s, p.i32());
            case 5 -> talk(s, p.i32());
            case 6 -> answer(s, p.i32());
            case 7 -> attack(s, p.i32());
            case 8 -> skill(s, p.i32());
            case 9 -> window(s, p.i32(), p.i32());
            case 10 -> take(s, p.i32());
            case 11 -> enterShop(s, hero.x - s.viewW / 2 + p.i32(), hero.y - s.viewH / 2 + p.i32());
            case 12 -> setOutfit(s, p);
            case 13 -> s.inShop = false;
            case 14 -> chat(s, p.u8(), p.str(), p);
            case 15 -> send(s, new Wire.Out(8).i32(p.i32()));
            case 17 -> use(s, p.i32());
            case 18 -> {
                p.i32();
                // Escape (111) leaves the shop, as op 13 does.
                if (p.i32() == 111) {
                    s.inShop = false;
                }
            }
            default -> log("unknown op " + p.op());
        }
    }

    /** Op 2: one step where the map allows; the new position and strip, or the old position and the whole view. */
    private void step(Session s, int direction) {
        Hero hero = s.hero;
        int dx = direction == 101 ? 1 : direction == 103 ? -1 : 0;
        int dy = direction == 100 ? -1 : direction == 102 ? 1 : 0;
        int x = hero.x + dx;
        int y = hero.y + dy;
        if (dx == dy || !walkable(x, y, hero.z)) {
            sendView(s);
            return;
        }
        int oldX = hero.x;
        int oldY = hero.y;
        hero.x = x;
        hero.y = y;
        hero.facing = direction - 100;
        send(s, new Wire.Out(2).i32(x).i32(y).u8(hero.z));
        Wire.Out strip = new Wire.Out(61).i32(direction + 1).i32(x).i32(y).i32(hero.z);
        boolean row = dx == 0;
        int count = row ? s.viewW : s.viewH;
        int fixed = row ? y - s.viewH / 2 + (dy < 0 ? 0 : s.viewH - 1) : x - s.viewW / 2 + (dx < 0 ? 0 : s.viewW - 1);
        strip.u8(count);
        for (int i = 0; i < count; i++) {
            tile(strip, row ? x - s.viewW / 2 + i : fixed, row ? fixed : y - s.viewH / 2 + i, hero.z);
        }
        send(s, strip);
        sendItems(s);
        for (Creature c : creatures.values()) {
            boolean before = c.health >= 0 && inView(s, oldX, oldY, c.x, c.y);
            boolean after = c.health >= 0 && inView(s, x, y, c.x, c.y);
            if (after && !before) {
                showCreature(s, c);
            } else if (before && !after) {
                send(s, new Wire.Out(69).i32(c.id));
            }
        }
        for (Session other : sessions) {
            if (other == s) {
                continue;
            }
            Hero o = other.hero;
            boolean mineBefore = o.z == hero.z && inView(s, oldX, oldY, o.x, o.y);
            if (sees(s, o.x, o.y, o.z) && !mineBefore) {
                send(s, addEntity(s, o));
            } else if (mineBefore && !sees(s, o.x, o.y, o.z)) {
                send(s, new Wire.Out(69).i32(o.id));
            }
            boolean theirsBefore = o.z == hero.z && inView(other, o.x, o.y, oldX, oldY);
            if (sees(other, x, y, hero.z)) {
                send(other, theirsBefore ? new Wire.Out(59).i32(hero.id).i32(hero.facing) : addEntity(other, hero));
            } else if (theirsBefore) {
                send(other, new Wire.Out(69).i32(hero.id));
            }
        }
    }

    private boolean walkable(int x, int y, int z) {
        short[] stack = tiles.get(key(x, y, z));
        if (stack == null) {
            return false;
        }
        for (short id : stack) {
            if (blocking.contains(id & 0xFFFF)) {
                return false;
            }
        }
        return creatureAt(x, y, z) == null;
    }

    private void lookTile(Session s, int x, int y) {
        int z = s.hero.z;
        String where = " (" + x + ", " + y + ", " + z + ")";
        Creature c = creatureAt(x, y, z);
        short[] stack = tiles.get(key(x, y, z));
        if (c != null) {
            lookCreature(s, c.id);
        } else if (stack == null) {
            message(s, "You see nothing there." + where);
        } else if (groundItems.containsKey(key(x, y, z))) {
            // Op 5: item information, shown in the client's item popup.
            send(s, new Wire.Out(5).u16(ITEM).u8(0).str("Small pouch").str("1 oz")
                    .str("A small leather pouch lies on the ground." + where));
        } else if (x == SHOP_X && y == SHOP_Y) {
            message(s, "You see the door of the tailor's shop." + where);
        } else if (!walkable(x, y, z)) {
            message(s, "You see a stone wall." + where);
        } else {
            message(s, "You see grass." + where);
        }
    }

    private void lookCreature(Session s, int id) {
        Creature c = creatures.get(id);
        if (c != null && c.health >= 0) {
            message(s, c.type == 3 ? "You see " + c.name + ", the tailor. She likes to talk."
                    : "You see a " + c.name.toLowerCase() + ". Health " + c.health + " of 100.");
            return;
        }
        for (Session other : sessions) {
            if (other.hero.id == id) {
                message(s, "You see " + other.hero.name + ", level " + level(other.hero) + ".");
            }
        }
    }

    /** Op 5: Mara opens her dialogue when the player stands near her. */
    private void talk(Session s, int id) {
        Creature c = creatures.get(id);
        if (c == null || c.type != 3) {
            message(s, "Nobody answers.");
            return;
        }
        if (Math.abs(c.x - s.hero.x) > 2 || Math.abs(c.y - s.hero.y) > 2) {
            message(s, c.name + " is too far away to talk to.");
            return;
        }
        s.talkingTo = c;
        s.buying = false;
        dialogue(s, c, "Hello, " + s.hero.name + "! What brings you here?");
    }

    /** Op 6: option 1..3 answers and the dialogue goes on; 0 says goodbye and ends it. */
    private void answer(Session s, int option) {
        if (s.buying) {
            buy(s, option);
            return;
        }
        Creature c = s.talkingTo;
        if (c == null) {
            return;
        }
        switch (option) {
            case 0 -> s.talkingTo = null;
            case 1 -> dialogue(s, c, "I am " + c.name + ". I sew clothes for everyone in this meadow.");
            case 2 -> dialogue(s, c, "My shop is the door just west of me, at " + SHOP_X + ", " + SHOP_Y + ". Walk in and pick what you like.");
            case 3 -> {
                Creature rat = creatures.get(10002);
                dialogue(s, c, rat.health >= 0
                        ? "A rat has been nibbling at my cloth near the wall. Chase it away, will you?"
                        : "Thank you, the rat is gone. My cloth is safe again.");
                // The quest's target (op 9): the free cell between the rat and the wall.
                if (rat.health >= 0) {
                    send(s, new Wire.Out(9).i32(rat.x + 1).i32(rat.y).u8(START_Z).str("the rat"));
                }
            }
            default -> dialogue(s, c, "I did not understand that.");
        }
    }

    private void dialogue(Session s, Creature c, String text) {
        send(s, new Wire.Out(4).str(c.name).u8(1).str(text)
                .u8(3).str("Who are you?").str("Where is your shop?").str("Any news?"));
    }

    /** Answers to the potion offer: 1 buys a potion into the first free backpack slot, 0 ends the offer. */
    private void buy(Session s, int option) {
        Hero hero = s.hero;
        int slot = 0;
        for (int i = SLOTS; i > 0; i--) {
            if (hero.backpack[i - 1] == 0) {
                slot = i;
            }
        }
        if (option == 0) {
            s.buying = false;
        } else if (hero.gold < POTION_PRICE) {
            potions(s, "A potion costs " + POTION_PRICE + " gold, and you have only " + hero.gold + ".");
        } else if (slot == 0) {
            potions(s, "Your backpack is full.");
        } else {
            hero.gold -= POTION_PRICE;
            hero.backpack[slot - 1] = POTION;
            sendBackpack(s);
            send(s, new Wire.Out(33).i32(hero.gold));
            potions(s, "Here is your potion, in backpack slot " + slot + ". You have " + hero.gold + " gold left.");
        }
    }

    private void potions(Session s, String text) {
        send(s, new Wire.Out(4).str("Potions").u8(1).str(text).u8(1).str("Buy a potion for " + POTION_PRICE + " gold"));
    }

    /** Op 7: each hit takes 25 health; at 0 the creature dies and the attacker gains experience. */
    private void attack(Session s, int id) {
        Creature c = creatures.get(id);
        Hero hero = s.hero;
        if (c == null || c.health < 0 || !sees(s, c.x, c.y, START_Z)) {
            message(s, "There is nothing to attack.");
            return;
        }
        if (c.type != 4) {
            message(s, "You cannot attack " + c.name + ".");
            return;
        }
        c.health = Math.max(0, c.health - 25);
        for (Session other : sessions) {
            if (sees(other, c.x, c.y, START_Z)) {
                send(other, new Wire.Out(26).i32(c.id).i32(c.health));
                send(other, new Wire.Out(64).i32(index(other, c.x, c.y)).i32(1).str("-25"));
                if (c.health == 0) {
                    send(other, new Wire.Out(69).i32(c.id));
                }
            }
        }
        if (c.health == 0) {
            c.health = -1;
            for (Session other : sessions) {
                send(other, new Wire.Out(9).i32(0).i32(0).u8(0).str(""));
            }
            hero.experience += 40;
            hero.kills++;
            sendStats(s);
            message(s, "You killed the " + c.name.toLowerCase() + " and gained 40 experience.");
        }
    }

    /**
     * Op 8: sent once per click or key press of a skill; a skill still cooling down
     * is ignored. Otherwise its button shows a cooldown bar (op 46, kind 1, filling) for COOLDOWN_S
     * seconds, and the attack skill (101) hits the creature next to the player, as op 7 does.
     */
    private void skill(Session s, int skill) {
        long now = System.currentTimeMillis();
        if (s.cooldowns.getOrDefault(skill, 0L) > now) {
            return;
        }
        s.cooldowns.put(skill, now + COOLDOWN_S * 1000L);
        send(s, new Wire.Out(46).i32(skill).i32(1).i32(COOLDOWN_S));
        if (skill == 101) {
            Hero hero = s.hero;
            int target = 0;
            for (Creature c : creatures.values()) {
                if (c.health >= 0 && hero.z == START_Z && Math.abs(c.x - hero.x) + Math.abs(c.y - hero.y) == 1) {
                    target = c.id;
                }
            }
            attack(s, target);
        }
    }

    /** Op 9: the windows are answered as message text. */
    private void window(Session s, int kind, int id) {
        Hero hero = s.hero;
        switch (id) {
            case 118 -> {
                StringBuilder text = new StringBuilder("Backpack:");
                for (int i = 0; i < SLOTS; i++) {
                    if (hero.backpack[i] != 0) {
                        text.append("\n").append(i + 1).append(". ").append(itemName(hero.backpack[i]));
                    }
                }
                message(s, text.length() > 9 ? text.toString() : "Your backpack is empty.");
            }
            case 18 -> message(s, "Quests:\nThe tailor's rat - " + (hero.kills > 0 ? "done" : "chase away the rat near the wall"));
            case 14 -> message(s, hero.name + "\nLevel " + level(hero) + ", experience " + hero.experience
                    + "\nPosition " + hero.x + ", " + hero.y + ", " + hero.z);
            case 141 -> {
                s.talkingTo = null;
                s.buying = true;
                potions(s, "Potions for sale. You have " + hero.gold + " gold.");
            }
            default -> message(s, "Window " + id + " is not kept by the stand-in server.");
        }
    }

    /** Op 10: the item on or next to the player's tile goes into the given backpack slot. */
    private void take(Session s, int slot) {
        Hero hero = s.hero;
        Long found = null;
        for (Long k : groundItems.keySet()) {
            int x = (int) (k >> 24 & 0xFFFF);
            int y = (int) (k >> 8 & 0xFFFF);
            if ((int) (k & 0xFF) == hero.z && Math.abs(x - hero.x) <= 1 && Math.abs(y - hero.y) <= 1) {
                found = k;
            }
        }
        if (found == null) {
            message(s, "There is nothing here to take.");
            return;
        }
        if (slot < 1 || slot > SLOTS || hero.backpack[slot - 1] != 0) {
            message(s, "That backpack slot is not free.");
            return;
        }
        int item = groundItems.remove(found);
        int x = (int) (found >> 24 & 0xFFFF);
        int y = (int) (found >> 8 & 0xFFFF);
        hero.backpack[slot - 1] = item;
        for (Session other : sessions) {
            if (sees(other, x, y, hero.z)) {
                send(other, new Wire.Out(55).i32(index(other, x, y)));
            }
        }
        sendBackpack(s);
        message(s, "You put the small pouch into your backpack.");
    }

    /** Op 17: the item in a backpack slot is used up. */
    private void use(Session s, int slot) {
        Hero hero = s.hero;
        if (slot < 1 || slot > SLOTS || hero.backpack[slot - 1] == 0) {
            message(s, "That backpack slot is empty.");
            return;
        }
        int item = hero.backpack[slot - 1];
        hero.backpack[slot - 1] = 0;
        sendBackpack(s);
        message(s, item == POTION ? "You drink the potion." : "You open the small pouch and feel refreshed.");
    }

    /** Every BITE_MS the living creature bites each living player next to it; at 0 health the player is dead. */
    private void bites() {
        while (!server.isClosed()) {
            try {
                Thread.sleep(BITE_MS);
            } catch (InterruptedException e) {
                return;
            }
            bite();
        }
    }

    private synchronized void bite() {
        for (Creature c : creatures.values()) {
            for (Session s : sessions) {
                Hero hero = s.hero;
                if (c.type == 4 && c.health >= 0 && hero.health > 0 && hero.z == START_Z && Math.abs(c.x - hero.x) + Math.abs(c.y - hero.y) == 1) {
                    hero.health = Math.max(0, hero.health - BITE);
                    send(s, new Wire.Out(35).i32(hero.health));
                    for (Session other : sessions) {
                        if (sees(other, hero.x, hero.y, hero.z)) {
                            send(other, new Wire.Out(64).i32(index(other, hero.x, hero.y)).i32(1).str("-" + BITE));
                        }
                    }
                }
            }
        }
    }

    /** Op 11: the shop tile opens the outfit shop for a player on it or next to it. */
    private void enterShop(Session s, int x, int y) {
        Hero hero = s.hero;
        if (x != SHOP_X || y != SHOP_Y) {
            message(s, "There is no shop here.");
            return;
        }
        if (Math.abs(x - hero.x) > 1 || Math.abs(y - hero.y) > 1) {
            message(s, "Come closer to enter the shop.");
            return;
        }
        s.inShop = true;
        int[] o = hero.outfit;
        Wire.Out shop = new Wire.Out(6).str("Mara's Tailoring").u16(hero.gender).u16(0);
        for (int i = 0; i < 4; i++) {
            shop.u16(style(i, o[i]));
        }
        for (int i = 0; i < 5; i++) {
            shop.u16(colour(o[4 + i]));
        }
        // The client swaps the first two lists back, so head goes before hair.
        shop.u8(4);
        for (int i : new int[] {1, 0, 2, 3}) {
            shop.u8(STYLES[i].length);
            for (int v : STYLES[i]) {
                shop.u16(v);
            }
        }
        shop.u8(5);
        for (int i = 0; i < 5; i++) {
            shop.u8(PALETTE.length);
            for (int v : PALETTE) {
                shop.u16(v);
            }
        }
        send(s, shop);
    }

    /** Op 12: list ids for hair, head, body, extras and five colours; an id the shop does not offer keeps the old choice. */
    private void setOutfit(Session s, Wire.In p) {
        Hero hero = s.hero;
        if (!s.inShop) {
            message(s, "Outfits are chosen in the shop.");
            return;
        }
        for (int i = 0; i < 9; i++) {
            int id = p.i32();
            if (i < 4 ? style(i, id) >= 0 : colour(id) >= 0) {
                hero.outfit[i] = id;
            }
        }
        send(s, playerData(hero));
        for (Session other : sessions) {
            if (other != s && sees(other, hero.x, hero.y, hero.z)) {
                Wire.Out look = new Wire.Out(66).i32(hero.id).i32(0).i32(0);
                appearance(look, hero);
                send(other, look);
            }
        }
        message(s, "Your new outfit suits you.");
    }

    /**
     * Op 14, by tab: a private line (3) goes to the named player and back to its sender, as a
     * whisper (op 27), and the sender is told when nobody of that name is in the world; a global
     * line (1) goes to every player from "[Global] " and the name, a guild line (2) from "[Guild] "
     * and the name (all players are one guild here). On the public tab the sender sees its own
     * line, players who see the sender see it with the name.
     */
    private void chat(Session s, int tab, String text, Wire.In p) {
        if (text.isBlank()) {
            return;
        }
        Hero hero = s.hero;
        if (tab == 3) {
            String to = p.str().trim();
            for (Session other : sessions) {
                if (other.hero.name.equalsIgnoreCase(to)) {
                    send(other, new Wire.Out(27).str(hero.name).str(text));
                    if (other != s) {
                        send(s, new Wire.Out(27).str(hero.name).str(text));
                    }
                    return;
                }
            }
            message(s, "There is nobody named " + to + " in the world.");
            return;
        }
        if (tab == 1 || tab == 2) {
            for (Session other : sessions) {
                send(other, new Wire.Out(24).str((tab == 1 ? "[Global] " : "[Guild] ") + hero.name).str(text));
            }
            return;
        }
        send(s, new Wire.Out(22).str(text));
        for (Session other : sessions) {
            if (other != s && sees(other, hero.x, hero.y, hero.z)) {
                send(other, new Wire.Out(24).str(hero.name).str(text));
            }
        }
    }

    private synchronized void leave(Session s) {
        sessions.remove(s);
        for (Session other : sessions) {
            if (sees(other, s.hero.x, s.hero.y, s.hero.z)) {
                send(other, new Wire.Out(69).i32(s.hero.id));
            }
        }
        log(s.hero.name + " left the world");
    }

    /** The position, the whole view, the items on the ground and everyone in it. */
    private void sendView(Session s) {
        Hero hero = s.hero;
        send(s, new Wire.Out(2).i32(hero.x).i32(hero.y).u8(hero.z));
        Wire.Out volume = new Wire.Out(63).i32(hero.x).i32(hero.y).i32(hero.z).u8(s.viewH).u8(s.viewW);
        for (int row = 0; row < s.viewH; row++) {
            for (int col = 0; col < s.viewW; col++) {
                tile(volume, hero.x - s.viewW / 2 + col, hero.y - s.viewH / 2 + row, hero.z);
            }
        }
        send(s, volume);
        sendItems(s);
        for (Creature c : creatures.values()) {
            if (c.health >= 0 && sees(s, c.x, c.y, START_Z)) {
                showCreature(s, c);
            }
        }
        for (Session other : sessions) {
            if (other != s && sees(s, other.hero.x, other.hero.y, other.hero.z)) {
                send(s, addEntity(s, other.hero));
            }
        }
    }

    private void sendItems(Session s) {
        for (Map.Entry<Long, Integer> e : groundItems.entrySet()) {
            long k = e.getKey();
            int x = (int) (k >> 24 & 0xFFFF);
            int y = (int) (k >> 8 & 0xFFFF);
            if (sees(s, x, y, (int) (k & 0xFF))) {
                send(s, new Wire.Out(51).i32(index(s, x, y)).i32(e.getValue()));
            }
        }
    }

    /** Health, mana, lives, level (op 23), the experience bar within the level (op 34) and the gold (op 33). */
    private void sendStats(Session s) {
        Hero hero = s.hero;
        send(s, new Wire.Out(23).i32(hero.health).i32(100).i32(50).i32(50).i32(3).i64(0).i64(0).i64(0).i32(0).i32(level(hero)));
        send(s, new Wire.Out(34).i64(hero.experience % 100).i64(100));
        send(s, new Wire.Out(33).i32(hero.gold));
    }

    /** The backpack's item ids (op 40, the quick-slot icons) and each slot's count (op 43). */
    private void sendBackpack(Session s) {
        Wire.Out out = new Wire.Out(40).u8(SLOTS);
        for (int item : s.hero.backpack) {
            out.i32(item);
        }
        send(s, out);
        for (int i = 0; i < SLOTS; i++) {
            send(s, new Wire.Out(43).i32(i + 1).i32(s.hero.backpack[i] == 0 ? 0 : 1));
        }
    }

    private static String itemName(int item) {
        return item == POTION ? "potion" : "small pouch";
    }

    /** Op 53: the player's own look; its order matches the shop's (type, hair, head, body, extras, colours). */
    private Wire.Out playerData(Hero hero) {
        Wire.Out out = new Wire.Out(53).i32(0).i32(0);
        appearance(out, hero);
        return out;
    }

    private Wire.Out addEntity(Session viewer, Hero hero) {
        Wire.Out out = new Wire.Out(68).i32(hero.id).i32(index(viewer, hero.x, hero.y)).i32(hero.facing).str(hero.name).i32(1).i32(0).i32(0);
        appearance(out, hero);
        return out.i32(0).i32(MOVE_MS);
    }

    /** The creature and, for the one that fights, its health bar (op 26). */
    private void showCreature(Session s, Creature c) {
        send(s, addEntity(s, c));
        if (c.type == 4) {
            send(s, new Wire.Out(26).i32(c.id).i32(c.health));
        }
    }

    /** An NPC wears the outfit; a creature is drawn from its own look. */
    private Wire.Out addEntity(Session viewer, Creature c) {
        Wire.Out out = new Wire.Out(68).i32(c.id).i32(index(viewer, c.x, c.y)).i32(2).str(c.name).i32(c.type).i32(c.look).i32(0);
        int body = c.look == 0 ? OUTFIT : 0;
        out.i32(0).i32(0).i32(body).i32(0);
        for (int i = 0; i < 5; i++) {
            out.i32(rgb(PALETTE[2 * i + 1]));
        }
        return out.i32(0).i32(MOVE_MS);
    }

    private void appearance(Wire.Out out, Hero hero) {
        for (int i = 0; i < 4; i++) {
            out.i32(style(i, hero.outfit[i]));
        }
        for (int i = 0; i < 5; i++) {
            out.i32(rgb(colour(hero.outfit[4 + i])));
        }
    }

    /** One tile of the map as the client reads it: u8 n, n x u16 sprite; none outside the map. */
    private void tile(Wire.Out out, int x, int y, int z) {
        short[] stack = tiles.get(key(x, y, z));
        out.u8(stack == null ? 0 : stack.length);
        for (short id : stack == null ? new short[0] : stack) {
            out.u16(id);
        }
    }

    /** The style id behind a shop list id, or -1 when the list does not hold it. */
    private static int style(int slot, int id) {
        int[] list = STYLES[slot];
        for (int i = 0; i + 2 < list.length; i += 3) {
            if (list[i] == id) {
                return list[i + 2];
            }
        }
        return -1;
    }

    private static int colour(int id) {
        for (int i = 0; i + 1 < PALETTE.length; i += 2) {
            if (PALETTE[i] == id) {
                return PALETTE[i + 1];
            }
        }
        return -1;
    }

    /** A shop colour as the client turns it into 0xRRGGBB. */
    private static int rgb(int colour) {
        return colour > 0 ? colour : 0xFFFFFF;
    }

    private static int level(Hero hero) {
        return 1 + (int) (hero.experience / 100);
    }

    private Creature creatureAt(int x, int y, int z) {
        for (Creature c : creatures.values()) {
            if (c.health >= 0 && c.x == x && c.y == y && z == START_Z) {
                return c;
            }
        }
        return null;
    }

    private Session online(Hero hero) {
        for (Session s : sessions) {
            if (s.hero == hero) {
                return s;
            }
        }
        return null;
    }

    private static boolean sees(Session s, int x, int y, int z) {
        return z == s.hero.z && inView(s, s.hero.x, s.hero.y, x, y);
    }

    private static boolean inView(Session s, int fromX, int fromY, int x, int y) {
        int col = x - (fromX - s.viewW / 2);
        int row = y - (fromY - s.viewH / 2);
        return col >= 0 && col < s.viewW && row >= 0 && row < s.viewH;
    }

    /** Row-major index of a tile in the viewer's view, which is centred on the viewer. */
    private static int index(Session s, int x, int y) {
        return (y - (s.hero.y - s.viewH / 2)) * s.viewW + x - (s.hero.x - s.viewW / 2);
    }

    private static long key(int x, int y, int z) {
        return (long) x << 24 | (long) y << 8 | z;
    }

    private void message(Session s, String text) {
        send(s, new Wire.Out(3).str(text));
    }

    /** A write that fails ends nothing here: the reader thread of that connection sees the close. */
    private static void send(Session s, Wire.Out packet) {
        try {
            Wire.writeFrame(s.out, packet);
        } catch (IOException e) {
            log("write to " + s.hero.name + " failed: " + e.getMessage());
        }
    }

    private static void log(String s) {
        System.out.println("[game] " + s);
    }

    /** A character, kept for the process lifetime. outfit: shop list ids for hair, head, body, extras, five colours. */
    private static final class Hero {
        final int id;
        final String name;
        final String password;
        final int gender;
        int x = START_X;
        int y = START_Y;
        int z = START_Z;
        int facing = 2;
        final int[] outfit = {1, 1, 1, 1, 1, 1, 1, 1, 1};
        final int[] backpack = new int[SLOTS];
        long experience;
        int kills;
        int health = 100;
        int gold = 25;

        Hero(int id, String name, String password, int gender) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.gender = gender;
        }
    }

    /** The NPC (type 3) and the creature (type 4, hostile); health -1 once dead. */
    private static final class Creature {
        final int id;
        final String name;
        final int type;
        final int look;
        final int x;
        final int y;
        int health;

        Creature(int id, String name, int type, int look, int x, int y, int health) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.look = look;
            this.x = x;
            this.y = y;
            this.health = health;
        }
    }

    private static final class Session {
        final Hero hero;
        final Socket socket;
        final OutputStream out;
        final int viewW;
        final int viewH;
        Creature talkingTo;
        boolean buying;
        boolean inShop;
        final Map<Integer, Long> cooldowns = new HashMap<>();

        Session(Hero hero, Socket socket, int viewW, int viewH) throws IOException {
            this.hero = hero;
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.viewW = viewW;
            this.viewH = viewH;
        }
    }
}
