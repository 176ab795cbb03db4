/*
 * Starts Glide loads into ImageViews with disk caching of all versions, a cross-fade and fallback
 * drawables. The URL methods prefix ApiUrls.baseHost to any path not starting with "http". They
 * skip the load when the context, view or URL is null. Every method is static and synchronized and
 * only configures the request; any exception thrown while doing so is printed and swallowed rather
 * than passed to the caller.
 */
package com.jalvirix.common.image2;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.Glide;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.CommonUtils;
import com.quanliucheng.jxrmyy.R;

public class ImageLoader {

  /**
   * Shows the image cropped to a circle, with ic_personage as both placeholder and error image.
   */
  public static synchronized void loadImage(String pUrl, ImageView pImvLogo, Context pCtx) {
    if ((pUrl == null) || (CommonUtils.isBlank(pUrl) && (pUrl.equals("0") || pUrl.toLowerCase().equals("null")))) {
      return;
    }
    if (!pUrl.startsWith("http")) {
      // A value such as "/upload/a.png" becomes baseHost followed by "/upload/a.png". "https" URLs
      // also start with "http" and are left alone.
      pUrl = ApiUrls.baseHost + pUrl;
    }
    if (pCtx != null && pImvLogo != null) {
      try {
        Glide.with(pCtx)
                .load(pUrl)
                .transform(new BitmapTransformation[]{new CircleCropTransform(pCtx)})//圆形图
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_personage)
                .error(R.drawable.ic_personage)
                .crossFade().into(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  /**
   * Loads a drawable resource id with the caller's transform, falling back to empty_photo.
   */
  public static synchronized void loadCircleImage(int photoId, ImageView imageView, Context context,
      CircleCropTransform transform) {
    if (context == null || imageView == null) {
      return;
    }
    try {
      Glide.with(context)
              .load(photoId)
              .transform(new BitmapTransformation[]{transform})//圆形图
              .diskCacheStrategy(DiskCacheStrategy.ALL)
              .placeholder(R.drawable.empty_photo)
              .error(R.drawable.empty_photo)
              .crossFade().into(imageView);
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Loads a drawable resource without any transformation.
   */
  public static synchronized void loadResourceImage(int pUrl, ImageView pImvLogo, Context pCtx) {
    if (pCtx != null && pImvLogo != null) {
      try {
        Glide.with(pCtx)
                .load(pUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.empty_photo)
                .error(R.drawable.empty_photo)
                .crossFade().into(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }


  /**
   * Nothing is shown while loading; empty_photo appears only on error.
   */
  public static synchronized void loadImageNoPlaceholder(String pUrl, ImageView pImvLogo, Context pCtx) {
    if(pUrl!=null&&!pUrl.startsWith("http")){
      pUrl=ApiUrls.baseHost+pUrl;
    }
    if (pCtx != null && pImvLogo != null && pUrl != null) {
      try {
        Glide.with(pCtx)
                .load(pUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.empty_photo)
                .crossFade().into(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  /**
   * Like loadImageNoPlaceholder, but the caller supplies the error drawable as a resource id.
   */
  public static synchronized void loadImageWithError(Context context,String pUrl, ImageView pImvLogo, int errorId) {
    if(pUrl!=null&&!pUrl.startsWith("http")){
      pUrl=ApiUrls.baseHost+pUrl;
    }
    if (context != null && pImvLogo != null && pUrl != null) {
      try {
        Glide.with(context)
                .load(pUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(errorId)
                .crossFade().into(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }
}
