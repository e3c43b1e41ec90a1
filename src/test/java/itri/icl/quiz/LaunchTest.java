/*
 * Robolectric tests that start LaunchActivity through AppRunner against the local GameServer and
 * follow it to HomeActivity. They check which permissions are asked, which loading messages are
 * shown and which requests the server logs. A first launch after clearData downloads and unzips
 * resource16K.zip. A later launch goes straight to Home unless a resource folder's size has
 * changed. GameServer.requests is a static log shared by every test, so each test saves its size
 * first and then checks only the requests logged after that point.
 */
package itri.icl.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/** The launch: permissions, login, resource check, download and unzip, then Home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * The order in which AppRunner.asked is expected to record the permission requests on a launch
	 * that has none granted yet.
	 */
	static final List<String> PERMISSIONS = Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.GET_ACCOUNTS);

	@Before
	public void setUp() throws Exception {
		AppRunner.startServer();
	}

	@Test
	public void downloadsAndUnzipsThenGoesHome_andLaterLaunchesSkipTheDownload() throws Exception {
		// With the app data cleared, no resource folder exists, so this launch has to download the
		// archive.
		AppRunner.clearData();
		int first = GameServer.requests.size();
		LaunchActivity launch = AppRunner.launch(null);
		assertEquals(PERMISSIONS, AppRunner.asked);
		List<String> messages = AppRunner.record((TextView) launch.findViewById(R.id.loading_msg));
		AppRunner.next(launch, HomeActivity.class);
		String shown = String.join("|", messages);
		// The download message repeats with a percentage, so only its start is matched here and
		// the rest is checked by contains on the next line, where the unzip progress is expected
		// in thirds.
		assertTrue(shown, shown.startsWith("登入服務中|登入服務完成|檢查檔案|開始下載必要檔案|開始下載必要檔案("));
		assertTrue(shown, shown.contains("%)|下載完成|解壓縮檔案|正在解壓縮(33%)|正在解壓縮(66%)|正在解壓縮(100%)|解壓縮完成"));
		// The speaker folder has to end up holding the model.bin that the archive carries.
		assertTrue(new File(CONFIG.initFolderSpkAtt, "model.bin").isFile());
		String requests = AppRunner.requestsSince(first);
		// Login has to be the first request. Under Robolectric the android_id is null and the
		// device fields read robolectric, and with no account the gmail field is empty.
		assertTrue(requests.startsWith("POST /quiz/api/login android_id=null device=robolectric|robolectric|robolectric gmail=\n"));
		// The archive is fetched once.
		assertEquals(requests, requests.indexOf("resource16K.zip"), requests.lastIndexOf("resource16K.zip"));

		// A second launch reuses the folders the first launch unpacked.
		int before = GameServer.requests.size();
		launch = AppRunner.launch(null);
		AppRunner.next(launch, HomeActivity.class);
		// The permissions stay granted, so the app asks none again.
		assertEquals("[]", AppRunner.asked.toString());
		// Only the check-done message is left on screen, because no download or unzip step
		// followed it.
		assertEquals("檢查檔案完成", ((TextView) launch.findViewById(R.id.loading_msg)).getText().toString());
		assertFalse(AppRunner.requestsSince(before).contains("resource16K.zip"));
	}

	@Test
	public void aResourceFolderOfAnotherSizeIsDownloadedAgain() throws Exception {
		AppRunner.next(AppRunner.launch(null), HomeActivity.class);
		// Appending one byte makes the adult folder one byte larger than the size reported at
		// login, which GameServer gives as 3 × 8192 = 24576 bytes.
		try (FileWriter extra = new FileWriter(new File(CONFIG.initFolderAdult, "model.bin"), true)) {
			extra.write("x");
		}
		int before = GameServer.requests.size();
		AppRunner.next(AppRunner.launch(null), HomeActivity.class);
		assertTrue(AppRunner.requestsSince(before).contains("GET /quiz/download/resource16K.zip"));
		// The new download overwrote model.bin with the archive's 8192 bytes, so the appended byte
		// is gone.
		assertEquals(8192, new File(CONFIG.initFolderAdult, "model.bin").length());
	}

	@Test
	public void aDeniedPermissionShowsItsMessageAndStops() throws Exception {
		int before = GameServer.requests.size();
		// Passing a permission to launch has AppRunner deny that one. Every permission is still
		// asked, but the launch stops at the RECORD_AUDIO_DENIED message and sends no request.
		LaunchActivity launch = AppRunner.launch(Manifest.permission.RECORD_AUDIO);
		assertEquals(PERMISSIONS, AppRunner.asked);
		assertEquals(launch.getString(R.string.RECORD_AUDIO_DENIED), ((TextView) launch.findViewById(R.id.loading_msg)).getText().toString());
		assertNull(AppRunner.started(launch, HomeActivity.class));
		assertEquals(before, GameServer.requests.size());
	}

	@Test
	public void aServerThatIsDownIsReported() throws Exception {
		// The finally block restarts the server so that later tests find it running.
		GameServer.stop();
		try {
			LaunchActivity launch = AppRunner.launch(null);
			TextView message = (TextView) launch.findViewById(R.id.loading_msg);
			AppRunner.idleUntil(() -> message.getText().toString().equals("無法連上網路，請確認網路狀況"));
		} finally {
			AppRunner.startServer();
		}
	}
}
