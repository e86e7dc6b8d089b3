/**
 * Wraps a SpriteFrame with per-actor placement and script state. An Actor is built either from a
 * kind alone or by load reading a fixed record from a DataReader. Both paths go through
 * createSprite, which acquires the kind, copies palette and mirror into the sprite, then starts
 * and advances the script at level. Each tick counts the timer down when mode asks for it and
 * advances the script. move shifts the sprite by the step set through setOffset.
 */
public final class Actor {
   /**
    * Counts constructions; each constructor increments it.
    */
   private static int instanceCount;
   public boolean finished;
   /**
    * Only bit 0 is read, to set mirror.
    */
   private byte flags;
   private short kind;
   // Copied into the sprite's variant.
   private byte palette;
   // 0 or 1, taken from bit 0 of flags; copied into the sprite's mirrorMode.
   private byte mirror;
   // Script index passed to SpriteFrame.startScript().
   private int level;
   public int timer;
   /**
    * Bit 4 (value 16) enables the timer countdown in tick.
    */
   protected short mode;
   public SpriteFrame sprite;
   /**
    * Step added to the sprite position on each move call.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Set by load to y minus altY; for example, y=100 and altY=80 give 20.
    */
   public int extra;

   public Actor() {
      this.timer = 0;
      this.mirror = 0;
      ++instanceCount;
      this.offsetX = 0;
      this.offsetY = 0;
      this.extra = 0;
      this.finished = false;
   }

   public Actor(short kind) {
      this.timer = 0;
      this.mirror = 0;
      ++instanceCount;
      this.kind = kind;
      this.flags = 0;
      this.palette = 0;
      this.level = 0;
      this.mode = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.extra = 0;
      this.sprite = this.createSprite();
      this.finished = false;
      this.sprite.finished = false;
   }

   public final void load(DataReader reader) {
      // Reads must follow the record layout exactly: int, int, short, short, int, int, int, short,
      // short, byte, short, byte. The first int and the later short are read and discarded.
      reader.readInt();
      this.kind = (short)reader.readInt();
      short x = reader.readShort();
      short y = reader.readShort();
      this.flags = (byte)reader.readInt();
      this.palette = (byte)reader.readInt();
      this.level = (byte)reader.readInt();
      reader.readShort();
      this.mode = reader.readShort();
      // A zero byte means the sprite starts running.
      boolean running = reader.readByte() == 0;
      short altY = reader.readShort();
      byte state = reader.readByte();
      this.finished = false;
      // States above 7 reset the actor to kind 2 and mark it finished.
      if (state > 7) {
         this.kind = 2;
         this.flags = 0;
         this.palette = 0;
         this.level = 0;
         this.mode = 0;
         this.finished = true;
      } else {
         // A non-zero alternate Y replaces y; the difference is kept in extra.
         if (altY != 0) {
            this.extra = y - altY;
            y = altY;
         }

         this.mirror = (byte)((this.flags & 1) == 0 ? 0 : 1);
         this.sprite = this.createSprite();
         this.setPosition(x, y);
         this.sprite.setRunning(running);
      }
   }

   private SpriteFrame createSprite() {
      SpriteFrame.acquire(this.kind);
      SpriteFrame spriteFrame = new SpriteFrame(this.kind);
      spriteFrame.variant = this.palette;
      spriteFrame.mirrorMode = this.mirror;
      // The mask index is reset only when the sprite has masks.
      if (spriteFrame.getMaskCount() > 0) {
         spriteFrame.maskIndex = 0;
      }

      // A negative level is clamped to 0, and the field keeps the clamped value.
      if (this.level < 0) {
         this.level = 0;
      }

      spriteFrame.startScript(this.level);
      spriteFrame.advanceScript();
      spriteFrame.setRunning(true);
      return spriteFrame;
   }

   public final void release() {
      // Releases by the sprite's typeCode rather than by kind.
      SpriteFrame.release(this.sprite.typeCode);
   }

   public final void setPosition(int x, int y) {
      this.sprite.positionX = x;
      this.sprite.positionY = y;
   }

   public final void setVisible(boolean visible) {
      this.sprite.setRunning(visible);
   }

   /**
    * The parameter is unused; the result is true while the sprite runs and its scriptIndex is 0 or
    * below.
    */
   public final boolean isDone(int ignored) {
      return this.sprite.isRunning() && this.sprite.scriptIndex < 1;
   }

   public final void setMirror(byte mirror) {
      this.mirror = mirror;
      this.sprite.mirrorMode = this.mirror;
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public final void move() {
      this.sprite.positionX += this.offsetX;
      this.sprite.positionY += this.offsetY;
   }

   public final void tick() {
      // With mode bit 4 set, the sprite stops once the timer runs out.
      if (this.mode != 0 && (this.mode & 16) != 0) {
         --this.timer;
         // A timer of 3 stops the sprite on the fourth tick, when it reaches -1. The script still
         // advances afterwards.
         if (this.timer < 0) {
            this.sprite.setRunning(false);
         }
      }

      this.sprite.advanceScript();
   }

   public final void setLevel(int level) {
      // Unlike createSprite, this does not clamp a negative level.
      this.sprite.startScript(level);
      this.sprite.advanceScript();
      this.level = level;
   }

   public final void drawFrame(int x, int y) {
      this.sprite.drawFrame(x, y);
   }
}
