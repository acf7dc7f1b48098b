/*
 * Builds its only view in code: a padded TextView that shows the app's name followed by its
 * version name.
 */
package com.belnenex.clientv2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The about screen that the settings screen opens: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        // Stays empty when the package lookup fails, so the text is then just the name and a
        // trailing space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        text.setText(getString(R.string.app_name) + " " + version);
        setContentView(text);
    }
}
