/*
 * Drives the safety-camera screens end to end under Robolectric, against a shared fleet test
 * server and a camera started fresh for each test. The screen tests sign in by writing the session
 * as a login would, granting settings both locally and on the server. They then build BaseActivity
 * and walk the home grid's tiles, reading the current screen from AppNavigator after each step.
 * Camera replies, network calls and downloads finish off the main thread, so assertions poll
 * through until, which idles the main looper between checks, or through Replies, which queues the
 * manager's responses. Camera Wi-Fi is simulated by seeding scan results and firing the registered
 * network callbacks, and MediaFiles records what the app writes to the media store.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam;

import static com.evvivan.smartfleet.AppSession.idle;
import static com.evvivan.smartfleet.AppSession.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.LiveStreamFullScreenActivity;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.camera.safetyCam.FileTransfer;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamConnectionManager;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamException;
import com.evvivan.smartfleet.camera.safetyCam.SafetyCamResponseListener;
import com.evvivan.smartfleet.camera.safetyCam.data.BaseResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FileInfo;
import com.evvivan.smartfleet.camera.safetyCam.data.FileInfoResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FileNamesResponse;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.manage.SafetyCamConfigFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.manage.SafetyCamEntryFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.manage.SafetyCamScanFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SCRequestListFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SCRequestVideoFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SCRequestVideoListFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SafetyCamRequestedVideoOptionsFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CloudRequestDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CloudRequestVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.SaveVideoEntryFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.comments.VideoCommentBottomSheet;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.SafetyCamVideoUtils;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideoFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideosListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.AppNavigator;
import app.BaseApplication;
import dashcam.DashCam;
import fleetserver.FleetServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Safety cam: camera management over the camera's Wi-Fi against the dash-cam stand-in (stubs/dashcam), reached as the
 * app reaches it (session stored as a login stores it, BaseActivity, home tile, landing grid).
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyCamTest {

    /**
     * One server instance for the whole class; tests seed its store before acting and read its
     * store or its received-request log afterwards.
     */
    private FleetServer server;
    /**
     * Started in setUp for each test and closed in tearDown's finally block, so its fixed ports
     * are freed even when destroying the activity throws.
     */
    private DashCam camera;
    /**
     * Set only by startHome, so it stays null in the tests that drive the connection manager
     * without any screen; tearDown checks for that.
     */
    private org.robolectric.android.controller.ActivityController<BaseActivity> app;

    @BeforeClass
    public static void startServer() throws Exception {
        FleetServer.shared(); // before the app starts: it reads its base URLs once
    }

    @Before
    public void setUp() throws Exception {
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        server = FleetServer.shared();
        // The server outlives each test, so its store is reset here before the test seeds it or
        // signs in.
        server.reset();
        // the camera's ports are fixed: a loopback address of this run's own keeps parallel runs apart
        String host = "127.0." + (1 + (int) (Math.random() * 250)) + "." + (1 + (int) (Math.random() * 250));
        // The serial "0001" is what the config screen must show and what every fetched loop file
        // is expected to start with.
        camera = DashCam.start(host, "0001");
        // Stored before any screen is built, so the connection manager reaches this test's camera
        // and not one from a parallel run.
        AppPreferences.getInstance().putString(SafetyCamConnectionManager.PREF_CAMERA_HOST, host);
    }

    @After
    public void tearDown() throws Exception {
        // The manager is disconnected first and the camera closed last, inside finally, so a
        // failure while destroying the activity still frees the camera.
        try {
            SafetyCamConnectionManager.getInstance().disconnect();
            if (app != null) { // its screens stay registered with the app's singletons otherwise
                // Walks the lifecycle in order; the idle that follows runs whatever destruction
                // posts to the main looper.
                app.pause().stop().destroy();
                idle();
            }
        } finally {
            if (camera != null) {
                camera.close();
            }
        }
    }

    /**
     * Signs in with the safety-cam settings, then takes the landing screen's manage tile, the
     * scan, the config screen's info request and the firmware check.
     */
    @Test
    public void manageTile_scansForTheCamerasWifi_andTheConfigScreenShowsWhatTheCameraReports() throws Exception {
        signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SAFETYCAM");
        HomeFragment home = startHome();
        click(home, BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
        assertEquals(SafetyCamLandingFragment.class, top().getClass());
        click((HomeFragment) top(), BaseApplication.getAppContext().getString(R.string.safety_cam_manage_title));
        pickCameraOnScan();
        assertEquals(SafetyCamConfigFragment.class, top().getClass());

        // The config screen only reaches the camera once the network callback fires. The serial is
        // polled because the info reply arrives off the main thread.
        joinCameraNetwork();
        TextView serial = top().requireView().findViewById(R.id.safety_cam_serial_num);
        assertTrue(until(() -> "0001".contentEquals(serial.getText())));
        assertTrue(camera.commands().contains("GET_INFO"));

        // "check for update": the server offers a firmware other than the camera's 1.0.0
        JsonObject build = new JsonObject();
        build.addProperty("fwVersion", "2.0.0");
        build.addProperty("fwDownloadPath", "fw/dc-2.0.0.bin");
        build.addProperty("cfgName", "default");
        // Seeded before the tap so the check finds a version other than the camera's and shows the
        // update prompt.
        server.store.add("dashCamFirmware", build);
        top().requireView().findViewById(R.id.safety_cam_btn_update_fw).performClick();
        assertTrue(until(() -> dialogShows(R.string.safety_cam_update_fw_msg)));
    }

    /**
     * Drives SafetyCamConnectionManager directly, with no screens, connecting through a scan
     * result built like the one pickCameraOnScan seeds.
     */
    @Test
    public void loopFilesCutForARange_areFetchedToTheGivenFile_thenDeletedOnTheCamera() throws Exception {
        Replies replies = new Replies();
        SafetyCamConnectionManager manager = SafetyCamConnectionManager.getInstance();
        manager.addResponseListener(replies);
        manager.connect(ShadowScanResult.newInstance("DC_0001", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412));
        joinCameraNetwork();

        manager.requestLoopFile(System.currentTimeMillis() - 90_000L, 60, 1); // road view only
        // next drops any reply of another type that arrives while it waits, so a late reply to an
        // earlier command cannot be mistaken for this one.
        FileNamesResponse cut = (FileNamesResponse) replies.next("LOOP_FILE");
        assertTrue(!cut.getFileNames().isEmpty());
        String name = (String) cut.getFileNames().get(0);
        assertTrue(name.startsWith("L_") && name.contains("_A_"));

        manager.requestCatalogue();
        FileInfo camFile = null;
        // Keeps the catalogue entry whose name matches the cut file; if none matches, camFile
        // stays null and the assertion below fails.
        for (Object f : ((FileInfoResponse) replies.next("CATALOGUE")).getFiles()) {
            if (((FileInfo) f).getName().equals(name)) {
                camFile = (FileInfo) f;
            }
        }
        assertNotNull(camFile);

        File target = File.createTempFile("scam", ".mp4");
        FileTransfer transfer = new FileTransfer();
        transfer.setFile(camFile);
        transfer.setName(target.getAbsolutePath());
        transfer.setUri(Uri.fromFile(target));
        // The camera's bytes are taken before the transfer and the delete, so the comparison uses
        // the content that was on the camera.
        byte[] onCamera = camera.files().get(name);
        manager.sendFileTransfer(transfer);
        // The target is read only after the transfer's reply arrives, so the whole file has been
        // written by then.
        assertEquals("FILE_TRANSFER", replies.next("FILE_TRANSFER").getReqType());
        assertArrayEquals(onCamera, Files.readAllBytes(target.toPath()));

        // Deletion comes after the byte comparison; the camera's own file map then shows the file
        // gone.
        manager.deleteFile(name);
        assertEquals(200, replies.next("DELETE").getStatus());
        assertTrue(!camera.files().containsKey(name));
    }

    /**
     * A command with no link fails at once with SafetyCamException. A transfer of a name the
     * camera does not hold reaches the listener through onFileError, not as a response.
     */
    @Test
    public void commandsWithoutACamera_failWithSafetyCamException_andAnUnknownFileIsAFileError() throws Exception {
        SafetyCamConnectionManager manager = SafetyCamConnectionManager.getInstance();
        // Drops any link left over, so requestCatalogue has no camera to reach.
        manager.disconnect();
        try {
            manager.requestCatalogue();
            fail("no camera connected");
        } catch (SafetyCamException expected) {
            // the screens turn this into their "disconnected" alert
        }

        Replies replies = new Replies();
        manager.addResponseListener(replies);
        manager.connect(ShadowScanResult.newInstance("DC_0001", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412));
        joinCameraNetwork();
        FileTransfer transfer = new FileTransfer();
        // Builds a FileInfo from JSON holding only a name that this camera was never given.
        transfer.setFile(new com.google.gson.Gson().fromJson("{\"fname\":\"L_1_A_.mp4\"}", FileInfo.class));
        File target = File.createTempFile("scam", ".mp4");
        transfer.setName(target.getAbsolutePath());
        transfer.setUri(Uri.fromFile(target));
        manager.sendFileTransfer(transfer);
        FileTransfer failed = null;
        // Up to 100 rounds of idle plus a 50 ms poll, about 5 s, since the error is delivered to
        // listeners on the main thread.
        for (int i = 0; i < 100 && failed == null; i++) {
            idle();
            failed = replies.fileErrors.poll(50, TimeUnit.MILLISECONDS);
        }
        // Compares identity: the listener must be handed the same FileTransfer object that was
        // sent.
        assertTrue(failed == transfer);
    }

    /**
     * Opens the seed video, waits for its camera grid to enable, opens the comment sheet, checks
     * the seeded count, posts a comment and checks both the server store and the new count.
     */
    @Test
    public void commentSheet_listsTheVideosComments_andPostsANewOne() throws Exception {
        openSeedVideo();
        View cameras = top().requireView().findViewById(R.id.sc_video_type_grid_view);
        assertTrue(until(cameras::isEnabled)); // its media links signed: no "Video not available"
        top().requireView().findViewById(R.id.comment_container).performClick();
        idle();
        // The sheet is reached through its static getInstance after the tap, not through the
        // navigator's top screen.
        VideoCommentBottomSheet sheet = VideoCommentBottomSheet.getInstance();
        TextView count = sheet.requireView().findViewById(R.id.video_comment_header_count);
        assertTrue(until(() -> count.getText().toString().contains("1"))); // the seed's comment
        ((EditText) sheet.requireView().findViewById(R.id.video_comment_edittext)).setText("Good stop.");
        sheet.requireView().findViewById(R.id.video_comment_header_save).performClick();
        // Exactly one stored comment must carry the text, so a doubled post fails here.
        assertTrue(until(() -> server.store.where("videoComments", k -> "Good stop.".equals(k.get("comment").getAsString())).size() == 1));
        assertTrue(until(() -> count.getText().toString().contains("2")));
    }

    /**
     * The first open queues one system download of the road view into the cache. The test plays
     * the download manager, then reopens the video and expects cached playback with no second
     * request.
     */
    @Test
    public void eventVideo_playsFromTheCacheOnceTheSystemDownloadIsDone_andIsNotFetchedAgain() throws Exception {
        // the seed's video is kept in the S3 bucket: the app signs its link, the object store serves it
        signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SAFETYCAM");
        // the application binds EvvivanService (it registers the download receiver); Robolectric creates no bound service
        Robolectric.buildService(EvvivanService.class).create();
        openVideo("1901");
        Context context = BaseApplication.getAppContext();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(until(() -> shadowOf(dm).getRequestCount() == 1)); // the road view's video, into the cache
        assertFalse(dialogShows(R.string.sc_video_error_msg));
        android.database.Cursor queued = dm.query(new DownloadManager.Query());
        queued.moveToFirst();
        // The unfiltered query's first row is the single queued request counted above; its id ties
        // the shadow request to the completion broadcast.
        long id = queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        queued.close();
        // The URI the app handed to the download manager, which must be the signed link to the
        // object checked below.
        String signed = shadowOf(shadowOf(dm).getRequest(id)).getUri().toString();
        assertTrue(signed, signed.startsWith("http://demo-fleet.s3.us-west-2.amazonaws.com/videos/1901-1.mp4?X-Amz-Expires="));
        // the system's download manager: the signed link's file lands in the cache folder, then the broadcast
        File cached = new File(SafetyCamVideoUtils.cacheDir, "videos/1901-1.mp4");
        cached.getParentFile().mkdirs();
        // Fetches through the signed link itself, so the object store must accept the app's
        // signature, and writes into the cache path the app plays from.
        try (java.io.InputStream in = new java.net.URL(signed).openStream()) {
            Files.write(cached.toPath(), in.readAllBytes());
        }
        // The cached copy must match the object store's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/objects/demo-fleet/videos/1901-1.mp4").toPath()), Files.readAllBytes(cached.toPath()));
        // Marked successful before the broadcast, so the download already reads as finished when
        // the completion is handled.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        VideoView road = top().requireView().findViewById(R.id.first_camera_video_view);
        assertTrue(until(() -> cached.getPath().equals(shadowOf(road).getVideoPath())));

        // Going back and tapping the same video again must play the cached file; the request count
        // still being 1 shows nothing was downloaded twice.
        AppNavigator.getInstance().goBack();
        idle();
        tapVideo("1901");
        VideoView again = top().requireView().findViewById(R.id.first_camera_video_view);
        assertTrue(until(() -> cached.getPath().equals(shadowOf(again).getVideoPath())));
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    /** Home, the safety-cam tile, the videos tile: the list shows the seed's video; a tap opens it. */
    private void openSeedVideo() throws Exception {
        signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SAFETYCAM");
        openVideo("1901");
    }

    /**
     * Needs a signed-in session with the safety-cam settings; it builds the home screen itself,
     * then takes the safety-cam tile and then the videos tile.
     */
    private void openVideo(String videoId) throws Exception {
        click(startHome(), BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
        click((HomeFragment) top(), BaseApplication.getAppContext().getString(R.string.safety_cam_videos_title));
        assertEquals(SafetyCamVideosListFragment.class, top().getClass());
        tapVideo(videoId);
    }

    /**
     * Waits until the adapter holds rows and its first row is a SafetyCamVideos, then taps the row
     * whose event id string matches, passing no view. It fails, naming the id, when no row
     * matches.
     */
    private static void tapVideo(String videoId) throws InterruptedException {
        ListView list = top().requireView().findViewById(R.id.safety_videos_listView);
        assertTrue(until(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof SafetyCamVideos));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof SafetyCamVideos && videoId.equals(((SafetyCamVideos) row).getEventVideoIdInString())) {
                list.performItemClick(null, i, i);
                idle();
                assertEquals(SafetyCamVideoFragment.class, top().getClass());
                return;
            }
        }
        fail("no video " + videoId + " in the list");
    }

    /**
     * With only the ad setting granted, the safety-cam tile leads to the upsell screen. An invalid
     * email is rejected in the form before anything reaches the server; a valid form stores one
     * lead and hides the start button.
     */
    @Test
    public void upsellForm_checksTheEmailFirst_andAValidFormIsStoredAsALead() throws Exception {
        signIn("admin@demo.test", "Admin#2024", 2, "show.safetyCam.ad");
        click(startHome(), BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
        assertEquals(SafetyCamUpsellFragment.class, top().getClass());
        View start = top().requireView().findViewById(R.id.safetycam_upsell_start);

        start.performClick();
        // Each tap on start opens a new form, so the latest dialog is the one just opened; the
        // second attempt at 331 reads it again the same way.
        Dialog form = ShadowDialog.getLatestDialog();
        EditText email = form.findViewById(R.id.safetycam_upsell_email);
        email.setText("not-an-email");
        ((EditText) form.findViewById(R.id.safetycam_upsell_phone)).setText("5551234567");
        ((androidx.appcompat.app.AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The invalid email is flagged on the field itself and no lead is stored.
        assertNotNull(email.getError());
        assertTrue(server.store.all("salesLeads").isEmpty());

        start.performClick();
        form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.safetycam_upsell_email)).setText("fleet@demo.test");
        ((EditText) form.findViewById(R.id.safetycam_upsell_phone)).setText("5551234567");
        // Picks the ten-unit option before submitting the valid form.
        form.findViewById(R.id.cam_units_ten).performClick();
        ((androidx.appcompat.app.AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View success = top().requireView().findViewById(R.id.safetycam_upsell_success_layout);
        assertTrue(until(() -> success.getVisibility() == View.VISIBLE));
        assertEquals(1, server.store.all("salesLeads").size());
        assertEquals(View.GONE, start.getVisibility());
    }

    /**
     * Walks the request list and vehicle search to the cloud request form. A five-second clip
     * shows the minimum-length alert, while a one-minute clip passes to the summary and submits
     * one stored request.
     */
    @Test
    public void cloudRequest_rejectsAClipUnderTenSeconds_andSubmitsAValidRequest() throws Exception {
        signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SAFETYCAM", "REQUEST_VIDEOS");
        click(startHomeOnline(), BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
        click((HomeFragment) top(), BaseApplication.getAppContext().getString(R.string.safetycam_request_videos));
        assertEquals(SCRequestListFragment.class, top().getClass());
        top().requireView().findViewById(R.id.sc_request_new_video).performClick();
        idle();
        pickVehicle("Truck");
        assertEquals(CloudRequestDetailsFragment.class, top().getClass());
        View form = top().requireView();
        View proceed = form.findViewById(R.id.sc_request_continue);
        ((EditText) form.findViewById(R.id.sc_request_name_view)).setText("Gate stop");

        ((TextView) form.findViewById(R.id.sc_cloud_request_duration_minutes)).setText("00");
        ((TextView) form.findViewById(R.id.sc_cloud_request_duration_seconds)).setText("05");
        // 00:05 is under the ten-second minimum, so the alert checked next is expected.
        proceed.performClick();
        idle();
        assertTrue(dialogShows(R.string.sc_cloud_time_duration_minimum_error));
        // Dismissed so the later dialog checks are not answered by this alert.
        ShadowDialog.getLatestDialog().dismiss();

        ((TextView) form.findViewById(R.id.sc_cloud_request_duration_minutes)).setText("01");
        ((TextView) form.findViewById(R.id.sc_cloud_request_duration_seconds)).setText("00");
        proceed.performClick(); // to the summary
        proceed.performClick(); // submit
        View success = form.findViewById(R.id.sc_request_success_container);
        assertTrue(until(() -> success.getVisibility() == View.VISIBLE));
        // Exactly one stored video must carry a requestedVideo with the typed name.
        assertEquals(1, server.store.where("videos", v -> v.has("requestedVideo")
                && "Gate stop".equals(v.getAsJsonObject("requestedVideo").get("requestedVideoName").getAsString())).size());
    }

    @Test
    public void videosDatePicker_startDateTapped_showsTheCalendarWithItsDays() throws Exception {
        signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SAFETYCAM");
        click(startHome(), BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
        click((HomeFragment) top(), BaseApplication.getAppContext().getString(R.string.safety_cam_videos_title));
        top().requireView().findViewById(R.id.sc_datepicker_start).performClick();
        idle();
        // A height above zero shows the calendar was laid out after the tap.
        assertTrue(top().requireView().findViewById(R.id.calendar_view_internal).getHeight() > 0);
    }

    @Test
    public void saveVideoTile_sendsAnUnpairedDriverBackWithAnError() throws Exception {
        // User type 4 puts the settings into the server's "12" privilege list in signIn; no camera
        // is paired for this driver, so the save tile answers with the not-paired alert.
        signIn("driver@demo.test", "Driver#2024", 4, "EVENT_VIDEOS", "SAFETYCAM", "REQUEST_VIDEOS");
        click(startHome(), BaseApplication.getAppContext().getString(R.string.home_item_save_video));
        assertEquals(SaveVideoEntryFragment.class, top().getClass());
        assertTrue(until(() -> dialogShows(R.string.sc_save_not_paired_error)));
    }

    @Test
    public void liveStreamTile_wakesTheOfflineCamera_thenPlaysTheStream() throws Exception {
        signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SURFSIGHT", "SURFSIGHT_LIVE_STREAMING");
        JsonObject surfsight = new JsonObject(); // live streams are offered for vendor 15 cameras only
        surfsight.addProperty("serialNum", "CAM-3002");
        surfsight.addProperty("vehicleId", "202");
        surfsight.addProperty("vehicleName", "Truck 2");
        surfsight.addProperty("deviceVendorId", "15");
        surfsight.addProperty("customerId", "1001");
        // Stored offline so the player shows the wake-up step before it loads the stream.
        surfsight.addProperty("online", false);
        server.store.add("safetyCams", surfsight);
        click(startHomeOnline(), BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
        click((HomeFragment) top(), BaseApplication.getAppContext().getString(R.string.sc_ls_title));
        assertEquals(CloudRequestVehicleFragment.class, top().getClass());
        pickVehicle("Truck");
        // The vehicle pick starts the player activity; its intent is read from the shadow and must
        // carry the camera's serial as the extra.
        Intent open = shadowOf(top().requireActivity()).getNextStartedActivity();
        assertEquals(LiveStreamFullScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("CAM-3002", open.getStringExtra("EXTRA_CAM_IMEI"));

        // Built from the captured intent so the player receives the same extras the app sent.
        Activity player = Robolectric.buildActivity(LiveStreamFullScreenActivity.class, open).setup().get();
        player.findViewById(R.id.live_request_continue).performClick();
        View wakeUp = player.findViewById(R.id.live_stream_wakeup_container);
        assertTrue(until(() -> wakeUp.getVisibility() == View.VISIBLE)); // the camera is offline
        player.findViewById(R.id.live_stream_wakeup_now).performClick();
        android.webkit.WebView web = player.findViewById(R.id.live_stream_web_view);
        assertTrue(until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null)); // awake: the stream's player page
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<iframe"));
        // The server's log of received requests holds the method and path, so the wake-up POST is
        // checked by prefix.
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("POST /fleet-ws/v3/livestreamrequest/wakeup")));
    }

    /**
     * Goes from the offline option through the scan to the download form, fetches the road-view
     * loop files of the range over the camera's Wi-Fi into the media store, then lists them.
     */
    @Test
    public void offlineRequest_fetchesTheRangesLoopFilesOverTheCamerasWifi_thenListsThem() throws Exception {
        // local noon: the form's last hour stays on today's date; the card holds the last few minutes
        DateTimeZone zone = DateTimeZone.getDefault();
        // Picks a whole-minute offset that puts local time near noon. Example: with a UTC time of
        // day of 15:00, now % day = 54,000,000 ms, and 43,200,000 − 54,000,000 = −10,800,000, an
        // offset of −3 h, so local time is 12:00.
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis((int) (12 * 3_600_000L - System.currentTimeMillis() % 86_400_000L) / 60_000 * 60_000));
        try {
            // The camera reports loop recording from 150 s ago, so the range it is asked for holds
            // loop files.
            camera.recordedSince = System.currentTimeMillis() - 150_000L;
            File storage = Files.createTempDirectory("scam").toFile(); // the list reads the time from the path
            org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
            // Registers MediaFiles under the media store's authority, so the app's video inserts
            // land in it; its onCreate clears the bytes kept from earlier tests.
            Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
            signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SAFETYCAM", "REQUEST_VIDEOS");
            click(startHome(), BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
            click((HomeFragment) top(), BaseApplication.getAppContext().getString(R.string.safetycam_request_videos));
            assertFalse(top().requireView().findViewById(R.id.calendar_view_internal).isShown()); // until a date is tapped
            top().requireView().findViewById(R.id.sc_request_new_video).performClick();
            idle();
            top().requireView().findViewById(R.id.sc_cloud_offline_options).performClick();
            idle();
            assertEquals(SafetyCamRequestedVideoOptionsFragment.class, top().getClass());
            // Picks the option to save to the phone before continuing to the camera entry screen.
            top().requireView().findViewById(R.id.request_videos_mobile).performClick();
            top().requireView().findViewById(R.id.sc_request_options_continue).performClick();
            idle();
            assertEquals(SafetyCamEntryFragment.class, top().getClass());
            pickCameraOnScan();
            assertEquals(SCRequestVideoFragment.class, top().getClass());

            joinCameraNetwork();
            View form = top().requireView();
            android.widget.ViewFlipper pages = form.findViewById(R.id.sc_request_video_flipper);
            // Waits for the flipper's second page before filling in the form.
            assertTrue(until(() -> pages.getDisplayedChild() == 1));
            ((android.widget.RadioGroup) form.findViewById(R.id.sc_request_video_type_group)).check(R.id.sc_request_video_type_road);
            form.findViewById(R.id.sc_request_continue).performClick(); // to the summary
            form.findViewById(R.id.sc_request_continue).performClick(); // download
            // The latest dialog after the download tap is the progress dialog whose buttons appear
            // once it finishes.
            Dialog progress = ShadowDialog.getLatestDialog();
            View done = progress.findViewById(R.id.sc_request_btn_container);
            View viewVideos = progress.findViewById(R.id.sc_request_view_videos);
            assertTrue(until(() -> done.getVisibility() == View.VISIBLE && viewVideos.getVisibility() == View.VISIBLE));
            assertTrue(camera.files().isEmpty()); // each file fetched, then deleted on the camera
            // At least three files must have been completed in the media store.
            assertTrue(MediaFiles.written.size() >= 3);
            for (byte[] video : MediaFiles.written) {
                // Every stored video must begin with the bytes checked here, the camera's serial
                // then the road-view letter, so no other view was fetched.
                assertTrue(new String(video, StandardCharsets.US_ASCII).startsWith("0001 A "));
            }

            viewVideos.performClick();
            idle();
            assertEquals(SCRequestVideoListFragment.class, top().getClass());
            // The list screen's root view is the ListView itself; it must show one row per stored
            // video.
            assertEquals(MediaFiles.written.size(), ((ListView) top().requireView()).getAdapter().getCount());
        } finally {
            // Restores the default zone so the noon offset does not carry into later tests in the
            // same JVM.
            DateTimeZone.setDefault(zone);
        }
    }

    /**
     * A camera holding only event recordings and no loop recording in the range must still receive
     * the loop-file command, and the screen then shows the no-loop-video alert.
     */
    @Test
    public void offlineRequest_onACameraHoldingEventRecordings_stillAsksForTheRangesLoopFiles() throws Exception {
        for (int i = 0; i < 13; i++) { // events the camera recorded on its own: no loop files
            camera.addEventFile("E_" + (1_700_000_000 + i) + "_A_.mp4", new byte[16]);
        }
        camera.recordedSince = System.currentTimeMillis() + 60_000L; // no loop recording in the last hour
        signIn("admin@demo.test", "Admin#2024", 2, "EVENT_VIDEOS", "SAFETYCAM", "REQUEST_VIDEOS");
        click(startHome(), BaseApplication.getAppContext().getString(R.string.home_item_title_safetycam));
        click((HomeFragment) top(), BaseApplication.getAppContext().getString(R.string.safetycam_request_videos));
        top().requireView().findViewById(R.id.sc_request_new_video).performClick();
        idle();
        top().requireView().findViewById(R.id.sc_cloud_offline_options).performClick();
        idle();
        top().requireView().findViewById(R.id.request_videos_mobile).performClick();
        top().requireView().findViewById(R.id.sc_request_options_continue).performClick();
        idle();
        pickCameraOnScan();
        // Captured before joining the network so the finally block can unregister this screen
        // whatever fails.
        SafetyCamResponseListener screen = (SafetyCamResponseListener) top();
        try {
            joinCameraNetwork();
            View form = top().requireView();
            android.widget.ViewFlipper pages = form.findViewById(R.id.sc_request_video_flipper);
            assertTrue(until(() -> pages.getDisplayedChild() == 1));
            ((android.widget.RadioGroup) form.findViewById(R.id.sc_request_video_type_group)).check(R.id.sc_request_video_type_road);
            form.findViewById(R.id.sc_request_continue).performClick(); // to the summary
            form.findViewById(R.id.sc_request_continue).performClick(); // download
            // The alert alone could come from a check made on the app's side; the camera's command
            // log proves the request was sent.
            assertTrue(until(() -> dialogShows(R.string.sc_request_no_loop_video))); // the camera was asked for them
            assertTrue(camera.commands().contains("LOOP_FILE"));
        } finally { // the screen stays a listener of the camera's replies when the app is gone: not of the next test's
            SafetyCamConnectionManager.getInstance().removeResponseListener(screen);
        }
    }

    /** The system's media store: each inserted video is a file of its own. */
    public static class MediaFiles extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; tests read the bytes without
         * holding it.
         */
        static final List<byte[]> written = new ArrayList<>();
        /**
         * The position in this list is the id in the returned URI, so the first insert gets id 0.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            try {
                File file = File.createTempFile("media", ".mp4");
                file.deleteOnExit();
                files.add(file);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Appends the index of the file just added; openFile and update map the id back to
            // that file.
            return android.content.ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The id must come from insert on this instance; any other id has no file in the list
            // and makes get throw.
            return android.os.ParcelFileDescriptor.open(files.get((int) android.content.ContentUris.parseId(uri)),
                    android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String where, String[] args) {
            try { // IS_PENDING 0: the transfer is complete
                // Each update call records a full copy of the file's current bytes, so updating
                // the same URI twice records it twice.
                written.add(Files.readAllBytes(files.get((int) android.content.ContentUris.parseId(uri)).toPath()));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Reports one row changed, the single file the URI names.
            return 1;
        }

        @Override
        public boolean onCreate() {
            // Runs for each provider that setupContentProvider creates, so written starts empty in
            // the test that registers it.
            written.clear();
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // No cursor is offered; only inserting, opening and updating files are supported.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Nothing is removed; the temporary files are deleted when the JVM exits.
            return 0;
        }
    }

    /** On the entry screen: enter, the scan lists only the camera's "DC_" access point, a tap picks it. */
    private static void pickCameraOnScan() {
        Context context = BaseApplication.getAppContext();
        // Wi-Fi scan results are only available to an app holding location permission with
        // location turned on, so both are set before the entry screen scans.
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> air = new ArrayList<>();
        air.add(ShadowScanResult.newInstance("DC_0001", "02:00:00:00:00:01", "[WPA2-PSK]", -40, 2412));
        air.add(ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[WPA2-PSK]", -40, 2412));
        // One camera access point and one other network; the count check below shows the scan
        // screen keeps only the camera's.
        shadowOf(wifi).setScanResults(air);

        top().requireView().findViewById(R.id.safety_cam_btn_enter).performClick();
        idle();
        assertEquals(SafetyCamScanFragment.class, top().getClass());
        // The scan screen reads the seeded results when this broadcast arrives; idle delivers it.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        ListView list = top().requireView().findViewById(R.id.safety_cam_scan_list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
    }

    /** The system joins the camera's access point: the pending network request becomes available. */
    private static void joinCameraNetwork() {
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates a copy, so a callback that registers or unregisters callbacks while handling
        // onAvailable cannot disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // Every registered callback gets the same network, not only the one the camera screen
            // requested.
            callback.onAvailable(ShadowNetwork.newInstance(101));
        }
        idle();
    }

    /**
     * Collects the manager's replies and file errors for the tests that drive it without screens;
     * command errors passed to onError are ignored.
     */
    private static class Replies implements SafetyCamResponseListener {
        final BlockingQueue<BaseResponse> responses = new LinkedBlockingQueue<>();
        final BlockingQueue<FileTransfer> fileErrors = new LinkedBlockingQueue<>();

        /**
         * Polls up to 100 times for 50 ms each, about 5 s, returning the first reply of the given
         * type and dropping any other reply it takes off the queue.
         */
        BaseResponse next(String reqType) throws InterruptedException {
            // replies reach the listeners on the main thread
            for (int i = 0; i < 100; i++) {
                idle();
                BaseResponse r = responses.poll(50, TimeUnit.MILLISECONDS);
                if (r != null && reqType.equals(r.getReqType())) {
                    return r;
                }
            }
            // fail throws, so the return after it is only there for the compiler.
            fail("no " + reqType + " reply");
            return null;
        }

        @Override
        public void onResponseReceived(BaseResponse response) {
            responses.add(response);
        }

        /**
         * Command errors are not recorded, so a failed command shows up as a timeout in next.
         */
        @Override
        public void onError(String reqType, JsonObject request, Exception e) {
        }

        @Override
        public void onFileError(FileTransfer transfer, Exception e) {
            fileErrors.add(transfer);
        }
    }

    /**
     * The home screen once the app's first connectivity check has answered, as a user finds it: that answer rebuilds
     * the camera-vehicle search's list if its screen is already open, and text typed before would filter the old one.
     */
    private HomeFragment startHomeOnline() throws Exception {
        // Builds the home screen, then runs the connectivity receiver's checker thread until its
        // queue is empty, then the main looper, so the check's answer is handled before any tile
        // is tapped.
        HomeFragment home = startHome();
        // checkerThread is private, so it is reached by reflection on the receiver's singleton.
        java.lang.reflect.Field checker = ConnectivityReceiver.class.getDeclaredField("checkerThread");
        checker.setAccessible(true);
        shadowOf(((android.os.HandlerThread) checker.get(ConnectivityReceiver.getInstance())).getLooper()).idle();
        idle();
        return home;
    }

    /** Types into the camera-vehicle search of CloudRequestVehicleFragment and picks the first result. */
    private static void pickVehicle(String typed) throws Exception {
        // The current screen must hold the camera-vehicle search; the adapter is awaited because
        // the screen fills it after loading.
        android.widget.AutoCompleteTextView vehicles = top().requireView().findViewById(R.id.sc_cloud_vehicle_autocomplete);
        assertTrue(until(() -> vehicles.getAdapter() != null));
        vehicles.setText(typed);
        assertTrue(until(() -> vehicles.getAdapter().getCount() > 0));
        // No dropdown is shown under Robolectric, so a plain ListView carries the adapter to the
        // item listener in its place; position 0 is the first result.
        ListView shown = new ListView(BaseApplication.getAppContext());
        shown.setAdapter((android.widget.ListAdapter) vehicles.getAdapter());
        vehicles.getOnItemClickListener().onItemClick(shown, null, 0, 0);
        idle();
    }

    /**
     * Checks after each idle and sleeps 50 ms only when the condition is still false; 300 rounds
     * give at most about 15 s of sleep, and a true condition returns at once.
     */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) { // up to 15 s: the machine is shared
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Looks only at the most recent dialog: it must be showing and hold a TextView whose text
     * contains the resource string.
     */
    private static boolean dialogShows(int message) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && findText(d.getWindow().getDecorView(), BaseApplication.getAppContext().getString(message)) != null;
    }

    /**
     * Depth-first over the view tree, returning the first TextView that contains the text;
     * containment, not equality, so a longer message still matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The screen currently on top of AppNavigator's stack; all navigation assertions read this.
     */
    private static Fragment top() {
        return AppNavigator.getInstance().getTopFragment();
    }

    /**
     * Finds the tile by its NavItem title and calls the grid's click handler directly, with no
     * parent or view. The titles gathered on the way go into the failure message when none
     * matches.
     */
    private static void click(HomeFragment grid, String title) {
        android.widget.Adapter adapter = ((android.widget.GridView) grid.requireView().findViewById(R.id.home_grid)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((com.evvivan.smartfleet.utility.pojo.NavItem) adapter.getItem(i)).getTitle());
            if (title.equals(titles.get(i))) {
                grid.onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        fail("no tile " + title + " in " + titles);
    }

    /**
     * Logs in against the server for a real token, then writes the session fields, user record and
     * settings a login would save. Each setting is also added to the server's privilege list for
     * the user type: "11" for type 2, "12" otherwise.
     */
    private void signIn(String user, String password, int userType, String... settings) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", "test");
        body.addProperty("jwtRequired", true);
        body.addProperty("userName", user);
        body.addProperty("password", password);
        JsonObject data = JsonParser.parseString(post("auth/oauth2/login/oauthtoken?fromMobile=true&loginType=1", body.toString()))
                .getAsJsonObject().getAsJsonObject("data");
        AppSettings.getInstance().clear(); // the settings cache outlives a test
        AppPreferences prefs = AppPreferences.getInstance();
        // The token type and access token come from the login reply's data object; a failed login
        // without them throws here.
        prefs.putString("userTokenType", data.get("token_type").getAsString());
        prefs.putString("userToken", data.get("access_token").getAsString());
        prefs.putString("userName", user);
        prefs.putBoolean("IS_USER_INFO_DOWNLOADED", true);
        prefs.putBoolean("APP_IS_USER_CONFIRMED", true);
        prefs.putBoolean("APP_IS_FLEET_SUBSCRIBED", true);
        // The home screen's equipment walkthrough, shown once after the first setup, already seen.
        prefs.putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
        // EULA acceptance and first setup are both set to now, so the app opens straight onto the
        // home screen.
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());
        UserRecord record = new UserRecord();
        record.userName = user;
        // The user id depends only on whether the name starts with "admin": "u-101" if so,
        // otherwise "u-102".
        record.userId = user.startsWith("admin") ? "u-101" : "u-102";
        record.userType = userType;
        record.firstName = "Demo";
        record.customerId = "1001";
        UserManager.setLoginCustomerId(record.customerId);
        UserManager.setCurrentUser(record); // saved as the login saves it
        // Without the server-side grant, the profile sync that replaces the stored settings would
        // drop the ones set here.
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
            // the server grants them too: the app's first profile sync replaces the stored settings
            server.store.object("privileges").getAsJsonArray(userType == 2 ? "11" : "12").add(setting);
        }
    }

    /**
     * Builds and sets up a fresh BaseActivity and keeps its controller for tearDown; the cast
     * throws if the top screen is not the home screen.
     */
    private HomeFragment startHome() {
        app = Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        return (HomeFragment) top();
    }
}
