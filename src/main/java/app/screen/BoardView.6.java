package app.screen;

import app.core.Game;
import app.model.ShopItem;
import game.battle.BattleUnit;
import game.battle.Square;
import game.battle.Tileset;
import game.battle.Track;
import game.battle.Unit;
import game.battle.Walker;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Animation;

public final class BoardView extends BaseScreen
{
	public static int viewWidth = 240;
	public static int viewHeight = 216;
	public int cursorX;
	public int unitType;
	public int[][] eventCodes;
	public int[][] markerTypes;
	protected boolean isReady;
	protected boolean active;
	public int mode;
	private int otherUnitIndex;
	private int scrollX;
	private int scrollY;
	private int activeIndex;
	private int blinkPhase;
	private int targetIndex;
	private int blockCount;
	private int moodBase;
	public int col;
	public int count;
	public BattleUnit targetUnit;
	public BattleUnit focusUnit;
	public Square focusTile;
	public int coinsSpent;
	public long startTime2;
	public Animation panel;
	public boolean autoMoveFlag;
	public int frameCount;
	public int cursorState;
	protected int scrollX2;
	protected int scrollY2;
	public Animation animations = new Animation();
	private Square[] tileBuffer;
	private int[] bounds;
	protected Tileset[] candidates;
	protected Animation drawQueue;

	/** Draws the tiles in view, the buildings standing on them and the overlays above them. */
	private void drawVisibleScene(int[] visibleArea,int[][] passage)
	{
		Game.prepareFrame();
		int[] touchValues = this.data.touch.values;
		// Targeting is shown only while blinkPhase is below 10. It needs a visible area, a target,
		// and a category-3 item: the active one in mode 2, or the other unit's in mode 3.
		int potentialTargeting=(visibleArea!=null && targetIndex!=-1 && blinkPhase<10 &&
				(mode==2 && this.data.items[activeIndex].category==3 ||
				mode==3 && otherUnitIndex!=-1 && this.data.items[otherUnitIndex].category==3))? 1:0;

		int[] lightXY = this.data.map.tileAt(this.data.touch.values[5],this.data.touch.values[6]);
		boolean useDarkLight = this.data.map.contains(lightXY[0],lightXY[1]);
		if(useDarkLight)
		{
			int p = this.data.map.tiles[lightXY[1]][lightXY[0]].terrainKind();
			// Terrain kinds 6 and 18 under the touch point switch the dark variant off.
			if(p==6 || p==18) useDarkLight=false;
		}
		int dx = this.scrollX - this.data.map.origin[0];
		int dy = this.scrollY - this.data.map.origin[1];
		// The map is bucketed in 60x45 pixel cells. Clamping keeps the range inside the bucket
		// grid when the view scrolls past an edge. For example, dx=130 gives columns 2 through
		// (130+240)/60 = 6.
		int startX = Game.clamp(dx / 60,0,this.data.map.buckets[0].length-1);
		int startY = Game.clamp(dy / 45,0,this.data.map.buckets.length -1 );
		int endX = Game.clamp((dx + BoardView.viewWidth) / 60,0,this.data.map.buckets[0].length-1);
		int endY = Game.clamp((viewHeight + dy) / 45,0,this.data.map.buckets.length-1);

		// collect every tile in view once, together with the anchor tile of the building on it
		this.blockCount = 0;
		for(int y=startY;y<=endY;y++)
		{
			for(int x=startX;x<=endX;x++)
			{
				Animation cellList = this.data.map.buckets[y][x];
				if(cellList==null) continue;
				for(int i=0;i<cellList.size;i++)
				{
					Square sq = (Square)cellList.items[i];
					// The marked flag keeps a tile that sits in several buckets from being queued
					// twice. tileBuffer must hold every tile in view plus their anchors.
					if(sq==null || sq.marked) continue;
					this.tileBuffer[this.blockCount] = sq; this.blockCount++; sq.marked = true;

					// A building's anchor tile is queued even when its own bucket lies outside the
					// view. This lets a building that only pokes into view still be drawn from its
					// anchor.
					sq = sq.unit==null? sq:sq.unit.anchor;
					if(!sq.marked) { this.tileBuffer[this.blockCount] = sq; this.blockCount++; sq.marked = true; }
				}
			}
		}
		// Marks are cleared at once so the next frame's collection starts from unmarked tiles.
		// Skipping this would hide those tiles from then on.
		for(int i=0;i<this.blockCount;i++)
			this.tileBuffer[i].marked=false;
		for(int i=0;i<this.data.groups[1].size;i++)
		{
			BattleUnit bu = (BattleUnit)this.data.groups[1].items[i];
			// Occupants are rebuilt each frame before drawing, because the building cases below
			// read them. Since each unit resets the list before adding itself, a building ends up
			// holding only the last state-4 unit in group 1 that points at it. Buildings with no
			// such unit keep their previous list.
			if(bu.state==4 && bu.building!=null)
			{
				if(bu.building.occupants!=null)
					bu.building.occupants.size=0;
				if(bu.building.occupants==null) bu.building.occupants=new Animation();
				bu.building.occupants.add(bu);
			}
		}

		int offX = 0-this.scrollX;
		// Everything is drawn 24 pixels lower than the scroll position.
		int offY = 24-this.scrollY;
		Square[] tiles = this.tileBuffer;
		int tileCount = this.blockCount;
		for(int i=0;i<tileCount;i++)
		{
			Square sq = tiles[i];
			ShopItem U = null;
			Unit u = sq.unit;
			if(sq.unit!=null) U=sq.unit.item;
			else U=sq.item;
			int styN = 0;
			if(sq.unit!=null) styN=sq.unit.style;
			else styN=sq.style;
			if(U!=null)
			{
				int dX = sq.screenX + offX;
				int dY = sq.screenY + offY;
				// Sort key grows with screen y. For example, screenY 45 gives 4490, and the shadow
				// at dd-1 sorts just behind the item.
				int dd = (sq.screenY+0)*100-10;
				int darkenAlpha = sq.shade;
				int type = U.type;
				// The length check guards the style index into shadowed.
				if(U.shadowed!=null && styN>=0 && U.shadowed.length>styN && U.shadowed[styN])
				{
					drawUnitStep(dX,dY,dd-1,0,sq,sq.floorType,sq.floorStyle,passage,visibleArea,darkenAlpha);
				}
				// Every footprint tile draws its own floor shadow above, but only the anchor tile
				// draws the building itself.
				if(u!=null && u.anchor!=sq) continue;
				// While a placement is being previewed, items without flag 0x02 are hidden
				// wherever any tile they cover carries an event code. The preview drawn further
				// down takes their place.
				if(potentialTargeting!=0 && (U.flags&0x02)==0)
				{
					if(this.eventCodes[sq.row][sq.col]!=-1) continue;
					if(u!=null)
					{
						boolean attackAOE=false;
						for(int a=0;a<u.footprint.length;a++)
						{
							for(int b=0;b<u.footprint[a].length;b++)
							{
								Square sq2 = u.footprint[a][b];
								if(this.eventCodes[sq2.row][sq2.col]!=-1) {attackAOE=true; break;}
							}
							if(attackAOE) break;
						}
						if(attackAOE) continue;
					}
				}
				// building under construction
				if(u!=null && u.progress>0)
				{
					int vi=this.data.items[1].sheetIndex;
					int w = U.width(styN);
					int s = U.height(styN);
					// Remaining steps of construction. Frames 0..3 are the last four steps, and
					// frame 4 covers everything longer.
					int dH = u.total - u.progress;
					for(int dy2=0;dy2<s;dy2++)
					{
						for(int dx2=0;dx2<w;dx2++)
						{
							// The anchor is the bottom-right tile of the footprint. For example,
							// width 2 and height 3 cover rows anchor-2..anchor and columns
							// anchor-1..anchor.
							Square sq2 = this.data.map.tiles[sq.row-(s-1)+dy2][sq.col-(w-1)+dx2];
							int S = sq2.screenX + offX;
							int T = sq2.screenY + offY;
							int frame;
							if(dH<=0) frame=0;
							else if(dH<2) frame=1;
							else if(dH<3) frame=2;
							else if(dH<4) frame=3;
							else
								frame=4;
							int clipFlags = overlapsRect(visibleArea,this.data.frameRect(this.data.tileSets[0].sheets[vi],S,T,frame));
							if(clipFlags!=0)
							{
								this.drawTerrainTiles(sq2,this.data.tileSets[0],clipFlags,S,T,vi,frame,0,0,darkenAlpha,sq2.row*100+sq2.col);
								if(frame==4)
								{
									int fr;
									int dh=dH-4;
									int span=u.total-4;
									int dH2=span-22;
									// The adjustment is always (22+1)%3 = 2, so dH2 ends as
									// span-24. For example, total 100 gives span 96 and dH2 72.
									// The last 24 steps play frames 0..2, one every 5 steps, and
									// everything earlier loops frames 3..8.
									dH2 = dH2-(span-dH2+1)%3;
									if(dh>=dH2)
									{
										fr = Game.clamp((dh-dH2)/5,0,2);
										T+=3;
									}
									else
									{
										// Alternates between frames 3..5 and 6..8 every 27 steps,
										// advancing one frame per 3 steps. For example, dh=30
										// gives half 1 and frame 3+3+1 = 7.
										int half = (dh/27)%2;
										fr = 3 + half*3 + ((dh%27)/3) % 3;
									}
									if(fr!=-1)
									{
										int ff = 15;
										int aa = S+30;
										int bb = T+8;
										clipFlags = overlapsRect(visibleArea,this.data.frameRect(this.data.sprites.sheets[ff],aa,bb,fr));
										if(clipFlags!=0)
										{
											this.drawSprite(clipFlags,3,-1,sq2.baseDepth()+100,ff,fr,aa,bb,0,darkenAlpha);
										}
									}
								}
							}
						}
					}
				}
				else if(sq.unit!=null || sq.item.type!=0)
				{
					// For type 6, the styles in mask 0x9c3 (bits 0, 1, 6, 7, 8 and 11) are drawn
					// as type 7 while the dark variant is on.
					drawUnitStep(dX,dY,dd,0,sq,type==6 && useDarkLight && (1<<styN & 0x9c3)!=0? 7:type,styN,passage,visibleArea,darkenAlpha);
					switch(U.type)
					{
					case 12:
					case 34:
					case 35:
						if(visibleArea!=null)
						{
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.floors.sheets[0],dX,dY,styN));
							if(flags!=0)
								this.drawTerrainTiles(sq,this.data.floors,flags,dX,dY,0,styN,0,0,darkenAlpha,sq.row*100+sq.col);
						}
						else
							styN=0;
						if(visibleArea!=null)
						{
							Track route = sq.getUnit().route;
							if(route.walkers.size>0)
							{
								int depth = sq.depth(this.data.floors.sheets[0].frame(styN,0)[7]);
								int[] rect = this.bounds;
								for(int j=0;j<route.walkers.size;j++)
								{
									Walker walker = (Walker)route.walkers.items[j];
									int[] pos;
									if(walker.path!=null) pos = walker.path.pointAt(walker.step);
									else pos = null;
									if(pos!=null)
									{
										int px = pos[0] + offX;
										int py = pos[1] + offY;
										rect[0] = px-7;
										rect[1] = py-15;
										rect[2] = 14;
										rect[3] = 20;
										int flags = overlaps(visibleArea,rect);
										if(flags!=0)
											this.drawSprite(flags,7,sq.row*10000+sq.col*100+j,depth+100+(pos[1]-sq.screenY),0,0,px,py,0,darkenAlpha);
									}
								}
							}
						}
						if(visibleArea!=null)
						{
							Unit building = sq.getUnit();
							int facing = building.facing();
							if(facing!=-1)
							{
								int[] offset = building.offset();
								if(building.occupants!=null && building.occupants.size>0)
								{
									Object[] occupants = building.occupants.items;
									offset[0] += Game.directionSteps[facing][0]*2;
									offset[1] += Game.directionSteps[facing][1]*1;
									if(facing==0) facing=4;
									if(facing==3) facing=5;
									if(facing==4 || facing==5) dd+=1000;
								}
								int sheet = Game.sheetIndexFor(building.kind);
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[sheet],offset[0]+dX,offset[1]+dY,facing));
								if(flags!=0)
									this.drawSprite(flags,3,sq.row*100+sq.col,dd+(offset[1]-15+16)*100+10,sheet,facing,dX+offset[0],dY+offset[1],0,darkenAlpha);
							}
						}
						break;
					case 17:
					case 58:
					{
						int depth = U.layers[styN][U.layers[styN].length-1][1] + dd;
						SpriteSheet sheet = U.sheet();
						int flags = overlaps(visibleArea,this.data.frameRect(sheet,dX,dY,styN));
						if(flags!=0)
						{
							int[] frame = sheet.frame(styN,0);
							this.drawSprite(flags,8,sq.row*100+sq.col,depth+50,0,styN,dX+frame[6],dY+frame[7],0,darkenAlpha);
						}
						break;
					}
					case 18:
					{
						Unit building = sq.getUnit();
						SpriteSheet sheet = this.data.sprites.sheets[13];
						for(int j=0;j<4;j++)
						{
							int dir;
							if(building.style==1) dir=3;
							else dir=0;
							// Piece distances are 0, 6, 13 and 19. The first setting, clamped to
							// 0..6, pulls piece 1 back and pushes piece 2 forward by the same
							// amount. For example, a shift of 4 gives 0, 2, 17 and 19.
							int dist = j*6;
							if(j>=2) dist++;
							if((j==1 || j==2) && building.settings!=null && building.settings.size>0)
							{
								int shift = Game.clamp(((int[])building.settings.items[0])[0],0,6);
								if(j==1) dist-=shift;
								else dist=shift+dist;
							}
							// x moves twice as far as y per step, so pieces follow the tile
							// diagonal.
							int px = dX + Game.directionSteps[dir][0]*dist*2;
							int py = dY + dist*Game.directionSteps[dir][1];
							int flags = overlaps(visibleArea,this.data.frameRect(sheet,px,py,building.style));
							if(flags!=0)
							{
								int[][] layers = building.item.layers[building.style];
								this.drawSprite(flags,3,-1,
										j!=0 && j!=1? layers[layers.length-2][1]+dd-100-j*5
										: layers[layers.length-1][1]+dd-100-j*5,13,building.style,px,py,0,darkenAlpha);
							}
						}
						break;
					}
					case 48:
						if(visibleArea!=null)
						{
							for(int j=0;j<u.sparkles.length;j++)
							{
								int[] sparkle = u.sparkles[j];
								int px = u.anchor.screenX + sparkle[1] + offX;
								int py = u.anchor.screenY + sparkle[2] + offY;
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[69],px,py,sparkle[0]));
								if(flags!=0)
									this.drawSprite(flags,3,sq.row*100+sq.col,dd+1700+sparkle[2],69,sparkle[0],px,py-sparkle[3]/60%2,0,darkenAlpha);
								// The timer only advances while the building is drawn with a
								// visible area. It bobs the sparkle up 1 pixel during the second
								// half of each 120-step cycle.
								sparkle[3] = (sparkle[3]+Game.random(6))%120;
							}
						}
						break;
					case 60:
					{
						Unit building = sq.getUnit();
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(building.occupants!=null && building.occupants.size>0)
								occupant = (BattleUnit)building.occupants.items[0];
							if(occupant!=null)
							{
								int frame = 1;
								if(occupant.taskCount>0 && occupant.tasks[0][3]==79) frame=0;
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[27],dX,dY,frame));
								if(flags!=0)
									this.drawTerrainTiles(sq,this.data.sprites,flags,dX,dY,27,frame,0,0,darkenAlpha,sq.row*100+sq.col);
							}
							int[] anchor = U.anchorPoint(styN,0);
							int px = dX + anchor[2];
							int py = dY + anchor[3];
							int frame = anchor[4];
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[10],px,py,frame));
							if(flags!=0)
							{
								if(occupant!=null)
								{
									if(frame==0) frame=4;
									else if(frame==3) frame=5;
								}
								else
								{
									// Without an occupant, the frame is pulled back by one
									// direction step: 2 pixels in x and 1 in y per unit of
									// direction.
									px -= Game.directionSteps[anchor[4]][0]*2;
									py -= Game.directionSteps[anchor[4]][1]*1;
								}
								int rowKey = sq.row*100;
								this.drawSprite(flags,3,sq.col+rowKey,(anchor[3]+1)*100+dd+10,10,frame,px,py,0,darkenAlpha);
							}
						}
						break;
					}
					case 64:
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(u.occupants!=null && u.occupants.size>0)
								occupant = (BattleUnit)u.occupants.items[0];
							if(occupant!=null && occupant.currentTask()!=null)
							{
								int[] task = occupant.currentTask();
								int time = task[1];
								int px = dX+30+15;
								int py = dY-19;
								int frame;
								// Frames follow task[1]. For example, time 60 gives frame 60/4%2 =
								// 1 and pose 3. From time 160 on, the pose falls back to 0.
								if(time<5) frame=0;
								else if(time<45) frame=1;
								else if(time<105) frame=time/4%2;
								else if(time<140) frame=1;
								else if(task[5]==1) frame=3;
								else frame=2;
								int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[34],px,py,frame));
								if(flags!=0)
									this.drawSprite(flags,3,sq.row*100+sq.col,(py-offY+12)*100,34,frame,px,py,0,darkenAlpha);
								int pose = 0;
								if(time<5) pose=0;
								else if(time<45) pose=1;
								else if(time<105) pose=time/4%2+2;
								else if(time<110) pose=task[5]==1? 4:0;
								else if(time<135) pose=task[5]==1? 5:0;
								else if(time<160) pose=task[5]==1? 7:6;
								int[] rect = this.bounds;
								dX+=30;
								int wx = dX-10;
								int wy = dY-5-10;
								if(time==45)
								{
									wx+=2;
									wy++;
								}
								else if(time>=46)
								{
									wx+=4;
									wy+=2;
								}
								rect[0] = wx-10;
								rect[1] = wy-30;
								rect[2] = 20;
								rect[3] = 30;
								int flags2 = overlaps(visibleArea,rect);
								if(flags2!=0)
									this.drawSprite(flags2,16,4,(wy-offY+12)*100,86,pose,wx,wy,0,darkenAlpha);
								// Leaves the switch so the idle figures below are not drawn as
								// well.
								break;
							}
							int px = dX+30+15;
							int py = dY-19;
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[34],px,py,0));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,(py-offY+12)*100,34,0,px,py,0,darkenAlpha);
							int[] rect = this.bounds;
							int wx = dX+30-10;
							int wy = dY-5-12;
							rect[0] = wx-10;
							rect[1] = wy-30;
							rect[2] = 20;
							rect[3] = 30;
							int flags2 = overlaps(visibleArea,rect);
							if(flags2!=0)
								this.drawSprite(flags2,16,4,(wy-offY+12)*100,86,0,wx,wy,0,darkenAlpha);
							dX+=30;
							int wx2 = dX+10;
							int wy2 = dY+5-12;
							rect[0] = wx2-10;
							rect[1] = wy2-30;
							rect[2] = 20;
							rect[3] = 30;
							int flags3 = overlaps(visibleArea,rect);
							if(flags3!=0)
								this.drawSprite(flags3,16,4,(wy2-offY+12)*100,85,8,wx2,wy2,0,darkenAlpha);
						}
						break;
					case 66:
					{
						sq.getUnit();
						if(visibleArea!=null)
						{
							int[] anchor = U.anchorPoint(styN,0);
							int px = dX + anchor[2];
							int py = dY + anchor[3];
							int frame = anchor[4];
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[10],px,py,frame));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,(anchor[3]+1)*100+dd+10,10,frame,px,py,0,darkenAlpha);
						}
						break;
					}
					case 68:
					{
						Unit building = sq.getUnit();
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(building.occupants!=null && building.occupants.size>0)
								occupant = (BattleUnit)building.occupants.items[0];
							int[] anchor = U.anchorPoint(styN,0);
							int px = dX + anchor[2];
							int py = dY + anchor[3];
							int frame = anchor[4];
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[10],px,py,frame));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,(anchor[3]+1)*100+dd+10,10,frame,px,py,0,darkenAlpha);
							int[] task;
							if(occupant!=null) task = occupant.currentTask();
							else task = null;
							if(task!=null && task[0]==23)
							{
								dX+=30;
								int wx = dX-13;
								int wy = dY+15-1;
								int flags2 = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[45],wx,wy,0));
								if(flags2!=0)
								{
									this.drawSprite(flags2,3,sq.row*100+sq.col,dd+1600+5,9,0,wx,wy-6,0,darkenAlpha);
									if(task[1]<10)
										this.drawSprite(flags2,3,sq.row*100+sq.col,dd+1600+10,45,0,wx,wy-6,0,darkenAlpha);
								}
							}
						}
						break;
					}
					case 70:
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(u.occupants!=null && u.occupants.size>0)
								occupant = (BattleUnit)u.occupants.items[0];
							int[] rect = this.bounds;
							dX+=30;
							int wx = dX-10;
							int wy = dY+15-5;
							rect[0] = wx-10;
							rect[1] = wy-30;
							rect[2] = 20;
							rect[3] = 30;
							int flags = overlaps(visibleArea,rect);
							if(flags!=0)
							{
								int layer = 5;
								if(u.variant==1) layer=4;
								int pose;
								if(occupant!=null && occupant.currentTask()!=null)
								{
									int[] task = occupant.currentTask();
									if(task[0]==23)
									{
										int time = task[1];
										// From 20 to 54 pose 5 is shown, then 1 until 64, 5 until
										// 79, and 0 afterwards.
										if(time<20) pose=0;
										else if(time<35) pose=5;
										else if(time<40) pose=5;
										else if(time<55) pose=5;
										else if(time<65) pose=1;
										else if(time<80) pose=5;
										else pose=0;
									}
									else
										pose=0;
								}
								else
									pose=0;
								// Variant 1 uses layer 4 and the second pose set, which starts at
								// 6.
								this.drawSprite(flags,16,layer,dd+1500+5,87,u.variant==1? pose+6:pose,wx,wy,0,darkenAlpha);
							}
						}
						break;
					case 71:
					{
						Unit building = sq.getUnit();
						if(visibleArea!=null)
						{
							BattleUnit occupant = null;
							if(building.occupants!=null && building.occupants.size>0)
								occupant = (BattleUnit)building.occupants.items[0];
							int frame = 0;
							if(occupant!=null && occupant.currentTask()!=null)
							{
								int[] task = occupant.currentTask();
								// Frames cycle only before the cutoff. For example, task[2]=80
								// gives a cutoff of 60, and after that frame 0 is shown.
								if(task[0]==23 && task[1]<(task[2]-20)/3*3)
									frame = task[1]/2%3;
							}
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[44],dX,dY,frame));
							if(flags!=0)
								this.drawSprite(flags,3,sq.row*100+sq.col,dd+1500+10,44,frame,dX,dY,0,darkenAlpha);
						}
						break;
					}
					case 73:
						if(visibleArea!=null)
						{
							int px = dX+30+6;
							int py = dY+15-2+3;
							// Toggles every 12 frames, and the variant selects the pair. For
							// example, frameCount 30 with variant 1 gives frame 2.
							int frame = frameCount/12%2 + u.variant*2;
							int flags = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[43],px,py,frame));
							if(flags!=0)
							{
								int rowKey = sq.row*100;
								this.drawSprite(flags,3,sq.col+rowKey,dd+1500+10,43,frame,px,py,0,darkenAlpha);
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
		// tiles that can be targeted, with the markers on them
		if(potentialTargeting!=0)
		{
			for(int row=0;row<this.eventCodes.length;row++)
			{
				for(int column=0;column<this.eventCodes[row].length;column++)
				{
					Square sq = this.data.map.tiles[row][column];
					int darkenAlpha = sq.shade;
					if(this.eventCodes[row][column]>=0)
					{
						int sx = sq.screenX + offX;
						int sy = sq.screenY + offY;
						int depth = sq.depth(0);
						// Event codes pack the item as hundreds and the direction as the rest. For
						// example, 1203 is item 12, direction 3. In mode 3 the item is always
						// otherUnitIndex.
						int itemIndex = this.eventCodes[row][column]/100;
						int dir = this.eventCodes[row][column]%100;
						if(this.mode==3)
							itemIndex = otherUnitIndex;
						ShopItem item = this.data.items[itemIndex];
						drawUnitStep(sx,sy,depth,0,sq,itemIndex,dir,passage,visibleArea,darkenAlpha);
						int key = itemIndex*10000 + sq.row*100 + sq.col;
						int flags = overlaps(visibleArea,this.data.frameRect(this.data.floors.sheets[0],sx,sy,dir));
						if(flags!=0)
							this.drawTerrainTiles(sq,this.data.floors,flags,sx,sy,0,dir,0,0,darkenAlpha,key);
						if(Unit.showsMarker(column,row,item.type,dir))
						{
							int markerFrame = ShopItem.markerFrame(dir);
							int[] markerOffset = item.markerOffset(dir);
							int sheet = Game.sheetIndexFor(this.data.kindOf(item));
							int flags2 = overlaps(visibleArea,this.data.frameRect(this.data.sprites.sheets[sheet],markerOffset[0]+sx,markerOffset[1]+sy,markerFrame));
							if(flags2!=0)
								this.drawSprite(flags2,3,sq.row*100+sq.col,depth+(markerOffset[1]-15+16)*100+10,sheet,markerFrame,sx+markerOffset[0],sy+markerOffset[1],0,darkenAlpha);
						}
					}
					int marker = this.markerTypes[row][column];
					// Previewed tiles without a marker of their own get item 10. Any event code
					// other than -1 makes the marker show.
					if(marker==-1 && this.eventCodes[row][column]>=0)
						marker = 10;
					if(marker!=-1 && (this.eventCodes[row][column]!=-1 || sq.isFlagged() || sq.state()==1))
					{
						int sx = sq.screenX + offX;
						int sy = sq.screenY + offY;
						// The -1000 offset sorts markers below everything on the tile.
						int depth = sq.depth(-1000);
						ShopItem item = this.data.items[marker];
						SpriteSheet sheet = item.sheet();
						int[] rect = this.data.frameRect(sheet,sx,sy,0);
						for(int k=0;k<item.layers[0].length;k++)
						{
							int flags = overlaps(visibleArea,rect);
							if(flags!=0)
							{
								int z = depth + item.layers[0][k][1];
								this.drawSpriteLayer(flags,2,item.type*10000,z,item.sheetIndex,0,sx,sy,0,item.layers[0][k][0],darkenAlpha);
							}
						}
					}
				}
			}
		}
		// popups and icons above buildings
		if(!autoMoveFlag)
		{
			for(int i=0;i<this.data.map.units.size;i++)
			{
				Unit unit = (Unit)this.data.map.units.items[i];
				Square anchor = unit.anchor;
				if(unit.popupFrame!=-1 || unit.iconFrame!=-1)
				{
					ShopItem item = unit.item;
					int w = item.width(unit.style);
					int h = item.height(unit.style);
					// Finds the screen centre of the footprint. For example, width 2 and height 3
					// give cx = screenX+45 and top = screenY-7.
					int left = anchor.screenX+30-(w-1)*30/2;
					int cx = (h-1)*30/2 + left;
					int top = anchor.screenY+15-(w-1)*15/2-(h-1)*15/2;
					int depth = top*100+500;
					int lift = -30-unit.elevation();
					if(item.hasFlag(2))
						lift = -15;
					int px = cx + offX;
					int py = top + (lift + offY);
					if(unit.isShifted())
					{
						int[] offset = unit.offset();
						px += offset[0]-30;
						py += offset[1]-15;
					}
					if(unit.popupFrame!=-1)
					{
						// A popup takes precedence over the icon and clears itself once popupTime
						// reaches popupDuration. Icons show only in mode 0, and their time is not
						// advanced here.
						this.data.queueSprite(0,0,-1,depth,9,unit.popupFrame,px,py,0,unit.popupTime,255);
						if(++unit.popupTime>=unit.popupDuration)
							unit.popupFrame = -1;
					}
					else if(unit.iconFrame!=-1 && this.mode==0)
					{
						this.data.queueSprite(0,0,-1,depth,9,unit.iconFrame,px,py,0,unit.iconTime,255);
					}
				}
			}
		}
		// Runs only after every building has been drawn with this frame's occupants.
		for(int i=0;i<this.data.groups[1].size;i++)
		{
			BattleUnit bu = (BattleUnit)this.data.groups[1].items[i];
			if(bu.state==4 && bu.building!=null)
				bu.building.updateOccupants();
		}
	}
}
