/*
 * Tests PathFinder on 5x5 grids, where cell = row * 5 + column and 1 is a wall. Around a wall, the
 * path comes back goal first, moves from neighbour to neighbour and uses open cells only. A goal
 * closed in by walls gives length 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PathFinderTest {
    // 5x5 map; 1 = wall. A wall stands in column 2 from row 0 to row 3.
    private static final byte[] WALL = {
        0, 0, 1, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 1, 0, 0,
        0, 0, 0, 0, 0,
    };

    @Test
    public void findsAPathAroundAWall() {
        PathFinder finder = new PathFinder();
        finder.init(5, 5, WALL, 0, 0, 4, 0, 1);
        finder.findPath(0, 0, 0, 4, 0);
        int length = finder.getPathLength();
        short[] nodes = finder.getPathNodes();
        // From cell 0 to cell 4, the path must go down the left side, under the wall in row 4 and
        // up the right side, so it is longer than five cells.
        assertTrue(length > 5);
        assertEquals(4, nodes[0]); // goal first
        assertEquals(0, nodes[length - 1]); // start last
        for (int i = 0; i < length; i++) {
            assertEquals("node " + nodes[i] + " is a wall", 0, WALL[nodes[i]]);
            if (i > 0) {
                int dx = Math.abs(nodes[i] % 5 - nodes[i - 1] % 5);
                int dy = Math.abs(nodes[i] / 5 - nodes[i - 1] / 5);
                assertTrue("steps are to a neighbour", dx <= 1 && dy <= 1);
            }
        }
        boolean passesBelow = false;
        for (int i = 0; i < length; i++) {
            // Cell 22 is row 4, column 2: the one open cell of column 2.
            passesBelow |= nodes[i] == 4 * 5 + 2;
        }
        assertTrue("the only gap is under the wall", passesBelow);
    }

    @Test
    public void findsNoPathToAWalledInGoal() {
        byte[] map = {
            0, 0, 0, 0, 0,
            0, 0, 1, 1, 1,
            0, 0, 1, 0, 1,
            0, 0, 1, 1, 1,
            0, 0, 0, 0, 0,
        };
        PathFinder finder = new PathFinder();
        finder.init(5, 5, map, 0, 0, 3, 2, 1);
        finder.findPath(0, 0, 0, 3, 2);
        assertEquals(0, finder.getPathLength());
    }
}
