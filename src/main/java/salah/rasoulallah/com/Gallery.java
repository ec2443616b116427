/*
 * Shows a grid of images and videos scraped from the links on a gallery web page. A background
 * task fetches the page with Jsoup, then on the UI thread splits the link targets into a video
 * list and an image list. Both lists are reversed, published through AppData, and the images are
 * shown first. The two toggle buttons swap the grid adapter between the lists and set
 * isImageActive. The item click handler reads that flag to pick the list whose URL and position go
 * to VideoPreview.
 */
package salah.rasoulallah.com;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Gallery extends Activity {
    GridView gv;
    ImageButton btnImages;
    ImageButton btnVideos;
    ArrayList<VideoClass> videosPath;
    ArrayList<VideoClass> imagesPath;
    ProgressBar progressBar;
    /**
     * True while the image list is shown; it must stay in step with the adapter so a clicked
     * position indexes the same list the grid displays.
     */
    boolean isImageActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        isImageActive=true;
        gv = findViewById(R.id.videosGridView);
        progressBar=findViewById(R.id.idPBLoading);
        btnImages=findViewById(R.id.btn_showImages);
        btnVideos=findViewById(R.id.btn_showVideos);
        new getImages().execute(Constants.galleryUrl);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent intent=new Intent(getApplicationContext(), VideoPreview.class);
                // Position indexes directly into the list given to the adapter, since the buttons
                // and the loader pass these same ArrayList instances.
                if(isImageActive){
                    intent.putExtra("url",imagesPath.get(position).url);
                    intent.putExtra("index",position);
                }
                else {
                    intent.putExtra("url",videosPath.get(position).url);
                    intent.putExtra("index",position);
                }
                startActivity(intent);

            }
        });
        btnVideos.setBackgroundResource(R.drawable.roundedbuttonnotactive);
        btnImages.setBackgroundResource(R.drawable.roundedbutton);
        btnImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnVideos.setBackgroundResource(R.drawable.roundedbuttonnotactive);
                btnImages.setBackgroundResource(R.drawable.roundedbutton);
                isImageActive=true;
                gv.setAdapter(new ImageAdapter(getApplicationContext(),0, imagesPath));
            }
        });
        btnVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnVideos.setBackgroundResource(R.drawable.roundedbutton);
                btnImages.setBackgroundResource(R.drawable.roundedbuttonnotactive);
                isImageActive=false;
                gv.setAdapter(new ImageAdapter(getApplicationContext(),0, videosPath));
            }
        });

    }

    class getImages extends AsyncTask<String, String, Elements> {
        @Override
        protected void onPreExecute() {
            // Fresh lists are created on the UI thread inside execute(), before the click listener
            // is set, so the handler never sees null lists.
            videosPath = new ArrayList<VideoClass>();
            imagesPath = new ArrayList<VideoClass>();
        }
        @Override
        protected Elements doInBackground(String... strings) {
            try {
                Document imageDoc = Jsoup.connect(strings[0]).get();
                Elements links = imageDoc.select("a[href]");
                // The first five anchors are dropped. A page with fewer than five links makes
                // subList throw, which is swallowed and yields null.
                return new Elements(links.subList(5, links.size()));
            } catch (Exception e) {
            }
            return null;
        }
        protected void onPostExecute(Elements links) {
            progressBar.setVisibility(View.GONE);
            //sort links into videos and images, skipping thumbnails
            try {
                // A null result makes this loop throw, so the outer catch shows the network toast
                // and the empty lists are still published below.
                for (Element src :links) {
                    try {
                        // Any href containing .mp4 is a video. Other hrefs are images unless their
                        // path contains /thumb/, so thumbnail files never appear as separate grid
                        // items.
                        if(src.absUrl("href").contains(".mp4")) {
                            videosPath.add(new VideoClass("",null,src.absUrl("href")));
                        }
                        else
                            if(!src.absUrl("href").contains("/thumb/"))
                            imagesPath.add(new VideoClass("",null,src.absUrl("href")));
                    } catch (Exception e) {

                    }
                }
            } catch (Exception e) {
                // The page did not load
                Constants.ShowToast(getApplicationContext(), getResources().getString(R.string.netCheck), Toast.LENGTH_SHORT);
            }
            // Reversing puts the last link on the page first in each list; AppData receives these
            // same reversed list objects, so positions match the grid's.
            Collections.reverse(videosPath);
            Collections.reverse(imagesPath);
            AppData.imagesPath=imagesPath;
            AppData.videosPath=videosPath;
            gv.setAdapter(new ImageAdapter(getApplicationContext(),0, imagesPath));
            super.onPostExecute(links);
        }
    }
}
