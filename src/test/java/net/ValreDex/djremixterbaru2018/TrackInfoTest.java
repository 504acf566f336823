/*
 * Tests the background readers of track details. AssetInfoTask and HttpInfoTask read tags through
 * MediaMetadataRetriever and hand a TrackInfo, or null, to a callback. TrackInfoLoader fetches a
 * stream server's status page, parses it into TrackMetadata and reports an error code when it
 * cannot. Each helper starts a task, blocks on get() until its background work is done, and idles
 * the main looper so the callback posted there runs. It then reads the callback's value from a
 * small array. Local HTTP servers made by stream() are listed and stopped after each test.
 */
package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	@After
	public void tearDown() {
		for (HttpServer server : servers) {
			// A delay of 0 stops each server at once.
			server.stop(0);
		}
	}

	/** A server on this machine whose status page is the given text; returns its stream URL. */
	private String stream(String page) throws Exception {
		// Port 0 lets the system pick a free port; getAddress() then gives the real one for the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only "/7.html" is served, while the returned URL ends in "/stream", so the loader must
		// find the status page at that path on the stream's host.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			// The length is the exact byte count of the ISO-8859-1 text, so the response is sent
			// with a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private static <R> R await(TrackInfoTask<?> task, Object[] result) throws Exception {
		// get() waits for the background work; the result is posted to the main looper, so only
		// idling it runs the callback.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		@SuppressWarnings("unchecked")
		R value = (R) result[0];
		return value;
	}

	private TrackInfo assetInfo(String path) throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(path);
		// The sentinel is not null, so a callback that passes null can be told apart from one that
		// never ran.
		Object[] result = {"not called"};
		AssetInfoTask task = new AssetInfoTask(info -> result[0] = info);
		task.execute(asset);
		return await(task, result);
	}

	private TrackInfo httpInfo(String url) throws Exception {
		Object[] result = {"not called"};
		HttpInfoTask task = new HttpInfoTask(info -> result[0] = info);
		task.execute(url);
		return await(task, result);
	}

	@Test
	public void assetTasksReadEachTracksTags() throws Exception {
		// The stand-in decoder knows a bundled track by its place in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Each asset starts at its own offset in the package, so the two keys differ and each
		// track gets only its own tags.
		long first = RuntimeEnvironment.getApplication().getAssets().openFd("Audio217712/track1.wav").getStartOffset();
		long second = RuntimeEnvironment.getApplication().getAssets().openFd("Audio217712/track2.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + first), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + first), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + first), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + second), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mix");

		TrackInfo one = assetInfo("Audio217712/track1.wav");
		assertEquals("Sunrise", one.title);
		assertEquals("Ann", one.artist);
		assertEquals("2018", one.year);
		assertNull(one.album);
		TrackInfo two = assetInfo("Audio217712/track2.wav");
		assertEquals("Mix", two.album);
		assertNull(two.title);
		// track3 has no registered tags, and the task then gives null rather than an empty
		// TrackInfo.
		assertNull("a track without tags gives null", assetInfo("Audio217712/track3.wav"));
	}

	@Test
	public void httpTasksReadARemoteTracksTagsOrGiveNull() throws Exception {
		String url = "http://127.0.0.1:9/a.mp3";
		// The tags are registered under the URL with an empty header map; the address is not
		// contacted.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
		assertEquals("Bob", httpInfo(url).artist);

		String unreachable = "http://127.0.0.1:9/b.mp3";
		// Registering an exception makes reading that source fail, and the task turns the failure
		// into a null result.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreachable, new HashMap<String, String>()),
				new IllegalArgumentException("unreachable"));
		assertNull(httpInfo(unreachable));
	}

	/** Runs the stream lookup; returns the error status (0 for none) and the metadata. */
	private Object[] lookUp(String url) throws Exception {
		// Status 0 stands for no error, since onLoadError is only expected when the lookup fails.
		Object[] result = {0, null};
		TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoLoader.ExpandCallback() {
			public void onLoadError(String failedUrl, int status) {
				assertEquals(url, failedUrl);
				result[0] = status;
			}

			public void onExpanded(TrackMetadata metadata) {
				result[1] = metadata;
			}
		});
		loader.execute(url);
		loader.get();
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void streamLookupsReadTheServersStatusPage() throws Exception {
		// The body holds current, online, peak, max and unique listener counts, then the bitrate,
		// and everything after the sixth comma is the title, commas included.
		Object[] first = lookUp(stream("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>"));
		TrackMetadata one = (TrackMetadata) first[1];
		assertEquals(0, first[0]);
		assertEquals(12, one.currentListeners);
		assertEquals(1, one.online);
		assertEquals(40, one.peakListeners);
		assertEquals(100, one.maxListeners);
		assertEquals(9, one.uniqueListeners);
		assertEquals(128, one.bitrate);
		assertEquals("Artist - Song, live", one.getStreamTitle());

		// A body with only six numbers gives an empty title, not null.
		TrackMetadata two = (TrackMetadata) lookUp(stream("<body>0,0,3,50,0,64</body>"))[1];
		assertEquals(0, two.online);
		assertEquals(64, two.bitrate);
		assertEquals("", two.getStreamTitle());
	}

	@Test
	public void aStreamWithNoStatusPageGivesAnErrorAndEmptyMetadata() throws Exception {
		Object[] notStatus = lookUp(stream("<html><body>Welcome</body></html>"));
		assertEquals(TrackInfoLoader.NOT_A_STATUS_PAGE, notStatus[0]);
		// assertSame holds because TrackMetadata.empty() returns one shared instance.
		assertSame(TrackMetadata.empty(), notStatus[1]);

		String gone = stream("");
		// The server is stopped before the lookup, so the page cannot be fetched at all, which
		// gives NO_PAGE instead of NOT_A_STATUS_PAGE.
		servers.get(servers.size() - 1).stop(0);
		Object[] unreachable = lookUp(gone);
		assertEquals(TrackInfoLoader.NO_PAGE, unreachable[0]);
		assertSame(TrackMetadata.empty(), unreachable[1]);
	}
}
