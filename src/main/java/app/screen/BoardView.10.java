package app.screen;

import game.battle.BattleUnit;
import battle.Effect;
import game.battle.Square;
import game.battle.Unit;
import game.Game;
import ralrarex.android.anim.Tween;
import ralrarex.android.geom.Bounds;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Animation;
import ralrarex.android.util.Display;
import app.model.ShopItem;

public final class BoardView extends ScreenBase {
    public int moveto;
    public boolean centerPending;
    public boolean scrollLock;
    protected long startTime;
    protected long elapsedTime;

    // 状態
    public int mode;

    private int anchorY;
    private boolean cancelled;
    private int cursorCol;
    private int cursorRow;
    private int pickedIndex;
    private Square cursor;
    private int[] cursorArea;
    private int[] savedView;
    private boolean guideShown;
    private int viewX;
    private int viewY;
    private int fadeTimer;
    private int hintCount;
    private int activeIndex;
    private int facing;
    private boolean[][] blocked;
    private int[][] costGrid;
    private int blinkPhase;
    private int selectedCol;
    private int selectedRow;
    private int anchorX;
    public int col;
    public int count;
    public int buildProgress;
    public BattleUnit targetUnit;
    public Effect activeDish;
    public boolean autoTrack;
    public Square focusSquare;
    public int coinCount;
    public int coinsSpent;
    public int count2;
    public int cookLimit;
    public long startTime2;
    public Animation panel;
    public int dateAnimFrame;
    public Animation cartItems;
    protected int phase;

    // 日付
    private int[] digitFrames = new int[2];

    /**
     * Per-frame input handler for the board, branching on mode. It returns true from the
     * fall-through end; the early exits return either canHandle's result or false.
     */
    private boolean updateing() {

        boolean ignore_input = false;

        // 経過時間(ミリ秒)
        long now = System.currentTimeMillis();
        // Clamp the frame delta to 0..1000 ms so a clock jump or a long pause cannot produce a
        // negative or huge step. startTime is then reset so the next call measures from now.
        elapsedTime = Game.clamp(
                now - startTime, 0L, 1000L);
        // 最後に呼ばれたときの時刻を記憶
        startTime = now;

        // カーソルの判定範囲
        final int PLAYER_RANGE_X = 15;
        final int PLAYER_RANGE_Y = 25;

        if( mode == 0 ){

            // Ticks down every frame in mode 0. Finding a unit or cart sets it to 6, so a
            // highlight that is no longer under the cursor stays for about six frames before it is
            // dropped.
            hintCount--;

            int player_x = data.status.values[5];
            int player_y = data.status.values[6];

            if( movePlayer() ){

                // カーソル下のユニットを探す
                BattleUnit piece = null;
                for( int i=0; i < data.units.size; i++ )
                {
                    BattleUnit unit = (BattleUnit)data.units.items[i];
                    if( unit.kind != 1 ) continue;
                    if( unit.active == false ) continue;

                    int[] c = unit.counters[0];
                    // Hit box above the unit's anchor, with the edges excluded. Example: c[5]=100,
                    // hitCount2=0, c[6]=200, rangeBonus=0 gives x in 93..107 exclusive (15/2 = 7)
                    // and y in 175..200 exclusive.
                    int left = c[5] - unit.hitCount2 - PLAYER_RANGE_X / 2;
                    int top = c[6] - unit.rangeBonus - PLAYER_RANGE_Y;
                    if( left < player_x && player_x < left + PLAYER_RANGE_X
                            && top < player_y && player_y < top + PLAYER_RANGE_Y ) {

                        // Only a busy unit can be picked; the first match in list order wins.
                        if( unit.isBusy() ){
                            piece = unit;
                            break;
                        }
                    }
                }

                Effect item = findNearestCart(player_x, player_y,
                        PLAYER_RANGE_X / 2);

                // The order matters. While a unit stays highlighted and none is under the cursor,
                // the frame is spent only on expiring it, so a cart found this frame is not picked
                // up until the unit is cleared. A unit also wins over a cart when both are in
                // range.
                if( piece == null && targetUnit != null ){
                    Square tile = getFocusTile();
                    if( tile != null && tile.isMovable() ){
                        targetUnit = null;
                    }

                    if( hintCount <= 0 ){
                        targetUnit = null;
                    }
                }else if( item == null && activeDish != null ){
                    Square tile = getFocusTile();
                    if( tile != null && tile.isMovable() ){
                        activeDish = null;
                    }

                    if( hintCount <= 0 ){
                        activeDish = null;
                    }
                }else if( piece != null ){
                    targetUnit = piece;
                    activeDish = null;
                    hintCount = 6;
                }else if( item != null ){
                    targetUnit = null;
                    activeDish = item;
                    hintCount = 6;
                }

                // プレイヤーが移動したら自動移動を解除
                autoTrack = false;

            } else {
                // プレイヤーが移動してない場合
                if( !autoTrack && fadeTimer > 0 ){

                    // The player is standing still, so the search only runs when not auto-tracking
                    // and while fadeTimer is positive. Unlike the moving branch, it never clears
                    // an existing highlight.
                    BattleUnit target = null;
                    for( int i=0; i < data.units.size; i++ ) {
                        BattleUnit unit = (BattleUnit)data.units.items[i];
                        if( unit.kind != 1 ) continue;
                        if( unit.active == false ) continue;
                        if( unit.isBusy() == false ) continue;

                        int[] c = unit.counters[0];
                        if( Bounds.contains(
                                player_x,
                                player_y,
                                c[5] - unit.hitCount2 - PLAYER_RANGE_X / 2,
                                c[6] - unit.rangeBonus - PLAYER_RANGE_Y,
                                PLAYER_RANGE_X,
                                PLAYER_RANGE_Y ) ) {

                            target = unit;
                            break;
                        }
                    }

                    Effect item = findNearestCart(player_x, player_y,
                            PLAYER_RANGE_X / 2);
                    if( target != null ){
                        targetUnit = target;
                        activeDish = null;

                        hintCount = 6;
                    }else if( item != null ){
                        targetUnit = null;
                        activeDish = item;
                        hintCount = 6;
                    }
                }
            }

            // 自動移動
            if( autoTrack ){

                // The cart takes precedence over the unit. A cart whose state has left 0 ends
                // tracking.
                if( activeDish != null ){

                    if( activeDish.state == 0 ){

                        int[] pos = null;

                        if( activeDish.owner != null ){

                            pos = activeDish.owner.getPosition(activeDish.slot);
                        }

                        placeAt(pos[0], pos[1]);
                    }else{

                        // 自動移動解除
                        activeDish = null;
                        autoTrack = false;
                    }

                }else if( targetUnit != null ){

                    // ユニットに移動
                    placeAt(
                            targetUnit.baseAttack,
                            targetUnit.baseY2
                                    - targetUnit.getDefenseBonus() - 10);

                }else{

                    // 自動移動終了
                    autoTrack = false;
                }
            }

            // Confirm follows the same priority: highlighted unit, then cart, then the movable
            // tile under the cursor.
            if( uiManager.isTriggered(1048576) ) {
                Command cmd = null;

                if( targetUnit != null ){

                    if( autoTrack ){

                        cmd = new Command(35);
                        cmd.unit = targetUnit;
                        cmd.unitType = targetUnit.getUnitType();

                        canHandle(cmd);

                        // The unit and cart paths return false whatever canHandle did. Only the
                        // tile path passes canHandle's result on.
                        return ignore_input;
                    }

                    attachUnit(targetUnit);

                    return ignore_input;

                }

                if( activeDish != null ){

                    cmd = new Command(25);
                    cmd.animation =
                            new Animation();
                    cmd.animation.setup(activeDish.animationId);
                    cmd.effect = activeDish;

                    canHandle(cmd);

                    return ignore_input;

                }

                Square tile = getFocusTile();
                if( tile != null ){
                    if( tile.isMovable() ){

                        cmd =
                                new Command(22);
                        cmd.square = tile;

                        return canHandle(cmd);
                    }
                }
            }

        }

        else if( mode == 1 ){

            movePlayer();

            Square tile = getFocusTile();

            // col and count hold the column and row of the last placement. The cool-down is
            // cleared as soon as the cursor leaves that tile, so only a repeat on the same tile is
            // held back.
            if( tile == null || buildProgress > 0 ){
                if( tile == null || tile.col != col || tile.row != count ){

                    // 連続設置させない
                    buildProgress = 0;
                }
            }

            updateTarget();

            if( uiManager.isTriggered(1048576) && tile != null ){

                ShopItem unit = data.shopItems[activeIndex];

                // Placement proceeds only where blocked is true. Otherwise the code in costGrid
                // for that cell is turned into the error message shown.
                if( !blocked[tile.row][tile.col] ){

                    int i = costGrid[tile.row][tile.col];
                    return canHandle( Command.message(getErrorMessage(i)) );

                }else if( unit.zOrder > data.status.amounts[0] ){

                    return canHandle(
                            Command.message("資金が足りません") );
                }

                int x, y;
                int bx, by;

                // 設置OK
                data.playSound(100);
                // Funds are charged and the record logged before anything is placed; nothing below
                // refunds them.
                data.addExpense(unit.zOrder, 1);

                data.addRecord(6);

                // The footprint extends up and to the left of the cursor tile. Example: bx=2, by=3
                // at (col 10, row 20) touches cols 9..10 and rows 18..20.
                bx = unit.getOffsetX(facing);
                by = unit.getOffsetY(facing);


                // 下から座標を計算
                for( y = 0; y < by; y++ ){

                    for( x = 0; x < bx; x++ ){

                        // There is no bounds check here: tile.row - (by-1) and tile.col - (bx-1)
                        // must be at least 0.
                        Square cell = data.map.cells[tile.row - y][tile.col - x];

                        if( (cell.hasTileFlag(4)
                                || cell.getTileType() == 1 )
                                && !cell.startsWithStep(
                                cell.getTileId()) ){

                            cell.insertPathStep(
                                    cell.getTileId(),
                                    cell.getVariant(),
                                    0 );
                        }
                    }
                }

                // Items with flag 32 carry a limited stock in bonus. It is decremented per
                // placement and floored at 0.
                if( unit.hasFlag(32) ){
                    int n = data.shopItems[activeIndex].bonus - 1;
                    data.shopItems[activeIndex].bonus = Game.max(n, 0);
                }

                // 施設設置
                data.map.place(
                        activeIndex,
                        tile.col, tile.row,
                        false, facing );

                // With the stock used up, leave build mode. Otherwise reselect the same item and
                // facing so the next one can be placed right away.
                if( data.shopItems[activeIndex].hasFlag(32)
                        && data.shopItems[activeIndex].bonus <= 0 ){

                    data.playSound(100);

                    setMode(0);

                }else{

                    // 再選択
                    selectUnit( activeIndex, false, null, facing );
                }

                col = tile.col;
                count = tile.row;

                // Starts the cool-down that the check above clears once the cursor moves off this
                // tile.
                buildProgress = 40;
                clearSelectionFlag();

                checkHarvest();
                data.map.refresh();

            }else if( data.isKeyPressed(2) ){
                // スクロールに戻る

                data.playSound(100);
                setMode(0);

            }else if( data.isKeyPressed(9) ){
                // 回転
                cancelled = true;
                cycleSelectedType();
            }

        }

        else if( mode == 3 ){

            // While flag 251 is unset and values[34] is positive, this mode skips all input and
            // jumps straight to cell [30][19].
            if( !data.isFlagSet(251) && data.status.values[34] > 0 ){
                guideShown = true;
                selectTile(data.map.cells[30][19]);
                return true;
            }

            movePlayer();

            int[] cell = data.map.toCell(data.status.values[5], data.status.values[6]);

            // 移動中にカーソルのマスが変わったら表示を更新
            if( selectedCol != -1
                    && (cursorCol != cell[0] || cursorRow != cell[1])
                    && data.shopItems[pickedIndex].moveType == 3 ){

                refreshMovePreview();
                blinkPhase = -5;
            }

            if( uiManager.isTriggered(1048576) ){

                // The second confirm commits the pending move. Auto refresh is switched off so
                // applyCellRules does not rebuild the map per cell; links and index are then
                // rebuilt once.
                if( selectedCol != -1 ){

                    data.addRecord(7);
                    data.map.autoRefresh = false;
                    applyCellRules();
                    data.map.autoRefresh = true;
                    data.map.rebuildLinks();
                    data.map.rebuildIndex();
                    resetCursor();
                    refreshMode();
                    clearSelectionFlag();

                }else{

                    Square tile = getFocusTile();
                    if( tile != null && blocked[tile.row][tile.col] ){

                        // A flag-128 tile is picked up to be moved. Any other tile is removed, or
                        // for kind 43 edited in mode 6.
                        if( tile.hasTileFlag(128) ){

                            pickedIndex = tile.getTileId();
                            selectedCol = tile.col;
                            selectedRow = tile.row;

                            if( data.shopItems[pickedIndex].moveType == 3 ){
                                refreshMovePreview();
                            }

                        }else{

                            ShopItem item = tile.getItem();
                            Square origin = tile.getOrigin();

                            // Removing a flag-32 item returns one to its stock, the reverse of the
                            // decrement on placement.
                            if( tile.hasTileFlag(32) ){
                                int index = tile.getTileId();
                                data.shopItems[index].bonus++;
                            }

                            if( item.kind == 43 ){

                                cursor = tile;
                                // Rectangle as {left col, top row, width, height}, taken back from
                                // the origin by span-1. Example: origin (12, 8) with spans 3×2
                                // gives {10, 7, …}. The view is saved so it can be restored after
                                // mode 6.
                                cursorArea = new int[]{
                                        origin.col - (origin.getSpanX() - 1),
                                        origin.row - (origin.getSpanY() - 1),
                                        item.width,
                                        item.height };
                                savedView = new int[]{ viewX, viewY };
                                setMode(6);

                            }else{

                                data.addRecord(7);
                                data.map.remove(tile, true);
                                refreshMode();
                            }
                        }
                    }
                }

                checkHarvest();
                data.map.refresh();

            }else if( data.isKeyPressed(2) ){

                resetCursor();
                data.playSound(100);
                setMode(0);
            }

        }

        else if( mode == 2 ){

            movePlayer();

            int[] cell = data.map.toCell(data.status.values[5], data.status.values[6]);

            // 移動中にカーソルのマスが変わったら表示を更新
            if( selectedCol != -1
                    && (cursorCol != cell[0] || cursorRow != cell[1])
                    && data.shopItems[activeIndex].moveType == 3 ){

                updateSlot(activeIndex, facing);
                blinkPhase = -5;
            }

            Square tile = getFocusTile();

            if( uiManager.isTriggered(1048576) ){

                // Two-press flow: the first confirm fixes the start cell, and the second checks
                // calcCost against funds, then charges and applies.
                if( selectedCol == -1 ){

                    if( tile != null ){

                        selectedCol = tile.col;
                        selectedRow = tile.row;
                        updateCursorCell();

                        if( data.shopItems[activeIndex].moveType == 3 ){
                            updateSlot(activeIndex, facing);
                        }
                    }

                }else{

                    int cost = calcCost();
                    if( cost > data.status.amounts[0] ){

                        return canHandle(
                                Command.message("資金が足りません") );
                    }

                    data.addRecord(6);
                    data.addExpense(cost, 1);

                    // Seats are counted before and after so the message reports only the increase,
                    // e.g. 14 then 17 reports 3.
                    int seatsBefore = data.countSeats();

                    data.map.autoRefresh = false;
                    applyCellRules();
                    data.map.autoRefresh = true;
                    data.map.rebuildLinks();
                    data.map.rebuildIndex();
                    resetCursor();

                    selectUnit( activeIndex, false, null, facing );

                    clearSelectionFlag();
                    checkHarvest();
                    data.map.refresh();

                    int seatsAfter = data.countSeats();
                    if( seatsAfter > seatsBefore ){

                        data.playSound(100);
                        data.showMessage(0,
                                formatMessage("座席が <0>つ増えました!!", seatsAfter - seatsBefore),
                                100, 0, 44, 0);
                    }
                }

            }else if( data.isKeyPressed(2) ){

                resetCursor();
                data.playSound(100);
                setMode(0);

            }else if( data.isKeyPressed(9) ){

                cycleSelectedType();

            }else if( data.isKeyPressed(16) ){

                // 選択を取り消す
                resetCursor();
                data.playSound(100);
                // Key 16 drops only the start cell and stays in this mode, unlike key 2, which
                // leaves it.
                selectedCol = -1;
                selectedRow = -1;
                updateCursorCell();
            }

        }

        else if( mode == 4 ){

            boolean movedcursor = false;

            movePlayer();

            // cancelled is set by rotation. It suppresses the moved-cursor target update.
            if( activeIndex != -1 && !cancelled ){

                Square tile = getFocusTile();

                if( anchorX != tile.col
                        || anchorY != tile.row
                        || tile.getVariant() != facing ){

                    movedcursor = true;
                }
            }

            if( movedcursor ){

                updateTarget();
            }

            Square tile = getFocusTile();

            if( uiManager.isTriggered(1048576) && tile != null ){

                if( activeIndex != -1 ){
                    // 配置

                    if( blocked[tile.row][tile.col] ){

                        ShopItem unit = data.shopItems[activeIndex];

                        Square anchor = data.map.cells[
                                anchorY][
                                anchorX];
                        Unit piece = anchor.getRegion();

                        // Dropping on the anchor tile: with the same facing this only deselects;
                        // with a new facing the item is rebuilt in place without the 5000 charge.
                        if( tile.col == anchorX && tile.row == anchorY ){

                            // 元の位置

                            if( tile.getVariant() == facing ){

                                computeMoveRange(null);

                            }else{

                                // supplyAmount, and for rarity 4 the attached unit's level, are
                                // saved before removal because place() creates a fresh region.
                                int containtank = piece.supplyAmount;

                                int beforeadder;
                                if( piece.target != null
                                        && piece.type.rarity == 4 ){

                                    beforeadder = piece.target.level;
                                }
                                else{

                                    beforeadder = -1;
                                }

                                // 向きを変更
                                data.map.roadCheck = false; // 道路判定無視
                                // Removed with road checks off, so taking the old piece away does
                                // not fail on road rules mid-rotation; they are restored at once.
                                data.map.remove(tile, true );
                                data.map.roadCheck = true;

                                for( int y = 0; y < unit.height; y++ ){
                                    for( int x = 0; x < unit.height; x++ ){

                                        Square cell =
                                                data.map.cells[
                                                        tile.row
                                                                - y][
                                                        tile.col
                                                                - x];

                                        if( (cell.hasTileFlag(4)
                                                || cell.getTileType() == 1 )
                                                && !cell.startsWithStep(
                                                cell.getTileId()) ){

                                            cell.insertPathStep(
                                                    cell.getTileId(),
                                                    cell.getVariant(),
                                                    0 );
                                        }
                                    }
                                }

                                Unit placed =
                                        data.map.place(
                                                unit.kind,
                                                tile.col, tile.row,
                                                true, facing ).getRegion();

                                // Any unit the new region came with is removed and replaced by one
                                // at the saved level, linked both ways to the region.
                                if( beforeadder != -1 ){

                                    if( placed.target != null ){

                                        data.removeUnit(placed.target);

                                    }

                                    placed.target = null;

                                    BattleUnit t = data.spawnUnit(0, beforeadder);
                                    int[] next = placed.getTileRow(1, 0);

                                    t.target2 = placed;
                                    t.attacker = placed;

                                    t.setFacing(next[0]);
                                    t.frameCount = placed.type.groupId;
                                    t.attackCooldown = 0;
                                    t.setPhase(2);

                                    placed.target = t;

                                    // In status 2 or 3 the respawned unit gets flag 2 and starts
                                    // in phase 1 instead of 2.
                                    if( data.status.values[26] == 3
                                            || data.status.values[26] == 2 ){
                                        t.flags |= 2;

                                        t.setPhase(1);
                                    }

                                }

                                placed.supplyAmount = containtank;

                                computeMoveRange(null);

                            }

                        }else{

                            // Relocation carries supplyAmount and rallyPoint over to the new
                            // region.
                            int containtank = piece.supplyAmount;
                            int bonus = piece.rallyPoint;

                            // 元の位置から撤去
                            data.map.remove(anchor, true );

                            data.addRecord(6);

                            data.addExpense(5000, 1);

                            for( int y = 0; y < unit.height; y++ ){
                                for( int x = 0; x < unit.height; x++ ){

                                    Square cell2 =
                                            data.map.cells[
                                                    tile.row - y][tile.col - x];

                                    if( (cell2.hasTileFlag(4)
                                            || cell2.getTileType() == 1 )
                                            && !cell2.startsWithStep(
                                            cell2.getTileId()) ){

                                        cell2.insertPathStep(
                                                cell2.getTileId(),
                                                cell2.getVariant(),
                                                0 );
                                    }
                                }
                            }

                            Unit placed =
                                    data.map.place(
                                            unit.kind,
                                            tile.col, tile.row,
                                            false, facing ).getRegion();

                            placed.supplyAmount = containtank;
                            placed.rallyPoint = bonus;

                            computeMoveRange(null);

                            buildProgress = 40;
                            clearSelectionFlag();

                            data.map.refresh();

                        }
                    }

                }else if( blocked[tile.row][tile.col] ){
                    // 選択

                    if( 5000L > data.status.amounts[0] ){

                        // Picking an item to relocate needs 5000 in funds, the same sum charged
                        // when it is dropped elsewhere.
                        return canHandle(
                                Command.message("資金が足りません") );
                    }

                    computeMoveRange(tile);
                }

            }else if( data.isKeyPressed(2) ){
                // スクロールに戻る

                data.playSound(100);
                setMode(0);

            }else if( data.isKeyPressed(9) ){
                // 回転
                cancelled = true;
                cycleSelectedType();
            }

        }

        return true;
    }

    /**
     * Rotates to the next facing listed in the item's levelTable, then rebuilds the placement
     * grids.
     */
    private void cycleSelectedType() {

        ShopItem unit = data.shopItems[activeIndex];

        // 向きを次の候補に切り替える
        for( int i = 0; i < unit.levelTable.length; i++ ){
            // Wraps around: with facings {0,1,2,3}, 3 becomes 0. If the current facing is not
            // listed, it stays unchanged.
            if( unit.levelTable[i][1] == facing ){
                facing = unit.levelTable[
                        (i + 1) % unit.levelTable.length][1];

                break;
            }
        }

        // When relocating, the grids are computed around the piece's anchor cell so its own
        // footprint is taken into account.
        if( mode == 4
                && activeIndex != -1 ){

            updateGrids(data.map.cells[
                    anchorY][
                    anchorX]);

        } else {
            updateGrids(null);
        }

        blinkPhase = 0;
    }

    /**
     * Redraws the status bar image only when a shown value has changed since the last draw.
     */
    private void drawStatusBar() {

        boolean redraw = false;

        int seconds = data.getClockSeconds();
        // 30分単位に切り捨てた時刻(分)
        int hour = seconds / 60 / 30 * 30;

        int[] intData = data.status.values;
        long[] longData = data.status.amounts;

        int clockFrame = 0;
        if( data.getDisplayType() == 2 )
            clockFrame = 4;
        else
            clockFrame = Game.iconForMonth(
                    intData[2]);

        // Cached values: coinsSpent holds the year, count2 the month, cookLimit the minute of day
        // rounded down to 30, startTime2 the funds and coinCount the clock icon. A running date
        // animation forces a redraw every frame.
        redraw = ( coinsSpent != intData[1]
                || count2 != intData[2]
                || cookLimit != hour
                || startTime2 != longData[0]
                || dateAnimFrame != Integer.MAX_VALUE
                || coinCount != clockFrame );

        if( !redraw )
            // 再描画しない
            return;

        // ステータスバー描画
        Graphics graphics = uiManager.getGraphics(
                data.statusBarImage);

        data.sprites.draw(
                graphics,
                0, 0,
                1, 0 );

        int x, y;
        x = data.screen.getWidth() - 139;
        y = 0;

        data.sprites.draw(
                graphics,
                139, 0,
                1, 1 );
        data.sprites.draw(graphics,
                x + 139 - 3,
                y,
                1, 2 );

        Game.drawBar(
                graphics,
                142, 0,
                data.sprites.images[1], 3,
                x - 6, -1 );

        // 年
        if( Display.isAlternateLayout() ){
            data.sprites.draw(
                    graphics,
                    11 + 36, 6,
                    0, 0 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[1] + 1,
                    9 + 36, 6, 0, 4 );
        } else if( data.status.values[1] + 1 < 100 ){
            data.sprites.draw(
                    graphics,
                    11 + 15, 6,
                    0, 0 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[1] + 1, 24 + 36, 6, 0, 4 );
        } else {
            data.sprites.draw(
                    graphics,
                    11 + 13, 6,
                    0, 0 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[1] + 1,
                    28 + 36, 6, 0, 4 );
        }

        coinsSpent = data.status.values[1];

        // 月
        if( Display.isAlternateLayout() ){
            data.sprites.draw(
                    graphics,
                    47 + 36, 6,
                    0, 1 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[2] + 1,
                    45 + 36, 6, 0, 4 );
        } else {
            data.sprites.draw(
                    graphics,
                    29 + 36, 6,
                    0, 1 );
            data.drawNumber(
                    graphics,
                    37, data.status.values[2] + 1,
                    62 + 36, 7, 0, 4 );
        }

        count2 = data.status.values[2];

        // 時間帯の表示(午前/午後)
        int ampm = seconds < 43200 ? 0 : 1;

        // 43200 seconds is noon.
        data.sprites.draw(
                graphics,
                63 + 36, 4,
                12, ampm );

        // hour is in minutes since midnight. Example: 50400 s → 840 min → 14 % 12 = 2, m = 0.
        int h = hour / 60 % 12;
        int m = hour % 60;
        // m is only ever 0 or 30, so this pads 0 to "00".
        String zero = m < 10 ? "0" : "";

        data.drawNumberText(
                graphics,
                38, "", h, "",
                80 + 36,
                10, 0, 4 );
        data.drawNumberText(
                graphics,
                38, zero, m, "", 80 + 36 + 21,
                10, 0, 4 );

        data.symbols.draw(
                graphics,
                81 + 36, 10,
                38, 10 );

        cookLimit = hour;

        // Integer.MAX_VALUE marks no date animation running.
        if( dateAnimFrame == Integer.MAX_VALUE ){

            int dateFrame = Game.iconForMonth(
                    data.status.values[2]);

            if( data.getDisplayType() == 2 )
                dateFrame = 4;

            data.sprites.draw(graphics,
                    0, 0,
                    11, dateFrame );
            coinCount = dateFrame;

        } else {

            boolean joke =
                    data.getDisplayType() == 2;

            if( joke ){
                digitFrames[0] = 4;
                digitFrames[1] =
                        Game.iconForMonth(
                                data.status.values[2]);
            } else {
                digitFrames[0] =
                        Game.iconForMonth(
                                data.status.values[2]);
                digitFrames[1] = 4;
            }

            // Clip to the icon box so the sliding icons do not paint outside it.
            graphics.setClip(
                    1, 1,
                    24, 21 );

            dateAnimFrame++;

            // アイコンを縦にスライドさせて切り替える
            int offset = Tween.interpolate(
                    0, 24, 15, dateAnimFrame,
                    50 );

            // The two icons are drawn 24 pixels apart. As offset moves, one slides out of the clip
            // while the other slides in; in display type 2 the order is swapped.
            data.sprites.draw(
                    graphics,
                    0,
                    offset - 24,
                    11, digitFrames[0] );
            data.sprites.draw(
                    graphics, 0, offset,
                    11, digitFrames[1] );

            // After 15 frames the animation stops.
            if( dateAnimFrame >= 15 )
                dateAnimFrame = Integer.MAX_VALUE;

            graphics.resetClip();

            // Forces a redraw on the next frame, so the static icon replaces the last animation
            // frame.
            coinCount = -1;
        }

        // 所持資金の表示
        x = renderer.getWidth() - 6 - 3;
        // Negative funds are drawn in red.
        if( longData[0] >= 0 )
            graphics.setColor( Graphics.rgb(0, 0, 0) );
        else
            graphics.setColor( Graphics.rgb(0xff, 0, 0) );

        graphics.drawString(
                formatYen(longData[0]),
                x,
                6,
                Graphics.rgb(255, 255, 255),
                4);

        startTime2 = longData[0];
    }
}
