/*
 * Receives the outcome of one page request for a quick-action search and drives paging. On success
 * it sorts the page into the fragment's trailer and dropped lists by custody status and asks for
 * the next page until the server total is reached, then groups equal locations, shows them in list
 * and map, and ends the search. On failure it stores tab and offset in the fragment so a reconnect
 * or retry can repeat the same page.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.utility.ConnectionStatus;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;
import java.util.List;

class SearchResultHandler extends CommunicationHandler {

  final EquipmentSearchFragment owner;

  final int tab;

  final int offset;

  SearchResultHandler(EquipmentSearchFragment owner, final int tab, final int offset) {
    this.owner = owner;
    this.tab = tab;
    this.offset = offset;
  }

  @Override
  public void handleMessage(Message msg) {
    // Responses arriving after a reset, or while no search is running, are dropped so a late page
    // cannot refill a cleared screen.
    if (owner.searchClosed || !owner.searchActive) {
      return;
    }
    switch (msg.what) {
      // What 1 is success: the retry markers clear, and list and total are read from the
      // fragment's latest fetch task.
      case 1:
        owner.pendingPage = -1;
        owner.pendingType = -1;
        List result = owner.fetchTask.getEquipmentList();
        owner.totalCount = owner.fetchTask.getTotalCount();
        if (result != null && !result.isEmpty()) {
          for (EtEquipment eq : (List<EtEquipment>) result) {
            // Equipment with any other custody status is not kept.
            if (eq.getCustodyStatus() == ConnectionStatus.With) {
              owner.trailerEquipment.add(eq);
            } else if (eq.getCustodyStatus() == ConnectionStatus.Dropped) {
              owner.droppedEquipment.add(eq);
            }
          }
        }
        // Results are shown once this page's offset plus its size reaches the server total, or
        // the page is empty. Otherwise another page is fetched from that position. For example,
        // a total of 120 after one page of 50 gives 50 < 120, so the next page starts at 50.
        if (result == null || result.isEmpty() || owner.totalCount <= offset + result.size()) {
          EquipmentLocation el;
          List tempList;
          // Each trailer becomes a new AssetEquipment; when itemGroups already holds an equal key,
          // this equipment joins that group and the count follows the group size.
          if (owner.trailerEquipment != null && !owner.trailerEquipment.isEmpty())
            for (EtEquipment eq : (ArrayList<EtEquipment>) owner.trailerEquipment) {
              el = new AssetEquipment();
              ((AssetEquipment) el).updateFrom(eq);
              if (owner.itemGroups.containsKey(el)) {
                tempList = (List) owner.itemGroups.get(el);
              } else {
                tempList = null;
              }
              if (tempList == null) {
                tempList = new ArrayList();
              }
              tempList.add(eq);
              el.setEquipmentCount(tempList.size());
              // Distance is set only when a fix exists and the item has valid coordinates.
              if (owner.currentLocation != null) {
                if (el.hasValidCoordinates()) {
                  el.setDistance(Utils.getDistance(el.getLatitude(), el.getLongitude(),
                      owner.currentLocation.getLatitude(), owner.currentLocation.getLongitude()));
                }
              }
              owner.itemGroups.put(el, tempList);
              // Replace an equal item already present so that the latest one is kept.
              owner.allItems.remove(el);
              owner.allItems.add(el);
              owner.trailerItems.remove(el);
              owner.trailerItems.add(el);
            }
          // Dropped equipment is grouped the same way into plain EquipmentLocation items and added
          // to droppedItems.
          if (owner.droppedEquipment != null && !owner.droppedEquipment.isEmpty()) {
            for (EtEquipment eq : (ArrayList<EtEquipment>) owner.droppedEquipment) {
              el = new EquipmentLocation();
              el.populateFrom(eq);
              if (owner.itemGroups.containsKey(el)) {
                tempList = (List) owner.itemGroups.get(el);
              } else {
                tempList = null;
              }
              if (tempList == null) {
                tempList = new ArrayList();
              }
              tempList.add(eq);
              el.setEquipmentCount(tempList.size());
              if (owner.currentLocation != null) {
                if (el.hasValidCoordinates()) {
                  el.setDistance(Utils.getDistance(el.getLatitude(), el.getLongitude(),
                      owner.currentLocation.getLatitude(), owner.currentLocation.getLongitude()));
                }
              }
              owner.itemGroups.put(el, tempList);
              // Replace an equal item already present so that the latest one is kept.
              owner.allItems.remove(el);
              owner.allItems.add(el);
              owner.droppedItems.remove(el);
              owner.droppedItems.add(el);
            }
          }
          // getItemsForTab also sets the title text and result count that setResultsAdapter reads.
          final List itemsForTab = owner.getItemsForTab(tab);
          owner.setResultsAdapter(true, itemsForTab);
          owner.showResultsOnMap(itemsForTab);
          owner.searchActive = false;
        } else {
          // The next page starts right after the rows received so far.
          owner.fetchEquipment(tab, offset + result.size());
        }
        break;
      case 0:
        // What 0 is failure: tab and offset are kept for onConnectivityChanged, and results
        // already shown stay with a banner instead of a full error screen.
        owner.pendingPage = offset;
        owner.pendingType = tab;
        owner.checkNetworkForResults(owner.getItemsForTab(tab),
            new SearchRetryListener(this));
        owner.searchActive = false;
        break;
    }
  }
}
