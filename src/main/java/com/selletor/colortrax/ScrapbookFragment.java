package com.selletor.colortrax;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * All views and state are static and shared across instances. The static methods work on whatever
 * the most recent onCreateView created.
 */
public class ScrapbookFragment extends Fragment {


    private static Context app_context;
    private static RecyclerView gallery_view;
    private static ScrapbookAdapter adapter;
    private static AppCompatImageView closeup_view;
    private static int thumb_width, thumb_height;    // thumb dimensions will be the same for all thumbnails
    private static TextView emptyView;
    private static Drawable placeholder;
    private static ArrayList<View> selected_views;
    /**
     * Holds absolute file paths; list order is display order.
     */
    public static final ArrayList<String> scrapbookImages;  // paths of images to display in scrapbook
    static {
        scrapbookImages = new ArrayList<>();
    }

    /**
     * Deletes either the image shown in close-up or the long-clicked thumbnails. selected_views is
     * created by refreshScrapbook, so that must have run first.
     */
    public static void deleteSelected(){

        try {
            // When a close-up is showing, it becomes the only selection and any thumbnail
            // selections are dropped.
            if (closeup_view.getVisibility() == View.VISIBLE) { // if currently viewing an image
                // select the closeup image
                selected_views.clear();
                selected_views.add(closeup_view);
            }
            else{
                // currently viewing scrapbook, not an image
                if (selected_views == null || selected_views.size() == 0){
                        Main3Activity.showError("Long-click to select images to delete");
                        return;
                }
            }


            // if image(s) to delete selected
            int _selected=selected_views.size();

            final AlertDialog.Builder builder = new AlertDialog.Builder(Main3Activity.activity, R.style.MyAlertDialogTheme); // for AlertDialogs, use Activity, not Context
            builder.setTitle("Delete Selected?");
            builder.setMessage("delete " + _selected + " images from scrapbook?");
            builder.setIcon(R.drawable.ic_launcher); // set your icon here

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                Main3Activity.playBeep();
                try {
                    Iterator<View> itr = selected_views.iterator();
                    while (itr.hasNext()) {
                        View v = itr.next();
                        ImageView iv = (ImageView) v;
                        iv.clearColorFilter();
                        // Each selected view's tag holds its file's absolute path, set in
                        // onBindViewHolder or onClick.
                        File file = new File(v.getTag().toString());
                        boolean deleted = file.delete();
                        if (deleted) {
                            AppGlobals.logDebug("Colortrax:::scrapbook", "deleted: " + file.getAbsolutePath());
                        } else {
                            Main3Activity.showError("!ERROR: Cannot delete files created with earlier version, use 'Files' app to delete");
                            // A file that cannot be deleted stays in the grid, dimmed to half
                            // opacity, but is still removed from the selection.
                            v.setAlpha(0.5f);
                        }

                        // Removing through the iterator keeps the loop valid while the list
                        // shrinks.
                        itr.remove();
                    }
                    // Rescans the external storage root so media indexes stop listing deleted
                    // files.
                    MediaScannerConnection.scanFile(app_context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppGlobals.logDebug("Colortrax:::scrapbook", "Scanned " + path + " : " + uri);
                        }
                    });
                }
                catch(Exception ex)
                {
                    AppGlobals.logDebug("Colortrax:::scrapbook", "Exception" );
                }
                    // Runs even when the loop threw, so the close-up is hidden and the grid
                    // rebuilt from disk either way.
                    closeup_view.setVisibility(View.GONE);

                    refreshScrapbook();
                    gallery_view.getAdapter().notifyDataSetChanged();  // refresh every image
                    Main3Activity.viewPager.getAdapter().notifyDataSetChanged(); // refresh every fragment
            }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
        catch(Exception ex)
        {
            // input dialog isn't shown
            Main3Activity.showError("ERROR: cannot delete files");
            AppGlobals.reportException(ex);
            ex.printStackTrace();
        }
    } // deleteSelected()

    // updates the scrapbook to display the images saved in the directory for this run
    public static void refreshScrapbook() {
        AppGlobals.logDebug("Colortrax:::scrapbook", "refresh()");
        // Without storage permission or a storage path, the previous list and views are left as
        // they were.
        if (!Main3Activity.checkStoragePermission())
            return;

        // in case storage path for this session is missing, leave block everything
        if (Main3Activity.storagePath==null){
            return;
        }

        closeup_view.setVisibility(View.GONE);               // make sure it's hidden
        // A new empty selection list, since rebuilding invalidates the views held in the old one.
        selected_views = new ArrayList<>();
        scrapbookImages.clear();  // restart
        if (adapter == null){
            adapter = new ScrapbookAdapter(app_context);
            gallery_view.setAdapter(adapter);   // make sure controller is attached (if first time gallery is accessed)
        }
        if (gallery_view != null  &&  gallery_view.getAdapter() == null)  // if the gallery view exists but it's adapter is null
            gallery_view.setAdapter(adapter);   // make sure controller is attached

        // create a list of the files currently in the storage directory by name
        File file_name_list[] = new File(Main3Activity.storagePath).listFiles();
        // listFiles returns null for a missing or unreadable directory, leaving the list empty.
        if (file_name_list != null && file_name_list.length > 0) {

            // build the array of media (local files only)
            for (File file : file_name_list) {
                String filePath = file.getAbsolutePath();
                AppGlobals.logDebug("Colortrax:::scrapbook", "f: " + filePath);
                // The checks match anywhere in the absolute path, directory names included, not
                // just the file name.
                if (filePath.contains("LapTrax") && filePath.contains(".jpg")){
                    scrapbookImages.add(filePath);
                }
            } // for
        }

         if (scrapbookImages.size() == 0)
             return;

         // refresh contents
        if (adapter != null){
            adapter.notifyDataSetChanged();
            if (gallery_view.getAdapter() != null)
                gallery_view.getAdapter().notifyDataSetChanged();  // refresh the view
        }
        AppGlobals.logDebug("Colortrax:::scrapbook", "scrapbookImages.size(): " + scrapbookImages.size());
    } // refreshScrapbook()

    /**
     * Flips display order. Selections are cleared first because the same views will show other
     * images afterward.
     */
    public static void reverseImages(){
        // reverse icons in the view
        closeup_view.setVisibility(View.GONE);
        try {
            if (scrapbookImages.size() == 0 )
                return;
            if (selected_views.size() > 0) {
                for(View v : selected_views) {
                    AppCompatImageView iv = (AppCompatImageView) v;
                    iv.clearColorFilter();
                }
                selected_views.clear();
            }
            // reverse icons in the view
            Collections.reverse(scrapbookImages);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Main3Activity.playErrorSound();
            AppGlobals.reportException(ex);

            ex.printStackTrace();
        }
    }

    public ScrapbookFragment() {
        // Required empty public constructor
    }

    // return the view associated with this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept in a static field so the static methods and the adapter
        // can use it after this fragment is gone.
        app_context = getActivity().getApplicationContext();

        // populate the layout view
        final View scrapbookView = inflater.inflate(R.layout.fragment_scrapbook, container, false);
        	
        // - format gallery view
        gallery_view = scrapbookView.findViewById(R.id.recyclerview);
        // Four columns here must match the width divisor in onCreateViewHolder.
        gallery_view.setHasFixedSize(true);     // this would keep the background & parent image from being resized to the contents

        // - set recyclerview layout manager to Grid layout with 4 columns
        GridLayoutManager layoutManager = new GridLayoutManager(app_context, 4);
        gallery_view.setLayoutManager(layoutManager);


        // - reference empty textview
        emptyView = scrapbookView.findViewById(R.id.gallery_textview_empty);

        // get reference to closup view
        closeup_view= scrapbookView.findViewById(R.id.closeup_view);
        closeup_view.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View v) {
                        Main3Activity.playBeep();
                    // tapping close-up will hide it
                        v.setVisibility(View.GONE);

                    }
                });

        // delete the selected images (or the close-up), and reverse the display order
        scrapbookView.findViewById(R.id.button_scrapbook_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        scrapbookView.findViewById(R.id.button_scrapbook_reverse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverseImages();
            }
        });

        // create drawable for place-holder / thumb image
        placeholder = androidx.appcompat.content.res.AppCompatResources.getDrawable(app_context,R.drawable.icon_chart);
        // 33 of 255 gives the placeholder roughly 13% opacity.
        if (placeholder != null)
            placeholder.setAlpha(33);

        // create the adapter, attach it to the recycler view
        adapter = new ScrapbookAdapter(app_context);
        gallery_view.setAdapter(adapter);

        // done
        return scrapbookView;
    }

    // *** adapter for scrapbook

    // Provide image paths as a dataset for recyclerview
    public static class ScrapbookAdapter extends RecyclerView.Adapter<ScrapbookAdapter.ThumbnailHolder>{

        ScrapbookAdapter(Context context) {
            AppGlobals.logDebug("Colortrax:::scrapbook", "MyAdapter()");
        }


        // class for viewholder objects: used to cache the views for each item (and eliminate repetitive calls to findViewById())
        public class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
            private final ImageView thumbnail;

            ThumbnailHolder(View view) {
                super(view);
                // initialize the thumbnail (imageview) for this view item and attach click listeners
                thumbnail = view.findViewById(R.id.snapshot_imageview);
                thumbnail.setOnClickListener(this);
                thumbnail.setOnLongClickListener(this);

            } // ThumbnailHolder()

            @Override
            public void onClick(View view) {    // onClick(): show larger view

                Main3Activity.playBeep();
                AppGlobals.logDebug("Colortrax:::scrapbook", "onclick: " + view.getTag().toString());

                Bitmap myBitmap;
                try {
                    // Decodes the full-size file for the close-up.
                    myBitmap = BitmapFactory.decodeFile(view.getTag().toString());

                    closeup_view.setImageBitmap(myBitmap);
                    closeup_view.setScaleType(ImageView.ScaleType.FIT_XY);
                    closeup_view.setVisibility(View.VISIBLE);
                    // The close-up keeps the path so deleteSelected can delete the image it shows.
                    closeup_view.setTag(view.getTag()); // save file path for access if deleting
                    if (selected_views.size() > 0) {
                        Iterator<View> itr = selected_views.iterator();
                        while (itr.hasNext()) {
                            View v = itr.next();
                            AppCompatImageView iv = (AppCompatImageView) v;
                            iv.clearColorFilter();
                        }
                    }
                    selected_views.clear();
                }
                catch (Exception ex) {
                    Main3Activity.playErrorSound();
                    AppGlobals.reportException(ex);
                }

            } // onClick()

            @Override
            public boolean onLongClick(View v) { // onLongClick(): select for deletion
                Main3Activity.playBeep();
                AppGlobals.logDebug("Colortrax:::scrapbook", "LongClick: " + v.getTag().toString());
                AppCompatImageView iv = (AppCompatImageView)v;
                if (!selected_views.contains(v)) {
                    iv.setColorFilter(Color.argb(32, 0, 255, 00));
                    selected_views.add(v);
                }
                else {
                    iv.clearColorFilter();
                    selected_views.remove(v);
                }
                AppGlobals.logDebug("Colortrax:::scrapbook", "selected_images.size(): " + selected_views.size());
                return true;
            } //onLongClick()
        } //ThumbnailHolder()


        // Create new views (invoked by the layout manager)
        @Override
        public ScrapbookAdapter.ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            AppGlobals.logDebug("Colortrax:::scrapbook", "onCreateViewHolder()");
            // create a new view
            View item_view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_gallery, viewGroup, false);
            // no need to set onClickListener here, it's done after the view handle is assigned


            // set dimensions of thumbnails
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)item_view.getLayoutParams();
            AppGlobals.logDebug("Colortrax:::scrapbook", "viewGroup.getMeasuredHeight(): " + viewGroup.getMeasuredHeight());
            AppGlobals.logDebug("Colortrax:::scrapbook", "viewGroup.getMeasuredWidth(): " + viewGroup.getMeasuredWidth());
            // Sizes each cell from the measured grid: three rows tall, four columns wide. For
            // example, 1080x1500 gives 270x500 thumbnails. An unmeasured parent yields 0.
            thumb_height = viewGroup.getMeasuredHeight()/3;
            thumb_width = viewGroup.getMeasuredWidth()/4;
            // Only the height is forced; the width comes from the grid's column split.
            lp.height = thumb_height;
            item_view.setLayoutParams(lp);

            AppGlobals.logDebug("Colortrax:::scrapbook", "item dims: " + thumb_width + " / " + thumb_height);

            return new ScrapbookAdapter.ThumbnailHolder(item_view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ScrapbookAdapter.ThumbnailHolder holder, final int position){// prepare new content to show

            // Positions index scrapbookImages directly, so the list must not change without a
            // notify.
            AppGlobals.logDebug("Colortrax:::scrapbook", "onBindViewHolder(): " + scrapbookImages.get(position));

            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
           
            // load the thumbnail image
            File imageFile = new File(scrapbookImages.get(position));

            // load image into the thumbnail, with the place-holder if available
            if (placeholder != null) {
                RequestCreator creator = Picasso.with(app_context)
                         .load(imageFile);

                        creator.placeholder(placeholder)
                         .resize(thumb_width, thumb_height)
                         .into(holder.thumbnail);

                } // if (placeholder != null)
                 else{
                   
                 RequestCreator creator = Picasso.with(app_context)
                              .load(imageFile);
                      creator.resize(thumb_width, thumb_height)
                              .into(holder.thumbnail);

             }

             // a selected thumbnail shown again for another image leaves the selection
             if (!scrapbookImages.get(position).equals(holder.thumbnail.getTag()) && selected_views.remove(holder.thumbnail))
                 holder.thumbnail.clearColorFilter();
             // set tag for thumbnail
             holder.thumbnail.setTag(scrapbookImages.get(position).toString());
        } // onBindViewHolder()

        // Return the size of dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
             // Adding these here b/c this routine gets called when notifyDatasetChanged() is done
            if (scrapbookImages.size() > 0)
                emptyView.setVisibility(View.GONE);
            else
                emptyView.setVisibility(View.VISIBLE);

            return scrapbookImages.size();
        }
    } // ScrapbookAdapter


    // *** saves snapshot frames to jpegs in the storage directory for each run
    public static void saveSnapshot(final byte[] frame, long timestamp, int width, int height){
        AppGlobals.logDebug("Colortrax:::scrapbook", "saveSnapshot()");

        try {
            String fileName = "colortrax-snapshot-" + timestamp + ".jpg";

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    YuvImage yuvImage = new YuvImage(frame, ImageFormat.NV21, width, height, null);
                    // Quality 90 of 100, compressing the whole frame.
                    yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, out);   // 75-95, 100=BEST

                    byte[] imageBytes = out.toByteArray();
                    if (!Main3Activity.saveFile(app_context, fileName, null, "image/jpeg", fileName, imageBytes))
                        Main3Activity.showError("Error saving snapshot");
        }  // try
        catch (Exception ex) {

            AppGlobals.reportException(ex);
            ex.printStackTrace();
            Main3Activity.showError("Error saving snapshot");
        }

    }   // saveSnapshot()



} // Scrapbook Fragment()
