package ixrorio.transfer;

import static ixrorio.transfer.ConsoleTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import ixrorio.stubs.FolderDocuments;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    ActivityController<MainActivity> activity;
    ServiceController<TransferService> service;

    @Before
    public void start() {
        FolderDocuments.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(TransferService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
    }

    @After
    public void stop() {
        service.destroy();
    }

    static Notification notification18() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(18);
    }

    Intent picker() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity.get()).getNextStartedActivityForResult();
        return request == null ? null : request.intent;
    }

    JSONObject pick(boolean folder, int result) throws Exception {
        Bridge bridge = TransferService.bridge;
        assertTrue(post(bridge, "/pick", "{'folder':" + folder + "}").getBoolean("pending"));
        Intent request = picker();
        assertEquals(folder ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity.get()).receiveResult(request, result, result == Activity.RESULT_OK ? FolderDocuments.answer(request, new File(dir.getRoot(), "Games")) : null);
        for (int i = 0; i < 1000 && bridge.state().getBoolean("selectionPending"); i++) Thread.sleep(10);
        return bridge.state();
    }

    @Test
    public void startRunsTheBridgeAndShowsItsToken() throws Exception {
        Bridge bridge = TransferService.bridge;
        assertEquals("ixrorio-transfer", post(bridge, "/state", "{}").getString("app"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.get().text.getText().toString().endsWith(bridge.token()));
        // A second bridge finds the control port taken.
        Robolectric.buildService(TransferService.class).create();
        assertNull(TransferService.bridge);
        assertTrue(notification18().extras.getString(Notification.EXTRA_TEXT).startsWith("تعذر بدء المساعد"));
        bridge.close();
    }

    @Test
    public void pickedFilesAndTreesBecomeGroups() throws Exception {
        GroupingTest.file(dir.getRoot(), "Games/a.pkg", GroupingTest.ps3Pkg("BLUS12345"));
        GroupingTest.file(dir.getRoot(), "Games/Title/PS3_GAME/PARAM.SFO", GroupingTest.sfo("Tree Game", "BLUS00002"));
        assertEquals("a BLUS12345 pkg", GroupingTest.fields(pick(false, Activity.RESULT_OK).getJSONArray("groups").getJSONObject(0), "name", "titleId", "format"));
        assertEquals("Tree Game ps3-folder 1", GroupingTest.fields(pick(true, Activity.RESULT_OK).getJSONArray("groups").getJSONObject(1), "name", "format", "fileCount"));
        JSONObject cancelled = pick(false, Activity.RESULT_CANCELED);
        assertFalse(cancelled.getString("selectionError").isEmpty());
        assertEquals(3, cancelled.getJSONArray("groups").length());
        assertTrue(post(TransferService.bridge, "/pick", "{}").getBoolean("pending"));
    }

    @Test
    public void aPickWithTheActivityPausedOpensFromNotification18() throws Exception {
        activity.pause();
        post(TransferService.bridge, "/pick", "{'folder':true}");
        Intent tap = shadowOf(notification18().contentIntent).getSavedIntent();
        assertEquals("pick", tap.getAction());
        activity.newIntent(tap).resume();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker().getAction());
        assertNull(picker());
    }
}
