package app.ui;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * The outfit value the shop edits, the list entries its predicates test, and the release of the
 * preview snapshots.
 */
public final class Outfits {

    // Snapshots released while one shop was open; they are disposed once another shop opens.
    private static final List<Texture> released = new ArrayList<>();
    /**
     * The shop that was current when the list was last cleared. The first release under a
     * different current shop marks a new shop. It starts null.
     */
    private static OutfitShop releasedBy;

    private Outfits() {
    }

    /**
     * A whole look: gender, skin tone, the four part styles and the five colours.
     */
    public static final class Outfit {
        public int gender;
        public int skinTone;
        public int hairStyle;
        public int headStyle;
        public int bodyStyle;
        public int extrasStyle;
        public int hairColor;
        public int headColor;
        public int bodyColor;
        public int extrasColor;
        public int miscColor;

        public Outfit(int gender, int skinTone, int hairStyle, int headStyle, int bodyStyle, int extrasStyle,
                      int hairColor, int headColor, int bodyColor, int extrasColor, int miscColor) {
            this.gender = gender;
            this.skinTone = skinTone;
            this.hairStyle = hairStyle;
            this.headStyle = headStyle;
            this.bodyStyle = bodyStyle;
            this.extrasStyle = extrasStyle;
            this.hairColor = hairColor;
            this.headColor = headColor;
            this.bodyColor = bodyColor;
            this.extrasColor = extrasColor;
            this.miscColor = miscColor;
        }
    }

    /** One outfit part in a shop list; active when it is the part being worn. */
    public static final class Component {
        public boolean active;
    }

    /** One shop list entry; itemId 0 means the entry offers no item. */
    public static final class Entity {
        public int itemId;
    }

    /** The tests behind ActivePredicate and ItemPredicate. */
    public static final class PredicateFactory {
        private PredicateFactory() {
        }

        public static boolean matchesComponent(Component component) {
            // A null component counts as not matching, so callers need no null check.
            return component != null && component.active;
        }

        public static boolean matchesEntity(Entity entity) {
            // Null, or itemId 0, counts as offering no item.
            return entity != null && entity.itemId != 0;
        }
    }

    /**
     * The preview Image built from the snapshot still draws it, so it cannot be disposed here. It
     * is kept until a later shop opens, and disposed then.
     */
    public static void releaseTexture(Texture texture) {
        // A null snapshot is ignored, and it never triggers disposal of the kept ones.
        if (texture == null) return;
        // Compared by identity. When another shop has become current, every texture kept so far is
        // disposed before this one is kept. The texture just released is never disposed in the
        // same call.
        if (releasedBy != OutfitShop.current) {
            for (Texture old : released) {
                old.dispose();
            }
            released.clear();
            releasedBy = OutfitShop.current;
        }
        released.add(texture);
    }
}
