package hud;

import com.badlogic.gdx.utils.LongMap;

import app.assets.TileMovementRules;

import app.listener.ActionEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A* pathfinder over the four cardinal directions.
 *
 * <p>Nodes come from a pre-allocated pool, the best known g-cost is kept per
 * packed coordinate, and a search stops after {@code MAX_ITERATIONS} pops.
 * If the goal was not reached by then, the path leads to the node that came
 * closest to the goal.</p>
 */
public class PathFinder {

    /** Hard cap on iterations. Beyond this we fall back to the best partial path. */
    private static final int MAX_ITERATIONS = 5000;

    /** Open list — ordered by f = g + h. */
    private final PriorityQueue<Node> openQueue =
            new PriorityQueue<>(256);

    /** Best known g-cost per packed coordinate key. */
    private final LongMap<Integer> costByTile =
            new LongMap<>(512);

    /** Pre-allocated node wrappers — handed out in order, reset on use. */
    private final Node[] nodePool = new Node[5512];

    /** Number of pooled nodes handed out in the current search. Reset per call. */
    private int nodeCount;

    /** Direction buffer reused across calls. */
    private final ArrayDeque<Byte> pathBuffer = new ArrayDeque<>(64);

    /** Tile of the node being expanded, used by the step checks in {@code relax}. */
    private final ActionEvent currentTile = new ActionEvent(0, 0, 0);

    /** Neighbour tile being checked in {@code relax}. */
    private final ActionEvent neighbourTile = new ActionEvent(0, 0, 0);

    private final GameScreen map;
    private final TileMovementRules rules;

    public PathFinder(GameScreen map, TileMovementRules rules) {
        this.map = map;
        this.rules = rules;
        // Fill the node pool up front.
        for (int i = 0; i < nodePool.length; i++) {
            nodePool[i] = new Node();
        }
    }

    /**
     * Mutable, sortable open-list entry. Comparison is by {@code f = g + h}
     * to match the textbook A* invariant.
     */
    private static final class Node implements Comparable<Node> {
        int x, y, z;
        Node parent;
        byte direction;
        int cost;        // g
        int heuristic;   // h
        int priority;    // f = g + h

        @Override
        public int compareTo(Node other) {
            // Equal f-costs are broken in favour of the node nearer the goal.
            int delta = Integer.compare(this.priority, other.priority);
            if (delta != 0) return delta;
            // Tie-break: prefer lower heuristic (closer to goal).
            return Integer.compare(this.heuristic, other.heuristic);
        }

        void init(int x, int y, int z, Node parent, byte direction, int cost, int heuristic) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.parent = parent;
            this.direction = direction;
            this.cost = cost;
            this.heuristic = heuristic;
            this.priority = cost + heuristic;
        }
    }

    /** Returns the next pooled {@link Node}, initialised with the given values. */
    private Node newNode(int x, int y, int z, Node parent, byte direction,
                         int cost, int heuristic) {
        Node node;
        // Pooled nodes are overwritten on the next search, so no Node may outlive a call. The path
        // is copied into a list before returning.
        if (nodeCount < nodePool.length) {
            node = nodePool[nodeCount++];
        } else {
            // Pool exhausted — allocate a fresh node.
            node = new Node();
        }
        node.init(x, y, z, parent, direction, cost, heuristic);
        return node;
    }

    /** Packs (x, y, z) into a single long, 16 bits per axis. */
    private static long packKey(int x, int y, int z) {
        // Each axis keeps only its low 16 bits, so coordinates that differ by a multiple of 65536
        // share a key. Negative values are masked too. Example: (1, 2, 3) packs to
        // 0x0000_0001_0002_0003.
        return (((long) x & 0xFFFFL) << 32)
                | (((long) y & 0xFFFFL) << 16)
                | ((long) z & 0xFFFFL);
    }

    /**
     * Try to step from {@code parent} to {@code (x, y, z)} via {@code dir}.
     * The tile must exist and the rules must allow the step; the three flags
     * enable further map checks. The tile is queued when this route is
     * cheaper than any known one.
     */
    private void relax(Node parent, byte dir, int x, int y, int z,
                       int targetX, int targetY, int targetZ,
                       boolean checkTile,
                       boolean checkTileOccupancy,
                       boolean checkDirectionalOccupancy) {
        if (map.findTile(x, y, z) == null) return;
        // canStep reads currentTile, so the caller must set it to the parent tile before calling
        // relax.
        if (!rules.canStep(currentTile, dir)) return;
        neighbourTile.set(x, y, z);
        boolean isGoal = (x == targetX && y == targetY && z == targetZ);
        // The goal tile is exempt, so a path may end on an owned tile but never pass through one.
        if (checkTile && !isGoal && map.isOwnedAt(neighbourTile)) return;
        if (checkTileOccupancy && map.isOccupied(neighbourTile)) return;
        // The goal is exempt here as well; tile occupancy above applies even to the goal.
        if (checkDirectionalOccupancy && !isGoal && map.canMove(currentTile, dir)) return;
        // The start node has no parent, so the first step never pays the turn penalty. After that
        // a straight step costs 10 and a turning step costs 12.
        int turnPenalty = (parent.parent != null && parent.direction != dir) ? 2 : 0;
        int g = parent.cost + 10 + turnPenalty;

        long key = packKey(x, y, z);
        Integer existing = costByTile.get(key);
        // A cheaper route queues a second node for the same tile. The older, dearer node stays in
        // the queue.
        if (existing == null || g < existing) {
            costByTile.put(key, g);
            // The heuristic uses the same scale as a step cost of 10 and ignores z.
            openQueue.add(newNode(x, y, z, parent, dir, g,
                    manhattan(x, y, targetX, targetY) * 10));
        }
    }

    private static int manhattan(int ax, int ay, int bx, int by) {
        return Math.abs(ax - bx) + Math.abs(ay - by);
    }

    public List<Byte> findPath(ActionEvent start, ActionEvent end, boolean isMoving) {
        return findPathFull(start, end, isMoving, true, true, true);
    }

    public List<Byte> findPath(ActionEvent start, ActionEvent end,
                               boolean isMoving, boolean avoidTileOccupancy) {
        return findPathFull(start, end, isMoving, avoidTileOccupancy, true, true);
    }

    public List<Byte> findPath(ActionEvent start, ActionEvent end,
                               boolean isMoving, boolean avoidTileOccupancy,
                               boolean avoidDirectionalOccupancy) {
        return findPathFull(start, end, isMoving, avoidTileOccupancy,
                avoidDirectionalOccupancy, true);
    }

    public List<Byte> findPathFull(ActionEvent start, ActionEvent end,
                                   boolean isMoving,
                                   boolean avoidTileOccupancy,
                                   boolean avoidDirectionalOccupancy,
                                   boolean requireExactGoal) {
        // Returns null when either end is null or both ends are the same tile.
        if (start == null || end == null || start.equals(end)) return null;

        int sx = start.getX();
        int sy = start.getY();
        int sz = start.getZ();
        int ex = end.getX();
        int ey = end.getY();
        int ez = end.getZ();

        // Reset state for this call.
        openQueue.clear();
        costByTile.clear();
        // Pool nodes from the previous call are reused from index 0.
        nodeCount = 0;

        Node startNode = newNode(sx, sy, sz, null, (byte) 0, 0,
                manhattan(sx, sy, ex, ey) * 10);
        openQueue.add(startNode);
        costByTile.put(packKey(sx, sy, sz), 0);

        Node best = startNode;
        int bestH = startNode.heuristic;
        int iterations = 0;

        // Each poll counts as one iteration. After 5000 polls the best partial path is used.
        while (!openQueue.isEmpty() && ++iterations <= MAX_ITERATIONS) {
            Node current = openQueue.poll();
            int cx = current.x, cy = current.y, cz = current.z;

            // Goal reached — reconstruct immediately and exit.
            if (cx == ex && cy == ey && cz == ez) {
                best = current;
                break;
            }

            // Track best partial — closest node to goal seen so far.
            if (current.heuristic < bestH) {
                bestH = current.heuristic;
                best = current;
            }

            // Current tile, used by the step checks in `relax`.
            currentTile.set(cx, cy, cz);

            // Four cardinal neighbours only. canStep inside `relax` filters
            // any direction the rules say is invalid against `currentTile`.
            relax(current, (byte) 100, cx, cy - 1, cz, ex, ey, ez, isMoving, avoidTileOccupancy, avoidDirectionalOccupancy);
            relax(current, (byte) 101, cx + 1, cy, cz, ex, ey, ez, isMoving, avoidTileOccupancy, avoidDirectionalOccupancy);
            relax(current, (byte) 102, cx, cy + 1, cz, ex, ey, ez, isMoving, avoidTileOccupancy, avoidDirectionalOccupancy);
            relax(current, (byte) 103, cx - 1, cy, cz, ex, ey, ez, isMoving, avoidTileOccupancy, avoidDirectionalOccupancy);
        }

        // Reconstruct: prefer exact goal, fall back to best partial path.
        if (best == startNode) return null;
        if (!requireExactGoal) {
            int dx = Math.abs(best.x - ex);
            int dy = Math.abs(best.y - ey);
            // A partial result is accepted only on the goal's z and within one tile in x and y,
            // diagonals included. Otherwise the result is null.
            if (Math.abs(best.z - ez) != 0 || dx > 1 || dy > 1) return null;
        }

        pathBuffer.clear();
        // Walks back to the start, so the list holds the directions from the first step to best,
        // with the start excluded.
        for (Node cursor = best; cursor.parent != null; cursor = cursor.parent) {
            pathBuffer.addFirst(cursor.direction);
        }
        return new ArrayList<>(pathBuffer);
    }

    /**
     * Manhattan distance in x and y only, ignoring z. A null argument gives Integer.MAX_VALUE.
     */
    public int distance(ActionEvent a, ActionEvent b) {
        if (a == null || b == null) return Integer.MAX_VALUE;
        return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY());
    }
}
