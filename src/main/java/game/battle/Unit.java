/*
 * Models one placed map object: its shop type, facing, footprint squares, construction countdown,
 * two timed action channels and type-specific state such as cargo orders, counter slots, effects
 * and a formation. load then activate, or setTypeAndDirection then activate, prepare a unit;
 * update runs once per tick, counts construction down and calls activate when it reaches 0, and
 * destroy detaches it from battle units and map lists before clear drops its references. Morale is
 * recomputed from neighbouring squares and feeds getScaledValue and getTotalValue. The static game
 * handle and the scratch arrays are shared by every instance.
 */
package game.battle;

import app.model.ShopItem;
import app.model.Staff;
import core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import ralrarex.android.util.Animation;
import ralrarex.android.util.StreamUtil;

public final class Unit
{

	/**
	 * Set by the first init or updateMorale call and shared by all units; itemTypes mirrors its
	 * shopItems array.
	 */
	private static Game game;
	private static ShopItem[] itemTypes;

	/**
	 * Incremented by update each time any unit's movement channel expires; never reset by the code
	 * shown.
	 */
	public static int expiredActionCount = 0;

	/**
	 * Scratch buffers shared by all units: getPixelOffset and getAnchor return pixelPos and
	 * anchorPos themselves, so a caller must copy a result before the next call on any unit
	 * overwrites it.
	 */
	private static int[] areaRect = new int[4];
	private static int[] pixelPos = new int[2];

	private static int[] anchorPos = new int[2];


	/**
	 * Indexed by getStatFor's value, clamped to the last entry, in getBonusFor.
	 */
	private static final int[] BONUS_TABLE =
		{ 0, 80, 100, 110, 120, 130, 140 };


	/**
	 * Indexed like BONUS_TABLE, by getAttackScale; a stat of 9 is clamped to index 6 and gives
	 * 200.
	 */
	private static final int[] RATE_TABLE =
		{ 0, 50, 100, 125, 150, 175, 200 };


	private static final int[] COST_TABLE =
		{ 0, 25, 100, 200, 400, 800, 1600 };

	public ShopItem type;

	/**
	 * Eight entries, all 2 when created by setTypeAndDirection, refilled from type.equipSlots by
	 * updateMorale; null when the type has no movement.
	 */
	public int[] abilityLevels;

	public int subtype;

	public int direction;

	/**
	 * Construction countdown; update calls activate on the tick it reaches 0, and getMoveBudget,
	 * updateMorale and isBusy treat a positive value as not yet built.
	 */
	public int delayTicks;

	/** delayTicks at placement, the whole construction time */
	public int initialDelay;

	public int tileX;

	/**
	 * Ticks elapsed on the movement channel (actionX), compared with moveDuration by update and
	 * setMoveTarget.
	 */
	public int stepTicks;

	public int moveDuration;

	/**
	 * Action code on the movement channel, -1 when idle.
	 */
	public int actionX;

	/**
	 * Ticks elapsed on the immediate channel (actionY); update does not advance it in this class.
	 */
	public int actionTicks;

	public int actionDuration;

	/**
	 * Action code on the immediate channel, -1 when idle.
	 */
	public int actionY;

	/**
	 * Footprint squares indexed [row][column]; load fills it from the top-left square, and tile is
	 * its last row and column.
	 */
	public Square[][] tiles;

	public Square tile;

	public Placement cargo;

	public int rallyPoint;

	public BattleUnit target;

	public int cooldown;

	public Animation effects;

	public Order[] slots;

	public int[][] formation;

	public int supplyAmount;

	public Animation movePath;

	/**
	 * One entry per footprint row after activate; written only when the type has flag 256, with
	 * each count and length stored as a single byte.
	 */
	public int[][] pathCache;

	public int morale;

	/**
	 * True while this unit sits in game.map.dirtySegments; activate and updateFacing check it
	 * before adding, and clearChanged resets it.
	 */
	public boolean moved;

	/**
	 * Lazily built by getMoveInfo as {valid flag, slot type, anchor x, anchor y};
	 * setTypeAndDirection nulls it so the next read recomputes it.
	 */
	private int[] moveInfo;

	public Unit()
	{
		init(0, 0);
	}

	/**
	 * x or y of -1, or a missing map, leaves tile, tiles and pathCache unset.
	 */
	public Unit(int x, int y)
	{
		init(x, y);
	}

	/**
	 * Checks the square behind the given direction: type t looks at the neighbour in direction (t
	 * + 2) % 4, so t = 1 inspects direction 3. The placement needs this kind's rarity to be 3 and
	 * a direction that maps to a slot type. When that neighbour's tile has rarity 4 or 0, its cost
	 * map is read at the neighbour's position shifted by 1 (inside its region when it has one) and
	 * at the cell one step toward t. The cost there must be nonzero and at most 1 below the
	 * current cell, so costs 3 then 2 pass while 3 then 4 or 3 then 1 fail.
	 */
	public static boolean isValidPlacement(int x, int y, int kind, int direction)
	{
		boolean valid = true;

		if(game.shopItems[kind].rarity != 3)
		{
			valid = false;
		}
		else
		{
			int type = ShopItem.toSlotType(direction);
			if(type == -1)
			{
				valid = false;
			}
			else
			{
				int inverseType = (type + 2) % 4;
				int targetX = x + Game.directionOffsets[inverseType][0];
				int targetY = y + Game.directionOffsets[inverseType][1];
				Square square = game.map.tiles[targetY][targetX];
				Unit region = square.getRegion();
				ShopItem tile = square.getTile();
				if(tile.rarity == 4 || tile.rarity == 0)
				{
					int[][] moveCosts = square.getTileCostMap();
					int regionX = 1;
					int regionY = 1;
					if(region != null)
					{
						regionX += square.col - region.tiles[0][0].col;
						regionY += square.row - region.tiles[0][0].row;
					}
					int relativeX = regionX + Game.directionOffsets[type][0];
					int relativeY = regionY + Game.directionOffsets[type][1];
					int targetCost = moveCosts[relativeY][relativeX];
					int costDiff = moveCosts[regionY][regionX] - targetCost;
					if(targetCost == 0 || costDiff < 0 || costDiff >= 2)
					{
						valid = false;
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Only the first instance fetches the game singleton; later ones reuse the static copy.
	 */
	private void init(int x, int y)
	{
		if(game == null)
		{
			game = Game.getInstance();
			itemTypes = game.shopItems;
		}

		if(game.map != null && x != -1 && y != -1)
		{
			tile = game.map.tiles[y][x];
			tiles = new Square[][] { { tile } };
			pathCache = new int[0][];
		}
	}

	/**
	 * Only types with flag 2 request a redraw, and only when the facing really changes.
	 */
	private void setDirection(int direction)
	{
		if(this.direction != direction)
		{
			if(hasFlag(2))
			{
				game.view.requestRedraw();
			}
		}
		this.direction = direction;
	}

	/**
	 * Computes once per type and direction, reading the placement check with this unit's own tile,
	 * kind and direction.
	 */
	private int[] getMoveInfo()
	{
		int[] data;
		if(moveInfo != null)
		{
			data = moveInfo;
		}
		else
		{
			moveInfo = new int[4];
			moveInfo[0] = isValidPlacement(tile.col, tile.row, type.kind, direction) ? 1 : 0;
			if(moveInfo[0] == 1)
			{
				moveInfo[1] = ShopItem.toSlotType(direction);
				int[] p = type.getAnchor(direction);
				moveInfo[2] = p[0];
				moveInfo[3] = p[1];
			}
			data = moveInfo;
		}
		return data;
	}

	public final int getStatFor(Staff staff)
	{
		return type.equipSlots[staff.getSalary()];
	}

	/**
	 * Order matters. Battle units pointing here are released, and the map lists are updated, while
	 * type and tiles are still set. clear() runs last because it nulls type, which the byType
	 * lookup needs.
	 */
	public final void destroy()
	{
		// The local copy of type is what the storage, rebuild and byType steps read.
		Square[][] map = game.map.tiles;

		ShopItem unitType = type;

		BattleUnit unit;
		// Only battle units with a nonzero kind are released. A unit whose attacker is this one
		// moves to the nearest spot unless this type has flag 512; a unit held by this one as
		// captor moves unless it has flag 32 itself.
		for(int i = 0; i < game.units.size; i++)
		{
			unit = (BattleUnit)game.units.items[i];
			if(unit.kind != 0)
			{
				boolean release = false;
				if(unit.attacker == this)
				{
					unit.attacker = null;
					if(!hasFlag(512))
					{
						release = true;
					}
				}
				if(unit.captor == this)
				{
					unit.captor = null;
					if(!unit.hasFlag(32))
					{
						release = true;
					}
				}
				if(release)
				{
					unit.moveToNearest();
				}
			}
		}

		// The stationed unit is reset to phase 1 when it has an overlay, otherwise removed from
		// the game entirely; either way its back-references to this unit are cleared.
		if(target != null)
		{
			if(target.attacker == this)
			{
				if(target.hasOverlay())
				{
					target.clearCommands();
					target.releaseTile();
					if(target.target != null)
					{
						target.target.release();
					}
					target.target = null;
					target.setPhase(1);
				}
				else
				{
					game.removeUnit(target);
				}
			}
			if(target.station == this)
			{
				target.station = null;
			}
			if(target.attacker == this)
			{
				target.attacker = null;
			}
			target = null;
		}

		// Trims storage from the end down to the limit minus this type's first useSlots value: a
		// limit of 30, 10 slots and 25 stored items removes the last 5.
		if(unitType.kind == 62)
		{
			int limit = game.getStorageLimit() - unitType.useSlots[0];
			while(limit < game.storage.size)
			{
				game.storage.removeAt(game.storage.size - 1);
			}
		}

		// Orders in slots and in the cargo cursor are finished before the footprint is released.
		if(slots != null)
		{
			for(int i = 0; i < slots.length; i++)
			{
				if(slots[i] != null)
				{
					slots[i].finish();
				}
			}
		}

		if(cargo != null)
		{
			for(int i = 0; i < cargo.cursor.size; i++)
			{
				((Order)cargo.cursor.items[i]).finish();
			}
			cargo.cursor.clear();
		}

		// advancePath runs on every footprint square before any entry is nulled by the next loop.
		for(int y = 0; y < tiles.length; y++)
		{
			for(int x = 0; x < tiles[y].length; x++)
			{
				tiles[y][x].advancePath();
			}
		}

		for(int y = 0; y < tiles.length; y++)
		{
			for(int x = 0; x < tiles[y].length; x++)
			{
				tiles[y][x] = null;
			}
		}

		tiles = null;
		tile = null;

		game.map.segments.remove(this);
		game.map.activeSegments.remove(this);

		// While the map is loading, the type lists, caches and zone or route rebuilds are skipped.
		if(!game.map.loading)
		{
			game.map.byType[type.kind].remove(this);
			if(type.rarity != -1)
			{
				game.map.byGroup[type.rarity].remove(this);
			}
			game.map.clearCache();
		}

		if(!game.map.loading)
		{
			if(game.map.enabled)
			{
				game.map.notifyChanged();
			}
		}

		if(!game.map.loading)
		{
			if(unitType.rarity == 3)
			{
				game.map.buildZones();
				game.map.updateTileStates();
			}
			else if(unitType.rarity == 4)
			{
				game.map.updateTileStates();
			}
			else if(unitType.kind == 18)
			{
				game.map.buildRoutes();
			}
		}

		clear();
	}

	public final void setTypeAndDirection(int kind, int direction)
	{
		// A kind of -1 means no type; the rest of the method still reads type.rarity.
		ShopItem newType = kind != -1 ? game.shopItems[kind] : null;

		// Nothing is reset when neither type nor direction changes, so repeated calls keep cargo,
		// slots and levels.
		if(newType != type || direction != this.direction)
		{
			type = newType;
			this.direction = direction;
			// Both action channels go idle and the cached move info is dropped, since the
			// placement check depends on type and direction.
			actionX = actionY = -1;
			cargo = null;
			moveInfo = null;

			abilityLevels = null;
			if(hasMovement())
			{
				abilityLevels = new int[8];
				for(int i = 0; i < abilityLevels.length; i++)
				{
					abilityLevels[i] = 2;
				}
			}
			if(type.rarity == 3)
			{
				cargo = new Placement(this, direction);
			}

			if(type.rarity == 4)
			{
				slots = new Order[type.useSlots[0]];
			}

			Game.noteItemType(newType);

			game.map.updateActiveSegment(this);

			if(!game.map.loading)
			{
				if(game.map.enabled)
				{
					game.view.requestRedraw();
				}
			}
		}
	}

	/**
	 * A channel whose ticks have reached its duration is cleared to -1 before the priority check,
	 * so the new action is compared with an idle channel. immediate selects the actionY channel,
	 * otherwise the actionX movement channel; a lower-priority action leaves the current one
	 * running.
	 */
	public final void setMoveTarget(int action, int duration, boolean immediate)
	{
		if(actionTicks >= actionDuration)
		{
			actionY = -1;
		}
		if(stepTicks >= moveDuration)
		{
			actionX = -1;
		}
		if(immediate)
		{
			if(game.isHigherPriority(action, actionY))
			{
				actionY = action;
				actionDuration = duration;
				actionTicks = 0;
			}
		}
		else
		{
			if(game.isHigherPriority(action, actionX))
			{
				actionX = action;
				moveDuration = duration;
				stepTicks = 0;
			}
		}

		game.map.updateActiveSegment(this);
	}

	/**
	 * Reads fields in exactly the order save writes them; any change must be mirrored there. The
	 * target is queued in anim as an id array because battle units may not exist yet, and
	 * setTargetFromIds resolves queue entries later in the same order.
	 */
	public final void load(InputStream is, Animation anim)
		throws IOException
	{
		int[] ids;
		int i;
		int j;
		int k;

		int kind = StreamUtil.readShort(is);

		direction = StreamUtil.readByte(is);
		// direction is set before setTypeAndDirection, so that call only resets state when the
		// kind differs from the current type.
		setTypeAndDirection(kind, direction);

		delayTicks = StreamUtil.readShort(is);

		tileX = StreamUtil.readShort(is);

		int startX = StreamUtil.readShort(is);
		int startY = StreamUtil.readShort(is);

		int ofsX = type.getOffsetX(direction);
		int ofsY = type.getOffsetY(direction);

		// Builds a height-by-width array from the type's offsets for this direction and marks each
		// covered map square as belonging to this unit.
		tiles = ((Square[][])Array.newInstance(Square.class, new int[] {
			ofsY, ofsX
		}));

		for(i = 0; i < ofsY; i++)
		{
			for(j = 0; j < ofsX; j++)
			{
				tiles[i][j] = game.map.tiles[(startY + i)][(startX + j)];
				tiles[i][j].region = this;
			}
		}

		// The bottom-right square becomes the anchor tile that activate and updateMorale measure
		// from.
		tile = tiles[(tiles.length - 1)][(tiles[0].length - 1)];

		int targetId = StreamUtil.readShort(is);
		// An empty array stands for no target.
		if(targetId == -1)
		{
			anim.add(new int[0]);
		}
		else
		{
			anim.add(new int[] { targetId });
		}

		if(type.hasFlag(256))
		{
			pathCache = new int[StreamUtil.readByte(is)][];
			for(i = 0; i < pathCache.length; i++)
			{
				k = StreamUtil.readByte(is);
				pathCache[i] = new int[k];
				for(j = 0; j < k; j++)
				{
					pathCache[i][j] = StreamUtil.readShort(is);
				}
			}
		}

		effects = null;
		k = StreamUtil.readInt(is);
		if(k > 0)
		{
			effects = new Animation();
			for(i = 0; i < k; i++)
			{
				ids = new int[StreamUtil.readInt(is)];
				for(j = 0; j < ids.length; j++)
				{
					ids[j] = StreamUtil.readInt(is);
				}
				effects.add(ids);
			}
		}

		if(type != null && type.rarity == 3)
		{
			cargo = new Placement(this);
			Placement cargo = this.cargo;
			cargo.kind = StreamUtil.readByte(is);
			cargo.cursor.clear();
			int count = StreamUtil.readByte(is);
			for(i = 0; i < count; i++)
			{
				Order order = new Order(cargo);
				order.load(is);
				cargo.cursor.add(order);
			}

			rallyPoint = StreamUtil.readShort(is);
		}

		if(type != null && type.rarity == 4)
		{
			slots = new Order[StreamUtil.readShort(is)];
			for(i = 0; i < slots.length; i++)
			{
				if(StreamUtil.readBoolean(is))
				{
					slots[i] = new Order();
					slots[i].load(is);
				}
			}
			supplyAmount = StreamUtil.readShort(is);
		}

		for(int y = 0; y < tiles.length; y++)
		{
			for(int x = 0; x < tiles[y].length; x++)
			{
				tiles[y][x].updateOverlayFromPath();
			}
		}

		// A formation is regenerated rather than read, so it is random again after every load.
		if(kind == 48)
		{
			generateFormation();
		}

		// subtype is the last field in the stream, read only for kinds 70 and 73.
		if(type.kind == 70 || type.kind == 73)
		{
			subtype = StreamUtil.readByte(is);
		}

	}

	public final void save(OutputStream os)
		throws IOException
	{

		// The first field is the kind, or -1 when there is no type.
		StreamUtil.writeShort(os, type != null ? (short)type.kind :
			(short)-1);
		StreamUtil.writeByte(os, (byte)direction);

		StreamUtil.writeShort(os, (short)delayTicks);

		StreamUtil.writeShort(os, (short)tileX);
		// The top-left footprint square is stored; load rebuilds the footprint from it and the
		// type's offsets.
		StreamUtil.writeShort(os, tiles[0][0].col);
		StreamUtil.writeShort(os, tiles[0][0].row);

		// A target not in game.units is written as indexOf's result, which load treats as no
		// target when it is -1.
		StreamUtil.writeShort(os, (short)game.units.indexOf(target));

		if(type.hasFlag(256))
		{
			StreamUtil.writeByte(os, (byte)pathCache.length);
			for(int i = 0; i < pathCache.length; i++)
			{
				StreamUtil.writeByte(os, (byte)pathCache[i].length);
				for(int y = 0; y < pathCache[i].length; y++)
				{
					StreamUtil.writeShort(os, (short)pathCache[i][y]);
				}
			}
		}

		if(effects == null)
		{
			StreamUtil.writeInt(os, 0);
		}
		else
		{
			StreamUtil.writeInt(os, effects.size);
			for(int i = 0; i < effects.size; i++)
			{
				int[] elements = (int[])effects.items[i];
				StreamUtil.writeInt(os, elements.length);
				for(int k = 0; k < elements.length; k++)
				{
					StreamUtil.writeInt(os, elements[k]);
				}
			}
		}

		if(type != null && type.rarity == 3)
		{
			Placement cargo = this.cargo;
			StreamUtil.writeByte(os, (byte)cargo.kind);
			StreamUtil.writeByte(os, (byte)cargo.cursor.size);
			for(int i = 0; i < cargo.cursor.size; i++)
			{
				((Order)cargo.cursor.items[i]).save(os);
			}
			StreamUtil.writeShort(os, (short)rallyPoint);
		}

		if(type != null && type.rarity == 4)
		{
			// A null slots array is written as zero slots, which load reads back as an empty
			// array.
			StreamUtil.writeShort(os, (short)(slots != null ? slots.length : 0));
			if(slots != null)
			{
				for(int i = 0; i < slots.length; i++)
				{
					StreamUtil.writeBoolean(os, slots[i] != null);
					if(slots[i] != null)
					{
						slots[i].save(os);
					}
				}
			}
			StreamUtil.writeShort(os, (short)supplyAmount);
		}

		if(type.kind == 70 || type.kind == 73)
		{
			StreamUtil.writeByte(os, (byte)subtype);
		}

	}

	/**
	 * Takes the first queued id array, keeps the last id in it that is not -1 (or null when there
	 * is none) and removes that entry from the queue.
	 */
	public final void setTargetFromIds(Animation anim)
	{

		int[] ids = (int[])anim.items[0];
		BattleUnit newTarget = null;
		for(int i = 0; i < ids.length; i++)
		{
			int id = ids[i];
			if(id != -1)
			{
				newTarget = (BattleUnit)game.units.items[id];
			}
		}
		target = newTarget;
		anim.removeAt(0);
	}

	public final void activate(boolean quiet)
	{

		Square[][] mapTiles = game.map.tiles;
		ShopItem unitType = type;

		// Clears the countdown first, so activate also finishes construction when called directly.
		delayTicks = 0;
		if(unitType != null)
		{
			updateFacing();

			if(unitType.kind == 13 || unitType.rarity == 4)
			{
				// Each row is {kind, staff id or -1 to choose one, attack cooldown}. Any kind
				// reaching here needs a row, since otherwise row stays -1 and is used as an index.
				int[][] stationRows =
				{ { 58, -1, 0 }, { 17, -1, 0 }, { 13, 2, 1 } };

				int row = -1;
				int i = 0;

				for(; i < stationRows.length; i++)
				{
					if(stationRows[i][0] == unitType.kind)
					{
						row = i;
						break;
					}
				}

				int staffId = stationRows[row][1];

				if(staffId == -1)
				{
					Staff staff = game.staffList[6];

					// Picks the free hired staff with the highest sum of skills 1 and 3. The
					// strict < keeps the earlier one on ties, and staffList[6] stays chosen when
					// every sum is 0. Staff whose unit has an overlay, a station, or a status
					// other than 1 are skipped.
					int bestSum = 0;
					Staff candidate;
					for(i = 0; i < game.hiredStaff.size; i++)
					{
						candidate = (Staff)game.hiredStaff.items[i];
						BattleUnit unit = game.findUnitForStaff(candidate.slot);
						if(unit != null)
						{
							if(unit.hasOverlay() || unit.station != null || unit.action != 1)
							{
								continue;
							}
						}
						int sum = candidate.skillLevels[1];
						sum += candidate.skillLevels[3];
						if(bestSum < sum)
						{
							bestSum = sum;
							staff = candidate;
						}
					}
					if(staff != null)
					{
						staffId = staff.slot;
					}
				}

				// The old target is dropped before spawning; it stays null when no staff id is
				// found.
				target = null;

				if(staffId != -1)
				{
					BattleUnit unit = game.spawnUnit(0, staffId);

					// The spawned unit is bound to this unit as both station and attacker, faces
					// the first point of block set 1 and takes its frame count from the type's
					// groupId.
					int[] spot = getTileRow(1, 0);
					unit.station = this;
					unit.attacker = this;
					unit.setFacing(spot[0]);
					unit.frameCount = unitType.groupId;

					unit.attackCooldown = stationRows[row][2];
					unit.setPhase(2);
					target = unit;
					// When status value 26 is 2 or 3, the spawned unit gets flag 2 and drops to
					// phase 1.
					if(game.status.values[26] == 3 || game.status.values[26] == 2)
					{
						unit.flags |= 2;
						unit.setPhase(1);
					}
				}

				if(unitType.kind == 58)
				{
					// Building kind 58 sets status value 36 to 80.
					game.status.values[36] = 80;
				}

			}

			if(unitType.kind == 48)
			{

				generateFormation();
			}

			int ofsx = unitType.getOffsetX(direction);
			int ofsy = unitType.getOffsetY(direction);

			// Walks the footprint back from the bottom-right tile: a 2-by-2 type at column 5, row
			// 7 touches columns 5 and 4 on rows 7 and 6, placing a base tile where a square is
			// missing.
			for(int sy = 0; sy < ofsy; sy++)
			{
				for(int x = 0; x < ofsx; x++)
				{
					int tx = tile.col - x;
					int ty = tile.row - sy;
					Square square = mapTiles[ty][tx];
					if(square == null)
					{
						game.map.placeTile(0, tx, ty, true);
					}
					else
					{
						square.applyTileEffects();
					}

				}
			}

			// One empty entry per footprint row, replacing any cache read by load.
			pathCache = new int[getFootprint().length][0];

			if(isEmbarked())
			{
				setMoveTarget(34, 20, true);
			}

			if(type.kind == 70)
			{
				if(Game.random(8) == 0)
				{
					subtype = 1;
				}
			}

			if(type.kind == 73)
			{
				subtype = Game.random(3);
			}

			if(!game.map.loading)
			{
				// moved keeps dirtySegments free of duplicates until clearChanged resets it.
				if(!moved)
				{
					game.map.dirtySegments.add(this);
				}
				moved = true;
			}

			if(!game.map.loading)
			{
				if(game.map.enabled)
				{
					game.map.notifyChanged();
				}
			}

			game.map.updateActiveSegment(this);

			// On the first build of kind 27 with no hired staff, one staff with flag 2 is picked
			// at random and hired; event 205 then stops this from repeating.
			if(type.kind == 27)
			{
				if(!game.isEventDone(205))
				{
					if(game.hiredStaff.size == 0)
					{
						Animation list = new Animation();
						for(int i = 0; i < game.staffList.length; i++)
						{
							if(game.staffList[i].hasFlag(2))
							{
								list.add(game.staffList[i]);
							}
						}
						int i = Game.random(list.size);
						Staff staff = (Staff)list.items[i];
						game.hiredStaff.add(staff);

						game.record.flags[1][staff.slot] = 1;

						game.status.values[9] = staff.slot;
						game.showNotice(204, staff.name);
					}

					game.markEventDone(205);
				}
				game.startDevelopment(this);
			}

			// Repeats destroy's rebuild rules so zones, tile states or routes reflect the new
			// unit.
			if(!game.map.loading)
			{
				if(unitType.rarity == 3)
				{
					game.map.buildZones();
					game.map.updateTileStates();
				}
				else if(unitType.rarity == 4)
				{
					game.map.updateTileStates();
				}
				else if(unitType.kind == 18)
				{
					game.map.buildRoutes();
				}
			}

		}
	}

	/**
	 * Reads the type's flags, so a unit without a type cannot answer.
	 */
	public final boolean hasFlag(int mask)
	{

		return (type.flags & mask) != 0;
	}

	/**
	 * Returns true only on the tick the construction countdown reaches 0 and activate runs.
	 */
	public final boolean update(BattleUnit[] actors, int actorCount)
	{

		boolean animate = false;

		if(delayTicks > 0)
		{
			delayTicks--;
			if(delayTicks == 0)
			{
				activate(false);
				animate = true;

				setMoveTarget(3, 20, true);
				if(!game.isEventDone(195) &&
					type.hasFlag(512))
				{
					game.runEvent(195, type.name, null);
				}

			}
			game.map.updateActiveSegment(this);
		}

		if(actionX != -1)
		{
			// Post-increment compares the old count: with a duration of 20 the channel expires on
			// the 21st update after it was set.
			if(stepTicks++ >= moveDuration)
			{
				actionX = -1;
				Unit.expiredActionCount++;
				game.map.updateActiveSegment(this);
			}
		}

		if(effects != null && effects.size > 0)
		{
			// Iterates backwards so removeAt does not skip the next entry. effect[0] is a level and
			// effect[3] its step; the level climbs to 40, then falls, and the list is dropped at 0.
			for(int i = effects.size - 1; i >= 0; i--)
			{
				int[] list = (int[])effects.items[i];

				if(type.kind == 18)
				{
					int[] effect = list;
					effect[0] += effect[3];
					effect[0] = Game.clamp(effect[0], 0, 40);

					if(effect[0] >= 40)
					{
						effect[3] = -1;
					}
					if(effect[0] <= 0)
					{
						effects.removeAt(i);
					}
				}
			}
		}

		if(type.kind == 18)
		{
			if(game.status.values[26] == 1 ||
				game.status.values[26] == 2)
			{
				// Projects the tile to its pixel centre: column 2, row 1 gives cx = (2 - 1) * 30 +
				// 60 = 90 and cy = (1 + 2) * 15 + 15 = 60. An actor within 80 pixels (6400
				// squared) counts only if it also stands on one of the two squares this facing
				// covers.
				long cx = tile.col * 30;
				long cy = tile.row * 30;
				cx = cx - cy + 60;
				cy = tile.row * 15 + tile.col * 15 + 15;

				boolean hit = false;
				for(int i = 0; i < actorCount && hit == false; i++)
				{
					BattleUnit unit = actors[i];
					long dx = (long)(cx - unit.posX);
					long dy = (long)(cy - unit.posY);
					if(6400L >= dx * dx + dy * dy)
					{
						int[] xy = game.map
							.pixelToGrid((int)unit.posX, (int)unit.posY);
						if(direction == 0)
						{
							if(tile.col == xy[0] || tile.col + 1 == xy[0])
							{
								if(tile.row == xy[1] || tile.row - 1 == xy[1])
								{
									hit = true;
								}
							}
						}
						else
						{
							if(tile.row == xy[1] || tile.row + 1 == xy[1])
							{
								if(tile.col == xy[0] || tile.col - 1 == xy[0])
								{
									hit = true;
								}
							}
						}
					}
				}

				if(hit)
				{
					int[] list = null;
					if(effects != null && effects.size > 0)
					{
						list = (int[])effects.items[0];
					}

					// The first hit starts an effect {level 0, -1, -1, step 1}; a later hit while
					// the level is below 5 turns a falling step back to rising.
					if(list == null)
					{
						list = new int[] { 0, -1, -1, 1 };
						if(effects == null)
						{
							effects = new Animation();
						}
						effects.add(list);
						game.map.updateActiveSegment(this);

					}
					if(list[0] < 5)
					{
						list[3] = 1;
					}
				}
			}
		}
		else if(type.kind == 21)
		{

			if(direction != 0)
			{
				// Alternates the heading between 1 and 2 every 8 view frames, and only while the
				// direction is not 0.
				int heading = (game.view.frameCount / 8 % 2) + 1;
				if(direction != heading)
				{
					setDirection(heading);
				}
			}
		}

		return animate;
	}

	/**
	 * What a rarity-4 counter supplies to its neighbours and its station: the type's first stat,
	 * or 0 when the type has none.
	 */
	public final int getSupplyBonus()
	{
		return type.hasSelection() ? type.getFirstStat(0) : 0;
	}

	/**
	 * The type's groupId once construction has finished, otherwise 0.
	 */
	public final int getMoveBudget()
	{
		int result = 0;
		if(delayTicks <= 0)
		{
			result = type.groupId;
		}
		return result;
	}

	public final int getAttackScale(Staff staff)
	{
		int stat = getStatFor(staff);
		return RATE_TABLE[Game.min(stat, RATE_TABLE.length - 1)];
	}

	public final void showBlocked(int x, int y)
	{
		// Puts action 12 on the movement channel for 40 ticks.
		setMoveTarget(12, 40, false);
	}

	/**
	 * Leaves the dirty list and, for a unit still in the map's segments, recomputes morale with
	 * notification.
	 */
	public final void clearChanged(boolean quiet)
	{
		moved = false;
		if(game.map != null)
		{
			game.map.dirtySegments.remove(this);
			if(game.map.segments.indexOf(this) != -1)
			{
				updateMorale(true);
			}
		}
	}

	public final int[] getPixelOffset(int index)
	{
		// Adds footprint point index's third and fourth values to the tile's screen position.
		int[] spot = getFootprint()[index];
		int[] origin = game.gridToScreen(tile.col, tile.row);
		pixelPos[0] = origin[0] + spot[2];
		pixelPos[1] = origin[1] + spot[3];
		return pixelPos;
	}

	public final int getBonusFor(Staff staff)
	{
		int stat = getStatFor(staff);
		return BONUS_TABLE[Game.min(stat, BONUS_TABLE.length - 1)];
	}

	/**
	 * Restarts from the type's first stat and adds bonuses from neighbouring squares, except for
	 * types with flag 16384, units still under construction and types without movement. Squares
	 * that are out of bounds, empty or in a busy region add nothing.
	 */
	public final int updateMorale(boolean notify)
	{
		Square[][] squares = game.map.tiles;
		ShopItem unitType = type;
		int previous = morale;
		morale = unitType.getFirstStat(0);

		if(abilityLevels != null)
		{
			for(int i = 0; i < abilityLevels.length; i++)
			{
				abilityLevels[i] = unitType.equipSlots[i];
			}
		}

		if(delayTicks <= 0 && !hasFlag(16384) && hasMovement())
		{
			ShopItem current = type;
			int col = tile.col;
			int row = tile.row;
			int dir = direction;
			if(game == null)
			{
				game = Game.getInstance();
				itemTypes = game.shopItems;
			}

			int width = current.getOffsetX(dir);
			int height = current.getOffsetY(dir);
			// left and top are the footprint's top-left corner. In the usual case the rectangle
			// grows by 2 on every side, so a 1-by-1 footprint scans a 5-by-5 area whose two outer
			// rings surround it.
			int left = col - (width - 1);
			int top = row - (height - 1);
			if(left != -1)
			{
				left--;
				top--;
				width += 2;
				height += 2;
			}
			areaRect[0] = left - 1;
			areaRect[1] = top - 1;
			areaRect[2] = width + 2;
			areaRect[3] = height + 2;

			int[] rect = areaRect;
			for(int y = 0; y < rect[3]; y++)
			{
				for(int x = 0; x < rect[2]; x++)
				{
					// only the two-square ring around the footprint counts
					if(1 >= y || y >= rect[3] - 2 || 1 >= x || x >= rect[2] - 2)
					{
						int tx = rect[0] + x;
						int ty = rect[1] + y;
						if(game.map.inBounds(tx, ty) && squares[ty][tx] != null && !squares[ty][tx].isRegionBusy())
						{
							Square square = squares[ty][tx];
							ShopItem item = square.getTile();
							int bonus;
							if(item != null)
							{
								// A square with flag 16384 gives its own first stat; a rarity-4
								// neighbour gives its region's supplyAmount only while this unit
								// is embarked.
								if(item.hasFlag(16384))
								{
									bonus = item.getFirstStat(0);
								}
								else if(item.rarity == 4 && isEmbarked())
								{
									bonus = square.getRegion().supplyAmount;
								}
								else
								{
									bonus = 0;
								}
							}
							else
							{
								bonus = 0;
							}

							if(bonus > 0)
							{
								int areaWidth = rect[2];
								int areaHeight = rect[3];
								boolean outerRow = y == 0 || y == areaHeight - 1;
								boolean outerCol = x == 0 || x == areaWidth - 1;
								boolean innerRow = y == 1 || y == areaHeight - 2;
								boolean innerCol = x == 1 || x == areaWidth - 2;

								// farther and corner squares contribute less
								int ring;
								// In a 5-by-5 area a bonus of 40 becomes 4 at an outer corner, 5
								// next to it, 10 at the middle of an outer edge, 20 at an inner
								// corner and 40 beside the footprint.
								if(outerRow && outerCol)
								{
									ring = 4;
								}
								else if(outerRow)
								{
									ring = innerCol ? 3 : 2;
								}
								else if(outerCol)
								{
									ring = innerRow ? 3 : 2;
								}
								else if(innerRow && innerCol)
								{
									ring = 1;
								}
								else
								{
									ring = 0;
								}

								if(ring == 0)
								{
									bonus /= 1;
								}
								else if(ring == 1)
								{
									bonus /= 2;
								}
								else if(ring == 2)
								{
									bonus /= 4;
								}
								else if(ring == 3)
								{
									bonus /= 8;
								}
								else if(ring == 4)
								{
									bonus /= 10;
								}
								morale += bonus;
							}
						}
					}
				}
			}

			// A change is shown only when morale was positive before: action 0 for a rise, 1 for a
			// fall, each on the immediate channel for 25 ticks.
			if(notify && previous > 0)
			{
				if(previous < morale)
				{
					setMoveTarget(0, 25, true);
				}
				else if(previous > morale)
				{
					setMoveTarget(1, 25, true);
				}
			}
		}
		return morale;
	}

	/**
	 * Drops every reference, including the cargo's cursor, so the unit no longer holds map squares
	 * or battle units.
	 */
	public final void clear()
	{
		type = null;
		tile = null;
		if(tiles != null)
		{
			for(int y = 0; y < tiles.length; y++)
			{
				for(int x = 0; x < tiles[y].length; x++)
				{
					tiles[y][x] = null;
				}
				tiles[y] = null;
			}
			tiles = null;
		}
		target = null;
		if(pathCache != null)
		{
			for(int i = 0; i < pathCache.length; i++)
			{
				pathCache[i] = null;
			}
			pathCache = null;
		}
		if(effects != null)
		{
			effects.clear();
		}
		effects = null;
		if(cargo != null)
		{
			cargo.cursor = null;
		}
		cargo = null;
	}

	public final int[] getTileRow(int set, int index)
	{
		return type.getBlocks(direction, set)[index];
	}

	public final int[][] getTileRows(int set)
	{
		return type.getBlocks(direction, set);
	}

	/**
	 * Kind 32 takes its facing from status value 2 and kind 33 faces 1 only when that value is 6.
	 * Kind 21 faces 1 when it is 11, keeping a nonzero current direction, and 0 otherwise; all
	 * other kinds keep their direction.
	 */
	public final void updateFacing()
	{
		int facing = 0;
		ShopItem unitType = type;
		int dir = direction;
		int season = game.status.values[2];
		if(unitType.kind == 32)
		{
			dir = Game.seasonalDirection(game.status.values[2]);
		}
		if(unitType.kind == 33)
		{
			dir = season == 6 ? 1 : 0;
		}
		if(unitType.kind == 21)
		{
			if(season == 11)
			{
				facing = 1;
			}
			if(direction != 0 && facing != 0)
			{
				facing = direction;
			}
		}
		else
		{
			facing = dir;
		}

		// A real facing change marks the unit dirty once, as activate does.
		if(facing != direction)
		{
			setDirection(facing);
			if(!game.map.loading)
			{
				if(!moved)
				{
					game.map.dirtySegments.add(this);
				}
				moved = true;
			}
		}
	}

	public final int[] getPoint(int index)
	{
		return type.getBlockRow(direction, index);
	}

	public final int getTotalValue(int index)
	{
		return type.getCounter(index) + getScaledValue(index);
	}

	/**
	 * Idle only with no countdown, both channels at -1 and no effects, never for kind 18, and for
	 * kind 21 only when facing 0; a unit missing its tile or type counts as idle.
	 */
	public final boolean isBusy()
	{
		boolean busy = true;
		if(delayTicks <= 0 && actionX == -1 && actionY == -1)
		{
			if(tile != null && type != null)
			{
				if((tile == null || effects == null || effects.size <= 0) && type.kind != 18
					&& (type.kind != 21 || direction == 0))
				{
					busy = false;
				}
			}
			else
			{
				busy = false;
			}
		}
		return busy;
	}

	/**
	 * -1 when the placement check failed.
	 */
	public final int getSlotType()
	{
		int[] info = getMoveInfo();
		return info[0] == 0 ? -1 : info[1];
	}

	/**
	 * Morale (times 20 for index 2) is damped above the base in three bands. Base 100, morale 200
	 * and minimum 5: 200 becomes 150; above 125 it becomes 137; 137 is under 150, so the result is
	 * 142.
	 */
	public final int getScaledValue(int index)
	{
		int minimum = type.getSecondStat(index);
		int base = type.getFirstStat(index);
		int value = (index == 2 ? 20 : 1) * morale;

		// each step above the base only counts half
		if(base < value)
		{
			value = (value - base) / 2 + base;
		}
		int step1 = base / 4 + base;
		if(step1 < value)
		{
			value = (value - step1) / 2 + step1;
		}
		int step2 = base / 4 + step1;
		if(step2 < value)
		{
			value = (value - step2) / 2 + step2;
		}
		// Index 2 is rounded down to a multiple of 10 before the minimum is added.
		return (index == 2 ? value / 10 * 10 : value) + minimum;
	}

	/**
	 * Null when the placement check failed; otherwise the shared anchorPos buffer.
	 */
	public final int[] getAnchor()
	{
		int[] info = getMoveInfo();
		int[] result;
		if(info[0] == 0)
		{
			result = null;
		}
		else
		{
			anchorPos[0] = info[2];
			anchorPos[1] = info[3];
			result = anchorPos;
		}
		return result;
	}

	/**
	 * Middle of the footprint, from tile's pixel position: width 2 and height 3 give {45, -7}.
	 */
	public final int[] getEffectOffset()
	{
		int w = getWidth() - 1;
		int h = getHeight() - 1;
		return new int[] { 30 - w * 30 / 2 + h * 30 / 2, 15 - w * 15 / 2 - h * 15 / 2 };
	}

	public final boolean isEmbarked()
	{
		return getMoveInfo()[0] == 1;
	}

	public final boolean isPlaceable()
	{
		return getMoveInfo()[0] == 1;
	}

	public final int countOrders()
	{
		int count = 0;
		if(slots != null)
		{
			for(int i = 0; i < slots.length; i++)
			{
				if(slots[i] != null)
				{
					count++;
				}
			}
		}
		return count;
	}

	public final int getWidth()
	{
		return type.getOffsetX(direction);
	}

	public final int getHeight()
	{
		return type.getOffsetY(direction);
	}

	public final int[][] getFootprint()
	{
		return type == null ? null : type.getRowBlocks(direction);
	}

	public final int getLayer()
	{
		return type.getLayer(direction);
	}

	public final boolean isRemovable()
	{
		return type.isRemovable();
	}

	/**
	 * Needs a type with a selection; rarity 3 additionally needs a direction that maps to a slot
	 * type.
	 */
	public final boolean hasMovement()
	{
		boolean result = false;
		if(type.hasSelection())
		{
			if(type.rarity == 3)
			{
				if(ShopItem.toSlotType(direction) == -1)
				{
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Only a rarity-4 unit with a target works. Nothing while the target is in action 3, or in
	 * action 1 with staff mode 2. In actions 6 or 2 it gives half the staff's skill 3, so 15 gives
	 * 7, or 17 for kind 58; otherwise it gives supplyAmount.
	 */
	public final int getWorkAmount()
	{
		int amount = 0;
		if(type.rarity == 4 && target != null)
		{
			BattleUnit unit = target;
			Staff staff = unit.getStaff();
			if(unit.action != 3 && (unit.action != 1 || staff.mode != 2))
			{
				if(unit.action != 6 && unit.action != 2)
				{
					amount = supplyAmount;
				}
				else
				{
					amount = staff.skillLevels[3] / 2;
					if(type.kind == 58)
					{
						amount += 10;
					}
				}
			}
		}
		return amount;
	}

	/**
	 * Keeps the list object and only empties it.
	 */
	public final void clearMovePath()
	{
		if(movePath != null)
		{
			movePath.size = 0;
		}
	}

	/**
	 * Each row is {random value, x, y, 0}. Facing 0 spreads members widely along u and narrowly
	 * along v, facing 1 the reverse, and any other facing stacks them all at a fixed y offset from
	 * 0.
	 */
	public final void generateFormation()
	{
		int spreadU = 12;
		int baseY = 7;
		formation = new int[Game.random(3) + 3][4];
		int baseX;
		int spreadV;
		if(direction == 0)
		{
			baseX = 15;
			spreadV = 2;
		}
		else if(direction == 1)
		{
			baseX = 45;
			spreadV = 12;
			spreadU = 2;
		}
		else
		{
			spreadV = 0;
			spreadU = 0;
			baseY = 0;
			baseX = 0;
		}

		for(int n = 0; n < formation.length; n++)
		{
			int tries = 0;
			// After 50 rejected tries the last random spot is kept even if it is closer than 10 to
			// an earlier member.
			while(tries < 50)
			{
				formation[n][0] = Game.random(20);
				formation[n][1] = baseX;
				formation[n][2] = baseY - 10 - Game.random(15);
				int du = Game.random(spreadU * 2) - spreadU;
				int dv = Game.random(spreadV * 2) - spreadV;
				formation[n][1] += du * 2 - dv * 2;
				formation[n][2] = du * 1 + dv * 1 + formation[n][2];

				// keep members at least 10 apart from the earlier ones
				boolean free = true;
				for(int m = 0; m < n; m++)
				{
					int dx = formation[n][1] - formation[m][1];
					int dy = formation[n][2] - formation[m][2];
					if(dx * dx + dy * dy < 100)
					{
						free = false;
						break;
					}
				}
				if(free)
				{
					break;
				}
				tries++;
			}
		}
	}

	public final void clearFormation()
	{
		formation = new int[0][];
	}

}
