package com.alnoro.freeprints.workflow.pages.selectphoto;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alnoro.freeprints.Flow;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.BorderImageView;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Photo;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.alnoro.freeprints.workflow.pages.selectphoto.common.Source;
import com.planetart.fpes.R;
import com.viewpagerindicator.FPTabPageIndicator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The photo picker as the user drives it: from home's Begin button, tabs, and taps on the grid. */
final class Picker {
    private Picker() {
    }

    /** Runs what is due on the main thread, with the clock moved on by the given time (posted delays). */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launcher → (first launch: the welcome screen is left) → home → Begin → the picker. */
    static SelectPhotoActivity open() {
        home = Flow.launch();
        idle(1000);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the welcome screen of a first launch, closed by the user
        }
        View begin = home.findViewById(R.id.begin_button);
        assertNotNull("home's Begin button", begin);
        begin.performClick();
        android.content.Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull("Begin opened no screen", intent);
        assertEquals(SelectPhotoActivity.class.getName(), intent.getComponent().getClassName());
        shown = Robolectric.buildActivity(SelectPhotoActivity.class, intent).setup();
        idle(500);
        return shown.get();
    }

    private static ActivityController<SelectPhotoActivity> shown;
    private static Activity home;

    /** The home screen the picker was opened from. */
    static Activity home() {
        return home;
    }

    /** The last screen of this class that the activity started (others started before it are passed over). */
    static android.content.Intent startedScreen(Activity from, Class<?> screen) {
        android.content.Intent found = null;
        android.content.Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                found = i;
            }
        }
        assertNotNull(screen.getSimpleName() + " was not opened", found);
        return found;
    }

    /** The user comes back to the picker from another screen (a sign-in page of a service). */
    static void backFromOtherScreen() {
        shown.pause().resume();
        idle(300);
    }

    /** The picker leaves the screen (as when the user goes on or back): it stops and is destroyed. */
    static void leave() {
        if (shown != null) {
            shown.pause().stop().destroy();
            shown = null;
        }
    }

    /** The tab of a source, as the user taps it in the tab strip (null for Dropbox, whose pages are nested). */
    static SelectPhotoFragmentBase tab(SelectPhotoActivity picker, Source source) {
        FPTabPageIndicator indicator = (FPTabPageIndicator) picker.findViewById(R.id.indicator);
        Source[] sources = sources(picker);
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] == source) {
                indicator.setCurrentItem(i);
                View pager = picker.findViewById(R.id.pager);
                pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
                pager.layout(0, 0, 1080, 1800);
                idle(300);
                // The Dropbox tab holds its own pages (folders, all photos): look them up by their source.
                return source == Source.Dropbox ? null : fragment(picker, source);
            }
        }
        fail("no " + source + " tab");
        return null;
    }

    static Source[] sources(SelectPhotoActivity picker) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) picker.findViewById(R.id.pager);
        int n = pager.getAdapter().getCount();
        List<Source> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String title = String.valueOf(pager.getAdapter().getPageTitle(i));
            for (Source s : Source.values()) {
                if (s != Source.Unknown && s.getTitle().equals(title)) {
                    out.add(s);
                    break;
                }
            }
        }
        return out.toArray(new Source[0]);
    }

    static SelectPhotoFragmentBase fragment(SelectPhotoActivity picker, Source source) {
        SelectPhotoFragmentBase found = find(picker.getSupportFragmentManager().getFragments(), source);
        assertNotNull("no fragment for " + source, found);
        return found;
    }

    private static SelectPhotoFragmentBase find(List<Fragment> fragments, Source source) {
        for (Fragment f : fragments) {
            if (f instanceof SelectPhotoFragmentBase && ((SelectPhotoFragmentBase) f).getSource() == source) {
                return (SelectPhotoFragmentBase) f;
            }
            if (f != null && f.isAdded()) {
                SelectPhotoFragmentBase inner = find(f.getChildFragmentManager().getFragments(), source);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    static RecyclerView grid(SelectPhotoFragmentBase tab) {
        RecyclerView grid = (RecyclerView) tab.getView().findViewById(R.id.recycleview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    static PhotoAlbumRecycleViewAdapter adapter(SelectPhotoFragmentBase tab) {
        return (PhotoAlbumRecycleViewAdapter) grid(tab).getAdapter();
    }

    /** The user taps the cell at this adapter position, once it shows (a photo: once its thumbnail has loaded). */
    static void tap(final SelectPhotoFragmentBase tab, final int position) {
        final View[] cell = new View[1];
        Flow.waitUntil("cell " + position + " on screen", () -> {
            RecyclerView grid = grid(tab);
            grid.scrollToPosition(position);
            grid = grid(tab);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (grid.getChildAdapterPosition(child) == position) {
                    View thumb = child.findViewById(R.id.photoThumb);
                    if (thumb instanceof BorderImageView && !((BorderImageView) thumb).canSelected()) {
                        return false;
                    }
                    cell[0] = child;
                    return true;
                }
            }
            return false;
        });
        assertTrue(cell[0].performClick());
        idle(300);
    }

    /** The user holds a finger on the cell at this adapter position (the full-screen preview). */
    static void longPress(final SelectPhotoFragmentBase tab, final int position) {
        RecyclerView grid = grid(tab);
        grid.scrollToPosition(position);
        grid = grid(tab);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAdapterPosition(grid.getChildAt(i)) == position) {
                grid.getChildAt(i).performLongClick();
                idle(300);
                return;
            }
        }
        fail("cell " + position + " is not on screen");
    }

    /** Position of the first grid cell holding this (non-album, non-date) photo name, or -1. */
    static int positionOf(SelectPhotoFragmentBase tab, String name) {
        PhotoAlbumRecycleViewAdapter a = adapter(tab);
        for (int i = 0; i < a.getItemCount(); i++) {
            Photo p = a.getItem(i);
            if (p != null && name.equals(p.name)) {
                return i;
            }
        }
        return -1;
    }
}
