/*
 * Checks ads, sharing, review and the daily reminder through the log lines that the AppBrain and
 * Tracker stubs write and through Robolectric shadows. A free start shows a banner and an
 * interstitial; the free-apps and no-ads buttons open the offer wall, and back shows another
 * interstitial. A stored purchase suppresses every ad call. Share, like and review open their URLs
 * and each sends a UX click event. Each resume leaves one repeating wake-up alarm whose service
 * holds a wake lock and posts one notification; when offline, the service stops without posting.
 */
package com.dorvaro.talkingbethbutterflyfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.appbrain.AppBrainBanner;
import com.dorvaro.utils.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

public class ServicesTest extends Device {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 fits in an int before it widens to long, so the product
     * cannot overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private static String event(String label) {
        // Matches the Tracker stub's log line: the id, a space, then the hit map printed in
        // insertion order. So the app must set category, action and label in that order.
        return "UA-00000000-0 {category=UX, action=Click, label=" + label + "}";
    }

    /** Clicks as a user would; a dialog's buttons answer through the main thread. */
    private static void click(View view) {
        view.performClick();
        Device.idle(0);
    }

    private static Intent opened(MainActivity activity) {
        // Robolectric removes the intent it returns, so each call yields the next started
        // activity, and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void freeStartShowsTheBannerAndAnInterstitialAndBackShowsAnother() throws Exception {
        MainActivity activity = Device.startWithVideos().get();
        assertTrue(((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildAt(0) instanceof AppBrainBanner);
        // Order matters: init, popup border and banner at start, then the interstitial.
        assertEquals(Arrays.asList("init com.dorvaro.talkingbethbutterflyfree", "popup border #ffafd334 MEDIUM", "banner", "interstitial"), Device.logs("AppBrain"));
        click(activity.findViewById(R.id.freeAppsButton));
        click(activity.findViewById(R.id.noAdsButton));
        AlertDialog noAds = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(noAds).getMessage().toString().contains("three"));
        click(noAds.getButton(DialogInterface.BUTTON_POSITIVE));
        activity.onBackPressed();
        // The entries after the four start logs are: free apps, the confirmed no-ads dialog, then
        // the interstitial from back.
        assertEquals(Arrays.asList("offer wall", "offer wall", "interstitial"), Device.logs("AppBrain").subList(4, 7));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchasedStartShowsNoAdsAtAll() throws Exception {
        DatabaseManager.initialize(RuntimeEnvironment.getApplication());
        DatabaseManager.setData("purchased", true);
        MainActivity activity = Device.startWithVideos().get();
        click(activity.findViewById(R.id.freeAppsButton));
        click(activity.findViewById(R.id.noAdsButton));
        activity.onBackPressed();
        assertEquals(0, Device.logs("AppBrain").size());
        // The latest alert dialog is still a progress dialog, so with the purchase stored, the
        // no-ads button raised no confirmation.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareReviewAndLikeOpenTheirTargetsAndSendTheirEvents() throws Exception {
        MainActivity activity = Device.startWithVideos().get();
        click(activity.findViewById(R.id.facebookShareButton));
        // The share link carries the store URL percent-encoded as its u parameter.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.dorvaro.talkingbethbutterflyfree", opened(activity).getDataString());
        click(activity.findViewById(R.id.facebookLikeButton));
        assertEquals(activity.getString(R.string.facebook_page_url), opened(activity).getDataString());
        click(activity.findViewById(R.id.reviewButton));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // Declining the review dialog opens nothing, yet the click still logs an event, as the two
        // reviewButton entries below show.
        assertNull(opened(activity));
        click(activity.findViewById(R.id.reviewButton));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("https://play.google.com/store/apps/details?id=com.dorvaro.talkingbethbutterflyfree", opened(activity).getDataString());
        List<String> events = Device.logs("Tracker");
        assertEquals(Arrays.asList(event("facebookShareButton"), event("facebookLikeButton"), event("reviewButton"), event("reviewButton")), events.subList(events.size() - 4, events.size()));
    }

    private static ServiceController<NotificationService> startReminder(AlarmManager alarms) {
        // Reads the intent wrapped by the first alarm's PendingIntent, then starts the service
        // with it as start id 1, as if the alarm fired.
        Intent intent = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        // Each reminder run must take a wake lock before its work finishes.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        return service;
    }

    @Test
    public void eachResumeLeavesOneDailyReminderThatPostsANotification() throws Exception {
        ActivityController<MainActivity> controller = Device.startWithVideos();
        // Read before pause and resume. If it reads 5000, the alarm must fire at 86,405,000, one
        // day after the resume, not after the first start.
        long resumed = SystemClock.elapsedRealtime();
        controller.pause().resume();
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Start and resume both ran, yet only one alarm remains scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(resumed + DAY, alarm.triggerAtTime);
        assertEquals(DAY, alarm.interval);

        ServiceController<NotificationService> service = startReminder(alarms);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second command arrives while the first is still running. Both wake locks, the first
        // and the latest, must be released once the service stops itself.
        service.startCommand(0, 2);
        Device.runUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.notification_description), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_push, notification.getSmallIcon().getResId());
        assertEquals(new ComponentName(context, MainActivity.class), shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        Device.online(false);
        ServiceController<NotificationService> offline = startReminder(alarms);
        // Offline, the service stops itself at once inside `startReminder`, without `runUntil`.
        assertTrue(shadowOf(offline.get()).isStoppedBySelf());
        offline.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The count stays at the one notification posted while online.
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }
}
