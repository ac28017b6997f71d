// Stand-in for the MuPDF viewer (a renderer that can't be had here): it starts from the caller's
// intent and shows the book's name; it renders nothing.
package com.lm.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(getIntent().getStringExtra("book_name"));
        setContentView(name);
    }
}
