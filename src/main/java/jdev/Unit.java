/*
 * Drives one on-screen actor of a Stage. The actor keeps its pixel position in pos and its tile,
 * id, animation, action and stats in the byte profile state. initPath places it and seeds its
 * stats, and setAction/applyAction turn a direction plus an action code into an animation row.
 * update is the per-tick driver: a non-negative factor hands control to world.runCommands, and a
 * negative factor advances the frame and runs the action state machine. Action type 0 units are
 * steered by input commands and make the view follow them, while types 20 and up pick their own
 * moves through chooseAction and tryChase. takeHit turns incoming damage into action changes, and
 * paint draws the body frame plus two overlay animations.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {

  /**
   * [0] and [1] are screen x and y as written by tileToScreen; [2] is a countdown that update
   * lowers each tick, re-entering update with factor 8 when it reaches zero.
   */
  protected short[] pos;
  /**
   * Slots: [0],[1] current tile; [2],[3] start tile; [5] id, whose tens digit is the group and
   * ones digit the player slot; [6] frame; [7] animation row or -1 when hidden; [8] script id; [9]
   * facing; [10] action; [11] cooldown ticks; [12] move direction code. Type 0 code reads up to
   * [32], so such units need a profile of at least 33 bytes.
   */
  protected byte[] state;
  protected Stage world;
  /**
   * Last visibility result from updateVisible; it also gates the group start in IDLE and the
   * look-ahead in chooseAction.
   */
  protected boolean active;
  /**
   * Rows of sprite frames. Row state[7] equals action*2+direction, and the tail rows are reserved:
   * the last for the hit overlay, length-2 for the slot icon, length-3 and length-4 for the loop
   * overlay.
   */
  protected int[][] frames;
  /*
  config bits:
   0-3  : frame delay
   4-9  : action type
   10-15: move distance
   16-23: horizontal border half size
   24-31: vertical border half size
  */
  protected int config;

  /**
   * Action codes kept in state[10]; because the row is action*2+direction, each action owns two
   * consecutive rows.
   */
  static final byte 
    STATE_IDLE=0,
    STATE_MOVE=1,
    STATE_ATTACK=2,
    STATE_FLEE=3,
    STATE_HIT=4,
    STATE_DIE=5,
    STATE_WAIT=6,
    STATE_TURN=7,
    STATE_SEARCH=8,
    STATE_RETREAT=9,
    STATE_CHARGE=10,
    STATE_BLOCK=11,
    STATE_SPAWN=12,
    STATE_CAST=13
  ;
  
  
  /**
   * Bitmask of commands gathered by setFlags during type 0 ATTACK and FLEE; it is cleared when a
   * follow-up fires or the animation wraps.
   */
  byte flags; 
  
  /**
   * A [0][1] of 0 skips drawing, and a [0][2] below 2 advances every tick; [1] is set to the last
   * frames row in initPath.
   */
  protected int animation[][]; // [0]: frame, visible, delay; [1]: frame list
  protected int loopAnimation[][]; // [0]: frame, visible, delay; [1]: frame list
  
  /**
   * Non-positive sizes fall back to 3 and 19. state[7] starts at -1, so the unit is hidden and
   * isStopped holds until an action row is chosen.
   */
  public Unit(Stage world,int size,int profile_size) {
    flags=0;
    animation=new int[2][];
    loopAnimation=new int[2][];
    this.world = world;
    if( size<=0)
      size=3;
    if( profile_size<=0)
      profile_size=19;
    pos = new short[size];
    state = new byte[profile_size];
    state[7]=-1;
  }

  /**
   * A unit counts as stopped when it has no animation row or is in CHARGE, the last action before
   * stop() for types 20 and up.
   */
  boolean isStopped( boolean showMessage)
  {
    if( state[7]<0)
      return true;
    if( state[10] == STATE_CHARGE)
      return true;
    return false;
  }
  
  /**
   * Builds a rectangle in tile units around the unit's tile, using half sizes from config bits
   * 16-23 and 24-31, and tests it against borders. Frameless units use half of
   * world.tileInfo[10]/[11] plus 2, and stopped sprite units never collide. Example: half sizes 2
   * and 3 at tile (10,5) give {8,2,12,8}.
   */
  boolean collidesWith( short[] borders, int cx, int cy) 
  {
    int bhs = (( config >> 16)&0xff);
    int bwd = (( config >> 24)&0xff);
    if( frames == null ) {
      bhs = (world.tileInfo[10]>>1)+2;
      bwd = (world.tileInfo[11]>>1)+2;
    } else
      if( isStopped(false))
        return false;
    short[] mytile = world.screenToTile( pos[0], pos[1], null, false);
    short[] myborder = { (short)( mytile[0]-bhs),(short)( mytile[1]-bwd),(short)( mytile[0]+bhs),(short)( mytile[1]+bwd)};
    return GameScreen.intersectRect( borders, myborder);
  }

  /**
   * Stores direction and action and picks row action*2+direction; e.g. MOVE(1) facing 1 gives row
   * 3. The frame resets only when the action changes, so chooseAction can re-issue MOVE every tick
   * without restarting the walk cycle.
   */
  void setAction( int direction, int type)
  {
    byte prev=state[10];
    state[9]=(byte)direction;
    state[10]=(byte)type;
    if( frames == null)
      state[7]=-1;
    else {
      if( prev != state[10])
        state[6]=0;
      switch( getActionType())
      {
        case 0:
          state[7]=(byte)( state[10]*2+state[9]);
          break;
        default:
          state[7]=(byte)( state[10]*2+state[9]);
          break;
      }
    }
  }
  
  /**
   * Same row choice as setAction, but it always restarts at frame 0, so every transition played
   * through here runs from its first frame.
   */
  void applyAction( int direction, int type)
  {
    state[9]=(byte)direction;
    state[10]=(byte)type;
    if( frames == null)
      state[7]=-1;
    else {
      state[6]=0;
      switch( getActionType())
      {
        case 0:
          state[7]=(byte)( state[10]*2+state[9]);
          break;
        default:
          state[7]=(byte)( state[10]*2+state[9]);
          break;
      }
    }
  }
  
  /**
   * A positive new_id is used as is; the byte cast makes values above 127 negative, which takes
   * the fallback. The fallback is subtype, plus world.randomInt(5)-1 when super_type is nonzero,
   * plus super_type when it is at least 1.
   */
  void setId( int new_id, int super_type, int subtype)
  {
    state[5]=(byte)new_id;
    if( state[5]<=0) {
      state[5]=(byte)subtype;
      if( super_type!=0)
        state[5]+=world.randomInt(5)-1;
      if( super_type>=1)
        state[5]+=super_type;
    }
  }
  
  /**
   * Places the unit on tile (tx,ty) as both its current and start tile and converts that to pixels
   * in pos. Sprite data is optional; without it the unit stays frameless and hidden, and only the
   * tile and script id are set. state[11]=2 gives a two-tick cooldown before chooseAction acts.
   */
  void initPath( int tx, int ty, int[][] sprite_data, int config, int action_id, byte[] parameters)
  {
    state[0]=state[2]=(byte)tx;
    state[1]=state[3]=(byte)ty;
    active=false;
    
    world.tileToScreen(state[2],state[3], pos);
    
    state[8]=(byte)action_id;
    state[7]=-1;
    if( sprite_data!=null) {
      this.config=config;
      this.frames=sprite_data;
      
      int atype = (this.config>>4)&0x3f;
      state[11] = 2;
      clearAnimations();
      flags=0;
      state[12]=0;
      animation[1] = this.frames[ this.frames.length-1];
      int rnd=world.packedCounter( 2, 0, false);
      if( atype==0) {
        // For type 0, state[27] is the hit counter that takeHit lowers, so state[26] acts as its
        // starting value.
        state[27] = state[26];
      } else
        if( atype>=20) {
          // Level: packedCounter(2) plus randomInt(3), raised by 3 for types 23 and 33 and capped
          // at 13. Level 4 gives damage state[14]=3 and health state[15]=34.
          state[13] = (byte)(rnd+world.randomInt(3));
          
          if( atype==23 || atype==33)
            state[13] += 3;
          if( state[13] > 13)
            state[13] = 13;
          
          state[14] = (byte)(1+(state[13]>>1));
          // state[15] is the health value that takeHit lowers and reports through setSlotTime, and
          // a value of 0 or less leads to STATE_TURN.
          state[15] = (byte)(10+(state[13]*6));
          // state[16] becomes the grab timer length in seconds (×1000 in MOVE); state[17] is the
          // hit box index or side; state[18] is the experience paid out in CHARGE.
          state[16] = (byte)(5+ world.randomRange(
            -(state[13]>>2), 0));
          state[17] = 0;
          state[18] = 2;
        }
    }

    // Clears the countdown so no factor 8 update is pending after placement.
    pos[2]=0;
  } 
  
  /**
   * flag below 2 sorts by screen y; otherwise the key is row-major on tiles, with higher x sorting
   * first within a row: tile (3,2) gives 297 and (4,2) gives 296.
   */
  int getSortKey( int flag)
  {
    if( flag < 2)
      return pos[1];
    return state[1]*100+100-state[0];
  }
  
  /**
   * Frameless units are visible when their tile is inside viewState[2..5] with a one-tile margin;
   * sprite units are visible when their current frame's bounds meet gclip. On a change, units with
   * a row above 0 run update with factor 5 on appearing and 12 on leaving, and dirty bit 4 is set.
   */
  boolean updateVisible(short[] gclip)
  {
    boolean v = (state[7]>=0) || frames==null;
    if( v) {
      if( frames == null)
        v = ( state[0]>=world.viewState[2]-1 
          && state[0]<world.viewState[4]+1
          && state[1]>=world.viewState[3]-1
          && state[1]<world.viewState[5]+1
        );
      else {
        short[] cpos = { 0,0,0,0 };
        int x=pos[0]+world.viewState[6];
        int y=pos[1]+world.viewState[7];
        int[] fg=frames[ state[7]];
        // Clamps the frame, since state[6] may still hold an index from a longer row.
        int gi=Math.min( state[6], fg.length-1);
        world.canvas.unionBounds( x, y, fg[gi], cpos, -1);
        v = GameScreen.intersectRect( gclip, cpos);
      }
    }
    if( active != v) {
      if( state[7]>0) {
        if( v)
          update( 5, 0);
        else
          update( 12, 0);
      }
      world.dirtyFlags|= 4;
      active=v;
    }
    return v;
  }
  
  /**
   * Second-to-last row, the same row that IDLE passes to world.player.setSlot.
   */
  int[] getSecondaryFrames()
  {
    if( frames==null)
      return null;
    return frames[ frames.length-2]; 
  }
  
  /**
   * Hidden units draw nothing; the overlays are drawn after the body so they land on top of it,
   * offset by the view scroll in viewState[6] and [7].
   */
  void paint( Graphics g, short[] gclip)
  {
    if( state[7]<0)
      return;
    int x=pos[0]+world.viewState[6];
    int y=pos[1]+world.viewState[7];

    world.canvas.drawSprites( g, frames[ state[7]],
      x, y, Math.min( state[6], frames[ state[7]].length-1), -1, gclip);
    paintAnimation(g, gclip);
    paintLoop(g, gclip);
  }

  /**
   * Hook run from update while the action is IDLE or MOVE and world.phase is 0; empty here so
   * subclasses can override it.
   */
  void onStep( int cell_action, boolean advanced)
  {
  }
  
  /**
   * Runs the factor 2 script while the row is still set, then hides the unit; the CHARGE group
   * count treats hidden units as gone.
   */
  void stop()
  {
    update(2,0);
    state[7]=-1;
  }
  
  /**
   * Must read in the same order save writes: pos first, then state filled to its own length.
   */
  void load( DataInputStream dis) throws Exception
  {
    pos=(short[])world.canvas.readArray( dis, 0, 2);
    dis.read(state);
  }
  
  void save( DataOutputStream dos) throws Exception
  {
    world.canvas.writeArray( dos, pos, 2);
    dos.write(state);
  }
  
  /**
   * Projects the target ten times further out so nearby targets still give a clear tile direction.
   * Fills a with four direction codes, most preferred first (0 +y, 1 +x, 2 -y, 3 -x): a[0] is the
   * main axis toward the target, a[3] its opposite, and a[1],a[2] the other axis. Ties go to x.
   * Example dx=3, dy=-1 gives {1,2,0,3}.
   */
  void faceTowards( byte[] a, int x, int y)
  {
    int destx=(x-pos[0])*10+pos[0];
    int desty=(y-pos[1])*10+pos[1];
    short[] cell=world.screenToTile( destx, desty, null, true);
    int dx=cell[0]-state[0];
    int dy=cell[1]-state[1];
    if( Math.abs(dy)>Math.abs(dx)) {
      if( dy>0) {
        a[0]=0;
        a[3]=2;
      } else {
        a[0]=2;
        a[3]=0;
      }
      if( dx>0) {
        a[1]=1;
        a[2]=3;
      } else {
        a[1]=3;
        a[2]=1;
      }
    } else {
      if( dx>0) {
        a[0]=1;
        a[3]=3;
      } else {
        a[0]=3;
        a[3]=1;
      }
      if( dy>0) {
        a[1]=0;
        a[2]=2;
      } else {
        a[1]=2;
        a[2]=0;
      }
    }
  }
  
  /**
   * Type 0 units lower the state[27] counter and switch to CHARGE at zero or below, facing away
   * from the attacker, or keeping their facing for a negative hit type. Hit type 4 only lowers
   * health and forces TURN outside the locked actions. Other hits are ignored in the locked
   * actions, by a dying unit with no health or past frame 3, and for type 5 while the overlay
   * runs. Otherwise health drops, the player slot is updated and the hit type picks the reaction.
   */
  void takeHit( int direction, int type, int damage)
  {
    if( getActionType()==0) {
      if( type >= 0)
        startAnimation();
      state[27] -= damage;
      if( state[27] <= 0)
        applyAction( (type >= 0) ? (direction+1)%2 : state[9], STATE_CHARGE);
      return;
    }
    
    if( type==4) {
      if( state[10]!=STATE_DIE
        && state[10]!=STATE_WAIT
        && state[10]!=STATE_TURN
        && state[10]!=STATE_RETREAT
        && state[10]!=STATE_CHARGE
        && state[10]!=STATE_BLOCK) {
        state[15] -= damage;
        world.player.setSlotTime( state[5]%10, state[15]);
        applyAction( (direction+1)%2, STATE_TURN);
      }
      return;
    }
    
    if( state[10]!=STATE_WAIT
      && state[10]!=STATE_TURN
      && state[10]!=STATE_RETREAT
      && state[10]!=STATE_CHARGE
      && state[10]!=STATE_BLOCK
      && state[10]!=STATE_CAST) {
      if( state[10]==STATE_DIE && (state[15]<=0 || state[6]>=4))
        return;
      if( type==5 && animation[0]!=null)
        return;
      // Health is a byte: 6 hit for 8 by type 3 gives -2, which leads to TURN. Hit types with no
      // case below, and type 2 against other actions, only cost health.
      state[15] -= damage;
      world.player.setSlotTime( state[5]%10, state[15]);
      int ndir=(direction+1)%2;
      world.player.stepProgress(1);
      switch( type) {
        case 2:
          switch( state[10]) {
            case STATE_IDLE:
            case STATE_MOVE:
            case STATE_FLEE:
            case STATE_HIT:
            case STATE_SPAWN:
              if( state[15]<=0)
                applyAction( ndir, STATE_TURN);
              else
                applyAction( ndir, STATE_ATTACK);
              break;
            case STATE_ATTACK:
            case STATE_DIE:
              if( state[15]<=0)
                applyAction( ndir, STATE_TURN);
              else
                applyAction( ndir, STATE_FLEE);
              break;
          }
          break;
        case 3:
          if( state[15]<=0)
            applyAction( ndir, STATE_TURN);
          else
            applyAction( ndir, STATE_FLEE);
          break;
        case 5:
          startAnimation();
          applyAction( ndir, STATE_DIE);
          break;
        case 6:
          applyAction( ndir, STATE_WAIT);
          break;
        case 7:
          applyAction( ndir, STATE_TURN);
          break;
        case 9:
          applyAction( ndir, STATE_DIE);
          break;
      }
    }
  }
  
  /**
   * Distances are pixels, with a 12 px half width and a reach of range*24+12. Type 1 is a
   * one-sided beam in the facing direction, type 2 covers both sides of that axis, type 4 is a
   * close diamond of 24, and type 5 a diamond of the full reach; other types never match. Example
   * facing 1, range 2, target 40 right and 5 down: |dy|≤12 and 0≤40≤60, so true.
   */
  boolean isInRange( Unit target, int type, int range)
  {
    // dx and dy are signed, so each direction checks the side it faces.
    int dx=target.pos[0]-pos[0];
    int dy=target.pos[1]-pos[1];
    byte dir=state[9];
    int mx=(12);
    int nrange=(range*24);
    switch(type) {
    case 1:
      switch( dir) {
        case 0: 
          if( (dx < -(mx)) || (dx > (mx))) return false;
          if( (dy < 0) || (dy > nrange+(mx))) return false;
          break;
        case 1: 
          if( (dy < -(mx)) || (dy > (mx))) return false;
          if( (dx < 0) || (dx > nrange+(mx))) return false;
          break;
        case 2: 
          if( (dx < -(mx)) || (dx > (mx))) return false;
          if( (dy > 0) || (dy < -nrange-(mx))) return false;
          break;
        case 3: 
          if( (dy < -(mx)) || (dy > (mx))) return false;
          if( (dx > 0) || (dx < -nrange-(mx))) return false;
          break;
      } break;
    case 2:
      switch( dir) {
        case 0: 
        case 2: 
          if( (dx < -(mx)) || (dx > (mx))) return false;
          if( (dy < -nrange-(mx)) || (dy > nrange+(mx))) return false;
          break;
        case 1: 
        case 3: 
          if( (dy < -(mx)) || (dy > (mx))) return false;
          if( (dx < -nrange-(mx)) || (dx > nrange+(mx))) return false;
          break;
        } break;
      case 4:
        if( Math.abs(dx)+Math.abs(dy) > (mx*2))
          return false;
        if( (Math.abs(dx)) > nrange+(mx) || (Math.abs(dy) > (mx)+(mx)))
          return false;
        break;
      case 5:
        if( Math.abs(dx)+Math.abs(dy) > nrange+(mx))
          return false;
        break;
        
      default: return false;
    }
    return true;
  }
  
  /**
   * Types 30 and up move state[17] to a random hit box first, and types 23 and 33 always chase.
   * With rate percent chance it picks a move code in state[12] and casts facing the player. Code 0
   * becomes 1 below y 248, code 2 becomes 1 above y 184, and 1 becomes 3 when left of the player.
   * Example: y 260 picks 0, becomes 1, then 3 at x 50 against player x 100.
   */
  private boolean tryChase(int rate)
  {
    int type=getActionType();
    if( type>=30) {
      state[17]=(byte)((state[17]+world.randomInt(4))%4);
    }
    if( type==23 || type==33) {
      rate=100;
    }
    if( world.randomInt(100)<rate) {
      state[12]=(byte)world.randomRange( 0, 2);
      if( state[12]==0) {
        if( pos[1]>248)
          state[12]=1;
      } else
        if( state[12]==2 && pos[1]<184)
          state[12]=1;
      if( state[12]==1 && pos[0]<world.player.pos[0])
        state[12]=3;
      if( pos[0]>world.player.pos[0])
        applyAction( 1, STATE_CAST);
      else
        applyAction( 0, STATE_CAST);
      return true;
    } else
      return false;
  }

  /**
   * Four points along the play band in view coordinates plus the horizontal scroll: 0 right/264, 1
   * right/168, 2 left/168, 3 left/264, each inset 8 px from the screen edge.
   */
  private short[] getHitBox(int dest)
  {
    int scrollx=Math.abs( world.viewState[6]);
    short[][] destinations={
      {(short)(scrollx+GameScreen.screenWidth-8), 264},
      {(short)(scrollx+GameScreen.screenWidth-8), 168},
      {(short)(scrollx+8), 168},
      {(short)(scrollx+8), 264},
    };
    return destinations[dest];
  }
  
  /**
   * state[17] must stay in 0..3, which the %4 updates keep.
   */
  private short[] getCurrentHitBox()
  {
    return getHitBox( state[17]);
  }
  
  /**
   * Turns each hit box point into an 8 px square on its inward side, so touching the square counts
   * as reaching the point.
   */
  private boolean checkHitBox()
  {
    int scrollx=Math.abs( world.viewState[6]);
    short[][] destinations={
      {(short)(scrollx+GameScreen.screenWidth-8), 264},
      {(short)(scrollx+GameScreen.screenWidth-8), 168},
      {(short)(scrollx+8), 168},
      {(short)(scrollx+8), 264},
    };
    short[][] destinationBoxes={
      {(short)(destinations[0][0]-8), (short)(destinations[0][1]-8), destinations[0][0], destinations[0][1]},
      {(short)(destinations[1][0]-8), destinations[1][1], destinations[1][0], (short)(destinations[1][1]+8)},
      {destinations[2][0], destinations[2][1], (short)(destinations[2][0]+8), (short)(destinations[2][1]+8)},
      {destinations[3][0], (short)(destinations[3][1]-8), (short)(destinations[3][0]+8), destinations[3][1]},
    };
    return collidesWith( destinationBoxes[ state[17]], 0, 0);
  }

  /**
   * Type 0 just idles. Other types wait out the cooldown, back off for 50 ticks while the player
   * is in CHARGE, and attack (HIT) when a sprite is found ahead. Otherwise they steer toward the
   * player (types 20-29, offset 24 px by state[17]) or the current hit box (30 and up), always
   * facing the player.
   */
  private void chooseAction( int type)
  {
    if( frames==null)
      return;
    
    switch( type) {
      case 0:
        applyAction( state[9], STATE_IDLE);
        break;
      default:
        if( state[11]>0) {
          state[11]--;
          break;
        }
        if( world.player.state[10]==STATE_CHARGE) {
          state[11]=50;
          applyAction( state[9], STATE_SPAWN);
          break;
        }
        int tx=0,range=0,size=0;
        short ty=0;
        Unit f=null;
        if( type>=30) {
          // Shooters only look while visible and within two tile rows of the player, scanning half
          // a screen ahead with target size 4 or 32.
          if( active && Math.abs(state[1]-world.player.state[1])<=2) {
            switch( type) {
              case 30: case 31:
                tx=pos[0]+((GameScreen.screenWidth>>1)+8)*( state[9]==0?1:-1);
                ty=pos[1];
                range=(GameScreen.screenWidth>>1);
                size=4;
                break;
              case 32: case 33:
                tx=pos[0]+((GameScreen.screenWidth>>1)+8)*( state[9]==0?1:-1);
                ty=pos[1];
                range=(GameScreen.screenWidth>>1);
                size=32;
                break;                
            }
            f=world.findSpriteAt( tx,ty, range, size, this, null);
          }
        } else
          if( type>=20
            && ((Math.abs(state[0]-world.player.state[0])<=2)
            ||(Math.abs(state[1]-world.player.state[1])<=2))) {
            int fx=pos[0]+( ( state[9]==0)?20:-20);
            short fy=pos[1];
            f=world.findSpriteAt( fx,fy, 12, 4, this, null);
          }
        if( f!=null) {
          applyAction( state[9], STATE_HIT);
          break;
        }
        // choose a direction towards the player or the current hit box
        int px=world.player.pos[0];
        short py=world.player.pos[1];
        if( type>=30) {
          if( checkHitBox())
            state[17]=(byte)((state[17]+world.randomInt(4))%4);
          short[] hbox=getCurrentHitBox();
          px=hbox[0];
          py=hbox[1];
        } else if( type>=20) {
          if( state[17]==0)
            px+=24;
          else
            px-=24;
        }
        int xrange=px-pos[0];
        int yrange=py-pos[1];
        // Moves diagonally (codes 4-7) when |dx| and |dy| differ by at most the move distance in
        // config bits 10-15. Example distance 4, dx=30, dy=-28: difference 2, so code 5.
        if( (Math.abs( Math.abs(xrange)-Math.abs(yrange))) <= ((config>>10)&0x3f)) {
          if( xrange>0) {
            if( yrange>0) {
              state[12] = 4;
            } else {
              state[12] = 5;
            }
          } else {
            if( yrange>0) {
              state[12] = 7;
            } else {
              state[12] = 6;
            }
          }
          setAction( (pos[0]>world.player.pos[0]) ?1:0, STATE_MOVE);
          break;
        }
        // Otherwise the larger axis wins, using codes 0-3 as in faceTowards.
        if( Math.abs(xrange)>Math.abs(yrange)) {
          if( xrange>0)  {
            state[12] = 1;
          } else {
            state[12] = 3;
          }
        } else {
          if( yrange>0)  {
            state[12] = 0;
          } else {
            state[12] = 2;
          }
        }
        setAction( (pos[0]>world.player.pos[0]) ?1:0, STATE_MOVE);
        break;
    }
  }
  
  /**
   * Bits 4-9 of config: 0 is command-driven, 20-23 strike in melee, and 30-33 fire shots (see the
   * HIT case).
   */
  int getActionType()
  {
    return (config>>4)&0x3f; 
  }
  
  /**
   * With factor ≥ 0 only types above 0 or frameless units run scripts, and their result is
   * returned; type 0 sprite units return false. With a negative factor the frame advances and the
   * current action runs.
   */
  boolean update( int factor, int command)
  {
    int type=(config>>4)&0x3f;
    if( factor>=0) {
      if( type>0 || frames==null) {
        // A positive script id selects its own command data from spawnData; otherwise the shared
        // defaultCommands table is run with sectionTexts[0].
        if( state[8]>0) {
          return world.runCommands( world.spawnData[state[8]], factor,
            world.cellFlag( -1, state[8], 0, false), 
            world.cellFlag( -1, 0, 0, false),
            world.sectionTexts[ state[8]], this);
        } else {
          return world.runCommands( defaultCommands, factor, 1,
            world.cellFlag( -1, 0, 0, false), 
            world.sectionTexts[0], this);
        }
      }
      return false;
    }
    boolean advanced=false;
    boolean wrapped=false;
    if( state[7]>=0 && frames!=null) {
      // The frame advances when the delay (config bits 0-3) is below 2 or counters[0] is a
      // multiple of it; with delay 3 that is counters 0, 3 and 6. CAST forces delay 1 for types 20
      // and up, and wrapped marks the return to frame 0 that ends most actions.
      int delay=(config&0xf);
      if( type>=20 && state[10]==STATE_CAST)
        delay=1;
      if( (delay<2) || (world.counters[0]%delay)==0) {
        int framecount=frames[state[7]].length;
        if( (state[6]+1)<framecount)
          state[6]++;
        else {
          state[6]=0;
          wrapped=true;
        }
        world.dirtyFlags|=1;
        advanced=true;
      }
    }

    switch( state[10])
    {
      case STATE_IDLE:
        if( frames==null)
          break;
        // In world.phase 2 an idle type 0 unit triggers canvas.handleMenuAction(3).
        if( type==0 && world.phase==2)
          world.canvas.handleMenuAction(3);
        if( type>=20 && active && (state[5]%10)==0) {
          // the group leader starts the encounter for its whole group
          world.scrollLocked=true;
          if( state[5]/10==1)
            world.player.flashCount=40;
          for( int i=0;i<world.units.size();i++) {
            Unit f=(Unit)world.units.elementAt(i);
            if( f.state[5]/10==state[5]/10) {
              f.state[11]=(byte)world.randomRange(0,10);
              f.applyAction( f.state[9], STATE_SPAWN);
              world.player.setSlot( f.state[5]%10, 
                f.state[15], 
                f.state[15], 
                f.frames[ f.frames.length-2]);
            }
          }
        }
        break;
      case STATE_MOVE:
        if( frames==null)
          break;
        if( type==0) {
          int move_distance=(( config>>10)&0x3f);
          short[] cpos=world.computeDirectionPos(
            pos[0],pos[1],
            move_distance, state[12]);
          short cx=cpos[0];
          short cy=cpos[1];
          // When state[19] is set, a horizontal move can grab a unit in ATTACK that faces the
          // other way. The target is pulled 16 px in front, both enter SEARCH, and a timer of
          // state[16] seconds is queued under the target id. The break leaves only the loop, so
          // the move below still runs.
          if( state[19]>0 && (state[12] == 1 || state[12] == 3)) {
            Vector nlist=new Vector();
            world.findSpriteAt( cx,cy, 8, 8, this, nlist);
            if( !nlist.isEmpty()) for( int i=0;i<nlist.size();i++) {
              Unit target=(Unit)nlist.elementAt(i);
              if( target.state[10]==STATE_ATTACK && target.state[9]!=state[9]) {
                target.pos[0]=(short)(pos[0]+((state[9]==0)?16:-16));
                target.pos[1]=pos[1];
                short[] pos2=world.screenToTile( target.pos[0], target.pos[1], null, true);
                target.state[0]=(byte)pos2[0];
                target.state[1]=(byte)pos2[1];
                target.applyAction( (state[9]+1)%2, STATE_SEARCH);
                world.canvas.eventQueue.addTimer( target.state[5], 8L, new long[]{target.state[16]*1000});
                world.player.partner=target;
                applyAction( state[9], STATE_SEARCH);
                break;
              }
            }
          }
          // The step is taken only if the new spot fits inside the world bounds; dirty bit 2 then
          // marks a position change.
          if( world.fitsInBounds( cx, cy, (config >> 16)&0xff, (config >> 24)&0xff)) {
            pos[0]=cx;
            pos[1]=cy;
            short[] pos2=world.screenToTile( pos[0], pos[1], null, true);
            state[0]=(byte)pos2[0];
            state[1]=(byte)pos2[1];
            world.dirtyFlags|=2;
          }
          break;
        }
        // AI units step with no bounds check and re-decide through chooseAction every tick.
        if( type>=20) {
          int move_distance=(( config>>10)&0x3f);
          short[] cpos=world.computeDirectionPos(
            pos[0],pos[1],
            move_distance, state[12]);
          short cx=cpos[0];
          short cy=cpos[1];
          pos[0]=cx;
          pos[1]=cy;
          short[] pos2=world.screenToTile( pos[0], pos[1], null, true);
          state[0]=(byte)pos2[0];
          state[1]=(byte)pos2[1];
          world.dirtyFlags|=2;
          chooseAction( type);
        }
        break;
      case STATE_ATTACK:
        if( frames==null)
          break;
        if( type==0) {
          setFlags( command);
          // hasFlag needs an exact match, so from frame 2 a lone '5' (or -5) command chains into
          // FLEE.
          if( state[6]>=2 && ( hasFlag( -5) || hasFlag( '5'))) {
            flags=0;
            applyAction( state[9], STATE_FLEE);
          }
          int delay=(config&0xf);
          // Strikes once on frame 1, hitting units 12 px ahead and passing state[15] as damage.
          if( (state[6]==1) && ( (delay<2) || (world.counters[0]%delay)==0 ) ) {
            Vector nlist=new Vector();
            world.findSpriteAt(
              pos[0]+((state[9]==0) ? 12 :-12), 
              pos[1], 
              12, 8, this, nlist);
            if( !nlist.isEmpty()) for( int i=0;i<nlist.size();i++) {
              Unit target=(Unit)nlist.elementAt(i);
              target.takeHit( state[9], state[10], state[15]);
            }
          }
          if( wrapped) {
            flags=0;
            applyAction( state[9], STATE_IDLE);
          }
          break;
        }
        // On wrap, 10% chance to chase; otherwise back to SPAWN with a 0-10 tick cooldown.
        if( type>=20 && wrapped && !tryChase( 10)) {
          state[11]=(byte)world.randomRange( 0, 10);
          applyAction( state[9], STATE_SPAWN);
        }
        break;
      case STATE_FLEE:
        if( frames==null)
          break;
        if( type==0) {
          setFlags( command);
          if( state[6]>=2) {
            // From frame 2 a lone forward command ('6' facing 0, '4' facing 1) leads to DIE, '2'
            // to WAIT, and '8' to TURN. Each is allowed only while world.player.state[16], [17] or
            // [20] respectively is positive.
            if( hasFlag( (state[9]==0)?-4:-3) || hasFlag( (state[9]==0)?'6':'4')) {
              flags=0;
              if( world.player.state[16]>0)
                applyAction( state[9], STATE_DIE);
            } else if( hasFlag( -1) || hasFlag( '2')) {
              flags=0;
              if( world.player.state[17]>0)
                applyAction( state[9], STATE_WAIT);
            } else if( hasFlag( -2) || hasFlag( '8')) {
              flags=0;
              if( world.player.state[20]>0)
                applyAction( state[9], STATE_TURN);
            }
          }
          int delay=(config&0xf);
          // Strikes on frame 1, 16 px ahead with a 16 px reach.
          if( (state[6]==1) && ( (delay<2) || (world.counters[0]%delay)==0 ) ) {
            Vector nlist=new Vector();
            world.findSpriteAt(
              pos[0]+((state[9]==0) ? 16 :-16), 
              pos[1], 
              16, 8, this, nlist);
            if( !nlist.isEmpty()) for( int i=0;i<nlist.size();i++) {
              Unit target=(Unit)nlist.elementAt(i);
              target.takeHit( state[9], state[10], state[15]);
            }
          }
          if( wrapped) {
            flags=0;
            applyAction( state[9], STATE_IDLE);
          }
          break;
        }
        if( type>=20) {
          // During the first two frames it steps 4 px backward, away from its facing, if the spot
          // stays in view; on wrap, 30% chance to chase.
          if( state[6]<=1) {
            short[] cpos=world.computeDirectionPos(
              pos[0],pos[1],4, (state[9]==0)?3:1);
            short cx=cpos[0];
            short cy=cpos[1];
            if( world.fitsInView( cx, cy, (config >> 16)&0xff, (config >> 24)&0xff)) {
              pos[0]=cx;
              pos[1]=cy;
              short[] pos2=world.screenToTile( pos[0], pos[1], null, true);
              state[0]=(byte)pos2[0];
              state[1]=(byte)pos2[1];
              world.dirtyFlags|=2;
            }
          }
          if( wrapped && !tryChase( 30)) {
            state[11]=(byte)world.randomRange( 0, 10);
            applyAction( state[9], STATE_SPAWN);
          }
        }
        break;
      case STATE_HIT:
        if( frames==null)
          break;
        if( type==0) {
          int delay=(config&0xf);
          // On frame 12 every active unit takes a type 4 hit of state[23], pushed away from this
          // unit's x.
          if( (state[6]==12) && ( (delay<2) || (world.counters[0]%delay)==0 ) ) {
            for( int i=0;i<world.units.size();i++) {
              Unit target=(Unit)world.units.elementAt(i);
              if( target.active) {
                target.takeHit( (target.pos[0]>pos[0])?0:1, 4, state[23]);
              }
            }
          }
          if( wrapped)
            applyAction( state[9], STATE_IDLE);
          break;
        }
        if( type>=20) {
          // frames on which each attacker type strikes
          int attack_time=0;
          switch( type) {
            case 20:
              if( (state[6]==1)||(state[6]==5))
                attack_time=1;
              break;
            case 21:
              if( state[6]==2)
                attack_time=1;
              break;
            case 22:
              if( state[6]==3)
                attack_time=1;
              break;
            case 23:
              if( (state[6]==1)||(state[6]==4)||(state[6]==9))
                attack_time=1;
              break;
            case 30:
              if( state[6]==1)
                attack_time=1;
              break;
            case 31:
              if( state[6]==9)
                attack_time=1;
              break;
            case 32:
              if( state[6]==3)
                attack_time=1;
              break;
            case 33:
              if( (state[6]==3)||(state[6]==7)||(state[6]==11))
                attack_time=1;
              break;
          }
          int attack_frequency=(config&0xf);
          if( attack_time!=0 &&( (attack_frequency<2) || (world.counters[0]%attack_frequency)==0 )) {
            switch( type) {
              case 20:
              case 21:
              case 22:
              case 23:
                if( world.findSpriteAt(
                  pos[0]+((state[9]==0) ? 20 :-20), 
                  pos[1], 
                  12,4, this, null)!=null)
                  world.player.takeHit( state[9], type, state[14]);
                break;
              case 30:
                world.spawnShot( ( state[9]==0)?0:1, pos[0], pos[1]-11, state[14]);
                break;
              case 31:
                world.spawnShot( ( state[9]==0)?2:3, pos[0], pos[1]-14, state[14]);
                break;
              case 32:
              case 33:
                world.spawnShot( 4, pos[0], pos[1]-14, state[14]);
                break;
            }
          }
          // On wrap, shooters cool down 20-30 ticks and melee types 10-20.
          if( wrapped) {
            if( type>=30) {
              state[11]=(byte)world.randomRange( 20, 30);
            } else if( type>=20) {
              state[11]=(byte)world.randomRange( 10, 20);
            }
            applyAction( state[9], STATE_SPAWN);
          }
        }
        break;
      case STATE_DIE:
        if( frames==null)
          break;
        if( type==0) {
          // The type 0 DIE action lunges 8 px each tick inside bounds and hits units 24 px ahead
          // for state[21].
          short[] pos2=world.computeDirectionPos(pos[0],pos[1],8,
            ( state[9]==0)?1:3);
          short cx=pos2[0];
          short cy=pos2[1];
          if( world.fitsInBounds( cx, cy, (config >> 16)&0xff, (config >> 24)&0xff)) {
            pos[0]=cx;
            pos[1]=cy;
            pos2=world.screenToTile( pos[0], pos[1], null, true);
            state[0]=(byte)pos2[0];
            state[1]=(byte)pos2[1];
            world.dirtyFlags|=2;
          }
          Vector nlist=new Vector();
          world.findSpriteAt(
            pos[0]+((state[9]==0) ? 24 :-24), 
            pos[1], 
            16, 8, this, nlist);
          if( !nlist.isEmpty()) for( int i=0;i<nlist.size();i++) {
            Unit target=(Unit)nlist.elementAt(i);
            target.takeHit( state[9], state[10], state[21]);
          }
          if( wrapped) 
            applyAction( state[9], STATE_IDLE);
          break;
        }
        // For AI units the chain after losing health runs TURN, DIE, BLOCK, then RETREAT or
        // CHARGE.
        if( type>=20 && wrapped)
          applyAction( state[9], STATE_BLOCK);
        break;
      case STATE_WAIT:
        if( frames==null)
          break;
        if( type==0) {
          int delay=(config&0xf);
          // From frame 4 on, it hits units 24 px ahead for state[22].
          if( (state[6]>=4) && ( (delay<2) || (world.counters[0]%delay)==0 ) ) {
            Vector nlist=new Vector();
            world.findSpriteAt(
              pos[0]+((state[9]==0) ? 24 :-24), 
              pos[1], 
              16, 8, this, nlist);
            if( !nlist.isEmpty()) for( int i=0;i<nlist.size();i++) {
              Unit target=(Unit)nlist.elementAt(i);
              target.takeHit( state[9], state[10], state[22]);
            }
          }
          if( wrapped)
            applyAction( state[9], STATE_IDLE);
          break;
        }
        if( type>=20 && wrapped)
          applyAction( state[9], STATE_DIE);
        break;
      case STATE_TURN:
        if( frames==null)
          break;
        if( type==0) {
          int delay=(config&0xf);
          // On frame 6 it hits 20 px ahead with a 20 px reach, for state[25].
          if( (state[6]==6) && ( (delay<2) || (world.counters[0]%delay)==0 ) ) {
            Vector nlist=new Vector();
            world.findSpriteAt(
              pos[0]+((state[9]==0) ? 20 :-20), 
              pos[1], 
              20, 8, this, nlist);
            if( !nlist.isEmpty()) for( int i=0;i<nlist.size();i++) {
              Unit target=(Unit)nlist.elementAt(i);
              target.takeHit( state[9], state[10], state[25]);
            }
          }
          if( wrapped)
            applyAction( state[9], STATE_IDLE);
          break;
        }
        if( type>=20) {
          // Knocked 12 px backward each tick, knocking down units it crosses (type 9 hit, leading
          // to DIE) while passing world.player as the excluded sprite. Leaving the bounds ends the
          // slide in DIE.
          short[] pos2=world.computeDirectionPos(pos[0],pos[1],12,
            ( state[9]==0)?3:1);
          short cx=pos2[0];
          short cy=pos2[1];
          Vector nlist=new Vector();
          world.findSpriteAt(
            cx,cy, 8, 8, world.player, nlist);
          if( !nlist.isEmpty()) for( int i=0;i<nlist.size();i++) {
            Unit target=(Unit)nlist.elementAt(i);
            target.takeHit( (state[9]+1)%2, 9, 0);
          }
          if( world.fitsInBounds( cx, cy, (config >> 16)&0xff, (config >> 24)&0xff)) {
            pos[0]=cx;
            pos[1]=cy;
            pos2=world.screenToTile( pos[0], pos[1], null, true);
            state[0]=(byte)pos2[0];
            state[1]=(byte)pos2[1];
            world.dirtyFlags|=2;
            break;
          }
          applyAction( state[9], STATE_DIE);
        }
        break;
      case STATE_SEARCH:
        if( frames==null)
          break;
        if( type==0) {
          // Commands shift the held partner: '6' while facing 1 turns the unit to 0 and puts the
          // partner 16 px right facing 1, '4' is the mirror, and '5' ends in RETREAT with a type 7
          // hit of state[24] on the partner. applyAction with the same action restarts the
          // animation.
          if( command==-4 || command=='6') {
            if( state[9]==1) {
              applyAction( 0, state[10]);
              world.player.partner.pos[0]=(short)(pos[0]+16);
              world.player.partner.pos[1]=pos[1];
              short[] pos2=world.screenToTile( 
                world.player.partner.pos[0], world.player.partner.pos[1], null, true);
              world.player.partner.state[0]=(byte)pos2[0];
              world.player.partner.state[1]=(byte)pos2[1];
              world.player.partner.applyAction( 1, STATE_SEARCH);
            }
          } else if( command==-3 || command=='4') {
            if( state[9]==0) {
              applyAction( 1, state[10]);
              world.player.partner.pos[0]=(short)(pos[0]-16);
              world.player.partner.pos[1]=pos[1];
              short[] pos2=world.screenToTile( 
                world.player.partner.pos[0], world.player.partner.pos[1], null, true);
              world.player.partner.state[0]=(byte)pos2[0];
              world.player.partner.state[1]=(byte)pos2[1];
              world.player.partner.applyAction( 0, STATE_SEARCH);
            }
          } else if( command==-5 || command=='5') {
            applyAction( state[9], STATE_RETREAT);
            world.player.partner.takeHit( state[9], 7, state[24]);
          }
          break;
        }
        // A held AI unit breaks free once its timer entry is gone from the event queue, and the
        // player returns to IDLE.
        if( type>=20 && world.canvas.eventQueue.checkEntry( state[5], 8L)==-1) {
          applyAction( state[9], STATE_SPAWN);
          world.player.applyAction( world.player.state[9], STATE_IDLE);
        }
        break;
      case STATE_RETREAT:
        if( frames==null)
          break;
        if( type==0) {
          if( wrapped) {
            // Drops the partner's pending timer so it cannot fire after the release.
            world.canvas.eventQueue.removeEntry( world.player.partner.state[5], 8L);
            applyAction( state[9], STATE_IDLE);
          }
          break;
        }
        if( type>=20 && wrapped && !tryChase( 10)) {
          state[11]=(byte)world.randomRange( 0, 10);
          applyAction( state[9], STATE_SPAWN);
        }
        break;
      case STATE_CHARGE:
        if( frames==null)
          break;
        if( type==0) {
          if( wrapped)
            stop();
          break;
        }
        if( type>=20 && wrapped) {
          // Pays state[18] experience, clears the slot and hides the unit before counting group
          // members that still have a row.
          world.player.addExp( state[18]);
          world.player.clearSlot( state[5]%10);
          stop();
          // check for remaining enemies of this group
          int remaining=0;
          for( int i=0;i<world.units.size();i++) {
            Unit f=(Unit)world.units.elementAt(i);
            if( f.state[7]!=-1 && f.state[5]/10==state[5]/10) {
              remaining++;
              break;
            }
          }
          // When the whole group is gone, group 9 puts the player into BLOCK and other groups
          // unlock scrolling.
          if( remaining==0) {
            if( state[5]/10==9) {
              world.player.applyAction( state[9], STATE_BLOCK);
              break;
            }
            world.scrollLocked=false;
          }
        }
        break;
      case STATE_BLOCK:
        if( frames==null)
          break;
        if( type==0) {
          if( wrapped) {
            // A counter value of 11 sets world.phase to 1; any other value starts stage res+1,
            // kept in state[32].
            int res=world.packedCounter( 2, 0, false);
            if( res==11) {
              world.phase=1;
            } else {
              state[32]=(byte)(res+1);
              world.startStage( state[32]);
            }
            applyAction( state[9], STATE_IDLE);
          }
          break;
        }
        if( type>=20 && wrapped) {
          // An AI unit that still has health retreats; one with none goes to CHARGE and is removed
          // on its wrap.
          if( state[15]>0) {
            applyAction( state[9], STATE_RETREAT);
            break;
          }
          applyAction( state[9], STATE_CHARGE);
        }
        break;
      case STATE_SPAWN:
        if( frames!=null && type>=20)
          chooseAction( type);
        break;
      case STATE_CAST:
        if( frames!=null && type>=20) {
          // Moves 8 px per tick along state[12] while the spot stays in view, then returns to
          // SPAWN with a 0-10 tick cooldown.
          short[] pos2=world.computeDirectionPos(pos[0],pos[1],8,
            state[12]);
          short cx=pos2[0];
          short cy=pos2[1];
          if( world.fitsInView( cx, cy, (config >> 16)&0xff, (config >> 24)&0xff)) {
            pos[0]=cx;
            pos[1]=cy;
            pos2=world.screenToTile( pos[0], pos[1], null, true);
            state[0]=(byte)pos2[0];
            state[1]=(byte)pos2[1];
          }
          if( wrapped) {
            state[11]=(byte)world.randomRange( 0, 10);
            applyAction( state[9], STATE_SPAWN);
          }
        }
        break;
    }
    
    // Type 0 sprite units pull the view along with them.
    if( (frames!=null) && (type==0) )
      world.scrollTo( pos[0], pos[1], false, false);
    if( (state[10]<2) && (world.phase==0))
      onStep( command, advanced);
    
    // A countdown set in pos[2] fires on its last tick: 3 fires on the third negative update,
    // returning the factor 8 script result.
    if( pos[2]>0) {
      pos[2]--;
      if( pos[2]<=0)
        return update( 8, 0);
    }
    
    return false;
  }

  void onEvent( int type)
  {
  }
  
  /**
   * Command data run by update when state[8] is 0 or below.
   */
  static int[] defaultCommands={
    273678753,
    689963808,
    -1991245422,
  };
  
  /**
   * 0 and 2 keep the current facing, 1 maps to 0, 3 to 1, and anything else gives -1.
   */
  int getDirection( int type)
  {
    switch( type) {
      case 0:
      case 2:
        return state[9];
      case 1: return 0;
      case 3: return 1;
      default: return -1;
    }
  }
  
  void setFlags( int command) 
  {
  // Each negative code and its digit character set the same bit, and unknown commands set 32; 0
  // and values below -100 are ignored. Bits accumulate until flags is cleared.
  if( (command!=0)&&(command>=-100)) {
    switch( command) {
      case -5: case '5': flags|=16; break;
      case -4: case '6': flags|=2; break;
      case -3: case '4': flags|=8; break;
      case -2: case '8': flags|=1; break;
      case -1: case '2': flags|=4; break;
      default: flags|=32; break;
      }
    }
  }
  
  boolean hasFlag( int code)
  {
    int mask=0;
    switch( code) {
      case -5: case '5': mask=16; break;
      case -4: case '6': mask=2; break;
      case -3: case '4': mask=8; break;
      case -2: case '8': mask=1; break;
      case -1: case '2': mask=4; break;
      default: mask=0;
      }
    // Matches only when flags equals exactly that bit: with flags 18 (16|2), hasFlag('5') is
    // false. An unknown code matches only when flags is 0.
    if( mask==flags)
      return true;
    return false;
  }

  /**
   * Does nothing while an overlay runs, so repeated hits don't restart it; it starts at frame 0,
   * visible, delay 2, on the row set in initPath.
   */
  public void startAnimation() {
    if( animation[0]==null) {
      animation[0]=new int[]{0,1,2};
    }
  }
  
  /**
   * Starts the loop overlay on row length-3 only if none is running.
   */
  public void startLoopAnimation() {
    if( loopAnimation[0]==null) {
      loopAnimation[0]=new int[]{0,1,2};
      loopAnimation[1] = frames[ frames.length-3];
    }
  }
  
  /**
   * Restarts unconditionally on row length-4, replacing any running loop overlay.
   */
  public void restartLoop() {
    loopAnimation[0]=new int[]{0,1,2};
    loopAnimation[1] = frames[ frames.length-4];
  }
  
  private void paintLoop(Graphics g, short[] gclip) {
    if( loopAnimation[0]==null)
      return;
    // Advances before drawing and clears itself after its last frame, so each start plays the row
    // once.
    if( (loopAnimation[0][2]<2) || (world.counters[0]%loopAnimation[0][2])==0) {
      int framecount=loopAnimation[1].length;
      if( (loopAnimation[0][0]+1)<framecount)
        loopAnimation[0][0]++;
      else {
        loopAnimation[0] = null;
        return;
      }
    }
    
    if( loopAnimation[0]==null) 
      return;
    if( loopAnimation[0][1]==0) 
      return;
    
    int x=(pos[0]+world.viewState[6]);
    int y=(pos[1]+world.viewState[7]);
    int gi=Math.min(loopAnimation[0][0], loopAnimation[1].length-1);
      world.canvas.drawSprites( g, loopAnimation[1], x, y, gi, -1, gclip);
  }
  
  /**
   * Type 0 units drop the overlay in SPAWN or BLOCK and clear it when it ends. Other types keep it
   * only during DIE, draw it from frame 4, and loop it from frame 0. While it runs, takeHit
   * ignores type 5 hits.
   */
  private void paintAnimation( Graphics g, short[] gclip)
  {
    if( animation[0]==null) 
      return;
    if( getActionType()==0) {
      if( state[10]==STATE_SPAWN
       || state[10]==STATE_BLOCK) {
        animation[0]=null;
        return;
      }
    } else {
      if( state[10]!=STATE_DIE) {
        animation[0]=null;
        return;
      }
      if( state[6]<=3)
        return;
    }
    if( (animation[0][2]<2) || (world.counters[0]%animation[0][2])==0) {
      int framecount=animation[1].length;
      if( (animation[0][0]+1)<framecount)
        animation[0][0]++;
      else {
        animation[0][0]=0;
        if( getActionType()==0) {
          animation[0] = null;
          return;
        }
      }
    }
    if( animation[0]==null) 
      return;
    if( animation[0][1]==0) 
      return;
    
    int x=(pos[0]+world.viewState[6]);
    int y=(pos[1]+world.viewState[7]);
    int gi=Math.min(animation[0][0], animation[1].length-1);
      world.canvas.drawSprites( g, animation[1], x, y, gi, -1, gclip);
  }

  /**
   * Drops both overlays and their rows; initPath calls it before installing the new hit row.
   */
  public void clearAnimations() {
    animation[0] = animation[1] = null;
    loopAnimation[0] = loopAnimation[1] = null;
  }
 }
