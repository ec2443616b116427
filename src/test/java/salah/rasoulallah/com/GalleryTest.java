/*
 * Tests the gallery grid and VideoPreview against the listing ApiServer serves and against a
 * Robolectric external storage rooted at target/sdcard. It covers the image and video tabs,
 * opening a preview, sharing a video through the app's FileProvider after downloading it into
 * Movies/alshafie or reusing a copy already there, cleanup after a cut download, a refused storage
 * permission, swipes that wrap around, and sharing an image by inserting it into a MediaStore that
 * PhoneMediaStore supplies. A share is observed as the ACTION_CHOOSER intent the app starts and
 * the stream Uri inside it.
 */
package salah.rasoulallah.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestSupport {
    /**
     * Where the app puts shared videos, under its alshafie folder.
     */
    private File movies;

    @Before
    public void phoneMoviesFolder() throws Exception {
        // On a phone the public Movies folder lies under the external storage root, which stays
        // put (FileProvider keeps the root it found first).
        File root = new File("target/sdcard").getAbsoluteFile();
        // The root is a fixed path, so files from an earlier test remain and must be deleted
        // before each test.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        File[] kept = new File(root, "Movies/alshafie").listFiles();
        for (File f : kept == null ? new File[0] : kept) Files.delete(f.toPath());
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        assertEquals(new File(root, "Movies"), movies);
        movies.mkdirs();
    }

    private Gallery openGallery() throws InterruptedException {
        MainActivity home = startMain(launchIntent());
        home.galleryBtn.performClick();
        Gallery g = follow(home, Gallery.class).get();
        // The adapter is set only after the listing arrives from the server.
        waitFor(() -> g.gv.getAdapter() != null);
        return g;
    }

    /** The urls the grid shows. */
    private static List<String> urls(Gallery g) {
        List<String> urls = new ArrayList<>();
        // Reads whichever list the active tab shows; the grid's count must match it.
        for (VideoClass v : g.isImageActive ? g.imagesPath : g.videosPath) urls.add(v.url);
        assertEquals(urls.size(), g.gv.getAdapter().getCount());
        return urls;
    }

    private VideoPreview openVideo(Gallery g, int position) {
        g.btnVideos.performClick();
        // Switches to the videos tab first; position indexes the video list.
        g.gv.performItemClick(null, position, position);
        return follow(g, VideoPreview.class).get();
    }

    private Uri chooserStream() throws InterruptedException {
        // A one-slot array so the lambda can hand back the chooser it found; other started
        // activities are drained and skipped.
        Intent[] chooser = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && !Intent.ACTION_CHOOSER.equals(next.getAction())) next = shadowOf(app).getNextStartedActivity();
            chooser[0] = next;
            return next != null;
        });
        // The shared Uri sits in EXTRA_STREAM of the intent wrapped inside the chooser.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    private byte[] read(Uri uri) throws Exception {
        // Goes through the content resolver, so it reaches whichever provider owns the Uri.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void gridListsImagesThenVideosAndTapOpensPreview() throws Exception {
        Gallery g = openGallery();
        String base = Constants.galleryUrl;
        // Expected order is img3, img2, img1; the active tab's button has roundedbutton and the
        // other roundedbuttonnotactive.
        assertEquals(List.of(base + "img3.jpg", base + "img2.jpg", base + "img1.jpg"), urls(g));
        assertEquals(R.drawable.roundedbutton, shadowOf(g.btnImages.getBackground()).getCreatedFromResId());

        g.btnVideos.performClick();
        assertEquals(List.of(base + "clip2.mp4", base + "clip1.mp4"), urls(g));
        assertEquals(R.drawable.roundedbutton, shadowOf(g.btnVideos.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.roundedbuttonnotactive, shadowOf(g.btnImages.getBackground()).getCreatedFromResId());
        // a video's cell holds its thumbnail under the play mark
        assertEquals(2, ((android.view.ViewGroup) g.gv.getAdapter().getView(0, null, g.gv)).getChildCount());

        // Tapping the second video passes its url and index 1 to the preview, which navigates with
        // the lists left in AppData.
        g.gv.performItemClick(null, 1, 1);
        Intent preview = shadowOf(g).getNextStartedActivity();
        assertEquals(base + "clip1.mp4", preview.getStringExtra("url"));
        assertEquals(1, preview.getIntExtra("index", -1));
        assertEquals(AppData.videosPath, g.videosPath);
        assertEquals(3, AppData.imagesPath.size());
    }

    @Test
    public void sharedVideoIsDownloadedAndSharedThroughTheFileProvider() throws Exception {
        // With the permission granted, share downloads at once under a ProgressDialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        VideoPreview p = openVideo(openGallery(), 1);
        p.findViewById(R.id.shareBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Uri uri = chooserStream();
        // Authority is the package name plus ".provider", the app's FileProvider.
        assertEquals("salah.rasoulallah.com.provider", uri.getAuthority());
        byte[] served = Files.readAllBytes(Paths.get("stubs/gallery/clip1.mp4"));
        // The shared bytes and the copy in Movies/alshafie both equal the served file, and the
        // dialog is gone.
        assertArrayEquals(served, read(uri));
        assertArrayEquals(served, Files.readAllBytes(new File(movies, "alshafie/clip1.mp4").toPath()));
        assertTrue(!progress.isShowing());
    }

    @Test
    public void videoAlreadyInMoviesIsSharedWithoutDownload() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        new File(movies, "alshafie").mkdirs();
        // A copy with its own content is placed first; position 0 of the videos is clip2.
        Files.write(new File(movies, "alshafie/clip2.mp4").toPath(), "kept".getBytes());
        VideoPreview p = openVideo(openGallery(), 0);
        p.findViewById(R.id.shareBtn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        // No progress dialog and the shared content is "kept", not the server's file, so nothing
        // was downloaded.
        assertEquals("kept", new String(read(chooserStream())));
    }

    @Test
    public void brokenVideoDownloadLeavesNoFileBehind() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        try (ServerSocket cut = new ServerSocket(0)) {
            // sends one chunk of the video, then the connection drops
            new Thread(() -> {
                while (!cut.isClosed()) try (Socket s = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    // Announces a chunk of 0x400 = 1024 bytes, sends them, then closes without the
                    // closing chunk, so the download ends mid-stream.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                    s.getOutputStream().write(new byte[1024]);
                } catch (Exception e) { }
            }).start();
            // A media_url extra makes home open VideoPreview directly on that address.
            MainActivity home = startMain(launchIntent().putExtra("media_url", "http://localhost:" + cut.getLocalPort() + "/cut.mp4"));
            VideoPreview p = follow(home, VideoPreview.class).get();
            p.findViewById(R.id.shareBtn).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());
            // Once the progress dialog is gone, no partial file remains.
            assertFalse(new File(movies, "alshafie/cut.mp4").exists());
        }
    }

    @Test
    public void imageShareWithTheServerGoneGivesTheButtonBack() throws Exception {
        MainActivity home = startMain(launchIntent().putExtra("media_url", Constants.galleryUrl + "img1.jpg"));
        // The server stops after home starts but before the preview shares.
        server.stop();
        VideoPreview p = follow(home, VideoPreview.class).get();
        View share = p.findViewById(R.id.shareBtn);
        share.performClick();
        assertToast(p, R.string.netCheck);
        // The failure hides the progress bar and re-enables share.
        assertEquals(View.GONE, p.progressBar1.getVisibility());
        assertTrue(share.isEnabled());
    }

    @Test
    public void refusedStoragePermissionShowsWhy() throws Exception {
        VideoPreview p = openVideo(openGallery(), 0);
        p.findViewById(R.id.shareBtn).performClick();
        // Without a grant, share asks for READ_MEDIA_VIDEO; the refusal is fed back by hand.
        String[] asked = shadowOf(p).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, asked[0]);
        p.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(p.getString(R.string.videopermission), ShadowToast.getTextOfLatestToast());
    }

    private static void fling(View v, float x1, float y1, float x2, float y2) {
        // Down, a move through the midpoint, and up within 20 ms, which the preview reads as a
        // fling.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void flingsWrapAroundImagesSidewaysAndVideosUpAndDown() throws Exception {
        Gallery g = openGallery();
        g.gv.performItemClick(null, 0, 0);
        VideoPreview images = follow(g, VideoPreview.class).get();
        // From image 0, a left-to-right fling wraps to index 2, the last of three; the opposite
        // fling returns to 0.
        fling(images.imageView, 100, 400, 500, 400);
        assertEquals(AppData.imagesPath.get(2).url, images.mediaUrl);
        fling(images.imageView, 500, 400, 100, 400);
        assertEquals(AppData.imagesPath.get(0).url, images.mediaUrl);

        VideoPreview videos = openVideo(g, 1);
        // From video 1, an upward fling goes to video 0 and a downward one back to 1.
        fling(videos.videoView, 200, 600, 200, 100);
        assertEquals(AppData.videosPath.get(0).url, videos.mediaUrl);
        fling(videos.videoView, 200, 100, 200, 600);
        assertEquals(AppData.videosPath.get(1).url, videos.mediaUrl);
    }

    /** The phone's MediaStore, which Robolectric lacks: keeps each inserted image in a file. */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Static, so it outlives the provider instance; the test using it clears it first.
         */
        static final Map<Uri, File> images = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The id is one more than the count, and the file name uses the count before adding,
            // so the first insert gets id 1 and target/media-0.jpg.
            Uri item = ContentUris.withAppendedId(uri, images.size() + 1);
            images.put(item, new File("target/media-" + images.size() + ".jpg"));
            return item;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string into flags, so a write request creates the file.
            return ParcelFileDescriptor.open(images.get(uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    @Test
    public void sharedImageIsDownloadedInsertedIntoMediaStoreAndOffered() throws Exception {
        PhoneMediaStore.images.clear();
        // Registered under MediaStore.AUTHORITY so the app's inserts reach it.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        Gallery g = openGallery();
        g.gv.performItemClick(null, 0, 0);
        VideoPreview p = follow(g, VideoPreview.class).get();
        p.findViewById(R.id.shareBtn).performClick();
        Uri shared = chooserStream();
        // The offered Uri is the one inserted, and its file holds the downloaded bytes.
        assertEquals(PhoneMediaStore.images.keySet().iterator().next(), shared);
        assertTrue(PhoneMediaStore.images.get(shared).length() > 0);
    }
}
