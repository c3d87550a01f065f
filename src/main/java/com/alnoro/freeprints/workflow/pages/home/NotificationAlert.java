package com.alnoro.freeprints.workflow.pages.home;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.planetart.fpes.R;

/**
 * Dialog-style screen that shows a push message: extras "notification_info" (the text) and
 * "NOTIFICATION_ALERT_TITLE" (optional title, the app name otherwise). OK closes it.
 */
public class NotificationAlert extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.NotificationAlertTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_alert);
        setFinishOnTouchOutside(false);

        String info = getIntent().getStringExtra("notification_info");
        String title = getIntent().getStringExtra("NOTIFICATION_ALERT_TITLE");
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);

        TextView message = (TextView) findViewById(R.id.notification_alert_message);
        message.setText(info);

        Button ok = (Button) findViewById(R.id.notification_alert_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }
}
