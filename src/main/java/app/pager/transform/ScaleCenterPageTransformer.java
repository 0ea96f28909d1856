/*
 * Page transformer that shrinks pages in [-1, 1) toward a floor scale of 0.85 and fades them from
 * 1 down to 0.5 as the scale falls. It also nudges them horizontally by margins derived from the
 * shrink. Other positions are made transparent and INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScaleCenterPageTransformer implements CustomViewPager.PageTransformer {
   public static final ScaleCenterPageTransformer.Companion Companion = new ScaleCenterPageTransformer.Companion(null);
   private static final float minScale = 0.85F;
   private static final float minAlpha = 0.5F;
   @Override
   public void transformPage(View view, float position) {
      Intrinsics.checkNotNullParameter(view, "view");
      int pageWidth = view.getWidth();
      int pageHeight = view.getHeight();
      // !(position < -1) lets exactly -1 through as a visible page, unlike +1.
      if (!(position < -1.0F) && position < 1.0F) {
         view.setVisibility(0);
         float scaleFactor = Math.max(minScale, 1 - Math.abs(position));
         float vertMargin = pageHeight * (1 - scaleFactor) / 2.0F;
         float horzMargin = pageWidth * (1 - scaleFactor) / 2.0F;
         if (position < 0.0F) {
            view.setTranslationX(horzMargin - vertMargin / 2.0F);
         } else {
            view.setTranslationX(-horzMargin + vertMargin / 2.0F);
         }

         view.setScaleX(scaleFactor);
         view.setScaleY(scaleFactor);
         // Alpha maps scale 0.85..1 linearly onto 0.5..1. At position 0.1 the scale is 0.9 and
         // alpha is 0.5 + (0.05 / 0.15)·0.5 ≈ 0.67. From |position| 0.15 on, scale and alpha stay
         // at 0.85 and 0.5.
         view.setAlpha(minAlpha + (scaleFactor - minScale) / (1 - minScale) * (1 - minAlpha));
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
