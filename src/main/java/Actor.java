/**
 * An entity in the game world whose behaviour is driven by script operations.
 * <p>
 * An actor does nothing until {@link #active} is set. Setting {@link #engaged}
 * means the actor draws its sprites; otherwise only its hit box is checked
 * against the camera to decide whether it is on screen.
 */
public final class Actor {
    /**
     * Number of actor script files to load.
     */
    public static int scriptCount = 3;
    /**
     * Resource ids that identify actor script files.
     */
    public static int[] scriptIds;
    
    /**
     * If actor is participating in game. An inactive actor should get reset
     * during the next game loop.
     */
    public boolean active;
    /**
     * Whether the actor draws its sprites.
     */
    public boolean engaged;
    /**
     * Whether this actor is visible on screen.
     */
    public boolean onScreen;
    /**
     * Flag passed along when the actor's sprites are drawn.
     */
    public boolean isSolid;
    /**
     * A signed higher-precision version of the x position on-screen. The lower 8
     * bits hold the fraction. Its mostly used to track fractional positions as
     * time proceeds.
     */
    public int xFixed;
    /**
     * Fixed precision version of {@link #y}, where the lower 8-bits store the
     * fractional position.
     */
    public int yFixed;
    /**
     * The x position of actor on-screen.
     */
    public int x;
    /**
     * The y position of actor on-screen.
     */
    public int y;
    /**
     * How fast the actor is currently moving along the x-axis.
     */
    public int xVelocity;
    /**
     * How fast the actor is currently moving along the y-axis.
     */
    public int yVelocity;
    /**
     * The actor's desired or target velocity along the x-axis.<br>
     * <b>Note:</b> velocity is the same thing as the rate of change.
     */
    public int xDesired;
    /**
     * The actor's desired or target velocity along the y-axis.<br>
     * <b>Note:</b> velocity is the same thing as the rate of change.
     */
    public int yDesired;
    
    /**
     * The max speed used when steering toward the target in
     * {@link #steerTowardTarget}.
     */
    public int maxSpeed;
    
    /**
     * The frame drawn for the actor's main sprite.
     */
    public int frameIndex;
    
    /**
     * The target position (in world coordinates) on the x-axis the actor should
     * move toward using {@link #steerTowardTarget}.
     */
    public int targetX;
    /**
     * The target position (in world coordinates) on the y-axis.
     */
    public int targetY;
    /**
     * Spare fields.
     */
    public int spareS,spareT;
    /**
     * A precise hit box used to determine if two actors have collided with each
     * other.
     */
    public short hitLeft,hitRight,hitTop,hitBottom;
    /**
     * Various flags.
     */
    public short flags;
    /**
     * The frame drawn as an extra sprite when flag 0x80 is set.
     */
    public short extraOffset;
    /**
     * The actor's current state.
     */
    public byte state;
    /**
     * The step the scripts have reached within the current state.
     */
    public byte subtype;
    /**
     * A parameter read by many of the script operations.
     */
    public byte param;
    /**
     * A facing direction from 0 (north) to 7, going clockwise.
     */
    public byte direction;
    /**
     * The previous state.
     */
    public byte prevState;
    /**
     * Same as {@link #prevState} but for subtype.
     */
    public byte prevSubtype;
    /**
     * The actor's type code.
     */
    public byte typeCode;
    /**
     * The health of the actor. Increases are capped at 200.
     */
    public short health;
    /**
     * Vertical offset subtracted when drawing the actor's main sprite.
     */
    public byte footOffset;
    /**
     * Collision flag bits:<br>
     * - bit 0: actor collided with wall on the right<br>
     * - bit 1: actor collided with wall on the left<br>
     * - bit 2: actor collided with wall on the bottom<br>
     * - bit 3: actor collided with wall on the top<br>
     * - bit 4: bouncing actor; don't quit moving after a collision
     */
    public byte collisionBits;
    /**
     * Some actors can be the owner of other actors.
     */
    public Actor owner;
    
    /**
     * Initializes the animator and loads the actor script files.
     */
    public static final void init() {
        Animator.init();
        scriptIds = new int[Actor.scriptCount];
        Actor.scriptIds[0] = Animator.loadScript("bruce.scr");
        Actor.scriptIds[1] = Animator.loadScript("objects.scr");
        Actor.scriptIds[2] = Animator.loadScript("baddies.scr");
    }
    /**
     * Animation data for the sprites associated with an actor. Different
     * animators track different parts of the animation. As a result, an actor's
     * sprite usually has many separate sprites associated with it.
     */
    public Animator bodyAnim=new Animator(Animator.TYPE_BODY),
                    headAnim=new Animator(Animator.TYPE_HEAD),
                    legAnim=new Animator(Animator.TYPE_LEG),
                    extraAnim;
    
    /**
     * Temporary scratch value used in functions.
     */
    private static int scratch;
    /**
     * Offset of the actor from the camera or from the last shot position.
     */
    private static int deltaX,deltaY;
    /**
     * Distance limit for attacks and the steps for {@link #steerTowardTarget}.
     */
    private static int rangeLimit,stepVx,stepVy,stepDx,stepDy;
    /**
     * Step and current coordinates for the ray traversal algorithm.
     */
    private static int rayStepX,rayStepY,rayLength,rayX,rayY,subX,subY,tileX,tileY;
    /**
     * The squared distance between an actor and a target.
     */
    private static int distSq;
    /**
     * The sign of direction to trace on x and y axis.
     */
    private static byte signX, signY;
    /**
     * The position of the hit the last trace found an obstacle at.
     */
    public static int hitX,hitY;
    /**
     * The x and y componets of the direction to trace.
     */
    public static int dirX,dirY;
    /**
     * Offset from the actor to the point tested by {@link #isInFacingRange}.
     */
    private static int offsetX,offsetY;
    /**
     * The position in the direction we are aiming. Used for collision detection
     * or positioning new actors on a trajectory towards a target.
     */
    public static int aimX,aimY;
    
    /**
     * Temporary distance variables used to determine if the player is close
     * enough to the actor to make contact.
     */
    private static int distX,distY;
    
    /**
     * The position of the last shot.
     */
    public static int shotX,shotY;
    
    /**
     * Creates an inactive actor.
     */
    public Actor() {
        reset();
    }
    /**
     * Set the velocity the actor should move at.
     * @param vx the target velocity at which it should move along the x-axis
     * @param vy the target velocity to move along the y-axis
     */
    public final void setDesiredVelocity(int vx,int vy) {
        yDesired=vy;
        xDesired=vx;
    }
    /**
     * Set {@link #xDesired} and {@link #yDesired} to move in the direction the
     * actor is facing.
     * @param speed the speed to face in a cardinal direction (0, 2, 4, and 6).
     * @param diagSpeed the speed to move in a diagonal direction (1, 3, 5, and
     *        7).
     */
    public final void moveAlongDirection(short speed,short diagSpeed) {
        switch(direction) {
            case North:setDesiredVelocity(0,-speed);break;
            case Northeast:setDesiredVelocity(diagSpeed,-diagSpeed);break;
            case East:setDesiredVelocity(speed,0);break;
            case Southeast:setDesiredVelocity(diagSpeed,diagSpeed);break;
            case South:setDesiredVelocity(0,speed);break;
            case Southwest:setDesiredVelocity(-diagSpeed,diagSpeed);break;
            case West:setDesiredVelocity(-speed,0);break;
            case Northwest:setDesiredVelocity(-diagSpeed,-diagSpeed);break;
        }
    }
    /**
     * Set the actor's direction toward the given actor's position.
     * @param other the actor to track the position of
     */
    public final void aimAt(Actor other) {
        setDirectionTo(other.x,other.y);
    }
    /**
     * Set {@link #direction} to point toward a position.
     */
    public final void setDirectionTo(int tx,int ty) {
        int ax,ay;
        ax=tx-x;
        ay=ty-y;
        if(ax>0) {
            if(ay<0) {
                // Each branch compares one axis against twice the other, so a point counts as
                // cardinal when the offset is more than about 63 degrees toward that axis; for
                // example an offset of (10, -25) gives North since 25 > 20, while (10, -15) gives
                // Northeast.
                if(-ay>ax<<1)
                    direction=North;
                else if(-(ay<<1)<ax)
                    direction=East;
                else
                    direction=Northeast;
            } else {
                if(ay>ax<<1)
                    direction=South;
                else if(ay<<1<ax)
                    direction=East;
                else
                    direction=Southeast;
            }
        } else {
            if(ay<0) {
                if(-ay>-(ax<<1))
                    direction=North;
                else if(-(ay<<1)<-ax)
                    direction=West;
                else
                    direction=Northwest;
            } else {
                if(ay>-ax<<1)
                    direction=South;
                else if(ay<<1<-ax)
                    direction=West;
                else
                    direction=Southwest;
            }
        }
    }
    /**
     * Adjust the health of the actor. If health drops below 0 on an actor in
     * state 17 or 20, it plays its death animation.
     * @param hp the hit points to add (damage) to {@link #health}
     */
    public final void damage(int hp) {
        // Positive hp is healing and negative is damage; health is a short, so the sum is narrowed
        // without a range check before the cap and floor are applied.
        health+=hp;
        if(hp>0)
            if(health>200)
                health=200;
        // Health is clamped to 0, so the death branch below only runs on the call that pushes
        // health below zero; a later hit at exactly 0 does not reach it again.
        if(health<0) {
            health=0;
            if(state==17||state==20) {
                if(GameResources.randomRange(0,10)>5)
                    GameResources.queueSound(4);
                // Flag 64 marks the actor as dead, so the kill tally and the death animation
                // happen only once per actor.
                if((flags&64)==0) {
                    GameMain.enemiesKilled++;
                    if(state==20)
                        headAnim.play((byte)52);
                    else
                        headAnim.play((byte)4);
                    // Bits 128, 512 and 1024 are cleared on death, which stops the extra sprite
                    // and target steering. extraAnim is dereferenced, so a state 17 or 20 actor
                    // must have one assigned before it can die.
                    flags&=~(1024+512+128);
                    flags|=64;
                    bodyAnim.needsUpdate=true;
                    extraAnim.needsUpdate=true;
                    legAnim.needsUpdate=true;
                    direction=North;
                }
            }
        }
    }
    /**
     * Rotate the actor's direction and velocities by quarter turns.
     * @param turns the number of times to perform the turn operation. Only values
     *        1, 2, and -1 affect the velocities.
     */
    public final void turn(byte turns) {
        // A quarter turn is two of the eight directions, and the sum wraps within 0 to 7.
        direction=(byte)((direction+(turns<<1))&7);
        // A turn of 1 maps (vx, vy) to (-vy, vx); with y pointing down this is a clockwise quarter
        // turn, for example (256, 0) becomes (0, 256). Any value other than 1, 2 or -1 changes
        // only direction.
        if(turns==1) {
            scratch=xDesired;
            xDesired=-yDesired;
            yDesired=scratch;
            scratch=xVelocity;
            xVelocity=-yVelocity;
            yVelocity=scratch;
        } else if(turns==2) {
            xDesired=-xDesired;
            yDesired=-yDesired;
            xVelocity=-xVelocity;
            yVelocity=-yVelocity;
        } else if(turns==-1) {
            scratch=xDesired;
            xDesired=yDesired;
            yDesired=-scratch;
            scratch=xVelocity;
            xVelocity=yVelocity;
            yVelocity=-scratch;
        }
    }
    /**
     * Move the actor toward its current {@link #targetX} and {@link #targetY}.
     */
    public final void steerTowardTarget() {
        stepVx=xDesired;
        stepVy=yDesired;
        stepDx=xVelocity;
        stepDy=yVelocity;
        // The shift turns a pixel gap into a fixed velocity: 5 normally, 7 when flag 1024 is set,
        // so close-range approach is four times faster with that flag.
        scratch=((flags&1024)==0)?5:7;
        if(x>targetX) {
            // Beyond twice maxSpeed pixels away the actor moves at the full maxSpeed<<7, which
            // halves to maxSpeed<<6 below; for a maxSpeed of 1 that is 64, a quarter pixel per
            // update.
            if(x-targetX>maxSpeed<<1)
                stepVx=-maxSpeed<<7;
            else
                stepDx=stepVx=targetX-x<<scratch;
        } else if(x<targetX) {
            if(targetX-x>maxSpeed<<1)
                stepVx=maxSpeed<<7;
            else
                stepDx=stepVx=targetX-x<<scratch;
        } else {
            stepVx=0;
            stepDx=0;
        }
        if(y>targetY) {
            if(y-targetY>maxSpeed<<1)
                stepVy=-maxSpeed<<7;
            else
                stepDy=stepVy=targetY-y<<scratch;
        } else if(y<targetY) {
            if(targetY-y>maxSpeed<<1)
                stepVy=maxSpeed<<7;
            else
                stepDy=stepVy=targetY-y<<scratch;
        } else {
            stepVy=0;
            stepDy=0;
        }
        // When moving on both axes each component is cut to three quarters, roughly the 1/sqrt(2)
        // factor, so diagonal steering is not faster than straight steering; 128 becomes 96.
        if(stepVx!=0&&stepVy!=0) {
            stepVx=(stepVx>>2)*3;
            stepVy=(stepVy>>2)*3;
            stepDx=(stepDx>>2)*3;
            stepDy=(stepDy>>2)*3;
        }
        // Halving here is why the thresholds above use maxSpeed<<7 rather than <<6.
        xDesired=stepVx>>1;
        yDesired=stepVy>>1;
        xVelocity=stepDx>>1;
        yVelocity=stepDy>>1;
        // Flag 2048 marks arrival; direction is left as it is at the target because setDirectionTo
        // with a zero offset would always choose South.
        if(x==targetX&&y==targetY)
            flags|=2048;
        else
            setDirectionTo(targetX,targetY);
    }
    /**
     * Advances the actor's animations, runs its state behavior, moves it with
     * tile collision and removes it once it strays too far from the camera.
     */
    public final void update() {
        /* see if we hit player */
        if(this!=GameMain.player&&active&&onScreen&&(flags&4096)!=0)
            overlaps(GameMain.player);
        /* update animation clock */
        bodyAnim.advance(this);
        headAnim.advance(this);
        legAnim.advance(this);
        if(extraAnim!=null)
            extraAnim.advance(this);
        /* actor was deactivated */
        if(!active) {
            reset();
            return;
        }
        /* if it should, track target position */
        if((flags&512)!=0)
            steerTowardTarget();
        /* run state specific behavior */
        switch(state) {
            // The actor in state 16 triggers operation 13 on overlapping state 17 and 18 actors,
            // and also on state 20 actors only on level 9.
            case 16:
                if(GameMain.level==9)
                    notifyNeighbors((byte)20,(byte)13);
                notifyNeighbors((byte)17,(byte)13);
                notifyNeighbors((byte)18,(byte)13);
                // TileMap.actors[0] is treated as the player here; GameMain.cooldown of 64 gives it a
                // grace period before the next contact can set state 11 again.
                if(GameMain.cooldown==0&&(TileMap.actors[0].flags&64)==0&&overlaps(TileMap.actors[0])) {
                    setState((byte)11);
                    GameMain.cooldown=64;
                }
                break;
        }
        /* move actor if its able */
        if((flags&16)==0) {
            /* set velocity */
            if(xVelocity>xDesired) {
                /* decrease velocity */
                xVelocity-=128;
                if(xVelocity<xDesired)
                    xVelocity=xDesired;
            } else if(xVelocity<xDesired) {
                /* increase velocity */
                xVelocity+=128;
                if(xVelocity>xDesired)
                    xVelocity=xDesired;
            }
            if(yVelocity>yDesired) {
                yVelocity-=128;
                if(yVelocity<yDesired)
                    yVelocity=yDesired;
            } else if(yVelocity<yDesired) {
                yVelocity+=128;
                if(yVelocity>yDesired)
                    yVelocity=yDesired;
            }
            /* apply velocity and check tile collision */
            xFixed+=xVelocity;
            yFixed+=yVelocity;
            // The arithmetic shift floors, so negative fixed positions round toward negative
            // infinity; -1 becomes pixel -1, not 0.
            x=xFixed>>8;
            y=yFixed>>8;
            // hitRight is used as a radius on all four sides, so collision assumes a box symmetric
            // around x and y.
            short reach=hitRight;/* hit area radius */
            // Flag 16384 enables tile collision. Vertical is resolved before horizontal and each
            // axis tests only one point at the actor's centre line.
            if((flags&16384)!=0) {
                collisionBits&=~15;
                if(yVelocity>0) {/* check bottom */
                    if(isBlockedAt(x,y,0,reach)) {
                        // This snaps the actor so its edge sits on the top of the 8 pixel tile it
                        // hit; with y 21 and reach 4, the edge 25 becomes 24 and y becomes 20.
                        y=(y+reach)>>3<<3;
                        y-=reach;
                        yFixed=y<<8;
                        // The constant sets bit 15, the sign bit of the short flags, together with
                        // the bits above it that the narrowing assignment drops, marking a wall
                        // hit.
                        flags|=0xffff8000;
                        collisionBits|=4;
                        // A bouncing actor, bit 16, keeps its velocity so operation 6 can reflect
                        // it.
                        if((collisionBits&16)==0) {
                            yDesired=0;
                            yVelocity=0;
                        }
                    }
                } else if(yVelocity<0) {/* check top */
                    if(isBlockedAt(x,y,0,-reach)) {
                        // The top edge snaps to the bottom of the blocking tile, which is why 8 is
                        // added back; with y 12 and reach 4, the edge 8 becomes 16 and y becomes
                        // 20.
                        y=(y-reach)>>3<<3;
                        y+=reach;
                        y+=8;
                        yFixed=y<<8;
                        flags|=0xffff8000;
                        collisionBits|=8;
                        if((collisionBits&16)==0) {
                            yDesired=0;
                            yVelocity=0;
                        }
                    }
                }
                if(xVelocity>0) {/* check right */
                    if(isBlockedAt(x,y,reach,0)) {
                        x=(x+reach)>>3<<3;
                        x-=reach;
                        xFixed=x<<8;
                        flags|=0xffff8000;
                        collisionBits|=1;
                        if((collisionBits&16)==0) {
                            xDesired=0;
                            xVelocity=0;
                        }
                    }
                } else if(xVelocity<0) {/* check left */
                    if(isBlockedAt(x,y,-reach,0)) {
                        x=(x-reach)>>3<<3;
                        x+=reach;
                        x+=8;
                        xFixed=x<<8;
                        flags|=0xffff8000;
                        collisionBits|=2;
                        if((collisionBits&16)==0) {
                            xDesired=0;
                            xVelocity=0;
                        }
                    }
                }
            }
        }
        /* disengage if its offscreen */
        if(x<(TileMap.cameraX-(32+16))||x>(TileMap.cameraX+176)||y<(TileMap.cameraY-(32+16))||y>(TileMap.cameraY+152)) {
            TileMap.removeActor(this);
        }
    }
    /**
     * Determine if this actor's hit box overlaps another actor's. Both actors are
     * flagged when they do.
     * @return if the hit boxes overlap
     */
    private boolean overlaps(Actor other) {
        // The comparisons are strict, so boxes that only touch on an edge do not overlap.
        if(x+hitLeft<other.x+other.hitRight&&x+hitRight>other.x+other.hitLeft&&y+hitTop<other.y+other.hitBottom&&y+hitBottom>other.y+other.hitTop) {
            // Flag 8192 is the contact flag that operations 7, 36 and 37 read and clear; it is set
            // on both actors so either side can react.
            flags|=8192;
            other.flags|=8192;
            return true;
        } else
            return false;
    }
    /**
     * Run an operation on every active actor in the given state that overlaps
     * this one.
     * @param type the state of the actors to check
     * @param operation the operation to execute on the matching actor
     */
    private void notifyNeighbors(byte type,byte operation) {
        int index;
        // The scan assumes TileMap.actors holds at least 48 entries and every slot is non-null.
        for(index=0;index<48;index++)
            if(TileMap.actors[index].active) {
                // Only live actors with flag 4096 set and without the dead flag 64 are notified.
                if(TileMap.actors[index].state==type&&(TileMap.actors[index].flags&4096)!=0&&(TileMap.actors[index].flags&64)==0&&overlaps(TileMap.actors[index])) {
                    TileMap.actors[index].executeScript(operation,(byte)-1,(byte)-1);
                }
            }
    }
    /**
     * Determine if the map tile at the offset position is blocked.
     * @return if the map tile that the position falls on has a tile flag set that
     *         can't be passed
     */
    public final static boolean isBlockedAt(int aX,int aY,int dx,int dy) {
        // The shift by 3 converts pixels to 8 pixel tile indices; negative coordinates floor to
        // negative tiles.
        return TileMap.isCollidable((aX+dx)>>3,(aY+dy)>>3);
    }
    /**
     * Determine if the actor has an unobstructed line of sight to the given
     * actor.
     * @return if the straight line the actor has to the given actor intersects
     *         any walls that would prevent it
     */
    public final boolean hasLineOfSightTo(Actor other) {
        return traceLine(other.x,other.y);
    }
    /**
     * Trace a straight line from the actor to a given position.
     * @return if the actor can move to a position in a straight line before it
     *         hits a map tile that is blocked
     */
    public final boolean traceLine(int tx,int ty) {
        /* direction and determinant */
        dirX=tx-x;
        dirY=ty-y;
        // A zero component is forced to 1 so the step division below never divides by zero; the
        // trace is then off by one pixel on that axis.
        if(dirX==0)
            dirX=1;
        if(dirY==0)
            dirY=1;
        /* walk from the actor's position toward the target one step at a time,
         * tracking the offset inside the current tile to know when a new tile
         * is entered */
        rayX=xFixed;
        rayY=yFixed;
        // The starting offset inside the tile is in 8.8 fixed point; the % keeps the sign, so
        // negative x gives a negative offset that wraps on the first step.
        subX=(x%8)<<8;
        subY=(y%8)<<8;
        tileX=x>>3;
        tileY=y>>3;
        boolean change=false;
        // The longer axis advances exactly one pixel per step and the other a fraction, so
        // rayLength equals that axis distance in pixels; a trace of (20, 5) takes 20 steps of
        // (256, 64).
        if(Math.abs(dirX)>Math.abs(dirY)) {
            if(dirX<0)
                signX=-1;
            else
                signX=1;
            rayStepX=signX<<8;
            rayStepY=(dirY<<8)/Math.abs(dirX);
            if(rayStepY<0)
                signY=-1;
            else
                signY=1;
            rayLength=Math.abs(dirX);
        } else {
            if(dirY<0)
                signY=-1;
            else
                signY=1;
            rayStepY=signY<<8;
            rayStepX=(dirX<<8)/Math.abs(dirY);
            if(rayStepX<0)
                signX=-1;
            else
                signX=1;
            rayLength=Math.abs(dirY);
        }
        /* test each tile */
        for(int tile=0;tile<rayLength;tile++) {
            rayX+=rayStepX;
            rayY+=rayStepY;
            subX+=rayStepX;
            subY+=rayStepY;
            // A tile boundary counts as crossed only past 8<<8, so landing exactly on 2048 stays
            // in the same tile for that step.
            if(subX>8<<8||subX<0) {
                tileX+=signX;
                change=true;
                if(subX<0)
                    subX+=8<<8;
                else
                    subX-=8<<8;
            }
            if(subY>8<<8||subY<0) {
                tileY+=signY;
                change=true;
                if(subY<0)
                    subY+=8<<8;
                else
                    subY-=8<<8;
            }
            // Only a newly entered tile is tested, so the actor's own tile is never checked.
            if(change) {
                if(TileMap.isCollidable(tileX,tileY)) {
                    /* set hit position */
                    hitX=(tileX<<3)+4;
                    // The hit point is the centre of the blocking tile.
                    hitY=(tileY<<3)+4;
                    return false;
                } else
                    change=false;
            }
        }
        // With no wall in the way, the hit point is the target itself, and dirX and dirY stay set
        // for callers that measure the distance.
        hitX=tx;
        hitY=ty;
        return true;
    }
    /**
     * Get whether the actor is in range of the given entities position in front
     * of the actor.
     * @param other the actor to compare to
     * @param range the range from the actor that is considered to be in range
     * @return if the given entity is in range of the given range
     */
    public final boolean isInRange(Actor other,int range) {
        return isInFacingRange(other.x,other.y,range);
    }
    /**
     * Get whether the actor is in range of the given position in front of the
     * actor.
     * @return if the point is in range of the given range
     */
    public final boolean isInFacingRange(int aX,int aY,int range) {
        /* determine if in facing range */
        int threshold=64*(range*range);
        offsetX=aX-x;
        offsetY=aY-y;
        distSq=(offsetX*offsetX)+(offsetY*offsetY);
        // The facing test below uses half planes, so cardinal directions accept a 180 degree arc
        // and diagonals a 90 degree quadrant; a point on the actor itself is accepted by every
        // direction.
        if(distSq>threshold)
            return false;
        /* determine if direction we are facing intersects */
        switch(direction) {
            case North:return offsetY<=0;
            case Northeast:return offsetX>=0&&offsetY<=0;
            case East:return offsetX>=0;
            case Southeast:return offsetX>=0&&offsetY>=0;
            case South:return offsetY>=0;
            case Southwest:return offsetX<=0&&offsetY>=0;
            case West:return offsetX<=0;
            case Northwest:return offsetX<=0&&offsetY<=0;
        }
        // Reached only when direction is outside 0 to 7.
        return false;
    }
    /**
     * Get position that the actor is aiming in the given distance.
     */
    public final void computeAimPoint(int range) {
        /* the range along the diagonal directions is rarely the same distance when
         * converted to 2 dimensions unless multiplied by a fixed amount */
        scratch=(range>>2)*3;
        switch(direction) {
            case North:aimX=x;aimY=y-range;break;
            case Northeast:aimX=x+scratch;aimY=y-scratch;break;
            case East:aimX=x+range;aimY=y;break;
            case Southeast:aimX=x+scratch;aimY=y+scratch;break;
            case South:aimX=x;aimY=y+range;break;
            case Southwest:aimX=x-scratch;aimY=y+scratch;break;
            case West:aimX=x-range;aimY=y;break;
            case Northwest:aimX=x-scratch;aimY=y-scratch;break;
        }
    }
    /**
     * Reset the entity to an inactive state.
     */
    public final void reset() {
        isSolid=false;
        active=false;
        engaged=false;
        onScreen=false;
        bodyAnim.reset();
        headAnim.reset();
        legAnim.reset();
        extraAnim=null;
        // flags is cleared before the animators are set up again, so every flag, including tile
        // collision and contact, must be set again after a respawn.
        flags=0;
        prevState=-1;
        prevSubtype=-1;
        state=0;
        subtype=0;
        param=0;
        direction=North;
        owner=null;
        // maxSpeed is 1 rather than 0 so steering still moves at least 64 per update before it is
        // configured.
        maxSpeed=1;
        // xFixed and yFixed are not cleared, so a new position must write the fixed values as well
        // as x and y.
        yDesired=xDesired=xVelocity=yVelocity=0;
        health=0;
        collisionBits=0;
        footOffset=0;
        frameIndex=0;
    }
    /**
     * Draws the sprites of an engaged actor, or checks whether a disengaged
     * actor's hit box lies on the screen.
     */
    public final void render() {
        if(engaged) {
            // onScreen becomes true only if at least one spawnObject call returns something other
            // than -1.
            onScreen=false;
            int parentId=0;
            // Flag 16 both stops movement in update and changes the draw mode from 1 to 17.
            if((flags&16)==0) {
                try {
                    parentId = TileMap.spawnObject((short)(x-TileMap.cameraX),(short)(y-TileMap.cameraY-footOffset),(short)frameIndex,direction,-1,(byte)1,isSolid);
                }catch (Exception ex){
                    System.out.println(ex + ":::" + typeCode);
                }
            }else {
                parentId = TileMap.spawnObject((short)(x-TileMap.cameraX),(short)(y-TileMap.cameraY-footOffset),(short)frameIndex,direction,-1,(byte)17,isSolid);
            }
            if(parentId!=-1)
                onScreen=true;
            // The extra sprite and the low bits of flags are drawn with parentId, so they depend
            // on the main sprite's result; when it fails they get -1 or 0.
            if(0!=(flags&128)&&extraOffset!=0)
                if(TileMap.spawnObject((short)(x-TileMap.cameraX),(short)(y-TileMap.cameraY-footOffset),extraOffset,direction,parentId,(byte)5,isSolid)!=-1)
                    onScreen=true;
            // The low two bits of flags choose an overlay frame: 1 to 3 draw frames 0 to 2, with
            // no foot offset and a fixed direction of 0.
            if(0!=(flags&3))
                if(TileMap.spawnObject((short)(x-TileMap.cameraX),(short)(y-TileMap.cameraY),(short)((flags&3)-1),(byte)0,parentId,(byte)5,isSolid)!=-1)
                    onScreen=true;
        }else {
            deltaX=x-TileMap.cameraX;
            deltaY=y-TileMap.cameraY;
            // A disengaged actor counts as on screen when any part of its hit box touches the 120
            // by 96 view.
            if(deltaX+hitRight<0||deltaX+hitLeft>120||deltaY+hitBottom<0||deltaY+hitTop>96) {
                onScreen=false;
                return;
            }
            onScreen=true;
        }
    }
    /**
     * Clear out the animators allowing them to be GC'd.
     */
    public final void releaseAnimators() {
        bodyAnim=null;
        headAnim=null;
        legAnim=null;
        extraAnim=null;
    }
    /**
     * Conditionally evaluate each op code. Behavior and data driven by scripts.
     * @param opcode
     *            what operation to execute.
     * @param arg1
     *            holds a variety of data used by different operation codes.
     * @param arg2
     *            not used.
     */
    public final void executeScript(byte opcode,byte arg1,byte arg2) {
        switch(opcode) {
            case 0:
                /* pick up an item */
                GameResources.queueSound(3);
                switch(param) {
                    case 0:
                        GameMain.healthPickups++;
                        GameMain.adjustHealth(50);
                        GameResources.updateSlide(0,false);
                        break;
                    case 1:
                        GameMain.keys++;
                        GameResources.updateSlide(3,false);
                        break;
                    case 2:
                        GameMain.packPickups++;
                        GameMain.throwables+=2;
                        GameResources.updateSlide(1,false);
                        // A pack pickup also triggers operation 19, which shows its one time
                        // message the first time only.
                        executeScript((byte)19,(byte)0,(byte)0);
                        break;
                    case 3:
                        GameMain.ammoPickups++;
                        GameMain.ammo+=25;
                        if(GameMain.ammo>99)
                            GameMain.ammo=99;
                        GameResources.updateSlide(2,false);
                        break;
                    case 4:
                        GameMain.lives++;
                        GameResources.updateSlide(4,false);
                        break;
                    case 5:
                        GameMain.hasSpecialItem=true;
                        GameResources.showMessage(10,96,64,5,true);
                        break;
                    case 6:
                        GameMain.cardsA++;
                        GameResources.showMessage(12,96,64,5,true);
                        break;
                    case 7:
                        GameMain.cardsC++;
                        GameResources.showMessage(13,96,64,5,true);
                        break;
                    case 8:
                        break;
                    case 9:
                        GameMain.boostPickups++;
                        GameMain.ammo+=25;
                        if(GameMain.ammo>99)
                            GameMain.ammo=99;
                        // This pickup shifts GameMain.startX and GameMain.startY, which operation 22 later
                        // copies into a head frame.
                        GameMain.startX+=7;
                        GameMain.startY-=4;
                        GameResources.showMessage(32,96,64,5,true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                /* hurt this actor */
                damage(-arg1);
                break;
            case 2:
                /* hurt player */
                GameMain.player.health-=arg1;
                if(GameMain.player.health<0)
                    GameMain.player.health=0;
                GameResources.updateSlide(0,true);
                break;
            case 3:
                /* show message */
                GameResources.showMessageAt(param,96,64,5);
                break;
            case 4:
                /* queue a hint */
                GameMain.hintPending=true;
                GameMain.hintId=param;
                break;
            case 5:
                /* start countdown */
                GameMain.countdown=2;
                setState((byte)0);
                break;
            case 6:
                /* bounce off walls, losing some speed */
                collisionBits|=16;
                // Each bounce keeps 122/128 of the speed, about 95 percent; 256 becomes 244. Bits
                // 0 and 1 mean a side wall, so x is reflected, and bits 2 and 3 mean floor or
                // ceiling, so y is reflected.
                xDesired=xVelocity=(122*xVelocity)>>7;
                yDesired=yVelocity=(122*yVelocity)>>7;
                if((collisionBits&3)!=0)
                    xDesired=xVelocity=-xVelocity;
                if((collisionBits&12)!=0)
                    yDesired=yVelocity=-yVelocity;
                break;
            case 7:
                /* check if player is touching */
                distX=Math.abs(GameMain.player.x-x);
                distY=Math.abs(GameMain.player.y-y);
                // Contact uses Manhattan distance; the actor is engaged within 24 pixels, for
                // example 10 on x plus 14 on y.
                if(distX+distY>24)
                    engaged=false;
                else {
                    engaged=true;
                    if(GameMain.flashTimer==0&&(GameMain.statusFlags&GameMain.FLAG_4)==0) {
                        GameMain.statusFlags|=GameMain.FLAG_4;
                        GameMain.messageDelay=15;
                        GameMain.delayedMessage=0;
                    }
                    if((flags&8192)!=0) {
                        if(state==0) {
                            state=1;
                            headAnim.needsUpdate=true;
                        }
                    } else {
                        headAnim.needsUpdate=false;
                        state=0;
                    }
                }
                // The contact flag is consumed every update, so state 1 needs fresh contact from
                // overlaps each time.
                flags&=~8192;
                if(state==1) {
                    /* player is dead */
                    if((GameMain.player.flags&64)!=0) {
                        GameMain.barValue=-1;
                        GameMain.isTalking=false;
                        return;
                    }
                    // When the player is not already talking, holding input 11 starts talking;
                    // while talking, each update with input 11 held fills the bar and letting go
                    // cancels it.
                    if(GameMain.player.state!=2) {
                        if(Effects.isKeyHeld(11)) {
                            setState((byte)2);
                            GameMain.barValue++;
                        }
                    } else {
                        if(Effects.isKeyHeld(11))
                            GameMain.barValue++;
                        else {
                            setState((byte)0);
                            GameMain.barValue=-1;
                            GameMain.isTalking=false;
                        }
                    }
                    // Once the bar passes barMax the exchange is resolved once and the actor
                    // deactivates itself, which makes the next update reset it.
                    if(GameMain.barValue>GameMain.barMax) {
                        if(param!=0) {
                            // A param of -2 picks one of three spawn ids or, one time in four,
                            // param -1, assuming randomRange's upper bound is exclusive.
                            if(param==-2)
                                switch(GameResources.randomRange(0,4)) {
                                    case 0:
                                        param=40;
                                        break;
                                    case 1:
                                        param=42;
                                        break;
                                    case 2:
                                        param=43;
                                        break;
                                    default:
                                        param=-1;
                                        break;
                                }
                            switch(param) {
                                case -3:
                                    GameMain.setFlash((byte)47);
                                    GameMain.alarmed=true;
                                    break;
                                case -1:
                                    GameMain.setFlash((byte)45);
                                    break;
                                default:
                                    TileMap.spawnActor(param,GameMain.player.x,GameMain.player.y,-1,-1,false);
                                    break;
                            }
                        } else {
                            GameMain.setFlash((byte)74);
                            // When hostagesLeft reaches zero FLAG_1 is set, and operation 17
                            // requires it together with FLAG_2.
                            GameMain.hostagesLeft--;
                            if(GameMain.hostagesLeft==0)
                                GameMain.statusFlags|=GameMain.FLAG_1;
                        }
                        GameMain.barValue=0;
                        setState((byte)0);
                        GameMain.barValue=-1;
                        GameMain.isTalking=false;
                        active=false;
                        if(owner!=null) {
                            // Bit 256 on the owner is released so operation 16 on the owner can
                            // spawn another.
                            owner.flags&=~256;
                            owner=null;
                        }
                    }
                }
                break;
            case 8:
                /* push the player out vertically */
                if(GameMain.player.y>y)
                    GameMain.player.y=y+hitBottom-GameMain.player.hitTop-1;
                else
                    GameMain.player.y=y+hitTop-GameMain.player.hitBottom+1;
                GameMain.player.yFixed=GameMain.player.y<<8;
                checkRequirement();
                break;
            case 9:
                /* push the player out horizontally */
                if(GameMain.player.x>x)
                    GameMain.player.x=x+hitRight-GameMain.player.hitLeft-1;
                else
                    GameMain.player.x=x+hitLeft-GameMain.player.hitRight+1;
                GameMain.player.xFixed=GameMain.player.x<<8;
                checkRequirement();
                break;
            case 10:
                /* adjust player health */
                GameMain.adjustHealth(param);
                flags|=64;
                break;
            case 11:
                if(isInRange(GameMain.player,12)) {/*12*8=96 units*/
                    System.out.println("shoot");
                    /* skip if player is dead or cooling down */
                    if((GameMain.player.flags&64)!=0||
                                    GameMain.cooldown>0)
                        return;
                    /* is player in line of sight? */
                    if(hasLineOfSightTo(GameMain.player)) {
                        scratch=dirX*dirX+dirY*dirY;
                        // A shot happens only between 8 and 96 pixels; dirX and dirY come from the
                        // trace that was just run.
                        if(scratch>96*96||scratch<8*8)
                            return;
                        if(GameResources.randomRange(0,100)<85)
                            setState((byte)7);
                    } else  {
                        // The blocked branch measures from the actor to the wall the trace hit.
                        scratch=(hitX-x)*(hitX-x)+(hitY-y)*(hitY-y);
                        if(scratch>96*96||scratch<8*8)
                            return;
                    }
                    GameResources.queueSound(1);
                    // The shot position is the shooter's own position, and flag 0x20 is the script
                    // condition bit that many operations set or clear.
                    setShotTarget(x,y);
                    flags|=0x20;
                }
                break;
            case 12:
                /* spawn a burst at the actor's position */
                TileMap.spawnBurst(x,y);
                break;
            case 13:
                switch(state) {
                    case 17:
                        damage(-10);
                        if(subtype!=81&&(flags&64)==0) {
                            bodyAnim.play((byte)5);
                        }
                        break;
                    case 20:
                        damage(-10);
                        if(subtype!=81&&(flags&64)==0) {
                            bodyAnim.play((byte)51);
                        }
                        break;
                    case 18:
                        flags|=32;
                        break;
                }
                break;
            case 14:
                switch(state) {
                    case 17:
                        damage(-arg1);
                        if(subtype!=81&&(flags&64)==0) {
                            bodyAnim.play((byte)5);
                        }
                        break;
                    case 20:
                        if(subtype!=81&&(flags&64)==0) {
                            damage(-arg1);
                            if((flags&64)==0) {
                                System.out.println("new health:"+health);
                                System.out.println("set new script to hit");
                                yVelocity=yDesired=0;
                                xVelocity=xDesired=0;
                                flags&=~512;
                                bodyAnim.play((byte)51);
                            }
                        }
                        break;
                }
                break;
            case 15:
                /* set frame number */
                frameIndex=param&0xff;
                break;
            case 16:
                /* spawn a new entity */
                if(param!=-1) {
                    Actor other=TileMap.spawnActor(param,x,y+4,-1,-1,false);
                    // spawnActor returns null when all 48 slots are busy.
                    if(other!=null)
                        other.owner=this;
                }else
                    flags&=~256;
                break;
            case 17:
                /* push the player out vertically */
                if(GameMain.player.y>y)
                    GameMain.player.y=y+hitBottom-GameMain.player.hitTop-1;
                else
                    GameMain.player.y=y+hitTop-GameMain.player.hitBottom+1;
                GameMain.player.yFixed=GameMain.player.y<<8;
                if((GameMain.statusFlags&(GameMain.FLAG_1|GameMain.FLAG_2))!=
                                (GameMain.FLAG_1|GameMain.FLAG_2))
                    GameMain.setFlash((byte)46);
                else
                    flags|=32;
                break;
            case 18:
                if((GameMain.statusFlags&GameMain.FLAG_16)==0) {
                    GameMain.statusFlags|=GameMain.FLAG_16;
                    GameResources.showMessageAt(20,96,64,5);
                }
                break;
            case 19:
                if((GameMain.statusFlags&GameMain.FLAG_32)==0) {
                    GameMain.statusFlags|=GameMain.FLAG_32;
                    GameResources.showMessageAt(21,96,64,5);
                }
                break;
            case 20:
                /* activate timed event */
                GameMain.countdown=128;
                setState((byte)0);
                GameMain.player.direction=South;
                GameMain.vignetteX=(short)(x-19);
                GameMain.vignetteY=(short)(y-27);
            // Operation 20 falls through into 26, which does nothing.
            case 26:
                break;
            case 21:
                /* set health based on level */
                if(GameMain.level==9)
                    health=1000;
                else
                    health=(short)(50+(GameMain.level*10));
                break;
            case 22:
                headAnim.frame=GameMain.startY;
                break;
            case 23:
                /* enable if there is ammo left */
                if(GameMain.ammo==0)
                    flags|=32;
                else
                    flags&=~32;
                break;
            case 24:
                /* move along the facing direction */
                moveAlongDirection((short)(0x100),(short)(240));
                break;
            case 25:
                /* set false if player is below entity */
                if(y+hitBottom<GameMain.player.y+GameMain.player.hitTop||
                                (GameMain.level==8&&Effects.tick==96))
                    flags&=~32;
                break;
            case 27:
                /* set flash */
                GameMain.flashTimer=64;
                GameMain.flashKind=(short)(param&0xff);
                GameMain.flashTarget=(this);
                break;
            case 28:
                /* show banner */
                GameMain.letterbox = true;
                setState((byte)0);
                break;
            case 29:
                if(GameMain.level==5)
                    GameResources.showMessageAt(34,96,64,5);
                else if(GameMain.level==8) {
                    GameResources.showMessageAt(36,96,64,5);
                }
                Effects.reset();
                GameMain.letterbox = false;
                break;
            case 30:
                /* check for a nearby shot */
                updateTargetProximity();
                break;
            case 31:
                // Revival is skipped in phases 3 and 4.
                if(GameMain.phase==3||GameMain.phase==4)
                    return;
                /* revive player */
                GameMain.player.flags&=~64;
                GameMain.player.flags|=128;
                GameMain.player.extraAnim.play((byte)7);
                GameMain.player.state=0;
                GameMain.adjustHealth(200);
                GameMain.cooldown=96;
                GameMain.aiming=false;
                if(GameMain.ammo<25)
                    GameMain.ammo=25;
                GameMain.setFlash((byte)GameResources.randomRange(24,28));
                break;
            case 32:
                if(GameResources.randomRange(0,2)==0) {
                    GameMain.flashTimer=64;
                    GameMain.flashKind=(short)(14+GameResources.randomRange(0,4));
                    GameMain.flashTarget=(this);
                }
                break;
            case 33:
                GameMain.tallyE++;
                break;
            case 34:
                /* spawn a projectile aimed at the player */
                GameMain.recoil=320;
                Actor other=TileMap.spawnActor(11,x,y,-1,-1,false);
                computeAimPoint(40);
                // The projectile covers the gap to the player in 18 updates, with the speed as
                // whole pixels in 8.8 fixed point; integer division drops the remainder, so a gap
                // of 100 moves 5 pixels per update, reaching 90.
                if(other!=null) {
                    other.xVelocity=other.xDesired=((GameMain.player.x-x)/18)<<8;
                    other.yVelocity=other.yDesired=((GameMain.player.y-y)/18)<<8;
                }
                flags|=0x20;
                break;
            case 35:
                flags&=~32;
                if(GameMain.recoil!=0)
                    return;
                /* skip if player is dead or cooling down */
                if((GameMain.player.flags&64)!=0||
                                GameMain.cooldown>0)
                    break;
                /* later levels attack more often */
                if(GameMain.level<3||GameResources.randomRange(0,100)>26+(GameMain.level<<1))
                    break;
                if(hasLineOfSightTo(GameMain.player)) {
                    scratch=dirX*dirX+dirY*dirY;
                    // Range grows with level: 96 squared times 1 plus level/24; at level 12 that
                    // is 13824, about 117 pixels.
                    rangeLimit=96*96+96*96*GameMain.level/24;
                    if(scratch<rangeLimit&&scratch>40*40)
                        flags|=0x20;
                }
                break;
            case 36:
                /* the closer the player, the more often the frame is shown */
                scratch=Math.abs(x-GameMain.player.x)+Math.abs(y-GameMain.player.y);
                // Quarter of the Manhattan distance less 8 sets the blink period, at least 1; at
                // 40 pixels the period is 8, so frame 44 shows 2 of every 8 ticks.
                scratch-=8;
                scratch>>=2;
                if(scratch<1)
                    scratch=1;
                if(Effects.tick%scratch<2)
                    frameIndex=44;
                else
                    flags&=~32;
                /* enable while touching */
                if((flags&8192)!=0)
                    flags|=0x20;
                else
                    flags&=~32;
                break;
            case 37:
                /* player must be touching */
                if((flags&8192)==0||GameMain.cooldown!=0)
                    return;
                flags&=~8192;
                GameMain.adjustHealth(-20);
                GameMain.cooldown=32;
                break;
            case 38:
                flags&=~32;
                /* X and Y component */
                scratch=Math.abs(x-GameMain.player.x)+Math.abs(y-GameMain.player.y);
                if(scratch<32&&
                                GameResources.randomRange(0,1000)==0)
                    flags|=32;
                break;
            case 39:
                /* nudge player down */
                GameMain.player.y+=4;
                GameMain.player.yFixed=GameMain.player.y<<8;
                break;
            case 40:
                /* show flash */
                GameMain.setFlash(arg1);
                break;
            case 41:
                GameMain.objectivesLeft=0;
                GameMain.statusFlags|=GameMain.FLAG_2;
                GameMain.phase=6;
                GameMain.countdown=32;
            default:
                break;
        }
    }
    /**
     * Evaluate different code based off the {@link #param} value.
     */
    private final void checkRequirement() {
        switch(param) {
            case 1:
                if(GameMain.keys>0) {
                    GameMain.setFlash((byte)29);
                    GameMain.keys--;
                    flags|=32;
                    GameResources.updateSlide(3,true);
                } else
                    GameMain.setFlash((byte)39);
                break;
            case 0:
                flags|=32;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Params 2 to 8 need 1 to 7 cardsA; param 5 needs 4.
                if(GameMain.cardsA>=(param-(2)+1)) {
                    GameMain.setFlash((byte)30);
                    flags|=32;
                    return;
                }
                if(GameMain.cardsA==0)
                    GameMain.setFlash((byte)40);
                else
                    GameMain.setFlash((byte)42);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Params 9 to 14 need 1 to 6 cardsC.
                if(GameMain.cardsC>=(param-(9)+1)) {
                    GameMain.setFlash((byte)31);
                    flags|=32;
                    return;
                }
                if(GameMain.cardsC==0)
                    GameMain.setFlash((byte)41);
                else
                    GameMain.setFlash((byte)43);
                break;
            case 15:
                if(GameMain.hasSpecialItem) {
                    GameMain.setFlash((byte)32);
                    flags|=32;
                } else
                    GameMain.setFlash((byte)44);
                break;
            default:
                break;
        }
    }
    /**
     * Overwrite the player state.
     * @param newState
     *            the state to copy over the previous one
     */
    public final void setState(byte newState) {
        // setState always changes the player's state, not this actor's; a repeated value is
        // ignored, so its animations and side effects do not restart.
        if(GameMain.player.state==newState)
            return;
        GameMain.player.state=newState;
        switch(GameMain.player.state) {
            case 0:
                GameMain.player.headAnim.play((byte)0);
                GameMain.player.extraAnim.play((byte)7);
                GameMain.aiming=false;
                break;
            case 1:
                GameMain.player.headAnim.play((byte)1);
                GameMain.player.extraAnim.play((byte)8);
                GameMain.aiming=false;
                break;
            case 2:/* talking */
                GameMain.isTalking=true;
                GameMain.barValue=0;
                GameMain.player.headAnim.play((byte)2);
                GameMain.player.extraAnim.play((byte)7);
                // A typeCode of -1 turns the player toward this actor; otherwise the player faces
                // north.
                if(typeCode==-1)
                    GameMain.player.aimAt(this);
                else
                    GameMain.player.direction=North;
                break;
            case 3:
                GameMain.player.headAnim.play((byte)3);
                GameMain.player.extraAnim.play((byte)7);
                break;
            case 4:
                GameMain.player.headAnim.play((byte)3);
                GameMain.player.extraAnim.play((byte)8);
                break;
            case 5:
                GameMain.aiming=true;
                GameMain.findTarget(8);
                GameMain.player.headAnim.play((byte)4);
                break;
            case 6:
                GameMain.player.headAnim.play((byte)5);
                break;
            case 7:
                GameMain.timesHurt++;
                GameMain.player.headAnim.play((byte)9);
                GameMain.aiming = false;
                GameMain.chargeTicks=0;
                GameMain.isTalking=false;
                GameMain.barValue=-1;
                GameMain.adjustHealth(-((33)+(GameMain.level<<1)));
                break;
            case 8:
                GameMain.player.headAnim.play((byte)13);
                GameMain.player.flags|=64;
                GameMain.player.direction=North;
                if(GameMain.lives>0) {
                    GameMain.lives--;
                    GameMain.phase=1;
                } else {
                    GameMain.overlayActive=true;
                    GameMain.phase=2;
                }
                GameMain.countdown=160;
                break;
            case 9:
                GameMain.player.headAnim.play((byte)13);
                GameMain.player.flags|=64;
                GameMain.player.direction=North;
                if(GameMain.lives>0) {
                    GameMain.lives--;
                    // State 9 with lives remaining returns before setting phase and countdown.
                    return;
                } else {
                    GameMain.overlayActive=true;
                    GameMain.phase=2;
                }
                GameMain.countdown=160;
                break;
            case 10:
                GameMain.player.headAnim.play((byte)12);
                GameMain.player.flags|=64;
                GameMain.player.direction=North;
                if(GameMain.lives>0) {
                    GameMain.lives--;
                    GameMain.phase=4;
                } else {
                    GameMain.overlayActive=true;
                    GameMain.phase=3;
                }
                GameMain.countdown=129;
                break;
            case 11:
                // State 11 is stored as state 7 and repeats state 7's effects with a fixed 60
                // health loss instead of a loss that grows with level.
                GameMain.player.state = 7;
                GameMain.timesHurt++;
                GameMain.player.headAnim.play((byte)9);
                GameMain.aiming = false;
                GameMain.chargeTicks=0;
                GameMain.isTalking=false;
                GameMain.barValue=-1;
                GameMain.adjustHealth(-60);
                break;
        }
    }
    /**
     * Set the position of the last shot.
     */
    public final static void setShotTarget(int aX,int aY) {
        shotX=aX;
        shotY=aY;
        // Flash kinds 2 to 5 are cancelled whenever a shot is recorded.
        if(GameMain.flashKind>=2&&GameMain.flashKind<=5)
            GameMain.flashTimer=0;
    }
    /**
     * Check if the last shot position is close enough to this actor.
     */
    public final void updateTargetProximity() {
        flags&=~32;
        // shotX of -1 means no shot is recorded; the check uses a 96 pixel radius.
        if(shotX!=-1) {
            deltaX=shotX-x;
            deltaY=shotY-y;
            if(deltaX*deltaX+deltaY*deltaY<96*96)
                flags|=0x20;
        }
    }
    /**
     * Directions run clockwise from North in 0 to 7.
     */
    static final int North = 0;
    static final int Northeast = 1;
    static final int East = 2;
    static final int Southeast = 3;
    static final int South = 4;
    static final int Southwest = 5;
    static final int West = 6;
    static final int Northwest = 7;
}
