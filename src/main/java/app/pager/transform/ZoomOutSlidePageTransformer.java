/*
 * Page transformer that fades pages in (-1, 1) by 1 - |position| and shifts them a page width
 * times -position. Negative positions grow the page by 1 - position, while positive ones shrink it
 * toward 0.75. Pages at or beyond ±1 are made transparent and INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomOutSlidePageTransformer implements CustomViewPager.PageTransformer {
   public static final ZoomOutSlidePageTransformer.Companion Companion = new ZoomOutSlidePageTransformer.Companion(null);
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
         // Position is negative here, so the factor exceeds 1: position -0.5 gives scale 1.5 with
         // alpha 0.5.
         float scaleFactor = 1 - position;
         view.setScaleX(scaleFactor);
         view.setScaleY(scaleFactor);
      } else if (position < 1.0F) {
         view.setVisibility(0);
         view.setAlpha(1 - position);
         view.setTranslationX(pageWidth * -position);
         // Position 0.6 gives scale 0.75 + 0.25·0.4 = 0.85.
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
