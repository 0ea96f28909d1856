/*
 * Page transformer that fades pages in (-1, 1) by 1 - |position| and shifts them by a full page
 * width times -position, keeping scale at 1. Pages at or beyond ±1 are made transparent and
 * INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class FadeSlidePageTransformer implements CustomViewPager.PageTransformer {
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
         // At position -0.3 on a 1000-pixel page, alpha is 0.7 and translationX 300.
         view.setTranslationX(pageWidth * -position);
         view.setScaleX(1.0F);
         view.setScaleY(1.0F);
      } else if (position < 1.0F) {
         view.setVisibility(0);
         view.setAlpha(1 - position);
         view.setTranslationX(pageWidth * -position);
         view.setScaleX(1.0F);
         view.setScaleY(1.0F);
      } else {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      }
   }
}
