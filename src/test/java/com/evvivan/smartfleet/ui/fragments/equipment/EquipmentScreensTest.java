/*
 * Drives the equipment screens end to end under Robolectric against the shared FleetServer: each
 * test seeds or edits the server's store, signs a user in with chosen settings, starts
 * BaseActivity on HomeFragment and taps the equipment tile through the grid's onItemClick. The
 * open helpers (openEquipment, openSearch, openDetail, openScanner, openCreate) chain these steps,
 * and top() reads the navigator's top fragment at each call, so a step must idle the main looper
 * before reading it. Server responses arrive off the main thread, so assertions poll: awaitRequest
 * waits for a request line on the server, while await, awaitText and awaitList re-check between
 * looper idles. The server is reset before each test and the app's communication thread is stopped
 * after it, which keeps one test's requests out of the next.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import static com.evvivan.smartfleet.AppSession.await;
import static com.evvivan.smartfleet.AppSession.idle;
import static com.evvivan.smartfleet.AppSession.awaitRequest;
import static com.evvivan.smartfleet.AppSession.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppSettings;

import app.AppNavigator;
import app.BaseApplication;
import fleetserver.FleetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Equipment, reached as the app reaches it: a session stored as a login stores it (token from the
 * back-end stand-in), BaseActivity started to the home screen, the equipment tile.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentScreensTest {

    /**
     * Reassigned before every test; tests read its store to seed or check records and its
     * received() log, which also serves as the failure message of most request assertions.
     */
    private FleetServer server;

    /** Before the app starts: it reads the stand-in's URLs once. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Both servers come up once per class, before any activity is built, so the app's single
        // read of their URLs finds them.
        FleetServer.shared();
        fleetserver.EquipmentLiveSocket.shared(); // its setting <ENV>_EQUIPMENT_LIVE_URL too
    }

    /**
     * Requests still in flight from the previous test are dropped before the store reset, and the
     * tests then rely on the reset restoring the records they look up, such as equipment 1701.
     */
    @Before
    public void resetServer() throws Exception {
        AppSession.dropLateRequests();
        server = FleetServer.shared();
        server.reset();
    }

    /**
     * The app's communication thread outlives each test's app: it ends here, after this test's
     * requests, so none reaches the next test's reset server (401: the app logs that test out).
     */
    @After
    public void stopCommunication() throws InterruptedException {
        // stopCommunication returns whether the thread could be ended; a false result fails the
        // test that left work running.
        assertTrue("the communication thread is still busy", AppSession.stopCommunication());
    }

    @Test
    public void adminTileOpensTheWalkthroughThenEquipmentHome_whoseCategoryTabShowsTheServersCategories() throws Exception {
        // The two settings are granted both to the user's role on the server and locally, as
        // signIn shows.
        signIn("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW");
        HomeFragment home = startHome();
        // indexOf gives -1 when no grid item carries the localized title, which the next assertion
        // catches, printing every title.
        int tile = titles(home).indexOf(BaseApplication.getAppContext().getString(R.string.et_title));
        assertTrue(titles(home).toString(), tile >= 0);

        // The tap is driven through the listener with no parent or view; position and id are both
        // the tile's index.
        home.onItemClick(null, null, tile, tile);
        idle();
        // The tile's first tap: the walkthrough's three steps, then the equipment home.
        for (int i = 0; i < 3; i++) {
            // Each pass checks the walkthrough is still on top before pressing its start button,
            // so a fourth walkthrough step or an early exit fails here.
            assertEquals(EquipmentWalkthroughFragment.class, top().getClass());
            top().requireView().findViewById(R.id.eq_intro_btn_start).performClick();
            idle();
        }

        // After the third press the equipment home must replace the walkthrough.
        assertEquals(EquipmentHomeFragment.class, top().getClass());
        // The category list comes from the delta endpoint; the row check below passes only once
        // that response is bound.
        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/categories/delta"));
        // Name order: the list's first rows are the root's count and "Ladders" (then "Power tools").
        assertNotNull(awaitText(top().requireView(), "Ladders"));
    }

    @Test
    public void driverTileOpensSearch_typingAsksTheServerForMatchingEquipment() throws Exception {
        // openEquipment sets the tile tutorial flag first, so this driver lands straight on the
        // equipment home with no walkthrough.
        assertEquals(EquipmentHomeFragment.class, openEquipment("driver@demo.test", "Driver#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW").getClass());

        // Focus is requested before typing so the field's typing handling sees a focused view.
        android.widget.AutoCompleteTextView search = top().requireView().findViewById(R.id.eq_search_text);
        search.requestFocus();
        search.setText("Cord");
        // Advancing the looper clock one second lets any delayed work that typing posted run
        // before the request is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/equipment"));
        // Beyond reaching the endpoint, the request line must carry the typed text.
        assertTrue(server.received().toString(), server.received().stream().anyMatch(r -> r.startsWith("GET /equipment-ws/v4/equipment") && r.contains("Cord")));
        // The dropdown adapter fills asynchronously; exactly one match is expected for this query.
        assertTrue(await(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1));
        // Adapter items are EtEquipment objects, so the name is read through the cast.
        assertEquals("Cordless drill", ((com.evvivan.smartfleet.dbobjects.equipments.EtEquipment) search.getAdapter().getItem(0)).getName());
    }

    @Test
    public void driverBackOnEquipmentHome_afterTheLiveMapWasTurnedOn_staysOnSearch() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW");
        // Set before the activity is built so the tile opens the equipment screen, not its
        // walkthrough.
        AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_TILE_TUTORIAL_SHOWN", true);
        // The controller is kept, unlike in startHome, so the activity can be paused and resumed
        // below.
        org.robolectric.android.controller.ActivityController<BaseActivity> app = Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        HomeFragment home = (HomeFragment) top();
        int tile = titles(home).indexOf(text(R.string.et_title));
        home.onItemClick(null, null, tile, tile);
        idle();
        // Held so its child fragment manager can be read after the lifecycle round trip.
        Fragment equipment = top();

        // The setting changes only after the equipment screen is open, as if it arrived while the
        // screen was shown.
        AppSettings.getInstance().setBoolean("EQUIPMENT_LIVE_MAP", true); // an admin turned it on meanwhile
        // Pausing and resuming reruns the screen's lifecycle code with the new setting; the child
        // container must still hold the search screen afterwards.
        app.pause().resume();
        idle();
        assertEquals(EquipmentSearchFragment.class,
                equipment.getChildFragmentManager().findFragmentById(R.id.eq_child_fragment_container).getClass());
    }

    @Test
    public void searchDroppedQuickAction_countsEveryPageOfTheServersMatches() throws Exception {
        // 50 more dropped equipment with beacons: with the pallet jack, 51, two pages of 50.
        for (int i = 0; i < 50; i++) {
            // Example: i = 0 adds equipment 5000 named "Crate 0" with beacon 6000; every record is
            // Dropped, has a position and shares group 301 and customer 1001, so all 50 match the
            // same quick action.
            server.store.add("equipment", com.google.gson.JsonParser.parseString("{\"equipmentId\": \"" + (5000 + i) + "\", \"name\": \"Crate " + i
                    + "\", \"bleId\": \"" + (6000 + i) + "\", \"custodyStatus\": \"Dropped\", \"latitude\": 40.75, \"longitude\": -73.99,"
                    + " \"lastContactedTime\": \"2026-12-12T08:00:00Z\", \"groupId\": \"301\", \"customerId\": \"1001\"}").getAsJsonObject());
        }
        Fragment search = openSearch();
        // row() climbs from the label to its RecyclerView child so the click reaches the row's own
        // listener.
        row(awaitText(search.requireView(), text(R.string.et_search_action_eq_dropped))).performClick();

        // getQuantityString with quantity 51 and format argument 51 yields the exact text the
        // count row must show; a count taken from the first page alone would format 50 and not
        // match.
        String count = BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.et_cat_sub_item_text, 51, 51);
        View shown = awaitText(search.requireView(), count);
        assertNotNull(server.received().toString(), shown);
    }

    @Test
    public void searchWithTrailerQuickAction_setsApartOnTheMapTwoTrailersAtTheSameSpot() throws Exception {
        // Flatbed 7, with a saw, parked where Generator A (with the drill) stands.
        server.store.add("equipment", com.google.gson.JsonParser.parseString("{\"equipmentId\": \"1704\", \"name\": \"Circular saw\","
                + " \"bleId\": \"1804\", \"custodyStatus\": \"With\", \"assetId\": \"252\", \"assetName\": \"Flatbed 7\","
                + " \"equipmentTrackerSerialNum\": \"AST-9002\", \"latitude\": 40.7306, \"longitude\": -73.9866,"
                + " \"lastContactedTime\": \"2026-12-14T09:00:00Z\", \"groupId\": \"301\", \"customerId\": \"1001\"}").getAsJsonObject());
        // Opened after the record is added so the search reads the store with the extra trailer in
        // it.
        Fragment search = openSearch();
        // The quick-action row is found by its localized label and clicked through its row view.
        row(awaitText(search.requireView(), text(R.string.et_search_action_eq_with_trailer))).performClick();

        // clusterManager is private, so it is read by reflection; renaming that field breaks this
        // test.
        java.lang.reflect.Field field = EquipmentSearchFragment.class.getDeclaredField("clusterManager");
        field.setAccessible(true);
        com.google.maps.android.clustering.ClusterManager<?> clusters = (com.google.maps.android.clustering.ClusterManager<?>) field.get(search);
        java.util.List<com.google.android.gms.maps.model.LatLng> shown = new java.util.ArrayList<>();
        // The list is cleared on each poll so repeated passes don't pile up positions; the wait
        // ends once exactly two items are clustered.
        boolean both = await(() -> {
            shown.clear();
            clusters.getAlgorithm().getItems().forEach(item -> shown.add(item.getPosition()));
            return shown.size() == 2;
        });
        assertTrue(shown.toString(), both);
        // The second one moves 2e-5 degrees north, its longitude kept.
        assertEquals(2e-5, Math.abs(shown.get(0).latitude - shown.get(1).latitude), 1e-6);
        assertEquals(shown.get(0).longitude, shown.get(1).longitude, 1e-9);
    }

    /** Admin: the equipment tile, then the search tab of its bottom bar; returns the search screen. */
    private Fragment openSearch() throws Exception {
        // Admin with view rights only; selecting the bottom bar's search item swaps the child
        // fragment in the equipment container.
        Fragment home = openEquipment("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW");
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.requireView().findViewById(R.id.eq_bottom_nav_view))
                .setSelectedItemId(R.id.menu_option_search);
        idle();
        // Returns whatever sits in the child container once the looper is idle; callers use it as
        // a plain Fragment.
        return home.getChildFragmentManager().findFragmentById(R.id.eq_child_fragment_container);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp") // every category row laid out
    public void equipmentRowOpensItsDetail_whoseLocationTabListsTheServersHistory() throws Exception {
        // openDetail walks category and equipment rows to the detail screen; the h1200dp qualifier
        // on the test keeps those rows laid out.
        View tabs = openDetail("EQUIPMENT_VIEW", "CATEGORY_VIEW").requireView().findViewById(R.id.eq_detail_sliding_tabs);
        // the chosen tab reads apart from the other
        assertTrue(((TextView) findText(tabs, "Overview")).getCurrentTextColor() != ((TextView) findText(tabs, "Location history")).getCurrentTextColor());

        // Opening the detail asks for equipment 1701's location history.
        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/equipment/1701/locations"));
        // The history page is located by type among the top fragment's children; it is null if
        // that page was never created.
        Fragment history = top().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EquipmentDetailLocationHistoryFragment).findFirst().orElse(null);
        assertNotNull(history);
        // The history row names the asset the equipment travelled with, once the response is
        // bound.
        assertNotNull(awaitText(history.requireView(), "Generator A"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void detailOptionUnassociatesTheBeaconOnTheServer() throws Exception {
        // With EQUIPMENT_BLE_ASSOCIATE granted, the first option must read as the unassociate
        // text, asserted below.
        EquipmentDetailFragment detail = openDetail("EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_BLE_ASSOCIATE");
        // moreOptionsButton and optionsPopup are fields read directly; the popup's content view is
        // taken as a ListView.
        detail.moreOptionsButton.performClick();
        android.widget.ListView options = (android.widget.ListView) detail.optionsPopup.getContentView();
        assertEquals(BaseApplication.getAppContext().getString(R.string.equipment_unassociate_beacon), options.getAdapter().getItem(0));
        // performItemClick needs a row view, so one is built fresh from the adapter for position
        // 0.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);

        assertTrue(server.received().toString(), awaitRequest("PUT /equipment-ws/v4/pairings"));
        // Both sides must drop the beacon: the server record loses its bleId key and the
        // fragment's in-memory equipment returns a null beacon id.
        assertTrue(await(() -> !server.store.find("equipment", "equipmentId", "1701").has("bleId") && detail.equipment.getBleId() == null));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void detailOptionDeletesTheEquipmentOnTheServerOnceConfirmed() throws Exception {
        // Only EQUIPMENT_DELETE is added, and option 0 is taken as the delete entry without
        // checking its text.
        EquipmentDetailFragment detail = openDetail("EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_DELETE");
        detail.moreOptionsButton.performClick();
        android.widget.ListView options = (android.widget.ListView) detail.optionsPopup.getContentView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        // Idling lets the confirmation dialog show before it is searched.
        idle();

        // The confirm button is found by the localized delete text in the latest dialog's decor
        // view.
        findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                BaseApplication.getAppContext().getString(R.string.delete)).performClick();
        assertTrue(server.received().toString(), awaitRequest("DELETE /equipment-ws/v4/equipment/1701"));
        // find returns null once the server has removed the record.
        assertTrue(await(() -> server.store.find("equipment", "equipmentId", "1701") == null));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void detailPicture_aPickedImageIsUploadedThenShownFromItsSignedLink() throws Exception {
        // Tapping the picture container opens the image screen, which the next lines expect on
        // top.
        openDetail("EQUIPMENT_VIEW", "CATEGORY_VIEW").requireView().findViewById(R.id.equipment_profile_pic_container).performClick();
        idle();
        EquipmentImageFragment image = (EquipmentImageFragment) top();
        // A real 4 by 4 PNG is written with javax.imageio into the app cache so the upload has a
        // readable file.
        java.io.File png = new java.io.File(BaseApplication.getAppContext().getCacheDir(), "drill.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        image.onImageSelected(png.getPath()); // what the picker hands in after the crop

        assertTrue(server.received().toString(), awaitRequest("POST /equipment-ws/v4/images"));
        android.widget.ImageView picture = image.requireView().findViewById(R.id.equipment_profile_pic);
        // A BitmapDrawable appears only after the image is fetched back from the link the upload
        // produced.
        assertTrue(await(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
        // The stored mediaLinks value must mention the uploaded file's name.
        assertTrue(server.store.find("equipment", "equipmentId", "1701").get("mediaLinks").getAsString().contains("drill.png"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void detailOfEquipmentWithAnEmptyMediaLinksList_opensWithoutAPicture() throws Exception {
        // mediaLinks is set to the text "[]", a list with no entries, before the detail is opened.
        server.store.find("equipment", "equipmentId", "1701").addProperty("mediaLinks", "[]");
        assertNull(openDetail("EQUIPMENT_VIEW", "CATEGORY_VIEW").equipment.getFirstMediaLink());
    }

    /** Admin: equipment tile, "Power tools", "Cordless drill" (the seed's paired equipment 1701). */
    private EquipmentDetailFragment openDetail(String... settings) throws Exception {
        // Every detail test opens as admin; the extra settings decide which options the detail
        // offers.
        openEquipment("admin@demo.test", "Admin#2024", settings);
        row(awaitText(top().requireView(), "Power tools")).performClick();
        row(awaitText(top().requireView(), "Cordless drill")).performClick();
        // Idling lets the row click's navigation finish before top() is read.
        idle();
        assertEquals(EquipmentDetailFragment.class, top().getClass());
        return (EquipmentDetailFragment) top();
    }

    @Test
    public void adminWithTheLiveMapOpensOnIt_whoseListShowsTheServersTrackers() throws Exception {
        // With EQUIPMENT_LIVE_MAP granted, the equipment home opens on the live map as its first
        // child fragment.
        openEquipment("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_LIVE_MAP");

        // The live map asks for both trackers and dropped locations; the list check below needs
        // the trackers response.
        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/equipment/map/trackers"));
        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/equipment/map/dropped-locations"));
        // get(0) assumes the live fragment is the home's first child, which the next assertion
        // checks.
        Fragment live = top().getChildFragmentManager().getFragments().get(0);
        assertEquals(EquipmentLiveFragment.class, live.getClass());
        assertTrue(await(() -> listShows(live, "Generator A")));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone: the map frames its items 200 px in from each edge
    public void liveMap_showsAMarkerOrClusterForEachOfTheServersTrackersAndDroppedPlaces() throws Exception {
        // The list is awaited first so the map has received its data before markers are read.
        Fragment live = openEquipment("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_LIVE_MAP")
                .getChildFragmentManager().getFragments().get(0);
        assertTrue(await(() -> listShows(live, "Generator A")));
        // Shadow.extract yields the map view's ShadowMapView; its map, wrapped by mapstub's of(),
        // lists every marker added to it.
        mapstub.MapStandIn map = mapstub.MapStandIn.of(((mapstub.ShadowMapView) org.robolectric.shadow.api.Shadow.extract(
                live.requireView().findViewById(R.id.eq_live_map_view))).map());
        // clusterRenderer is private and read by reflection, to map each marker back to its
        // cluster or single item.
        java.lang.reflect.Field field = EquipmentLiveFragment.class.getDeclaredField("clusterRenderer");
        field.setAccessible(true);
        EquipmentMarkerRenderer renderer = (EquipmentMarkerRenderer) field.get(live);
        // Where the stand-in serves them: Generator A's tracker (with the drill) and the dropped pallet jack's place.
        java.util.Set<com.google.android.gms.maps.model.LatLng> served = new java.util.HashSet<>();
        // Only records with a non-null latitude are placed; a HashSet folds equal coordinates, so
        // equipment carried on the same tracker counts once.
        server.store.where("equipment", e -> e.has("latitude") && !e.get("latitude").isJsonNull()).forEach(e -> served.add(
                new com.google.android.gms.maps.model.LatLng(e.get("latitude").getAsDouble(), e.get("longitude").getAsDouble())));
        assertEquals(2, served.size());
        java.util.Set<com.google.android.gms.maps.model.LatLng> shown = new java.util.HashSet<>();
        boolean onMap = await(() -> {
            shown.clear();
            for (com.google.android.gms.maps.model.Marker marker : map.all(com.google.android.gms.maps.model.Marker.class)) {
                com.google.maps.android.clustering.Cluster<?> cluster = renderer.getCluster(marker);
                // A marker stands either for a cluster, whose items are all taken, or for one
                // item, wrapped in a one-element list.
                for (Object item : cluster != null ? cluster.getItems() : java.util.List.of(renderer.getClusterItem(marker))) {
                    shown.add(((com.google.maps.android.clustering.ClusterItem) item).getPosition());
                }
            }
            // Set equality means every served position has a marker and no marker shows anything
            // else.
            return shown.equals(served);
        });
        assertTrue(shown + " shown, served " + served, onMap);
    }

    @Test
    public void liveMapList_addsTheTrailerATrackerReportsOverTheLiveSocket() throws Exception {
        Fragment live = openEquipment("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_LIVE_MAP")
                .getChildFragmentManager().getFragments().get(0);
        assertTrue(await(() -> listShows(live, "Generator A")));
        // The socket server keeps every client that connected, across tests, hence the token
        // filter below.
        fleetserver.EquipmentLiveSocket socket = fleetserver.EquipmentLiveSocket.shared();
        String token = com.evvivan.smartfleet.auth.UserManager.getUserToken(""); // this login's socket, not an earlier test's
        // Polls until this login's connection is open: its target path starts with /live/ and
        // carries the EQUIPMENT module and the token.
        assertTrue(await(() -> socket.clients().stream().anyMatch(c -> c.target.startsWith("/live/") && c.target.contains("module=EQUIPMENT")
                && c.target.contains(token))));

        // What the back end relays when a tracker reports its beacons: trailer "Flatbed 7" now carries the step ladder.
        assertTrue(socket.push("/live/", "{\"messageType\":\"EQUIPMENT_TRACKING_MESSAGE\",\"assetId\":\"252\",\"assetName\":\"Flatbed 7\","
                + "\"deviceSerial\":\"AST-9002\",\"location\":{\"latitude\":40.74,\"longitude\":-73.98},\"bleCount\":1,\"bles\":[{\"equipmentId\":\"1702\"}]}") > 0);
        // The push returned a positive count; the list must then grow to three rows, one of them
        // naming the trailer.
        androidx.recyclerview.widget.RecyclerView list = live.requireView().findViewById(R.id.eq_live_recycler_view);
        // Rows are bound off-screen by row(), so the trailer's row is found whatever its position.
        assertTrue(await(() -> list.getAdapter().getItemCount() == 3
                && java.util.stream.IntStream.range(0, 3).anyMatch(i -> findText(row(list, i), "Flatbed 7") != null)));
    }

    @Test
    public void liveMapInfoButtonShowsTheMarkersLegend() throws Exception {
        Fragment live = openEquipment("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_LIVE_MAP")
                .getChildFragmentManager().getFragments().get(0);
        // The info button opens the legend as a popup window, fetched as the application's latest
        // one.
        live.requireView().findViewById(R.id.eq_live_map_info).performClick();
        android.widget.PopupWindow legend = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(legend.isShowing());
        android.widget.ListView rows = legend.getContentView().findViewById(R.id.eq_legends_activity_list);
        // The legend lists three rows; the first must carry the trailer icon's label.
        assertEquals(3, rows.getAdapter().getCount());
        assertNotNull(findText(rows.getAdapter().getView(0, null, rows), "Trailer Icon"));
    }

    @Test
    public void liveMapSortByDistance_putsThePlaceNearestThePhoneFirst() throws Exception {
        // Location on and allowed; the phone stands next to the dropped pallet jack (Dock 4), 2 km from Generator A.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadowed LocationManager lets the test enable GPS and inject a fix without hardware.
        android.location.LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Fragment live = openEquipment("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_LIVE_MAP")
                .getChildFragmentManager().getFragments().get(0);
        // The fix is timestamped now and injected after the live screen opens, so that screen
        // receives it as an update.
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7497);
        here.setLongitude(-73.9897);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // Before sorting, two rows are expected with Generator A first.
        androidx.recyclerview.widget.RecyclerView list = live.requireView().findViewById(R.id.eq_live_recycler_view);
        // Latest contact first: Generator A (14 Dec), then Dock 4 (13 Dec).
        assertTrue(await(() -> list.getAdapter().getItemCount() == 2 && findText(row(list, 0), "Generator A") != null));

        // The sort action opens a popup; the distance entry inside it is clicked.
        live.requireView().findViewById(R.id.eq_live_sort_action).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.eq_sort_by_distance).performClick();
        // Sorted by distance, Generator A drops to the second row, so the place nearest the phone
        // leads.
        assertTrue(await(() -> findText(row(list, 1), "Generator A") != null));
    }

    @Test
    public void scannerTab_aScannedPairingCodeLooksUpItsEquipment() throws Exception {
        // The scanner tab is reached through the bottom bar, with view rights only.
        EquipmentScanFragment scan = openScanner("EQUIPMENT_VIEW", "CATEGORY_VIEW");
        // Customer 1001's code for equipment 1701.
        scan.barcodeResult(scanned("fleet://equipment/pair/1001/1701"));

        // The scanned code leads the app to fetch equipment 1701, whose name must then show on the
        // scan screen.
        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/equipment/1701"));
        assertNotNull(awaitText(scan.requireView(), "Cordless drill"));
    }

    @Test
    public void scannerTab_pairsTheScannedFreeBeaconWithTheScannedEquipment() throws Exception {
        // EQUIPMENT_BLE_ASSOCIATE is added so the scan screen offers pairing.
        EquipmentScanFragment scan = openScanner("EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_BLE_ASSOCIATE");
        // The single action button changes its text as the pairing advances; the test waits on
        // each text before clicking.
        TextView action = scan.requireView().findViewById(R.id.eq_scan_action_btn);
        scan.barcodeResult(scanned("fleet://equipment/pair/1001/1702")); // the step ladder, no beacon yet
        // Scanning equipment without a beacon makes the button ask for a beacon scan.
        assertTrue(await(() -> text(R.string.equipment_scan_btn_scan_beacon).contentEquals(action.getText())));
        action.performClick();
        scan.barcodeResult(scanned("AA:BB:CC:DD:EE:02")); // beacon 1802's code: its MAC address
        // Once both codes are read the button offers association.
        assertTrue(server.received().toString(), await(() -> text(R.string.equipment_scan_btn_associate).contentEquals(action.getText())));
        action.performClick();

        // Association is a POST to pairings, unlike the unassociate test's PUT.
        assertTrue(server.received().toString(), awaitRequest("POST /equipment-ws/v4/pairings"));
        // The beacon's record must point at the equipment, and the app must have moved on to the
        // detail screen.
        assertTrue(await(() -> "1702".equals(fleetserver.Store.text(server.store.find("bleBeacons", "bleId", "1802").get("equipmentId")))
                && top() instanceof EquipmentDetailFragment));
    }

    /** Admin: equipment home, scanner tab. */
    private EquipmentScanFragment openScanner(String... settings) throws Exception {
        // Admin in every case; the settings passed decide which actions the scan screen offers.
        Fragment home = openEquipment("admin@demo.test", "Admin#2024", settings);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) home.requireView().findViewById(R.id.eq_bottom_nav_view))
                .setSelectedItemId(R.id.menu_option_scanner);
        idle();
        // The scan's beep: a sound Robolectric's player plays once told its length.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // Returns the scanner as it sits in the child container after the tab switch.
        return (EquipmentScanFragment) home.getChildFragmentManager().findFragmentById(R.id.eq_child_fragment_container);
    }

    /** What the camera's decoder hands in (no camera here). */
    private static com.journeyapps.barcodescanner.BarcodeResult scanned(String text) {
        // A QR_CODE result with the given text, no raw bytes, no result points and no source
        // image.
        return new com.journeyapps.barcodescanner.BarcodeResult(new com.google.zxing.Result(text, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null);
    }

    private static String text(int id) {
        // Reads a localized string from the application context.
        return BaseApplication.getAppContext().getString(id);
    }

    /** Signed in with the settings, the equipment tile tapped (its walkthrough already seen). */
    private Fragment openEquipment(String user, String password, String... settings) throws Exception {
        // Signing in also seeds the local settings, so it must precede building the activity.
        signIn(user, password, settings);
        // Skips the tile's walkthrough; only the admin walkthrough test leaves this flag unset.
        AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_TILE_TUTORIAL_SHOWN", true);
        HomeFragment home = startHome();
        int tile = titles(home).indexOf(BaseApplication.getAppContext().getString(R.string.et_title));
        // As in the walkthrough test, the tile is tapped through onItemClick with its index as
        // position and id.
        home.onItemClick(null, null, tile, tile);
        idle();
        // Returns the top fragment after the tap, normally the equipment home.
        return top();
    }

    /** The list's row at position, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        // A new holder is created and bound each call instead of reading the list's attached
        // children, so rows off screen are checked as well.
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Whether a row of the live list, bound as the list binds it, shows the text (the map fills the screen above the list). */
    private static boolean listShows(Fragment live, String text) {
        // Returns false while the adapter is unset, so callers inside await keep polling instead
        // of failing.
        androidx.recyclerview.widget.RecyclerView list = live.requireView().findViewById(R.id.eq_live_recycler_view);
        return list.getAdapter() != null && java.util.stream.IntStream.range(0, list.getAdapter().getItemCount())
                .anyMatch(i -> findText(row(list, i), text) != null);
    }

    /** The list row (a RecyclerView child) that holds the view. */
    private static View row(View view) {
        // Requires a view found by the caller; it walks parents until the one whose parent is a
        // RecyclerView, so the view must sit inside one.
        assertNotNull(view);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void addButtonCreatesTheTypedEquipmentOnTheServer_inTheCategoryPicked() throws Exception {
        // openCreate types the name and picks the first group before the category is chosen here.
        View page = openCreate("Rotary hammer");
        // The category picker, opened again once "Power tools" is picked, scrolls to its checked row.
        for (int i = 0; i < 2; i++) {
            // Each pass reopens the category picker; the first finds nothing checked, the second
            // finds row 1 checked, since it was picked on the first pass.
            page.findViewById(R.id.create_eq_category).performClick();
            android.widget.ListView categories = awaitList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals(i == 0 ? -1 : 1, categories.getCheckedItemPosition());
            // Row 1 is picked both times, which the server later stores as category 1601.
            categories.performItemClick(null, 1, 1);
        }
        // submit clicks through the create pages and waits for the POST.
        submit(page);
        assertTrue(await(() -> server.store.find("equipment", "name", "Rotary hammer") != null));
        assertEquals("1601", fleetserver.Store.text(server.store.find("equipment", "name", "Rotary hammer").get("categoryId")));
    }

    @Test
    public void createdWithAnAsset_theEquipmentKeepsTheAssetsTrackerSerial() throws Exception {
        // ASSETS_VIEW is added so the create page offers an asset picker.
        View page = openCreate("Tow winch", "ASSETS_VIEW");
        // The trackee sync the first-run onboarding runs after a login (signIn stands in for those steps).
        com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager.getInstance().syncTrackees(new com.evvivan.framework.communication.CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
            }
        });
        // Polls the local database until Generator A is present; query may return null before the
        // sync writes anything.
        assertTrue(await(() -> database.DatabaseManager.getInstance().query(com.evvivan.smartfleet.dbobjects.Asset.class, "TRACKEE_NAME = 'Generator A'") != null
                && !database.DatabaseManager.getInstance().query(com.evvivan.smartfleet.dbobjects.Asset.class, "TRACKEE_NAME = 'Generator A'").isEmpty()));
        // The asset picker lists local Asset rows; the index of Generator A is found by name.
        page.findViewById(R.id.create_eq_asset_name).performClick();
        android.widget.ListView assets = awaitList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // getAsInt throws if no row carries the name, failing the test at this point.
        int generator = java.util.stream.IntStream.range(0, assets.getAdapter().getCount())
                .filter(i -> "Generator A".equals(((com.evvivan.smartfleet.dbobjects.Asset) assets.getAdapter().getItem(i)).getName())).findFirst().getAsInt();
        assets.performItemClick(null, generator, generator);
        submit(page);
        assertTrue(await(() -> server.store.find("equipment", "name", "Tow winch") != null));
        // The created equipment must carry the tracker serial of the picked asset.
        assertEquals("AST-9001", fleetserver.Store.text(server.store.find("equipment", "name", "Tow winch").get("equipmentTrackerSerialNum")));
    }

    /** Admin: the add button on equipment home, the create page's name typed and its first group picked. */
    private View openCreate(String name, String... settings) throws Exception {
        // Example: openCreate("Tow winch", "ASSETS_VIEW") grants EQUIPMENT_VIEW, CATEGORY_VIEW,
        // EQUIPMENT_CREATE and ASSETS_VIEW.
        String[] all = java.util.stream.Stream.concat(java.util.stream.Stream.of("EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_CREATE"),
                java.util.Arrays.stream(settings)).toArray(String[]::new);
        openEquipment("admin@demo.test", "Admin#2024", all);
        // Waits for the category list so the home is fully loaded before the add button is
        // pressed.
        assertNotNull(awaitText(top().requireView(), "Ladders"));

        // The add button replaces the home with the create screen, which is checked after idling.
        top().requireView().findViewById(R.id.eq_category_list_add_eq_btn).performClick();
        idle();
        assertEquals(com.evvivan.smartfleet.ui.fragments.equipment.create.CreateEquipmentFragment.class, top().getClass());
        View page = top().requireView();
        ((TextView) page.findViewById(R.id.create_eq_equipment_name)).setText(name);
        // The group picker opens as a dialog; awaitList returns its list once it holds rows, or
        // null, caught by the assertion.
        page.findViewById(R.id.create_eq_group).performClick();
        android.widget.ListView groups = awaitList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(groups);
        groups.performItemClick(null, 0, 0);
        return page;
    }

    /** Next through the create pages, the last one sends the equipment. */
    private void submit(View page) throws Exception {
        // Three Next clicks, each followed by half a second of looper time for the page change;
        // the last sends the equipment.
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.create_equipment_action_btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertTrue(server.received().toString(), awaitRequest("POST /equipment-ws/v4/equipment"));
    }

    /**
     * Up to 50 rounds, each advancing the looper 100 ms and sleeping 100 ms of real time; returns
     * null if no filled list shows up.
     */
    private static android.widget.ListView awaitList(View root) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            android.widget.ListView list = findList(root);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                return list;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Depth-first search returning the first ListView found, the root itself included; null if
     * there is none.
     */
    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Fragment top() {
        // Read fresh on each call, so it reflects navigation only after the looper has run it.
        return AppNavigator.getInstance().getTopFragment();
    }

    /** The settings are granted to the user's role on the stand-in too: the app's profile sync replaces them. */
    private void signIn(String user, String password, String... settings) throws Exception {
        // The user's roleId keys the privileges object; the array is modified in place, so the
        // server grants the settings to that role.
        com.google.gson.JsonArray granted = server.store.object("privileges")
                .getAsJsonArray(server.store.find("users", "userName", user).get("roleId").getAsString());
        for (String setting : settings) {
            granted.add(setting);
        }
        // AppSession.signIn stores the session as a login would; the local settings are set after
        // it.
        AppSession.signIn(user, password);
        AppPreferences prefs = AppPreferences.getInstance();
        // The home screen's own walkthrough prompt already seen (the tile's is tested).
        prefs.putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
        // Cleared so only this test's settings are true.
        AppSettings.getInstance().clear(); // its cache is static: the last test's settings stay in it
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    private HomeFragment startHome() {
        // The controller is discarded; only the top fragment, the home after idling, is returned.
        Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        return (HomeFragment) top();
    }

    private static java.util.List<String> titles(HomeFragment home) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        // Grid items are NavItem objects; their titles let tests find a tile by its localized
        // name.
        android.widget.Adapter adapter = ((android.widget.GridView) home.requireView().findViewById(R.id.home_grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((com.evvivan.smartfleet.utility.pojo.NavItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Same polling as awaitList: at most 50 rounds of 100 ms looper time plus 100 ms sleep, then
     * null.
     */
    private static View awaitText(View root, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View found = findText(root, text);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
