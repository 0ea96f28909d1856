/*
 * Draws a colour square: a vertical white-to-black gradient multiplied by a horizontal
 * white-to-hue gradient, so the top-right corner is the pure hue and the bottom edge black. setHue
 * redraws; getColor returns the live hsv array.
 */
package g.app.gl.al.clrpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public final class SelectColourSqure extends View {

    private Paint paint;
    private Shader shader;
    public SelectColourSqure(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Saturation and value stay 1, so HSVToColor gives the brightest, fullest colour of the hue.
     */
    private final float[] hsv = {1.0f, 1.0f, 1.0f};

    @SuppressLint("DrawAllocation")
    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            paint=new Paint();
            // Built once from the height measured at the first draw; later size changes don't
            // rebuild it.
            shader = new LinearGradient(0.0f, 0.0f, 0.0f, getMeasuredHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        }
        int hueColor = Color.HSVToColor(hsv);
        Paint paint=this.paint;
        paint.setShader(new ComposeShader(shader,new LinearGradient(0.0f, 0.0f, getMeasuredWidth(), 0.0f,  Color.WHITE,hueColor, Shader.TileMode.CLAMP),PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0.0f, 0.0f, getMeasuredWidth(), getMeasuredHeight(), this.paint);
    }

    public final float[] getColor(){return hsv;}

    public final void setHue(float f){hsv[0] = f;invalidate();}
}
