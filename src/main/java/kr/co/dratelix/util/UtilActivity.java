/*
 * Activity that, once created, runs the platform setup and then sets its content from a resource
 * id.
 */
package kr.co.dratelix.util;

import android.app.Activity;
import android.os.Bundle;

import com.melveto.booklive.R;

public class UtilActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Platform setup must run before the content view is set.
		super.onCreate(savedInstanceState);
	
		setContentView(R.array.align_array);
	}
	
}
