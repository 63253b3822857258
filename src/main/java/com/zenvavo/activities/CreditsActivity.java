/*
 * Credits screen whose back button acts like the system back key, and which stops the music when
 * it leaves the foreground.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvavo.App;
import com.zenvavo.R;

public class CreditsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        Button mCloseButton = (Button) findViewById(R.id.back_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The music stops on every pause, including when back leaves this screen.
        App.stopMusic();
    }

}
