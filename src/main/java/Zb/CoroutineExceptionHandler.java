package Zb;

import java.lang.reflect.InvocationTargetException;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public interface CoroutineExceptionHandler extends CoroutineContext.Element {
   /**
    * KEY is the single Key instance, and the private constructor keeps it the only one.
    */
   CoroutineExceptionHandler.Key KEY = CoroutineExceptionHandler.Key.INSTANCE;

   /**
    * May throw checked reflection exceptions; CoroutineExceptionHandlerKt.handleCoroutineException catches any Throwable from it.
    */
   void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException;

   abstract class DefaultImpls {
      /**
       * Each helper forwards to the matching CoroutineContext.Element.DefaultImpls method unchanged.
       */
      public static Object fold(CoroutineExceptionHandler handler, Object initial, Function2 operation) {
         return CoroutineContext.Element.DefaultImpls.fold(handler, initial, operation);
      }

      public static CoroutineContext.Element get(CoroutineExceptionHandler handler, CoroutineContext.Key key) {
         return CoroutineContext.Element.DefaultImpls.get(handler, key);
      }

      public static CoroutineContext minusKey(CoroutineExceptionHandler handler, CoroutineContext.Key key) {
         return CoroutineContext.Element.DefaultImpls.minusKey(handler, key);
      }

      public static CoroutineContext plus(CoroutineExceptionHandler handler, CoroutineContext context) {
         return CoroutineContext.Element.DefaultImpls.plus(handler, context);
      }
   }

   final class Key implements CoroutineContext.Key {
      static final CoroutineExceptionHandler.Key INSTANCE = new CoroutineExceptionHandler.Key();

      private Key() {
      }
   }
}
