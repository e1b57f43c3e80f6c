/*
 * Shows an intro screen whose finish and skip buttons both open MainActivity as the root of a new
 * task and close this screen. Finish first shows a short toast with the newJoiners popup message,
 * while skip goes straight through.
 */
package com.prironia.malta_a2b.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prironia.malta_a2b.R;

public class NewJoinersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_joiners);
        initUi();
    }

    /**
     * The image and the two intro texts are looked up but not changed, so their content comes from
     * the layout.
     */
    private void initUi() {
        //find
        ImageView imageView = (ImageView) findViewById(R.id.new_joiners_act_image);
        TextView introTextOne = (TextView) findViewById(R.id.new_joiners_act_text);
        TextView introTextTwo = (TextView) findViewById(R.id.new_joiners_act_sub_text);
        TextView finishWizard = (TextView) findViewById(R.id.new_joiners_act_finish);
        TextView skipWizard = (TextView) findViewById(R.id.on_boarding_act_skip_btn);
        finishWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(NewJoinersActivity.this, getResources().getString(R.string.newJoiners_popup_msg), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NewJoinersActivity.this, MainActivity.class);
                // NEW_TASK | CLEAR_TASK drops the existing back stack, so back from MainActivity
                // does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
        skipWizard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewJoinersActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * LoginActivity.start treats a NewJoinersActivity context like the splash flow, so a login
     * begun from here relaunches SplashActivity on success.
     */
    public static void start(Context c) {
        c.startActivity(new Intent(c, NewJoinersActivity.class));
    }
}
