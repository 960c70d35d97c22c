package com.elratec.kasihslowbetrandpeto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // Attached at width 0, the grid fits its columns once it is laid out
    private int columnsOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        ShadowLooper.idleMainLooper();
        return layoutManager.getSpanCount();
    }

    @Test
    public void aNarrowGridKeepsTheMinimum() {
        // 320 px share the reference width of 320 px, so 2 columns of 160 px fit best
        assertEquals(2, columnsOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void aWideGridGetsMoreColumns() {
        // 800 px in 5 columns of 160 px
        assertEquals(5, columnsOnceLaidOut());
    }
}
