/*
 * Checks Collider with pairs of Bounds boxes, each given a start and an end transform for one
 * step. The calls run in a set order: setTransform on each box, add, findContacts, then
 * hasContacts and findContact to read each box's Contact, and finally resolve. The first test
 * follows one pair from a contact partway through a step to an overlap already present. The second
 * shows that boxes whose axis-aligned extents overlap do not touch when their turned sides are
 * apart.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CollisionTest {
    /**
     * 1.0 in the 20-bit fixed point that Vec3 and the contact fractions use.
     */
    private static final long ONE = 1048576L;

    /**
     * Makes Bounds with the sizes 2, 1 and 4 in fixed point and gives it its first transform, so a
     * later move sets where it ends the step.
     */
    private static Bounds box(double x, double y, long degrees) {
        Bounds b = new Bounds(2 * ONE, ONE, 4 * ONE);
        move(b, x, y, degrees);
        return b;
    }

    /**
     * Positions are truncated to fixed point and degrees are shifted by 20, so 1.556 becomes
     * 1631584 and 45 becomes 45 << 20.
     */
    private static void move(Bounds b, double x, double y, long degrees) {
        b.setTransform(new CameraMath((long) (x * ONE), (long) (y * ONE)), degrees << 20);
    }

    /** Asserts a unit normal pointing along -y (sign -1) or +y (sign 1). */
    private static void assertNormal(Collider.Contact c, int sign) {
        // A tolerance of 64 raw units is about 6e-5, which allows for the rounding of the
        // fixed-point rotation.
        assertEquals(0, c.normal.x, 64);
        assertEquals(sign * ONE, c.normal.y, 64);
    }

    @Test
    public void headOnInOneStepThenOverlappingFromTheStart() {
        Collider col = new Collider();
        Bounds a = box(0, 0, 0);
        Bounds b = box(0, 10, 180);
        move(a, 0, 3, 0);
        move(b, 0, 5, -180);
        col.add(a);
        col.add(b);
        col.findContacts();
        assertTrue(col.hasContacts());
        // They touch at 0.75 of the step (10 - 8t = 4).
        Collider.Contact ca = col.findContact(a);
        Collider.Contact cb = col.findContact(b);
        // The fraction is measured in fixed point, where ONE is the whole step, and it must fall
        // strictly inside the step.
        assertTrue(ca.fraction > 0 && ca.fraction < ONE);
        // ONE / 512 is 2048 raw units, so 0.75 must be matched to within about 0.002.
        assertEquals(ONE * 3 / 4, ca.fraction, ONE / 512);
        assertEquals(ca.fraction, cb.fraction);
        assertNormal(ca, -1);
        assertNormal(cb, 1);

        // resolve drops both the contacts and the added boxes, so findContacts on the empty
        // collider finds nothing.
        col.resolve();
        assertFalse(col.hasContacts());
        assertNull(col.findContact(a));
        col.findContacts();
        assertFalse(col.hasContacts());
        // Added again without being moved, the boxes are 2 apart at y 3 and 5 and already overlap,
        // so the contact is given the whole step as its fraction.
        col.add(a);
        col.add(b);
        col.findContacts();
        ca = col.findContact(a);
        assertEquals(ONE, ca.fraction);
        assertNormal(ca, -1);
        assertNormal(col.findContact(b), 1);
    }

    @Test
    public void boxesApartOnlyAlongTheirOwnAxesDoNotTouch() {
        Collider col = new Collider();
        // Turned 45 degrees, 2.2 apart across their width: the axis-aligned extents overlap.
        Bounds a = box(0, 0, 45);
        // An offset of 1.556 on each axis puts the boxes 1.556 × √2 ≈ 2.2 apart along the
        // diagonal; adding a twice must not make it collide with itself.
        Bounds b = box(1.556, -1.556, 45);
        col.add(a);
        col.add(a);
        col.add(b);
        col.findContacts();
        assertFalse(col.hasContacts());
        assertNull(col.findContact(a));
    }
}
