/*
 * Drives the main screen of AppMainActivity under Robolectric. It covers the consent dialog and
 * what agreeing or declining stores, the legal documents opened for each locale, the overlay texts
 * for clock, battery and speed, and the guide overlay with its edge-clamping layout. Every test
 * launches through startApp(), which idles the main looper so that dialogs posted during start-up
 * exist before they are looked up. Settings change through the SettingsManager singleton, and
 * stored state is read back from PrefUtils and AppDatabase, after AppTestSupport.awaitDb() where
 * database writes are involved.
 */
package com.ixlaren.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlaren.tachograph.Privacy.PrivacyPolicyActivity;
import com.ixlaren.tachograph.Privacy.TermsActivity;
import com.ixlaren.tachograph.TachographUI.AppMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.camera.AppDatabase;
import app.camera.SettingsManager;
import app.guide.EdgeClampLayout;
import app.guide.GuideOverlay;
import prefs.PrefUtils;

/** The guide draws its arrows partly off its label bitmap, which only the native canvas clips. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void start() throws Exception {
        // Called first in every test; the first test calls it again part-way through to stage a
        // second launch.
        AppTestSupport.reset();
    }

    private static AppMainActivity startApp() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // looper idle then runs whatever start-up posted, such as the consent dialog that the
        // first tests look up.
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(Activity activity, int id) {
        // The view found by id is cast to TextView, so the id must name a TextView in the
        // activity's current layout or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void agreeStoresConsentAndShowsGuideOnFirstOpenOnly() throws Exception {
        startApp();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        // Agreeing must store consent in two places: the SettingsManager flag and the "sp_privacy"
        // preference, whose default of false makes the second assertion fail if the key was never
        // written.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SettingsManager.getInstance().getCheckPrivacy());
        assertEquals(true, PrefUtils.get(RuntimeEnvironment.getApplication(), "sp_privacy", false));

        // After agreeing, the next dialog shown is the first-open guide; the first child of its
        // content view holds the rendered steps.
        Dialog guide = ShadowDialog.getLatestDialog();
        ViewGroup steps = (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        // Only the first step is rendered here: later steps draw their arrow partly left of the
        // label bitmap, which Robolectric's legacy canvas (the mode that runs on every machine)
        // rejects while Android clips it.
        assertTrue(guide.isShowing());
        assertTrue(steps.getChildCount() > 0);
        guide.dismiss();
        // Dismissing the guide records IsFirstOpen, which reads back as the string "false" once
        // pending database work has been awaited.
        AppTestSupport.awaitDb();
        assertEquals("false", AppDatabase.getInstance().queryString("select value from config where name='IsFirstOpen'", "value"));

        // Only the number of shown dialogs is compared, so the second launch must show neither
        // consent nor guide; that holds only if the consent and IsFirstOpen values stored above
        // outlive reset().
        AppTestSupport.reset();
        int shown = ShadowDialog.getShownDialogs().size();
        startApp();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void declineLeavesTheApp() {
        AppMainActivity activity = startApp();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertFalse(SettingsManager.getInstance().getCheckPrivacy());
    }

    @Test
    public void documentsOpenFromConsentInTheChosenLanguage() throws Exception {
        // Each pair is a resource qualifier and the document suffix expected for it, so the Hong
        // Kong Chinese locale must pick the "tw" files and not "cn".
        String[][] cases = {{"zh-rCN", "cn"}, {"zh-rHK", "tw"}, {"en-rUS", "en"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            AppMainActivity activity = startApp();
            AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
            // Privacy is clicked before terms, and getNextStartedActivity hands back the newest
            // start first, so the terms intent is the one checked first.
            consent.findViewById(R.id.privacy_policy_button).performClick();
            consent.findViewById(R.id.terms_button).performClick();
            assertDocument(shadowOf(activity).getNextStartedActivity(), TermsActivity.class, "user_agreement_" + c[1]);
            assertDocument(shadowOf(activity).getNextStartedActivity(), PrivacyPolicyActivity.class, "privacy_policy_" + c[1]);
        }
    }

    /**
     * Builds the document activity from the very intent that was started, so any extras the
     * consent dialog put on it take effect.
     */
    private static void assertDocument(Intent intent, Class<? extends Activity> type, String name) throws Exception {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity doc = Robolectric.buildActivity(type, intent).setup().get();
        // The WebView must be the first child of web_view_container, and its last loaded URL must
        // point at the asset for this name.
        WebView web = (WebView) ((ViewGroup) doc.findViewById(R.id.web_view_container)).getChildAt(0);
        assertEquals("file:///android_asset/documents/" + name + ".html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws for a missing file, so a URL naming a document that does not
        // exist fails here rather than passing the URL check alone.
        try (InputStream in = doc.getAssets().open("documents/" + name + ".html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>"));
        }
        doc.findViewById(R.id.back_button).performClick();
        assertTrue(doc.isFinishing());
    }

    @Test
    public void overlayFollowsClockBatteryAndSpeed() throws Exception {
        AppMainActivity activity = startApp();
        SettingsManager settings = SettingsManager.getInstance();
        // The provider is set before the speed, and the overlay is expected to show the stored 100
        // as "100Km/h".
        settings.setSpeedProvider("amap");
        settings.setCurrentCarSpeed(100);
        // Level 15 out of scale 100 must show as "15%".
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 15).putExtra("scale", 100).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
        activity.sendBroadcast(battery);
        // Sleeps in real time and then idles the looper, so the overlay has had time to refresh
        // and any work it posted to the main thread has run before the texts are read.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(activity, R.id.clockText));
        assertEquals("15%", text(activity, R.id.batteryText));
        assertEquals("100Km/h", text(activity, R.id.speedText));

        // Miles are converted; hiding the percent keeps the battery receiver (and so the icon) alive.
        settings.setSpeedUnit("mi");
        settings.setShowBatteryPercent("false");
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        // 100 km/h times about 0.621 is 62.1, shown as "62mph".
        assertEquals("62mph", text(activity, R.id.speedText));
        assertEquals("", text(activity, R.id.batteryText));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void guideCallsDismissListenerAndClampsTipsIntoView() {
        AppMainActivity activity = startApp();
        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final.
        boolean[] dismissed = {false};
        GuideOverlay guide = new GuideOverlay(activity)
                .addSkippableStep(new GuideOverlay.Tip("x", Gravity.BOTTOM, activity.findViewById(R.id.clockText)));
        guide.setOnDismissListener(d -> dismissed[0] = true);
        // showDialog(false) shows the single skippable step; the listener set beforehand must fire
        // when the guide is dismissed directly.
        guide.showDialog(false);
        ShadowLooper.idleMainLooper();
        guide.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(dismissed[0]);

        // The layout is measured and laid out at exactly 200 by 200 and every child is 40 high, so
        // each child's top must end up between 0 and 160.
        EdgeClampLayout layout = new EdgeClampLayout(activity);
        View above = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 40);
        // A top margin of -100 would put the whole child above the layout; clamping moves its top
        // to 0.
        params.topMargin = -100;
        layout.addView(above, params);
        // partly above the top edge, and partly below the bottom edge
        View partlyAbove = new View(activity);
        RelativeLayout.LayoutParams upper = new RelativeLayout.LayoutParams(50, 40);
        upper.topMargin = -20;
        layout.addView(partlyAbove, upper);
        View partlyBelow = new View(activity);
        RelativeLayout.LayoutParams lower = new RelativeLayout.LayoutParams(50, 40);
        // A top of 180 plus a height of 40 gives 220, past the bottom edge at 200, so the child is
        // pulled up to 200 - 40 = 160.
        lower.topMargin = 180;
        layout.addView(partlyBelow, lower);
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 200);
        assertEquals(0, above.getTop());
        assertEquals(0, partlyAbove.getTop());
        assertEquals(160, partlyBelow.getTop());
    }
}
