/*
 * Exercises the board class GCell and the CPU player GAI directly, with no emulator. plainBoard
 * gives a uniform board with nothing reachable, on which HitGCell and UseGCell can be traced cell
 * by cell. played and worth form a plain minimax over board copies scored by GAI.Evaluate, and
 * thinkingLooksAheadAsManyMovesAsItsLevel checks that Thinking picks the same colour as it at
 * levels 2 and 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The board's rules and the CPU's choice that the game's jobs rest on. */
public class RulesTest {

    /** A board of one land type, nothing owned and nothing reachable. */
    static GCell plainBoard(int landType) {
        GCell board = new GCell();
        // init first, then every cell and flag is overwritten.
        board.init();
        for (int i = 0; i < GCell.MAX_GCellDECK; i++) {
            board.GCells[i] = (byte) landType;
            board.GCellflag[i] = 0;
        }
        return board;
    }

    @Test
    public void shuffleDealsThirteenOfEachTypeButTwelveOfTheLastAndOwnsTheStartCells() {
        GCell board = new GCell();
        board.init();
        board.shuffle();
        int[] types = new int[GCell.MAX_LANDTYPE];
        int land = 0;
        for (int i = 0; i < GCell.MAX_GCellDECK; i++) {
            int cell = board.GCells[i];
            // Skips the four start cells, so 86 land cells remain out of 90.
            if (i != 8 && i != 9 && i != 80 && i != 81) {
                types[cell]++;
                land++;
            }
        }
        assertEquals(86, land);
        for (int type = 0; type < GCell.MAX_LANDTYPE; type++) {
            assertTrue(types[type] <= (type == 6 ? 12 : 13));
        }
        assertEquals(GCell.iman, board.GCells[80]);
        assertEquals(GCell.iman, board.GCells[81]);
        assertEquals(GCell.icpu, board.GCells[8]);
        assertEquals(GCell.icpu, board.GCells[9]);
        assertEquals(3, board.getChoice(true));
        assertEquals(3, board.getChoice(false));
    }

    @Test
    public void hitTouchesSixNeighboursByColumnParityAndStopsAtTheEdges() {
        GCell board = plainBoard(0);
        // Cell 44 sits in an even column (width 10). It reaches ±1 and ±10 (43, 45, 34, 54) plus
        // the row above at 33 and 35.
        board.HitGCell(44, GCell.iman);
        for (int i : new int[] {45, 43, 34, 54, 35, 33}) {
            assertEquals(GCell.iman, board.GCellflag[i]);
        }
        assertEquals(6, board.getChoice(true));
        assertEquals(1, board.GCellflag[44]);

        // Cell 45 sits in an odd column. Its diagonals are in the row below, at 54 and 56.
        board.HitGCell(45, GCell.icpu);
        for (int i : new int[] {46, 35, 55, 56, 54}) {
            assertEquals(GCell.icpu, board.GCellflag[i] & GCell.icpu);
        }
        // Flags are bit sets, so a cell reached by both sides holds both bits.
        assertEquals(GCell.iman | GCell.icpu, board.GCellflag[54]);
        assertEquals(1, board.GCellflag[44]);

        GCell corner = plainBoard(0);
        // A corner cell has only two neighbours on the board.
        corner.HitGCell(0, GCell.iman);
        assertEquals(2, corner.getChoice(true));
        corner.HitGCell(89, GCell.icpu);
        assertEquals(2, corner.getChoice(false));
    }

    @Test
    public void useTakesOnlyTheReachableCellsOfThatType() {
        GCell board = plainBoard(0);
        board.GCells[45] = 2;
        board.GCells[46] = 2;
        board.GCells[43] = 3;
        board.GCells[0] = 2;
        board.HitGCell(44, GCell.iman);
        // Only the reachable cell 45 of colour 2 is taken. 46 has the same colour but is only
        // flagged reachable, 43 has another colour, and 0 is not reachable.
        board.UseGCell(2, true);
        assertEquals(GCell.iman, board.GCells[45]);
        assertEquals(2, board.GCells[46]);
        assertEquals(GCell.iman, board.GCellflag[46]);
        assertEquals(3, board.GCells[43]);
        assertEquals(2, board.GCells[0]);
        // Two owned cells: 44 and 45.
        assertEquals(2, board.getCount(true));
    }

    @Test
    public void finalizeGivesEveryOtherCellToTheSideThatCanStillMove() {
        GCell board = plainBoard(4);
        board.HitGCell(0, GCell.iman);
        board.HitGCell(89, GCell.icpu);
        // Each corner reaches two cells, four in all.
        assertEquals(4, board.getChoice(true) + board.getChoice(false));
        // finalize(true) gives the human every cell except the CPU's corner: 89 against 1.
        board.finalize(true);
        assertEquals(89, board.getCount(true));
        assertEquals(1, board.getCount(false));

        board = plainBoard(4);
        board.HitGCell(0, GCell.iman);
        // With only the human's corner owned, finalize(false) gives the remaining 89 cells to the
        // CPU.
        board.finalize(false);
        assertEquals(1, board.getCount(true));
        assertEquals(89, board.getCount(false));
    }

    @Test(timeout = 10000)
    public void thinkingReturnsABorderedColourPlusOneAndLeavesTheBoard() {
        GAI ai = new GAI();
        for (int level = 1; level <= 3; level++) {
            // Both error 0 and error 100 must still yield a colour the CPU borders.
            for (int error : new int[] {0, 100}) {
                GCell board = new GCell();
                board.init();
                board.shuffle();
                byte[] cells = board.GCells.clone();
                ai.init(level, error);
                // Thinking returns the colour index plus one, so 0 is free to mean no colour.
                int choice = ai.Thinking(board, false);
                assertTrue(choice >= 1 && choice <= GCell.MAX_LANDTYPE);
                assertTrue(board.isThisColorAvail(false, (byte) (choice - 1)));
                // Thinking must leave the board it was given unchanged.
                assertArrayEquals(cells, board.GCells);
            }
        }
        // With no bordering colour the answer is 0, even when a random pick is due.
        GCell cornered = plainBoard(0);
        cornered.HitGCell(0, GCell.iman);
        ai.init(1, 100);
        assertEquals(0, ai.Thinking(cornered, false));
    }

    /** A copy of the board with the colour played by that side. */
    static GCell played(GCell board, int colour, boolean human) {
        GCell next = new GCell();
        // The move is made on a copy, so the caller's board stays as it was.
        board.copyDecks(next);
        next.UseGCell(colour, human);
        return next;
    }

    /** Plain minimax: the CPU's share after the given number of moves, each side at its best. */
    static int worth(GAI ai, GCell board, boolean human, int moves) {
        if (moves == 0) {
            return ai.Evaluate(board);
        }
        // The human minimises the CPU's share and the CPU maximises it. A side with no bordered
        // colour returns its start value: 1000 for the human, 0 for the CPU.
        int best = human ? 1000 : 0;
        for (int c = 0; c < GCell.MAX_LANDTYPE; c++) {
            if (board.isThisColorAvail(human, (byte) c)) {
                int w = worth(ai, played(board, c, human), !human, moves - 1);
                best = human ? Math.min(best, w) : Math.max(best, w);
            }
        }
        return best;
    }

    @Test
    public void thinkingLooksAheadAsManyMovesAsItsLevel() {
        GAI ai = new GAI();
        // Fixed seed, so the same 20 positions are checked every run.
        Random moves = new Random(5);
        for (int round = 0; round < 20; round++) {
            GCell board = new GCell();
            board.init();
            board.shuffle();
            for (int move = 0; move < 8; move++) {
                // Eight random colours, the human first, to reach a mid-game board.
                board.UseGCell(moves.nextInt(GCell.MAX_LANDTYPE), move % 2 == 0);
            }
            for (int level = 2; level <= 3; level++) {
                int best = 0;
                int bestWorth = -1;
                for (int c = 0; c < GCell.MAX_LANDTYPE; c++) {
                    if (board.isThisColorAvail(false, (byte) c)) {
                        // The CPU's own move counts as one of level's moves, so the reply depth is
                        // level minus one.
                        int w = worth(ai, played(board, c, false), true, level - 1);
                        // >= lets the highest colour index win ties, so Thinking must break ties
                        // the same way.
                        if (w >= bestWorth) {
                            bestWorth = w;
                            best = c + 1;
                        }
                    }
                }
                // Error 0, so no random pick can replace the searched one.
                ai.init(level, 0);
                assertEquals(best, ai.Thinking(board, false));
            }
        }
    }
}
