/*
 * Moves a target widget by a fixed offset from where it stood when the tween was built, with sine
 * easing after a start delay. update is called repeatedly; once delay plus duration have passed it
 * snaps the target to the end position, plays the given track if the index is positive, and
 * removes itself from ScreenManager's effects.
 */
package unnamed;

public final class MoveTween
{
        public int delay;
        public int duration;
        public Widget target;
        public int startX;
        public int startY;
        public int deltaX;
        public int deltaY;
        public int soundZIndex;
        public long startTime;


    public MoveTween(int delay, int duration, Widget target, int soundZIndex, int deltaX, int deltaY) {
      this.delay = delay;
      this.duration = duration;
      this.target = target;
      this.soundZIndex = soundZIndex;
      this.startX = this.target.bounds.x;
      this.startY = this.target.bounds.y;
      this.deltaX = deltaX;
      this.deltaY = deltaY;
      this.startTime = System.currentTimeMillis();
    }

    public final void update() {
        int elapsed;
            // elapsed counts from the end of the delay, so during the delay it is not positive and
            // nothing moves.
            if((elapsed = (int)(System.currentTimeMillis() - this.startTime) - this.delay) > this.duration) {
                if(this.soundZIndex > 0) {
                    MusicPlayer.playTrack(0, this.soundZIndex, false);
                }

                ScreenManager.removeEffect(this);
                this.target.bounds.x = (short)(this.startX + this.deltaX);
                this.target.bounds.y = (short)(this.startY + this.deltaY);
            } else if(elapsed > 0) {
                // eased progress; multiplied by a delta and shifted right by 16 it gives the offset
                int progress = FixedMath.interpolateSine((int)(((long)elapsed << 22) / (long)this.duration));
                // A negative product is shifted as a positive one and then negated, so the offset
                // rounds toward zero in both directions.
                int offset = progress * this.deltaX < 0?-(-(progress * this.deltaX) >> 16):progress * this.deltaX >> 16;
                this.target.bounds.x = (short)(this.startX + offset);
                offset = progress * this.deltaY < 0?-(-(progress * this.deltaY) >> 16):progress * this.deltaY >> 16;
                this.target.bounds.y = (short)(this.startY + offset);
            }

    }
}
