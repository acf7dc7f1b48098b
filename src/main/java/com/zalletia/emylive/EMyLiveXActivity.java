/*
 * Sets the activity layout and registers a window-insets listener on the fragment view. The
 * listener copies the system bars' left, top, right and bottom insets into the view's padding,
 * then returns the same insets.
 */
package com.zalletia.emylive;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belnenex.clientv2.R;

public class EMyLiveXActivity extends AppCompatActivity {
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emy_layout_content_x);
        View content = findViewById(R.id.fragment);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> applyWindowInsets(v, insets));
    }
}
