/*
 * Boots the minesweeper MIDlet once in a headless MicroEmulator, picks the first level, then
 * drives the game canvas only through its key and command handlers. It checks results by reading
 * the canvas's private fields through reflection. Every input goes through frameTakes, which waits
 * for the game loop thread to sleep, delivers the input and waits until a frame has taken it. The
 * tests share one running game: each starts a new board through fresh or find and keeps its own
 * copy of the cursor position, since the game's cursor is never read. The board arrays use these
 * codes: value 9 is a mine, 10 is a cell with no mines around, and 1 to 8 are counts. State 12 is
 * covered, 11 is flagged, and an opened cell's state equals its value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** MicroEmulator の中で MIDlet を一度だけ起動し、キャンバスにキーを押して盤面を読む。 */
public class MineSweeperWXTest {
    /**
     * The board is N by N, so the centre that fresh returns the cursor to is (7,7).
     */
    private static final int N = 15, EASY_MINES = 20;
    /**
     * DX and DY are paired by index and give the eight neighbour offsets, so index 0 is up-left
     * and index 7 is down-right.
     */
    private static final int[] DX = { -1, 0, 1, -1, 1, -1, 0, 1 };
    private static final int[] DY = { -1, -1, -1, 0, 0, 1, 1, 1 };

    private static DifficultyMenu menu;
    private static MinesweeperCanvas canvas;
    /**
     * The game loop thread, found by its stack. frameTakes checks whether it is sleeping.
     */
    private static Thread loop;
    /**
     * Only press, fresh and a few tests change these. If a key moves the game's cursor some other
     * way, the two positions drift apart and later moveTo calls land on the wrong cell.
     */
    private static int cursorX, cursorY; // テストが追うカーソル位置

    @BeforeClass
    public static void startInHost() {
        // With the system class loader, the MinesweeperCanvas class used here is the same class
        // the MIDlet runs, so the static fields read by reflection are the live ones.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "MineSweeperWX" });
        await(() -> MineSweeperWX.midlet != null
                && Display.getDisplay(MineSweeperWX.midlet).getCurrent() instanceof DifficultyMenu);
        menu = (DifficultyMenu) Display.getDisplay(MineSweeperWX.midlet).getCurrent();
        menu.setSelectedIndex(0, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
        await(() -> Display.getDisplay(MineSweeperWX.midlet).getCurrent() instanceof MinesweeperCanvas);
        canvas = (MinesweeperCanvas) Display.getDisplay(MineSweeperWX.midlet).getCurrent();
        // Scans every thread's stack for a MinesweeperCanvas.run frame to find the loop thread. It
        // retries until that thread has started.
        await(() -> (loop = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getMethodName().equals("run") && f.getClassName().equals("MinesweeperCanvas")))
                .findFirst().orElse(null)) != null);
    }

    // --- ジョブごとのテスト ---

    @Test
    public void startShowsTheLevelList() {
        assertEquals("マインスイーパー", menu.getTitle());
        assertEquals(3, menu.size());
        assertEquals("かんたん", menu.getString(0));
        assertEquals("ふつう", menu.getString(1));
        assertEquals("むずい", menu.getString(2));
    }

    @Test
    public void easyDealsTwentyMinesWithCountsAndOpensTheCentreArea() {
        fresh();
        // nearest is the smallest Manhattan distance from the centre to any empty (10) cell.
        int mines = 0, nearest = Integer.MAX_VALUE;
        for (int x = 0; x < N; x++)
            for (int y = 0; y < N; y++) {
                if (value(x, y) == 9) {
                    mines++;
                    continue;
                }
                assertEquals("(" + x + "," + y + ")", minesAround(x, y) == 0 ? 10 : minesAround(x, y), value(x, y));
                if (value(x, y) == 10) nearest = Math.min(nearest, Math.abs(x - 7) + Math.abs(y - 7));
            }
        assertEquals(EASY_MINES, mines);
        boolean opened = false;
        for (int x = 0; x < N; x++)
            for (int y = 0; y < N; y++)
                opened |= value(x, y) == 10 && Math.abs(x - 7) + Math.abs(y - 7) == nearest && !covered(x, y);
        assertTrue("centre area opened", opened);
        long started = elapsed();
        await(() -> elapsed() > started); // 時計が進む
    }

    @Test
    public void keysMoveOneCellDiagonallyAndStopAtTheEdge() {
        int corner = coveredCorner(1, 3, 7, 9);
        // Nine presses: after seven diagonal steps from (7,7) the cursor is on the corner, and the
        // extra two test that it stops there.
        for (int i = 0; i < 9; i++) press(Canvas.KEY_NUM0 + corner); // 7 歩で角、残り 2 歩は端で止まる
        // Choose the horizontal key that points back into the board along the edge.
        int along = cursorX == 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
        // keyPressed is called directly, so the tracked cursor stays on the corner. Pressing the
        // opposite key then returns the game's cursor there only if holding the key for six frames
        // moved it exactly one cell.
        canvas.keyPressed(along); // 数フレーム押し続けても 1 マス
        for (int i = 0; i < 6; i++) {
            long frame = elapsed();
            await(() -> elapsed() != frame);
        }
        canvas.keyReleased(along);
        press(along == Canvas.KEY_NUM6 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM0);
        assertEquals("flag lands on the corner", 11, state(cursorX, cursorY));
    }

    @Test
    public void dPadAndSelectActLikeTwoAndFive() {
        int corner = coveredCorner(1, 3);
        for (int i = 0; i < 7; i++) press(Canvas.KEY_NUM0 + corner);
        press(Canvas.KEY_NUM8);
        // press only tracks digit keys, so the row after UP is set by hand.
        press(canvas.getKeyCode(Canvas.UP));
        cursorY = 0;
        press(Canvas.KEY_NUM0);
        assertEquals(11, state(cursorX, 0));
        press(Canvas.KEY_NUM0);
        // FIRE should open the cell, just as 5 does.
        press(canvas.getKeyCode(Canvas.FIRE));
        assertNotEquals(12, state(cursorX, 0));
    }

    @Test
    public void openShowsACountAnEmptyAreaOrEndsOnAMine() {
        int[] count = find(c -> covered(c[0], c[1]) && value(c[0], c[1]) < 9);
        open(count[0], count[1]);
        assertEquals(value(count[0], count[1]), state(count[0], count[1]));
        int[] empty = find(c -> covered(c[0], c[1]) && value(c[0], c[1]) == 10);
        open(empty[0], empty[1]);
        boolean[][] area = new boolean[N][N];
        // fill marks the cells that a flood from this empty cell should reveal.
        fill(empty[0], empty[1], area);
        for (int x = 0; x < N; x++)
            for (int y = 0; y < N; y++)
                if (area[x][y]) assertEquals(value(x, y), state(x, y));
        assertEquals(0, get("state"));
        int[] mine = find(c -> value(c[0], c[1]) == 9);
        open(mine[0], mine[1]);
        assertEquals(2, get("state"));
        assertEquals("残念！", message());
        clockStands();
    }

    @Test
    public void fiveOnACountOpensAroundItOrEndsOnAWrongFlag() {
        // This needs a count cell with more covered neighbours than mines, so pressing 5 after
        // flagging all its mines has safe cells left to open.
        int[] c = find(p -> isOpenCount(p) && minesAround(p[0], p[1]) < coveredAround(p[0], p[1]));
        flagAround(c, true);
        open(c[0], c[1]);
        for (int i = 0; i < 8; i++)
            if (inside(c[0] + DX[i], c[1] + DY[i]))
                assertNotEquals(12, state(c[0] + DX[i], c[1] + DY[i]));
        assertEquals(0, get("state"));
        // Covered neighbours are at least twice the count, and at most count of them are mines. So
        // at least count of them are safe, enough for flagAround to put every flag on a safe cell.
        int[] w = find(p -> isOpenCount(p) && 2 * value(p[0], p[1]) <= coveredAround(p[0], p[1]));
        flagAround(w, false);
        open(w[0], w[1]);
        assertEquals(2, get("state"));
        assertEquals("残念！", message());
    }

    @Test
    public void zeroFlagsAndUnflagsButNeverMoreFlagsThanMines() {
        fresh();
        int[][] cells = new int[EASY_MINES + 1][];
        // Collects the first 21 covered cells row by row: x wraps to 0 and y then moves to the
        // next row.
        for (int i = 0, x = 0, y = 0; i < cells.length; x = x + 1 == N ? 0 : x + 1, y += x == 0 ? 1 : 0)
            if (covered(x, y)) cells[i++] = new int[] { x, y };
        for (int[] cell : cells) {
            moveTo(cell[0], cell[1]);
            press(Canvas.KEY_NUM0);
        }
        assertEquals(12, state(cursorX, cursorY)); // 21 本目は立たない
        moveTo(cells[0][0], cells[0][1]);
        press(Canvas.KEY_NUM0);
        assertEquals(12, state(cursorX, cursorY)); // 外すと 1 本戻る
        moveTo(cells[EASY_MINES][0], cells[EASY_MINES][1]);
        press(Canvas.KEY_NUM0);
        assertEquals(11, state(cursorX, cursorY));
    }

    @Test
    public void openingEverySafeCellWins() {
        fresh();
        for (int y = 0; y < N; y++)
            for (int i = 0; i < N; i++) {
                // Alternates direction on each row so the cursor never travels back across the
                // board. Cells already opened by a flood are skipped.
                int x = y % 2 == 0 ? i : N - 1 - i;
                if (covered(x, y) && value(x, y) != 9) open(x, y);
            }
        assertEquals(2, get("state"));
        // Seconds are elapsed milliseconds divided by 1000, rounded down: 12345 ms gives 12.
        assertEquals("クリアタイム" + elapsed() / 1000 + "秒", message());
        clockStands();
    }

    @Test
    public void pauseStopsTheClockAndOtherKeys() {
        int[] cell = find(c -> covered(c[0], c[1]));
        moveTo(cell[0], cell[1]);
        press(Canvas.KEY_STAR);
        assertEquals(1, get("state"));
        assertEquals("P A U S E ! !", message());
        // The game is paused, so 0 and 5 must not change the cell.
        press(Canvas.KEY_NUM0);
        press(Canvas.KEY_NUM5);
        assertEquals(12, state(cell[0], cell[1]));
        clockStands();
        // A Command labelled pause with type STOP, delivered through the canvas's own
        // commandAction, should resume the game.
        frameTakes(() -> canvas.commandAction(new Command("ﾎﾟｰｽﾞ", Command.STOP, 1), canvas));
        assertEquals(0, get("state"));
        long resumed = elapsed();
        await(() -> elapsed() > resumed);
        press(Canvas.KEY_NUM0);
        assertEquals(11, state(cell[0], cell[1]));
    }

    @Test
    public void resetDealsANewBoardWhilePlayingAndAfterTheEnd() {
        fresh();
        int[][] before = board();
        fresh();
        assertFalse(Arrays.deepEquals(before, board()));
        int[] mine = find(c -> value(c[0], c[1]) == 9);
        open(mine[0], mine[1]);
        before = board();
        // After the game ends, a reset command deals a new board; the wait for firstTurn lets that
        // deal finish.
        frameTakes(() -> canvas.commandAction(new Command("ﾘｾｯﾄ", Command.CANCEL, 0), canvas));
        await(() -> !(Boolean) read("firstTurn", null));
        assertEquals(0, get("state"));
        assertFalse(Arrays.deepEquals(before, board()));
    }

    // --- 補助 ---

    /** # で新しい盤面にし、カーソルは中央に戻る。 */
    private static void fresh() {
        // A paused game is resumed first, so # is not taken while paused.
        if (get("state") == 1) press(Canvas.KEY_STAR);
        press(Canvas.KEY_POUND);
        // The board is read only after firstTurn turns false.
        await(() -> !(Boolean) read("firstTurn", null));
        cursorX = cursorY = 7;
    }

    /** ループが眠っている間に入力し、フレームが取り込むのを待つ。 */
    private static void frameTakes(Runnable input) {
        // Input is given only while the loop sleeps, so it cannot land in the middle of a frame.
        await(() -> loop.getState() == Thread.State.TIMED_WAITING);
        input.run();
        // A frame has taken the keys once pendingKeys matches prevKeys. The key is released only
        // after that, so a press is never lost.
        await(() -> get("pendingKeys") == get("prevKeys"));
    }

    private static void press(int key) {
        frameTakes(() -> canvas.keyPressed(key));
        canvas.keyReleased(key);
        // Digit key codes equal their characters, so indexOf finds 1 to 9. The index dir lays the
        // keypad out as a 3×3 grid: dx is dir%3-1 and dy is dir/3-1. For example, key 3 gives dir
        // 2, which is (+1,-1), and key 5 gives (0,0). Key 0 and other keys leave the cursor alone.
        int dir = "123456789".indexOf(key) < 0 ? -1 : key - Canvas.KEY_NUM1;
        if (dir >= 0) {
            cursorX = Math.max(0, Math.min(N - 1, cursorX + dir % 3 - 1));
            cursorY = Math.max(0, Math.min(N - 1, cursorY + dir / 3 - 1));
        }
    }

    private static void moveTo(int x, int y) {
        while (cursorX != x || cursorY != y)
            press(Canvas.KEY_NUM1 + Integer.signum(x - cursorX) + 1 + 3 * (Integer.signum(y - cursorY) + 1));
    }

    private static void open(int x, int y) {
        moveTo(x, y);
        press(Canvas.KEY_NUM5);
    }

    /** 新しい盤面から条件に合うセルを探す (見つかるまで配り直す)。 */
    private static int[] find(Predicate<int[]> wanted) {
        // Each deal starts a new board with fresh, so the caller's cursor is at the centre. Cells
        // are tried column by column.
        for (int deal = 0; deal < 200; deal++) {
            fresh();
            for (int x = 0; x < N; x++)
                for (int y = 0; y < N; y++)
                    if (wanted.test(new int[] { x, y })) return new int[] { x, y };
        }
        throw new AssertionError("no such cell in 200 boards");
    }

    /** 覆われた角 (1/3/7/9 のキーの向き) を見つけ、そのキーを返す。 */
    private static int coveredCorner(int... keys) {
        int[] cell = find(c -> covered(c[0], c[1]) && Arrays.stream(keys)
                .anyMatch(k -> c[0] == (k % 3 == 1 ? 0 : N - 1) && c[1] == (k < 5 ? 0 : N - 1)));
        // Maps the corner back to its key: (14,0) gives 3+0, which is key 3.
        return (cell[0] == 0 ? 1 : 3) + (cell[1] == 0 ? 0 : 6);
    }

    /** 数字の周りの地雷 (right) か、同じ数の安全なセル (wrong) に旗を立てる。 */
    private static void flagAround(int[] c, boolean right) {
        // Stops once as many flags as the cell's count are placed. The count also caps the flags
        // in the wrong case.
        for (int i = 0, flags = 0; i < 8 && flags < value(c[0], c[1]); i++) {
            int x = c[0] + DX[i], y = c[1] + DY[i];
            if (inside(x, y) && covered(x, y) && (value(x, y) == 9) == right) {
                moveTo(x, y);
                press(Canvas.KEY_NUM0);
                flags++;
            }
        }
    }

    private static void fill(int x, int y, boolean[][] area) {
        if (!inside(x, y) || area[x][y]) return;
        area[x][y] = true;
        // Only empty cells spread the flood. Count cells on the border are marked but not
        // expanded, just like a real reveal.
        if (value(x, y) == 10)
            for (int i = 0; i < 8; i++) fill(x + DX[i], y + DY[i], area);
    }

    /** ゲームが止まっている間、フレームが回っても時計は進まない。 */
    private static void clockStands() {
        long stopped = elapsed();
        // Each press waits for a frame, so at least two frames pass while the clock must stay
        // unchanged.
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        assertEquals(stopped, elapsed());
    }

    private static boolean isOpenCount(int[] c) {
        return value(c[0], c[1]) < 9 && state(c[0], c[1]) == value(c[0], c[1]);
    }

    private static int minesAround(int x, int y) {
        return around(x, y, (a, b) -> value(a, b) == 9);
    }

    private static int coveredAround(int x, int y) {
        return around(x, y, MineSweeperWXTest::covered);
    }

    private static int around(int x, int y, BiPredicate<Integer, Integer> counted) {
        int n = 0;
        for (int i = 0; i < 8; i++) n += inside(x + DX[i], y + DY[i]) && counted.test(x + DX[i], y + DY[i]) ? 1 : 0;
        return n;
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && x < N && y >= 0 && y < N;
    }

    private static boolean covered(int x, int y) {
        return state(x, y) == 12;
    }

    private static int value(int x, int y) {
        // Read with a null owner, so cellValues, like the other fields read this way, must be
        // static. Only message is read from the canvas instance.
        return ((int[][]) read("cellValues", null))[x][y];
    }

    private static int state(int x, int y) {
        return ((int[][]) read("cellStates", null))[x][y];
    }

    /** 今の盤面の写し。 */
    private static int[][] board() {
        // Copies each row, so later deals do not change the snapshot.
        return Arrays.stream((int[][]) read("cellValues", null)).map(int[]::clone).toArray(int[][]::new);
    }

    private static long elapsed() {
        return (Long) read("elapsedMillis", null);
    }

    private static int get(String name) {
        return (Integer) read(name, null);
    }

    private static String message() {
        return (String) read("message", canvas);
    }

    private static Object read(String name, Object owner) {
        try {
            Field field = MinesweeperCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a renamed field, becomes a test failure.
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier condition) {
        // Polls once per millisecond and fails after 60 seconds.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
