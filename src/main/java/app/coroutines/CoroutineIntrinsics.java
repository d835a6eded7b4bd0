/*
 * Gives callers public access to coroutine start-up: createCoroutineUnintercepted builds a
 * continuation for a block and its receiver, whose result can be passed to intercepted before it
 * is resumed, and getCoroutineSuspended returns Kotlin's marker for a call that has not finished.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/**
 * Forwards createCoroutineUnintercepted and intercepted to CoroutineIntrinsicsJvm, and
 * getCoroutineSuspended to Kotlin's IntrinsicsKt, adding no logic of its own.
 */
public final class CoroutineIntrinsics {
   public static <R, T> Continuation<Unit> createCoroutineUnintercepted(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
         Continuation<? super T> completion) {
      return CoroutineIntrinsicsJvm.createCoroutineUnintercepted(block, receiver, completion);
   }

   public static <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
      return CoroutineIntrinsicsJvm.intercepted(continuation);
   }

   public static Object getCoroutineSuspended() {
      return IntrinsicsKt.getCOROUTINE_SUSPENDED();
   }
}
