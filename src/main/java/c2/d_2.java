package c2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * The base of b_2: c() is the marker a suspended coroutine returns.
 */
class d_2 {
   public static Object c() {
      return IntrinsicsKt.getCOROUTINE_SUSPENDED();
   }
}
