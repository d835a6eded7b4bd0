package c2;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/**
 * Forwards a and b to c_2, and c to d_2, adding no logic of its own.
 */
public final class b_2 extends d_2 {
   public static <R, T> Continuation<Unit> a(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
         Continuation<? super T> completion) {
      return c_2.a(block, receiver, completion);
   }

   public static <T> Continuation<T> b(Continuation<? super T> continuation) {
      return c_2.b(continuation);
   }

   public static Object c() {
      return d_2.c();
   }
}
