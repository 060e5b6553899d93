/*
 * Receives the reply to the delete request and turns it into dialogs and a local category update.
 * A what of 0 is a failure: a 403 shows the feature-disabled error, an exception carrying the
 * AZGETEM-025 response value shows a success dialog, and anything else shows an error dialog. A
 * what of 1 is success: it lowers the stored count of the equipment's category and shows a success
 * dialog whose OK navigates back. Every dialog is stored in the fragment's activeDialog so the
 * fragment can dismiss it when destroyed.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.ContentValues;
import android.os.Message;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.evvivan.smartfleet.utility.Utils;

import java.util.List;

import database.DatabaseManager;

class DeleteResultHandler extends CommunicationHandler {

    final DeleteConfirmListener confirmListener;

    DeleteResultHandler(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void handleMessage(Message msg) {
        // The reply can arrive after the user has left the screen, so all dialog work is skipped
        // when the fragment has no activity or is being detached or removed.
        if (confirmListener.listener.fragment.getActivity() == null ||
                confirmListener.listener.fragment.isDetached() || confirmListener.listener.fragment.isRemoving()) {
            return;
        }

        AppNavigator.getInstance().hideProgress();

        switch (msg.what) {
            case 0:
                if (CommunicationHandler.getErrorCode(msg) == 403) {
                    // On OK, the retry listener decides whether to refresh the screen or restart
                    // the session.
                    EquipmentUiHelper.showFeatureDisabledError(new DeleteRetryListener(this));
                    return;
                }

                if (msg.obj instanceof CommunicationException &&
                        ((CommunicationException) msg.obj).getResponseValue("AZGETEM-025") != null) {
                    confirmListener.listener.fragment.activeDialog =
                            new AppDialog.Builder(confirmListener.anchorView.getContext())
                                    .setTitle(R.string.success)
                                    .setMessage(String.format(
                                            BaseApplication.getAppContext().getString(R.string.equipment_delete_success),
                                            confirmListener.listener.fragment.equipment.getName()))
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                } else {
                    confirmListener.listener.fragment.activeDialog =
                            new AppDialog.Builder(confirmListener.anchorView.getContext())
                                    .setTitle(R.string.error)
                                    .setMessage(String.format(
                                            BaseApplication.getAppContext().getString(R.string.equipment_delete_error),
                                            confirmListener.listener.fragment.equipment.getName()))
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                }
                break;

            case 1:
                confirmListener.listener.fragment.equipment.setEnabled(true);

                if (!Utils.isBlankString(confirmListener.listener.fragment.equipment.getCategoryId())) {
                    // Single quotes are doubled so the id can sit inside the quoted SQL literal;
                    // for example, a'b becomes a''b.
                    String filterId = confirmListener.listener.fragment.equipment.getCategoryId().replace("'", "''");
                    List<EquipmentCategory> categories = DatabaseManager.getInstance().query(
                            EquipmentCategory.class, "CATEGORY_ID='" + filterId + "'");
                    ContentValues cv = new ContentValues();
                    // Reads the first matching category row and writes back its count minus one,
                    // so a category holding 5 items is stored as 4. This step needs at least one
                    // matching row.
                    cv.put("EQ_COUNT", categories.get(0).getEquipmentCount() - 1);
                    DatabaseManager.getInstance()
                            .update(EquipmentCategory.class, cv, "CATEGORY_ID='" + filterId + "'",
                                    null);
                }

                confirmListener.listener.fragment.activeDialog =
                        new AppDialog.Builder(confirmListener.anchorView.getContext())
                                .setTitle(R.string.success)
                                .setMessage(String.format(BaseApplication.getAppContext().getString(R.string.equipment_delete_success),
                                        confirmListener.listener.fragment.equipment.getName()))
                                .setPositiveButton(R.string.ok, new DeleteSuccessDialogListener(DeleteResultHandler.this))
                                .show();
        }
    }
}
