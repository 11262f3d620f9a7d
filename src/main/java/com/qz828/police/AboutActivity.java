/*
 * Screen that shows a back button and the application's version name, read through
 * Utils.getAppVersionName, in an inflated about layout.
 */
package com.qz828.police;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qz828.common.Utils;

public class AboutActivity extends Activity {

    private LayoutInflater inflater;
    private View view;
    private View verr;
    private TextView app_version;
    private Button btn_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取LayoutInflater
        inflater = getLayoutInflater();
        // Inflated with a null parent, so the view is wired up before it becomes the content view.
        view = inflater.inflate(R.layout.layout_about, null);
        btn_back = (Button) view.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(mGoBack);
        app_version = (TextView) view.findViewById(R.id.app_version);
        app_version.setText(Utils.getAppVersionName(this));
        setContentView(view);
    }

    /**
     * Closing the activity is the only action; it returns to whichever screen started it.
     */
    View.OnClickListener mGoBack = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
}
