/*
 * Page transformer that, for positions in (-1, 1), rotates pages around the Y axis by -90 degrees
 * times position. It shifts them by half the page width times -position and narrows them to 1 -
 * |position|. It never touches alpha or visibility.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class RotateYPageTransformer implements CustomViewPager.PageTransformer {
   private final float rotationAngle = -90.0F;

   @Override
   public void transformPage(View page, float position) {
      Intrinsics.checkNotNullParameter(page, "page");
      int pageWidth = page.getWidth();
      if (position <= -1.0F) {
         // fully off-screen to the left: left as it is
      } else if (position <= 0.0F) {
         page.setRotationY(this.rotationAngle * position);
         page.setTranslationX(pageWidth / 2 * -position);
         page.setScaleX(1 + position);
         page.setScaleY(1.0F);
      } else if (position < 1.0F) {
         // Position 0.5 on a 1000-pixel page gives rotationY -45, translationX -250 and scaleX
         // 0.5; positions at or beyond 1 match no branch.
         page.setRotationY(this.rotationAngle * position);
         page.setTranslationX(pageWidth / 2 * -position);
         page.setScaleX(1 - position);
         page.setScaleY(1.0F);
      }
   }
}
