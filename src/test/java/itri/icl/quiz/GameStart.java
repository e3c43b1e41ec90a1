package itri.icl.quiz;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the game-server stand-in on 127.0.0.1, then LaunchActivity under Robolectric,
 * its host. Prints each message the launch screen shows, then what the Home page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		AppRunner.startServer();
		// A new device: nothing downloaded yet.
		AppRunner.clearData();
		LaunchActivity launch = AppRunner.launch(null);
		List<String> messages = AppRunner.record((TextView) launch.findViewById(R.id.loading_msg));
		HomeActivity home = AppRunner.next(launch, HomeActivity.class).get();
		AppRunner.idleUntil(() -> home.findViewById(R.id.name_home) != null);
		for (String message : messages) {
			System.out.println("[launch] " + message);
		}
		System.out.println("[home] " + ((TextView) home.findViewById(R.id.name_home)).getText());
		System.out.println("[home] " + ((TextView) home.findViewById(R.id.card_name_home)).getText());
		System.out.println("[home] " + ((TextView) home.findViewById(R.id.exp_home)).getText());
	}
}
