/*
 * Dialog button handler that closes the dialog, calls EquipmentUiHelper.openAppSettings, then
 * marks the fragment as waiting for a permission for distance sorting, a flag that onResume and
 * onLocation check.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

class EnableGpsSortListener implements DialogInterface.OnClickListener {

  final EquipmentSearchFragment owner;

  EnableGpsSortListener(EquipmentSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    EquipmentUiHelper.openAppSettings();
    owner.gpsPermissionRequestedForSorting = true;
  }
}
