/*
 * Lets the user pick the normal or satellite map and stores the choice as a code through
 * AllSafeStorage. Tapping a row makes that row's box the only checked one, and the check event
 * that follows saves the code. The stored code is shown again the next time the screen opens.
 */
package com.galreria.allsafeF.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;

public class MapSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private View xLinearLayout_Normal;
    private CheckBox xCheckBox_Normal;

    private View xLinearLayout_Satellite;
    private CheckBox xCheckBox_Satellite;
    /**
     * Code to store on the next check event; onClick sets it before checking a box, so
     * onCheckedChanged reads the new value.
     */
    private int saveCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_setting);
        setTitle(R.string.MapSetting_Title);
        setLeftIcon(R.drawable.common_back);

        xLinearLayout_Normal = findViewById(R.id.LinearLayout_Normal);
        xCheckBox_Normal = (CheckBox) findViewById(R.id.CheckBox_Normal);
        xLinearLayout_Satellite = findViewById(R.id.LinearLayout_Satellite);
        xCheckBox_Satellite = (CheckBox) findViewById(R.id.CheckBox_Satellite);

        xLinearLayout_Normal.setOnClickListener(this);
        xLinearLayout_Satellite.setOnClickListener(this);

        // Runs before the listeners below are set, so checking the stored box here does not
        // trigger a save.
        onCheckSaveData();

        xCheckBox_Normal.setOnCheckedChangeListener(this);
        xCheckBox_Satellite.setOnCheckedChangeListener(this);
    }

    // map setting codes: 1 = normal, 2 = satellite
    private void onCheckSaveData() {
        switch (AllSafeStorage.getInstance().getMapSetting(getApplicationContext())) {
            case 1: {
                xCheckBox_Normal.setChecked(true);
                break;
            }
            case 2: {
                xCheckBox_Satellite.setChecked(true);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two rows are registered for clicks; both boxes are cleared first so exactly one
        // is left checked after the switch below.
        if (v instanceof LinearLayout) {
            xCheckBox_Normal.setChecked(false);
            xCheckBox_Satellite.setChecked(false);
        }

        switch (v.getId()) {

            case R.id.LinearLayout_Normal: {
                // Set before setChecked(true), because that call fires onCheckedChanged, which
                // saves saveCode. For example, tapping the satellite row sets 2, checks its box,
                // and 2 is stored.
                saveCode = 1;
                xCheckBox_Normal.setChecked(true);
                break;
            }
            case R.id.LinearLayout_Satellite: {
                saveCode = 2;
                xCheckBox_Satellite.setChecked(true);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onClickTopBarButton(int resId_Button) {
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The unchecking events from the clearing step in onClick are ignored; only a box turning
        // on saves.
        if (isChecked) {
            AllSafeStorage.getInstance().setMapSetting(getApplicationContext(), saveCode);
        }
    }
}
