package com.jalvirix.ui.activity.user;

import com.jalvirix.ui.base.BaseActivity;

/**
 * 健康卡添加
 */
public class AddHealthActivity extends BaseActivity {
}
