package c2;

import i2.p_2;

import y1.k_2;

/**
 * Forwards a and b to c_2, and c to d_2, adding no logic of its own.
 */
public final class b_2 extends d_2 {
   public static <R, T> b2.d_2<k_2> a(p_2<? super R, ? super b2.d_2<? super T>, ? extends Object> block, R receiver,
         b2.d_2<? super T> completion) {
      return c_2.a(block, receiver, completion);
   }

   public static <T> b2.d_2<T> b(b2.d_2<? super T> continuation) {
      return c_2.b(continuation);
   }

   public static Object c() {
      return d_2.c();
   }
}
