package com.jalvirix.common.image2;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.d.b.c_2;
import com.bumptech.glide.d.d.a.e_2;
import com.bumptech.glide.l;
import com.jalvirix.common.constants.ApiUrls;
import com.jalvirix.common.utils.CommonUtils;
import com.quanliucheng.jxrmyy.R;

public class ImageLoader {

  public static synchronized void loadImage(String pUrl, ImageView pImvLogo, Context pCtx) {
    if ((pUrl == null) || (CommonUtils.isBlank(pUrl) && (pUrl.equals("0") || pUrl.toLowerCase().equals("null")))) {
      return;
    }
    if (!pUrl.startsWith("http")) {
      pUrl = ApiUrls.baseHost + pUrl;
    }
    if (pCtx != null && pImvLogo != null) {
      try {
        l.c(pCtx)
                .a(pUrl)
                .a(new e_2[]{new CircleCropTransform(pCtx)})//圆形图
                .a(c_2.ALL)
                .j(R.drawable.ic_personage)
                .d(R.drawable.ic_personage)
                .g().a(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  public static synchronized void loadCircleImage(int photoId, ImageView imageView, Context context,
      CircleCropTransform transform) {
    if (context == null || imageView == null) {
      return;
    }
    try {
      l.c(context)
              .a(photoId)
              .a(new e_2[]{transform})//圆形图
              .a(c_2.ALL)
              .j(R.drawable.empty_photo)
              .d(R.drawable.empty_photo)
              .g().a(imageView);
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  public static synchronized void loadResourceImage(int pUrl, ImageView pImvLogo, Context pCtx) {
    if (pCtx != null && pImvLogo != null) {
      try {
        l.c(pCtx)
                .a(pUrl)
                .a(c_2.ALL)
                .j(R.drawable.empty_photo)
                .d(R.drawable.empty_photo)
                .g().a(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }


  public static synchronized void loadImageNoPlaceholder(String pUrl, ImageView pImvLogo, Context pCtx) {
    if(pUrl!=null&&!pUrl.startsWith("http")){
      pUrl=ApiUrls.baseHost+pUrl;
    }
    if (pCtx != null && pImvLogo != null && pUrl != null) {
      try {
        l.c(pCtx)
                .a(pUrl)
                .a(c_2.ALL)
                .d(R.drawable.empty_photo)
                .g().a(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  public static synchronized void loadImageWithError(Context context,String pUrl, ImageView pImvLogo, int errorId) {
    if(pUrl!=null&&!pUrl.startsWith("http")){
      pUrl=ApiUrls.baseHost+pUrl;
    }
    if (context != null && pImvLogo != null && pUrl != null) {
      try {
        l.c(context)
                .a(pUrl)
                .a(c_2.ALL)
                .d(errorId)
                .g().a(pImvLogo);
      }catch (Exception e){
        e.printStackTrace();
      }
    }
  }
}
