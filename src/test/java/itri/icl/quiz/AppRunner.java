package itri.icl.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import itri.icl.quiz.tool.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import server.GameServer;

/**
 * The host's part of a run: starts the game-server stand-in where CONFIG points, answers the
 * permission prompts, idles the main looper while the app's worker threads answer, and starts the
 * activities the app asks for.
 */
public class AppRunner {

	public static void startServer() throws Exception {
		GameServer.start(URI.create(CONFIG.remoteServerUrl).getPort());
	}

	/** Idles the main looper until the condition holds; fails after 20 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Every text the view shows from now on, in order. */
	public static List<String> record(TextView view) {
		final List<String> texts = new ArrayList<String>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	/** The permissions the last launch was asked for, in the order it asked. */
	static final List<String> asked = new ArrayList<String>();

	/**
	 * Creates LaunchActivity and, as a device does, answers the permission prompt that is open with
	 * Allow, save the denied one, until the app opens no more. A launch starts a new process, so the
	 * app's static state starts anew.
	 */
	public static LaunchActivity launch(String denied) {
		Application app = RuntimeEnvironment.getApplication();
		UserInfo.logining = false;
		HomeActivity.NEWS_SHOW_CHECK = true;
		HomeActivity.SelectPage = HomeActivity.Home_page;
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		asked.clear();
		for (ShadowActivity.IntentForResult prompt; (prompt = shadowOf(launch).peekNextStartedActivityForResult()) != null
				&& "android.content.pm.action.REQUEST_PERMISSIONS".equals(prompt.intent.getAction());) {
			shadowOf(launch).getNextStartedActivityForResult();
			String[] permissions = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			asked.add(permissions[0]);
			boolean allow = !permissions[0].equals(denied);
			if (allow) {
				shadowOf(app).grantPermissions(permissions[0]);
			}
			Intent answer = new Intent();
			answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions);
			answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { allow ? 0 : -1 });
			shadowOf(launch).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK, answer);
		}
		return launch;
	}

	/** Starts the activity of the given type once the given one has asked for it. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws InterruptedException {
		final Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = started(from, type)) != null);
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	/** The last intent the activity started for the given type, or null. */
	public static Intent started(Activity from, Class<?> type) {
		Intent found = null;
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null;) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				found = intent;
			}
		}
		return found;
	}

	/** Launches with every permission allowed and opens Home. */
	public static HomeActivity home() throws Exception {
		LaunchActivity launch = launch(null);
		HomeActivity home = next(launch, HomeActivity.class).get();
		idleUntil(() -> home.findViewById(R.id.name_home) != null);
		return home;
	}

	/**
	 * Feeds the microphone: the given number of 0.3 s voiced bursts of a 200 Hz tone at the given
	 * amplitude, 0.2 s apart, then silence.
	 */
	public static void speak(int bursts, int amplitude) {
		final short[] samples = new short[16000 * 2];
		for (int b = 0; b < bursts; b++) {
			for (int i = 0; i < 4800; i++) {
				samples[b * 8000 + i] = (short) (amplitude * Math.sin(2 * Math.PI * 200 * i / 16000));
			}
		}
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			int position = 0;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = position < samples.length ? samples[position++] : 0;
				}
				// Like a microphone, samples come in time (here four times as fast as spoken).
				try {
					Thread.sleep(sizeInShorts / 64);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInShorts;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> source);
	}

	/** The server requests made since the given count, joined by new lines. */
	public static String requestsSince(int count) {
		List<String> requests = new ArrayList<String>(GameServer.requests);
		return String.join("\n", requests.subList(count, requests.size()));
	}

	/** Idles the main looper until a server request made since the given count contains the text. */
	public static void awaitRequest(int count, String request) throws InterruptedException {
		idleUntil(() -> requestsSince(count).contains(request));
	}

	/** Removes the downloaded files, as on a new device. */
	public static void clearData() {
		delete(new File(CONFIG.rootPath));
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
