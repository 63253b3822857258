/*
 * Shows the help screen with two buttons: back closes it through the normal back handling, and
 * credits opens CreditsActivity on top, so backing out of the credits returns here.
 */
package com.zenvavo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvavo.R;

/**
 * Help text, opened from every info button; leads on to the credits.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed rather than finish, so the activity's back handling
                // applies to this button too.
                onBackPressed();
            }
        });

        Button creditsButton = (Button) findViewById(R.id.credits_button);
        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, CreditsActivity.class));
            }
        });
    }
}
