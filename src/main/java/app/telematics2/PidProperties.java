package app.telematics2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Display name, description and value ranges of one OBD PID (see ObdPid). A PID that yields
 * several values has one labelled range per value, in the order of the values.
 */
public class PidProperties implements Serializable {

    private String name;
    private String description;
    private final List<PidRange> ranges = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Names repeat across PIDs, so a list shows the description, which tells them apart.
     */
    public String getDisplayName() {
        return description != null ? description : name;
    }

    public List<PidRange> getRanges() {
        return ranges;
    }

    public void addRange(PidRange range) {
        ranges.add(range);
    }

    public static class PidRange implements Serializable {

        private final String label;
        private final double minValue;
        private final double maxValue;
        private final String unit;

        public PidRange(double minValue, double maxValue, String unit) {
            this(null, minValue, maxValue, unit);
        }

        public PidRange(String label, double minValue, double maxValue, String unit) {
            this.label = label;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.unit = unit;
        }

        public String getLabel() {
            return label;
        }

        public double getMinValue() {
            return minValue;
        }

        public double getMaxValue() {
            return maxValue;
        }

        public String getUnit() {
            return unit;
        }
    }
}
