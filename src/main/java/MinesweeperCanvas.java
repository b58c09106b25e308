/*
 * Runs a Minesweeper game on a 15 by 15 grid of 16-pixel tiles. Its loop deals mines, then polls
 * key bits each frame to move a cursor, open cells, place flags, pause and reset. Key and command
 * callbacks only set bits in pendingKeys; the loop acts on a bit when it differs from prevKeys,
 * then copies pendingKeys into prevKeys, so each press acts once. cellValues holds what each cell
 * really is and cellStates what is shown, while dirty marks the cells whose tile must be copied to
 * the TiledLayer. The grids and game state are static, so every instance shares them.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class MinesweeperCanvas extends GameCanvas implements Runnable,
        CommandListener {
	// フィールドのセル数
    private static int cols = 15;
    private static int rows = 15;
    
    /**
     * Counts hidden and flagged cells. The player wins once it drops to mineCount, e.g. after 225
     * - 40 = 185 safe cells are opened on the 40-mine level.
     */
    private int unrevealed = cols * rows; // 未確認セルのカウント
    private int mineCount = 50; // 初期地雷数

    private static long elapsedMillis = 0; // ゲーム開始からの経過時間
    /**
     * Codes: 1 to 8 are adjacent-mine counts, 9 is a mine, and 10 is a safe cell with no adjacent
     * mines.
     */
    private static int[][] cellValues = new int[cols][rows];         // 各セルの実際の値
    /**
     * Uses the same codes as cellValues once a cell is opened, plus 11 for a flag and 12 for
     * hidden. Each value is used directly as the TiledLayer tile index, so mine_block.png must
     * hold 16-pixel tiles in that order.
     */
    private static int[][] cellStates = new int[cols][rows];         // 各セルの表示状態
    private static boolean[][] dirty = new boolean[cols][rows];      // 再描画が必要なセルフラグ

    // 周囲8セルを走査するための座標差分
    private static final int[] dx = { -1, 0, 1, -1, 1, -1, 0, 1 };
    /**
     * Index i pairs dx[i] with dy[i] for the eight neighbours. Callers skip any pair that falls
     * outside the grid.
     */
    private static final int[] dy = { -1, -1, -1, 0, 0, 1, 1, 1 };

    // リソース画像群
    private Image blockImage;
    private Image cursorImage;

    // 半透明オーバーレイ用ピクセル
    private int[] cursorPixels;
    private int[] overlayPixels;
    private Image overlayImage;
    /**
     * Text drawn in the centre strip while paused or after a game ends, with hint drawn under it.
     */
    private String message;
    private String hint;

    // ユーザー入力フラグ
    private static int pendingKeys = 0;
    /**
     * Key bits as of the previous frame. XOR with pendingKeys yields the bits that changed since
     * then.
     */
    private static int prevKeys = 0;

    // ゲーム状態: 0=実行中, 1=ポーズ中, 2=結果表示
    private static int state;
    /**
     * Set when a round is dealt, so the first frame opens the cell nearest the centre.
     */
    private static boolean firstTurn;

    /**
     * mineCount must not exceed cols * rows, or the dealing loop in run has no free cell left to
     * place a mine.
     */
    public MinesweeperCanvas(boolean suppressKey, int mineCount) {
        super(suppressKey);
        cursorPixels = new int[256];  // カーソル幅16×高さ16
        overlayPixels = new int[getWidth() * 60];

        // 半透明のグレーでオーバーレイ画像を生成
        for (int i = 0; i < overlayPixels.length; i++) {
            // The ARGB alpha of 0xaa makes the strip partly see-through, and createRGBImage with
            // processAlpha true keeps that alpha.
            overlayPixels[i] = 0xaab9b9b9;
        }
        overlayImage = Image.createRGBImage(overlayPixels, getWidth(), 60, true);

        // カーソル画像は半透明の赤で生成
        for (int i = 0; i < cursorPixels.length; i++) {
            cursorPixels[i] = 0x55ff0000;
        }
        cursorImage = Image.createRGBImage(cursorPixels, 16, 16, true);

        this.mineCount = mineCount;
        setCommandListener(this);
        // CANCEL acts as reset and STOP as pause, through commandAction.
        addCommand(new Command("ﾘｾｯﾄ", Command.CANCEL, 0));
        addCommand(new Command("ﾎﾟｰｽﾞ", Command.STOP, 1));

        try {
            // blockImage is assigned only here, and run builds the TiledLayer from it.
            blockImage = Image.createImage("/mine_block.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ゲームループ (約60fps)
    public final void run() {
        // Runs forever. Each pass of the outer loop deals a new round, and each pass of the inner
        // loop handles input and draws one frame.
        Graphics graphics = getGraphics();
        Random random = new Random(System.currentTimeMillis());

        graphics.setColor(0xbcbcbc);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        Sprite cursorSprite = new Sprite(cursorImage, 16, 16);
        // The sprite is appended first, so LayerManager paints the cursor above the tiles.
        TiledLayer tiledLayer = new TiledLayer(cols, rows, blockImage, 16, 16);

		LayerManager layerManager = new LayerManager();
        layerManager.append(cursorSprite);
        layerManager.append(tiledLayer);

        // 初期状態を設定
        state = 0;
        message = "マインスイーパー";
        hint = "Push Reset";

        while (true) {
            // Reset for each round. It caps flags at mineCount and feeds the remaining-mines
            // counter.
            int placedFlags = 0;
            long startTime = System.currentTimeMillis();
            unrevealed = cols * rows;

            // セル状態初期化
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++)
                    cellValues[x][y] = 0;

            // 地雷配置
            int minesToPlace = mineCount;
            // A cell that already holds a mine is retried, so exactly mineCount distinct cells get
            // 9.
            while (minesToPlace > 0) {
                int x = Math.abs(random.nextInt()) % cols;
                int y = Math.abs(random.nextInt()) % rows;
                if (cellValues[x][y] != 9) {
                    cellValues[x][y] = 9;
                    minesToPlace--;
                }
            }

            // セル値計算と描画初期化
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++) {
                    dirty[x][y] = false;
                    // Mines keep 9 while other cells are overwritten in place, so
                    // countAdjacentMines still sees every mine when later cells are counted.
                    cellValues[x][y] = (cellValues[x][y] == 9)
                            ? cellValues[x][y]
                            : countAdjacentMines(x, y);
                    if (cellValues[x][y] == 0) {
                        // Zero becomes 10, the code that makes opening a cell flood outward; as a
                        // tile index, 0 would draw nothing.
                        cellValues[x][y] = 10; // 周囲0なら安全領域
                    }
                    cellStates[x][y] = 12; // 未公開
                    tiledLayer.setCell(x, y, cellStates[x][y]);
                }

            // カーソル位置初期化
            int cursorX = cols / 2;
            int cursorY = rows / 2;
            pendingKeys = 0;
            firstTurn = true;

            elapsedMillis = System.currentTimeMillis() - startTime;

            // プレイ中ループ (state==0)
            while (true) {
                // State 1 (paused) skips this block, so all input except pause is ignored and the
                // timer stops.
                if (state == 0) {
                    if (firstTurn) {
                        revealCenter();
                        firstTurn = false;
                    }
                    elapsedMillis = System.currentTimeMillis() - startTime;

                    // カーソル移動
                    if (((pendingKeys ^ prevKeys) & UP_PRESSED) != 0) cursorY += (cursorY - 1 >= 0 ? -1 : 0);
                    if (((pendingKeys ^ prevKeys) & DOWN_PRESSED) != 0) cursorY += (cursorY + 1 < rows ? 1 : 0);
                    if (((pendingKeys ^ prevKeys) & LEFT_PRESSED) != 0) cursorX += (cursorX - 1 >= 0 ? -1 : 0);
                    if (((pendingKeys ^ prevKeys) & RIGHT_PRESSED) != 0) cursorX += (cursorX + 1 < cols ? 1 : 0);

                    // セル公開処理
					if (((pendingKeys ^ prevKeys) & FIRE_PRESSED) != 0) {
                        // On a cell that is not hidden, counts the flagged neighbours. When that
                        // count equals the cell's number, all other hidden neighbours open. E.g. a
                        // 2 with two flagged neighbours opens the rest, but a wrongly placed flag
                        // means a mine opens and the game is lost.
                        if (cellStates[cursorX][cursorY] != 12) {
                            int flagCount = 0;
                            for (int i = 0; i < 8; i++) {
							 if (cursorX + dx[i] < 0 || cursorX + dx[i] >= cols)
							 continue;
                                if (cursorY + dy[i] < 0 || cursorY + dy[i] >= rows)
                                    continue;
                                flagCount += cellStates[cursorX + dx[i]][cursorY + dy[i]] == 11 ? 1 : 0;
                            }
                            // フラッグ数と一致すれば周囲を公開
						 if (flagCount == cellValues[cursorX][cursorY] || 
                                    (flagCount == 0 && cellValues[cursorX][cursorY] == 10)) {
                                if (!revealArea(cursorX, cursorY)) {
                                    // 地雷を公開して失敗
                                    state = 2;
                                    pendingKeys = 0;
                                    message = "残念！";
                                    hint = "Push Reset";
                                } else if (unrevealed <= mineCount) {
                                    // 全セル解除 = クリア
                                    state = 2;
                                    message = "クリアタイム" + elapsedMillis / 1000L + "秒";
                                    hint = "Push Reset";
                                    pendingKeys = 0;
                                }
                            }
                        } else {
                            // 通常の公開
                            dirty[cursorX][cursorY] = true;
						    // Opening a hidden cell: a mine ends the game, a 10 floods outward
						    // through revealArea, and then the win check runs.
						    unrevealed--;
                            if (cellValues[cursorX][cursorY] == 9) {
                                cellStates[cursorX][cursorY] = 9;
                                state = 2;
                                pendingKeys = 0;
                                message = "残念！";
                                hint = "Push Reset";
                            } else {
                                cellStates[cursorX][cursorY] = cellValues[cursorX][cursorY];
                                if (cellValues[cursorX][cursorY] == 10) {
                                    revealArea(cursorX, cursorY);
                                }
                                if (unrevealed <= mineCount) {
                                    state = 2;
                                    message = "クリアタイム" + elapsedMillis / 1000L + "秒";
                                    hint = "Push Reset";
                                    pendingKeys = 0;
                                }
                            }
                        }
                    }

                    // フラッグ設置/解除
                    if (((pendingKeys ^ prevKeys) & GAME_C_PRESSED) != 0) {
                        // Only hidden (12) and flagged (11) cells toggle, and opened cells are
                        // left alone. A new flag needs placedFlags below mineCount.
                        switch (cellStates[cursorX][cursorY]) {
                            case 11:
                                cellStates[cursorX][cursorY] = 12;
                                dirty[cursorX][cursorY] = true;
                                placedFlags--;
                                break;
                            case 12:
                                if (mineCount > placedFlags) {
                                    cellStates[cursorX][cursorY] = 11;
                                    dirty[cursorX][cursorY] = true;
                                    placedFlags++;
                                }
                                break;
                        }
                    }

                    // リセット押下
                    if (((pendingKeys ^ prevKeys) & GAME_B_PRESSED) != 0) {
                        // Reset leaves state at 0 and breaks to the outer loop, which deals a new
                        // round.
                        break;
                    }

                    // カーソルと描画更新
                    cursorSprite.setPosition(cursorX << 4, cursorY << 4);
                    // Copies only the changed cells into the TiledLayer, then clears their marks.
                    for (int y = 0; y < rows; y++)
                        for (int x = 0; x < cols; x++) {
                            if (dirty[x][y]) {
                                tiledLayer.setCell(x, y, cellStates[x][y]);
                                dirty[x][y] = false;
                            }
                        }
                }

                // 結果表示状態 (state==2)
                if (state == 2) {
                    // After a win or loss only reset is read. It sets state 0 and leaves the loop
                    // for a new deal.
                    if (((pendingKeys ^ prevKeys) & GAME_B_PRESSED) != 0) {
                        state = 0;
                        break;
                    }
                } else {
                    // ポーズトグル
                    if (((pendingKeys ^ prevKeys) & GAME_A_PRESSED) != 0) {
                        // Flips only between 0 and 1, since this branch never sees state 2.
                        state ^= 1;
                        message = "P A U S E ! !";
                        hint = "Press Pause";
                        if (state == 0) {
                            // Shifts the start time so paused time is not counted. E.g. 30000 ms
                            // elapsed and a resume at time T gives startTime = T - 30000.
                            startTime = System.currentTimeMillis() - elapsedMillis;
                        }
                    }
                }

                // 入力反映
                pendingKeys &= ~(GAME_A_PRESSED | GAME_B_PRESSED | GAME_C_PRESSED);
                prevKeys = pendingKeys;

                // 描画: 背景クリア
                graphics.setColor(0xbcbcbc);
                // Clears only the band above the grid, whose height is half the spare screen
                // height.
                graphics.fillRect(0, 0, getWidth(), (getHeight() - (rows << 4)) >> 1);
                // 未設置フラッグ数
                graphics.setColor(0x000000);
                // Each number is drawn in black one pixel down and right, then in red at the
                // origin, which gives a shadow.
                graphics.drawString((mineCount - placedFlags) + " mines", 1, 1, Graphics.TOP | Graphics.LEFT);
                // 経過秒数
				graphics.drawString(String.valueOf(elapsedMillis / 1000L), getWidth(), 1, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(0xff0000);
                graphics.drawString((mineCount - placedFlags) + " mines", 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(String.valueOf(elapsedMillis / 1000L), getWidth() - 1, 0, Graphics.TOP | Graphics.RIGHT);
                // Subtraction binds tighter than the shift, so this centres the 240-pixel grid.
                // E.g. a 240 by 320 screen gives an offset of (0, 40).
                layerManager.paint(graphics, getWidth() - (cols << 4) >> 1, getHeight() - (rows << 4) >> 1);

                // ポーズまたは結果用オーバーレイ
                if (state != 0) {
					// Draws a 60-pixel band centred vertically. The text is drawn in white one
					// pixel off, then in black on top.
					graphics.drawImage(overlayImage, 0, getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
					graphics.setColor(255, 255, 255);
					graphics.drawString(message, getWidth() / 2 + 1, getHeight() / 2 - 11, Graphics.BASELINE | Graphics.HCENTER);
					graphics.drawString(hint, getWidth() / 2 + 1, getHeight() / 2 + 13, Graphics.BASELINE | Graphics.HCENTER);
					graphics.setColor(0, 0, 0);
					graphics.drawString(message, getWidth() / 2, getHeight() / 2 - 12, Graphics.BASELINE | Graphics.HCENTER);
					graphics.drawString(hint, getWidth() / 2, getHeight() / 2 + 12, Graphics.BASELINE | Graphics.HCENTER);
					graphics.drawRect(0, getHeight() / 2 - 30, getWidth() - 1, 60);
                }

				flushGraphics();
				
                // フレームレート約60fps
                try {
                    // A 17 ms sleep gives roughly 60 frames per second, not counting the time
                    // spent drawing.
                    Thread.sleep(17);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 周囲セルを再帰的に公開
	private boolean revealArea(int x, int y) {
        // Opens every hidden neighbour of (x, y), but not (x, y) itself, and recurses on each
        // newly opened 10, so a region of zeros opens along with its numbered border. It returns
        // false if any opened neighbour is a mine. Only cells still at 12 are touched, so flags
        // are kept and each cell opens once, which ends the recursion.
        boolean safe = true;
        for (int i = 0; i < 8; i++) {
		 if (x + dx[i] < 0 || x + dx[i] >= cols) continue;
            if (y + dy[i] < 0 || y + dy[i] >= rows) continue;
            if (cellStates[x + dx[i]][y + dy[i]] == 12) {
                dirty[x + dx[i]][y + dy[i]] = true;
                unrevealed--;
                cellStates[x + dx[i]][y + dy[i]] = cellValues[x + dx[i]][y + dy[i]];
                if (cellValues[x + dx[i]][y + dy[i]] == 9) {
                    safe = false;
                }
                if (cellValues[x + dx[i]][y + dy[i]] == 10) {
                    revealArea(x + dx[i], y + dy[i]);
                }
            }
        }
		return safe;
    }

    // 周囲の地雷数をカウント
	private static int countAdjacentMines(int x, int y) {
        int count = 0;
        for (int i = 0; i < 8; i++) {
		 if (x + dx[i] < 0 || x + dx[i] >= cols) continue;
            if (y + dy[i] < 0 || y + dy[i] >= rows) continue;
            count += cellValues[x + dx[i]][y + dy[i]] == 9 ? 1 : 0;
        }
		 return count;
    }

    // フィールド中心に最も近い安全領域のセルを最初に公開
    private void revealCenter() {
        // Starts above any reachable Manhattan distance, since the largest distance from (7, 7) is
        // 14.
        int minDistance = cols + rows, bestX = 0, bestY = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (cellValues[x][y] != 10) continue;
                // The strict comparison keeps the first cell in row-by-row order among cells tied
                // at the same distance.
                if (minDistance > Math.abs(x - cols / 2) + Math.abs(y - rows / 2)) {
                    bestX = x;
                    bestY = y;
                    minDistance = Math.abs(x - cols / 2) + Math.abs(y - rows / 2);
                }
            }
        }
        unrevealed--;
        dirty[bestX][bestY] = true;
        if (cellValues[bestX][bestY] != 9) {
            cellStates[bestX][bestY] = cellValues[bestX][bestY];
            if (cellValues[bestX][bestY] == 10) {
                revealArea(bestX, bestY);
            }
            // A single flood can win at once when few safe cells lie outside the opened region.
            if (unrevealed <= mineCount) {
                state = 2;
				message = "クリアタイム" + elapsedMillis / 1000L + "秒";
                hint = "Push Reset";
            }
        }
    }

    // LCDUIコマンド入力ハンドラ
	public final void commandAction(Command event, Displayable display) {
        switch (event.getCommandType()) {
            case Command.CANCEL:
                pendingKeys |= GAME_B_PRESSED;
				 break;
            case Command.STOP:
                pendingKeys |= GAME_A_PRESSED;
                break;
        }
    }

    /** キー押下ハンドラ */
	public final void keyPressed(int key) {
        // Negative codes are device keys and are mapped to game actions. Number keys keep their
        // positive codes, which never equal the game action values, so both can share this switch.
        if (key < 0) key = getGameAction(key); // 十字キー・決定キーはゲームアクションへ
		 switch (key) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                // 上移動;
                pendingKeys |= UP_PRESSED;
				 break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // 左移動;
                pendingKeys |= LEFT_PRESSED;
				 break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                // 右移動;
                pendingKeys |= RIGHT_PRESSED;
				 break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                // 下移動;
                pendingKeys |= DOWN_PRESSED;
				 break;
            case Canvas.KEY_NUM1:
                // 左上移動;
                pendingKeys |= UP_PRESSED | LEFT_PRESSED;
				 break;
            case Canvas.KEY_NUM3:
                // 右上移動;
                pendingKeys |= UP_PRESSED | RIGHT_PRESSED;
				 break;
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                pendingKeys |= FIRE_PRESSED;
				 break;
            case Canvas.KEY_NUM7:
                // 左下移動;
                pendingKeys |= LEFT_PRESSED | DOWN_PRESSED;
				 break;
            case Canvas.KEY_NUM9:
                // 右下移動;
                pendingKeys |= RIGHT_PRESSED | DOWN_PRESSED;
                break;
            // # resets and * pauses, matching the two commands.
            case Canvas.KEY_POUND:
                pendingKeys |= GAME_B_PRESSED;
				 break;
            case Canvas.KEY_STAR:
                pendingKeys |= GAME_A_PRESSED;
				 break;
            // 0 or GAME_C toggles a flag.
            case Canvas.KEY_NUM0:
            case Canvas.GAME_C:
                pendingKeys |= GAME_C_PRESSED;
				 break;
			 default:
				 break;
		 }
    }

    /** キー解除時に押下状態リセット */
	public final void keyReleased(int key) {
        // Clearing both fields on any release makes the next press count as a change, but it also
        // drops every other key still held.
        pendingKeys = 0;
		 prevKeys = 0;
    }
}
