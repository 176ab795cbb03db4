/*
 * Declares an empty activity that adds nothing to BaseActivity.
 */
package com.jalvirix.ui.activity.user;

import com.jalvirix.ui.base.BaseActivity;

public class AddCitizenActivity extends BaseActivity {
}
