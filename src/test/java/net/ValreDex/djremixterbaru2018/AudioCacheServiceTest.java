/*
 * Drives AudioCacheService against a local HTTP server that serves two small WAV bodies and one
 * HTML page. Each test sends the service command intents directly. runUntil then plays the
 * system's part: it hands started FileDownloader intents to one downloader instance, runs other
 * started IntentServices inline, and idles the main looper until a condition on the cache holds.
 * The tests cover downloads landing in the cache folder, deletion, saving and reloading the index,
 * and error reporting for unfetchable URLs.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix shared by the service's action, extra and broadcast names.
	 */
	private static final String P = "net.ValreDex.djremixterbaru2018.";
	private static final byte[] TONE_A = {1, 2, 3, 4};
	private static final byte[] TONE_B = {5, 6, 7};

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private FileDownloader downloader;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base reads the chosen one back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/a.wav", "audio/x-wav", TONE_A);
		serve("/b.wav", "audio/x-wav", TONE_B);
		// An HTML body under a .wav path, used as a URL that answers 200 yet is still expected to
		// end in an error.
		serve("/page.wav", "text/html", "<html></html>".getBytes());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// One downloader for the whole test, so download state carried across commands stays in
		// the same instance.
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
	}

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the services that were started, as the system would, until the condition holds. */
	private void runUntil(BooleanSupplier done) throws Exception {
		// A ten-second deadline; the assertion fails the test instead of letting it loop forever.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) {
				shadowOf(Looper.getMainLooper()).idle();
				// The short sleep gives work running off the test thread time to advance before
				// the condition is checked again.
				Thread.sleep(10);
			} else if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
				downloader.onStartCommand(started, 0, 1);
			} else if (!started.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
				IntentService service = Robolectric.buildService(cls, started).create().get();
				// onHandleIntent is protected, so it is called reflectively and runs synchronously
				// on the test thread.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, started);
			}
		}
	}

	private static void command(AudioCacheService cache, String action, String extra, String value) {
		// For example, action "DOWNLOAD" with extra "FROM_URI" becomes action P +
		// "AudioCache.action.DOWNLOAD" carrying extra P + "extra.FROM_URI".
		cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
	}

	private AudioCacheService downloaded(String... urls) throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		for (String url : urls) {
			command(cache, "DOWNLOAD", "FROM_URI", url);
			// Each URL is waited on before the next is requested, so downloads complete one at a
			// time.
			runUntil(() -> cache.isCached(url));
		}
		return cache;
	}

	@Test
	public void downloadsLandInTheCacheFolderMarkedDownloaded() throws Exception {
		AudioCacheService cache = downloaded(base + "/a.wav", base + "/b.wav");
		File a = new File(cache.getPath(base + "/a.wav"));
		File b = new File(cache.getPath(base + "/b.wav"));
		assertEquals(new File(cache.getCacheDirectory()), a.getParentFile());
		// Two URLs must map to two different files in the same folder.
		assertFalse(a.equals(b));
		assertArrayEquals(TONE_A, Files.readAllBytes(a.toPath()));
		assertArrayEquals(TONE_B, Files.readAllBytes(b.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(base + "/b.wav"));
	}

	@Test
	public void deleteRemovesTheFileAndItsCachedEntry() throws Exception {
		AudioCacheService cache = downloaded(base + "/a.wav");
		File a = new File(cache.getPath(base + "/a.wav"));
		// Cleared so that the broadcast indexes below count from the delete command.
		shadowOf(app).clearBroadcastIntents();
		command(cache, "DELETE", "FROM_URI", base + "/a.wav");
		runUntil(() -> !cache.isCached(base + "/a.wav"));
		assertFalse(a.exists());
		// After deletion the entry is kept and goes back to READY rather than disappearing.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(base + "/a.wav"));
		// Only the second broadcast after the delete is checked; the first is left unchecked here.
		assertEquals(P + "AudioCache.broadcast.DELETED", shadowOf(app).getBroadcastIntents().get(1).getAction());
	}

	@Test
	public void aSavedIndexLoadsBackTheSame() throws Exception {
		AudioCacheService cache = downloaded(base + "/a.wav");
		command(cache, "SAVE_CACHE", "FILENAME", "test_cache.dat");
		runUntil(() -> new File(app.getFilesDir(), "test_cache.dat").exists());

		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.requestLoad("test_cache.dat");
		// The second instance loads asynchronously, so the test waits until the entry appears
		// before reading its state.
		runUntil(() -> other.contains(base + "/a.wav"));
		assertTrue(other.isCached(base + "/a.wav"));
		assertEquals(cache.getPath(base + "/a.wav"), other.getPath(base + "/a.wav"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(base + "/a.wav"));
	}

	@Test
	public void aUrlThatCannotBeFetchedMarksItsEntryAsAnError() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// One URL the server answers with 404 and one that returns an HTML page.
		for (String url : new String[] {base + "/missing.wav", base + "/page.wav"}) {
			shadowOf(app).clearBroadcastIntents();
			command(cache, "DOWNLOAD", "FROM_URI", url);
			runUntil(() -> cache.getStatus(url) == CacheItem.CacheState.ERROR);
			assertFalse(cache.isCached(url));
			Intent error = null;
			// The last ERROR broadcast is the one kept, since earlier broadcasts were cleared for
			// this URL.
			for (Intent sent : shadowOf(app).getBroadcastIntents()) {
				if (sent.getAction().equals(P + "AudioCache.broadcast.ERROR")) {
					error = sent;
				}
			}
			assertEquals(url, error.getStringExtra(P + "extra.FILE"));
			assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith(url));
		}
	}
}
