/*
 * Lets the user pick a radio channel from a wheel, step the maximum video frame count, and toggle
 * the image information display. initView reads the launching intent's "channel", "is5g" and
 * "information" extras, builds the wheel list (eight 5G entries first when is5g is set, then 2.4G
 * channels 1 to 13), and turns the channel number into a wheel position. The frame count and
 * information switch take effect at once through MainActivity's static maxFrames and instance. The
 * chosen channel only goes back to the caller, as the "channel" extra, when select is pressed.
 */
package com.mimero.wirelessusg3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The setting activity, to show the devices settings.
 */
public class SettingActivity extends Activity implements View.OnClickListener{

    LoopView wheelView;
    TextView closeButton;
    TextView selectButton;
    TextView maxVideoText;
    TextView addButton;
    TextView minusButton;
    Switch infoSwitch;

    /**
     * Wheel labels; each ends in "CHANNEL " plus the number, which onIndexChanged parses back.
     */
    ArrayList<String> channelNames;
    /**
     * Holds the channel number from the intent until initView turns it into a 1-based wheel
     * position.
     */
    private int channelIndex;
    private boolean is5g;

    /**
     * Channel number returned on select; it stays the channel the screen was opened with if the
     * wheel never reports an index change.
     */
    private int selectedChannel = 1;

    void initView() {
        closeButton = (TextView) findViewById(R.id.setting_close);
        closeButton.setOnClickListener(this);
        selectButton = (TextView) findViewById(R.id.setting_select);
        selectButton.setOnClickListener(this);

        wheelView = (LoopView) findViewById(R.id.setting_wheelview);

        maxVideoText = (TextView) findViewById(R.id.setting_video_max);
        maxVideoText.setText(MainActivity.maxFrames + "");

        addButton = (TextView) findViewById(R.id.setting_add);
        addButton.setOnClickListener(this);
        minusButton = (TextView) findViewById(R.id.setting_minus);
        minusButton.setOnClickListener(this);

        infoSwitch = (Switch) findViewById(R.id.setting_switch);
        // The switch starts off when the caller sends no "information" extra.
        boolean b = getIntent().getBooleanExtra("information", false);
        infoSwitch.setChecked(b);
        infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d("tttt", "onCheckedChanged: " + isChecked);
                // Each toggle shows or hides the image information and stores it under
                // "SHOW_INFOOMATION"; commit writes synchronously.
                MainActivity.instance.setShowInformation(isChecked);
                SharedPreferences p = PreferencesHelper.getPreferences(MainActivity.instance);
                SharedPreferences.Editor e = p.edit();
                e.putBoolean("SHOW_INFOOMATION", isChecked);
                e.commit();
            }
        });

        // Defaults to channel 1 when the caller gives none.
        channelIndex = getIntent().getIntExtra("channel", 1);
        selectedChannel = channelIndex;
        channelNames = new ArrayList<String>();
        is5g = getIntent().getBooleanExtra("is5g", false);
        if (is5g) {
            channelNames.add(new String("5G CHANNEL 40"));
            channelNames.add(new String("5G CHANNEL 44"));
            channelNames.add(new String("5G CHANNEL 48"));
            channelNames.add(new String("5G CHANNEL 149"));
            channelNames.add(new String("5G CHANNEL 153"));
            channelNames.add(new String("5G CHANNEL 157"));
            channelNames.add(new String("5G CHANNEL 161"));
            channelNames.add(new String("5G CHANNEL 165"));
        }
        // 2.4G entries always follow, so without 5G the list is just channels 1 to 13 and a
        // channel number already equals its 1-based position, which is why the lookup below runs
        // only for 5G.
        for (int i = 1; i <= 13; i++) {
            channelNames.add(new String("2.4G CHANNEL " + i));
        }

        // Turns the channel number into a 1-based list position, e.g. 149 becomes 4 and 2.4G
        // channel 6 becomes 14. The leading space keeps 1 from matching 11 or 161. If nothing
        // matches, the number is kept as it is; one past the list (5G channel 36 has no entry)
        // starts the wheel at the first entry.
        if(is5g) {
            // find the list position of the current channel number
            for (int j = 0; j < channelNames.size(); j++) {
                if(channelNames.get(j).endsWith(" "+channelIndex)) {
                    Log.d("tttt", "initView: "+j);
                    channelIndex = j + 1;
                    break;
                }
            }
        }
        if (channelIndex > channelNames.size())
            channelIndex = 1;

        wheelView.setListener(new OnIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                // index is 0-based. For "5G CHANNEL 149", indexOf finds the start of "CHANNEL "
                // and skipping its 8 characters leaves "149", which parses to 149.
                String text = channelNames.get(index);
                int position = text.indexOf("CHANNEL ");
                String substring = text.substring(position + 8);
                selectedChannel = Integer.parseInt(substring);
            }
        });
        // The positions are set after the items; setInitPosition takes the 0-based index, so 5G
        // channel 149 (position 4) starts at index 3.
        wheelView.setItems(channelNames);
        wheelView.setTextSize(18F);
        wheelView.disableLoop();
        wheelView.selectChannel(is5g, channelIndex);
        wheelView.setInitPosition(channelIndex - 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.setting_close:
                // Finishing without setResult leaves the caller with the default canceled result,
                // so a changed wheel choice is dropped.
                finish();
                break;
            // Minus steps the frame limit down through 1000, 500, 200, 100 and wraps from 100 back
            // to 1000; any other value resets to 100.
            case R.id.setting_minus:
            {
                int i = MainActivity.maxFrames;
                switch (i){
                    case 100:
                        maxVideoText.setText(1000 +"");
                        i = 1000;
                        break;
                    case 200:
                        maxVideoText.setText(100 + "");
                        i = 100;
                        break;
                    case 500:
                        maxVideoText.setText(200 + "");
                        i = 200;
                        break;
                    case 1000:
                        maxVideoText.setText(500 + "");
                        i = 500;
                        break;
                    default:
                        maxVideoText.setText(100 + "");
                        i = 100;
                        break;
                }
                // The static field is written directly, so the new limit is shared with
                // MainActivity without going through the activity result.
                MainActivity.maxFrames = i;
                break;
            }
            // Add cycles the other way: 100 to 200 to 500 to 1000 and back to 100; unknown values
            // also reset to 100.
            case R.id.setting_add:
            {
                int i = MainActivity.maxFrames;
                switch (i){
                    case 100:
                        maxVideoText.setText(200 +"");
                        i = 200;
                        break;
                    case 200:
                        maxVideoText.setText(500 + "");
                        i = 500;
                        break;
                    case 500:
                        maxVideoText.setText(1000 + "");
                        i = 1000;
                        break;
                    case 1000:
                        maxVideoText.setText(100 + "");
                        i = 100;
                        break;
                    default:
                        maxVideoText.setText(100 + "");
                        i = 100;
                        break;
                }
                MainActivity.maxFrames = i;
                break;
            }
            // The channel is written into the launching intent itself and returned with RESULT_OK;
            // it is the number parsed from the wheel label, not a list position.
            case R.id.setting_select:
                Intent intent = getIntent();
                Bundle b = new Bundle();
                b.putInt("channel", selectedChannel);
                intent.putExtras(b);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initView looks up its views in the layout set just above, so it must run after
        // setContentView.
        initView();
    }


}
