package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.google.android.material.textfield.TextInputLayout;

import app.AppNavigator;

import fleetserver.FleetServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the app under Robolectric, its host here, against the back-end
 * stand-in. It launches the manifest's launcher activity and writes what the first screen shows
 * (its visible texts, and a PNG of the window) under target/start/ (screen.txt, screen.png); then it
 * logs in there as a user does (customer id, the admin tab, admin@demo.test / Admin#2024, the
 * confirmation, the EULA, the first setup) and writes the home screen (home.txt, home.png). Not a
 * test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        FleetServer.shared();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The user allows what the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("First screen: " + activity.getClass().getName() + " " + top() + "\n" + write(activity, "screen"));

        // Logging in as a user does.
        type(activity, R.id.login_custid_view, "1001");
        click(activity, R.id.login_custid_btn_next);
        await(() -> shown(activity, R.id.login_main_btn_login));
        click(activity, R.id.login_main_tab_admin);
        type(activity, R.id.login_main_username, "admin@demo.test");
        type(activity, R.id.login_main_pwd, "Admin#2024");
        click(activity, R.id.login_main_btn_login);
        await(() -> shown(activity, R.id.login_confirm_ok));
        click(activity, R.id.login_confirm_ok);
        await(() -> shown(activity, R.id.eula_btn_accept_continue));
        click(activity, R.id.eula_btn_accept_continue);
        // The first setup runs its rows; a row that fails is skipped (or tried again) as a user does.
        for (int i = 0; i < 40 && !(top() instanceof HomeFragment); i++) {
            await(() -> top() instanceof HomeFragment || shown(activity, R.id.user_onboarding_btns) || setupDone() || prompt() != null);
            if (prompt() != null) {
                prompt().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (shown(activity, R.id.user_onboarding_btns)) {
                click(activity, shown(activity, R.id.user_onboarding_btn_skip) ? R.id.user_onboarding_btn_skip : R.id.user_onboarding_btn_retry);
            } else if (shown(activity, R.id.eq_intro_btn_skip)) {
                // The equipment walkthrough opens once over the home screen: skipped as a user does.
                click(activity, R.id.eq_intro_btn_skip);
            } else if (!(top() instanceof HomeFragment)) {
                click(activity, R.id.user_onboarding_btn_done);
            }
        }
        await(() -> top() instanceof HomeFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StringBuilder tiles = new StringBuilder();
        HomeFragment home = (HomeFragment) top();
        android.widget.ListAdapter adapter = ((android.widget.GridView) home.getView().findViewById(R.id.home_grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            tiles.append(((com.evvivan.smartfleet.utility.pojo.NavItem) adapter.getItem(i)).getTitle()).append("; ");
        }
        System.out.println("After the login: " + top() + " tiles: " + tiles + "\n" + write(activity, "home"));
    }

    /** Writes the window's visible texts (NAME.txt) and its picture (NAME.png); returns the texts. */
    private static String write(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        File out = outDir();
        out.mkdirs();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Files.write(new File(out, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));

        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        return texts.toString();
    }

    /** start/ beside the build's test-classes (target/start, or BUILD_DIR/start with -Dbuild.dir). */
    private static File outDir() throws Exception {
        URL self = StartApp.class.getResource("StartApp.class");
        if (self != null && "file".equals(self.getProtocol())) {
            return new File(new File(self.toURI()).getParentFile().getParentFile().getParentFile(), "start");
        }
        return new File("target/start");
    }

    private static Fragment top() {
        return AppNavigator.getInstance().getTopFragment();
    }

    /** The first setup ends by starting the session, which the app reports to the server. */
    private static boolean setupDone() {
        try {
            return FleetServer.shared().received().stream().anyMatch(call -> call.contains("SESSION_START"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's prompt that is up (e.g. the location disclaimer of the first setup), or null. */
    private static androidx.appcompat.app.AlertDialog prompt() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing() ? (androidx.appcompat.app.AlertDialog) dialog : null;
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        EditText field = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks, then lets the screen's short delays (e.g. the login form's 50 ms refill) run. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper (the server's replies arrive on it) until the condition holds, for up to 60 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("The app stopped at " + top());
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
