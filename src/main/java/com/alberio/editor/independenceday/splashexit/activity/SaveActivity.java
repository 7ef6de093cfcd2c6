package com.alberio.editor.independenceday.splashexit.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alberio.editor.independenceday.R;

/**
 * Shows the photo the editor saved, whose path is the intent's data. Done answers RESULT_OK,
 * which closes the editor and the screens before it; back returns to the editor.
 */
public class SaveActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        ImageView savedImage = findViewById(R.id.ivSaved);
        savedImage.setImageBitmap(BitmapFactory.decodeFile(getIntent().getData().getPath()));

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
