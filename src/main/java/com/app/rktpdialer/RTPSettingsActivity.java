/*
 * Screen for editing nine numeric RTP settings. Rows are found by position in a layout, each
 * labelled from propertiesName and filled from SharedPreferences. Saving writes every row both
 * back to preferences and as name=value lines to config_rtp.cfg at the external storage root.
 */
package com.app.rktpdialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RTPSettingsActivity extends AppCompatActivity implements View.OnClickListener

{
    Button saveButton;

    /**
     * Preference file holding one string entry per property name.
     */
    public static final String PREFS_NAME = "RTPPrefsFile";
    SharedPreferences settings;
    LinearLayout settingsListView;
    /**
     * Row i of the layout shows propertiesName[i], so this order must match the row order.
     */
    String[] propertiesName = new String[]{"isRandomPayloadOn", "payloadFrameCount", "jumbleType", "seqPosType" , "seqIncType", "payloadEncryptType", "rtpHeaderType", "rtpFooterType", "pktEncryptType"};



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        setContentView(R.layout.activity_rtpsettings);

        settingsListView = findViewById(R.id.rtp_settings_list);

        // Every child except the last is taken as a row holding a TextView, then an EditText. More
        // than ten children would index past the nine names. A property never saved shows "0".
        for (int i=0; i< settingsListView.getChildCount() -1; i++)
        {
            LinearLayout row = (LinearLayout) settingsListView.getChildAt(i);
            TextView settingName = (TextView) row.getChildAt(0);
            EditText settingValue = (EditText) row.getChildAt(1);

            settingName.setText(propertiesName[i]);
            settingValue.setText(settings.getString(propertiesName[i], "0"));
            // TYPE_CLASS_NUMBER without flags gives a digits-only keyboard, so no sign or decimal
            // point.
            settingValue.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Puts the cursor after the loaded value.
            settingValue.setSelection(settingValue.getText().length());
        }

        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v)
    {
        // Returns without any message when storage is not mounted writable; nothing is saved then.
        if (!isExternalStorageWritable())
        {
            return;
        }

        // FileOutputStream truncates, so each save rewrites the whole file.
        File configFile = new File(Environment.getExternalStorageDirectory(), "config_rtp.cfg");
        try (OutputStream outputStream = new FileOutputStream(configFile)) {
            for (int i = 0; i < settingsListView.getChildCount()-1; i++)
            {
                LinearLayout row = (LinearLayout) settingsListView.getChildAt(i);
                TextView settingName = (TextView) row.getChildAt(0);
                EditText settingValue = (EditText) row.getChildAt(1);
                // The key is the label text that onCreate set from propertiesName.
                String name = settingName.getText().toString();
                String value = settingValue.getText().toString();
                // Blank fields are stored as "0", e.g. an empty jumbleType row writes
                // "jumbleType=0\r\n".
                if(value.length() == 0)
                    value = "0";

                // Lines end in CRLF; getBytes uses the platform default charset.
                outputStream.write((name+"="+value+"\r\n").getBytes());

                // Preferences are committed row by row. An IOException partway leaves the earlier
                // rows saved in preferences while the file is only partly written.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(name, value);
                editor.commit();

            }
            // The toast shows only after every row is written.
            Toast.makeText(this, "File Updated", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.w("ExternalStorage", "Error writing file", e);
            }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    boolean hasExternalStoragePrivateFile() {
        return false;
    }

}
