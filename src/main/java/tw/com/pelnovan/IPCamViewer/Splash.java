package tw.com.pelnovan.IPCamViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

public class Splash extends Activity {

	private long ms=0;
	/**
	 * The same 3500 ms is used for the fade-in duration and the timer.
	 */
	private long splashTime=3500;
	private boolean splashActive = true;
	private boolean paused=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// When the activity is restored by the system, skip the splash screen.
		if (savedInstanceState != null) {
			// On restore, no animation or timer starts: MainActivity is launched at once.
			startActivity(new Intent(this, MainActivity.class));
			return;
		}

		ImageView title = findViewById(R.id.title);

		//---------------------------------------------
		// Set the animation for splash screen.
		//---------------------------------------------
		title.setAlpha(0f);

		title
			.animate()
			.alpha(1f)
			.setDuration(splashTime)
			.setListener(null);

		Thread mythread = new Thread() {
			@Override
			public void run() {
				try {
					// Counts in 100 ms steps and does not advance while paused is true.
					while (splashActive && ms < splashTime) {
						if (!paused) {
							ms = ms + 100;
						}
						sleep(100);
					}
				} catch (Exception e) {
					// do nothing
				} finally {
					// Being in finally, MainActivity starts even if the sleep is interrupted.
					startActivity(new Intent(Splash.this, MainActivity.class));
				}
			}
		};
		mythread.start();


	}
}
