/*
 * Chooses a colour for one side by a depth-limited minimax search over GCell moves, keeping
 * pruning bounds per depth in minCut and maxCut. Thinking tries each colour the side can use.
 * UseAndEvaluateGCell plays that colour on a copied board and recurses for alternating sides until
 * aiLevel plies, and Evaluate scores the board. init must set aiLevel and aiError first, and both
 * bound arrays exist only during a Thinking call.
 */
import java.util.Random;

public class GAI {

    public int WIN = 100;
    public int aiLevel;
    public int aiError;
    public int nDepth;
    private int[] minCut;
    private int[] maxCut;
    public boolean bTimeOut;

    public void init(int level, int err) {
        aiError = err;
        aiLevel = level;
        nDepth = 0;
    }

    public int Evaluate(GCell gCell) {
        long wCPU = gCell.nWeightCPU;
        long wHuman = gCell.nWeightHuman;
        // Gives the CPU's share of the combined weight, scaled to 0..1000; weights of 30 for the
        // CPU and 10 for the human give 750.
        return (int) ((wCPU * 1000) / (wCPU + wHuman));
    }

    public int Thinking(GCell pCell, boolean bHuman) {
        int maxW = -100;
        int bestGCell = 0;
        int nW;

        bTimeOut = false;
        nDepth = 0;
        minCut = new int[20];
        maxCut = new int[20];
        // 1000 and 0 are the ends of Evaluate's range, and minCut[0] stays 1000 as the bound read
        // at depth 1; deeper entries are reset on entry to UseAndEvaluateGCell.
        for (int i = 0; i < 10; i++) {
            minCut[i] = 1000;
            maxCut[i] = 0;
        }
        for (int i = 0; i < GCell.MAX_LANDTYPE; i++) {
            if (pCell.isThisColorAvail(bHuman, (byte) i) == true) {
                nW = UseAndEvaluateGCell(pCell, i, bHuman);
                // The >= lets a later colour win ties, and bestGCell holds index + 1, so 0 means
                // no colour was available.
                if (nW >= maxW) {
                    maxW = nW;
                    bestGCell = i + 1;
                }
            }
        }
        Random rnd = new Random();
        // occasionally pick a random available color instead of the best one
        if (bestGCell != 0 && Math.abs(rnd.nextInt()) % 100 < aiError) {
            do {
                bestGCell = Math.abs(rnd.nextInt()) % GCell.MAX_LANDTYPE;
            } while (pCell.isThisColorAvail(bHuman, (byte) bestGCell) != true);
            bestGCell += 1;
        }
        minCut = null;
        maxCut = null;
        return bestGCell;
    }

    public int UseAndEvaluateGCell(GCell pCell, int cellColor, boolean bHuman) {
        int maxW = 0;
        int nW;
        GCell tmpCell;
        if (bTimeOut == true) {
            nDepth--;
            return (Evaluate(pCell));
        }
        tmpCell = new GCell();
        pCell.copyDecks(tmpCell);
        nDepth++;
        minCut[nDepth] = 1000;
        maxCut[nDepth] = 0;

        tmpCell.UseGCell(cellColor, bHuman);
        if (nDepth >= aiLevel) {
            nDepth--;
            return Evaluate(tmpCell);
        }

        for (int i = 0; i < GCell.MAX_LANDTYPE; i++) {
            if (tmpCell.isThisColorAvail(!bHuman, (byte) i) == true) {
                nW = UseAndEvaluateGCell(tmpCell, i, !bHuman);
                if (bHuman == false) { // the human replies
                    // Keeps the lowest reply score at this depth, and returns at once when a reply
                    // scores below maxCut at the same depth.
                    if (minCut[nDepth] > nW) {
                        minCut[nDepth] = nW;
                    }
                    if (nW < maxCut[nDepth]) {
                        nDepth--;
                        return nW;
                    }
                } else {
                    if (maxCut[nDepth] < nW) {
                        maxCut[nDepth] = nW;
                    }
                    // Checks each reply against the parent depth's lowest score so far; once a
                    // reply is above it, this branch cannot lower the parent's minimum.
                    if (nW > minCut[nDepth - 1]) {
                        nDepth--;
                        return nW;
                    }

                }
            }
        }

        if (bHuman == false) {
            maxW = minCut[nDepth];
        } else {
            maxW = maxCut[nDepth];
        }
        nDepth--;
        return maxW;
    }
}
