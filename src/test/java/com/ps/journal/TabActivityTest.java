package com.ps.journal;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ps.journal.activity.BookListActivity;
import com.ps.journal.activity.R;
import com.ps.journal.activity.TabActivity;
import com.ps.journal.view.FlowRadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    private static final int[] CATEGORIES = {R.id.fg_home_il_be, R.id.fg_home_il_hs,
            R.id.fg_home_il_esm, R.id.fg_home_il_new};

    private TabActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    private String visiblePanes() {
        String panes = "";
        for (int id : new int[]{R.id.tab_fl_home, R.id.tab_fl_about, R.id.tab_fl_contact}) {
            panes += activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        }
        return panes;
    }

    @Test
    public void homeShowsFourCategoriesAndEachTabLeavesOnlyItsPaneVisible() {
        assertEquals("100", visiblePanes());
        String[] names = {"商业与经济", "人文与社会科学", "工程、科学与数学", "创新模式"};
        for (int i = 0; i < CATEGORIES.length; i++) {
            View category = activity.findViewById(CATEGORIES[i]);
            assertEquals(names[i], ((TextView) category.findViewById(R.id.home_category_btn)).getText());
            assertNotNull(((ImageView) category.findViewById(R.id.home_category_iv)).getDrawable());
        }
        ((RadioButton) activity.findViewById(R.id.tab_rb_about)).setChecked(true);
        assertEquals("010", visiblePanes());
        ((RadioButton) activity.findViewById(R.id.tab_rb_contact)).performClick();
        assertEquals("001", visiblePanes());
        assertFalse(((RadioButton) activity.findViewById(R.id.tab_rb_about)).isChecked());
        ((RadioButton) activity.findViewById(R.id.tab_rb_home)).performClick();
        assertEquals("100", visiblePanes());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // More than two seconds later the press only shows the toast again.
        ShadowToast.reset();
        Thread.sleep(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowToast.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCategoryTapOpensItsBookListWithNameAndId() {
        for (int i = 0; i < CATEGORIES.length; i++) {
            TextView name = (TextView) activity.findViewById(CATEGORIES[i])
                    .findViewById(R.id.home_category_btn);
            name.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(BookListActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(name.getText(), started.getStringExtra("title"));
            assertEquals(i + 1, started.getIntExtra("id", -1));
        }
    }

    @Test
    public void flowRadioGroupWrapsButtonsThatDoNotFitOnARow() {
        FlowRadioGroup group = (FlowRadioGroup) activity.findViewById(R.id.tab_rg_group);
        View home = group.getChildAt(0);
        int oneRow = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        int narrow = View.MeasureSpec.makeMeasureSpec(home.getMeasuredWidth() + 1, View.MeasureSpec.EXACTLY);
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        group.measure(oneRow, any);
        group.layout(0, 0, 1000, group.getMeasuredHeight());
        assertEquals(home.getTop(), group.getChildAt(2).getTop());
        int rowHeight = group.getMeasuredHeight();

        group.measure(narrow, any);
        group.layout(0, 0, group.getMeasuredWidth(), group.getMeasuredHeight());
        assertEquals(3 * rowHeight, group.getMeasuredHeight());
        assertEquals(0, group.getChildAt(2).getLeft());
        assertTrue(group.getChildAt(2).getTop() > group.getChildAt(1).getTop());
    }
}
