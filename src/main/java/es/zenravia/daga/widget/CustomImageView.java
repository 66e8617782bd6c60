/*
 * Draws a bitmap cut to a pie wedge that starts at twelve o'clock and sweeps clockwise by 3.6
 * degrees per percentage point, so 0 to 100 covers a full circle. setImage loads the bitmap,
 * setPercentage stores the sweep and redraws, and onDraw builds a shader from the bitmap once the
 * view has a size.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
	
	private static final String TAG = "CustomImageView";
	private float percentage = 0f;
	private Bitmap bitmap = null;

	private Paint paint;
	private RectF oval;

	private Shader shader = null;

	private boolean initialized = false;

	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	public void setImage(int resource){		
		bitmap = BitmapFactory.decodeResource(getResources(),resource);
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		oval = new RectF(0, 0, getWidth(), getHeight());
		
		// The first draw with a non-zero size builds the shader, scaled once to that size, and
		// then draws the wedge like every later draw. setImage must be called before it.
		if (!initialized) {
			if (getWidth() > 0 && getHeight() > 0) {
				if (shader == null) {
					// The shader is built only once, so a later setImage call or size change keeps
					// the first scaled bitmap.
					shader = new BitmapShader(Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), false),
							Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				}

				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setShader(shader);
				
				initialized = true;
			}
		}
		if (initialized) {

			Path path = new Path();
			path.moveTo(oval.centerX(), oval.centerY());			
			// Example: percentage 25 sweeps 90 degrees, which fills the top-right quarter of the
			// oval.
			path.arcTo(oval, -90, 3.6f * percentage);
			path.close();
			
			canvas.clipPath(path);
			canvas.drawPath(path, paint);
		}
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;

		invalidate();
	}

	public float getPercentage() {
		return percentage;
	}
}
