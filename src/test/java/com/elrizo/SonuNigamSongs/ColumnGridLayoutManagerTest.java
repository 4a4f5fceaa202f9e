/*
 * Builds an activity whose whole content is a RecyclerView with a ColumnGridLayoutManager starting
 * at 2 spans. It idles the main looper so the first layout pass runs, then reads the span count.
 * On an extra-large landscape screen the count must rise above 2 and equal computeSpanCount(2); on
 * the default configuration it must stay at 2.
 */
package com.elrizo.SonuNigamSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The span count that a list filling the window gets after its first layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        // Nothing is laid out until the looper idles, so the span count is read only after
        // idleMain.
        activity.setContentView(list);
        TestSupport.idleMain();
        return layoutManager;
    }

    /**
     * The qualifiers apply an extra-large, landscape, xhdpi configuration to this test only.
     */
    @Test
    @Config(qualifiers = "xlarge-land-xhdpi")
    public void aLargeScreenGetsMoreColumns() {
        ColumnGridLayoutManager layoutManager = layOut();
        assertTrue(layoutManager.getSpanCount() > 2);
        assertEquals(layoutManager.computeSpanCount(2), layoutManager.getSpanCount());
    }

    @Test
    public void aNormalScreenKeepsTheStartingCount() {
        assertEquals(2, layOut().getSpanCount());
    }
}
