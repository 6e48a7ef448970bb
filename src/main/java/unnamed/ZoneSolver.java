/*
 * Caches, for each of 22 points, which of the 6 points in Config.midpoints it can reach along a
 * line that no active point blocks, and the angle window stored for that pair. computeRanges fills
 * these lazily per point, and bit masks track the state: validMask marks points whose data is
 * current, and cachedMask marks points with at least one clear midpoint. applyPointsMasked and
 * setAllPoints move points and invalidate the affected entries, and the getters recompute on
 * demand. Products use 16.16 fixed-point arithmetic, and the static scratch vectors are shared by
 * every instance.
 */
package unnamed;

public final class ZoneSolver {
   /**
    * Default {low, high} window for each midpoint index, kept when a point lies within 327680 of
    * that midpoint.
    */
   public static final int[][] ZONE_BOUNDS = new int[][]{{2097152, 10485760}, {6291456, 14680064}, {0, 8388608}, {6291456, 18874368}, {14680064, 6291456}, {10485760, 2097152}};
   private static int[] deltaVec = new int[2];
   private static int[] posVec = new int[2];
   public int[][] points = new int[22][2];
   public int activeMask;
   /**
    * 6 × 22 entries indexed j*22+i, each packing point i's window for midpoint j.
    */
   private int[] rangeCache = new int[132];
   private int cachedMask = 0;
   private byte[] flags = new byte[22];
   private int validMask;
   /**
    * overlapMask[b] has bit i set once point b blocked point i's line, so moving b invalidates i.
    */
   public int[] overlapMask = new int[22];

   /**
    * Copies only the points in updateMask. If any updated point other than index 0 is active (-2
    * drops bit 0), every cache is dropped; otherwise only the points recorded as blocked by an
    * updated point are invalidated.
    */
   public final void applyPointsMasked(int[][] src, int updateMask, int activeMask) {
      int i = -1;

      while((i = FixedMath.findNextSetBit(updateMask, i)) != -1) {
         this.points[i][0] = src[i][0];
         this.points[i][1] = src[i][1];
      }

      this.activeMask = activeMask;
      if(FixedMath.bitCount(updateMask & activeMask & -2) <= 0) {
         i = 0;

         while((i = FixedMath.findNextSetBit(updateMask, i)) != -1) {
            int mask;
            if((mask = this.overlapMask[i]) > 0) {
               int j = -1;

               while((j = FixedMath.findNextSetBit(mask, j)) != -1) {
                  this.validMask &= ~(1 << j);
                  this.cachedMask &= ~(1 << j);
               }
            }
         }
      } else {
         this.validMask = 0;
         this.cachedMask = 0;
      }

   }

   /**
    * Copies points.length entries, at most 22, and drops every cache.
    */
   public final void setAllPoints(int[][] points) {
      for(int i = 0; i < points.length; ++i) {
         this.points[i][0] = points[i][0];
         this.points[i][1] = points[i][1];
      }

      this.validMask = 0;
      this.cachedMask = 0;
   }

   // A range whose min is above its max wraps around the full turn
   public static boolean isWithinWrapped(int x, int min, int max) {
      // Adding 16777216 - min maps min to 0, so one comparison covers the wrap; the mask keeps
      // bits 16 to 23. Example: min 15728640, max 1048576 and x 16252928 give offset 1048576 and
      // wrapped 524288, which is within 2097152, so the result is true.
      if(min > max) {
         int offset = 16777216 - min;
         int wrapped;
         if((wrapped = x + offset & 16711680) >= 0 && wrapped <= max + offset) {
            return true;
         }
      } else if(x >= min && x <= max) {
         return true;
      }

      return false;
   }

   /**
    * Bit j is set when midpoint j is in reach and its line is clear.
    */
   public final int getFlagsOf(int i) {
      if((this.validMask & 1 << i) == 0) {
         this.computeRanges(i);
      }

      return this.flags[i];
   }

   public final int getRangeHigh(int i, int j) {
      if((this.validMask & 1 << i) == 0) {
         this.computeRanges(i);
      }

      // Returns the upper 16 bits, which computeRanges packs from the low bound; getRangeLow
      // returns the lower half, packed from the high bound.
      return ((this.rangeCache[j * 22 + i] & -65536) >> 16 & '\uffff') << 8;
   }

   public final int getRangeLow(int i, int j) {
      if((this.validMask & 1 << i) == 0) {
         this.computeRanges(i);
      }

      return (this.rangeCache[j * 22 + i] & '\uffff') << 8;
   }

   /**
    * Computes any points of mask not yet valid, then returns those with at least one clear
    * midpoint.
    */
   public final int getResolvedMask(int mask) {
      if((this.validMask & mask) != mask) {
         int i = -1;

         while((i = FixedMath.findNextSetBit(mask, i)) != -1) {
            this.computeRanges(i);
         }
      }

      return this.cachedMask & mask;
   }

   /**
    * Measures the angle from a spot one strokeWidth beyond point i, on the side away from midpoint
    * j, and checks it against that pair's window.
    */
   public final boolean isPointClear(int[] point, int i, int j) {
      this.getOffsetPoint(posVec, i, j, 1);
      deltaVec[0] = point[0] - posVec[0];
      deltaVec[1] = point[1] - posVec[1];
      return isWithinWrapped(Config.angleOf(deltaVec), this.getRangeHigh(i, j), this.getRangeLow(i, j));
   }

   /**
    * Compares point 0 with point j on one axis chosen by i from 0 to 3; any other i gives false.
    */
   public final boolean compareEdge(int i, int j) {
      switch(i) {
      case 0:
         return this.points[0][0] > this.points[j][0];
      case 1:
         return this.points[0][1] < this.points[j][1];
      case 2:
         return this.points[0][0] < this.points[j][0];
      case 3:
         return this.points[0][1] > this.points[j][1];
      default:
         return false;
      }
   }

   /**
    * Only midpoints within reach get a window: 5505024 for indices 2 and 3, 6291456 for the rest.
    * Midpoints 2 and 3 also need the angle k inside a fixed band. This method only sets cachedMask
    * bits; invalidation clears them.
    */
   private void computeRanges(int i) {
      if((this.validMask & 1 << i) != 0) {
         return;
      } else {
         this.flags[i] = 0;
         int[] point = this.points[i];

         for(int j = 0; j < 6; ++j) {
            int[] m = Config.midpoints[j];
            // Each squared term is formed in long and shifted by 16 before being summed.
            int dist = FixedMath.sqrtFixed((int)((long)(point[0] - m[0]) * (long)(point[0] - m[0]) >> 16) + (int)((long)(point[1] - m[1]) * (long)(point[1] - m[1]) >> 16));
            int maxDist = j == 2 || j == 3?5505024:6291456;
            if(dist <= maxDist) {
               int k;
               deltaVec[0] = point[0] - m[0];
               deltaVec[1] = point[1] - m[1];
               k = Config.angleOf(deltaVec);
               if((j != 2 || k >= 2097152 && k <= 6291456) && (j != 3 || k <= 14680064 && k >= 10485760)) {
                  int low = ZONE_BOUNDS[j][0];
                  int high = ZONE_BOUNDS[j][1];
                  int delta = 0;
                  // At 327680 or less, the ZONE_BOUNDS window is kept.
                  if(dist > 327680) {
                     // Closer points get a wider angular window
                     int closeness = 0;
                     if(dist <= 3932160) {
                        // closeness falls linearly from 65536 at distance 327680 to 0 at 3932160,
                        // and stays 0 beyond that.
                        closeness = (int)(((long)(3604480 - (dist - 327680)) << 16) / 3604480L);
                     }

                     // delta runs from 2752512 when far to nearly 4194304 when close. At distance
                     // 2129920, closeness is 32768 and delta is 3473408. The window is then k ±
                     // delta, wrapped and masked to bits 16 to 23.
                     delta = (((closeness ^ 1441792) & 134217728) != 0?-(int)(-closeness * 1441792L >> 16):(int)(closeness * 1441792L >> 16)) + 2752512;
                     low = 16777216 + k - delta & 16711680;
                     high = k + delta & 16711680;
                  }

                  // Both range ends packed into one int, 16 bits each
                  this.rangeCache[j * 22 + i] = (low & 16776960) >> 8 << 16 | (high & 16776960) >> 8;
                  this.getOffsetPoint(posVec, i, j, 1);
                  // delta is reused to hold the blocker index; passing toIndex 0 means point 0
                  // never counts as a blocker.
                  if((delta = this.findBlocker(point, m, 0)) == -1) {
                     this.flags[i] |= 1 << j;
                     this.cachedMask |= 1 << i;
                  } else {
                     this.overlapMask[delta] |= 1 << i;
                  }
               }
            }
         }

         // Marked valid even when no midpoint was in reach, so the work is not repeated.
         this.validMask |= 1 << i;
      }
   }

   /**
    * Passes the direction from 'from' toward 'to' through VectorMath.normalize, then to
    * PoolGame2.findHitBall over the active points; a hit on toIndex, or no hit, returns -1.
    */
   public final int findBlocker(int[] from, int[] to, int toIndex) {
      deltaVec[0] = to[0] - from[0];
      deltaVec[1] = to[1] - from[1];
      VectorMath.normalize(deltaVec, deltaVec);
      int idx;
      if((idx = PoolGame2.findHitBall(this.points, from, deltaVec, posVec, this.activeMask)) != toIndex && idx != -1) {
         return idx;
      } else {
         return -1;
      }
   }

   /**
    * Writes into point the position strokeWidth*scale beyond point i, along the direction from
    * midpoint j to point i; the old contents of point are ignored.
    */
   public final void getOffsetPoint(int[] point, int i, int j, int scale) {
      point[0] = this.points[i][0] - Config.midpoints[j][0];
      point[1] = this.points[i][1] - Config.midpoints[j][1];
      VectorMath.normalize(point, point);
      point[0] = this.points[i][0] + (((point[0] ^ Config.strokeWidth * scale) & 134217728) != 0?-(int)((long)-point[0] * (long)(Config.strokeWidth * scale) >> 16):(int)((long)point[0] * (long)(Config.strokeWidth * scale) >> 16));
      point[1] = this.points[i][1] + (((point[1] ^ Config.strokeWidth * scale) & 134217728) != 0?-(int)((long)-point[1] * (long)(Config.strokeWidth * scale) >> 16):(int)((long)point[1] * (long)(Config.strokeWidth * scale) >> 16));
   }

   /**
    * Unlike getOffsetPoint, this reads point as input. The result, one strokeWidth beyond point i
    * along the direction from the given point to point i, is written back in place.
    */
   public final void projectPoint(int[] point, int i) {
      point[0] = this.points[i][0] - point[0];
      point[1] = this.points[i][1] - point[1];
      VectorMath.normalize(point, point);
      point[0] = this.points[i][0] + (((point[0] ^ Config.strokeWidth) & 134217728) != 0?-(int)((long)-point[0] * (long)Config.strokeWidth >> 16):(int)((long)point[0] * (long)Config.strokeWidth >> 16));
      point[1] = this.points[i][1] + (((point[1] ^ Config.strokeWidth) & 134217728) != 0?-(int)((long)-point[1] * (long)Config.strokeWidth >> 16):(int)((long)point[1] * (long)Config.strokeWidth >> 16));
   }
}
