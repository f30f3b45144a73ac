/**
 * Mutable grid position held as two shorts, with helpers for eight direction codes: 0 and 1 change
 * y by +1 and -1, 2 and 3 change x by +1 and -1, and 4 to 7 are the diagonals. directionTo and
 * opposite map between positions and codes. moveBy shifts this position in place by separate x and
 * y step sizes, while neighbor returns a new position one cell away. -1 stands for no direction
 * throughout.
 */
class Coord {

    public short x, y;

    Coord() {
        // Both components start at -1 to mark a position that has not been set yet.
        x = -1;
        y = -1;
    }

    Coord(int x, int y) {
        // The casts keep only the low 16 bits, so 70000 is stored as 4464.
        this.x = (short) x;
        this.y = (short) y;
    }

    Coord(Coord c) {
        x = c.x;
        y = c.y;
    }

    final boolean isSamePosition(Coord other) {
        if (x == other.x && y == other.y) {
            return true;
        } else {
            return false;
        }
    }

    final void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    final void copyFrom(Coord c) {
        x = c.x;
        y = c.y;
    }

    public String toString() {
        return new StringBuffer().append(x).append(",").append(y).toString();
    }

    // direction codes are 0..7, -1 means no direction
    static byte opposite(byte dir) {
        // The pairs are 0/1 and 2/3 on the axes, and 4/7 and 5/6 on the diagonals, so 4 (+x,+y)
        // maps to 7 (-x,-y); any code outside 0..7, including -1, yields -1.
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
            default:
                return -1;
        }
    }

    static byte diagonalFor(byte dir) {
        // Only the axis codes 0..3 have a result (0->5, 1->6, 2->7, 3->4); diagonal codes and -1
        // give -1.
        switch (dir) {
            case 0:
                return 5;
            case 1:
                return 6;
            case 2:
                return 7;
            case 3:
                return 4;
            default:
                return -1;
        }
    }

    final void moveBy(byte dir, short wgrid, short mgrid) {
        // wgrid scales x steps and mgrid scales y steps, so (10,10) moved with dir 5, wgrid 4 and
        // mgrid 3 becomes (14,7); unknown codes leave the position unchanged, and compound
        // assignment narrows back to short silently.
        switch (dir) {
            case 0:
                y += mgrid;
                return;
            case 1:
                y -= mgrid;
                return;
            case 2:
                x += wgrid;
                return;
            case 3:
                x -= wgrid;
                return;
            case 4:
                x += wgrid;
                y += mgrid;
                return;
            case 5:
                x += wgrid;
                y -= mgrid;
                return;
            case 6:
                x -= wgrid;
                y += mgrid;
                return;
            case 7:
                x -= wgrid;
                y -= mgrid;
                return;
        }
    }

    final Coord neighbor(byte dir, short p) {
        // Unlike moveBy, this leaves the current position untouched and always steps a single
        // unit; p is not read, and an unknown code returns an equal copy.
        Coord c = new Coord(x, y);
        switch (dir) {
            case 0:
                c.y++;
                break;
            case 1:
                c.y--;
                break;
            case 2:
                c.x++;
                break;
            case 3:
                c.x--;
                break;
            case 4:
                c.x++;
                c.y++;
                break;
            case 5:
                c.x++;
                c.y--;
                break;
            case 6:
                c.x--;
                c.y++;
                break;
            case 7:
                c.x--;
                c.y--;
                break;
        }
        return c;
    }

    static byte directionTo(Coord src, Coord dst) {
        // Diagonals are tested before axis moves, so a change in both x and y always yields 4..7;
        // src (5,5) and dst (8,2) gives 5, and any two distinct positions match exactly one
        // branch.
        if (dst.isSamePosition(src)) {
            return -1;
        } else if (dst.x < src.x && dst.y < src.y) {
            return 7;
        } else if (dst.x > src.x && dst.y < src.y) {
            return 5;
        } else if (dst.x < src.x && dst.y > src.y) {
            return 6;
        } else if (dst.x > src.x && dst.y > src.y) {
            return 4;
        } else if (dst.x == src.x && dst.y < src.y) {
            return 1;
        } else if (dst.x == src.x && dst.y > src.y) {
            return 0;
        } else if (dst.x > src.x && dst.y == src.y) {
            return 2;
        } else if (dst.x < src.x && dst.y == src.y) {
            return 3;
        } else {
            return -1;
        }
    }
}
