package c2;

import b2.h_2;

import d2.g_2;
import d2.i_2;

import i2.p_2;

import j2.f_2;

import y1.k_2;

class c_2 {
   /**
    * Wraps block and receiver in a continuation that reports to completion. A block that is a
    * d2.a_2 builds its own; any other block gets an anonymous wrapper.
    */
   public static <R, T> b2.d_2<k_2> a(p_2<? super R, ? super b2.d_2<? super T>, ? extends Object> block, R receiver,
         b2.d_2<? super T> completion) {
      f_2.d(block, "<this>");
      f_2.d(completion, "completion");
      b2.d_2 probeCompletion = g_2.a(completion);
      b2.d_2 continuation;
      if (block instanceof d2.a_2) {
         continuation = ((d2.a_2) block).f(receiver, probeCompletion);
      } else {
         // Context h_2.e selects the i_2 base, which takes no context. Any other context is passed
         // to d2.c_2.
         b2.g_2 context = probeCompletion.d();
         final p_2<? super R, ? super b2.d_2<? super T>, ? extends Object> capturedBlock = block;
         // Each continuation runs the block on its first resume and passes the result through on the second
         continuation = context == h_2.e ? new i_2(probeCompletion) {
            private int label;

            @Override
            protected Object k(Object result) {
               // label is 0 before the block runs, 1 after it ran, and 2 after the result was
               // passed through. Any further call throws.
               int state = this.label;
               if (state != 0) {
                  if (state != 1) {
                     throw new IllegalStateException("This coroutine had already completed".toString());
                  }
                  this.label = 2;
                  y1.h_2.b(result);
               } else {
                  this.label = 1;
                  y1.h_2.b(result);
                  // The block gets this continuation as its second argument, so a later resume
                  // re-enters k with label 1.
                  result = ((p_2) j2.k_2.a(block, 2)).g(receiver, this);
               }
               return result;
            }
         } : new d2.c_2(probeCompletion, context) {
            private int label;

            @Override
            protected Object k(Object result) {
               int state = this.label;
               if (state != 0) {
                  if (state != 1) {
                     throw new IllegalStateException("This coroutine had already completed".toString());
                  }
                  this.label = 2;
                  y1.h_2.b(result);
               } else {
                  this.label = 1;
                  y1.h_2.b(result);
                  result = ((p_2) j2.k_2.a(capturedBlock, 2)).g(receiver, this);
               }
               return result;
            }
         };
      }
      return continuation;
   }

   /**
    * A d2.c_2 is replaced by what its n() returns; any other continuation is returned unchanged.
    */
   public static <T> b2.d_2<T> b(b2.d_2<? super T> continuation) {
      f_2.d(continuation, "<this>");
      d2.c_2 impl;
      if (continuation instanceof d2.c_2) {
         impl = (d2.c_2) continuation;
      } else {
         impl = null;
      }
      return impl != null ? (b2.d_2<T>) impl.n() : (b2.d_2<T>) continuation;
   }
}
