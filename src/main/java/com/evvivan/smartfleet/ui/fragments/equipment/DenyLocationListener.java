/*
 * Dialog button handler that closes the dialog and calls EquipmentUiHelper.openAppSettings,
 * leaving the fragment's search state untouched.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

class DenyLocationListener implements DialogInterface.OnClickListener {

  final EquipmentSearchFragment owner;

  DenyLocationListener(EquipmentSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    EquipmentUiHelper.openAppSettings();
  }
}
