package com.elratec.kasihslowbetrandpeto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    // Attached at width 0, the grid fits its columns once it is laid out
    private RecyclerView laidOutGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recyclerView);
        ShadowLooper.idleMainLooper();
        return recyclerView;
    }

    private int columns(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    public void aNarrowGridKeepsTheMinimum() {
        // 320 px share the reference width of 320 px, so 2 columns of 160 px fit best
        assertEquals(2, columns(laidOutGrid()));
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void aWideGridGetsMoreColumnsAndKeepsThemWhenAttachedAgain() {
        // 800 px in 5 columns of 160 px
        RecyclerView recyclerView = laidOutGrid();
        assertEquals(5, columns(recyclerView));

        // Attached again, as after a rotation, it fits from the minimum of 2 again
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        ShadowLooper.idleMainLooper();
        assertEquals(5, columns(recyclerView));
    }
}
