/*
 * Plays the NM MIDlet end to end inside MicroEmulator's headless host, which startGame launches
 * afresh before each test. Key presses and most reads and writes of game state go through
 * onEvents, which queues a Callable with callSerially and blocks on a latch until the event thread
 * has run it. until polls a condition that way, and press follows each key with frames(3) so the
 * paint loop can act on it. select, start, rigLastMove, playLastMove and playerOneWins build game
 * situations on top of these, and the tests assert on NM's public fields and on pixels of frames
 * painted offscreen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the game, played through NM in MicroEmulator's headless host. Keys and reads go
 * through the display's event thread, between the frames of the game's paint loop.
 */
public class NMTest {

    /**
     * Static so the static helpers share it; startGame replaces it before every test.
     */
    static NM nm;

    @Before
    public void startGame() throws Exception {
        // Loading NM through the system class loader lets the cast on the next line see the same
        // NM class that the test code uses.
        Headless.main(new String[] {"--appclassloader", "system", "NM"});
        nm = (NM) MIDletBridge.getCurrentMIDlet();
        // Tests start only once the intro has loaded, so the first soft key press is taken (see
        // frontPageTakesEnterOnlyOnceLoaded).
        until(() -> nm.bIntroLoaded);
    }

    static <T> T onEvents(Callable<T> call) throws Exception {
        // Arrays, because the lambda may only capture effectively final locals.
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the call on the display's event thread after pending repaints, so the
        // call never overlaps a key event or a paint.
        Display.getDisplay(nm).callSerially(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
            done.countDown();
        });
        // Ten seconds at most per round trip.
        assertTrue("event thread stalled", done.await(10, TimeUnit.SECONDS));
        if (error[0] != null) {
            // Rethrown on the test thread so the test fails with the game's own exception.
            throw error[0];
        }
        // Unchecked: a wrong T shows up as a ClassCastException at the caller.
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Each poll is one event-thread round trip. fail is reached only after a false result past the
     * ten-second deadline, so a condition that is already true returns at once.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEvents(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not get there");
            }
        }
    }

    /** Two round trips through the event queue let at least one frame pass. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < 2 * n; i++) {
            onEvents(() -> null);
        }
    }

    static void press(int keyCode) throws Exception {
        // Calls keyPressed directly on the event thread, with no keyReleased, rather than going
        // through the emulator's key dispatch.
        onEvents(() -> {
            nm.gcMain.keyPressed(keyCode);
            return null;
        });
        frames(3);
    }

    static int key(int gameAction) {
        return nm.gcMain.getKeyCode(gameAction);
    }

    /** From the menu: moves down to the item and selects it with the left soft key. */
    static void select(int item) throws Exception {
        // Reads nMenu without onEvents. item must be an index the cursor reaches: DOWN wraps from
        // 5 to 0, so any index from 0 to 5 is reached.
        while (nm.nMenu != item) {
            press(key(Canvas.DOWN));
        }
        press(-6);
    }

    static void toMenu() throws Exception {
        // Left soft key from the front page.
        press(-6);
        assertEquals(NM.GAME_MENU, nm.nGameState);
    }

    /** START on the versus screen. */
    static void start() throws Exception {
        press(-6);
        // bNewGame clearing marks the fresh board as set up.
        until(() -> nm.nGameState == NM.GAME_MAIN && !nm.bNewGame);
    }

    static void startNewGame() throws Exception {
        select(0);
        start();
    }

    /** Leaves cell 89 as the only free cell, of colour 0 and bordered by the human alone. */
    static void rigLastMove(int humanCells) {
        GCell board = nm.mainGCells;
        // Example with humanCells 45: cells 44 to 88 go to the human and 0 to 43 to the CPU.
        for (int i = 0; i < 89; i++) {
            boolean human = i >= 89 - humanCells;
            board.GCells[i] = human ? GCell.iman : GCell.icpu;
            board.GCellflag[i] = human ? GCell.man : GCell.cpu;
        }
        board.GCells[89] = 0;
        // Cell 89 holds land type 0 and is flagged reachable by the human only, so key '1' (colour
        // 0) takes it, giving humanCells plus one.
        board.GCellflag[89] = GCell.iman;
    }

    static void playLastMove(int humanCells, int endState) throws Exception {
        // Rigged on the event thread so no frame sees a half-written board.
        onEvents(() -> {
            rigLastMove(humanCells);
            return null;
        });
        // Key '1' plus a colour index picks that colour, here colour 0.
        press('1');
        until(() -> nm.nGameState == endState);
    }

    /** Runs the game's own frame on a fresh screen, so that its pixels can be read. */
    static int pixelOfFrame(int x, int y) {
        // Painting into a fresh image reads the game's frame without going through the emulator's
        // screen.
        Image screen = Image.createImage(128, 160);
        nm.gcMain._paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte and keeps 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static int firstColour(boolean human, boolean bordered) {
        // Returns the lowest colour whose availability for that side equals bordered, or throws
        // when there is none.
        for (int c = 0; c < GCell.MAX_LANDTYPE; c++) {
            if (nm.mainGCells.isThisColorAvail(human, (byte) c) == bordered) {
                return c;
            }
        }
        throw new AssertionError("no such colour");
    }

    static int count(boolean human) {
        return nm.mainGCells.getCount(human);
    }

    @Test
    public void frontPageTakesEnterOnlyOnceLoaded() throws Exception {
        // Checks the image count once the intro reports loaded.
        assertEquals(26, nm.mainGIF.imgList.size());
        // The flag is cleared and the key pressed in one event-thread call, so no frame can set
        // the flag again in between.
        int state = onEvents(() -> {
            nm.bIntroLoaded = false;
            nm.gcMain.keyPressed(-6);
            return nm.nGameState;
        });
        assertEquals(NM.GAME_INTRO, state);
        // The game's loop must set the flag again before toMenu's key is taken.
        until(() -> nm.bIntroLoaded);
        toMenu();
    }

    @Test
    public void menuWrapsAndSelects() throws Exception {
        toMenu();
        // UP from item 0 wraps to 5.
        press(key(Canvas.UP));
        assertEquals(5, nm.nMenu);
        press(key(Canvas.DOWN));
        assertEquals(0, nm.nMenu);
        press(key(Canvas.DOWN));
        press(key(Canvas.DOWN));
        assertEquals(2, nm.nMenu);
        // Key '0' also selects. Item 2 opens the versus screen in BATTLE_PLAY.
        press('0');
        assertEquals(NM.GAME_SELECT, nm.nGameState);
        assertEquals(NM.BATTLE_PLAY, nm.nGameMode);
    }

    @Test
    public void newGameShowsStageOneThenAFreshBoard() throws Exception {
        toMenu();
        select(0);
        assertEquals(NM.GAME_SELECT, nm.nGameState);
        assertEquals(0, nm.nGameStage);
        start();
        assertEquals(NM.PL1_READY, nm.nTurnStatus);
        byte[] cells = nm.mainGCells.GCells;
        assertEquals(GCell.iman, cells[80]);
        assertEquals(GCell.iman, cells[81]);
        assertEquals(GCell.icpu, cells[8]);
        assertEquals(GCell.icpu, cells[9]);
        assertEquals(2, count(true));
        assertEquals(2, count(false));
    }

    @Test
    public void humanTakesOnlyABorderedColour() throws Exception {
        toMenu();
        startNewGame();
        byte[] before = nm.mainGCells.GCells.clone();
        int far = firstColour(true, false);
        // The key and the paint share one event call, so the refusal message is read in the very
        // frame after the press.
        int message = onEvents(() -> {
            nm.gcMain.keyPressed('1' + far);
            return pixelOfFrame(6, 30);
        });
        assertEquals(0xff2000, message);
        // The refused colour changes nothing and leaves the turn with the human.
        frames(3);
        assertArrayEquals(before, nm.mainGCells.GCells);
        assertEquals(NM.PL1_READY, nm.nTurnStatus);
        assertEquals(NM.GAME_MAIN, nm.nGameState);

        int near = firstColour(true, true);
        int reachable = 0;
        // Counts human-reachable cells of the chosen colour before the move. The human should gain
        // exactly these.
        for (int i = 0; i < GCell.MAX_GCellDECK; i++) {
            if ((nm.mainGCells.GCellflag[i] & GCell.iman) != 0 && before[i] == near) {
                reachable++;
            }
        }
        press('1' + near);
        // PL1_READY again means the CPU has answered too.
        until(() -> nm.nTurnStatus == NM.PL1_READY && nm.nGameState == NM.GAME_MAIN);
        // The CPU's answer takes none of the human's cells, so the human ends at its two start
        // cells plus the reachable ones.
        assertEquals(2 + reachable, count(true));
    }

    @Test
    public void cpuAnswersWithABorderedColourAndLeadsFromStageNine() throws Exception {
        toMenu();
        startNewGame();
        // Recorded before the human moves, so the CPU's pick is checked against what it bordered
        // at the start.
        boolean[] cpuBorders = new boolean[GCell.MAX_LANDTYPE];
        for (int c = 0; c < GCell.MAX_LANDTYPE; c++) {
            cpuBorders[c] = nm.mainGCells.isThisColorAvail(false, (byte) c);
        }
        byte[] before = nm.mainGCells.GCells.clone();
        press('1' + firstColour(true, true));
        until(() -> nm.nTurnStatus == NM.PL1_READY && count(false) > 2);
        assertEquals(NM.GAME_MAIN, nm.nGameState);
        int taken = -1;
        // Every cell newly owned by the CPU must have had one and the same previous colour.
        for (int i = 0; i < GCell.MAX_GCellDECK; i++) {
            if (nm.mainGCells.GCells[i] == GCell.icpu && before[i] != GCell.icpu) {
                assertTrue(taken == -1 || taken == before[i]);
                taken = before[i];
            }
        }
        assertTrue(cpuBorders[taken]);

        press(-6);
        select(0);
        // Set on the select screen: stage index 8 is shown as stage nine.
        onEvents(() -> nm.nGameStage = 8);
        press(-6);
        until(() -> nm.nTurnStatus == NM.PL1_READY && count(false) > 2);
        // The CPU moved first, so the human still has only its start cells while the CPU has
        // grown.
        assertEquals(2, count(true));
    }

    @Test
    public void gameOverWinsAboveFortyFiveCellsAndLosesBelow() throws Exception {
        toMenu();
        startNewGame();
        // 45 rigged cells plus cell 89 make 46, a win.
        playLastMove(45, NM.GAME_WIN);
        assertEquals(46, nm.nHuman);

        press(-6);
        // From the win screen the soft key leads to the versus screen, and start takes it into
        // play.
        start();
        // 44 plus 1 makes 45, a loss.
        playLastMove(44, NM.GAME_LOSE);
        assertEquals(45, nm.nHuman);
        press('5');
        assertEquals(NM.GAME_MENU, nm.nGameState);
    }

    static int storedStage() throws Exception {
        return onEvents(() -> {
            // -1 makes sure the returned value comes from GetLastStage. nGameStage is left at the
            // stored stage.
            nm.nGameStage = -1;
            nm.GetLastStage();
            return nm.nGameStage;
        });
    }

    @Test
    public void winsMoveThroughTheStagesToTheEnd() throws Exception {
        toMenu();
        startNewGame();
        // A win in stage 0 moves on to stage 1 and stores it.
        playLastMove(45, NM.GAME_WIN);
        press(-6);
        assertEquals(NM.GAME_CONTINUE, nm.nGameState);
        assertEquals(1, nm.nGameStage);
        assertEquals(1, storedStage());

        start();
        // Stage 14 is the last: a win there ends the game and stores 0.
        onEvents(() -> nm.nGameStage = 14);
        playLastMove(45, NM.GAME_WIN);
        press(-6);
        assertEquals(NM.GAME_END, nm.nGameState);
        assertEquals(0, storedStage());
        press(-6);
        assertEquals(NM.GAME_MENU, nm.nGameState);
    }

    @Test
    public void continueShowsTheStoredStageOrResumesTheBoard() throws Exception {
        onEvents(() -> {
            // The stored stage (3) and the field (0) differ, so the test can tell a resumed board
            // from a stored stage.
            nm.nGameStage = 3;
            nm.StoreStage();
            nm.nGameStage = 0;
            return null;
        });
        toMenu();
        startNewGame();
        byte[] board = nm.mainGCells.GCells.clone();
        // Leaving a game mid-play puts the menu cursor on item 1.
        press(-6);
        assertEquals(NM.GAME_MENU, nm.nGameState);
        assertEquals(1, nm.nMenu);
        // Continue after leaving mid-play resumes the same board and keeps stage 0, not the stored
        // 3.
        press(-6);
        until(() -> nm.nGameState == NM.GAME_MAIN && !nm.bContinue);
        assertArrayEquals(board, nm.mainGCells.GCells);
        assertEquals(NM.PL1_READY, nm.nTurnStatus);
        assertEquals(0, nm.nGameStage);

        press(-6);
        // Once a versus game has ended, continue falls back to single play at the stored stage,
        // which the versus game left unchanged.
        playerOneWins(48);
        select(1);
        assertEquals(NM.GAME_CONTINUE, nm.nGameState);
        assertEquals(NM.SINGLE_PLAY, nm.nGameMode);
        assertEquals(3, nm.nGameStage);
    }

    /** The win screen's gradient is blue for player 1 and red for player 2. */
    static boolean playerOneWins(int humanCells) throws Exception {
        select(2);
        start();
        // Rig, key and paints run in one event call, so the win screen is read before any frame
        // passes. The first paint is discarded and only the second is sampled.
        int pixel = onEvents(() -> {
            rigLastMove(humanCells);
            nm.gcMain.keyPressed('1');
            pixelOfFrame(0, 0);
            return pixelOfFrame(10, 2);
        });
        assertEquals(NM.GAME_WIN, nm.nGameState);
        press(-6);
        assertEquals(NM.GAME_MENU, nm.nGameState);
        // The top byte after masking is red and the low byte is blue. True when blue outweighs
        // red.
        return (pixel & 0xff) > (pixel >> 16);
    }

    @Test
    public void vsPlayTakesBothPlayersKeysAndGivesPlayerTwoTheAdvantage() throws Exception {
        toMenu();
        select(2);
        start();
        press('1' + firstColour(true, true));
        // Waits until player 1's colour has been taken and the turn has passed to player 2.
        until(() -> nm.nTurnStatus == NM.PL2_READY && count(true) > 2);
        // Five more frames with no move from player 2 show that the computer does not play in its
        // place.
        frames(5);
        assertEquals(NM.PL2_READY, nm.nTurnStatus);
        assertEquals(2, count(false));
        press('1' + firstColour(false, true));
        until(() -> nm.nTurnStatus == NM.PL1_READY && count(false) > 2);

        press(-6);
        // 48 plus 1 gives 49 cells against 41, a player 1 win. 47 plus 1 gives 48 against 42,
        // which is still not a win, whereas single play wins with 46.
        assertTrue(playerOneWins(48));
        assertEquals(49, nm.nHuman);
        assertEquals(41, nm.nCPU);
        assertFalse(playerOneWins(47));
    }

    @Test
    public void musicToggleIsStored() throws Exception {
        toMenu();
        int before = nm.nMusic;
        for (int turn = 1; turn <= 2; turn++) {
            select(3);
            // Each select(3) flips nMusic: turn 1 gives before plus 1, and turn 2 returns to
            // before, both mod 2.
            int expected = (before + turn) % 2;
            assertEquals(expected, nm.nMusic);
            int stored = onEvents(() -> {
                // The opposite value is written first, so only what GetGameData loads can restore
                // the expected one.
                nm.nMusic = 1 - expected;
                nm.GetGameData();
                return nm.nMusic;
            });
            assertEquals(expected, stored);
        }
    }

    @Test
    public void helpScrollsWithinItsLines() throws Exception {
        toMenu();
        select(4);
        assertEquals(NM.GAME_HELP, nm.nGameState);
        press(key(Canvas.UP));
        assertEquals(0, nm.nHelp);
        for (int i = 0; i < 19; i++) {
            press(key(Canvas.DOWN));
        }
        assertEquals(18, nm.nHelp);
        press(key(Canvas.UP));
        assertEquals(17, nm.nHelp);
        press('9');
        assertEquals(NM.GAME_MENU, nm.nGameState);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toMenu();
        press(key(Canvas.UP));
        // No frames follow the key, because the MIDlet may already be gone. The loop below waits
        // up to 100 × 50 ms.
        onEvents(() -> {
            nm.gcMain.keyPressed(-6);
            return null;
        });
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == nm; i++) {
            Thread.sleep(50);
        }
        assertNotSame(nm, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void copyMusicHandsOverACopyAndKeepsMusicForAnUnknownName() {
        byte[] tune = {1, 2, 3};
        nm.file.musicList.put("tune", tune);
        // Runs off the event thread: copyMusic touches only file state and nm.music.
        nm.file.copyMusic("tune");
        assertArrayEquals(tune, nm.music);
        assertNotSame(tune, nm.music);
        byte[] kept = nm.music;
        nm.file.copyMusic("unknown");
        assertSame(kept, nm.music);
    }
}
