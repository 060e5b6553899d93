/*
 * Shows a list of form links and opens a chosen one in a WebView placed in the same container,
 * returning to the list on back press or when the loaded page signals a submission. The list is
 * read from the local database, after a server sync task when one is due; query results arrive
 * through the DataQueryListener callbacks and are posted to the UI thread. The WebView is kept in
 * a field across view recreation: onCreateView re-attaches it if present and otherwise loads the
 * list, while releaseWebView destroys it and re-queries the list. The pageLoadFailed and
 * formSubmitted flags are reset per load and read by the page callbacks to decide whether the page
 * is shown.
 */
package com.evvivan.smartfleet.ui.fragments.work.form;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.work.FormsListCommTask;
import com.evvivan.smartfleet.dbobjects.FormRecord;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;

import adapter.FormsAdapter;

import database.DataQueryListener;
import database.DatabaseManager;

public class FormsFragment extends FleetBaseFragment implements DataQueryListener
{
    private FrameLayout formContainer = null;
    private ListView formsListView = null;
    private FormsAdapter formsAdapter = null;
    private WebView webView = null;
    private EmptyDataLayout emptyDataLayout = null;

    /**
     * Pending upload callback from the page; it must get one value per request, so
     * onActivityResult clears it after delivery and a new chooser request first completes any old
     * one with null.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * Set when onCreateView re-attaches a surviving WebView; releaseWebView re-queries the list
     * only when this is true.
     */
    private boolean webViewAttached = false;
    /**
     * Set by onReceivedError so the following onPageFinished does not add a failed page to the
     * container.
     */
    private boolean pageLoadFailed = false;

    /**
     * Set once the page reports a submission; it stops onPageFinished from re-adding the view and
     * the bridge from handling the same submission twice.
     */
    private boolean formSubmitted = false;

    @Override
    public String getFragmentTag()
    {
        return "FormsFragment";
    }

    @Override
    protected String getScreenTitle()
    {
        return getResources().getString(R.string.forms_title);
    }

    @Override
    public void initViews()
    {
    }

    @Override
    public String getScreenName()
    {
        return "Forms";
    }

    /**
     * Back is consumed only while a WebView has a parent, meaning a form is on screen; otherwise
     * the default back handling applies.
     */
    @Override
    public boolean shouldHandleBackPress()
    {
        return webView != null && webView.getParent() != null;
    }

    @Override
    public void handleBackPress()
    {
        releaseWebView();
    }

    private void releaseWebView()
    {
        // Does nothing once the fragment is detached, has no activity, or the session is no longer
        // valid, so a late callback after navigation or logout touches no views.
        if( !isDetached() && getActivity() != null && UserManager.hasValidSession() ) {
            formContainer.removeView(webView);
            if( webView != null ) {
                webView.destroy();
            }
            webView = null;
            // After view recreation onCreateView skipped loadFormsList, so the list is empty and
            // is queried again here; after a normal open and close the list views underneath kept
            // their rows.
            if( webViewAttached ) {
                fetchFormsFromServer();
                webViewAttached = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 100 matches the chooser started in onShowFileChooser; parseResult turns the
        // picker result into the Uri array the page expects, null when the user cancels, and the
        // callback is then cleared so it is not invoked again.
        if( requestCode == 100 ) {
            if( fileChooserCallback == null ) {
                return;
            }
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));

            fileChooserCallback = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        formContainer = (FrameLayout) inflater.inflate(R.layout.fragment_forms, container, false);
        formsListView = formContainer.findViewById(R.id.forms_list_view);

        emptyDataLayout = formContainer.findViewById(R.id.forms_no_data_view);
        emptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.forms_empty_msg);

        formsAdapter = new FormsAdapter();
        formsListView.setAdapter(formsAdapter);
        formsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opening a form needs the network, so an offline tap shows an error and returns
                // before any progress indicator appears.
                if( !NetworkUtils.isNetworkAvailable() ) {
                    AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.ERROR_MESSAGE_TYPE);
                    return;
                }
                // The progress indicator is hidden again by onPageFinished or onReceivedError.
                AppNavigator.getInstance().showProgress(R.string.forms_loading_msg);

                loadForm(position);
            }
        });

        // A WebView that survived onDestroyView means a form was open; it is detached from any old
        // parent, since a view can have only one parent, and added to the new container instead of
        // loading the list.
        if( webView != null ) {
            webViewAttached = true;

            if( webView.getParent() != null ) {
                ViewGroup parent = (ViewGroup) webView.getParent();
                parent.removeView(webView);
            }

            formContainer.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            loadFormsList();
        }

        return formContainer;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The WebView is detached before the container is cleared, so the field can hand it to the
        // next onCreateView.
        if( webView != null && webView.getParent() != null) {
            formContainer.removeView(webView);
        }

        formContainer.removeAllViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Resize mode keeps the form's inputs visible above the soft keyboard while this screen is
        // shown; onStop restores pan mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void loadForm(int position)
    {
        // Both flags are reset per load so state left by a previous form neither hides nor blocks
        // this one.
        pageLoadFailed = false;
        formSubmitted = false;

        // Only one WebView is kept; an earlier one is destroyed before a new one is created.
        if( webView != null ) {
            webView.destroy();
        }

        // The new WebView is not added to the container here; onPageFinished adds it once the page
        // has loaded without error, so the list stays in place under the progress indicator until
        // then.
        webView = new WebView(getActivity());

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        // File and content access are enabled so the page's upload fields can work with the
        // chooser below.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
            {
                // A newer chooser request completes the previous callback with null first, so the
                // page is not left waiting on it.
                if (fileChooserCallback != null){
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try
                {
                    // The picked files come back in onActivityResult under request code 100.
                    startActivityForResult(intent, 100);
                }
                catch (ActivityNotFoundException e)
                {
                    // When no app can handle the picker intent, the callback is dropped and false
                    // tells the WebView the chooser was not shown.
                    fileChooserCallback = null;
                    Toast.makeText(webView.getContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        webView.setClickable(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                AppNavigator.getInstance().hideProgress();
                // After each page load a script checks for elements with the given class name and,
                // if any exist, calls googleFormSubmitted through the bridge registered as
                // EvvivanForms.
                view.evaluateJavascript(
                "( function() { if(document.getElementsByClassName('vHW8K').length > 0) {EvvivanForms.googleFormSubmitted();}}) ()", null);

                // Once a submission was reported the view is not re-added, because the bridge is
                // releasing it.
                if( formSubmitted ) {
                    return;
                }

                // The view is added only while it still has no parent, so a later page finish does
                // not add it a second time; a failed load keeps it off screen.
                if( !isDetached() && webView != null && webView.getParent() == null ) {
                    if( !pageLoadFailed ) {
                        formContainer.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Marks the load as failed so the following onPageFinished keeps the view hidden;
                // every load error is reported with the no-network message.
                pageLoadFailed = true;
                AppNavigator.getInstance().hideProgress();

                AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.ERROR_MESSAGE_TYPE);
            }
        });

        // Page script reaches EvvivanFormsBridge under the name EvvivanForms.
        webView.addJavascriptInterface(new EvvivanFormsBridge(), "EvvivanForms");

        // The tapped row's form URL has the result of getUserName("") appended directly, with no
        // separator added.
        webView.loadUrl(((FormRecord)formsAdapter.getItem(position)).formUrl+ UserManager.getUserName(""));
    }

    private void loadFormsList()
    {
        // The loading state is shown only while the empty layout is visible, that is, while no
        // list is on screen.
        if( emptyDataLayout.getVisibility() == View.VISIBLE ) {
            emptyDataLayout.showLoading(R.string.forms_loading_msg);
        }

        String userName = UserManager.getUserName(null);
        // Load the form list from server if needed, otherwise fetch from database
        if( Utils.isSyncDue(userName, ApiEndpoint.FORMS, FormRecord.class, null) ) {
            // Send request to server.
            FormsListCommTask commTask = new FormsListCommTask(userName, new CommunicationHandler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // Replies arriving after the fragment lost its activity are dropped.
                    if( getActivity() == null ) {
                        return;
                    }
                    // A what of 0 shows the error in the empty layout, and also as a message when
                    // that layout is hidden because a list is showing; 1 means the sync finished,
                    // so the database is queried; other codes go to the base handler.
                    switch( msg.what ) {
                        case 0:
                            emptyDataLayout.showErrorFromMessage(msg);
                            if( emptyDataLayout.getVisibility() != View.VISIBLE ) {
                                AppNavigator.getInstance().showMessageText(emptyDataLayout.getErrorMsg());
                            }
                            break;
                        case 1:
                            fetchFormsFromServer();
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            });

            CommunicationService.getInstance().enqueue(commTask);

        } else {
            // No server sync required, fetch from database.
            fetchFormsFromServer();
        }
    }

    /**
     * Reads all FormRecord rows from the local database through DatabaseManager; results come back
     * through onQueryResult or onQueryError.
     */
    private void fetchFormsFromServer()
    {
        if( getActivity() != null ) {
            DatabaseManager.getInstance().query(FormRecord.class, null, null, this);
        }
    }

    @Override
    public void onQueryStarted()
    {

    }

    @Override
    public void onQueryError(Exception e)
    {
        if( getActivity() == null ) {
            return;
        }

        // Listener callbacks are posted to the UI thread before any view is touched.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                emptyDataLayout.resetEmptyState();
            }
        });
    }

    @Override
    public void onQueryResult(final ArrayList objects)
    {
        if( getActivity() == null ) {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                emptyDataLayout.resetEmptyState();

                // A null or empty result leaves only the reset empty state, with the list views
                // unchanged.
                if( objects != null && !objects.isEmpty() ) {
                    emptyDataLayout.setVisibility(View.GONE);
                    formsListView.setVisibility(View.VISIBLE);
                    formsAdapter.setForms(objects);
                }
            }
        });
    }

    private class EvvivanFormsBridge
    {
        @JavascriptInterface
        public void googleFormSubmitted()
        {
            // The check script runs after every page load, so the flag makes the alert and release
            // happen once per loaded form.
            if( formSubmitted ) {
                return;
            }

            formSubmitted = true;

            AppNavigator.getInstance().showAlert(R.string.form_submit_alert_title, R.string.form_submit_alert_msg);

            // Called on the JavaScript bridge thread; views must be changed on the UI thread
            if( getActivity() != null ) {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        releaseWebView();
                    }
                });
            }
        }
    }
}
