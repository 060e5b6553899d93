/*
 * Dialog button handler that closes the dialog and clears the fragment's flag that a permission
 * was asked for distance sorting, so later location fixes skip distance sort.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

class DeclineGpsSortListener implements DialogInterface.OnClickListener {

  final EquipmentSearchFragment owner;

  DeclineGpsSortListener(EquipmentSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    owner.gpsPermissionRequestedForSorting = false;
  }
}
