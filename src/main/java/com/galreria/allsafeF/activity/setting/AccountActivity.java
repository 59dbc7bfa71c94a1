/*
 * Shows the account settings screen with two rows: one opens the password change screen and the
 * other opens the ID deletion screen. Both rows share this activity as their click listener, and
 * onClick tells them apart by view id. The top bar's left button, given a back icon, closes the
 * screen, and other top bar buttons are ignored.
 */
package com.galreria.allsafeF.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.setting.account.ChangePasswordActivity;
import com.galreria.allsafeF.activity.setting.account.DeleteIDActivity;
import com.galreria.allsafeF.base.BaseActivity;

public class AccountActivity extends BaseActivity implements View.OnClickListener {
    private View xLinearLayout_ChangePassword;
    private View xLinearLayout_DeleteID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        setTitle(R.string.Account_Title);
        setLeftIcon(R.drawable.common_back);

        xLinearLayout_ChangePassword = findViewById(R.id.LinearLayout_ChangePassword);
        xLinearLayout_DeleteID = findViewById(R.id.LinearLayout_DeleteID);

        // The listeners are set only after both rows are found, so each tap reaches onClick with
        // its row's id.
        xLinearLayout_ChangePassword.setOnClickListener(this);
        xLinearLayout_DeleteID.setOnClickListener(this);
    }

    @Override
    public void onClickTopBarButton(int resId_Button) {
        // Only the left button is handled; finishing returns to the screen that started this one.
        switch (resId_Button) {
            case R.id.top_left: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LinearLayout_ChangePassword: {
                // No result is expected back, and this screen stays on the stack beneath the one
                // it starts.
                Intent xIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                startActivity(xIntent);
                break;
            }
            case R.id.LinearLayout_DeleteID: {
                Intent xIntent = new Intent(getApplicationContext(), DeleteIDActivity.class);
                startActivity(xIntent);
                break;
            }
            default:
                break;
        }
    }

}
