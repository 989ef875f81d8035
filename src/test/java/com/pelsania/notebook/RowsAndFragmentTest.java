/*
 * Checks the two note list adapters and the fragment base class in the launcher activity's
 * context. Each adapter is given notes and shown in a RecyclerView laid out by hand so its rows
 * are bound, then row views are read and clicked while listener calls are recorded as strings in
 * events. HookFragment writes its hook calls into the same list, so the fragment test can check
 * the order BaseFragment runs them in.
 */
package com.pelsania.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsania.notebook.adapter.NoteListAdapter;
import com.pelsania.notebook.adapter.SearchListAdapter;
import com.pelsania.notebook.base.BaseFragment;
import com.pelsania.notebook.entity.NoteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RowsAndFragmentTest {

    /**
     * From a time of 2024-03-05 10:20 the rows show 03 in the date field and /05 in the month
     * field, as the assertions below expect.
     */
    private final NoteInfo plain = new NoteInfo("Plain", "plain body", "2024-03-05 10:20", 0);
    /**
     * The only pinned note, with pin flag 1.
     */
    private final NoteInfo pinned = new NoteInfo("Pinned", "pinned body", "2024-11-28 08:00", 1);
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void noteRowsShowTheNoteAndPinAndReportTaps() {
        NoteListAdapter adapter = new NoteListAdapter();
        // Rows follow list order: plain at position 0, pinned at 1.
        adapter.setmNoteInfoList(List.of(plain, pinned));
        adapter.setOnItemClickListener(new NoteListAdapter.onItemClickListener() {
            public void onItemClick(int position, NoteInfo noteInfo) {
                events.add("item " + position + " " + noteInfo.getNote_title());
            }

            public void onMore(int position, NoteInfo noteInfo) {
                events.add("more " + position + " " + noteInfo.getNote_title());
            }
        });
        RecyclerView list = show(adapter);

        // An unpinned row hides the pin icon and keeps its title in the normal style.
        View first = row(list, 0);
        assertTexts(first, "Plain", "plain body", "2024-03-05 10:20", "03", "/05");
        assertEquals(View.GONE, first.findViewById(R.id.iv_not_top).getVisibility());
        assertEquals(Typeface.NORMAL, text(first, R.id.tv_note_title).getTypeface().getStyle());
        View second = row(list, 1);
        // A pinned row shows the icon and sets both title and content bold.
        assertEquals(View.VISIBLE, second.findViewById(R.id.iv_not_top).getVisibility());
        assertEquals(Typeface.BOLD, text(second, R.id.tv_note_title).getTypeface().getStyle());
        assertEquals(Typeface.BOLD, text(second, R.id.tv_note_content).getTypeface().getStyle());

        // A row tap reports through onItemClick and the more icon through onMore, each with that
        // row's position and note, in the order tapped.
        second.performClick();
        first.findViewById(R.id.iv_more).performClick();
        assertEquals(List.of("item 1 Pinned", "more 0 Plain"), events);
    }

    @Test
    public void searchRowsShowTheNoteAndReportTaps() {
        SearchListAdapter adapter = new SearchListAdapter();
        adapter.setmNoteInfoList(List.of(pinned, plain));
        adapter.setOnItemClickListener((position, noteInfo) ->
                events.add("item " + position + " " + noteInfo.getNote_title()));
        RecyclerView list = show(adapter);

        // Search rows show the same fields as note rows; plain sits at position 1 in this list.
        View second = row(list, 1);
        assertTexts(second, "Plain", "plain body", "2024-03-05 10:20", "03", "/05");
        second.performClick();
        assertEquals(List.of("item 1 Plain"), events);

        // A tap after the list was replaced, before the next layout, has no position: no report.
        adapter.setmNoteInfoList(List.of(plain));
        second.performClick();
        assertEquals(List.of("item 1 Plain"), events);
    }

    @Test
    public void fragmentInflatesItsLayoutThenRunsItsHooksInOrder() {
        // commitNow adds the fragment synchronously, so its view exists and its hooks have run
        // before the assertions.
        HookFragment fragment = new HookFragment(events);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.base_content_container, fragment).commitNow();
        // rootView holds the inflated layout, which is also the view the fragment returns;
        // activity_main's root is a FrameLayout.
        assertSame(fragment.getView(), fragment.root());
        assertTrue(fragment.root() instanceof FrameLayout);
        // initView runs once rootView is set, then setListener, then initData.
        assertEquals(List.of("initView with root", "setListener", "initData"), events);
    }

    /**
     * Test fragment that exposes rootView and records each hook call into the shared events list.
     */
    public static class HookFragment extends BaseFragment {
        private final List<String> events;

        public HookFragment(List<String> events) {
            this.events = events;
        }

        View root() {
            return rootView;
        }

        @Override
        protected int getLayoutResId() {
            // Reuses the activity's layout so the test needs no layout of its own.
            return R.layout.activity_main;
        }

        @Override
        protected void initView() {
            // Records whether rootView was already set when initView ran.
            events.add(rootView != null ? "initView with root" : "initView");
        }

        @Override
        protected void setListener() {
            events.add("setListener");
        }

        @Override
        protected void initData() {
            events.add("initData");
        }
    }

    /**
     * Measures and lays out at exactly 480 by 800 so the layout manager creates and binds rows;
     * without a layout pass there are no view holders to read.
     */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Returns the bound row view; a position that was not laid out has no holder and fails
        // with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    private static void assertTexts(View row, String title, String content, String time,
                                    String date, String month) {
        assertEquals(title, text(row, R.id.tv_note_title).getText().toString());
        assertEquals(content, text(row, R.id.tv_note_content).getText().toString());
        assertEquals(time, text(row, R.id.tv_note_create_time).getText().toString());
        assertEquals(date, text(row, R.id.tv_date).getText().toString());
        assertEquals(month, text(row, R.id.tv_month).getText().toString());
    }
}
