package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlin.ResultKt;
import kotlin.Unit;

class CoroutineIntrinsicsJvm {
   /**
    * Wraps block and receiver in a continuation that reports to completion. A block that is a
    * BaseContinuationImpl builds its own; any other block gets an anonymous wrapper.
    */
   public static <R, T> Continuation<Unit> createCoroutineUnintercepted(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
         Continuation<? super T> completion) {
      Intrinsics.checkNotNullParameter(block, "<this>");
      Intrinsics.checkNotNullParameter(completion, "completion");
      Continuation probeCompletion = DebugProbesKt.probeCoroutineCreated(completion);
      Continuation continuation;
      if (block instanceof BaseContinuationImpl) {
         continuation = ((BaseContinuationImpl) block).create(receiver, probeCompletion);
      } else {
         // The empty context selects the RestrictedContinuationImpl base, which takes no context. Any
         // other context is passed to ContinuationImpl.
         CoroutineContext context = probeCompletion.getContext();
         // Each continuation runs the block on its first resume and passes the result through on the second
         continuation = context == EmptyCoroutineContext.INSTANCE ? new RestrictedContinuationImpl(probeCompletion) {
            private int label;

            @Override
            protected Object invokeSuspend(Object result) {
               // label is 0 before the block runs, 1 after it ran, and 2 after the result was
               // passed through. Any further call throws.
               int state = this.label;
               if (state != 0) {
                  if (state != 1) {
                     throw new IllegalStateException("This coroutine had already completed");
                  }
                  this.label = 2;
                  ResultKt.throwOnFailure(result);
               } else {
                  this.label = 1;
                  ResultKt.throwOnFailure(result);
                  // The block gets this continuation as its second argument, so a later resume
                  // re-enters invokeSuspend with label 1.
                  result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, this);
               }
               return result;
            }
         } : new ContinuationImpl(probeCompletion, context) {
            private int label;

            @Override
            protected Object invokeSuspend(Object result) {
               int state = this.label;
               if (state != 0) {
                  if (state != 1) {
                     throw new IllegalStateException("This coroutine had already completed");
                  }
                  this.label = 2;
                  ResultKt.throwOnFailure(result);
               } else {
                  this.label = 1;
                  ResultKt.throwOnFailure(result);
                  result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, this);
               }
               return result;
            }
         };
      }
      return continuation;
   }

   /**
    * A ContinuationImpl is replaced by what its intercepted() returns; any other continuation is returned unchanged.
    */
   public static <T> Continuation<T> intercepted(Continuation<? super T> continuation) {
      Intrinsics.checkNotNullParameter(continuation, "<this>");
      ContinuationImpl impl;
      if (continuation instanceof ContinuationImpl) {
         impl = (ContinuationImpl) continuation;
      } else {
         impl = null;
      }
      return impl != null ? (Continuation<T>) impl.intercepted() : (Continuation<T>) continuation;
   }
}
