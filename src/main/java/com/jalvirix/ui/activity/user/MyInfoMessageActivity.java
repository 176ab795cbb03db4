/*
 * Lets the user turn message notifications, voice alerts, vibration alerts and do-not-disturb on
 * or off, and keeps each choice as a boolean in the default SharedPreferences. onCreate inflates
 * the layout, finds the switches, attaches the listeners and then loads the stored states into the
 * switches. Each listener updates its in-memory flag and writes the matching preference key; the
 * voice, vibration and do-not-disturb listeners also pass the new value to
 * CallbackDispatcher.dispatchToggle. The master switch drives the other two: turning it off hides
 * and unchecks the voice and vibration rows, and turning it on shows and checks them.
 */
package com.jalvirix.ui.activity.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.log.CallbackDispatcher;
import com.jalvirix.common.log.LogManager;
import com.jalvirix.common.log.SharedPrefsUtils;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.UISwitchButton;
import com.quanliucheng.jxrmyy.R;

public class MyInfoMessageActivity extends BaseActivity{
	
	private UISwitchButton newMessageSwitch,shockSwitch,disturbSwitch,voiceSwitch;
	private LinearLayout voiceLayout,shockLayout;
	private SharedPrefsUtils settings = new SharedPrefsUtils();
	/**
	 * In-memory copies of the four switch states. The listeners set them and pass them to the save
	 * methods, but the load methods read preferences directly, not these fields.
	 */
	private boolean newMessageEnabled = true;
	private boolean disturbEnabled = false;
	private boolean voiceEnabled = true;
	private boolean shockEnabled = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_message);
		initViews();
		// setListeners attaches the listeners and also loads the stored values, so the switches
		// already show the preferences before syncSwitches runs.
		setListeners();
		syncSwitches();
	}

	void initViews() {
		this.newMessageSwitch = (UISwitchButton)findViewById(R.id.newmessageManagement_UISB);
		this.disturbSwitch = (UISwitchButton)findViewById(R.id.newdisturbingManagement_UISB);
		this.voiceSwitch = (UISwitchButton)findViewById(R.id.newvoiceManagement_UISB);
		this.shockSwitch = (UISwitchButton)findViewById(R.id.newshockManagement_UISB);
		this.voiceLayout = (LinearLayout)findViewById(R.id.voice_layout);
		this.shockLayout = (LinearLayout)findViewById(R.id.shock_layout);
		// This runs before any listener is attached, so it sets the first look without saving
		// anything; the stored value applied later replaces it.
		this.disturbSwitch.setChecked(true);
		CommonUtils.bindBackButton(this);
	}
	
	void setListeners(){
		
		
		newMessageSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean flag) {
				VdsAgent.onCheckedChanged(this, buttonView, flag);
				// Turning the master switch off also unchecks voice and vibration. Setting those
				// switches runs their own listeners, which save and dispatch the same false values
				// before the three saves below run.
				if (!flag) {
					newMessageEnabled = false;
					voiceEnabled = false;
					shockEnabled = false;
					
					voiceLayout.setVisibility(View.GONE);
					shockLayout.setVisibility(View.GONE);
					shockSwitch.setChecked(false);
					voiceSwitch.setChecked(false);
				} else {
					newMessageEnabled = true;
					voiceEnabled = true;
					shockEnabled = true;
					voiceLayout.setVisibility(View.VISIBLE);
					shockLayout.setVisibility(View.VISIBLE);
					shockSwitch.setChecked(true);
					voiceSwitch.setChecked(true);
				}
				// All three are saved together so the stored voice and vibration values match the
				// master switch after it changes; for example, switching it off stores false under
				// auto_newmessage, auto_voice and auto_shock.
				saveNewMessage(newMessageEnabled);
				saveVoice(voiceEnabled);
				saveShock(shockEnabled);
				notifySettingsChanged();
			}			
		});
		
		voiceSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				voiceEnabled = isChecked;
				CallbackDispatcher.getInstance().dispatchToggle(voiceEnabled);
				saveVoice(voiceEnabled);
				notifySettingsChanged();
			}
			
		});
		
		shockSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				shockEnabled = isChecked;
				CallbackDispatcher.getInstance().dispatchToggle(shockEnabled);
				saveShock(shockEnabled);
				notifySettingsChanged();
			}			
		});
		
		disturbSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				// Turning do-not-disturb on shows a long toast. Both directions dispatch the new
				// value and store it under auto_disturing, the same key loadDisturbing reads.
				if (isChecked) {
					disturbEnabled= true;
					Toast toast = Toast.makeText(MyInfoMessageActivity.this, "000000", Toast.LENGTH_LONG);
					VdsAgent.showToast(toast);
				} else {
					disturbEnabled= false;
				}
				CallbackDispatcher.getInstance().dispatchToggle(disturbEnabled);
				saveDisturbing(disturbEnabled);
			}			
		});
		
		// This runs after the listeners are attached, so a stored value that differs from a
		// switch's current state fires that switch's listener. The master switch goes first: if
		// auto_newmessage is false, its listener writes false for voice and vibration, so the next
		// two lines read those new values instead of what was stored before.
		newMessageSwitch.setChecked(loadNewMessage());
		voiceSwitch.setChecked(loadVoice());
		shockSwitch.setChecked(loadShock());
		disturbSwitch.setChecked(loadDisturbing());
	}
	
	/**
	 * Reapplies the stored states. setListeners has just loaded the same values, so switches that
	 * already match are not changed.
	 */
	private void syncSwitches() {
		newMessageSwitch.setChecked(loadNewMessage());
		voiceSwitch.setChecked(loadVoice());
		shockSwitch.setChecked(loadShock());
		disturbSwitch.setChecked(loadDisturbing());
	}
	
	private void notifySettingsChanged() {
	}
	
	// 保存新信息开关按钮的状态
	void saveNewMessage(boolean flag) {
		// commit writes the value before returning, so a load right after it sees the new state.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("auto_newmessage", flag);
        editor.commit();
	}
	// 保存语音按钮的状态
	void saveVoice(boolean flag) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_voice", flag).commit();
	}
	// 保存震动提示按钮的状态
	void saveShock(boolean flag){
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_shock", flag).commit();
	}
	// 保存免打扰按钮的状态设置
	void saveDisturbing(boolean flag){
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("auto_disturing", flag).commit(); 
	}
	
	//读取新信息开关按钮的状态
 	private boolean loadNewMessage(){
		// Reads the key twice, once for the debug log and once for the result; a missing key
		// counts as true.
		LogManager.logDebug("---------++++" + PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_newmessage", true));
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_newmessage", true);
	}
	
 	private boolean loadVoice(){
 		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_voice", true);
	}
 	private boolean loadShock(){
 		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_shock", true);
	}
 	private boolean loadDisturbing(){
 		// Like the other loads, a missing key defaults to true, so do-not-disturb reads as on when
 		// nothing has been stored yet.
 		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_disturing", true); 
	}
  
}
