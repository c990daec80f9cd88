/*
 * Covers the first launch: three tabs with the dict tab shown first, the licence dialog that
 * appears until it is accepted, and the app finishing when the licence is refused or dismissed
 * with back. Device.launch is used rather than launchAccepted, so the licence dialog is left for
 * the test to answer.
 */
package com.youdao.dictpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.youdao.dictpad.Activity.MainDictActivity;
import com.youdao.dictpad.Activity.MainTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start: the launcher opens the tabs; the licence shows until accepted. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    @Test
    public void launcherShowsTabsAndLicenceUntilAccepted() {
        MainTabActivity tab = Device.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(3, ((ListView) tab.findViewById(R.id.tabList)).getAdapter().getCount());
        FrameLayout content = tab.findViewById(R.id.tabContent);
        MainDictActivity dict = (MainDictActivity) tab.getLocalActivityManager().getActivity("dict");
        // The dict tab's decor view is the first child of the content frame, so it is the tab on
        // screen at start.
        assertEquals(dict.getWindow().getDecorView(), content.getChildAt(0));

        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        // Accepting is remembered: once the dialog record is reset, a second launch shows no
        // dialog at all.
        licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertFalse(licence.isShowing());

        ShadowDialog.reset();
        Device.launch(new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rejectingOrLeavingTheLicenceFinishes() {
        MainTabActivity tab = Device.launch(new Intent(Intent.ACTION_MAIN));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(tab.isFinishing());

        MainTabActivity again = Device.launch(new Intent(Intent.ACTION_MAIN));
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(licence);
        // Back pressed on the licence dialog also finishes the activity, with no button pressed.
        licence.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }
}
