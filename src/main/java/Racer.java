/**
 * Models one racer's motion in 8-bit fixed point and drives its sprite. Heading (0–47) and speed
 * pass through applyHeading, which turns them into a per-tick step from the sin/cos tables and
 * picks the body frame and mirroring. The speed methods (drive, halt, slowDown, turnTo
 * and others) change speed and usually re-apply the heading. advance then moves the position and
 * shifts the step pipeline: velocity takes the pending step, and the pending step takes the step
 * applyHeading last produced. Energy drains in drive and refills in advance and recoverTurn,
 * capped at 25600. probe and clashWith test predicted positions against the grid and against other
 * racers.
 */
public final class Racer {
    /**
     * Raised by every constructor call; nothing shown here lowers it.
     */
    private static int instanceCount;
    public final int index;
    private short kind;
    private byte level;
    private byte mode;
    private byte stage = 0;
    // Position and velocity are kept in 8-bit fixed point.
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    /**
     * Pending step for the next tick, written by applyHeading; advance copies it into velX/velY.
     */
    private int stepX;
    private int stepY;
    /**
     * Step that applyHeading last produced; advance copies it back into stepX/stepY, so a step
     * that a caller overwrites after applyHeading (as recoverTurn does) lasts only one tick.
     */
    private int lastVelX;
    private int lastVelY;
    public int sector;
    // Heading runs from 0 to 47; sector is half of it.
    private int heading;
    public int speed;
    /**
     * Upper clamp for drive and accelerate; minSpeed is the level that the ease and slow-down
     * methods settle on.
     */
    private int maxSpeed = 1140;
    private int minSpeed = 1000;
    public int accel = 12;
    private int brake = 32;
    public int energy;
    public short node;
    private int state;
    public boolean active;
    public SpriteFrame body;
    private Actor trail;
    /**
     * Contact flags written by clashWith, one per shape pairing; see clashWith for which test sets
     * which index.
     */
    public boolean[] touched = new boolean[4];
    private Actor shadow;
    /**
     * Four x,y points (x at even indices) filled by fillCorners and passed to
     * CacheLoader.overlaps.
     */
    private int[] corners = new int[8];
    /**
     * Set to 6 by clashWith and lowered by one on each advance, with no lower bound here.
     */
    protected int cooldown;
    public boolean sideFlag;
    /**
     * probe stores its two grid samples here, one per sample point.
     */
    public int[] hits = new int[2];

    /**
     * Starts at the origin, at rest, with heading 6 (sector 3) and full energy. applyHeading is
     * not called here, so the steps stay zero until a heading or speed method runs.
     */
    public Racer(short kind, byte level, int index) {
        instanceCount++;
        this.index = index;
        this.kind = kind;
        this.posX = 0;
        this.posY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.lastVelX = 0;
        this.lastVelY = 0;
        this.velX = 0;
        this.velY = 0;
        this.speed = 0;
        this.heading = 6;
        this.sector = this.heading / 2;
        this.energy = 25600;
        this.mode = 0;
        this.stage = 0;
        this.level = 0;
        // The sprite data for this kind is acquired before a SpriteFrame for it is built.
        SpriteFrame.acquire(this.kind);
        SpriteFrame df = new SpriteFrame(this.kind);
        df.positionX = 0;
        df.positionY = 0;
        df.variant = this.mode;
        df.mirrorMode = 0;
        // maskIndex is only touched when the frame has masks; setTurnHint and setLayer later
        // write 1 to 3.
        if (df.getMaskCount() > 0) {
            df.maskIndex = 0;
        }
        df.startScript(0);
        this.body = df;
        this.body.variant = 0;
        this.node = 0;
        for (int i = 0; i < this.touched.length; i++) {
            this.touched[i] = false;
        }
        // The trail actor shows the effects from setTurn; the shadow starts hidden until
        // syncShadow shows it.
        this.trail = new Actor((short) 4);
        this.shadow = new Actor((short) 31);
        this.shadow.setVisible(false);
        this.shadow.setPosition(0, 0);
    }

    public final void setHeading(int heading) {
        // Uses speed 0, so both steps become zero and the racer stops while taking the new
        // heading's frame.
        applyHeading(heading, 0);
    }

    public final void setAngle(int heading) {
        applyHeading(heading, this.speed);
    }

    /**
     * Both actors are dropped, so after this only setTurn still returns quietly; syncShadow and
     * drawCar must not be called again.
     */
    public final void release() {
        this.trail.release();
        this.trail = null;
        this.shadow.release();
        this.shadow = null;
    }

    public final int getX() {
        // The arithmetic shift floors, so a fine position of -1 reads as -1, not 0.
        return this.posX >> 8;
    }

    public final int getY() {
        return this.posY >> 8;
    }

    public final int getDirX() {
        return this.velX >> 8;
    }

    public final int getDirY() {
        return this.velY >> 8;
    }

    public final int getNormalX() {
        return this.velX;
    }

    public final int getNormalY() {
        return this.velY;
    }

    public final int predictX(int steps) {
        // Position after the given ticks at the current velocity, with the same speedBonus shift
        // as advance. Example: posX 2560, velX 512, speedBonus 1, steps 2 gives (2560 + 256*2) >>
        // 8 = 12.
        return ((this.posX + ((this.velX >> RaceScreen.speedBonus) * steps)) + 0) >> 8;
    }

    public final int predictXSmall(int steps, int amount) {
        // Adds a third of the velocity once, shifted by speedBonus. Example: velX 768 with
        // speedBonus 0 adds 256, one whole unit.
        return ((this.posX + ((this.velX / 3) >> RaceScreen.speedBonus)) + 0) >> 8;
    }

    public final int predictY(int steps) {
        return ((this.posY + ((this.velY >> RaceScreen.speedBonus) * steps)) + 0) >> 8;
    }

    public final int predictYSmall(int steps, int amount) {
        return ((this.posY + ((this.velY / 3) >> RaceScreen.speedBonus)) + 0) >> 8;
    }

    public final void setPosition(int x, int y) {
        this.posX = x << 8;
        this.posY = y << 8;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setTurn(int code) {
        // Nothing happens once release has dropped the trail. Code 0 hides it, 1 and 5 show it at
        // that level, 2 picks a level from CacheLoader.randomRange(2, 4), and other codes are
        // ignored.
        if (this.trail != null) {
            switch (code) {
                case 0:
                    this.trail.setLevel(0);
                    this.trail.setVisible(false);
                    return;
                case 1:
                case 5:
                    this.trail.setLevel(code);
                    this.trail.setPosition(0, 0);
                    this.trail.setVisible(true);
                    this.trail.tick();
                    return;
                case 2:
                    int randId = CacheLoader.randomRange(2, 4);
                    this.trail.setLevel(randId);
                    this.trail.setPosition(0, 0);
                    this.trail.setVisible(true);
                    this.trail.tick();
                    return;
                default:
                    return;
            }
        }
    }

    public final void syncShadow() {
        this.shadow.setVisible(true);
        // setLevel is only called when the shadow's script differs from the body's.
        if (this.shadow.sprite.scriptIndex != this.body.scriptIndex) {
            this.shadow.setLevel(this.body.scriptIndex);
        }
        this.shadow.setMirror(this.body.mirrorMode);
        this.shadow.tick();
    }

    public final void setSteerRate(int lapNum, int totalLaps) {
        // Heading is not re-applied, so the step keeps the old speed until the next applyHeading.
        // totalLaps 0 throws ArithmeticException.
        this.speed = RaceScreen.maxSpeed / totalLaps;
    }

    public final void setSpeeds(int min, int max) {
        this.minSpeed = min;
        this.maxSpeed = max;
        // Setting a new range also refills energy to full.
        this.energy = 25600;
    }

    public final void setAccel(int num, int den) {
        // Multiplies before dividing to keep precision; den 0 throws. Example: maxSpeed 1140, 9/10
        // gives 1026.
        this.minSpeed = RaceScreen.maxSpeed * num / den;
    }

    /**
     * Adds accel scaled by num/den. A ratio above one can rise only to maxSpeed; otherwise speed
     * is capped at minSpeed. Example: accel 12, 3/2 adds 18. Heading is not re-applied.
     */
    public final void accelerate(int num, int den) {
        this.speed += (this.accel * num) / den;
        if (num > den) {
            if (this.speed >= this.maxSpeed) {
                this.speed = this.maxSpeed;
            }
        } else if (this.speed > this.minSpeed) {
            this.speed = this.minSpeed;
        }
    }

    /**
     * Moves speed toward minSpeed. Above it, speed falls by accel/4 with no clamp, and the next
     * call lifts it back to minSpeed. Below it, speed rises by accel and then snaps out of the
     * dead band. Example with accel 12: -125 becomes -113 and then 0; 100 becomes 112 and then
     * 120.
     */
    public final void updatePhysics() {
        if (this.speed == this.minSpeed) {
            return;
        }
        if (this.speed > this.minSpeed) {
            this.speed -= this.accel / 4;
            return;
        }
        this.speed += this.accel;
        if (this.speed > -120 && this.speed <= 0) {
            this.speed = 0;
        }
        if (this.speed > 0 && this.speed < 120) {
            this.speed = 120;
        }
        if (this.speed > this.minSpeed) {
            this.speed = this.minSpeed;
        }
    }

    public final int halt() {
        // Already at minSpeed: returns without re-applying the heading.
        if (this.speed == this.minSpeed) {
            return this.accel;
        }
        if (this.speed > this.minSpeed) {
            this.speed -= this.accel / 4;
        } else {
            this.speed += this.accel;
            if (this.speed > -120 && this.speed <= 0) {
                this.speed = 0;
            }
            if (this.speed > 0 && this.speed < 120) {
                this.speed = 120;
            }
            if (this.speed > this.minSpeed) {
                this.speed = this.minSpeed;
            }
        }
        // Unlike updatePhysics, the new speed reaches the step at once.
        applyHeading(this.heading, this.speed);
        return this.accel;
    }

    public final boolean drive() {
        // Each call drains energy by RaceScreen.calcGripRate. When it runs out, energy is held at
        // 0, speed eases toward minSpeed and false is returned.
        this.energy -= RaceScreen.calcGripRate();
        if (this.energy <= 0) {
            this.energy = 0;
            halt();
            return false;
        }
        if (this.speed == this.maxSpeed) {
            return true;
        }
        // Below minSpeed the gain is doubled. Example: accel 12, min 1000, max 1140: 990 becomes
        // 1014, and 1135 becomes 1147, clamped to 1140.
        if (this.speed < this.minSpeed) {
            this.speed += 2 * this.accel;
        } else {
            this.speed += this.accel;
        }
        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        }
        // Any speed that reaches here ends at no less than 120, so driving never leaves the racer
        // still or reversing.
        if (this.speed < 120) {
            this.speed = 120;
        }
        applyHeading(this.heading, this.speed);
        return true;
    }

    public final void slowDown() {
        if (this.speed > this.minSpeed) {
            this.speed -= this.accel / 4;
            applyHeading(this.heading, this.speed);
        }
    }

    /**
     * Lowers speed by brake*force without going under floor, and does nothing if speed is already
     * at or below floor. Example: brake 32, force 2, floor 240, speed 300 gives 236, raised to
     * 240. Heading is not re-applied.
     */
    public final void brakeTo(int force, int floor) {
        if (this.speed > floor) {
            this.speed -= this.brake * force;
            this.speed = this.speed > floor ? this.speed : floor;
        }
    }

    public final void turnTo(int force, int floor) {
        brakeTo(force, floor);
        // The order matters: values in (-120, 0) first become -120, and the last clamp then lifts
        // them to -100, so any negative result ends at -100.
        if (this.speed >= 0 && this.speed < 120) {
            this.speed = 0;
        }
        if (this.speed > -120 && this.speed < 0) {
            this.speed = -120;
        }
        if (this.speed < -100) {
            this.speed = -100;
        }
        applyHeading(this.heading, this.speed);
    }

    /**
     * Heading, position and energy are kept. With accel 0, drive and accelerate add nothing until
     * accel is set again.
     */
    public final void stop() {
        this.lastVelX = 0;
        this.lastVelY = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.velX = 0;
        this.velY = 0;
        this.speed = 0;
        this.accel = 0;
    }

    public final void setActive(boolean flag) {
        this.body.setRunning(flag);
    }

    /**
     * applyHeading corrects by only one full turn, so heading plus delta must stay within -48..95.
     */
    public final void turnBy(int delta) {
        this.heading += delta;
        applyHeading(this.heading, this.speed);
        setTurnHint(delta);
    }

    public final void setTurnHint(int dir) {
        if (dir != 0) {
            // Mirroring flips the sign (mirrorMode 1 gives factor -1), so the mask matches the
            // on-screen turn. Example: dir 1 while mirrored gives -1, mask 2.
            int turnDir = dir * (1 - (this.body.mirrorMode * 2));
            if (turnDir >= 1) {
                this.body.maskIndex = 1;
            } else if (turnDir <= -1) {
                this.body.maskIndex = 2;
            }
        }
    }

    public final void setLayer(byte b) {
        // The argument is not used. drawCar resets the mask to 0 after drawing, so a hint
        // lasts one frame.
        this.body.maskIndex = 3;
    }

    /**
     * Turns by two heading steps (one sector) per unit of dir and shows the opposite turn hint.
     * The old pending step is put back, so the new direction reaches velocity one advance later,
     * through lastVel. Energy is refilled by RaceScreen.calcSteerRate, up to full.
     */
    public final void recoverTurn(int dir) {
        this.heading += dir << 1;
        int oldLastVelX = this.lastVelX;
        int oldLastVelY = this.lastVelY;
        applyHeading(this.heading, this.speed);
        setTurnHint(-dir);
        this.stepX = oldLastVelX;
        this.stepY = oldLastVelY;
        this.energy += RaceScreen.calcSteerRate();
        if (this.energy > 25600) {
            this.energy = 25600;
        }
    }

    public final void steerTo(int targetX, int targetY, int pressure, int turnDir) {
        int dx = targetX - (this.posX >> 8);
        int dy = targetY - (this.posY >> 8);
        // The angle from CacheLoader.angle is scaled by 360/255. The first distances entry at or
        // above it gives the index into frameIndices, which is the target sector.
        int d = CacheLoader.angle(dy, dx) * 360 / 255;
        int tableIdx = 0;
        // The loop has no bound, so the table's last entry must be at least the largest angle that
        // can occur.
        while (TrigTables.distances[tableIdx] < d) {
            tableIdx++;
        }
        int targetSector = TrigTables.frameIndices[tableIdx];
        int steerDir = 0;
        if (targetSector < this.sector) {
            steerDir = -1;
        }
        if (targetSector > this.sector) {
            steerDir = 1;
        }
        // A gap of more than half of the 24 sectors turns the other way, the shorter way round.
        // Example: sector 2, target 20: the gap is 18, so steerDir +1 becomes -1.
        if (Math.abs(targetSector - this.sector) > 12) {
            steerDir = -steerDir;
        }
        // Only brakes, to a floor of 240, when actually steering.
        if (pressure > 0 && steerDir != 0) {
            brakeTo(pressure, 240);
        }
        turnBy(steerDir * turnDir);
    }

    /**
     * Snaps the heading to the target's sector. The step is copied straight into velocity, so the
     * next advance already moves in the new direction.
     */
    public final void snapTo(int targetX, int targetY) {
        int dx = targetX - (this.posX >> 8);
        int dy = targetY - (this.posY >> 8);
        int d = CacheLoader.angle(dy, dx) * 360 / 255;
        int tableIdx = 0;
        while (TrigTables.distances[tableIdx] < d) {
            tableIdx++;
        }
        int targetSector = TrigTables.frameIndices[tableIdx];
        applyHeading(targetSector << 1, this.speed);
        this.velX = this.stepX;
        this.velY = this.stepY;
    }

    private void applyHeading(int newHeading, int newSpeed) {
        // Wraps only once, so the input must lie within -48..95.
        if (newHeading < 0) {
            newHeading += 48;
        }
        if (newHeading > 47) {
            newHeading -= 48;
        }
        this.heading = newHeading;
        this.sector = this.heading / 2;
        this.speed = newSpeed;
        // The step is about table*speed*8/31/10/4. Example: a table entry of 100 at speed 1000
        // gives 800000, then 25806, then 2580, then 645.
        long newStepX = TrigTables.sinTable[this.heading] * this.speed << 3;
        long newStepX2 = newStepX / 31;
        long newStepY = TrigTables.cosTable[this.heading] * this.speed << 3;
        long newStepY2 = newStepY / 31;
        this.stepX = (int) ((newStepX2 / 10) >> 2);
        this.stepY = (int) ((newStepY2 / 10) >> 2);
        // Diagonal headings get an exact 2:1 step ratio.
        switch (this.heading) {
            // stepY becomes half of stepX rounded up, and stepX is rebuilt as exactly twice it.
            // Example at heading 6: stepX 645 gives stepY -323 and stepX 646.
            case 6:
                this.stepY = -((this.stepX + 1) >> 1);
                this.stepX = -(this.stepY << 1);
                break;
            case 18:
                this.stepY = (this.stepX + 1) >> 1;
                this.stepX = this.stepY << 1;
                break;
            case 30:
                this.stepY = -((this.stepX + 1) >> 1);
                this.stepX = -(this.stepY << 1);
                break;
            case 42:
                this.stepY = (this.stepX + 1) >> 1;
                this.stepX = this.stepY << 1;
                break;
        }
        // Sectors past 12 reuse the frames of the other side, mirrored.
        if (this.sector > 12) {
            // Example: sector 15 plays script 9 mirrored; sector 12 and below play their own
            // script unmirrored.
            this.body.startScript(24 - this.sector);
            this.body.mirrorMode = 1;
        } else {
            this.body.startScript(this.sector);
            this.body.mirrorMode = 0;
        }
        this.body.advanceScript();
        // Saved so that advance can restore this step after a caller has overwritten stepX/stepY.
        this.lastVelX = this.stepX;
        this.lastVelY = this.stepY;
    }

    public final int probe(Display grid, int type) {
        // Samples the grid at two offsets from shapeData[sector] (entries 0–1, then 2–3) around
        // the next-tick position. Each result goes into hits[0] and hits[1], and the returned
        // value ORs them.
        int hit = 0;
        int i = 0;
        while (i < 3) {
            int q = grid.sampleCell(predictX(1) + TrigTables.shapeData[this.sector][i], predictY(1) + TrigTables.shapeData[this.sector][i + 1]);
            hit |= q;
            this.hits[i >> 1] = q;
            i += 2;
        }
        return hit;
    }

    /**
     * Builds a four-point outline from routeTable[sector] offsets around the next-tick position.
     * Shapes 5 and 10 use entries 8–15 and 0–7 unchanged. Shapes 1 and 4 split the 8–15 outline at
     * its edge midpoints, and 2 and 8 split the 0–7 outline the same way. Any other shape leaves
     * corners as it was.
     */
    private void fillCorners(int shape, int dir) {
        switch (shape) {
            case 1:
                this.corners[0] = predictX(1) + RaceScreen.routeTable[this.sector][8];
                this.corners[1] = predictY(1) + RaceScreen.routeTable[this.sector][9];
                this.corners[2] = predictX(1) + RaceScreen.routeTable[this.sector][10];
                this.corners[3] = predictY(1) + RaceScreen.routeTable[this.sector][11];
                this.corners[4] = predictX(1) + ((RaceScreen.routeTable[this.sector][10] + RaceScreen.routeTable[this.sector][12]) / 2);
                this.corners[5] = predictY(1) + ((RaceScreen.routeTable[this.sector][11] + RaceScreen.routeTable[this.sector][13]) / 2);
                this.corners[6] = predictX(1) + ((RaceScreen.routeTable[this.sector][8] + RaceScreen.routeTable[this.sector][14]) / 2);
                this.corners[7] = predictY(1) + ((RaceScreen.routeTable[this.sector][9] + RaceScreen.routeTable[this.sector][15]) / 2);
                return;
            case 2:
                this.corners[0] = predictX(1) + RaceScreen.routeTable[this.sector][0];
                this.corners[1] = predictY(1) + RaceScreen.routeTable[this.sector][1];
                this.corners[2] = predictX(1) + RaceScreen.routeTable[this.sector][2];
                this.corners[3] = predictY(1) + RaceScreen.routeTable[this.sector][3];
                this.corners[4] = predictX(1) + ((RaceScreen.routeTable[this.sector][2] + RaceScreen.routeTable[this.sector][4]) / 2);
                this.corners[5] = predictY(1) + ((RaceScreen.routeTable[this.sector][3] + RaceScreen.routeTable[this.sector][5]) / 2);
                this.corners[6] = predictX(1) + ((RaceScreen.routeTable[this.sector][0] + RaceScreen.routeTable[this.sector][6]) / 2);
                this.corners[7] = predictY(1) + ((RaceScreen.routeTable[this.sector][1] + RaceScreen.routeTable[this.sector][7]) / 2);
                return;
            case 4:
                this.corners[0] = predictX(1) + ((RaceScreen.routeTable[this.sector][8] + RaceScreen.routeTable[this.sector][14]) / 2);
                this.corners[1] = predictY(1) + ((RaceScreen.routeTable[this.sector][9] + RaceScreen.routeTable[this.sector][15]) / 2);
                this.corners[2] = predictX(1) + ((RaceScreen.routeTable[this.sector][10] + RaceScreen.routeTable[this.sector][12]) / 2);
                this.corners[3] = predictY(1) + ((RaceScreen.routeTable[this.sector][11] + RaceScreen.routeTable[this.sector][13]) / 2);
                this.corners[4] = predictX(1) + RaceScreen.routeTable[this.sector][12];
                this.corners[5] = predictY(1) + RaceScreen.routeTable[this.sector][13];
                this.corners[6] = predictX(1) + RaceScreen.routeTable[this.sector][14];
                this.corners[7] = predictY(1) + RaceScreen.routeTable[this.sector][15];
                return;
            case 5:
                this.corners[0] = predictX(1) + RaceScreen.routeTable[this.sector][8];
                this.corners[1] = predictY(1) + RaceScreen.routeTable[this.sector][9];
                this.corners[2] = predictX(1) + RaceScreen.routeTable[this.sector][10];
                this.corners[3] = predictY(1) + RaceScreen.routeTable[this.sector][11];
                this.corners[4] = predictX(1) + RaceScreen.routeTable[this.sector][12];
                this.corners[5] = predictY(1) + RaceScreen.routeTable[this.sector][13];
                this.corners[6] = predictX(1) + RaceScreen.routeTable[this.sector][14];
                this.corners[7] = predictY(1) + RaceScreen.routeTable[this.sector][15];
                return;
            case 8:
                this.corners[0] = predictX(1) + ((RaceScreen.routeTable[this.sector][0] + RaceScreen.routeTable[this.sector][6]) / 2);
                this.corners[1] = predictY(1) + ((RaceScreen.routeTable[this.sector][1] + RaceScreen.routeTable[this.sector][7]) / 2);
                this.corners[2] = predictX(1) + ((RaceScreen.routeTable[this.sector][2] + RaceScreen.routeTable[this.sector][4]) / 2);
                this.corners[3] = predictY(1) + ((RaceScreen.routeTable[this.sector][3] + RaceScreen.routeTable[this.sector][5]) / 2);
                this.corners[4] = predictX(1) + RaceScreen.routeTable[this.sector][4];
                this.corners[5] = predictY(1) + RaceScreen.routeTable[this.sector][5];
                this.corners[6] = predictX(1) + RaceScreen.routeTable[this.sector][6];
                this.corners[7] = predictY(1) + RaceScreen.routeTable[this.sector][7];
                return;
            case 10:
                this.corners[0] = predictX(1) + RaceScreen.routeTable[this.sector][0];
                this.corners[1] = predictY(1) + RaceScreen.routeTable[this.sector][1];
                this.corners[2] = predictX(1) + RaceScreen.routeTable[this.sector][2];
                this.corners[3] = predictY(1) + RaceScreen.routeTable[this.sector][3];
                this.corners[4] = predictX(1) + RaceScreen.routeTable[this.sector][4];
                this.corners[5] = predictY(1) + RaceScreen.routeTable[this.sector][5];
                this.corners[6] = predictX(1) + RaceScreen.routeTable[this.sector][6];
                this.corners[7] = predictY(1) + RaceScreen.routeTable[this.sector][7];
                return;
            default:
                return;
        }
    }

    /**
     * Checks in order: this shape 1 against other shape 2, then the reverse. Either hit deflects
     * the two racers opposite ways, sets both cooldowns to 6 and returns at once, leaving the
     * other flags as they were. Otherwise four half-shape tests set the flags and decide whether
     * to push.
     */
    public final boolean clashWith(Racer other) {
        boolean clashed = false;
        // Each call overwrites its own racer's corners from that racer's sector and predicted
        // position.
        fillCorners(1, 1);
        other.fillCorners(2, 1);
        if (CacheLoader.overlaps(this.corners, other.corners)) {
            this.touched[0] = true;
            other.touched[1] = true;
            clashed = false | true;
        }
        if (clashed) {
            turnBy(1);
            applyHeading(this.heading, this.speed);
            // Copying the step into velocity makes the deflection act on the very next advance.
            this.velX = this.stepX;
            this.velY = this.stepY;
            other.turnBy(-1);
            other.applyHeading(other.heading, other.speed);
            other.velX = other.stepX;
            other.velY = other.stepY;
            this.cooldown = 6;
            other.cooldown = 6;
            return true;
        }
        fillCorners(2, 1);
        other.fillCorners(1, 1);
        if (CacheLoader.overlaps(this.corners, other.corners)) {
            clashed |= true;
            this.touched[1] = true;
            other.touched[0] = true;
        }
        if (clashed) {
            turnBy(-1);
            applyHeading(this.heading, this.speed);
            this.velX = this.stepX;
            this.velY = this.stepY;
            other.turnBy(1);
            other.applyHeading(other.heading, other.speed);
            other.velX = other.stepX;
            other.velY = other.stepY;
            this.cooldown = 6;
            other.cooldown = 6;
            return true;
        }
        // These tests pair this racer's shapes 8 and 4 with the other's shapes 2 and 1. The first
        // write to each flag uses =, clearing old values, and the later writes OR into it.
        // this.touched[0] and [1] are not written here.
        fillCorners(8, 1);
        other.fillCorners(2, 1);
        boolean hit1 = CacheLoader.overlaps(this.corners, other.corners);
        boolean a1 = clashed | hit1;
        this.touched[2] = hit1;
        other.touched[1] = hit1;
        fillCorners(4, 1);
        boolean hit2 = CacheLoader.overlaps(this.corners, other.corners);
        boolean a2 = a1 | hit2;
        this.touched[3] = hit2;
        other.touched[1] |= hit2;
        other.fillCorners(1, 1);
        boolean hit3 = CacheLoader.overlaps(this.corners, other.corners);
        boolean a3 = a2 | hit3;
        this.touched[3] |= hit3;
        other.touched[0] = hit3;
        fillCorners(8, 1);
        boolean hit4 = CacheLoader.overlaps(this.corners, other.corners);
        boolean a4 = a3 | hit4;
        this.touched[2] |= hit4;
        other.touched[0] |= hit4;
        if (a4) {
            // Example: speed 1000, accel 12, brake 32 gives 1006 and ownSlowed 910. With the other
            // at 1100, otherSlowed is 1004. The other drops to 910, and since the gap of 94 is over
            // 24, turn goes from -1 to 1.
            this.speed += this.accel / 2;
            int ownSlowed = this.speed - (this.brake * 3);
            int otherSlowed = other.speed - (other.brake * 3);
            int slower = ownSlowed;
            if (ownSlowed >= otherSlowed) {
                slower = otherSlowed;
            }
            other.applyHeading(other.heading, slower);
            other.velX = other.stepX;
            other.velY = other.stepY;
            int turn = 0;
            // This racer turns only when the two headings differ.
            if (this.heading != other.heading) {
                if (ownSlowed < otherSlowed) {
                    turn = -1;
                } else {
                    turn = 1;
                }
                if (Math.abs(ownSlowed - otherSlowed) > 24) {
                    turn = -turn;
                }
            }
            turnBy(turn);
            this.velX = this.stepX;
            this.velY = this.stepY;
            return true;
        }
        return false;
    }

    public final boolean collidesWith(Racer other) {
        int dist = CacheLoader.distanceSq(this.posX >> 8, this.posY >> 8, other.posX >> 8, other.posY >> 8);
        // Within 2500 of a racer in state 13, this one stops, enters state 13, plays effect 2 and
        // sound 200, and decrements RaceScreen.rankLimit. Nothing here checks this racer's own
        // state first, so each qualifying call decrements it again.
        if (dist < 2500) {
            if (other.state == 13) {
                stop();
                this.state = 13;
                setTurn(2);
                TradeScreen.vibrate(200);
                RaceScreen.rankLimit--;
            }
        }
        if (dist < 5000) {
            return true;
        }
        return false;
    }

    public final void advance() {
        // A larger speedBonus shifts further and so moves less. Example: velX 645 with speedBonus
        // 1 adds 322.
        this.posX += this.velX >> RaceScreen.speedBonus;
        this.posY += this.velY >> RaceScreen.speedBonus;
        this.velX = this.stepX;
        this.velY = this.stepY;
        // Completes the pipeline: a step stored by applyHeading reaches position two advances
        // later, unless a caller copies it into velocity at once.
        this.stepX = this.lastVelX;
        this.stepY = this.lastVelY;
        this.cooldown--;
        // Regains 60 energy per tick, up to the 25600 cap.
        this.energy += 60;
        if (this.energy > 25600) {
            this.energy = 25600;
        }
    }

    public final void rotate(int value, int newSpeed) {
        // The value is a sector, doubled into a heading; nothing is re-applied when neither
        // heading nor speed changes.
        int newHeading = value << 1;
        if (newHeading != this.heading || newSpeed != this.speed) {
            applyHeading(newHeading, newSpeed);
            this.posX = this.stepX;
            this.posY = this.stepY;
        }
    }

    public final void drawCar(Graphics2 gfx, int camX, int camY) {
        // Everything is drawn at the whole-unit position plus the camera offset. The shadow is
        // moved but hidden until syncShadow shows it again.
        this.shadow.drawFrame((this.posX >> 8) + camX, (this.posY >> 8) + camY);
        this.shadow.setVisible(false);
        this.body.drawFrame((this.posX >> 8) + camX, (this.posY >> 8) + camY);
        this.trail.drawFrame((this.posX >> 8) + camX, (this.posY >> 8) + camY);
        this.trail.tick();
        // Clears any turn or brake hint after drawing, so hints must be set again every frame.
        this.body.maskIndex = 0;
    }
}
