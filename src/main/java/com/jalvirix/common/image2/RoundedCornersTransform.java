package com.jalvirix.common.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.d.b.a.c_2;
import com.bumptech.glide.d.d.a.e_2;
import com.jalvirix.common.utils.CommonUtils;

/**
 * 对图片进行圆角处理
 */
public class RoundedCornersTransform extends e_2 {
    private static float radius = 0f;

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
    protected Bitmap a(c_2 pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCorners(pool, toTransform);
    }

    private static Bitmap roundCorners(c_2 pool, Bitmap source) {
        if (source == null) return null;

        Bitmap result = pool.a(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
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
    public String a() {
        return getClass().getName() + Math.round(radius);
    }
}
