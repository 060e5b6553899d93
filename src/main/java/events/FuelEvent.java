/*
 * Describes one fuel event on top of the shared EventInfo fields: a numeric type, the fuel level
 * before and after it, and a cumulative consumption kept as a double.
 */
package events;

public class FuelEvent extends EventInfo {
    private int currentFuelLevel;
    private double cumulativeFuelConsumed;
    private int fuelEventType;
    private int prevFuelLevel;

    public void setCumulativeFuelConsumed(double cumulativeFuelConsumed) {
        this.cumulativeFuelConsumed = cumulativeFuelConsumed;
    }

    public void setCurrentFuelLevel(int currentFuelLevel) {
        this.currentFuelLevel = currentFuelLevel;
    }

    public void setFuelEventType(int fuelEventType) {
        this.fuelEventType = fuelEventType;
    }

    public void setPrevFuelLevel(int prevFuelLevel) {
        this.prevFuelLevel = prevFuelLevel;
    }

    /**
     * Prints the type first and the previous level before the current one, which differs from the
     * declaration order, and the inherited text follows.
     */
    public String toString() {
        return "FuelEvent{fuelEventType=" + this.fuelEventType + ", prevFuelLevel=" + this.prevFuelLevel + ", currentFuelLevel=" + this.currentFuelLevel + ", cumulativeFuelConsumed=" + this.cumulativeFuelConsumed + "} " + super.toString();
    }
}
