/*
 * Shows a full-screen, title-less info screen whose only interaction is going back. onCreate
 * inflates the layout, ui() binds the views, click() wires the back handler and resize() scales
 * the action bar and back icon through HelperResizer.
 */
package app.alnolor.igtvdownloader;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.alnolor.igtvdownloader.Utils.BookUtils;
import app.alnolor.igtvdownloader.Utils.HelperResizer;

public class InfoActivity extends AppCompatActivity {

    Context context;

    LinearLayout actionBar;
    ImageView btnBack;
    LinearLayout layBack;
    ImageView img;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_info);

        // ui() must run first because click() and resize() use the fields it assigns; in any other
        // order they would throw NullPointerException.
        ui();
        click();
        resize();
    }

    private void ui() {
        context = this;

        actionBar = findViewById(R.id.actionBar);
        btnBack = findViewById(R.id.btnBack);
        layBack = findViewById(R.id.layBack);
        img = findViewById(R.id.img);
    }

    private void click() {
        // The listener sits on the whole layBack container rather than on btnBack, so a tap
        // anywhere around the icon also goes back.
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoActivity.this.onBackPressed();
                BookUtils.onClickEvent(view);
            }
        });
    }

    private void resize() {
        HelperResizer.getheightandwidth(context);
        HelperResizer.setHeight(context, actionBar, 150);

        HelperResizer.setSize(btnBack, 63, 55, true);
    }
}
