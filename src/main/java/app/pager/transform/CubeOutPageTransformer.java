/*
 * Page transformer that rotates pages up to 90 degrees around the Y axis while fading them and
 * squeezing their height. The hinge is the right edge for negative positions and the left edge for
 * positive ones. Positions at or beyond ±1 are hidden, and position 0 resets everything.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class CubeOutPageTransformer implements CustomViewPager.PageTransformer {
   private final float rotationAngle = -90.0F;
   @Override
   public void transformPage(View view, float position) {
      Intrinsics.checkNotNullParameter(view, "view");
      int pageWidth = view.getWidth();
      if (position <= -1.0F) {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      } else if ((double)position <= -0.5) {
         view.setVisibility(0);
         view.setPivotX((float)pageWidth);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setRotationY(this.rotationAngle * position);
         view.setAlpha(1 + position);
         view.setScaleY((float)(0.5 + 0.5 * -position));
      } else if (position < 0.0F) {
         view.setPivotX((float)pageWidth);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setVisibility(0);
         view.setRotationY(this.rotationAngle * position);
         view.setScaleY((float)(1.0D - 0.5 * -position));
         view.setAlpha(1 + position);
      } else if (position == 0.0F) {
         view.setVisibility(0);
         view.setPivotX((float)pageWidth);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setRotationY(0.0F);
         view.setScaleY(1.0F);
         view.setAlpha(1.0F);
      } else if ((double)position <= 0.5) {
         view.setPivotX(0.0F);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setVisibility(0);
         view.setRotationY(this.rotationAngle * position);
         view.setAlpha(1 - position);
         view.setScaleY((float)(1.0D - 0.5 * (double)position));
      } else if (position < 1.0F) {
         view.setVisibility(0);
         view.setAlpha(1 - position);
         view.setPivotX(0.0F);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setRotationY(this.rotationAngle * position);
         view.setScaleY((float)(0.5 + 0.5 * (double)position));
      } else {
         view.setAlpha(0.0F);
         view.setVisibility(4);
      }
   }
}
