/*
 * Dialog button handler that closes the dialog and resets the fragment's search only when near me,
 * tab type 0, is the current quick action.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;

class ResetSearchListener implements DialogInterface.OnClickListener {

  final EquipmentSearchFragment owner;

  ResetSearchListener(EquipmentSearchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
    if (owner.currentTabType == 0) {
      owner.resetSearch();
    }
  }
}
