/*
 * Page transformer that, for positions in (-1, 1), fades a page and narrows it horizontally by the
 * same factor, 1 - |position|. It also shifts the page by half the page width times -position.
 * Pages at or beyond ±1 are made transparent and INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class FadePageTransformer implements CustomViewPager.PageTransformer {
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
         // pageWidth / 2 is integer division: a width of 1081 at position -0.5 gives translationX
         // 270, alpha 0.5 and scaleX 0.5.
         view.setTranslationX(pageWidth / 2 * -position);
         view.setScaleX(1 + position);
         view.setScaleY(1.0F);
      } else if (position < 1.0F) {
         view.setVisibility(0);
         view.setAlpha(1 - position);
         view.setTranslationX(pageWidth / 2 * -position);
         view.setScaleX(1 - position);
         view.setScaleY(1.0F);
      } else {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      }
   }
}
