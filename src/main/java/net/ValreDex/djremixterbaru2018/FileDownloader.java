/*
 * Accepts download and cancel requests as start commands. Every download runs on one shared worker
 * thread, so downloads run one after another in arrival order. A cancel only marks its URL in a
 * synchronized set, which the running copy loop checks between reads. A download streams into a
 * .part file beside the target and is renamed into place on success, so a file at the target path
 * was never left half-written by this loop. A pending counter lets the service stop itself once
 * the last queued download ends.
 */
package net.ValreDex.djremixterbaru2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a URL to a file, one download at a time, and broadcasts DOWNLOADING when it starts,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL request stops the download of its URL at once,
 * even while it runs.
 */
public class FileDownloader extends Service {

	private static final String PREFIX = "net.ValreDex.djremixterbaru2018.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final int TIMEOUT_MILLIS = 15000;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Counts queued and running downloads; it rises on the main thread in onStartCommand and falls
	 * on the worker.
	 */
	private final AtomicInteger pending = new AtomicInteger();

	@Override
	public IBinder onBind(Intent intent) {
		return (null);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelled.add(fromUri);
		} else {
			// A new request clears any earlier cancel for the same URL, so a stale cancel cannot
			// stop it.
			cancelled.remove(fromUri);
			pending.incrementAndGet();
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent, fromUri);
					finished(startId);
				}
			});
		} // if

		return (START_NOT_STICKY);
	}

	private void finished(int startId) {
		if (pending.decrementAndGet() == 0) {
			// The service stops only when the count reaches 0; a request added meanwhile raises
			// the count first and keeps it alive.
			stopSelf(startId);
		} // if
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the worker and drops queued downloads, which then send no
		// broadcast.
		worker.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent request, String fromUri) {
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(toPath);
		File partial = new File(toPath + ".part");

		try {
			// An existing file counts as done unless OVERWRITE is set, so no network call is made.
			if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				send("DOWNLOADED", request, fromUri);

				return;
			} // if

			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);

			if (request.hasExtra(EXTRA + "ACCEPT_HEADER")) {
				connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			} // if

			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
				} // if

				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				String type = connection.getContentType();

				// Only the media type before any parameters is compared, so "text/html;
				// charset=utf-8" is checked as "text/html".
				if (refused != null && type != null && refused.contains(type.split(";")[0].trim())) {
					throw new IOException(fromUri + ": " + type);
				} // if

				send("DOWNLOADING", request, fromUri);
				file.getParentFile().mkdirs();

				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partial);

				try {
					byte[] buffer = new byte[8192];

					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						// remove both tests the mark and consumes it, so a cancel affects only
						// this run; one that arrives before copying begins takes effect after the
						// first read.
						if (cancelled.remove(fromUri)) {
							// The stream is closed before deleting so the partial file can be
							// removed; the finally block closes it again, which does nothing on a
							// closed FileOutputStream.
							out.close();
							partial.delete();
							send("CANCELLED", request, fromUri);

							return;
						} // if

						out.write(buffer, 0, n);
					} // for
				} finally {
					out.close();
					in.close();
				} // try
			} finally {
				connection.disconnect();
			} // try

			// renameTo returns false instead of throwing, so a failed move is turned into an error
			// here.
			if (!partial.renameTo(file)) {
				throw new IOException("cannot write " + toPath);
			} // if

			send("DOWNLOADED", request, fromUri);
		} catch (IOException | RuntimeException e) {
			// Any failure discards the partial file; the error broadcast carries the URL and
			// message but not TO_PATH or AUTOPLAY.
			partial.delete();
			sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} // try
	}

	private void send(String name, Intent request, String fromUri) {
		// Every status other than ERROR echoes the request's TO_PATH and its AUTOPLAY flag, false
		// when absent, alongside the URL.
		sendBroadcast(broadcast(name, fromUri).putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
				.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
	}

	private static Intent broadcast(String name, String fromUri) {
		return (new Intent(PREFIX + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", fromUri));
	}
}
