/*
 * Turns one tab-separated record into an item's fields, and builds the per-position tables for
 * that item from its sub stage and the static skill rows. The constructor parses the record and
 * derives the stat selection (`selected`, `twoSlots`, `chosen`, `counters`). `load` resets runtime
 * state and, when a sub stage exists, fills the slot flags, run lists, page layouts, footprints,
 * row and block tables and page counts. Call `load` before `getBlockRow`, `getBlocks`,
 * `getOffsetX` or `isSlotOpen` give anything useful. `readState` and `writeState` share one field
 * order, decided by the same flag bits, so bytes written by one read back through the other.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.Game;
import ralrarex.android.util.StringUtil;
import ralrarex.android.ui.StageGroup;
import ralrarex.android.ui.SubStage;

public final class ShopItem extends Region {

    /**
     * Three public display labels, kept as literal text.
     */
    public static final String[] statNames = {
        "魅力",
        "品質",
        "料金",
    };

    // Each group starts with {kind, row index} (or {kind}), followed by the rows of that index
    private static final int[][][] skillTable = {
        {
            {13,0}, 
            { 0,10,-4, 2,0,0,0,    8,0},
            { 1,-6, 4, 0,0,0,0,    6},
            { 2,42,13, 2,0,0,0,    8,0},
            {13,1},
            {0,67,10, 3,0,0,0,    9,1},
            {1,51, 0, 1,0,0,0,    7},
            {2,38,23, 3,0,0,0,    9,1},
            {13,2}, 
            {0,-8,10, 0,0,0,0,    6,2},
            {1, 8, 0, 2,0,0,0,    8},
            {2,22,23, 0,0,0,0,    6,2},
            {13,3}, 
            {0,44,-4, 1,0,0,0,    7,3},
            {1,60, 4, 3,0,0,0,    9},
            {2,18,13, 1,0,0,0,    7,3},
        },
        
        {
            {17,0}, 
            {1,30,17, 0,0,0,0,    6,0},
            {1,34,15, 0,0,0,0,    6,0},
            {17,1},
            {1,23,15, 1,0,0,0,    7,1},
            {1,27,17, 1,0,0,0,    7,1},
            {17,2}, 
            {1,37,15, 2,0,0,0,    8,2},
            {1,33,17, 2,0,0,0,    8,2},
            {17,3}, 
            {1,30,17, 3,0,0,0,    9,3},
            {1,26,15, 3,0,0,0,    9,3},
        },

        {
            {58,0}, 
            {1, 0,2, 0,0,0,0,    6,0},
            {1,32,10, 0,0,0,0,    6,0},
            {58,1},
            {1, 53, 0, 1,0,0,0,    7,1},
            {1, 42,15, 1,0,0,0,    7,1},
            {58,2}, 
            {1, 7, 0, 2,0,0,0,    8,2},
            {1,17,16, 2,0,0,0,    8,2},
            {58,3}, 
            {1, 60, 2, 3,0,0,0,    9,3},
            {1, 28,10, 3,0,0,0,    9,3},
        },

        {   
            {14,0}, 
            {0,29,23,0,0,-3,0,10,2},
            {0,13,15,0,0,-3,0,10,2},
            {14,1},
            {0,13,15,1,0,-3,0,11,1},
            {0,29,7,1,0,-3,0,11,1},
            {14,2}, 
            {0,46,15,2,0,-3,0,12,0},
            {0,30,7,2,0,-3,0,12,0},
            {14,3}, 
            {0,30,23,3,0,-3,0,13,3},
            {0,46,15,3,0,-3,0,13,3},
        },
        
        {
            {27},
            {1,30,15, 1,0,0,0,    7},
        },
        
        {
            {28,0},
            {0,40,20, 3,0,0,0,    9,3},
            {28,1},
            {0,20,20, 0,0,0,0,    6,2},
        },
        
        {
            {29,0},
            {0 ,32,16, 3,0,0,0,    9,3},
            {29,1},
            {0 ,28,16, 0,0,0,0,    6,2},
        },
        
        {
            {30,0},
            {0 ,32,16, 3,0,0,0,    9,3},
            {30,1},
            {0 ,28,16, 0,0,0,0,    6,2},
        },
        
        {
            {59,0},
            {0 ,40,20, 3,0,0,0,    9,3},
            {59,1},
            {0 ,20,20, 0,0,0,0,    6,2},
        },
        
        {
            {61,0},
            {0 ,37,18,3,0,-7,0, 13,3}, 
            {61,1},
            {0 ,22,18,0,0,-7,0, 10,2},
        },

        {   
            {60,0}, 
            {0,32,24,3,0,-6,0,13,3}, 
        },

        {   
            {63,0}, 
            {0,32,16,3,0,0,0, 9, 3}, 
            {63,1},
            {0,28,16,0,0,0,0, 6, 2},
        },

        {   
            {65,0}, 
            {0,32,16,3,0,0,0, 9, 3}, 
            {65,1},
            {0,28,16,0,0,0,0, 6, 2},
        },
        
        {   
            {66,0}, 
            {0,20,20,0,0,-6,0,90}, 
        },

        {   {67,0}, {0,36,17,3,0,0,0,13}, },
        
        {
            {68,0},
            {0,28,24,3,0,-6,0,91},
        },
        
        {   {70,0}, {0,40,20,3,0,0,0,13}, },

        {   {69,0}, {0,30,20,2,0,-8,0,8}, },

        {   {71,0}, {0,30,18,2,0,0,0,89}, },

        {   {72,0}, {0,30,20,0,0,0,0,6}, },

        {   {73,0}, {0,26,18,0,0,0,0,6}, },

        {   {64,0}, {0,40, 5,3,0,0,0,85}, },

    };

    /**
     * Twelve rows of four entries each; every row has exactly two non-empty entries, each a
     * three-int triple, and the same triples recur across rows, e.g. {0,6,8} sits in column 1 of
     * rows 0, 5 and 10.
     */
    public static final int[][][] connectionTable = {
        { new int[0], {0,6,8}, new int[0], {0,5,10} },
        { {1,4,10}, new int[0], {1,6,9}, new int[0] },
        { {2,7,8}, new int[0], {2,5,11}, new int[0] },
        { new int[0], {3,4,11}, new int[0], {3,7,9} },
        { new int[0], new int[0], {1,6,9}, {3,7,9} },
        { {2,7,8}, {0,6,8}, new int[0], new int[0] },
        { {1,4,10}, new int[0], new int[0], {0,5,10} },
        { new int[0], {3,4,11}, {2,5,11}, new int[0] },
        { new int[0], new int[0], {2,5,11}, {0,5,10} },
        { {1,4,10}, {3,4,11}, new int[0], new int[0] },
        { new int[0], {0,6,8}, {1,6,9}, new int[0] },
        { {2,7,8}, new int[0], new int[0], {3,7,9} },
    };

    /**
     * Two sets of four {x,y} pairs.
     */
    public static final int[][][] cornerOffsets = {
        { {5,-7}, {19,-14}, {13,2}, {27,-5} },
        { {25,-14}, {39,-7}, {17,-5}, {31,2} },
    };

    public int id;
    public String name,label;
    public int rarity,baseCost,maxLevel;
    public int defaultIndex;
    public int secondStat;
    /**
     * Each row is read as {level, position index, default marker}; a marker of 1 picks the default
     * row.
     */
    public int[][] levelTable;
    public int width,height;
    public int[][] cellRows;
    public int[][][] pageLayouts,altLayouts;
    public int category;
    public int[] tags;
    public int groupId,startLevel;
    public String iconName,iconPath;
    /**
     * Holds the parsed column plus one, then the constructor multiplies it by the footprint area.
     */
    public int displayWidth,displayHeight;
    public int zOrder;
    public int price,sellPrice;
    public int weight,defense,attackPower,targetType;
    public int[] equipSlots,useSlots,bonusSlots;
    public int cooldown,duration;
    public int[][] requirements;
    /**
     * One row per stat; column 0 feeds getFirstStat and selection, column 1 feeds getSecondStat.
     */
    private int[][] stats;
    private int[] openSlots,lockedSlots;
    /**
     * `selected` lists stat rows whose first column is positive; `counters` has one slot per stat
     * row and is added to column 0 by getTotal.
     */
    public int[] selected,twoSlots,counters;
    public boolean modified;
    public boolean[] cleared,chosen;

    public int mode,bonus;
    public boolean hasNegativeStep;
    /**
     * `orderedSlots[position]` holds {start << 16 | end, layer * 100 + entry index} for each run
     * of position rows found by load.
     */
    public int[][][] cellPages,cellPagesAlt,orderedSlots;
    public int blockCount;
    private int[] anchorBuf;
    private int[][][] rowTable;
    /**
     * `blockTable[position][bucket]` holds that position's skill rows grouped by their original
     * first column.
     */
    private int[][][][] blockTable;
    public int[] counts;
    /**
     * Per-position {x,y} footprint, empty when the item has no level rows.
     */
    private int[][] offsets;
    /**
     * Stays null until load reaches its last step, so null means load has not finished for a sub
     * stage.
     */
    public int[] pageCounts;
    
    
    public ShopItem()
    {   pageCounts = null;
        // anchorBuf is reused by every getAnchor call.
        anchorBuf = new int[2];
    }

    public ShopItem( int id, String data )
    {   pageCounts = null;
        anchorBuf = new int[2];
    
        this.id = id;
        // The record must have at least 39 tab-separated columns, read strictly in the order
        // below. Fewer columns throw ArrayIndexOutOfBoundsException, and a non-numeric integer
        // column throws NumberFormatException.
        String[] params = StringUtil.split( data,"\t");

        int  p = 0;
        kind         = Integer.parseInt( params[p++] );
        name         = params[p++];
        label        = params[p++];
        rarity       = Integer.parseInt( params[p++] );
        baseCost     = Integer.parseInt( params[p++] );
        maxLevel     = Integer.parseInt( params[p++] );
        defaultIndex = Game.parseInts(params[p++])[0];
        secondStat   = Integer.parseInt( params[p++] );
        levelTable   = Game.parseIntTable(params[p++]);
        width        = Integer.parseInt( params[p++] );
        height       = Integer.parseInt( params[p++] );
        cellRows     = Game.parseIntTable( params[p++] );
        pageLayouts  = Game.parseIntTables( params[p++] );
        altLayouts   = Game.parseIntTables( params[p++] );
        category     = Integer.parseInt( params[p++] );
        tags         = Game.parseInts(params[p++]);
        groupId      = Integer.parseInt( params[p++] );
        startLevel   = Integer.parseInt( params[p++] );
        iconName     = params[p++];
        iconPath     = params[p++];
        displayWidth = Integer.parseInt( params[p++] ) + 1;
        displayHeight= Integer.parseInt( params[p++] ) + 1;
        zOrder       = Integer.parseInt( params[p++] );
        price        = Integer.parseInt( params[p++] );
        sellPrice    = Integer.parseInt( params[p++] );
        weight       = Integer.parseInt( params[p++] );
        // The record lists attack before defense, the reverse of the field declarations; the
        // column order here is what counts.
        attackPower       = Integer.parseInt( params[p++] );
        defense      = Integer.parseInt( params[p++] );
        targetType   = Integer.parseInt( params[p++] );
        stats        = Game.parseIntTable( params[p++] );
        equipSlots   = Game.parseInts(params[p++]);
        useSlots     = Game.parseInts(params[p++]);
        openSlots     = Game.parseInts(params[p++]);
        lockedSlots     = Game.parseInts(params[p++]);
        bonusSlots   = Game.parseInts(params[p++]);
        cooldown     = Integer.parseInt( params[p++] );
        duration     = Integer.parseInt( params[p++] );
        requirements = Requirement.parseGroups(params[p++]);
        flags        = Integer.parseInt( params[p++] );

        // Scales by footprint area: a column value of 2 with width 2 and height 3 gives (2 + 1) *
        // 6 = 18.
        displayHeight *= this.width*this.height;
        
        // Negative values clamp to 0, then any level row marked 1 overrides. The loop has no
        // break, so the last marked row wins.
        if( defaultIndex < 0 ) defaultIndex = 0;
        for( int i = 0; i < levelTable.length; i++ )
            if( levelTable[i][2] == 1 ) defaultIndex = i;

        selected = new int[0];
        // -1 means no such stat. Stat row 2, when positive, fills slot 1; slot 0 takes the last
        // positive row other than 0 and 2.
        twoSlots = new int[]{ -1,-1 };
        {
            ralrarex.android.util.Animation list = new ralrarex.android.util.Animation();
            // Example: stat first columns {5,0,3,7} give selected = {0,2,3} and twoSlots = {3,2}.
            for( int i = 0; i < stats.length; i ++ )
            {
                if( stats[i][0] <= 0 ){ continue; }
                if(      i == 2 ) twoSlots[1] = i;
                else if( i != 0 ) twoSlots[0] = i;
                list.add( new Integer( i ) );
            }
            selected = Game.toIntArray(list);
        }
        
        // Both arrays are sized to the stat rows, so every entry of `selected` is a valid index
        // here.
        counters = new int[ stats.length ];
        chosen   = new boolean[ stats.length ];
        for( int i = 0; i < selected.length; i ++ )
            chosen[ selected[i] ] = true;
    }

    public static int firstIndex()
    {
        // Always 0.
        return 0;
    }

    /**
     * Resets counters and flags before any sub stage lookup, so an item with no sub stage still
     * ends with fresh counts and mode. The tables after the null check are left as they were in
     * that case.
     */
    public final void load()
    {
        Game current = Game.getInstance();
        modified = false;
        mode     = 0;
        bonus    = startLevel;
        // counts and cleared get one slot per game area.
        counts   = new int[game.areas.length];
        cleared  = new boolean[game.areas.length];
        Game.fill(counters,0);
        // Mode starts at 1 when flag bit 1 is set or the item starts above level 0.
        if( hasFlag(1) || this.startLevel > 0 ) mode = 1;

        SubStage subStage = getSubStage();
        if( subStage == null ) return;

        slotOpen = new boolean[subStage.size()];
        // A leading -1 opens every slot. Otherwise the entries are slot indices, and an index past
        // the sub stage size throws.
        if( 0 < openSlots.length )
        {
            if( openSlots[0] == -1 )
            {
                for( int i = 0; i < slotOpen.length; i ++ )
                    slotOpen[i] = true;
            }
            else
            for( int i = 0; i < openSlots.length; i ++ )
                slotOpen[openSlots[i]] = true;
        }
        slotLocked = new boolean[subStage.size()];
        // Same rule as the open slots: a leading -1 locks all slots, otherwise entries are
        // indices.
        if( 0 < lockedSlots.length )
        {
            if( lockedSlots[0] == -1 )
            {
                for( int i = 0; i < slotLocked.length; i ++ )
                    slotLocked[i] = true;
            }
            else
            for( int i = 0; i < lockedSlots.length; i ++ )
                slotLocked[lockedSlots[i]] = true;
        }

        // Each entry: { start << 16 | end, layer * 100 + order }
        this.orderedSlots = new int[subStage.size()][][];
        // Splits each position's rows into runs. A row with column 1 equal to -9 closes the
        // current run and sets the layer for the next one from its column 7. A -1 row met while
        // the run is empty moves the empty run to its own index. Any other row extends the run end
        // to j + 1.
        for( int i = 0; i < subStage.size(); i ++ )
        {
            ralrarex.android.util.Animation list = new ralrarex.android.util.Animation();
            {
                // Runs before the first -9 row use layer 15.
                int layer = 15;
                int runStart = 0;
                int runEnd = 0;
                int[][] positionRows = subStage.getRows(i);
                // Trace: rows {x, x, x, x, -9 with layer 4, x} give {4, 15} at the separator and
                // {4 << 16 | 6 = 262150, 4} after the loop. Because the separator resets start to
                // its own index, the second run covers rows 4 to 5.
                for( int j = 0; j < positionRows.length; j ++ )
                {
                    int row[] = positionRows[j];
                    if( row[1] == -9 )
                    {
                        if( runStart < runEnd ) list.add(new int[]{ runStart << 16 | runEnd,layer });
                        layer = row[7];
                        runStart = runEnd = j;
                    }
                    else 
                    if( row[1] == -1 && runStart == runEnd )
                        runStart = runEnd = j;
                    else runEnd = j+1;
                }
                // Flushes the last run, which has no separator after it.
                if( runStart < runEnd ) list.add( new int[]{ runStart << 16 | runEnd,layer });
            }
            
            this.orderedSlots[i] = new int[list.size][];
            for( int j = 0; j < this.orderedSlots[i].length; j ++ )
            {
                this.orderedSlots[i][j] = (int[])list.items[j];
                // Turns the layer into a sort key: layer 4 at entry 1 gives 401. Keys keep layers
                // apart only while a position has fewer than 100 runs.
                this.orderedSlots[i][j][1] *= 100;
                this.orderedSlots[i][j][1] += j;
            }
        }

        // Every position starts with the last page layout. cellRows[i] lists the positions that
        // take pageLayouts[i] instead, so pageLayouts must be non-empty and at least as long as
        // cellRows.
        this.cellPages = new int[subStage.size()][][];
        for( int i = 0; i < this.cellPages.length; i ++ )
            this.cellPages[i] = this.pageLayouts[ this.pageLayouts.length -1];
        
        for( int i = 0; i < this.cellRows.length; i ++ )
            for( int j = 0; j < this.cellRows[i].length; j ++ )
                this.cellPages[this.cellRows[i][j]] = this.pageLayouts[i];

        // Alternate layouts are assigned the same way, but an empty layout is skipped and that
        // position keeps null.
        this.cellPagesAlt = new int[subStage.size()][][];
        if( 0 < this.altLayouts.length )
        {
            for( int i = 0; i < this.cellPagesAlt.length; i ++ )
                if( 0 < altLayouts[altLayouts.length-1].length )
                    this.cellPagesAlt[i] = this.altLayouts[altLayouts.length-1];
            
            for( int i = 0; i < this.cellRows.length; i ++ )
                for( int j = 0; j < this.cellRows[i].length; j ++ )
                if( 0 < this.altLayouts[i].length )
                    this.cellPagesAlt[this.cellRows[i][j]] = this.altLayouts[i];
        }

        // Read from the sub stage offset's second component.
        hasNegativeStep = subStage.getOffset()[1] < 0;

        {
            // A position whose level has a different parity from the default level gets width and
            // height swapped. Example: width 2, height 1, default level 0; a level-1 position gets
            // {1,2} and a level-2 position gets {2,1}.
            int[] footprint  = new int[]{ width,height },
                  turnedFootprint = new int[]{  height,width };

            offsets = new int[0][];
            if( hasLevels() )
            {
                offsets = new int[subStage.size()][];
                
                // Falls back to the first row's level and takes the first marked row. Unlike the
                // constructor, these loops break at the first match.
                int defaultLevel = levelTable[0][0];
                for( int i = 0; i < levelTable.length; i ++ )
                {
                    if( levelTable[i][2] == 1 )
                    {
                        defaultLevel = levelTable[i][0];
                        break;
                    }
                }
                
                for( int i = 0; i < offsets.length; i ++ )
                {
                    // Positions with no level row of their own use the default level, which always
                    // gives the unswapped footprint.
                    int level = defaultLevel;
                    for( int j = 0; j < levelTable.length; j ++ )
                        if( levelTable[j][1] == i )
                        {
                            level = levelTable[j][0];
                            break;
                        }
                    offsets[i] = footprint;
                    if( level % 2 != defaultLevel % 2 )
                        offsets[i] = turnedFootprint;
                }
            }
        }

        {
            // Builds a flat list that alternates an Integer group index and a list of rows, taken
            // from every skillTable group whose first header kind equals this item's kind.
            ralrarex.android.util.Animation list = new ralrarex.android.util.Animation();
            int rowNumber = 0;
            for( int i = 0; i < skillTable.length; i++ )
            {
                int[][] group = skillTable[i];
                if( kind == group[0][0] )
                {
                    for( int j = 0; j < group.length; j++ )
                    {
                        int row[] = group[j];
                        // Rows of length 2 or less are headers: {kind, index} names the group
                        // index, and {kind} uses defaultIndex. Each header starts a new row list
                        // and restarts the numbering.
                        if( row.length <= 2 )
                        {
                            int index = this.defaultIndex;
                            if( 1 < row.length ) index=row[1];
                            list.add( new Integer( index ) );
                            list.add( new ralrarex.android.util.Animation() );
                            rowNumber = 0;
                        }
                        else
                        {
                            // Data rows get their order in the group put in front. For kind 17,
                            // {1,30,17,0,0,0,0,6,0} becomes {0,1,30,17,0,0,0,0,6,0}, so column 1
                            // is now the original first column.
                            int numberedRow[] = new int[row.length+1];
                            numberedRow[0] = rowNumber;
                            System.arraycopy( row,0,numberedRow,1,row.length);
                            ((ralrarex.android.util.Animation)list.items[list.size-1]).add( numberedRow );
                            rowNumber ++;
                        }
                    }
                }
            }

            if( list.size == 0 )
            {
                // With no matching group, one bucket-0 row under index 0 stands in, so the tables
                // below are never empty.
                int[] row = new int[]{ 0,0,30,15,2,0,0,0,0,0 };
                ralrarex.android.util.Animation buf = new ralrarex.android.util.Animation();
                buf.add( row );
                list.add( new Integer( 0 ) );
                list.add( buf );
            }
            else
            if( hasLevels() )
            {
                // The first level row marked 1 supplies the reference level and group index.
                // Turned copies are built from that group's rows.
                int refLevel      = -1;
                int refIndex   = -1;

                for( int i = 0; i < levelTable.length; i ++ )
                {
                    if( levelTable[i][2] == 1 )
                    {
                        refLevel      = levelTable[i][0];
                        refIndex   = levelTable[i][1];
                        break;
                    }
                }
                
                ralrarex.android.util.Animation refRows = null;
                for( int i = 0; i < list.size; i += 2 )
                {
                    if( ((Integer)list.items[i]).intValue() == refIndex )
                    {
                        refRows = (ralrarex.android.util.Animation) list.items[i+1];
                        break;
                    }
                }
                
                for( int i = 0; i < this.levelTable.length; i ++ )
                {
                    int rowIndex = levelTable[i][1];
                    int rowLevel    = levelTable[i][0];
                    boolean missing = true;
                    // The list grows inside this loop, so a later level row with the same index
                    // finds the group already added and is not copied again.
                    for( int j = 0; j < list.size; j+=2 )
                       if( ((Integer)list.items[j]).intValue() == rowIndex )
                           missing = false;
                    if( missing )
                    { 
                        // Turn steps are wrapped once into 0..3: reference level 3 and row level 1
                        // give -2 + 4 = 2.
                        int turn = rowLevel-refLevel;
                        if( turn < 0 ) turn = turn+4;
                        ralrarex.android.util.Animation turnedRows = new ralrarex.android.util.Animation();
                        for( int j = 0; j < refRows.size; j++ )
                        { int[] row = (int[])refRows.items[j]; 
                          int[] turned = new int[ row.length ];
                          System.arraycopy(row,0,turned,0,row.length);
                          // Turn row
                          int yx[] = current.rotate(turned[2],turned[3], turn);
                          turned[2] = yx[0];
                          turned[3] = yx[1];
                          // Turn another
                          turned[4] = (turned[4]+turn)%4;
                          if( 9 < turned.length) turned[ 9] = (turned[ 9]+turn)%4;
                          if(11 < turned.length) turned[11] = (turned[11]+turn)%4;
                          turnedRows.add(turned);
                        }
                        list.add(new Integer( rowIndex ));
                        list.add(turnedRows);
                    }
                }
            }
            
            // Unpacks the alternating list into parallel arrays, one entry per group.
            int[]   indexes = new int[ list.size/2 ];
            int[][][]   rows= new int[ indexes.length ][][];
            int[][][][] blocks  = new int[ indexes.length ][][][];

            for( int i = 0; i < indexes.length; i ++ )
            {
                ralrarex.android.util.Animation group = (ralrarex.android.util.Animation)list.items[ i*2+1 ];
                int groupIndex= ((Integer)list.items[ i*2+0 ]).intValue();

                int rowCount = group.size;
                int[][] groupRows  =  new int[rowCount][];
                // Buckets are indexed by column 1 (the original first column), sized to its
                // largest value plus one. Bucket numbers with no rows stay empty: for kind 17
                // every row has 1, so bucket 0 is empty and bucket 1 holds two rows.
                int maxBucket = 0;

                for( int j = 0; j < groupRows.length; j ++ ){
                    groupRows[j] = (int[])group.items[j];
                    if( maxBucket < groupRows[j][1] )
                        maxBucket = groupRows[j][1];
                }

                ralrarex.android.util.Animation[] buckets = 
                    new ralrarex.android.util.Animation[ maxBucket+1 ];

                for( int j = 0; j < buckets.length; j ++ )
                    buckets[ j ] = new ralrarex.android.util.Animation();

                for( int j = 0; j < groupRows.length; j ++ )
                    buckets[ groupRows[j][1] ].add( groupRows[j] );

                int[][][] bucketRows = new int[ buckets.length ][][];
                for( int j = 0; j < bucketRows.length; j ++ )
                {
                    bucketRows[j] = new int[ buckets[j].size ][];
                    for( int k = 0; k < bucketRows[j].length; k ++ )
                        bucketRows[j][k] = (int[])buckets[j].items[k];
                }
                indexes[i] = groupIndex;
                   rows[i] = groupRows;
                     blocks[i] = bucketRows;
            }

            // Each position takes group 0 by default, or the first group whose index equals the
            // position.
            rowTable = new int[ subStage.size() ][][];
            blockTable = new int[ subStage.size() ][][][];
            for( int i = 0; i < rowTable.length; i ++ )
            {
                   this.rowTable[i] =    rows[0];
                this.blockTable[i] =      blocks[0];
                for( int j = 0; j < indexes.length; j ++ )
                {
                    if( indexes[j] == i )
                    {
                           this.rowTable[i] =    rows[j];
                        this.blockTable[i] =      blocks[j];
                        break;
                    }
                }
            }
            // Counts the bucket-0 rows of position 0; this is 0 for kind 17.
            blockCount = blockTable[0][0].length;
            
            // Sub stage counters
            pageCounts  = new int[ subStage.size() ];
            // Counts the rows whose column 1 is -10 for each position.
            for( int i = 0; i < pageCounts.length; i++ )
            {
                int[][] positionRows = subStage.getRows(i);
                for( int j = 0; j < positionRows.length; j++ )
                    if( positionRows[j][1] == -10 )
                        pageCounts[i]++;
            }
        }
    }

    public final int getKind()
    {
        // Starts at 0. Target type 0 gives 1, and kinds 64 and 71 give 2 regardless, e.g. kind 71
        // with target type 0 returns 2.
        int result = 0;
        if( targetType == 0 ) result = 1;
        if( kind == 64 || kind == 71 ) result = 2;
        return result;
    }

    public final boolean hasLevels()
    {
        return levelTable.length > 0;
    }

    public final boolean hasSelection()
    {
        return selected.length > 0;
    }

    /**
     * Reads in writeState's order. Area counts are read under flag bit 17, bonus under bit 5, mode
     * always, the modified flag under bit 11, and one int per stat row only when the item has a
     * selection.
     */
    public final void readState( InputStream is ) throws IOException
    {
        if( hasFlag(1<<17 ) ) for( int i = 0; i < counts.length; i++ ) 
            counts[i] =  ralrarex.android.util.StreamUtil.readByte(is);
        
        if( hasFlag(1<<5) ) bonus  = ralrarex.android.util.StreamUtil.readByte(is);
        mode = ralrarex.android.util.StreamUtil.readByte(is);
        if( hasFlag(1<<11) ) modified = ralrarex.android.util.StreamUtil.readBoolean(is);
        
        if( 0 < selected.length ) for( int i = 0; i < counters.length; i++ ) 
            counters[i] = ralrarex.android.util.StreamUtil.readInt(is);
    }
    
    public final void writeState( OutputStream os ) throws IOException
    {   
        if( hasFlag(1<<17) ) for( int i = 0; i < counts.length; i++ ) 
            ralrarex.android.util.StreamUtil.writeByte( os,(byte)counts[i] );
        
        if( hasFlag(1<<5) ) ralrarex.android.util.StreamUtil.writeByte( os,(byte)bonus );
        ralrarex.android.util.StreamUtil.writeByte( os,(byte)mode );
        if( hasFlag(1<<11) ) ralrarex.android.util.StreamUtil.writeBoolean( os, modified );
        if( 0 < selected.length ) for( int i = 0; i < counters.length; i++ ) 
            ralrarex.android.util.StreamUtil.writeInt( os, counters[i] );
    }

    /**
     * The argument indexes `offsets`, which load sizes per position. Without level rows the
     * unswapped width is returned for any argument.
     */
    public final int getOffsetX( int level ) 
    { return hasLevels() ? offsets[level][0] : width; 
    }

    public final int getOffsetY( int level ) 
    { return hasLevels() ? offsets[level][1] : height;
    }

    /**
     * Maps 0→0, 1→3, 2→1 and 3→2; any other value gives -1.
     */
    public static int toSlotType( int layerType )
    {
        if( layerType == 0 ) return 0;
        if( layerType == 3 ) return 2;
        if( layerType == 1 ) return 3;
        if( layerType == 2 ) return 1;
        return -1;
    }

    /**
     * Returns the level of the first level row whose position column matches, or 0 when none does.
     */
    public final int levelOf( int levelId )
    {
        int level = 0;
        
        for( int i = 0; i < levelTable.length; i ++ )
            if( levelTable[i][1] == levelId )
            {
                level = levelTable[i][0];
                break;
            }
            
        return level;
    }

    /**
     * Starts from (30,15) and shifts it by slot type: type 2 (layer 3) gives (38,11). Returns the
     * shared anchorBuf, so the next call overwrites an earlier result. An unknown layer type
     * returns null.
     */
    public final int[] getAnchor( int layerType ) {
        int slotType = toSlotType( layerType );
        anchorBuf[0] = 30;
        anchorBuf[1] = 15;
        if( slotType == 0 ) {
            anchorBuf[0] -= 12;
            anchorBuf[1] += 6;
        } else if( slotType == 1 ) {
            anchorBuf[0] -= 8;
            anchorBuf[1] -= 4;
        } else if( slotType == 2 ) {
            anchorBuf[0] += 8;
            anchorBuf[1] -= 4;
        } else
        if( slotType == 3 ) {
            anchorBuf[0] += 12;
            anchorBuf[1] += 6;
        } else return null;
        return anchorBuf;
    }

    /**
     * Column 0 of the given stat row; an index past the stat rows throws.
     */
    public final int getFirstStat( int level )
    {
        return stats[level][0];
    }

    public final int getSecondStat( int index )
    {
        return stats[index][1];
    }

    public final boolean isAvailable() 
    { return !hasFlag(1<<3) ? false : (requirements.length > 0 ? game.checkConditions(requirements) : true );
    }

    /**
     * Returns the row at index `layerType` in the position's row group, from the tables built by
     * load.
     */
    public final int[] getBlockRow( int position, int layerType ) 
    { return rowTable[position][layerType]; 
    }

    public final boolean hasFlag256() 
    { return hasFlag(1<<8);
    }

    public final int[][] getBlocks( int position, int layerType ) 
    { return blockTable[position][layerType]; 
    }

    /**
     * The argument selects a position in rowTable.
     */
    public final int[][] getRowBlocks( int layerType ) 
    { return rowTable[layerType]; 
    }

    public final int getCounter( int index ) 
    { return counters[index]; 
    }

    public final int getMaxCount()
    { return game.shopData.items[ kind ].count + bonus;
    }

    public final void setCounter( int index, int value )
    { counters[index] = value;
    }

    public final boolean isEnabled()
    {
        // Target types -1 and 3 disable the item.
        return targetType != -1 && targetType != 3;
    }

    public final StageGroup getStageGroup()
    {
        // maxLevel packs the stage group in its thousands and the stage in the rest: 2005 means
        // group 2, stage 5.
        return Game.getInstance().stageGroups[ maxLevel/1000 ];
    }

    public final SubStage getSubStage()
    {
        return getStageGroup().stages[ maxLevel%1000 ];
    }

    public final boolean isSlotOpen( int index )
    {
        // Returns false before load builds the array and for any index outside it.
        return slotOpen != null && index >= 0 && slotOpen.length > index ? slotOpen[index] : false;
    }

    public final boolean isSlotLocked( int index )
    {
        return slotLocked != null && index >= 0 && slotLocked.length > index ? slotLocked[index] : false;
    }
    
    public final int getTotal( int index ) 
    { return getFirstStat(index) + counters[index]; 
    }
    public final boolean isMain(){ return kind == 0; }

    /** The default width step that Square.getWidth hands on: always 0. */
    public static int zero(){ return 0; }

    /** Draw layer of the item; the same for every position. */
    public final int getLayer( int position ){ return zOrder; }

    /** Flag 2048 marks items the player may take away. */
    public final boolean isRemovable(){ return hasFlag(2048); }

    /** A building (flag 4096, a Unit over its footprint) must be taken away before anything is put there. */
    public final boolean isBlocking(){ return hasFlag(4096); }

    /** The footprint covers more than one square. */
    public final boolean isLarge(){ return width * height > 1; }

    public final void unlockForKind( int k )
    {
        // `modified` is set only when mode changes to 1. Kinds 46, 48 and 64 then set game unlock
        // entries 13, 14 and 19 once each and refresh the game.
        if( this.mode != 1 ) modified = true; 

        this.mode = 1;
        if( kind == 46 && game.record.unlocked[13] == 0 )
        { game.record.unlocked[13] = 1; game.refresh(); }
        if( kind == 48 && game.record.unlocked[14] == 0 )
        { game.record.unlocked[14] = 1; game.refresh(); }
        if( kind == 64 && game.record.unlocked[19] == 0 )
        { game.record.unlocked[19] = 1; game.refresh(); }
    }
    
    /**
     * Both stay null until load finds a sub stage, and are then sized to it.
     */
    public boolean[] slotOpen, slotLocked;
}
