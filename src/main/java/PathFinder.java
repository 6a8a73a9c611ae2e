/**
 * Finds a shortest route on a tile grid with A*, over the whole map or over a rectangular window
 * of it. init stores the map and allocates per-node arrays sized by Settings.pathNodeCapacity, so
 * it must run before any search. searchPath resets those arrays and expands nodes from an open
 * list, which is a doubly linked list kept sorted by g+h. When it takes the goal off that list, it
 * walks the parent links back into pathResult. Nodes are numbered y*width+x inside the window,
 * while tiles and the stored path use whole-map indices.
 */
final class PathFinder {
    /**
     * Offset pairs (dx, dy) for directions 0 to 7: (0,-1), (0,1), (-1,0), (1,0), then the
     * diagonals (-1,-1), (1,-1), (-1,1), (1,1). Direction d reads entries 2d and 2d+1.
     */
    private static int[] neighborOffsets = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Index of the node each node was reached from; it is -1 for the start and for unreached
     * nodes, and the path walk stops there.
     */
    private short[] parentArr;
    /**
     * openPrev and openNext are both -1 for a node outside the open list, but also for the head of
     * a one-node list.
     */
    private short[] openPrev;
    private short[] openNext;
    /**
     * Cost so far per node, where -1 marks a closed node; the costs are stored as short.
     */
    private short[] gCost;
    private short[] hCost;
    private int straightCost;
    private int diagCost;
    private int turnCost;
    private int neighborCount;
    private int mapWidth;
    private int mapHeight;
    private byte[] tiles;
    private int blockMask;
    private short[] pathResult;
    private int pathLen;
    private int openListHead;
    private boolean initialized = false;

    public PathFinder() {
    }

    public final void init(int mapWidth, int mapHeight, byte[] tiles, int startX, int startY, int goalX, int goalY, int blockMask) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tiles = tiles;
        this.blockMask = blockMask;
        // Straight and diagonal steps both cost 10 and turning costs nothing, so with eight
        // neighbours the heuristic works out to 10 times the larger of the x and y distances.
        this.straightCost = 10;
        this.diagCost = 10;
        this.turnCost = 0;
        this.neighborCount = 8;
        this.parentArr = new short[Settings.pathNodeCapacity];
        this.openPrev = new short[Settings.pathNodeCapacity];
        this.openNext = new short[Settings.pathNodeCapacity];
        this.gCost = new short[Settings.pathNodeCapacity];
        this.hCost = new short[Settings.pathNodeCapacity];
        this.openListHead = -1;
        this.pathResult = new short[Settings.pathNodeCapacity];
        this.pathLen = -1;
        this.initialized = true;
    }

    /**
     * Searches the whole map with no offset; keyState is the starting direction that the turn cost
     * compares each step against.
     */
    public final void findPath(int startX, int startY, int keyState, int destX, int destY) {
        searchPath(startX, startY, keyState, destX, destY, 0, 0, this.mapWidth, this.mapHeight);
    }

    /**
     * offX and offY give the window's top-left map tile and width and height give its size;
     * width*height must fit within the node capacity.
     */
    public final void searchPath(int startX, int startY, int keyState, int destX, int destY, int offX, int offY, int width, int height) {
        int dirCode = keyState;
        for (int i = 0; i < Settings.pathNodeCapacity; i++) {
            this.parentArr[i] = -1;
            this.openPrev[i] = -1;
            this.openNext[i] = -1;
            this.gCost[i] = 0;
            this.hCost[i] = 0;
            this.pathResult[i] = 0;
        }

        this.openListHead = -1;
        // The start is converted to window coordinates, e.g. start (12,7) with offset (10,5) and
        // width 20 gives (7-5)*20+(12-10)=42.
        int startIndex = (startY - offY) * width + (startX - offX);
        int localDestX = destX - offX;
        int localDestY = destY - offY;
        int current = startIndex;

        while (current != -1) {
            // The start node is never linked, so on the first pass this unlinks nothing; later
            // passes pop the head of the open list.
            removeFromOpenList(current);

            short gVal = this.gCost[current];
            // a cost of -1 marks the node as closed
            this.gCost[current] = -1;
            this.hCost[current] = -1;

            int curX = current % width;
            int curY = current / width;
            // The goal test runs when a node is popped, not when it is first seen as a neighbour,
            // so a cheaper route found in between can still replace the goal's parent.
            if (curX == localDestX && curY == localDestY) {
                break;
            }

            int dir;
            for (dir = 0; dir < this.neighborCount; dir++) {
                int neighborX = curX + neighborOffsets[dir << 1];
                int neighborY = curY + neighborOffsets[(dir << 1) + 1];
                if (neighborX >= 0 && neighborX < width && neighborY >= 0 && neighborY < height) {
                    int neighborIndex = neighborY * width + neighborX;
                    // Closed nodes, the start among them, are skipped; this keeps the start's
                    // parent at -1, which ends the path walk.
                    if (this.gCost[neighborIndex] != -1) {
                        int moveCost = this.straightCost;
                        if (dir >= 4) {
                            moveCost = this.diagCost;
                            int black_x = current % width;
                            int black_y = current / width;
                            // diagonal moves may not cut a blocked corner
                            if (dir == 4) {
                                // Direction 4 needs both the tile to its left and the tile above
                                // free of blockMask bits; directions 5, 6 and 7 test their own two
                                // side tiles the same way.
                                if ((this.tiles[(black_y + offY) * this.mapWidth + (black_x - 1 + offX)] & this.blockMask) != 0
                                        || (this.tiles[(black_y - 1 + offY) * this.mapWidth + (black_x + offX)] & this.blockMask) != 0) {
                                    continue;
                                }
                            } else if (dir == 5) {
                                if ((this.tiles[(black_y + offY) * this.mapWidth + (black_x + 1 + offX)] & this.blockMask) != 0
                                        || (this.tiles[(black_y - 1 + offY) * this.mapWidth + (black_x + offX)] & this.blockMask) != 0) {
                                    continue;
                                }
                            } else if (dir == 6) {
                                if ((this.tiles[(black_y + offY) * this.mapWidth + (black_x - 1 + offX)] & this.blockMask) != 0
                                        || (this.tiles[(black_y + 1 + offY) * this.mapWidth + (black_x + offX)] & this.blockMask) != 0) {
                                    continue;
                                }
                            } else if (dir == 7) {
                                if ((this.tiles[(black_y + offY) * this.mapWidth + (black_x + 1 + offX)] & this.blockMask) != 0
                                        || (this.tiles[(black_y + 1 + offY) * this.mapWidth + (black_x + offX)] & this.blockMask) != 0) {
                                    continue;
                                }
                            }
                        }

                        // Tiles are read at map coordinates, window position plus offset, with the
                        // row scaled by mapWidth rather than the window width.
                        int tileVal = this.tiles[(neighborY + offY) * this.mapWidth + (neighborX + offX)];
                        if ((tileVal & this.blockMask) == 0) {
                            // The turn cost is added when this step's direction differs from
                            // dirCode, the direction of the step into the current node.
                            int actualMoveCost = gVal + moveCost + (dirCode == dir ? 0 : this.turnCost);
                            int absX = Math.abs(neighborX - localDestX);
                            int absY = Math.abs(neighborY - localDestY);
                            int heuristic;
                            // With four neighbours this is Manhattan distance; otherwise diagonal
                            // steps cover the shorter axis and straight steps the rest, e.g.
                            // absX=5, absY=2 gives 10*2+10*3=50.
                            if (this.neighborCount == 4) {
                                heuristic = this.straightCost * (absX + absY);
                            } else if (absX > absY) {
                                heuristic = this.diagCost * absY + this.straightCost * (absX - absY);
                            } else {
                                heuristic = this.diagCost * absX + this.straightCost * (absY - absX);
                            }

                            // A node counts as open if it has a link or is the head. The head
                            // check covers a one-node list whose links are both -1. A node failing
                            // all three tests is new and gets its parent, costs and sorted place.
                            if (this.openPrev[neighborIndex] == -1 && this.openNext[neighborIndex] == -1 && this.openListHead != neighborIndex) {
                                this.parentArr[neighborIndex] = (short)current;
                                this.gCost[neighborIndex] = (short)actualMoveCost;
                                this.hCost[neighborIndex] = (short)heuristic;
                                insertionSort(neighborIndex);
                            } else if (this.gCost[neighborIndex] > actualMoveCost) {
                                this.parentArr[neighborIndex] = (short)current;
                                this.gCost[neighborIndex] = (short)actualMoveCost;
                                removeFromOpenList(neighborIndex);
                                insertionSort(neighborIndex);
                            }
                        }
                    }
                }
            }

            // The next node is the one with the lowest f; -1 means the list is empty, which ends
            // the loop with no path.
            current = this.openListHead;
            if (current != -1) {
                // dirCode is set from the step into the new node: any x change gives 3 if
                // rightward or 2 if leftward, a y-only change gives 1, and no change gives 0.
                int xDiff = current % width - this.parentArr[current] % width;
                int yDiff = current / width - this.parentArr[current] / width;
                if (xDiff != 0) {
                    if (xDiff > 0) {
                        dirCode = 3;
                    } else {
                        dirCode = 2;
                    }
                } else if (yDiff != 0) {
                    dirCode = 1;
                } else {
                    dirCode = 0;
                }
            }
        }

        // current is -1 only when the open list ran out before the goal was popped.
        if (current == -1) {
            this.pathLen = -1;
        } else {
            this.pathLen = 0;
            // The walk runs from the goal through the parents to the start and stores map-wide
            // indices, so pathResult holds the goal first and the start last.
            while (current != -1) {
                int finalX = current % width + offX;
                int finalY = current / width + offY;
                this.pathResult[this.pathLen++] = (short)(finalY * this.mapWidth + finalX);
                current = this.parentArr[current];
            }

            // pathLen ends one below the stored count, e.g. goal, middle, start gives 2;
            // getPathLength adds one back, and a failed search's -1 reads as 0.
            this.pathLen--;
        }
    }

    public final int getPathLength() {
        return this.pathLen + 1;
    }

    /**
     * Returns the internal array itself, which the next search overwrites; only the first
     * getPathLength entries belong to the route.
     */
    public final short[] getPathNodes() {
        return this.pathResult;
    }

    /**
     * The node is placed before the first entry with strictly greater f, so equal values stay in
     * arrival order: into f values 30,40,40,50 a new 40 goes between the second 40 and 50. An
     * empty list simply makes it the head. The node must be unlinked on entry.
     */
    private void insertionSort(int node) {
        if (this.openListHead == -1) {
            this.openListHead = node;
        } else {
            int fValue = this.gCost[node] + this.hCost[node];

            for (int i = this.openListHead; i != -1; i = this.openNext[i]) {
                if (fValue < this.gCost[i] + this.hCost[i]) {
                    if (this.openPrev[i] == -1) {
                        this.openListHead = node;
                    } else {
                        this.openNext[this.openPrev[i]] = (short)node;
                    }

                    this.openPrev[node] = this.openPrev[i];
                    this.openNext[node] = (short)i;
                    this.openPrev[i] = (short)node;
                    return;
                }

                if (this.openNext[i] == -1) {
                    this.openNext[i] = (short)node;
                    this.openPrev[node] = (short)i;
                    return;
                }
            }
        }
    }

    /**
     * Joins the node's neighbours and clears its links; on a node outside the list it only clears
     * links that are already -1.
     */
    private void removeFromOpenList(int node) {
        if (this.openNext[node] != -1) {
            this.openPrev[this.openNext[node]] = this.openPrev[node];
        }

        // If the node is the head, the head moves to its successor; otherwise its predecessor's
        // next link skips over it.
        if (this.openListHead == node) {
            this.openListHead = this.openNext[node];
        } else if (this.openPrev[node] != -1) {
            this.openNext[this.openPrev[node]] = this.openNext[node];
        }

        this.openPrev[node] = -1;
        this.openNext[node] = -1;
    }
}
