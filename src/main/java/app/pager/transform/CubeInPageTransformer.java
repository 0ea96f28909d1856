/*
 * Page transformer that swings pages with position in (-1, 0] about their left edge by up to 55
 * degrees around the Y axis while fading them. Pages in (0, 1) fade without being rotated, and
 * pages at or beyond ±1 are made transparent and INVISIBLE (4).
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class CubeInPageTransformer implements CustomViewPager.PageTransformer {
   private final float rotationAngle = 55.0F;
   @Override
   public void transformPage(View view, float position) {
      Intrinsics.checkNotNullParameter(view, "view");
      int pageWidth = view.getWidth();
      if (position <= -1.0F) {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      } else if (position <= 0.0F) {
         view.setVisibility(0);
         view.setPivotX(0.0F);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setRotationY(this.rotationAngle * position);
         view.setAlpha(1 + position);
         // At position -0.4 on a 1000-pixel page, rotationY is -22, alpha 0.6 and translationX
         // 400.
         view.setTranslationX(pageWidth * -position);
      } else if (position < 1.0F) {
         view.setVisibility(0);
         view.setAlpha(1 - position);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setTranslationX(pageWidth * -position);
      } else {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      }
   }
}
