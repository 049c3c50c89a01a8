/*
 * Lists the files in BookUtils.myDirPath, newest first, in a RecyclerView backed by
 * DownloadAdapter. setData rebuilds the list from disk and then calls setAdapter. onResume only
 * rebinds the last list, while setUserVisibleHint reloads from disk once the view exists. That
 * reload lets files saved from the other page appear when this page is shown again.
 */
package app.alnolor.igtvdownloader.Parts;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alnolor.igtvdownloader.Adapeter.DownloadAdapter;
import app.alnolor.igtvdownloader.R;
import app.alnolor.igtvdownloader.Utils.BookUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class Downloaded_Feature extends Fragment {


    private Context mContext;
    private RecyclerView rvList;
    public DownloadAdapter adapter;
    private ArrayList<File> list;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feature_download, container, false);
        mContext = getContext();
        rvList = view.findViewById(R.id.rvList);

        setData();

        return view;
    }

    private void setData() {

        // Reset first. If the folder does not exist, setAdapter is not reached here, so the
        // RecyclerView keeps whatever adapter it already had.
        list = null;

        File folder = new File(BookUtils.myDirPath);

        if (folder.exists()) {
            File[] files = folder.listFiles();

            // listFiles gives null on an I/O error or when the path is not a directory.
            if (files == null) {
                return;
            }

            //Sorting files by last modified time, oldest first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {

                    // Below KitKat every pair compares equal, so the files keep their listFiles
                    // order before the reverse.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        long k = o1.lastModified();
                        long j = o2.lastModified();

                        // Compares the longs directly instead of casting their difference to int,
                        // which could overflow.
                        return k < j ? -1 : k == j ? 0 : 1;
                    } else
                        return 0;
                }
            });


            list = new ArrayList<>();

            for (int i = 0; i < files.length; i++) {
                list.add(files[i]);

            }
            // Newest first
            Collections.reverse(list);


            setAdapter();


        }

    }


    public void setAdapter() {

        // An empty or missing list clears the adapter, so no rows of deleted files stay shown.
        if (list == null || list.size() == 0) {
            rvList.setAdapter(null);
            return;
        }

        // A new adapter is built on every call, including each onResume, so it shows the current
        // list.
        adapter = new DownloadAdapter(mContext, list);
        rvList.setAdapter(adapter);
        rvList.setLayoutManager(new LinearLayoutManager(mContext));
        rvList.setHasFixedSize(true);
        rvList.setDrawingCacheEnabled(true);
        rvList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        adapter.notifyDataSetChanged();


    }


    @Override
    public void onResume() {
        super.onResume();
        setAdapter();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {


            // setUserVisibleHint can run before onCreateView, while rvList is still null; in that
            // case onCreateView does the first load.
            if (rvList != null) {
                setData();
            }


        }
    }


}
