/*
 * Retry callback that marks the fragment's search as running and refetches the tab and offset its
 * SearchResultHandler failed on.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

class SearchRetryListener implements EquipmentUiHelper.OnRetryListener {

  final SearchResultHandler resultHandler;

  SearchRetryListener(SearchResultHandler resultHandler) {
    this.resultHandler = resultHandler;
  }

  @Override
  public void onRetry() {
    resultHandler.owner.searchActive = true;
    resultHandler.owner.fetchEquipment(resultHandler.tab, resultHandler.offset);
  }
}
