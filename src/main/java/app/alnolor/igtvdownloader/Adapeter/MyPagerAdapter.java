/*
 * Supplies a view pager with two fixed pages, a home page at position 0 and a downloads list at
 * position 1. Both fragments are created once in the constructor, and getItem returns them by
 * index.
 */
package app.alnolor.igtvdownloader.Adapeter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.alnolor.igtvdownloader.Parts.Downloaded_Feature;
import app.alnolor.igtvdownloader.Parts.Home_Feature;

public class MyPagerAdapter extends FragmentPagerAdapter {

    Context context;
    /**
     * Maps a position to a fragment. Entries are dropped in destroyItem, and getRegisteredFragment
     * returns null for any position that has no entry.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private Fragment[] childFragments;

    public MyPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
        this.childFragments = new Fragment[]{
                new Home_Feature(), //0

                new Downloaded_Feature()  //1
        };
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the same instance on every call. Position must be 0 or 1, or the array access
        // throws.
        return childFragments[position];
    }

    @Override
    public int getCount() {
        return childFragments.length;
    }
}
