/*
 * Keeps eight lists of int arrays, addressed by bucket number 0 to 7, beside a pair of offsets and
 * three public flags. Items are appended with addItem and read back by bucket and position, and
 * canStep combines the flags with a page lookup keyed by the Y offset.
 */
import java.util.Vector;

public final class BucketStore {
   private int offsetX;
   private int offsetY;
   public boolean visible = false;
   public boolean active = false;
   public boolean paused = false;
   private Vector[] buckets;
   public BucketStore() {
      super();
      // All eight buckets are created here, so indices 0 to 7 never meet a null Vector, while any
      // other index throws.
      buckets = new Vector[8];
      buckets[0] = new Vector();
      buckets[1] = new Vector();
      buckets[2] = new Vector();
      buckets[3] = new Vector();
      buckets[4] = new Vector();
      buckets[5] = new Vector();
      buckets[6] = new Vector();
      buckets[7] = new Vector();
   }
   public final void setOffsetX(int v) {
      offsetX = v;
   }
   public final int getOffsetX() {
      return offsetX;
   }
   public final void setOffsetY(int v) {
      offsetY = v;
   }
   public final int getOffsetY() {
      return offsetY;
   }
   /**
    * Only an active, unpaused store consults the page; every other flag combination yields true.
    */
   public final boolean canStep(Page page) {
      boolean canStep = true;
      if (active & !paused)
         canStep = page.isFlagSet(offsetY);
      return canStep;
   }
   public final void addItem(int idx, int[] item) {
      buckets[idx].addElement(item);
   }
   public final int[] getItem(int bucket, int idx) {
      return (int[])buckets[bucket].elementAt(idx);
   }
   public final int getItemCount(int idx) {
      return buckets[idx].size();
   }
   // Returns a shallow copy of the bucket
   public final Vector copyItems(int idx) {
      Vector v = new Vector();
      for (int i = 0; i < buckets[idx].size(); i++)
         v.addElement(buckets[idx].elementAt(i));
      return v;
   }
}
