/*
 * Small screen offering two actions for the store link held in `link`: open it with ACTION_VIEW,
 * or share it as plain text through a chooser. If either activity cannot be started, an error
 * toast is shown instead. The close button only finishes the screen.
 */
package com.jaldalor.shiftcal.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.app.ShareCompat;

import com.jaldalor.shiftcal.R;

public class AppleActivity extends ComponentActivity implements View.OnClickListener {
	Button shareLink, viewStore;
	ImageButton cancel;
	String link = "https://store.example/app/sample-calendar/id1000000000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.apple_layout);

		shareLink = findViewById(R.id.appleShare);
		shareLink.setOnClickListener(this);
		viewStore = findViewById(R.id.appleView);
		viewStore.setOnClickListener(this);
		cancel = findViewById(R.id.appleCancel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == cancel)
			finish();
		// Guarded because no installed app may handle the view intent.
		if (view == viewStore) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
			}
		}
		if (view == shareLink) {
				String title = getString(R.string.appTitle);
				String chooseTitle = getString(R.string.common_choose);
				String message = getString(R.string.appleTry);
				try {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT, title);
					// The shared text is the translated message with the link appended directly
					// after it.
					message = message + link;
					share.putExtra(Intent.EXTRA_TEXT, message);
					// The chooser is built through ShareCompat with its own title, so the user
					// picks the app to share with.
					ShareCompat.IntentBuilder
							.from(this)
							.setSubject(title)
							.setText(message)
							.setType("text/plain")
							.setChooserTitle(chooseTitle)
							.startChooser();

				} catch (Exception e) {
					Toast.makeText(this, R.string.error_problem, Toast.LENGTH_SHORT).show();
				}
			}
	}

}
