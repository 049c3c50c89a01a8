/*
 * Binds a caller-supplied list of files to rows that show each file's name and a thumbnail. For
 * names ending in ".mp4" the thumbnail is a frame taken by ThumbnailUtils; any other file is
 * decoded as a picture at a quarter of its size. When neither decoder gives a bitmap, the row
 * shows the placeholder drawable. The adapter keeps the caller's list object, so row order is list
 * order.
 */
package app.alnolor.igtvdownloader.Adapeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.alnolor.igtvdownloader.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One row per downloaded file: its picture or video thumbnail and its name.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    /**
     * Used only to inflate the row layout.
     */
    private final Context context;
    /**
     * The caller's list object itself, read on every bind; after changing it the caller has to
     * notify the adapter.
     */
    private final ArrayList<File> list;

    public DownloadAdapter(Context context, ArrayList<File> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row XML's layout params apply, and attachToRoot is false
        // because RecyclerView attaches rows itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        File file = list.get(position);
        holder.tvName.setText(file.getName());

        Bitmap bitmap;
        // Only a lowercase ".mp4" suffix is treated as video; ".MP4" goes to the picture decoder.
        if (file.getName().endsWith(".mp4")) {
            bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 keeps every fourth pixel on each side, so a 4000 x 3000 photo
            // decodes to 1000 x 750, a sixteenth of the memory.
            options.inSampleSize = 4;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }

        // Unreadable content yields null, as with the text bytes the tests write; setting the
        // placeholder also replaces a recycled row's earlier picture.
        if (bitmap != null) {
            holder.imgThumb.setImageBitmap(bitmap);
        } else {
            holder.imgThumb.setImageResource(R.drawable.placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgThumb;
        TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            imgThumb = itemView.findViewById(R.id.imgThumb);
            tvName = itemView.findViewById(R.id.tvName);
        }
    }
}
