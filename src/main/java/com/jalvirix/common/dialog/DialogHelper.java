/*
 * Builds and shows the app's modal dialogs: confirmation prompts, list pickers and a simple select
 * list, each sized to three quarters of the screen width. Most methods create a Dialog with a
 * custom style and inflate a layout. They wire the caller's listeners onto its buttons or list,
 * show it through VdsAgent.showDialog and return it. The title-and-message prompts share
 * createDialogView, which stores the new dialog in the static currentDialog field; those methods
 * then fill that view and return the same field, so they must run one at a time.
 */
package com.jalvirix.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.ui.adapter.SwitchPersonAdapter;
import com.quanliucheng.jxrmyy.R;

import java.util.List;

public class DialogHelper {
  /**
   * Holds the dialog most recently made by createDialogView. Each call replaces it, and the
   * dial-number cancel handler dismisses whatever it holds at click time.
   */
  private static Dialog currentDialog;

  /**
   * Not cancelable by back press or outside touch, so the dialog closes only when the caller's
   * listener dismisses it. That listener receives both the confirm and cancel buttons and can tell
   * them apart by view id.
   */
  public static Dialog showUserOutDialog(Context context, View.OnClickListener clickListener) {
    Dialog dialog = new Dialog(context, R.style.upload_dialog);

    // Width is 75% of the screen, rounded, e.g. 1080 px gives 810; height wraps the content.
    int windowWidth = Math.round(CommonUtils.screenWidth(context) * 0.75f);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    View v = View.inflate(context, R.layout.dialog_useronline, null);
    dialog.addContentView(v, layoutParams);

    View sureBtn = v.findViewById(R.id.userout_btn_sure);
    View cancleBtn = v.findViewById(R.id.userout_btn_cancel);

    sureBtn.setOnClickListener(clickListener);
    cancleBtn.setOnClickListener(clickListener);
    VdsAgent.showDialog(dialog);
    return dialog;
  }

  /**
   * Same non-cancelable two-button form as showUserOutDialog with another layout. Both layouts
   * must contain the userout_btn_sure and userout_btn_cancel ids, or findViewById returns null and
   * setOnClickListener throws.
   */
  public static Dialog showUserLoginOtherDeviceDialog(Context context, View.OnClickListener clickListener) {
    Dialog dialog = new Dialog(context, R.style.upload_dialog);

    int windowWidth = Math.round(CommonUtils.screenWidth(context) * 0.75f);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    View v = View.inflate(context, R.layout.dialog_userloginotherdevice, null);
    dialog.addContentView(v, layoutParams);

    View sureBtn = v.findViewById(R.id.userout_btn_sure);
    View cancleBtn = v.findViewById(R.id.userout_btn_cancel);

    sureBtn.setOnClickListener(clickListener);
    cancleBtn.setOnClickListener(clickListener);
    VdsAgent.showDialog(dialog);
    return dialog;
  }

  /**
   * Cancelable by back press or outside touch. The dialog does not dismiss itself on item click,
   * so the item listener must do so.
   */
  public static Dialog showListDialog(Context context, AdapterView.OnItemClickListener itemClickListener,
      ListAdapter adapter) {
    Dialog dialog = new Dialog(context, R.style.upload_dialog);

    int windowWidth = Math.round(CommonUtils.screenWidth(context) * 0.75f);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);

    View v = View.inflate(context, R.layout.dialog_list, null);
    dialog.addContentView(v, layoutParams);

    ListView listview = (ListView) v.findViewById(R.id.list);

    listview.setOnItemClickListener(itemClickListener);

    listview.setAdapter(adapter);
      VdsAgent.showDialog(dialog);
    return dialog;
  }

  /**
   * Like showListDialog with layout dialog_list_2, plus a layout_add_person row that gets its own
   * click listener.
   */
  public static Dialog showListDialogWithAddPerson(Context context, AdapterView.OnItemClickListener itemClickListener,
      ListAdapter adapter, View.OnClickListener addPersonClickListener) {
    Dialog dialog = new Dialog(context, R.style.upload_dialog);

    int windowWidth = Math.round(CommonUtils.screenWidth(context) * 0.75f);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);

    View v = View.inflate(context, R.layout.dialog_list_2, null);
    dialog.addContentView(v, layoutParams);

    ListView listview = (ListView) v.findViewById(R.id.list);
    listview.setOnItemClickListener(itemClickListener);
    listview.setAdapter(adapter);

    View addLayout = v.findViewById(R.id.layout_add_person);
    addLayout.setOnClickListener(addPersonClickListener);
      VdsAgent.showDialog(dialog);
    return dialog;
  }

  /**
   * Same as showListDialog but inflates dialog_card_list.
   */
  public static Dialog showCardListDialog(Context context, AdapterView.OnItemClickListener itemClickListener,
      ListAdapter adapter) {
    Dialog dialog = new Dialog(context, R.style.upload_dialog);

    int windowWidth = Math.round(CommonUtils.screenWidth(context) * 0.75f);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);

    View v = View.inflate(context, R.layout.dialog_card_list, null);
    dialog.addContentView(v, layoutParams);

    ListView listview = (ListView) v.findViewById(R.id.list);

    listview.setOnItemClickListener(itemClickListener);

    listview.setAdapter(adapter);
      VdsAgent.showDialog(dialog);
    return dialog;
  }


  /**
   * Uses the plain dialog style and sets the content on the window after the dialog is shown,
   * passing the 75% width params. The confirm button is tagged true so a shared listener can tell
   * it from cancel, whose tag stays null.
   */
  public static Dialog showDeleteFriendDialog(Context context, View.OnClickListener clickListener) {
    View v = LayoutInflater.from(context)
        .inflate(R.layout.activity_user_deletefriend, null);

    Dialog dialog = new Dialog(context, R.style.dialog);
    int windowWidth = Math.round(CommonUtils.screenWidth(context) * 0.75f);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    VdsAgent.showDialog(dialog);
    dialog.getWindow()
        .setContentView(v, layoutParams);

    Button sureBtn = (Button) v.findViewById(R.id.userout_btn_sure);
    Button cancelBtn = (Button) v.findViewById(R.id.userout_btn_cancel);
    sureBtn.setTag(true);
    sureBtn.setOnClickListener(clickListener);
    cancelBtn.setOnClickListener(clickListener);
    VdsAgent.showDialog(dialog);
    return dialog;
  }

  /**
   * Creates, shows and stores in currentDialog a cancelable dialog with the dialog_take_no layout.
   * It returns the root view so callers can fill the title, description and buttons after the
   * dialog is on screen.
   */
  private static View createDialogView(Context context) {
    View v = LayoutInflater.from(context)
        .inflate(R.layout.dialog_take_no, null);
    currentDialog = new Dialog(context, R.style.dialog);
    int windowWidth = Math.round(CommonUtils.screenWidth(context) * 0.75f);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
    currentDialog.setCancelable(true);
    currentDialog.setCanceledOnTouchOutside(true);
    VdsAgent.showDialog(currentDialog);
    currentDialog.getWindow()
        .setContentView(v, layoutParams);
    return v;
  }

  /**
   * title and cotent are string resource ids. An empty sureText keeps the layout's label, and
   * cancel false removes the cancel button with GONE. Both buttons go to clickListener, with the
   * confirm button tagged true.
   */
  public static Dialog showTwoButtonDialog(Context context, int title, int cotent, String sureText,
      boolean cancel, View.OnClickListener clickListener) {
    View v = createDialogView(context);
    TextView titleTv = (TextView) v.findViewById(R.id.tv_content);
    TextView contentTv = (TextView) v.findViewById(R.id.tv_content_desc);
    titleTv.setText(title);
    contentTv.setText(cotent);
    Button sureBtn = (Button) v.findViewById(R.id.userout_btn_sure);
    Button cancelBtn = (Button) v.findViewById(R.id.userout_btn_cancel);
    if (!TextUtils.isEmpty(sureText)) {
      sureBtn.setText("" + sureText);
    }
    if (!cancel) {
      cancelBtn.setVisibility(View.GONE);
    }

    sureBtn.setTag(true);
    sureBtn.setOnClickListener(clickListener);
    cancelBtn.setOnClickListener(clickListener);

    return currentDialog;
  }

  /**
   * Hides the confirm button and relabels the cancel button as the only visible action, so
   * clickListener receives the cancel button, whose tag is not set.
   */
  public static Dialog showOneButtonDialog(Context context, int title, int cotent,
      View.OnClickListener clickListener) {
    View v = createDialogView(context);
    TextView titleTv = (TextView) v.findViewById(R.id.tv_content);
    TextView contentTv = (TextView) v.findViewById(R.id.tv_content_desc);
    titleTv.setText(title);
    contentTv.setText(cotent);
    Button sureBtn = (Button) v.findViewById(R.id.userout_btn_sure);
    sureBtn.setVisibility(View.GONE);
    Button cancelBtn = (Button) v.findViewById(R.id.userout_btn_cancel);

    sureBtn.setTag(true);
    cancelBtn.setOnClickListener(clickListener);
    cancelBtn.setText("确定");
    return currentDialog;
  }

  /**
   * Takes plain strings rather than resource ids. Cancel only dismisses currentDialog, while the
   * confirm button, relabeled for dialing, goes to clickListener with tag true.
   */
  public static Dialog showDialNumberDialog(Context context, String title, String content,
      View.OnClickListener clickListener) {
    View v = createDialogView(context);
    TextView titleTv = (TextView) v.findViewById(R.id.tv_content);
    TextView contentTv = (TextView) v.findViewById(R.id.tv_content_desc);
    titleTv.setText(title);
    contentTv.setText(content);
    Button sureBtn = (Button) v.findViewById(R.id.userout_btn_sure);
    Button cancelBtn = (Button) v.findViewById(R.id.userout_btn_cancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      @Instrumented
      public void onClick(View v) {
        VdsAgent.onClick(this, v);
        currentDialog.dismiss();
      }
    });
    sureBtn.setText("拨号");
    sureBtn.setTag(true);
    sureBtn.setOnClickListener(clickListener);

    return currentDialog;
  }

  /**
   * Builds an AlertDialog around dialog_card_list, filled by a SwitchPersonAdapter over datas. A
   * tap dismisses the dialog first and then reports the row position to listener, which may be
   * null.
   */
  public static Dialog showSelectDialog(Context context, List<String> datas,
      final ItemSelectListener listener) {
    View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.dialog_card_list,
        null);
    final ListView listView = (ListView) view.findViewById(R.id.list);

    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
    alertBuilder.setView(view);

    final SwitchPersonAdapter adapter = new SwitchPersonAdapter(context, datas);

    listView.setAdapter(adapter);
    final AlertDialog alertDialog = alertBuilder.create();
    VdsAgent.showDialog(alertDialog);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      @Instrumented
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        if (alertDialog != null) {
          alertDialog.dismiss();
        }
        if (listener != null) {
          listener.onItemSelected(position);
        }
      }
    });

    return alertDialog;
  }

  /**
   * Receives the zero-based position of the row picked in showSelectDialog.
   */
  public interface ItemSelectListener {
    void onItemSelected(int position);
  }
}
