/*
 * Runs only the base Activity setup and sets no content view.
 */
package com.ps.journal.activity;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
