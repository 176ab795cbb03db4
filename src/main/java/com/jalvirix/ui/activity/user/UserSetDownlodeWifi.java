/*
 * Screen with one switch for "auto_download_pdf", kept in the default SharedPreferences. Each
 * toggle updates autoDownloadPdf and the hint, notifies CallbackDispatcher, then saves the value.
 * The listener is attached before the saved value (default true) is applied to the switch.
 */
package com.jalvirix.ui.activity.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.view.UISwitchButton;
import com.quanliucheng.jxrmyy.R;

//仅WiFi下自动下载设置
public class UserSetDownlodeWifi extends Activity {

    private static final String TAG = "UserSetDownlodeWifi";
    private UISwitchButton wifiSwitch;
    /**
     * Mirrors the switch's last reported state; it is passed to the dispatcher and then saved.
     */
    boolean autoDownloadPdf = false;
    private TextView settingsHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_downlode_wifi);
        initViews();
        bindListeners();
    }

    public void initViews() {
        wifiSwitch = (UISwitchButton) findViewById(R.id.onlywifidownloadManagement_UISB);
        // Logs the switch's layout state, before bindListeners applies the saved value.
        LogManager.logDebug(TAG, "state=" + wifiSwitch.isChecked());
        settingsHintView = (TextView) findViewById(R.id.netsettext);
        CommonUtils.bindBackButton(this);
    }

    public void bindListeners() {
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                if (isChecked) {
                    autoDownloadPdf = true;
                    settingsHintView.setText(R.string.downloadset);
                    Log.v(">>>>>","2222");
                } else {
                    autoDownloadPdf = false;
                    settingsHintView.setText(R.string.downloadset);
                }
                // Listeners are told about the new value before it is written, so one that reads
                // the preference during dispatch may still see the old value.
                CallbackDispatcher.getInstance().dispatchToggle(autoDownloadPdf);
                saveAutoDownload(autoDownloadPdf);
            }
        });
        wifiSwitch.setChecked(loadAutoDownload());
    }


    private void saveAutoDownload(boolean ad) {
        // commit() writes synchronously; the success value it returns is ignored.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_download_pdf", ad).commit();

    }


    private boolean loadAutoDownload() {
        // The default is true, as its readers take it: automatic download stays on until turned off.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_download_pdf", true);
    }


    private void persistAutoDownload(boolean autoDownloadPdf) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_download_pdf", autoDownloadPdf).commit();
    }

    /**
     * Width of the display in pixels, read from the given context's resources.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
