/*
 * Wires an Activity's title bar by looking up the views with ids backBtn and title in the
 * activity's current layout and setting the title text. The back button then calls a registered
 * BackListener, or finishes the activity when none is set. The layout must already be set and
 * contain both ids; otherwise findViewById returns null and the constructor throws when it uses
 * the missing view.
 */
package com.jalvirix.common.log;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.quanliucheng.jxrmyy.R;

public class TitleBarHelper{
    private TextView titleView;

    private Button backButton;

    private Activity activity;

    public static TitleBarHelper create(@NonNull Activity activity,int title, String text){
        return new TitleBarHelper(activity,title,text);
    }

    private TitleBarHelper(Activity activity,int title, String text){
        this.activity = activity;
        backButton = (Button)activity.findViewById(R.id.backBtn);
        titleView = (TextView)activity.findViewById(R.id.title);
        // A blank text leaves the title from the layout unchanged.
        if(!CommonUtils.isBlank(text)){
            titleView.setText(text);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(View v) {
                // Reports the click to the GrowingIO agent before handling it.
                VdsAgent.onClick(this, v);
                // The field is read at click time, so setBackListener takes effect whenever it is
                // called. Passing null restores the default finish behaviour.
                if(backListener!=null){
                    backListener.onBack();
                }else{
                    TitleBarHelper.this.activity.finish();
                }
            }
        });
    }

    private BackListener backListener;

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    public interface BackListener{
        void onBack();
    }
}
