/*
 * Glide bitmap transformation that redraws a bitmap at its own size with rounded corners. It
 * paints the source through a clamped shader into a round rectangle on a pooled or new ARGB_8888
 * bitmap. The radius is fixed in pixels at construction from a dp value, 4 dp by default.
 */
package com.jalvirix.common.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.jalvirix.common.utils.CommonUtils;

/**
 * 对图片进行圆角处理
 */
public class RoundedCornersTransform extends BitmapTransformation {
    /**
     * Corner radius in pixels, set once from the dp argument via CommonUtils.dipToPixels.
     */
    private float radius = 0f;

    /**
     * 默认圆角区域为4dp
     * @param context
     */
    public RoundedCornersTransform(Context context){
        this(context,4);
    }
    public RoundedCornersTransform(Context context,int dpiRadius) {
        super(context);
        radius=CommonUtils.dipToPixels(context,dpiRadius);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCorners(pool, toTransform);
    }

    private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // The output always matches the source size; outWidth and outHeight are ignored.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Appending the rounded radius gives each radius its own cache key, e.g. a radius of 8.0
        // gives the class name followed by "8".
        return getClass().getName() + Math.round(radius);
    }
}
