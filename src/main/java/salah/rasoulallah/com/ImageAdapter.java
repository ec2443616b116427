/*
 * Grid adapter that renders each VideoClass as a rounded card holding a Glide-loaded picture, with
 * a play icon laid over video entries. getCount reads the size of the backing list directly, so
 * the grid sees the list's current length.
 */
package salah.rasoulallah.com;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class ImageAdapter extends ArrayAdapter<VideoClass> {

    /**
     * Same list object the caller passed in; getView reads url and thumb from it by position.
     */
    private ArrayList<VideoClass> videos;
    private Context mContext;

    public ImageAdapter(Context context, int resourceId, ArrayList<VideoClass> videos) {
        super(context, resourceId, videos);
        mContext = context;
        this.videos=videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoClass getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Override this method to display custom images.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardView cardView=new CardView(mContext);
        ImageView imageView = new ImageView(mContext);
        // Fixed pixel size of 240 wide by 426 high, shared with the play icon so the overlay
        // covers the whole picture.
        imageView.setLayoutParams(new AbsListView.LayoutParams(240,300+126));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardView.setRadius(20f);
        //loading the image

        if(videos.get(position).url.contains(".mp4"))
        {
            String videoPath=videos.get(position).url;
            // Unless a thumb is set, video thumbnails are derived from the URL: .../media/clip.mp4
            // gives fileName clip.mp4, thumbName clip.jpg and imgPath .../media/thumb/clip.jpg.
            String fileName = videoPath.substring(videoPath.lastIndexOf('/') + 1);
            String thumbName=fileName.replace(".mp4",".jpg");
            Object imgPath=videoPath.replace(fileName,"thumb/"+thumbName);
            if(videos.get(position).thumb!=null)
                imgPath=videos.get(position).thumb;
            Glide.with(mContext).load(imgPath).centerCrop().into(imageView);
        }
        else
        {
            // For images a non-null thumb wins; otherwise the full image URL is loaded and
            // center-cropped.
            Object path="";
            if(videos.get(position).thumb!=null)
                path=videos.get(position).thumb;
            else
                path=videos.get(position).url;
            Glide.with(mContext).load(path).centerCrop().into(imageView);
        }
        //check video
        if(videos.get(position).url.contains(".mp4")) {
            imageView.setAlpha(0.9f);
            cardView.addView(imageView);
            //img play icon
            ImageView playIcon=new ImageView(mContext);
            playIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play));
            playIcon.setLayoutParams(new AbsListView.LayoutParams(240,300+126));
            // Padding of 65 on each side shrinks the play drawable to the centre of the 240 by 426
            // box, leaving a 110 by 296 area.
            playIcon.setPadding(65,65,65,65);
            cardView.addView(playIcon);
        }
        else {
            cardView.addView(imageView);
        }
        return cardView;
    }
}
