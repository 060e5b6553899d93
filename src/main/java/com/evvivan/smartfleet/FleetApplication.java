/*
 * Application entry point that prepares shared services at process start and owns the binding to
 * EvvivanService. onCreate installs the crash handler, reads the MDM configuration and runs Dagger
 * injection. It registers sixteen font faces and hands six of them to the navigator. It makes sure
 * the database and communication service exist before starting communication, requests the latest
 * Maps renderer, and finally binds the service. The class is its own ServiceConnection, so onInit
 * binds and onReady unbinds with the same object, and the connection callbacks only log.
 */
package com.evvivan.smartfleet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.communication.FleetCommHandler;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.FleetLogger;
import com.evvivan.smartfleet.utility.FontFamily;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;
import di.component.DaggerFleetApplicationComponent;
import receivers.MdmConfigReader;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

public class FleetApplication extends BaseApplication implements HasAndroidInjector, ServiceConnection, OnMapsSdkInitializedCallback {
    DispatchingAndroidInjector dispatchingInjector;

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer rendererVersion) {
        switch (rendererVersion) {
            case LATEST:
                FileLogger.debug("FleetApplication", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                FileLogger.debug("FleetApplication", "The legacy version of the renderer is used.");
                break;
            default:
                break;
        }
    }

    @Override
    public void onInit() {
        // BIND_AUTO_CREATE creates EvvivanService if it isn't running, and BIND_IMPORTANT raises
        // the service to the client's priority. onCreate calls this at start-up, and
        // EvvivanService.startPersistable calls it again.
        bindService(new Intent(BaseApplication.getAppContext(), EvvivanService.class), this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    @Override
    public void onReady() {
        // unbindService throws when this connection isn't bound, for instance after an earlier
        // onReady; the exception is swallowed, so a repeated call does nothing.
        try {
            unbindService(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SessionInfo.endSession();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first, so failures in the rest of start-up reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        new MdmConfigReader();
        DaggerFleetApplicationComponent.builder()
                .application(this).build()
                .inject(this);

        // Register the app font families.
        FontFamily proximaNova = FontFamily.PROXIMANOVA;
        // Each face is registered with its own name passed as both arguments, and is later looked
        // up by that name through getTypeface.
        FontLoader.register(proximaNova.getName(), proximaNova.getName());
        FontFamily proximaNovaBold = FontFamily.PROXIMANOVA_BOLD;
        FontLoader.register(proximaNovaBold.getName(), proximaNovaBold.getName());
        FontFamily proximaNovaBoldItalic = FontFamily.PROXIMANOVA_BOLD_ITALIC;
        FontLoader.register(proximaNovaBoldItalic.getName(), proximaNovaBoldItalic.getName());
        FontFamily proximaNovaItalic = FontFamily.PROXIMANOVA_ITALIC;
        FontLoader.register(proximaNovaItalic.getName(), proximaNovaItalic.getName());
        FontFamily proximaNovaSemiBold = FontFamily.PROXIMANOVA_SEMI_BOLD;
        FontLoader.register(proximaNovaSemiBold.getName(), proximaNovaSemiBold.getName());
        FontFamily proximaNovaSemiBoldItalic = FontFamily.PROXIMANOVA_SEMI_BOLD_ITALIC;
        FontLoader.register(proximaNovaSemiBoldItalic.getName(), proximaNovaSemiBoldItalic.getName());
        FontFamily proximaNovaThin = FontFamily.PROXIMANOVA_THIN;
        FontLoader.register(proximaNovaThin.getName(), proximaNovaThin.getName());
        FontFamily proximaNovaThinItalic = FontFamily.PROXIMANOVA_THIN_ITALIC;
        FontLoader.register(proximaNovaThinItalic.getName(), proximaNovaThinItalic.getName());

        FontFamily dmSans = FontFamily.DM_SANS;
        FontLoader.register(dmSans.getName(), dmSans.getName());
        FontFamily dmSansBold = FontFamily.DM_SANS_BOLD;
        FontLoader.register(dmSansBold.getName(), dmSansBold.getName());
        FontFamily dmSansBoldItalic = FontFamily.DM_SANS_BOLD_ITALIC;
        FontLoader.register(dmSansBoldItalic.getName(), dmSansBoldItalic.getName());
        FontFamily dmSansItalic = FontFamily.DM_SANS_ITALIC;
        FontLoader.register(dmSansItalic.getName(), dmSansItalic.getName());
        FontFamily dmSansSemiBold = FontFamily.DM_SANS_SEMI_BOLD;
        FontLoader.register(dmSansSemiBold.getName(), dmSansSemiBold.getName());
        FontFamily dmSansSemiBoldItalic = FontFamily.DM_SANS_SEMI_BOLD_ITALIC;
        FontLoader.register(dmSansSemiBoldItalic.getName(), dmSansSemiBoldItalic.getName());
        FontFamily dmSansThin = FontFamily.DM_SANS_THIN;
        FontLoader.register(dmSansThin.getName(), dmSansThin.getName());
        FontFamily dmSansThinItalic = FontFamily.DM_SANS_THIN_ITALIC;
        FontLoader.register(dmSansThinItalic.getName(), dmSansThinItalic.getName());

        // The six PROXIMANOVA faces go to the navigator in the order regular, italic, semibold,
        // semibold italic, bold, bold italic; the DM_SANS faces are only registered here.
        AppNavigator.getInstance().setFonts(FontLoader.getTypeface(proximaNova.getName()), FontLoader.getTypeface(proximaNovaItalic.getName())
                , FontLoader.getTypeface(proximaNovaSemiBold.getName()), FontLoader.getTypeface(proximaNovaSemiBoldItalic.getName())
                , FontLoader.getTypeface(proximaNovaBold.getName()), FontLoader.getTypeface(proximaNovaBoldItalic.getName()));

        // A RuntimeException from getInstance is taken to mean the database isn't set up yet, and
        // only then is init called; a manager already set up, for example by the service, is
        // reused.
        try {
            DatabaseManager.getInstance();
        } catch (RuntimeException e) {
            DatabaseManager.init(new DatabaseConfig());
        }

        try {
            // The same check for the communication service: the handler is set only if getInstance
            // throws, and in either case before startService below.
            CommunicationService.getInstance();
        } catch (RuntimeException e) {
            CommunicationService.setCommHandler(new FleetCommHandler());
        }
        SendbirdManager.init();

        CommunicationService.getInstance().startService();
        AnalyticsUtils.getInstance();
        // Passes this application as the callback, so the result arrives in onMapsSdkInitialized().
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        // Binds EvvivanService on every process start, creating it if needed.
        onInit();
    }

    @Override
    public String getAppPackage() {
        return "com.evvivan.smartfleet";
    }

    @Override
    public FileLogger getLogger() {
        return FleetLogger.getFleetLogger();
    }

    @Override
    public int getNotificationIconResId() {
        return R.drawable.ic_notification;
    }

    @Override
    public Class getMainActivityClass() {
        return BaseActivity.class;
    }

    @Override
    public int getVersionCode() {
        return 186;
    }

    @Override
    public String getVersionName() {
        return "6.4.1 b487";
    }

    @Override
    public int getAppNameResId() {
        return R.string.app_name;
    }

    @Override
    public boolean isDebugBuild() {
        return false;
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return dispatchingInjector;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is not kept; the binding only keeps the service alive.
        FileLogger.error("FleetApplication", "Service Connected.");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        FileLogger.error("FleetApplication", "Service Disconnected.");
    }
}
