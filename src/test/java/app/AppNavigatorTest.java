/*
 * Tests AppNavigator's process-wide instance against Host, a minimal UIProtocol activity that
 * Robolectric builds and resumes at the start of each test. Each test builds a fresh Host before
 * it calls getInstance, so the navigator has a current activity to commit into. The tests then
 * push First, Second and Third and check the top fragment, the back stack count and lookups by
 * fully qualified class name. Screen counts its loadData calls, so a test can see whether a screen
 * was reloaded rather than pushed again.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.ui.UIProtocol;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.HeaderOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * AppNavigator moves between two screens of the current UIProtocol activity and back. The host
 * here is a bare UIProtocol (BaseActivity needs the whole app); the application is a bare
 * BaseApplication, whose onCreate registers the activity tracking the navigator reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppNavigatorTest.TestApp.class)
public class AppNavigatorTest {

    @Test
    public void navigatesToTwoScreensAndBack() {
        // setup drives Host through create, start and resume, so its FrameLayout container exists
        // before any fragment is committed into it.
        Robolectric.buildActivity(Host.class).setup();
        AppNavigator navigator = AppNavigator.getInstance();

        // Two pushes leave two back stack entries, with Second on top and First beneath it.
        navigator.navigateTo(new First());
        navigator.navigateTo(new Second());
        assertEquals(Second.class, navigator.getTopFragment().getClass());
        // hasFragment is keyed by getName, the fully qualified class name, not the simple name
        // that Screen uses as its title.
        assertTrue(navigator.hasFragment(First.class.getName()));

        navigator.goBack();
        assertEquals(First.class, navigator.getTopFragment().getClass());
        // After goBack, hasFragment is false for Second, so the pop removes the fragment rather
        // than only hiding it.
        assertFalse(navigator.hasFragment(Second.class.getName()));

        // The first screen stays: back at the bottom of the stack does nothing.
        navigator.goBack();
        // getCurrentFragment must also report First once the stack is down to a single screen.
        assertEquals(First.class, navigator.getCurrentFragment().getClass());
    }

    @Test
    public void isFragmentInStackGoesBackToTheNamedScreen_andIsFalseForOneNotThere() {
        Robolectric.buildActivity(Host.class).setup();
        AppNavigator navigator = AppNavigator.getInstance();
        navigator.navigateTo(new First());
        navigator.navigateTo(new Second());
        // There are three entries here, First, Second and Third, before the lookup below pops back
        // to the named screen.
        navigator.navigateTo(new Third());

        // As the create screens call it: back to the list, or home when it is not there.
        assertTrue(navigator.isFragmentInStack(First.class.getName()));
        // isFragmentInStack pops every entry above First and keeps First's own. The count goes
        // from 3 to 1.
        assertEquals(First.class, navigator.getTopFragment().getClass());
        assertEquals(1, AppNavigator.getUiProtocol().getBackStackCount());
        // Third was popped by the call above, so asking for it now gives false.
        assertFalse(navigator.isFragmentInStack(Third.class.getName()));
    }

    @Test
    public void loginThenHomeKeepsOnlyHomeOnTheStack() {
        Robolectric.buildActivity(Host.class).setup();
        AppNavigator navigator = AppNavigator.getInstance();

        // The host's login screen is Second, its home screen First.
        navigator.navigateToLogin();
        assertEquals(Second.class, navigator.getTopFragment().getClass());
        // A count of 0 means the login screen is shown without a back stack entry, so back has
        // nothing before it to return to.
        assertEquals(0, AppNavigator.getUiProtocol().getBackStackCount());

        navigator.goHome();
        navigator.navigateTo(new Third());
        navigator.goHome();
        assertEquals(First.class, navigator.getTopFragment().getClass());
        // goHome leaves 1 entry, Third raises the count to 2, and the second goHome brings it back
        // to 1. Home therefore replaces the stack rather than adding a second First on top.
        assertEquals(1, AppNavigator.getUiProtocol().getBackStackCount());
    }

    @Test
    public void clearBackStackPopsEveryScreen() {
        Robolectric.buildActivity(Host.class).setup();
        AppNavigator navigator = AppNavigator.getInstance();
        navigator.navigateTo(new First());
        navigator.navigateTo(new Second());
        navigator.navigateTo(new Third());

        // As a logout calls it before the login screen is shown.
        navigator.clearBackStack();
        // Unlike isFragmentInStack, clearBackStack also pops the bottom screen's entry, so three
        // entries become 0.
        assertEquals(0, AppNavigator.getUiProtocol().getBackStackCount());
    }

    @Test
    public void aTaskNamingTheShownScreenReloadsIt_andOpensNoOtherScreen() {
        Robolectric.buildActivity(Host.class).setup();
        AppNavigator navigator = AppNavigator.getInstance();
        navigator.navigateTo(new First());
        First first = (First) navigator.getTopFragment();
        // loads is read after the first push, so a load that happened during the push is already
        // counted and only the reload is measured.
        int loads = first.loads;

        // As the communication tasks call it, from their own thread.
        Thread task = new Thread(() -> {
            // The class form of navigateTo is called off the main thread. The assertions only run
            // after the main looper is idled below, so whatever these calls post to it has run by
            // then.
            navigator.navigateTo(First.class);
            navigator.navigateTo(Second.class);
        });
        task.start();
        try {
            task.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // join only waits for the task thread. The work it handed to the main looper runs during
        // this idle.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // Exactly one more load shows that naming the shown screen reloads the existing instance
        // instead of pushing a new First.
        assertEquals(loads + 1, first.loads);
        assertEquals(First.class, navigator.getTopFragment().getClass());
        // Second is absent, so the class form does not open a screen that is not already shown.
        assertFalse(navigator.hasFragment(Second.class.getName()));
    }

    /**
     * Fills BaseApplication's abstract members with fixed values. getMainActivityClass names Host,
     * and getLogger returns null.
     */
    public static class TestApp extends BaseApplication {
        @Override public int getAppNameResId() { return android.R.string.ok; }
        @Override public String getAppPackage() { return "com.evvivan.smartfleet"; }
        @Override public int getNotificationIconResId() { return android.R.drawable.ic_dialog_info; }
        @Override public int getVersionCode() { return 1; }
        @Override public String getVersionName() { return "test"; }
        @Override public FileLogger getLogger() { return null; }
        @Override public Class getMainActivityClass() { return Host.class; }
        @Override public boolean isDebugBuild() { return true; }
    }

    /**
     * Every header call does nothing, and the header ids and height are 0. Both container ids
     * return CONTAINER, so every fragment lands in the single FrameLayout built in onCreate. Each
     * call to getHomeFragment or getLoginFragment makes a new instance.
     */
    public static class Host extends UIProtocol {
        private static final int CONTAINER = 0x7f0f0001;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is applied before super.onCreate, because the activity's window
            // is set up during that call.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The container must carry CONTAINER as its id, because fragment transactions find
            // their container through the id that getFragmentContainerId returns.
            container.setId(CONTAINER);
            setContentView(container);
        }

        @Override public int getMenuLayoutId() { return 0; }
        @Override public int getHeaderLayoutId() { return 0; }
        @Override public void setTitle(String title) { }
        @Override public void clearHeader() { }
        @Override public int getContainerId() { return CONTAINER; }
        @Override public int getFragmentContainerId() { return CONTAINER; }
        @Override public HeaderOptions getHeaderOptions() { return null; }
        @Override public int getHeaderHeight() { return 0; }
        @Override public void hideHeader() { }
        @Override public void showHeader() { }
        @Override public void setHeaderVisible(boolean isVisible) { }
        @Override public void setupHeader(int headerLayoutResourceId, String titleName, String textLeft, String textRight,
                                          View.OnClickListener clickListener, HeaderOptions headerOptions, long type) { }
        @Override public void setHeaderButton(View view, View.OnClickListener clickListener) { }
        @Override public BaseFragment getHomeFragment() { return new First(); }
        @Override public BaseFragment getLoginFragment() { return new Second(); }
        @Override public void onTransactionsDone() { }
        @Override public void onFragmentCommitted() { }
    }

    public static class First extends Screen { }

    public static class Second extends Screen { }

    public static class Third extends Screen { }

    /**
     * The title is the simple class name, and loads grows by one on each loadData call.
     */
    public static class Screen extends BaseFragment {
        int loads;
        @Override protected String getScreenTitle() { return getClass().getSimpleName(); }
        @Override public void initViews() { }
        @Override public void loadData() { loads++; }
    }
}
