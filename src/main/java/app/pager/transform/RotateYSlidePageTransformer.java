/*
 * Page transformer that flips pages in (-1, 1) around the Y axis by 180 degrees times position. It
 * fades them by 1 - |position| and shifts them a full page width times -position. Pages at or
 * beyond ±1 are made transparent and INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class RotateYSlidePageTransformer implements CustomViewPager.PageTransformer {
   private final float rotationAngle = 180.0F;
   @Override
   public void transformPage(View page, float position) {
      Intrinsics.checkNotNullParameter(page, "page");
      int pageWidth = page.getWidth();
      if (position <= -1.0F) {
         page.setAlpha(0.0F);
         page.setVisibility(4);
      } else if (position <= 0.0F) {
         page.setVisibility(0);
         // Position -0.5 on a 1000-pixel page gives rotationY -90, alpha 0.5 and translationX 500.
         page.setRotationY(this.rotationAngle * position);
         page.setAlpha(1 + position);
         page.setTranslationX(pageWidth * -position);
         page.setScaleY(1.0F);
      } else if (position < 1.0F) {
         page.setAlpha(1 - position);
         page.setVisibility(0);
         page.setRotationY(this.rotationAngle * position);
         page.setTranslationX(pageWidth * -position);
         page.setScaleY(1.0F);
      } else {
         page.setAlpha(0.0F);
         page.setVisibility(4);
      }
   }
}
