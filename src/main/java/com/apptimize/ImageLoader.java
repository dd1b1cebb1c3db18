package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageLoader {
    private static final String[] labels = new String[]{decode("36|n\u00156\u000b<e\u00001:?e\u001599l("), decode("!wx_\u0004'0-X\u0005za2E"), decode("$|{\u0002\u0019<1*\u0003\u0001r~6_\u0000yt6EWat4_"), decode("<g:z8\rz`?z&\n~1;~*\nkj,e\n\u007f`+{\rg`+{"), decode("?t=oX\u0012q;<tX\bg1bL\u0000m>%tH\u0004a"), decode("'i,z)< iy\"[\u000e~t/E"), decode("?t=oR\u0018:w:zN\u001bq+8p\u0018n"), decode("8M}qL\u001e6"), decode("?t=oK\u00180$>oD\u001d1\"tw[\u0019fg,zM\u0012f&j")};
    private static final String logTag = ImageLoader.class.getSimpleName();
    private final DownloadPolicy connectivity;
    Context context;
    private BitmapCache cacheStore;
    private ExecutorService executor;
    private final DiskCache uriTracker;

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public ImageLoader(BitmapCache cacheStore, Context context, ExecutorService executorService, DownloadPolicy connectivity, DiskCache uriTracker) {
        this.cacheStore = cacheStore;
        this.context = context;
        this.executor = executorService;
        this.connectivity = connectivity;
        this.uriTracker = uriTracker;
        executorService.submit(new CacheDirInitTask(this));
    }

    public void load(URI uri, int requestId) {
        this.executor.submit(new DownloadTask(this, uri, requestId));
    }

    private void loadInto(URI uri, int requestId) {
        if (isRemote(uri)) {
            Bitmap bm = readFromDisk(uri);
            if (bm != null) {
                this.uriTracker.finish(uri);
                this.cacheStore.put(uri, bm, requestId);
                return;
            }
        }
        Bitmap downloaded = download(uri);
        this.uriTracker.finish(uri);
        if (downloaded != null) {
            this.cacheStore.put(uri, downloaded, requestId);
        }
    }

    private Bitmap download(URI uri) {
        if (this.connectivity.isDownloadBlocked()) {
            ApptimizeLogger.debugFixedTag(logTag, labels[5] + uri);
            return null;
        } else if (this.uriTracker.isPending(uri)) {
            this.uriTracker.await(uri);
            return readFromDisk(uri);
        } else {
            try {
                DeviceUtils.tagThreadForTraffic();
                URLConnection conn = uri.toURL().openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.connect();
                byte[] bytes = CryptoUtils.readAll(new BufferedInputStream(conn.getInputStream()));
                writeToDisk(uri, bytes);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (MalformedURLException e) {
                ApptimizeLogger.infoFixedTagThrowable(logTag, labels[3], e);
                return null;
            } catch (SocketTimeoutException e) {
                ApptimizeLogger.infoFixedTag(logTag, labels[4] + uri);
                return null;
            } catch (IOException e) {
                ApptimizeLogger.warningFixedTagThrowable(logTag, labels[2], e);
                return null;
            }
        }
    }

    public Bitmap readFromDisk(URI uri) {
        Bitmap bitmap;
        File file = new File(getCacheDir(this.context), fileNameFor(uri));
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.exists()) {
                return null;
            }
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                bitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                return bitmap;
            } catch (Exception ex) {
                ApptimizeLogger.infoFixedTagThrowable(logTag, labels[8] + uri, ex);
                try {
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception e) {
                    // close failure is ignored; the read already failed
                }
                return null;
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public void writeToDisk(URI uri, byte[] data) {
        File file = new File(getCacheDir(this.context), fileNameFor(uri));
        try {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    FileChannel channel = fileOutputStream.getChannel();
                    channel.write(ByteBuffer.wrap(data));
                    channel.close();
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        } catch (Exception ex) {
            ApptimizeLogger.infoFixedTagThrowable(logTag, labels[6] + uri, ex);
        }
    }

    public boolean isRemote(URI uri) {
        String scheme = uri.getScheme();
        return scheme.equals(labels[0]) || scheme.equals(labels[1]);
    }

    public static File getCacheDir(Context context) {
        File file = null;
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            file = new File(new File(context.getFilesDir().getPath(), labels[7]).getPath());
            return file;
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    final void createCacheDir() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            new File(getCacheDir(this.context).getPath()).mkdir();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    final String fileNameFor(URI uri) {
        return uri.toString().replace('/', '_');
    }

    public void deleteStaleFiles(Set<URI> neededUris) {
        this.executor.submit(new StaleFileCleaner(this, neededUris));
    }

    static void downloadBatch(ImageLoader imageLoader, URI uri, int requestId) {
        imageLoader.loadInto(uri, requestId);
    }
}
