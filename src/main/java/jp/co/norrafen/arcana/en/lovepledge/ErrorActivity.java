/*
 * Shows the error_message string resource as the entire screen, in a TextView built in code with
 * no layout file.
 */
package jp.co.norrafen.arcana.en.lovepledge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * エラー発生を通知する画面です。
 */
public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView message = new TextView(this);
		message.setText(R.string.error_message);
		setContentView(message);
	}
}
