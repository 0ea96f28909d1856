/*
 * Page transformer that spins pages in (-1, 1) in the screen plane by 180 degrees times position
 * while fading them by 1 - |position|. Pages at or beyond ±1 are made transparent and INVISIBLE.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class RotatePageTransformer implements CustomViewPager.PageTransformer {
   private final float rotationAngle = 180.0F;
   @Override
   public void transformPage(View page, float position) {
      Intrinsics.checkNotNullParameter(page, "page");
      if (position <= -1.0F) {
         page.setAlpha(0.0F);
         page.setVisibility(4);
      } else if (position <= 0.0F) {
         page.setVisibility(0);
         // Position -0.25 gives a rotation of -45 degrees and alpha 0.75.
         page.setRotation(this.rotationAngle * position);
         page.setAlpha(1 + position);
      } else if (position < 1.0F) {
         page.setAlpha(1 - position);
         page.setVisibility(0);
         page.setRotation(this.rotationAngle * position);
      } else {
         page.setAlpha(0.0F);
         page.setVisibility(4);
      }
   }
}
