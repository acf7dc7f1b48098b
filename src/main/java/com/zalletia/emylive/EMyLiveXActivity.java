/*
 * Sets the activity layout and registers, through T_2.y0, a listener on the fragment view. The
 * listener copies the a, b, c and d fields of the e_2 taken from the incoming s0_2 into the view's
 * left, top, right and bottom padding, then returns the same s0_2.
 */
package com.zalletia.emylive;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import f0.e_2;
import n0.T_2;
import n0.s0_2;

public class EMyLiveXActivity extends AppCompatActivity {
    private static s0_2 applyWindowInsets(View v, s0_2 insets) {
        e_2 systemBars = insets.f(s0_2.l_2.e());
        v.setPadding(systemBars.a, systemBars.b, systemBars.c, systemBars.d);
        return insets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emy_layout_content_x);
        View content = findViewById(R.id.fragment);
        T_2.y0(content, (v, insets) -> applyWindowInsets(v, insets));
    }
}
