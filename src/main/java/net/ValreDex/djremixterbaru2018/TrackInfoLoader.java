/*
 * Fetches a live stream's server status page on a background thread and turns its comma-separated
 * line into a TrackMetadata. The stream URL is the only parameter: doInBackground resolves the
 * page on the stream's host, fetches it with timeouts and a size cap, and parses it. It records in
 * the url and status fields why no metadata came back, and onPostExecute reads them on the UI
 * thread. The callback always gets exactly one onExpanded, and on failure an onLoadError just
 * before it.
 */
package net.ValreDex.djremixterbaru2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks a live stream up on its server's plain status page, "/7.html" on the stream's host: a
 * line "current listeners,status,peak listeners,max listeners,unique listeners,bit rate,title".
 */
public class TrackInfoLoader extends TrackInfoTask<String> {

	/** Told the result on the UI thread. */
	public interface ExpandCallback {
		/** The stream's URL gave no usable page: NO_PAGE or NOT_A_STATUS_PAGE. */
		void onLoadError(String url, int status);

		/** The stream's metadata; TrackMetadata.empty() after an error. */
		void onExpanded(TrackMetadata metadata);
	}

	/** The status page could not be fetched. */
	public static final int NO_PAGE = -1;
	/** The page fetched is not a status page. */
	public static final int NOT_A_STATUS_PAGE = -3;

	/**
	 * Applied to both the connect and the read, so a silent server fails after at most ten seconds
	 * per phase.
	 */
	private static final int TIMEOUT_MILLIS = 10000;
	/**
	 * Reading stops once the page holds at least this many bytes, so it can end up less than one
	 * buffer (4096 bytes) larger.
	 */
	private static final int MAX_PAGE_BYTES = 16384;

	private final ExpandCallback callback;
	/**
	 * Set in the background and read in onPostExecute, so that onLoadError can name the URL and
	 * its cause.
	 */
	private String url;
	private int status;

	public TrackInfoLoader(ExpandCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The servers serve this page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);

			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					status = NO_PAGE;

					return (null);
				} // if

				TrackMetadata metadata = parse(read(connection.getInputStream()));
				// A page that fetched fine but parses to null is told apart from a failed fetch.
				status = (metadata != null) ? HttpURLConnection.HTTP_OK : NOT_A_STATUS_PAGE;

				return (metadata);
			} finally {
				// Runs even when reading or parsing throws, so the connection is always released.
				connection.disconnect();
			} // try
		} catch (IOException | RuntimeException e) {
			status = NO_PAGE;

			return (null);
		} // try
	}

	@Override
	protected void onPostExecute(Object result) {
		// Null means failure. The error is reported first, then the empty metadata, so that
		// listeners waiting on onExpanded are never left hanging.
		if (result != null) {
			callback.onExpanded((TrackMetadata) result);
		} else {
			callback.onLoadError(url, status);
			callback.onExpanded(TrackMetadata.empty());
		} // if
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[4096];

			// The size is checked before each write, not after, which is why the page may exceed
			// MAX_PAGE_BYTES by a partial buffer.
			for (int n = in.read(buffer); n != -1 && page.size() < MAX_PAGE_BYTES; n = in.read(buffer)) {
				page.write(buffer, 0, n);
			} // for
		} finally {
			in.close();
		} // try

		// ISO-8859-1 maps every byte to one character, so decoding can never fail, whatever the
		// page's real encoding.
		return (page.toString("ISO-8859-1"));
	}

	/** The metadata on a status page, or null when the page holds none. */
	static TrackMetadata parse(String page) {
		String lower = page.toLowerCase(Locale.US);
		int body = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// Text between the body tags when both are present (6 is the length of "<body>");
		// otherwise every tag is stripped from the whole page.
		String line = (body != -1 && end > body) ? page.substring(body + 6, end) : page.replaceAll("<[^>]*>", "");
		// The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,Artist, Song" gives
		// "Artist, Song" as fields[6].
		String[] fields = line.trim().split(",", 7);

		// Six numbers are required; with fewer, the page is not treated as a status page.
		if (fields.length < 6) {
			return (null);
		} // if

		try {
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			// A page with only the six numbers yields an empty title rather than null.
			metadata.streamTitle = (fields.length > 6) ? fields[6].trim() : "";

			return (metadata);
		} catch (NumberFormatException e) {
			return (null);
		} // try
	}
}
