/*
 * Page transformer that leaves pages in [-1, 0] at full size and opacity. Pages in (0, 1) fade by
 * 1 - position, shift by a page width times -position and scale from 1 down toward 0.75. Pages
 * below -1 or at or beyond 1 are made transparent and INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomOutPageTransformer implements CustomViewPager.PageTransformer {
   public static final ZoomOutPageTransformer.Companion Companion = new ZoomOutPageTransformer.Companion(null);
   private static final float minScale = 0.75F;

   @Override
   public void transformPage(View view, float position) {
      Intrinsics.checkNotNullParameter(view, "view");
      int pageWidth = view.getWidth();
      // The strict < here means position exactly -1 falls into the next branch and stays fully
      // shown.
      if (position < -1.0F) {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      } else if (position <= 0.0F) {
         view.setVisibility(0);
         view.setAlpha(1.0F);
         view.setTranslationX(0.0F);
         view.setScaleX(1.0F);
         view.setScaleY(1.0F);
      } else if (position < 1.0F) {
         view.setVisibility(0);
         view.setAlpha(1 - position);
         view.setTranslationX(pageWidth * -position);
         // Position 0.5 gives scale 0.75 + 0.25·0.5 = 0.875 and alpha 0.5.
         float scaleFactor = minScale + (1 - minScale) * (1 - Math.abs(position));
         view.setScaleX(scaleFactor);
         view.setScaleY(scaleFactor);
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
