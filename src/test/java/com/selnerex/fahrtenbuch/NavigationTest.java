/*
 * Checks the navigation drawer. Picking an entry must show its fragment in the container, set the
 * action-bar title, and check the entry. Back with the drawer open only closes the drawer, and the
 * about entry opens a version dialog that its close button dismisses. The drawer slides by
 * scrolling, so settle advances it frame by frame before every open-or-closed assertion.
 */
package com.selnerex.fahrtenbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    DrawerLayout drawer() {
        return (DrawerLayout) activity.findViewById(R.id.drawerLayout);
    }

    ListView drawerList() {
        return (ListView) activity.findViewById(R.id.drawerList);
    }

    /** Runs the drawer's slide as the frames drawn on a device would. */
    void settle() {
        // Runs 100 frames of 20 ms, two seconds of looper time in all. computeScroll is called by
        // hand each frame because nothing draws the view; fewer frames could leave the drawer
        // mid-slide.
        for (int i = 0; i < 100; i++) {
            drawer().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    void openDrawer() {
        drawer().openDrawer(Gravity.LEFT);
        settle();
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
    }

    /**
     * The item is clicked with its position as both position and id. The drawer is expected to
     * close by itself after a pick.
     */
    void pick(int position) {
        openDrawer();
        drawerList().performItemClick(drawerList().getChildAt(position), position, position);
        settle();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTitleAndCheck() {
        pick(1);
        assertTrue(screen() instanceof ReportController);
        assertEquals("Auswertung", activity.getSupportActionBar().getTitle().toString());
        assertTrue(drawerList().isItemChecked(1));

        pick(0);
        assertTrue(screen() instanceof NeueFahrtController);
        assertEquals("Neue Fahrt", activity.getSupportActionBar().getTitle().toString());
        assertTrue(drawerList().isItemChecked(0));
    }

    @Test
    public void backWithOpenDrawerOnlyClosesTheDrawer() {
        // The first Back only closes the drawer and keeps ReportController. The second Back
        // returns to NeueFahrtController and checks entry 0 again.
        pick(1);
        openDrawer();
        activity.onBackPressed();
        settle();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        assertTrue(screen() instanceof ReportController);

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof NeueFahrtController);
        assertTrue(drawerList().isItemChecked(0));
    }

    @Test
    public void aboutShowsTheVersionAndCloses() {
        openDrawer();
        activity.findViewById(R.id.layoutAbout).performClick();
        settle();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_txtVersion)).getText().toString());
        about.findViewById(R.id.about_btnClose).performClick();
        idle();
        assertFalse(about.isShowing());
    }
}
