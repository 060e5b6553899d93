/*
 * Captures the generic type ArrayList<EtEquipment> in a named TypeToken subclass, so Gson keeps
 * the element type when deserializing.
 */
package com.evvivan.smartfleet.communication.commTasks.equipments;

import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class EtEquipmentListTypeToken extends TypeToken<ArrayList<EtEquipment>> {
        EtEquipmentListTypeToken() {
        }
        }
