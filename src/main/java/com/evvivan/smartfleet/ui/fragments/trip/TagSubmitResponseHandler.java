/*
 * Handles the server reply to a trip tag update sent by TripTagSelectionListener. Message code 1
 * stores the submitted tags on the listener's trip and refreshes the list and any open details
 * row; code 0 shows an error text. The progress indicator is hidden first, so it closes even when
 * the fragment's activity is already gone.
 */
package com.evvivan.smartfleet.ui.fragments.trip;

import android.os.Message;
import android.view.View;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

class TagSubmitResponseHandler extends CommunicationHandler {
    final ArrayList selectedTags;
    final TripTagSelectionListener selectionListener;

    TagSubmitResponseHandler(TripTagSelectionListener selectionListener, ArrayList tagList) {

        this.selectionListener = selectionListener;
        this.selectedTags = tagList;
    }

    @Override
    public void handleMessage(Message msg) {
        AppNavigator.getInstance().hideProgress();

        if (this.selectionListener.fragment.getActivity() == null) {
            return;
        }

        switch (msg.what) {
            case 1:
                // The tag list is assigned only after the server confirms, so a failed request
                // leaves the trip's previous tags in place.
                this.selectionListener.trip.tags = this.selectedTags;

                if (this.selectionListener.fragment.detailsFoldingLayout != null
                        && this.selectionListener.fragment.detailsFoldingLayout.getVisibility() == View.VISIBLE) {
                    TripListHelper.bindTripRow(this.selectionListener.fragment.detailsDataView, this.selectionListener.fragment.selectedTrip, true, true, this.selectionListener.fragment);
                }

                this.selectionListener.fragment.tripsAdapter.notifyDataSetChanged();
                break;
            case 0:
                String error;
                if (msg.obj instanceof RuntimeException) {
                    error = ((RuntimeException) msg.obj).getMessage();
                } else {
                    error = AppUtils.getErrorFromMessage(msg);
                }

                // Falls back to the generic message when neither source yields text, for example a
                // RuntimeException whose message is null.
                if (AppUtils.isBlankString(error)) {
                    error = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                }

                AppNavigator.getInstance().showErrorText(error);

                break;
        }

    }
}
