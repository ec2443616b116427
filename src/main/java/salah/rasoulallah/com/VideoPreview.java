/*
 * Shows one remote image or video picked by the launching intent's "url" and "index" extras, lets
 * the user fling through the lists AppData.imagesPath or AppData.videosPath, and shares the item
 * on screen. setImageOrVideo switches the screen between VideoView and ImageView based on
 * mediaUrl, and each navigation method rewrites selectedIndex and mediaUrl before calling it.
 * Sharing an image downloads it on a plain thread into the media store and shares that entry.
 * Sharing a video goes through a storage permission check, then either reuses the copy cached
 * under AppData.FileDirectory + AppData.appFiles or downloads it with DownloadVideos, which calls
 * shareVideo(String) when it finishes. Each share also sends a counter request through
 * UpdateAnalysis.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class VideoPreview extends Activity {
    VideoView videoView;
    RelativeLayout relativePVideo;
    ImageView imageView;
    String fileName;
    ProgressBar progressBar1;
    String mediaUrl;
    /**
     * Position in whichever list is being browsed; it comes from the "index" extra (0 when absent)
     * and must be a valid index into that list for the wrap-around arithmetic in the navigation
     * methods.
     */
    Integer selectedIndex;
    /**
     * A fling counts only when both its distance along one axis and its velocity along that same
     * axis exceed these values; the velocity is in pixels per second as GestureDetector reports
     * it.
     */
    private static final int SWIPE_MIN_DISTANCE = 200;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    float x1, x2;
    float y1, y2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_preview);

        relativePVideo = findViewById(R.id.relativePVideo);
        progressBar1 = findViewById(R.id.progressBar1);
        mediaUrl = getIntent().getStringExtra("url");
        selectedIndex = getIntent().getIntExtra("index", 0);
        // Must be set before setImageOrVideo. The cached video path is always FileDirectory +
        // AppData.appFiles + fileName.
        AppData.FileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();

        // One detector serves both views, so the same fling rules apply whether an image or a
        // video is showing.
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetectorClass());
        videoView = findViewById(R.id.videoView);
        ImageButton shareBtn = findViewById(R.id.shareBtn);
        imageView = findViewById(R.id.imageView);

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Exceptions from the detector are swallowed so a bad gesture cannot crash the
                    // screen; returning true consumes the event, which the detector needs so it
                    // receives the full down-move-up sequence that makes a fling.
                    gestureDetector.onTouchEvent(event);
                } catch (Exception c) {
                }
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    gestureDetector.onTouchEvent(event);
                } catch (Exception c) {
                }
                return true;
            }
        });
        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        shareBtn.setAnimation(myAnim);


        // Must run after mediaUrl and FileDirectory are set, because it derives fileName from
        // mediaUrl and checks the cache path.
        setImageOrVideo();
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether mediaUrl contains ".mp4" anywhere is the only test separating video from
                // image, here, in setImageOrVideo and in the fling handler.
                if (mediaUrl.contains(".mp4")) {
                    // The share is counted before the permission check, so it is counted even if
                    // permission is then refused.
                    addToServerCount(true);
                    getPermission();
                } else {
                    addToServerCount(false);
                    // Download the image, store it in the gallery and share it from there
                    Thread thread = new Thread(() -> {
                        // The work runs off the main thread, so view changes are posted back;
                        // disabling the button keeps a second download from starting while this
                        // one runs.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar1.setVisibility(View.VISIBLE);
                                shareBtn.setEnabled(false);
                            }
                        });

                        URL url = null;
                        try {
                            url = new URL(mediaUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) url.openConnection();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        connection.setDoInput(true);
                        try {
                            connection.connect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        InputStream input = null;
                        try {
                            input = connection.getInputStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // input is null when getInputStream failed, and decodeStream returns null
                        // for data it cannot decode; both lead to the null branch below.
                        Bitmap myBitmap = input == null ? null : BitmapFactory.decodeStream(input);
                        connection.disconnect();
                        if (myBitmap == null) {
                            // Nothing was downloaded: give the button back and say why
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar1.setVisibility(View.GONE);
                                    shareBtn.setEnabled(true);
                                    Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
                                }
                            });
                            return;
                        }
                        // The media store title is "IMG:" followed by a number from 0 to 99999, so
                        // two shares can get the same title.
                        int randomNum = new Random().nextInt(100000);
                        // insertImage returns the content URI of the new gallery entry as a
                        // string; that entry is what gets shared, and it stays in the gallery
                        // afterwards.
                        Uri bmpUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, "IMG:" + randomNum, null));
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "#برنامج_الشفيع");
                        shareIntent.setType("image/*");
                        // Grants the receiving app read access to the content URI it is handed.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Share with"));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar1.setVisibility(View.GONE);
                                shareBtn.setEnabled(true);
                            }
                        });
                    });
                    thread.start();
                }
            }
        });
    }

    private void setImageOrVideo() {
        // fileName is everything after the last '/', for example ".../media/clip.mp4" gives
        // "clip.mp4"; with no '/' lastIndexOf returns -1 and the whole URL is used. Any query
        // string stays part of the name.
        fileName = mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1);
        if (mediaUrl.contains(".mp4")) {
            // The spinner stays visible until the player reports that it is prepared.
            progressBar1.setVisibility(View.VISIBLE);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            Uri uri = Uri.parse(mediaUrl);
            // Prefer an already downloaded copy of the video
            if (new File(AppData.FileDirectory + AppData.appFiles + fileName).exists()) {
                uri = Uri.parse(AppData.FileDirectory + AppData.appFiles + fileName);
            }
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar1.setVisibility(View.GONE);
                }
            });
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            progressBar1.setVisibility(View.GONE);
            // Glide loads the image asynchronously, so the view fills in after this method
            // returns.
            Glide
                    .with(getApplicationContext())
                    .load(mediaUrl)
                    .into(imageView);
        }
    }

    /**
     * Moves forward with wrap-around: with 3 videos, index 2 becomes 3 and then 0. Nothing changes
     * while the list is null.
     */
    private void getNextVideo() {
        if (AppData.videosPath != null) {
            selectedIndex++;
            if (selectedIndex >= AppData.videosPath.size()) {
                selectedIndex = 0;
            }
            mediaUrl = AppData.videosPath.get(selectedIndex).url;
            setImageOrVideo();
        }
    }

    /**
     * Moves backward with wrap-around: with 3 videos, index 0 becomes -1 and then 2.
     */
    private void getPreviousVideo() {
        if (AppData.videosPath != null) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = AppData.videosPath.size() - 1;
            }
            mediaUrl = AppData.videosPath.get(selectedIndex).url;
            setImageOrVideo();
        }
    }

    /**
     * Same wrap-around as getPreviousVideo, over the image list.
     */
    private void getPreviousImage() {
        if (AppData.imagesPath != null) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = AppData.imagesPath.size() - 1;
            }
            mediaUrl = AppData.imagesPath.get(selectedIndex).url;
            setImageOrVideo();
        }
    }

    /**
     * Same wrap-around as getNextVideo, over the image list.
     */
    private void getNextImage() {
        if (AppData.imagesPath != null) {
            selectedIndex++;
            if (selectedIndex >= AppData.imagesPath.size()) {
                selectedIndex = 0;
            }
            mediaUrl = AppData.imagesPath.get(selectedIndex).url;
            setImageOrVideo();
        }
    }


    // Increments the share counter on the server for images or videos
    private void addToServerCount(boolean isVideo) {
        String urlQuery;
        if (!isVideo) {
            urlQuery = "https://stats.example/api/set/alshafie_images/0?plus=1";
        } else {
            urlQuery = "https://stats.example/api/set/alshafie_videos/0?plus=1";
        }
        // The request is sent and its result ignored; a failure does not affect the share.
        new UpdateAnalysis().execute(urlQuery);
    }

    /**
     * Below Android 13 (TIRAMISU) both legacy storage permissions are needed, from 13 on only
     * READ_MEDIA_VIDEO. Any missing ones are requested with code 100 and the answer arrives in
     * onRequestPermissionsResult; when none are missing it goes straight to shareVideo.
     */
    private void getPermission() {
        String[] permissionDynamic = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int permissionExternalWriteStorage = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionExternalReadStorage = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

            List<String> listPermissionNeeded = new ArrayList<>();
            if (permissionExternalWriteStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionExternalReadStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!listPermissionNeeded.isEmpty()) {
                // permissionDynamic is non-null only when something is missing, so the test below
                // amounts to the list being non-empty.
                permissionDynamic = listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]);
            }
            if (permissionDynamic != null && permissionDynamic.length > 0) {
                ActivityCompat.requestPermissions(this, permissionDynamic, 100);
            } else {
                shareVideo();
            }
        } else {
            int permissionVideoReadStorage = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_VIDEO);
            List<String> listPermissionNeeded = new ArrayList<>();
            if (permissionVideoReadStorage != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(android.Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (!listPermissionNeeded.isEmpty()) {
                permissionDynamic = listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]);
            }
            if (permissionDynamic != null && permissionDynamic.length > 0) {
                ActivityCompat.requestPermissions(this, permissionDynamic, 100);
            } else {
                shareVideo();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Only grantResults[0] decides; when both storage permissions were requested, the
            // write permission, added first, is the one checked. An empty array, as when the
            // request is interrupted, counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareVideo();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.videopermission), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * mkdir creates only the last folder of the path. A cached file is shared at once; otherwise
     * the download runs and its onPostExecute shares the same path.
     */
    protected void shareVideo() {
        if (!new File(AppData.FileDirectory + AppData.appFiles).exists()) {
            File Folder = new File(AppData.FileDirectory + AppData.appFiles);
            Folder.mkdir();
        }
        if (new File(AppData.FileDirectory + AppData.appFiles + fileName).exists()) {
            shareVideo(AppData.FileDirectory + AppData.appFiles + fileName);
        } else {
            new DownloadVideos(this).execute(mediaUrl);
        }
    }

    public void shareVideo(String videoPath) {
        // The authority string must match the file provider declared for the app, or getUriForFile
        // throws.
        Uri videoURI = GenericFileProvider.getUriForFile(VideoPreview.this, "salah.rasoulallah.com.provider", new File(videoPath));
        String exts;
        try {
            exts = videoPath.substring(videoPath.lastIndexOf("."));
        } catch (Exception i) {
            exts = ".mp4";
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (".mp3".equals(exts)) {
            shareIntent.setType("audio/*");
        } else {
            shareIntent.setType("video/*");
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, "#برنامج_الشفيع");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Without this grant the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "الشفيع"));
    }

    // Horizontal swipes browse images, vertical swipes browse videos
    private class GestureDetectorClass extends GestureDetector.SimpleOnGestureListener {
        /**
         * Tests run in the order left, right, up, down and the first match wins, so a diagonal
         * fling passing both axes counts as horizontal. Example: x from 600 to 300 at 500 px/s
         * gives 300 > 200 and 500 > 200, so the next image loads. A horizontal fling on a video or
         * a vertical one on an image does nothing.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (!mediaUrl.contains(".mp4")) {
                    getNextImage();
                }
                return false;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (!mediaUrl.contains(".mp4")) {
                    getPreviousImage();
                }
                return false;
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (mediaUrl.contains(".mp4")) {
                    getNextVideo();
                }
                return false;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (mediaUrl.contains(".mp4")) {
                    getPreviousVideo();
                }
                return false;
            }
            return false;
        }
    }

    /**
     * The progress dialog is built and shown in the constructor, so the task must be created on
     * the main thread and the dialog appears before execute runs. Each URL is downloaded in turn
     * and only successes are collected.
     */
    public class DownloadVideos extends AsyncTask<String, Integer, List<String>> {
        private Activity context;
        private ProgressDialog mPDialog;
        int noOfURLs;
        List<String> downloadedItems;

        public DownloadVideos(Activity context) {
            this.context = context;
            mPDialog = new ProgressDialog(context);
            mPDialog.setMessage(getResources().getString(R.string.downloadFiles));
            mPDialog.setIndeterminate(false);
            mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPDialog.setCancelable(false);
            mPDialog.setMax(100);
            mPDialog.show();
        }

        @Override
        protected List<String> doInBackground(String... sUrl) {
            // Stored so onPostExecute can tell whether every URL succeeded.
            noOfURLs = sUrl.length;
            int count = 0;
            downloadedItems = new ArrayList<String>();
            for (String url : sUrl) {
                String result = downloadVideo(url, count);
                // "-1" marks a failed download; success returns an empty string, which is still
                // added.
                if (!result.equals("-1")) {
                    downloadedItems.add(result);
                }
                count++;
            }
            return downloadedItems;
        }

        /**
         * Each URL is written to the same path built from fileName. The first connection only
         * supplies the content length; url.openStream opens a second request that supplies the
         * bytes.
         */
        private String downloadVideo(String fileUrl, int index) {
            try {
                URL url = new URL(fileUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(AppData.FileDirectory + AppData.appFiles + fileName);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent done, e.g. 512000 of 1024000 bytes gives 50. An unknown length (-1)
                    // keeps it at 0. total is a long so total * 100 cannot overflow an int on
                    // large files.
                    int progress = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : 0;
                    publishProgress(progress);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                return "";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "-1";
            } catch (IOException e) {
                e.printStackTrace();
                // A broken download must not stay behind as if it were the whole video
                new File(AppData.FileDirectory + AppData.appFiles + fileName).delete();
                return "-1";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread with the value from publishProgress.
            mPDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            mPDialog.dismiss();
            try {
                // With the single URL passed in shareVideo, a size of 1 means success; on failure
                // the dialog just closes. The catch covers exceptions from sharing, such as the
                // file provider rejecting the path.
                if (result.size() == noOfURLs) {
                    shareVideo(AppData.FileDirectory + AppData.appFiles + fileName);
                }
            } catch (Exception ex) {
                mPDialog.dismiss();
            }
        }
    }

    /**
     * Sends one GET to the given URL and closes the response unread; an error's message is
     * returned but onPostExecute does nothing with it.
     */
    class UpdateAnalysis extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("GET", null)
                        .build();

                // Closing the response releases its connection even though the body is not read.
                client.newCall(request).execute().close();
                return "";
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, where playback was already started; on an image
        // screen the video view is hidden and nothing starts.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.start();
        }
    }

}
