/*
 * Drives the PIN lock, the share entry point and screen rotation through Robolectric. page fills a
 * field of the CreatePW dialog and presses one of its buttons, and setPinThroughTheMenu uses it to
 * walk the whole set-PIN dialog. login takes the intent that a started MainActivity queued and
 * builds the LoginActivity from it. getNextStartedActivity consumes that intent, so a later
 * assertNull sees only launches that happen after login was called.
 */
package com.torlelor.vdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LockTest extends AppTest {

    /** Types text into the field of CreatePW's current page and presses a button of its dialog. */
    static void page(int field, String text, int button) {
        ((EditText) CreatePW.m_dialog.findViewById(field)).setText(text);
        CreatePW.m_dialog.getButton(button).performClick();
    }

    static void setPinThroughTheMenu(MainActivity ma) {
        shadowOf(ma).clickMenuItem(R.id.menupin);
        idle();
        page(R.id.id_editPin, "123", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, CreatePW.m_page);   // not 4 digits
        // A valid PIN is typed twice, then a question and its answer; the answer Rex is what the
        // forgot path expects later.
        page(R.id.id_editPin, "1234", DialogInterface.BUTTON_POSITIVE);
        page(R.id.id_editPin, "1234", DialogInterface.BUTTON_POSITIVE);
        page(R.id.id_editTxt, "Pet?", DialogInterface.BUTTON_POSITIVE);
        page(R.id.id_editTxt, "Rex", DialogInterface.BUTTON_POSITIVE);
        assertFalse(CreatePW.m_dialog.isShowing());
    }

    static LoginActivity login(MainActivity ma) {
        Intent started = shadowOf(ma).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    @Test
    public void aPinLocksTheNextStartAndOnlyTheRightPinOpensIt() {
        setPinThroughTheMenu(start().get());

        ActivityController<MainActivity> controller = start();
        MainActivity ma = controller.get();
        LoginActivity la = login(ma);
        controller.pause().stop();
        EditText pin = la.findViewById(R.id.editText_enter_mpin);
        // No button is pressed: the lock reacts to the text as it is typed. Four wrong digits show
        // the wrongPin view at once, and the right ones finish the activity.
        pin.setText("1111");
        assertEquals(View.VISIBLE, la.findViewById(R.id.wrongPin).getVisibility());
        // Back must not get the user past the lock.
        la.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(la.isFinishing());
        pin.setText("1234");
        assertTrue(la.isFinishing());

        // the lock closing does not lock again; going to the background does
        controller.restart().resume();
        assertNull(shadowOf(ma).getNextStartedActivity());
        controller.pause().stop().restart().resume();
        la = login(ma);

        // forgot: the right answer lets the user in
        la.findViewById(R.id.forgot).performClick();
        idle();
        // A wrong answer keeps the lock open; only Rex, set in setPinThroughTheMenu, lets the user
        // in.
        page(R.id.id_editTxt, "Cat", DialogInterface.BUTTON_POSITIVE);
        assertFalse(la.isFinishing());
        page(R.id.id_editTxt, "Rex", DialogInterface.BUTTON_POSITIVE);
        assertTrue(la.isFinishing());
    }

    @Test
    public void noPinStartsWithoutTheLock() {
        setPinThroughTheMenu(start().get());
        MainActivity ma = start().get();
        // Consumes the lock this start queued, so the last check sees only what the next start
        // does.
        login(ma);
        shadowOf(ma).clickMenuItem(R.id.menupin);
        idle();
        // Cancelling the PIN dialog removes the PIN: m_pin1 becomes empty and the next start
        // launches nothing.
        CreatePW.m_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("", CreatePW.m_pin1);
        ma = start().get();
        assertNull(shadowOf(ma).getNextStartedActivity());
    }

    @Test
    public void aSharedLinkOpensInANewTab() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "example.org/shared");
        myShareActivity sa = Robolectric.buildActivity(myShareActivity.class, share).setup().get();
        Intent started = shadowOf(sa).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // myShareActivity only passes the link on and finishes; the link is opened when
        // MainActivity next starts.
        assertTrue("to the app's own task", (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(sa.isFinishing());

        MainActivity ma = start().get();
        // The shared link gets a second tab beside the home tab. loadUrl is cleared once it is
        // used, so a later start does not open the link again.
        assertEquals(2, TabItem.listTabItems.size());
        assertEquals("https://example.org/shared", TabItem.getCurTabitem().m_webview.getUrl());
        assertEquals(MainActivity.MainMode.BROWSER, ma.m_mainmode);
        assertNull(myShareActivity.loadUrl);
    }

    @Test
    public void turningTheDeviceKeepsTheUnlockedScreenAndItsTabs() {
        setPinThroughTheMenu(start().get());
        ActivityController<MainActivity> controller = start();
        MainActivity ma = controller.get();
        ((EditText) login(ma).findViewById(R.id.editText_enter_mpin)).setText("1234");
        TabItem ti = TabItem.getCurTabitem();
        Configuration turned = new Configuration(ma.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = ma.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = ma.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        // The same activity object must survive the turn, so MainActivity handles the change
        // itself instead of being recreated. It keeps its tabs and its unlocked state, and the
        // current web view stays in m_layout.
        assertSame(ma, controller.get());
        assertFalse(MainActivity.m_vert);
        assertSame(ma.m_layout, ti.m_webview.getParent());
        assertNull("no PIN asked again", shadowOf(ma).getNextStartedActivity());
    }
}
