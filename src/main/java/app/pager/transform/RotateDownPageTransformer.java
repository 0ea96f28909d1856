/*
 * Page transformer that turns pages in (-1, 1) around the Y axis by 90 degrees times position. The
 * hinge is the right edge for negative positions and the left edge for positive ones. It never
 * changes alpha and only hides pages at or beyond ±1.
 */
package app.pager.transform;

import android.view.View;

import g.app.gl.al.drag.CustomViewPager;
import kotlin.jvm.internal.Intrinsics;

public final class RotateDownPageTransformer implements CustomViewPager.PageTransformer {
   private final float rotationAngle = 90.0F;
   @Override
   public void transformPage(View view, float position) {
      Intrinsics.checkNotNullParameter(view, "view");
      int pageWidth = view.getWidth();
      if (position <= -1.0F) {
         view.setVisibility(4);
      } else if (position <= 0.0F) {
         view.setVisibility(0);
         view.setPivotX((float)pageWidth);
         view.setPivotY((float)(view.getHeight() / 2));
         // Position -0.5 gives rotationY -45 around the right edge, and 0.5 gives 45 around the
         // left edge.
         view.setRotationY(this.rotationAngle * position);
      } else if (position < 1.0F) {
         view.setPivotX(0.0F);
         view.setPivotY((float)(view.getHeight() / 2));
         view.setVisibility(0);
         view.setRotationY(this.rotationAngle * position);
      } else {
         view.setVisibility(4);
      }
   }
}
