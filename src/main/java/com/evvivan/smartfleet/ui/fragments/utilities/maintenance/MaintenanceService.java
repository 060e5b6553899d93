package com.evvivan.smartfleet.ui.fragments.utilities.maintenance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * A service type of the maintenance catalogue (Gson model of the server's serviceTypes entries).
 * The id stays as Gson reads it (a number arrives as Double). Two services are the same when their
 * ids are; lists sort by name, ignoring case.
 */
public class MaintenanceService implements Serializable, Comparable<MaintenanceService> {

    @SerializedName("id")
    private Object id;

    @SerializedName("name")
    private String name;

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(MaintenanceService other) {
        String a = name == null ? "" : name.toLowerCase(Locale.US);
        String b = other.name == null ? "" : other.name.toLowerCase(Locale.US);
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaintenanceService && Objects.equals(id, ((MaintenanceService) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
