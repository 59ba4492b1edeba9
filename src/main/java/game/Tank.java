/*
 * A controllable two-part sprite: a lower and an upper body animate separately, with a melee probe
 * sprite and a parachute sprite attached. Each frame, update() reads GameScreen input only while
 * flags bit 2 is set. It picks an action code (0, 1, 2 or 3) and drives both body animations
 * through setState. It fires bullets using per-weapon tables and handles landing, death, respawn
 * blinking and the parachute. advanceFrames steps the two animations and chains follow-up states
 * when a play-once animation ends. loadFrames must fill frameMap before setState runs, and
 * collisions come back through overlapsAlternateBox and onCollide into takeDamage.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Tank extends Sprite
{
	/**
	 * Hit boxes: row 0 is passed to setup as the main box and row 1 as the alternate box; row 2
	 * replaces the alternate box while action is 3. All rows end at offset 0 and differ only in
	 * how far they reach above it.
	 */
	private static final int[][] bodyBoxes = new int[][]
	{
		{ -0x2800,-0x4000, 0x2800, 0 },
		{ -0x2000,-0x9000, 0x2000, 0 },
		{ -0x2000,-0x6000, 0x2000, 0 },
	};
	
	/**
	 * Melee probe boxes, picked as character plus meleeReach.animState, so each character uses two
	 * neighbouring rows.
	 */
	private static final int[][] meleeBoxes = new int[][]
	{
		{ -0x2800,-0x4400, 0x2800, 0x4400 },
		{ -0x3000,-0x3c00, 0x3000, 0x3c00 },
		{ -0x4400,-0x2000, 0x4400, 0x2000 },
		{ -0x3000,-0x3400, 0x3000, 0x3400 },
	};
	
	/**
	 * (x, y) offset pairs for the melee probe, indexed by meleeReach.animState * 2; the x value is
	 * mirrored by scale in update().
	 */
	private static final int[] meleeOffsets = new int[]
	{
		0x4400,-0x7000, 0x4400,-0x5000, 0x4000,-0x5800, 0x3400,-0x6000,
	};
	
	/**
	 * Animation states 0 to 62 are ranked here and unlisted states rank 0. Through slots 0 and 1,
	 * setState refuses a lower-ranked state while a higher-ranked play-once animation is still
	 * running.
	 */
	private static final int[] statePriority = new int[63];
	static
	{
		statePriority[8] = statePriority[24] = statePriority[25] = statePriority[26] = 1;
		statePriority[40] = statePriority[41] = statePriority[42] = statePriority[44] = statePriority[45] = statePriority[46] = statePriority[54] = statePriority[58] = 1;
		statePriority[12] = statePriority[28] = statePriority[29] = statePriority[30] = statePriority[31] = 2;
		statePriority[16] = statePriority[32] = statePriority[33] = statePriority[34] = 3;
		statePriority[60] = statePriority[61] = statePriority[62] = 4;
		statePriority[17] = statePriority[18] = statePriority[19] = 5;
	}
	
	/**
	 * Pixel (x, y) muzzle offsets: 8 pairs per weapon, 6 weapons per character, so each character
	 * covers 96 entries; update() indexes this as character*96 + (weapon-1)*16 + shotKind*2.
	 */
	private static final int[] shotOffsets = new int[]
	{
		12, -20, 12, -27, 12, -27, -4, -40, -4, -40, -4, -40, 2, -8, 2, -8,
		31, -20, 24, -20, 24, -25, 20, -40,	17, -46, -3, -60, 17, -10, -2, 4,
		32, -18, 32, -19, 32, -21, 0, -60, 0, -60, 0, -60, -4, -2, -4, -2,
		28, -20, 24, -19, 22, -27, 0, -58, 0, -58, 0, -58, -2, 0, -2, 0,
		34, -20, 26, -18, 24, -25, 0, -64, 0, -64, 0, -64, -2, 1, -2, 1,
		30, -19, 24, -19, 24, -23, -1, -61, -1, -64, -1, -61, -3, -1, -3, -1,
		12, -20, 12, -27, 12, -27, -4, -40, -4, -40, -4, -40, 2, -8, 2, -8,
		31, -20, 24, -23, 24, -30, 23, -38, 24, -42, -3, -60, 21, -14, -2, 4,
		32, -18, 32, -22, 32, -27, 0, -60, 0, -60, 0, -60, -4, -2, -4, -2,
		29, -20, 24, -23, 24, -27, 0, -63, 0, -63, 0, -63, -2, 0, -2, 0,
		34, -20, 26, -23, 24, -30, 0, -64, 0, -64, 0, -64, -2, 1, -2, 1,
		30, -20, 24, -23, 23, -31, -4, -61, -4, -61, -4, -61, -1, -1, -1, -1,
	};
	
	/**
	 * Pixel (x, y) bomb release offsets; advanceFrames uses index character*4, plus 2 when action
	 * is not 3.
	 */
	private static final int[] throwOffsets = new int[]
	{
		7, -27, 0, -22, 8, -24, 5, -23,
	};
	
	/**
	 * Counts shots for weapon 3: every second shot adds 7 frames to fireDelay and resets this to
	 * 0.
	 */
	public int shotCounter = 0;
	
	// three values per shot kind, eight shot kinds per weapon level
	private static final int[] shotParams = new int[]
	{
		0, 0, 0, 0, 0, 0, 0, 0, 0, 768, 1, 0, 768, 1, 0, 768, 1, 0, 256, 1, 0, 256, 1, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 896, 1, 0, 896, 1, 0, 768, 2, 0, 128, 1, 2, 256, 2, 2,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 768, 0, 4, 768, 0, 4, 768, 0, 4, 256, 0, 5, 256, 0, 5,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 768, 0, 4, 768, 0, 4, 768, 0, 4, 256, 0, 5, 256, 0, 5,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 768, 0, 4, 768, 0, 4, 768, 0, 4, 256, 0, 5, 256, 0, 5,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 768, 0, 0, 768, 0, 0, 768, 0, 0, 256, 0, 0, 256, 0, 0,
	};
	
	/**
	 * Frames between shots, indexed by weapon - 1.
	 */
	private static final int[] reloadTimes = new int[]
	{
		2, 1, 8, 10, 8, 1,
	};
	
	/**
	 * Only weapons 2 and 6 get a burst value, which lets them keep firing after the trigger is
	 * released (see the counter logic in update).
	 */
	private static final int[] burstCounts = new int[6];
	static
	{
		burstCounts[1] = burstCounts[5] = 3;
	}
	
	/**
	 * Maps GameScreen.weapon (0 to 6) to a row of frameMap: weapons 0 and 1 share row 0, weapon 2
	 * uses row 1, and weapons 3 to 6 use row 2.
	 */
	private static final int[] weaponIndex = new int[7];
	static
	{
		weaponIndex[2] = 1;
		weaponIndex[3] = weaponIndex[4] = weaponIndex[5] = weaponIndex[6] = 2;
	}
	
	private static int[] parachuteFrames;
	
	/**
	 * Horizontal speed applied from input; update() sets it to 0x1000 or 0x1800 every frame and
	 * halves it while action is 3.
	 */
	private int dashSpeed;
	/**
	 * Bit 1 means facing right and bit 4 facing left (both set in setFacing); bits 2 and 8 record
	 * that inputs 16 and 1024 are held, which changes the shot kind.
	 */
	private int stateFlags;
	/**
	 * Set once the dying animation starts after hp reaches 0, so it is not started twice; cleared
	 * on a completed respawn.
	 */
	private boolean spawnPending;
	private int character;
	/**
	 * Set to 4 when action 3 starts and counted down on each input frame; pressing input 16 again
	 * before it runs out, over terrain, drops the sprite instead.
	 */
	private byte cooldown = 0;
	/**
	 * Filled by loadFrames; row weaponIndex[weapon], column state gives the animation used for
	 * that state.
	 */
	private static int[][] frameMap;
	
	/**
	 * Index 0 is the lower body and index 1 the upper body; setState picks one with slot & 1.
	 */
	private Sprite[] subSprites;
	private Sprite meleeReach;
	private Sprite parachute;
	
	public static boolean suppressIntro = false;
	
	/**
	 * The field declarations further down run after this block and assign the same two values
	 * again.
	 */
	static
	{
		parachuteFrames = EffectIds.parachuteFrames;
		bossHitSoundArmed = false;
		resetReady = true;
	}
	
	/**
	 * Reads a byte row count, then for each row a byte length and that many bytes. All values are
	 * signed bytes, so a negative count makes the array allocation throw.
	 */
	public static void loadFrames(DataInputStream in)
		throws IOException
	{
		frameMap = new int[in.readByte()][];
		for(int i = 0; i < frameMap.length; i++)
		{
			frameMap[i] = new int[in.readByte()];
			for(int j = 0; j < frameMap[i].length; j++)
			{
				frameMap[i][j] = in.readByte();
			}
		}
	}
	
	public Tank()
	{
		subSprites = new Sprite[2];
		subSprites[0] = new Sprite();
		subSprites[1] = new Sprite();
		meleeReach = new Sprite();
		parachute = new Sprite();
	}
	
	/**
	 * Resets the sprite for a character: the sprite type is 11 plus the character, both body parts
	 * are placed at the current position, and both start in the action 0 states.
	 */
	public final void setCharacter(int character)
	{
		this.character = character;
		super.setup(1024, 11 + this.character, 34342979, 0, 0, 2048, bodyBoxes[0], bodyBoxes[1], null);
		subSprites[0].setup(-1, -1, 1, this.fixedX, this.fixedY, 0, null, null, null);
		subSprites[1].setup(-1, -1, 1, this.fixedX, this.fixedY, 0, null, null, null);
		meleeReach.setup(-1, -1, 0, 0, 0, 0, null, meleeBoxes[this.character << 1], null);
		meleeReach.animState = 0; //index in meleeBoxes
		meleeReach.collisionMask = 24;
		this.action = 0;
		this.setState(0, 1 + this.action);
		this.setState(1, 20 + this.action);        
		this.hp = 1;        
		spawnPending = false;
	}
	
	public final void update()
	{
		// On the last stage of world 1 the sprite moves back by the scroll amount while play runs.
		if(StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[StageLoader.world] && GameScreen.inPlay)
		{
			this.fixedX -= StageLoader.getScroll();
		}
		
		super.update();
		this.advanceFrames(-1);
		
		// vx is rebuilt from input every frame, so it is 0 when no direction is held.
		this.vx = 0;
		
		// Flags bit 2 gates all input handling; takeDamage and fire clear it, and update() or
		// advanceFrames set it again.
		if((this.flags & 2) != 0)
		{
			if(cooldown > 0) this.cooldown--;
			
	        // A special attack interrupted by leaving the ground: force the air states through
	        // slots 2 and 3 (no priority check) and drop the 0x1000000 lock.
	        if(((flags & 0x1000000) != 0) && (action == 2))
	        {
	            this.setState(2, 1 + this.action);
	            this.setState(3, 20 + this.action);
	            this.flags &= 0xfeffffff;
	        }
			
			if(GameScreen.isInput(4))
			{
				if(this.action == 0)
					this.action = 1;
				
				// In action 3 the speed is halved, 0x1000 to 0x800, and it stays 0 until the lower
				// body plays state 4.
				if(this.action == 3)
				{
					this.dashSpeed >>= 1;
					if(this.subSprites[0].action != 4) this.dashSpeed = 0;
				}
				this.setState(0, 1 + this.action);
				this.setState(1, 20 + this.action);
				this.vx = -this.dashSpeed;
				
				if((this.flags & 0x1000000) == 0)
				this.setFacing(4);
			}
			else if(GameScreen.isInput(8))
			{
				if(this.action == 0)
					this.action = 1;
				
				if(this.action == 3)
				{
					this.dashSpeed >>= 1;
					if(this.subSprites[0].action != 4) this.dashSpeed = 0;
				}
				this.setState(0, 1 + this.action);
				this.setState(1, 20 + this.action);
				this.vx = this.dashSpeed;
				
				if((this.flags & 0x1000000) == 0)
				this.setFacing(1);
			}
			else
			if(this.action == 1 || this.subSprites[0].action == 4)
			{
				if(this.action == 1)
				{
					this.action = 0;
					this.setState(0, 1 + this.action);
					this.setState(1, 20 + this.action);
					this.alternateHitbox = bodyBoxes[1];
					this.meleeReach.animState = this.character;
				}
				else
				{
					this.subSprites[0].animState = 0;
					this.subSprites[0].animIndex = 0;
				}
			}
			
			if(GameScreen.isInput(16))
			{
				if(this.action == 0 || this.action == 1)
				{
					// A second press within the cooldown window, while checkTerrain reports true
					// at this position, moves the sprite 8 pixels down (0x2000 >> 10) and calls
					// knockBack(-0x1800), which sets vy to +0x1800.
					if((cooldown > 0 && 
						GameScreen.checkTerrain(this.fixedX,this.fixedY )) ? true : false
					)
					{
						
						this.cooldown = 0;
						this.fixedY+=0x2000;
						this.knockBack(-0x1800);
					}
					else
					{
						// Enters action 3: swaps to the lower box, moves the melee probe to its
						// second row and cancels any burst. The mask 0xfe3fffff clears the
						// 0x400000, 0x800000 and 0x1000000 flags.
						this.action = 3;
						this.setState(0, 1 + this.action);
						this.setState(3, 20 + this.action);
						this.alternateHitbox = bodyBoxes[2];
						this.meleeReach.animState = this.character + 1;
						this.counter = 0;
						
						this.stateFlags &= ~2;
						this.flags &= 0xfe3fffff;
						
						this.cooldown = 4;
					}
				}
				else if(!(this.action == 3))
				{
					if((this.stateFlags & 2) == 0)
					{
						this.stateFlags &= ~8;
						this.stateFlags |= 2;
						this.setState(0, 1 + this.action);
						this.setState(1, 52 + this.action);
						if(GameScreen.weapon == 2) this.fireDelay = 0;
					}
					else
					{
                		this.setState(1, 48 + this.action);
					}
				}
			}
			else
			{
				// Input 16 released: leave action 3 back to action 0, or, in the air, replay state
				// 52+action; either way the held bit is cleared.
				if(this.action == 3 || (this.stateFlags & 2) != 0)
				{
					if(this.action == 3)
					{
						this.action = 0;
						this.setState(2, 1 + this.action);
						this.setState(1, 20 + this.action);
						this.alternateHitbox = bodyBoxes[1];
						this.meleeReach.animState = this.character;
					}
					else if(this.action == 2)
					{
						this.setState(0, 1 + this.action);
						this.setState(1, 52 + this.action);
						if(GameScreen.weapon == 2) this.fireDelay = 0;
					}
					this.stateFlags &= ~2;
				}
			}
			
			// Mirrors input 1024 into flags bit 0x200000 for this frame; the bit is cleared again
			// near the end of update().
			if(GameScreen.isInput(1024))
			{
				this.flags |= 0x200000;
			}
			else
			{
				this.flags &= ~0x200000;
			}
			
			if(GameScreen.isInput(1024) || (this.flags & 0x200000) != 0)
			{
				if((this.flags & 0x200000) != 0)
				{
					this.stateFlags &= ~2;
					this.stateFlags |= 8;
				}
				
				if(!(this.action == 3))
				{
					if(this.action == 0)
					{
						this.setState(0, 5 + this.action);
					}
					if((this.stateFlags & 8) == 0)
					{
						this.stateFlags &= ~2;
						this.stateFlags |= 8;
						this.setState(1, 40 + this.action);
						if(GameScreen.weapon == 2) this.fireDelay = 0;
					}
					else
					{
		                this.setState(1, 36 + this.action);
					}
				}
			}
			else if((this.stateFlags & 8) != 0)
			{
				this.setState(1, 40 + this.action);
				if(GameScreen.weapon == 2) this.fireDelay = 0;
				this.stateFlags &= ~8;
			}
			
			// Input 32 calls knockBack(0x4000), which does nothing while action is 2.
			if(GameScreen.isInput(32))
			{
				this.knockBack(0x4000);
			}
			if(GameScreen.isInput(256) || GameScreen.isInput(512))
			{
				this.fire(true);
			}
			
			// spawnCounter blocks new bombs for 4 frames after a throw. A bomb starts only if
			// fewer than 2 are timing; flag 0x400000 is set only when setState accepts the state,
			// and advanceFrames releases the bomb on frame 1.
			if(this.spawnCounter > 0)
			{
				this.spawnCounter--;
			}
			else if(GameScreen.bombTimers[0] < 2 && GameScreen.isInput(0x80))
			{
		        if(this.action == 3)
		        {
		            if(this.setState(0, 9 + this.action))
		                this.flags |= 4194304;
		        }
		        else
		        {
		            if(this.setState(1, 28 + this.action))
		            {
		                if(this.action == 0)
		                    this.setState(0, 5 + this.action);
		                this.flags |= 4194304;
		            }
		        }
			}
			
			if(this.fireDelay > 0)
			{
				this.fireDelay--;
			}
			else if((this.flags & 0x1c00000) == 0 && GameScreen.getForcedInput() == 0
				&& (GameScreen.isInput(64) || GameScreen.softKeyMode > 0 || this.counter > 0))
			{
				// Flag 0x8000 means the melee probe touched a target during collision checks, so a
				// melee attack replaces the shot.
				if((this.flags & 0x8000) == 0)
				{
					int shotKind = 0;
					if(this.action == 0)
					{
						this.setState(0, 5 + this.action);
					}
					
					// shotKind picks the column in both shot tables. 0 is action 3, 3 or 4 is the
					// aim state 40+action, 5 is input 1024 held, 6 is state 52+action, 7 is input
					// 16 held, and 1 or 2 is a plain shot (2 when action is 2).
					if(this.action == 3)
					{
						this.setState(2, 5 + this.action);
						shotKind = 0;
					}
					else if(this.subSprites[1].action == 40 + this.action)
					{
						shotKind = (this.action != 2) ? 3 : 4;
					}
					else
					{
						if((this.stateFlags & 8) != 0)
						{
							this.setState(3, 44 + this.action);
							shotKind = 5;
						}
						else
						{
							if(this.subSprites[1].action == 52 + this.action)
							{
								shotKind = 6;
							}
							else if((this.stateFlags & 2) != 0)
							{
		                		this.setState(3, 56 + this.action);
								shotKind = 7;
							}
							else
							{
		                		this.setState(3, 24 + this.action);
								shotKind = (this.action != 2) ? 1 : 2;
							}
						}
					}
					
					if(shotKind >= 0)
					{
						
						final int dataIndex,tableIndex;
						int angle,shotTransform;
						
						this.fireDelay = reloadTimes[GameScreen.weapon - 1];
						
						if(GameScreen.weapon == 3)
						{
							if(this.shotCounter == 1)
							{
								this.fireDelay += 7;
								this.shotCounter = 0;
							}
							else
							{
								this.shotCounter++;
							}
						}
						
						// Burst: on weapon 2 the first shot sets counter to 3 and each later shot
						// lowers it. With counter > 0 firing continues without input, so one press
						// gives four shots, one every other frame (reload 1).
						if(GameScreen.weapon > 1)
						{
							if(this.counter == 0)
							{
								this.counter = burstCounts[GameScreen.weapon - 1];
							}
							else
							{
								this.counter--;
							}
						}
						
		                dataIndex = (GameScreen.character * 96) + ((GameScreen.weapon - 1) << 4) + (shotKind << 1);
		                
		                // Example: weapon 2, shotKind 3 gives tableIndex 24 + 9 = 33, so angle
		                // 896, middle value 1 and transform 0.
		                tableIndex = ((GameScreen.weapon - 1) * 24) + (shotKind * 3);
		                
		                angle = (shotParams[tableIndex]);
		                shotTransform = (shotParams[tableIndex + 2]);
		                
		                // Facing left, the angle becomes 512 - angle before wrapping, and
		                // transforms below 4 get bit 0 set.
		                if(this.scale < 0)
		                {
		                	angle = MathUtil.wrapAngle(512 - angle);
		                	if(shotTransform < 4) shotTransform |= 1;
		                }
		                
		                // Weapon 2 spreads its shots: tick % 3 of 0, 1, 2 gives offsets -8, 0, +8.
		                if(GameScreen.weapon == 2)
		                {
		                	angle = MathUtil.wrapAngle(angle - 8 + ((this.tick % 3) << 3));
		                }
		                
						// Positions are fixed-point with 10 fractional bits, so >> 10 gives
						// pixels; the x offset from the table is mirrored by scale.
						GameScreen.spawnBullet(this, 0x1000, GameScreen.weapon, (this.fixedX >> 10) + shotOffsets[dataIndex] * this.scale, (this.fixedY >> 10) + shotOffsets[dataIndex + 1],
		                                 angle, 0, shotParams[tableIndex + 1], shotTransform);
						
						// Every weapon but 1 uses ammo; when it runs out the burst stops and
						// weapon 1 comes back.
						if(GameScreen.weapon > 1 && --GameScreen.ammo <= 0)
						{
							this.counter = 0;
							GameScreen.ammo = 0;
							GameScreen.setWeapon(1);
						}
					}
				}
				else
				{
					this.fire(false);
				}
			}
		}
		
		// Clears the melee-contact bit (0x8000) and the mirror of input 1024 (0x200000) so that
		// collision checks before the next update start fresh.
		this.flags &= ~0x208000;
		
		if(this.hp > 0)
		{
			// Action 2 lasts until contactFlags bit 0 is set, then returns to action 0; any other
			// action whose bit 0 is clear switches to action 2.
			if(this.action == 2)
			{
				this.dashSpeed = 0x1800;
				if((this.contactFlags & 1) != 0)
				{
					this.action = 0;
					this.setState(2, 1 + this.action);
					this.setState(3, 20 + this.action);
					this.alternateHitbox = bodyBoxes[1];
					this.meleeReach.animState = this.character;
				}
			}
			else
			{
				// Input is enabled again here once play runs and the game is not frozen.
				if((this.flags & 2) == 0 && GameScreen.inPlay
					&& !GameScreen.isFrozen())
					this.flags |= 2;
				this.dashSpeed = 0x1000;
				if((this.contactFlags & 1) == 0)
				{
					this.action = 2;
					this.setState(0, 1 + this.action);
					this.setState(1, 20 + this.action);
				}
			}
		}
		
		// When hp reaches 0 on contact, the lower body starts state 18; advanceFrames turns it
		// into state 19 when it ends.
		if(this.hp == 0 && !spawnPending && (this.contactFlags & 1) != 0)
		{
			spawnPending = true;
			this.setState(0, 18);
			this.setState(3, 0);
		}
		
		// Parachute: while open (action 0) it unfolds one frame per update once the sprite is more
		// than 48 pixels down the screen, and caps fall speed at 0x800 when fully open. It is
		// released on landing, or on input 32 outside world 4.
		if((this.flags & 0x4000000) != 0)
		{
			if(this.parachute.tick > 0)
			{
				if(this.parachute.action == 0)
				{
					if((((this.fixedY + StageLoader.offsetY) >> 10) > 48))
					{
						if((this.parachute.animIndex < parachuteFrames.length - 1))
						{
							this.parachute.animIndex++;
							this.parachute.frameIndex = this.parachute.animIndex;
							this.setParachuteFrame(this.parachute.animIndex);
						}
						else
						{
							this.maxVelocityY = 0x800;
						}
					}
					
					this.parachute.scale = this.scale;
					this.parachute.fixedX = this.fixedX - 0xc00;
					this.parachute.fixedY = this.fixedY - 0x8800;
					if(this.action == 0 || ((StageLoader.world != 4)
						&& GameScreen.isInput(32)))
					{
						this.parachute.action = 1;
						this.flags |= 0xa;
						this.maxVelocityY = 0x2000;
					}
				}
				else
				{
					// Once released it blinks and folds one frame every 4 ticks; below frame 0 the
					// parachute flag is cleared and the parachute status is set to -1.
					this.parachute.flags ^= 1;
					if((this.tick & 3) == 0)
					{
						this.parachute.animIndex--;
						if(this.parachute.animIndex < 0)
						{
							this.flags &= 0xfbffffff;
							this.parachute.status = -1;
						}
						else
						{
							this.setParachuteFrame(this.parachute.animIndex);
						}
					}
				}
			}
		}
		
		// Flag 0x10 toggles bit 0 every frame, and render draws only when bit 0 is set, so the
		// sprite blinks.
		if((this.flags & 0x10) != 0)
		{
			this.flags ^= 1;
		}
		
		// The blink ends 32 ticks after tick was reset. A living sprite finishes its respawn;
		// otherwise input and other bits are cleared and a life is lost.
		if((this.flags & 8) != 0 && this.tick >= 32)
		{
			this.flags &= ~0x18;
			this.flags |= 0x2000001;
			if(this.hp > 0)
			{
				spawnPending = false;
			}
			else
			{
				this.flags &= ~0x80003;
				GameScreen.loseLife();
			}
		}
		
		// Outside worlds 4 and 5, reaching 0x44000 (272 pixels) below the top kills the sprite
		// once, since bit 31 blocks a repeat. Tick starts at 16, so the blink check above ends it
		// after 16 more ticks.
		if(StageLoader.world != 4 && StageLoader.world != 5
			&& (this.flags & 0x80000000) == 0 && this.fixedY + StageLoader.offsetY >= 0x44000)
		{
			this.takeDamage(this, 1);
			this.setState(0, 19);
			this.flags |= 0x80000018;
			this.tick = 16;
		}
		
		meleeReach.fixedX = fixedX + meleeOffsets[meleeReach.animState << 1] * scale;
		meleeReach.fixedY = fixedY + meleeOffsets[(meleeReach.animState << 1) + 1];
	}
	
	/**
	 * Draws every piece of the current frame of each body part. animSteps rows give a piece-set
	 * index and x, y offsets; framePieces rows give the sheet frame and its own offsets. x offsets
	 * are mirrored by scale and y offsets are not.
	 */
	public final void render()
	{
		if((this.flags & 1) != 0)
		{
			for(int i = 0; i < 2; i++)
			{
				int[] hurtBox = animSteps[subSprites[i].subState][subSprites[i].animIndex];
				
				for(int j = 0; j < framePieces[hurtBox[0]].length; j++)
				{
					int[] attackBox = framePieces[hurtBox[0]][j];
					
					screenX = SpriteBank.scale((this.fixedX + StageLoader.offsetX) >> 10) + (hurtBox[1] + attackBox[1]) * scale;
					screenY = SpriteBank.scale((this.fixedY + StageLoader.offsetY) >> 10) + hurtBox[2] + attackBox[2];
					
					SpriteBank.drawSheetFrame(this.type, attackBox[0], screenX, screenY, this.transform, this.anchor);
				}
			}
		}
	}
	
	/**
	 * Returns true only when the sprite is caught by a sortKey 32 sprite while falling with input
	 * enabled and flag 0x2000000 set; all other contacts return false. The mask 0xfdf7ffe4 clears
	 * bits 0x1, 0x2, 0x8, 0x10, 0x80000 and 0x2000000.
	 */
	public final boolean overlapsAlternateBox(Sprite other)
	{
		if(super.overlapsAlternateBox(other))
		{
			if(other.sortKey == 32 && this.vy > 0
					&& (this.flags & 2) != 0 && (this.flags & 0x2000000) != 0)
			{
				this.flags &= 0xfdf7ffe4;
				this.collisionMask = 0;
				GameScreen.slug.setPhase(0);
				GameScreen.setFrozen(true);
				this.spawnPending = false;
				this.shotCounter = 0;
				
				return true;
			}
			
			// Damaging contact is skipped when the other sprite has animState 25 and this one
			// falls onto it from above, and during the respawn blink (flag 8); the damage equals
			// the other sprite's hp.
			if(!(other.animState == 25
				&& (this.vy > 0 && this.fixedY <= other.fixedY))
				&& (other.flags & 0x2000) != 0
				&& (this.flags & 8) == 0)
			{
				this.takeDamage(other, other.hp);
			}
		}
		
		// The melee probe uses the row for its current state; a hit sets 0x8000, which update()
		// then uses to choose melee over shooting.
		if((other.flags & 0x800) != 0)
		{
			this.meleeReach.alternateHitbox = meleeBoxes[this.character + this.meleeReach.animState];
			if(this.meleeReach.overlapsAlternateBox(other))
			{
				this.flags |= 0x8000;
			}
		}
		if(other.sortKey == 2)
		{
			if((other.flags & 0x80) != 0)
			{
				if(super.overlapsHitbox(other))
				{
					other.overlapsHitbox(this);
				}
			}
		}
		// A solid sprite that blocks from the side reported by resolveBlock bit 0 stops action,
		// closes the parachute, and bounces the sprite up with knockBack(0x2000).
		if((other.flags & 0x100000) != 0)
		{
			if(super.overlapsHitbox(other))
			{
				if((MathUtil.resolveBlock(7, this, other.fixedX + other.hitbox[0],
					other.fixedY + other.hitbox[1], other.fixedX + other.hitbox[2], other.fixedY + other.hitbox[3]) & 1) != 0)
				{
					this.action = 0;
					if((this.flags & 0x4000000) != 0)
					{
						this.parachute.action = 1;
						this.maxVelocityY = 0x2000;
						if(this.hp > 0 && GameScreen.inPlay)
						{
							this.flags |= 2;
						}
					}
					this.knockBack(0x2000);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Bit 1 faces right and bit 4 faces left; if both are given, left wins because it is applied
	 * last, and 0 changes nothing.
	 */
	public final void setFacing(int dir)
	{
		if((dir & 1) != 0)
		{
			this.stateFlags &= ~4;
			this.stateFlags |= 1;
			this.transform = 0;
			this.scale = 1;
		}
		if((dir & 4) != 0)
		{
			this.stateFlags &= ~1;
			this.stateFlags |= 4;
			this.transform = 1;
			this.scale = -1;
		}
	}
	
	/**
	 * Slots 0 and 2 address the lower body, slots 1 and 3 the upper body. Only slots below 2
	 * respect statePriority. For example, state 20 is refused while state 40 (rank 1) is still
	 * playing once. The animation restarts only on a new state, a stopped animation or a forced
	 * slot, and a restart also clears the bomb and melee flags (0xc00000).
	 */
	public final boolean setState(int slot, int state)
	{
		Sprite sub = subSprites[slot & 1];
		
		if(slot < 2 && statePriority[state] < statePriority[sub.action] && sub.hp != 0)
			return false;
		
		sub.subState = frameMap[weaponIndex[GameScreen.weapon]][state];
		if(sub.action != state || sub.animState == 0 || slot >= 2)
		{
			this.flags &= ~0xc00000;
			sub.action = state;
			
			sub.animState = animLoopModes[sub.subState];
			sub.animIndex = 0;
			sub.age = 0;
			sub.tick = 0;
			// hp on a body part marks a play-once animation (loop mode 2) as still running;
			// advanceFrames sets it to 0 when that animation ends.
			sub.hp = sub.animState != 2 ? 0 : 1;
		}
		
		return true;
	}
	
	/**
	 * A negative velocityY starts in action 2 with contact cleared; otherwise the sprite stands in
	 * action 0. Clearing bit 31 re-arms the fall-off check in update().
	 */
	public final void spawn(int fixedX, int fixedY, int velocityY)
	{
		this.fixedX = fixedX;
		this.fixedY = fixedY;
		this.prevFixedX = fixedX;
		this.prevFixedY = fixedY;
		this.vx = 0;
		this.vy = velocityY;
		if(velocityY < 0)
		{
			this.contactFlags = 0;
			this.action = 2;
			this.setState(2, 1 + this.action);
			this.setState(3, 20 + this.action);
		}
		else
		{
			this.action = 0;
			this.contactFlags |= 1;
		}
		if(GameScreen.inPlay)
		{
			this.collisionMask = 8238;
		}
		
		this.flags |= 0x8005b;
		this.flags &= 0x7fffffff;
		this.meleeReach.animState = this.character;
		this.tick = 0;
		this.fireDelay = 0;
		this.counter = 0;
		this.setFacing(1);
		GameScreen.bombType = 0;
		GameScreen.player = this;
	}
	
	/**
	 * The upper body is stepped before the lower one. Inside the switch, continue moves on to the
	 * next body part, return skips the rest of the method, and break falls through to the idle
	 * states.
	 */
	public final void advanceFrames(int stateOverride)
	{
		int mode, speedY;
		
		for(int idx = 1; idx >= 0; idx--)
		{
			Sprite sub = this.subSprites[idx];
			
			if((mode = stateOverride == -1 ? sub.animState : stateOverride) != 0)
			{
				// Loop mode 3 picks the frame from vertical speed in pixels: below -8 gives frame
				// 0, -8 to 0 gives frame 1, above 0 gives frame 2. For example, vy = -0x3000 gives
				// -12 and frame 0.
				if(mode == 3)
				{
					if((speedY = this.vy >> 10) < -8)
					{
						sub.animIndex = 0;
					}
					if(-8 <= speedY && speedY <= 0)
					{
						sub.animIndex = 1;
					}
					if(speedY > 0)
					{
						sub.animIndex = 2;
					}
				}
				else
				{
					sub.age++;
					// Column 3 of each animation step holds its duration in frames; when a
					// play-once animation wraps to 0, it stays on its last frame instead.
					if(sub.age >= animSteps[sub.subState][sub.animIndex][3])
					{
						sub.animIndex = (sub.animIndex + 1) % animSteps[sub.subState].length;
						sub.age = 0;
						if(sub.animIndex == 0 && mode == 2)
						{
							sub.hp = 0;
							sub.animIndex = animSteps[sub.subState].length - 1;
							
							switch (sub.action)
							{
								case 40:
				                case 44:
				                    if((this.stateFlags & 8) != 0)
				                    {
				                        this.setState(1, 36 + this.action);
				                        continue;
				                    }
				                    this.setState(0, 1 + this.action);
				                    this.setState(1, 20 + this.action);
				                    return;
				                case 52:
				                case 56:
				                    if((this.stateFlags & 2) != 0)
				                    {
				                        this.setState(1, 48 + this.action);
				                        continue;
				                    }
				                    this.setState(0, 1 + this.action);
				                    this.setState(1, 20 + this.action);
				                    return;
				                case 24:
				                case 28:
				                case 32:
				                    this.setState(0, 1 + this.action);
				                    this.setState(1, 20 + this.action);
				                    return;
				                case 12:
				                case 16:
				                    this.setState(2, 8);
				                    sub.hp = 0;
				                    this.subSprites[0].animState = 0;
				                    this.subSprites[0].animIndex = 2;
				                    continue;
				                case 8:
				                    this.subSprites[0].animState = 0;
				                    this.subSprites[0].animIndex = 2;
				                    continue;
				                case 26:
				                    this.subSprites[1].animState = 0;
				                    this.subSprites[1].animIndex = 0;
				                    continue;
				                // State 60 chains to 61 while alive; state 61 returns to 60 while
				                // animTimer is 0, and otherwise drops the 0x1000000 lock and
				                // disarms the boss sound.
				                case 60:
				                    if(this.hp > 0)
				                    {
				                        this.flags |= 2;
				                        this.setState(1, 61);
				                    }
				                    if(resetReady && GameScreen.bossActive)
				                    {
				                        resetReady = false;
				                        bossHitSoundArmed = true;
				                    }
				                    continue;
				                case 61:
				                    if(this.animTimer == 0)
				                    {
				                        this.setState(1, 60);
				                        continue;
				                    }
				                    this.flags &= 0xfeffffff;
				                    resetReady = true;
				                    bossHitSoundArmed = false;
				                    break;
				                // If hp is not 0, this case falls through to default and returns
				                // to the idle states.
				                case 18:
				                    if(this.hp == 0)
				                    {
				                        this.setState(0, 19);
				                        this.flags |= 0x18;
				                        this.tick = 0;
				                        continue;
				                    }
				                default:
				                    break;
							}
							this.setState(0, 1 + this.action);
							this.setState(1, 20 + this.action);
						}
					}
					
					// A pending bomb is released on frame 1 of the throw animation, aimed at angle
					// 864 when facing right and 672 otherwise. It starts the 4-frame throw
					// cooldown and moves one bomb from stock to the timer count.
					if((this.flags & 0x400000) != 0 && sub.animIndex == 1 && this.spawnCounter == 0 && GameScreen.bombs[0] > 0)
					{
						int throwIdx = (character << 2) + (action != 3 ? 2 : 0),
							throwTransform = this.transform == 0 ? 1 : 0;
						
						GameScreen.spawnBullet(this, 0x1000, 0, (this.fixedX >> 10) + throwOffsets[throwIdx] * this.scale, (this.fixedY >> 10) + throwOffsets[throwIdx + 1], (this.stateFlags & 1) != 0 ? 864 : 672, 0x800, 0, throwTransform);
						this.spawnCounter = 4;
						GameScreen.bombs[0]--;
						GameScreen.bombTimers[0]++;
					}
					// During state 61, a type 12 bullet is spawned on every third frame.
					if(sub.action == 61 && (sub.animIndex % 3) == 2)
					{
						GameScreen.spawnBullet(this, 0x1000, 12, (this.fixedX >> 10) + 20 * this.scale, (this.fixedY >> 10) - 28, 0, 0, 0, 0);
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing unless alive and collidable. Death clamps hp to 0, and input and blink bits are
	 * cleared. Because + binds tighter than <<, character 1 gives a sound value of (16 << 4) | 1 =
	 * 257.
	 */
	private void takeDamage(Sprite attacker, int damage)
	{
		if(this.hp > 0 && this.collisionMask > 0)
		{
			this.hp -= damage;
			if(this.hp <= 0)
			{
				this.hp = 0;
				this.collisionMask = 2;
				ScoreSprite.pendingSound = 15 + character << 4 | 1;
			}
			this.flags &= ~0x8001a;
			this.flags |= 1;
			GameScreen.vibrate();
			if(attacker.sortKey == 8192)
			{
				attacker.onCollide(this, 0);
			}
		}
	}
	
	public final void onCollide(Sprite other, int damage)
	{
		this.takeDamage(other, damage);
	}
	
	/**
	 * Puts the sprite back in the air with full flags and hp 1, then searches for a spawn point.
	 * When suppressIntro is set, state 17 is skipped once and the flag is cleared.
	 */
	public final void reset()
	{
		GameScreen.clearForcedInput();
		this.tick = 0;
		this.fireDelay = 0;
		this.shotCounter = 0;
		this.counter = 0;
		this.hp = 1;
		this.flags &= 0x7e9fffff;
		this.flags |= 0x208005b;
		this.collisionMask = 8238;
		this.contactFlags = 0;
		this.action = 2;
		if(!suppressIntro) this.setState(0, 17); else suppressIntro = false;
		this.setState(1, 0);
		this.setFacing(1);
		int spawnX = 0;
		int spawnY = 0;

		if(StageLoader.world != 4 && (StageLoader.world != 1 || StageLoader.stage != StageLoader.lastStage[1]))
		{
			int baseX = MathUtil.abs(StageLoader.offsetX);
			int endX = baseX + 0x16000;
			if(StageLoader.world == 2 && StageLoader.stage == 1)
			{
				baseX += 0x26000;
				endX = baseX + 0x16000;
				this.setFacing(4);
			}
			// Scans 16-pixel tile columns across 0x16000 of the view. Each inner loop starts at
			// the current spawnY, so after a hit later columns begin four tiles above it. The last
			// tile hit wins: a hit at sy = 0x28000 gives spawnY 0x18000.
			for(int sx = baseX; sx <= endX; sx += 0x4000)
			{
				for(int sy = spawnY; sy < 0x3c000 - StageLoader.offsetY; sy += 0x4000)
				{
					if(sx + StageLoader.offsetX > 0 && StageLoader.tileAttr[(sy / 0x4000) * StageLoader.mapWidth + sx / 0x4000] > 0)
					{
						spawnX = sx;
						spawnY = sy - 0x10000;
					}
				}
			}
		}
		else
		{
			// World 4 and the last stage of world 1 use a fixed point 16 pixels past the scroll
			// origin at y 0x2c000 (176 pixels).
			spawnX = 0x4000 - StageLoader.offsetX;
			spawnY = 0x2c000;
		}
		
		if(StageLoader.world != 4)
		{
			GameScreen.setFrozen(false);
		}
		else
		{
			GameScreen.setFrozen(true);
		}
		
		this.fixedX = spawnX;
		this.fixedY = spawnY;
		this.prevFixedX = this.fixedX;
		this.prevFixedY = this.fixedY;
		this.vx = 0;
		this.vy = 0;
		if(GameScreen.lives == 2)
			GameScreen.setWeapon(2);
		if(StageLoader.transitionState == 1)
			GameScreen.forceInput(8);
	}
	
	public static boolean bossHitSoundArmed = false;
	private static boolean resetReady = true;
	
	/**
	 * The melee path covers character 0, a tap, action 2 and action 3. It spawns a type 11 bullet
	 * at the probe with the probe's box and sets 0x800000 to block shooting until setState clears
	 * it. A hold otherwise starts special state 60 once, disabling input until state 60 ends.
	 */
	private void fire(boolean hold)
	{
		int bulletIdx;
		
		this.fireDelay = 0;
		this.counter = 0;
		
		if(GameScreen.character == 0 || !hold || this.action == 2 || this.action == 3)
		{
			if(this.action != 3)
			{
				if(this.action == 0)
				{
					this.setState(0, 5 + this.action);
				}
				this.setState(1, 32 + this.action);
			}
			else
			{
				this.setState(0, 13 + this.action);
			}
			if((bulletIdx = GameScreen.spawnBullet(this, 0x1000, 11, this.meleeReach.fixedX >> 10, this.meleeReach.fixedY >> 10, 0,
			                                 0, 0, 0)) >= 0)
			{
				GameScreen.bullets[bulletIdx].alternateHitbox = meleeBoxes[this.character + this.meleeReach.animState];
				this.flags |= 0x800000;
			}
		}
		else if(hold && (this.flags & 0x1000000) == 0)
		{
			this.action = 0;
			this.setState(0, 5 + this.action);
			this.setState(1, 60);
			this.alternateHitbox = bodyBoxes[1];
			this.meleeReach.animState = this.character;
			this.flags &= ~2;
			this.flags |= 0x1000000;
		}
	}
	
	/**
	 * Ignored while action is 2; otherwise sets vy to -speed and switches both body parts to the
	 * action 2 states.
	 */
	public final void knockBack(int speed)
	{
		if(this.action != 2)
		{
			this.vy = -speed;
			this.contactFlags = 0;
			this.alternateHitbox = bodyBoxes[1];
			this.action = 2;
			this.setState(2, 1 + this.action);
			this.setState(1, 20 + this.action);
		}
	}
	
	/**
	 * Sets flags 0x4000000 (parachute active) and 0x8000000, and starts the sprite in action 2;
	 * update() then unfolds the parachute frame by frame.
	 */
	public final void startParachute()
	{
		this.parachute.setup(256, 24, 1, this.fixedX, this.fixedY, 0, null, null, null);
		this.setParachuteFrame(0);
		this.action = 2;
		this.setState(2, 1 + this.action);
		this.setState(3, 20 + this.action);
		this.flags |= 0xc000000;
	}
	
	public final boolean isSpawnPending()
	{
		return spawnPending;
	}
	
	/**
	 * parachuteFrames maps the parachute's fold step to the frame shown.
	 */
	private void setParachuteFrame(int frame)
	{
		parachute.frameIndex = parachuteFrames[frame];
	}
}
