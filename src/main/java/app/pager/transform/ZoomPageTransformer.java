/*
 * Page transformer that fades pages in (-1, 1) by 1 - |position|, shifts them a page width times
 * -position and scales both axes by 1 + position. Pages at or beyond ±1 are made transparent and
 * INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomPageTransformer implements CustomViewPager.PageTransformer {
   public static final ZoomPageTransformer.Companion Companion = new ZoomPageTransformer.Companion(null);
   private static final float minScale = 0.75F;
   @Override
   public void transformPage(View view, float position) {
      Intrinsics.checkNotNullParameter(view, "view");
      int pageWidth = view.getWidth();
      if (position <= -1.0F) {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      } else if (position <= 0.0F) {
         view.setVisibility(0);
         view.setAlpha(1 + position);
         view.setTranslationX(pageWidth * -position);
         // The factor 1 + position shrinks pages on the negative side and enlarges them on the
         // positive side: -0.4 gives scale 0.6 and 0.4 gives 1.4, both with alpha 0.6.
         view.setScaleX(1 + position);
         view.setScaleY(1 + position);
      } else if (position < 1.0F) {
         view.setVisibility(0);
         view.setAlpha(1 - position);
         view.setTranslationX(pageWidth * -position);
         view.setScaleX(1 + position);
         view.setScaleY(1 + position);
      } else {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      }
   }
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
