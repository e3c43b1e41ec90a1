/*
 * Tests of Timer's restart within a second and of Ziper unpacking an entry that has no folder
 * entry of its own. Both run off the main looper, so the tests wait with AppRunner.idleUntil or by
 * idling the looper.
 */
package itri.icl.quiz.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import itri.icl.quiz.AppRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quiz's Timer and Ziper, as QuizActivity and Question use them. */
@RunWith(RobolectricTestRunner.class)
public class QuizToolsTest {

	@Test
	public void aTimerStoppedAndStartedWithinASecondCountsAgainFromZero() throws Exception {
		final List<Integer> ticks = new ArrayList<Integer>();
		// The first tick is 0. A stop and start inside that first second resets the count, so the
		// next three seconds give 0, 1 and 2, for [0, 0, 1, 2] in total.
		Timer timer = new Timer(1);
		timer.setOnTimerListener(new Timer.OnTimerListener() {
			public void onTimer(int id, int time) {
				ticks.add(time);
			}
			public void onTimerErr() { }
		});
		timer.start();
		AppRunner.idleUntil(() -> ticks.size() == 1);
		timer.stop();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("[0, 0, 1, 2]", ticks.toString());
	}

	@Test
	public void anEntryWhoseFolderHasNoEntryIsUnzipped() throws Exception {
		// The archive holds only quiz_1/task.txt and no quiz_1/ folder entry, so Ziper has to
		// create the folder itself before it writes the file.
		File dir = Files.createTempDirectory("quiz").toFile();
		File zip = new File(dir, "quiz_1.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("quiz_1/task.txt"));
			out.write("十二\n".getBytes("UTF-8"));
		}
		final List<Integer> states = new ArrayList<Integer>();
		Ziper ziper = new Ziper();
		ziper.setZiperListener((state, name, count) -> states.add(state));
		ziper.unzip(zip.getPath(), dir.getPath() + "/");
		AppRunner.idleUntil(() -> states.contains(Ziper.StateFinish));
		assertEquals("十二\n", new String(Files.readAllBytes(new File(dir, "quiz_1/task.txt").toPath()), "UTF-8"));
	}
}
