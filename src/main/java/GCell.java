/*
 * Holds the board state. GCells stores each cell's land type, or the owner code once the cell is
 * captured, and GCellflag marks owned cells and each side's frontier. init must run before
 * shuffle, which deals the land types and gives each side two starting cells. UseGCell captures a
 * side's frontier cells of one type through HitGCell, which flags the neighbours through
 * touchGCell and adds to the weights that GAI evaluates.
 */
import java.util.Random;

/**
 * Board of 10 columns by 9 rows, indexed col + row * 10. In every method here, bHuman true selects
 * the iman side and false selects icpu.
 */
public class GCell {

    public static final int MAX_LANDTYPE = 7;
    public static final int MAX_ROW = 9;
    public static final int MAX_COL = 10;
    public static final int MAX_GCellDECK = MAX_COL * MAX_ROW;
    public static final byte jsa = 0;
    public static final byte man = 1;
    public static final byte cpu = 2;
    public static final byte iman = 16;
    public static final byte icpu = 32;
    public static final byte noGCell = 64;
    public byte[] GCells = new byte[MAX_GCellDECK];
    /**
     * A flag is noGCell before shuffle and 0 for an unclaimed cell, man or cpu for an owned cell,
     * and carries the iman and/or icpu bit on unowned cells next to that side's territory.
     */
    public byte[] GCellflag = new byte[MAX_GCellDECK];
    public int nWeightHuman;
    public int nWeightCPU;
    /**
     * These are column and row scores that peak mid-board; getWeight takes the smaller of the two,
     * and getWeightCount takes their sum.
     */
    static final int[] xPoint = {10, 11, 13, 14, 15, 15, 14, 13, 11, 10};
    static final int[] yPoint = {10, 11, 13, 14, 15, 14, 13, 11, 10};
    boolean bShuffled;

    public void init() {
        int i;

        bShuffled = false;
        for (i = 0; i < MAX_GCellDECK; i++) {
            GCells[i] = (byte) i;
            GCellflag[i] = noGCell;
        }
        nWeightHuman = 0;
        nWeightCPU = 0;
    }

    public void copyDecks(GCell destGCell) {
        System.arraycopy(GCells, 0, destGCell.GCells, 0, GCell.MAX_GCellDECK);
        System.arraycopy(GCellflag, 0, destGCell.GCellflag, 0, GCell.MAX_GCellDECK);
        destGCell.nWeightCPU = nWeightCPU;
        destGCell.nWeightHuman = nWeightHuman;
    }

    public void shuffle() {
        Random rand = new Random();
        int i;
        int ii = 0;
        int idx = 0;
        int jj;
        boolean bFlag = true;

        // Builds a random permutation of 0..89: each pass picks a random rank ii among the cells
        // whose flag is still nonzero, numbers that cell i and clears its flag, so the scan needs
        // init's nonzero flags.
        for (i = 0; i < MAX_GCellDECK; i++) {
            ii = Math.abs(rand.nextInt()) % (MAX_GCellDECK - i);
            idx = -1;
            jj = 0;
            bFlag = true;
            // find the ii-th cell that has not been assigned yet
            do {
                idx += 1;
                if (GCellflag[idx] == 0) {
                } else {
                    if (ii == jj) {
                        bFlag = false;
                    }
                    jj++;
                }
            } while (bFlag == true);
            GCellflag[idx] = 0;
            GCells[idx] = (byte) i;
        }

        // Because 90 = 7 * 12 + 6, land types 0 to 5 occur 13 times each and type 6 occurs 12
        // times.
        for (i = 0; i < MAX_GCellDECK; i++) {
            GCells[i] %= MAX_LANDTYPE;
        }
        bShuffled = true;
        // The human starts at column 0 and 1 of the bottom row, and the CPU at columns 8 and 9 of
        // the top row.
        GCellflag[80] = iman;
        GCellflag[81] = iman;
        GCellflag[8] = icpu;
        GCellflag[9] = icpu;

        HitGCell(80, iman);
        HitGCell(81, iman);
        HitGCell(8, icpu);
        HitGCell(9, icpu);

    }

    /**
     * When bHuman is true, every cell not equal to icpu becomes iman. When false, the roles swap.
     */
    public void finalize(boolean bHuman) {
        // This method takes a parameter, so it overloads Object.finalize and runs only when called
        // explicitly.
        byte btTaker;
        byte btOther;

        if (bHuman == true) {
            btTaker = iman;
            btOther = icpu;
        } else {
            btTaker = icpu;
            btOther = iman;
        }
        for (int i = 0; i < MAX_GCellDECK; i++) {
            if (GCells[i] != btOther) {
                GCells[i] = btTaker;
            }
        }
    }

    public int getCount(boolean bHuman)
    {
        byte bColor = man;
        int tot = 0;

        if (bHuman == true) {
            bColor = iman;
        } else {
            bColor = icpu;
        }
        for (int i = 0; i < MAX_GCellDECK; i++) {
            if (GCells[i] == bColor) {
                tot++;
            }
        }
        return tot;
    }

    public int getWeightCount(boolean bHuman)
    {
        byte bColor = man;
        int tot = 0;

        if (bHuman == true) {
            bColor = iman;
        } else {
            bColor = icpu;
        }
        for (int i = 0; i < MAX_COL; i++) {
            for (int j = 0; j < MAX_ROW; j++) {
                if (GCells[i + j * MAX_COL] == bColor) {
                    // Cell (4, 4) adds 15 + 15 = 30.
                    tot += xPoint[i] + yPoint[j];
                }
            }
        }
        return tot;
    }

    public int getGCell(int col, int row)
    {
        return GCells[col + row * MAX_COL];
    }

    public int getChoice(boolean bHuman) {
        int tot = 0;
        byte bColor = man;

        if (bHuman == true) {
            bColor = iman;
        } else {
            bColor = icpu;
        }
        for (int i = 0; i < MAX_GCellDECK; i++) {
            if ((GCellflag[i] & bColor) == bColor) {
                tot++;
            }
        }
        return tot;
    }

    /**
     * Returns true exactly when UseGCell with this type would capture at least one cell for the
     * side.
     */
    public boolean isThisColorAvail(boolean bHuman, byte landType)
    {
        byte bColor = man;

        if (bHuman == true) {
            bColor = iman;
        } else {
            bColor = icpu;
        }
        for (int i = 0; i < MAX_GCellDECK; i++) {
            if ((GCellflag[i] & bColor) == bColor) {
                if (GCells[i] == landType) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean UseGCell(int landType, boolean bHuman) {
        // Scan 
        byte[] GCellTmp = new byte[MAX_GCellDECK];
        byte[] GCellFlagTmp = new byte[MAX_GCellDECK];

        // The tests read snapshots, so cells that HitGCell adds to the frontier during this pass
        // wait for a later move instead of being taken in a chain.
        System.arraycopy(GCells, 0, GCellTmp, 0, MAX_GCellDECK);
        System.arraycopy(GCellflag, 0, GCellFlagTmp, 0, MAX_GCellDECK);

        byte bPlayer = man;
        if (bHuman == true)
        {
            bPlayer = iman;
        } else {
            bPlayer = icpu;
        }
        for (int i = 0; i < MAX_GCellDECK; i++)
        {
            if ((GCellFlagTmp[i] & bPlayer) == bPlayer) {
                if (GCellTmp[i] == landType) {
                    HitGCell(i, bPlayer);
                }
            }
        }
        return true;
    }

    public void touchGCell(byte bPlayer, int anchor, int x, int y) {
        int nX = anchor % MAX_COL;
        int nY = anchor / MAX_COL;

        nX += x;
        nY += y;
        if ((nX < 0) || (nX >= MAX_COL) || (nY < 0) || (nY >= MAX_ROW)) {
            return;
        }
        int idx = nX + nY * MAX_COL;

        // already owned cells are not touched
        if (GCellflag[idx] == man)
        {
            return;
        }
        if (GCellflag[idx] == cpu)
        {
            return;
        }
        // Sets this side's bit without clearing the other side's bit, and adds the weight on every
        // touch, even when the bit is already set.
        GCellflag[idx] |= bPlayer;
        if (bPlayer == iman) {
            nWeightHuman += getWeight(nX, nY);
        } else {
            nWeightCPU += getWeight(nX, nY);
        }
    }

    public int getWeight(int x, int y) {
        // Returns the smaller score: column 4 (15) and row 0 (10) give 10.
        if (xPoint[x] > yPoint[y])
        {
            return yPoint[y];
        } else {
            return xPoint[x];
        }
    }

    public void HitGCell(int idx, byte player) {
        // A captured cell stores the owner code instead of a land type, so it never matches a
        // landType again.
        GCells[idx] = player;
        if (player == iman)
        {
            GCellflag[idx] = man;
        } else {
            GCellflag[idx] = cpu;
        }
        int nX = idx % MAX_COL;
        touchGCell(player, idx, 1, 0);
        touchGCell(player, idx, -1, 0);
        touchGCell(player, idx, 0, -1);
        touchGCell(player, idx, 0, 1);
        // diagonal neighbours depend on whether the column is even or odd
        int temp = nX / 2;
        temp *= 2;
        // Even columns reach the diagonals one row up, and odd columns one row down; cell 80
        // (column 0, row 8) touches 71, and touchGCell drops the neighbour at column -1.
        if (nX == temp) {
            touchGCell(player, idx, 1, -1);
            touchGCell(player, idx, -1, -1);
        } else {
            touchGCell(player, idx, 1, 1);
            touchGCell(player, idx, -1, 1);
        }
    }
}
