/*
 * Finds the image URIs named by property changes in a list of active tests, fetches those not yet
 * held in memory, and runs a callback once a batch has nothing pending. resolveUris passes each
 * property value through a per-name converter into a request queue. fetchUris sends each URI to
 * the listener or to the image loader by scheme and tags the batch with a request id. Results come
 * back through deliverBitmap or handleResponse, which cache a drawable and call finishRequest.
 * Only the newest request id can fire the batch task, and most shared state is guarded by the
 * instance lock.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache
	implements
		EventHandler,
		SyncedComponent
{
	private final UiTaskDispatcher taskRunner;

	private final Context appContext;
	final HostContext settings;
	private Map<String, Converter<?, ?>> decoders;
	private RequestQueue requestQueue;

	final DiskCache diskCache;
	final ImageLoader imageLoader;

	Map<URI, Drawable> drawables = new HashMap<URI, Drawable>();
	Map<Drawable, URI> drawableUris = new WeakHashMap<Drawable, URI>();
	private Set<URI> pendingUris = new HashSet<URI>();
	private Map<URI, Integer> uriRequestIds = new HashMap<URI, Integer>();
	Map<Integer, List<Task>> callbacksById = new ConcurrentHashMap<Integer, List<Task>>();
	private int requestCounter = 0;

	ImageListener listener;
	EventLogger fileCache;
	RemoteSource remoteSource;

	private static final String[] encodedStrings = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
	};

	static final String logTag = ImageCache.class.getSimpleName();

	private static final Set<String> imageProperties = Collections.unmodifiableSet(new ImagePropertyNames());

	public static boolean debugEnabled;

	// reverses the XOR masking of the string table
	private static String decode(String encoded) {
		// Each character is XORed with one of five masks picked by its index modulo 5, so index 7
		// uses the same mask as index 2; interning returns one shared instance per distinct
		// result.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 60;
					break;
				case 1:
					mask = 86;
					break;
				case 2:
					mask = 117;
					break;
				case 3:
					mask = 58;
					break;
				default:
					mask = 111;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	public static boolean isImageProperty(String name) {
		return imageProperties.contains(name);
	}

	/**
	 * Despite the throws clause, a bad URI is caught and only logged; a valid one has its
	 * disk-cache entry evicted.
	 */
	private void prefetchUri(String rawUri)
			throws URISyntaxException {
		URI uri = null;
		try {
			uri = new URI(rawUri);
		} catch (URISyntaxException e) {
			ApptimizeLogger.warningFixedTagThrowable(logTag, encodedStrings[16], e);
		}
		if (uri != null) {
			diskCache.evict(uri);
		}
	}

	/**
	 * Any earlier batch is abandoned here, because fetchUris bumps the request counter and clears
	 * the pending state.
	 */
	private void loadFromUrl(String rawUri) {
		settings.getThreadGuard().assertOnThread();
		URI uri = null;
		try {
			uri = new URI(rawUri);
		} catch (URISyntaxException e) {
			ApptimizeLogger.warningFixedTagThrowable(logTag, encodedStrings[17], e);
		}
		if (uri != null) {
			List<URI> uris = new LinkedList<URI>();
			uris.add(uri);
			fetchUris(uris, new ImageNoopTask(this));
		}
	}

	/**
	 * Interface hooks: the checksum is always 0, and flush, start and stop do nothing.
	 */
	@Override
	public long computeChecksum() {
		return 0L;
	}

	@Override
	public void flush() {
	}


	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	public ImageCache(Context context,
		UiTaskDispatcher taskRunner,
		ExecutorService executor,
		DownloadPolicy resolver,
		HostContext settings) {
		boolean wasEnabled = debugEnabled;
		this.appContext = context.getApplicationContext();
		this.taskRunner = taskRunner;
		// The disk cache must exist before imageLoader is built, since the loader takes it as an
		// argument.
		this.diskCache = new DiskCache(this, null);
		this.settings = settings;
		try {
			fileCache = new ReflectionBuilder(this).bind(encodedStrings[24], ImageCache.class.getDeclaredMethod("prefetchUri", String.class)).build(settings.getThreadGuard());
			remoteSource = new ReflectionBuilder(this).bind(encodedStrings[22], ImageCache.class.getDeclaredMethod("loadFromUrl", String.class)).build(settings.getThreadGuard());
		} catch (NoSuchMethodException e) {
			// If either method lookup fails, only that is logged; fileCache and remoteSource stay
			// null if the failure came first.
			ApptimizeLogger.errorFixedTagThrowable(logTag, encodedStrings[23], e);
		}
		this.imageLoader = new ImageLoader(new LoaderDelegate(this, null), context, executor, resolver, diskCache);
		// The request queue is created before the converters, because each converter is built
		// around it.
		this.requestQueue = new RequestQueue(this, null);
		this.decoders = new HashMap<String, Converter<?, ?>>();
		for (String name : imageProperties) {
			decoders.put(name, ConverterFactory.create(requestQueue));
			// With debugEnabled already set, only the first property name gets a converter.
			if (wasEnabled) {
				break;
			}
		}
		if (Task.debugEnabled) {
			debugEnabled = !wasEnabled;
		}
	}

	public Resources getResources() {
		return appContext.getResources();
	}


	public void setListener(ImageListener listener) {
		this.listener = listener;
	}

	/**
	 * If the converter's source type is String and o is an Integer, nothing is converted and a
	 * JSONException carrying the value is thrown.
	 */
	private static <S, T> void applyValue(Converter<S, T> d, Object o)
			throws JSONException {
		if (d.getSourceType().isInstance(o)) {
			d.convert(d.getSourceType().cast(o));
			if (!debugEnabled) {
				return;
			}
		}
		throw new JSONException(encodedStrings[21] + o);
	}

	private synchronized List<URI> resolveUris(List<ActiveTest> tests) {
		final List<ViewChange> changes = ActiveTest.wrap(tests);
		// The queue is reset so the returned list holds only URIs produced by this call.
		requestQueue.reset();
		try {
			for (ViewChange c : changes) {
				if (c instanceof PropertySpec) {
					PropertySpec s = (PropertySpec) c;
					if (decoders.containsKey(s.getName())) applyValue(decoders.get(s.getName()), s.getValue());
				}
				if (debugEnabled) {
					break;
				}
			}
		} catch (JSONException e) {
			ApptimizeLogger.warningFixedTagThrowable(logTag, encodedStrings[0], e);
		} catch (PropertyException e) {
			ApptimizeLogger.warningFixedTagThrowable(logTag, encodedStrings[1], e);
		}
		return requestQueue.getResults();
	}

	public void load(List<ActiveTest> tests,
		Task callback) {
		List<URI> uris = resolveUris(tests);
		// With no URIs, the callback runs at once on the calling thread and nothing is fetched.
		if (uris.isEmpty()) {
			// nothing to fetch
			callback.run();
			if (!debugEnabled) {
				return;
			}
		}
		fetchUris(uris, callback);
	}

	private synchronized void fetchUris(List<URI> uris, Task callback) {
		// Incrementing the counter makes any id handed out earlier stale, and clearing the maps
		// drops that batch's callbacks.
		requestCounter++;
		pendingUris.clear();
		callbacksById.clear();

		for (URI uri : uris) {
			if (drawables.containsKey(uri) && !debugEnabled) {
				continue;
			}
			ApptimizeLogger.debugFixedTag(logTag, encodedStrings[15] + uri);
			pendingUris.add(uri);
			String scheme = uri.getScheme();
			dispatch: {
				if (scheme.equals(encodedStrings[12])) {
					// Without a listener, the URI is dropped from the pending set rather than left
					// waiting forever.
					if (listener == null) {
						pendingUris.remove(uri);
						break dispatch;
					}
					// The id is recorded so handleResponse can later tell which batch this URI
					// belonged to.
					uriRequestIds.put(uri, requestCounter);
					listener.requestImage(uri);
					if (!debugEnabled) {
						break dispatch;
					}
				}
				if (scheme.equals(encodedStrings[13]) || scheme
						.equals(encodedStrings[14])) {
					imageLoader.load(uri, requestCounter);
					if (!debugEnabled) {
						break dispatch;
					}
				}
				if (scheme.equals(encodedStrings[11])) {
					// URIs with this scheme need no fetch and are simply not waited on.
					pendingUris.remove(uri);
					if (!debugEnabled) {
						break dispatch;
					}
				}
				ApptimizeLogger.warningFixedTag(logTag, encodedStrings[10] + uri);
			}
			if (debugEnabled) {
				break;
			}
		}
		// handle zero-length requests too
		callbacksById.put(requestCounter, new ArrayList<Task>());
		callbacksById.get(requestCounter).add(callback);
		// If every URI was cached or dropped, the pending set is empty and the batch completes
		// immediately.
		finishRequest(requestCounter);
	}

	private synchronized void finishRequest(int requestId) {
		// If request 3 was followed by request 4, a late bitmap calling finishRequest(3) returns
		// here without effect.
		if (requestId != requestCounter) {
			// if rid is not current, it was stale.
			return;
		}
		if (pendingUris.isEmpty()) {
			// The disk cache is cleaned only after the batch task has been queued on the UI
			// dispatcher.
			taskRunner.enqueue(new BatchRunTask(this, requestId));
			diskCache.clean();
		}
	}

	private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
		BitmapDrawable dr = new BitmapDrawable(appContext.getResources(), bitmap);
		// The disk entry is evicted once the bitmap is held in memory.
		diskCache.evict(uri);
		drawables.put(uri, dr);
		// The reverse lookup uses a weak map, so it does not keep drawables reachable on its own.
		drawableUris.put(dr, uri);
		if (pendingUris.contains(uri)) {
			pendingUris.remove(uri);
		}
	}

	synchronized
	final void deliverBitmap(URI uri, Bitmap resource, int requestId) {
		ApptimizeLogger.infoFixedTag(logTag, encodedStrings[8] + uri);
		cacheBitmap(uri, resource);
		finishRequest(requestId);
	}

	private byte[] decodeDataUri(String uriString)
			throws IOException {
		// Input without the expected prefix is rejected; otherwise the rest is Base64-decoded.
		if (!uriString.startsWith(encodedStrings[20])) {
			throw new IOException(encodedStrings[19] + uriString);
		}
		return Base64Codec.decode(uriString.substring(encodedStrings[18].length()));
	}

	public void handleResponse(JSONObject json) {
		try {
			final byte[] imageData = decodeDataUri(json.getString(encodedStrings[7]));
			final Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			URI uri = new URI(json.getString(encodedStrings[3]));
			// The raw bytes go to the disk cache before any delivery, so they are stored even for
			// URIs nobody requested.
			diskCache.store(uri, imageData);
			if (uriRequestIds.containsKey(uri)) {
				// The id is whichever one the last listener-routed fetch recorded for this URI; a
				// newer batch makes it stale.
				deliverBitmap(uri, bm, uriRequestIds.get(uri));
				if (!debugEnabled) {
					return;
				}
			}
			ApptimizeLogger.infoFixedTag(logTag, encodedStrings[6] + uri);
		} catch (JSONException e) {
			ApptimizeLogger.infoFixedTagThrowable(logTag, encodedStrings[5], e);
		} catch (IOException e) {
			ApptimizeLogger.infoFixedTagThrowable(logTag, encodedStrings[4], e);
		} catch (URISyntaxException e) {
			ApptimizeLogger.infoFixedTagThrowable(logTag, encodedStrings[2], e);
		}
	}


	@Override
	public void process(MetadataDocument request,
		Task callback) {
		load(request.getList(), callback);
	}

	@Override
	public void postProcess(MetadataDocument request,
		Task callback) {
		// Only the disk is read here, synchronously, and finishRequest is never called.
		List<URI> uris = resolveUris(request.getList());

		for (URI uri : uris) {
			Bitmap cached = imageLoader.readFromDisk(uri);
			if (cached == null) {
				ApptimizeLogger.warningFixedTag(logTag, String.format(encodedStrings[9], uri));
				if (!debugEnabled) {
					continue;
				}
			}
			cacheBitmap(uri, cached);
			if (debugEnabled) {
				break;
			}
		}
		// The callback runs even if some images were missing on disk.
		callback.run();
	}

	public DrawableUriResolver createCursor() {
		return new CacheCursor(this, null);
	}

	synchronized
	public boolean isLoaded(List<ActiveTest> tests) {
		// An empty URI list counts as loaded; this call also resets the shared request queue.
		for (URI uri : resolveUris(tests)) {
			if (!drawables.containsKey(uri))
				return false;
			if (debugEnabled) {
				break;
			}
		}
		return true;
	}


}
