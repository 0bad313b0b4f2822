/*
 * Robolectric tests of the settings screen. Each test builds a fresh SettingActivity, makes its
 * ListView create its rows, clicks a row through the shadow and reads the Intent the screen
 * started. The helpers chain: clickRow calls list, which populates the rows before
 * performItemClick, and then takes the next recorded Intent off the activity's queue. The
 * assertions fix the row order, the row texts and the Intent that each row or back action sends.
 */
package com.jalralin.instagramfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.instagramfit.data.Constants;
import com.jalralin.instagramfit.data.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, as home's Settings button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * setup() drives create, start, postCreate, resume and visible, so the views are attached to a
     * window and isShown can return true.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Robolectric does no real layout, so without populateItems the list has no child views and
     * getChildAt returns null.
     */
    private static ListView list(Activity settings) {
        ListView list = settings.findViewById(R.id.setting_list);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * getNextStartedActivity removes the Intent it returns from the queue, and gives null when
     * nothing was started; that is why the second click in the share test reads its own chooser
     * and not the first one.
     */
    private static Intent clickRow(Activity settings, int position) {
        shadowOf(list(settings)).performItemClick(position);
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Throws NullPointerException if id is absent from the row and ClassCastException if it is not
     * a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsComeFromSettingArraysWithHeaderFirstAndVersionLast() {
        SettingActivity settings = open();
        ListView list = list(settings);
        // Five rows: the header at 0, three items at 1 to 3 and the version row at 4.
        assertEquals(5, list.getCount());
        View header = list.getChildAt(0);
        // isShown needs the view and all its ancestors visible, so this tells which of the two
        // blocks present in every row is in use.
        assertTrue(header.findViewById(R.id.setting_catagory).isShown());
        assertFalse(header.findViewById(R.id.setting_item).isShown());
        assertEquals("About", text(header, R.id.catagory_title));
        String[] titles = {"Share with friends", "Rate this app", "Legal"};
        // Row i is checked against titles[i - 1] because the header takes position 0; for example,
        // i = 1 expects "Share with friends".
        for (int i = 1; i <= 3; i++) {
            View row = list.getChildAt(i);
            assertFalse(row.findViewById(R.id.setting_catagory).isShown());
            assertEquals(titles[i - 1], text(row, R.id.item_title));
        }
        assertEquals("Tell your friends about this app", text(list.getChildAt(1), R.id.item_description));
        View last = list.getChildAt(4);
        assertEquals("About this app", text(last, R.id.item_title));
        assertEquals("Version 1.0", text(last, R.id.item_description));
        // Only the last row hides its thin divider; row 3, just before it, keeps it.
        assertEquals(View.GONE, last.findViewById(R.id.divide_line_thin).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.divide_line_thin).getVisibility());

        // The version row starts nothing and leaves the screen open.
        assertNull(clickRow(settings, 4));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void shareSendsHtmlSubjectAndTextToGmailWhenInstalled() {
        SettingActivity settings = open();
        Intent chooser = clickRow(settings, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Try this app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/html", share.getType());
        assertEquals("Try this app", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(settings.getString(R.string.share_content), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // No com.google.android.gm package is installed yet, so the send Intent names no package.
        assertNull(share.getPackage());

        // Once that package is installed, a second click pins the wrapped send Intent to it.
        TestDevice.install("com.google.android.gm");
        share = clickRow(settings, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", share.getPackage());
    }

    @Test
    public void rateOpensStorePageAndMarksRated() {
        SettingActivity settings = open();
        Intent store = clickRow(settings, 2);
        assertEquals("market://details?id=com.jalralin.instagramfit", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        // The click alone records the app as rated in Preferences.
        assertTrue(Preferences.isRated(settings));
    }

    @Test
    public void legalOpensWebPageWithLegalUrl() {
        SettingActivity settings = open();
        Intent legal = clickRow(settings, 3);
        assertEquals(SettingWebViewActivity.class.getName(), legal.getComponent().getClassName());
        // Opening the legal page also closes the settings screen.
        assertTrue(settings.isFinishing());

        Activity page = Robolectric.buildActivity(SettingWebViewActivity.class, legal).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The page's content root must itself be the WebView, or this cast fails.
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals(Constants.CLOUD_PRIVACY_LEGAL_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backButtonAndBackKeyReturnHome() {
        // Pass 0 uses the on-screen back button and pass 1 the hardware back key. Each pass opens
        // a fresh screen, so the started-activity queue and the finishing state do not carry over
        // between them.
        for (int i = 0; i < 2; i++) {
            SettingActivity settings = open();
            if (i == 0) {
                settings.findViewById(R.id.btn_back).performClick();
            } else {
                // Only the key-down event is sent, so the screen must react on ACTION_DOWN.
                settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            Intent home = shadowOf(settings).getNextStartedActivity();
            assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
            // CLEAR_TOP makes Android drop the activities above an existing home screen instead of
            // stacking a new one.
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(settings.isFinishing());
        }
    }
}
