/*
 * Maps numeric vehicle type ids to constants with a display name, and maps ids back through
 * fromTypeId. toString returns the display name, so a constant shown as text reads as, for
 * example, "Car(SUV)".
 */
package com.evvivan.smartfleet.utility;

import androidx.annotation.NonNull;

/**
 * Enum containing the type id and display name of vehicle types.
 *
 */
public enum VehicleType
{
	CAR(1, "Car"),
	HEAVY_TRUCKS(2, "Heavy Trucks"),
	SCHOOL_BUS(3, "School Bus"),
	COACH_BUS(4, "Coach Bus"),
	LIMOUSINES(5, "Limousines"),
	VAN(6, "Van"),
	SEDAN(7, "Car(Sedan)"),
	HATCHBACK(8, "Car(Hatchback)"),
	LUV(9, "Car(LUV)"),
	MUV(10, "Car(MUV)"),
	SUV(11, "Car(SUV)"),
	BUS(12, "Bus"),
	PICKUP_LIGHT_TRUCKS(13, "Pickup/Light Trucks"),
	SPRINTER(14, "Sprinter"),
	HEARSE(15, "Hearse"),
	WHEEL_LIFT(16, "Wheel Lift"),
	WRECKER(17, "Wrecker"),
	FLAT_BED(18, "Flat Bed"),
	TRANSPORT_VEHICLE(19, "Transport Vehicle"),
	ROADSIDE_ASSISTANCE(20, "Roadside Assistance"),
	SERVICE_TRUCK(21, "Service Truck"),
	ROTATOR(22, "Rotator");

	/**
	 * The numeric id passed in by each constant and returned by getTypeConstant;
	 * fromTypeId(SUV.getTypeConstant()) gives SUV again.
	 */
	private final int vehicleType;
	private final String displayName;

	VehicleType(int vehicleType, String displayName)
	{
		this.vehicleType = vehicleType;
		this.displayName = displayName;
	}

	/**
	 * No id ever yields null here: ids 2 to 22 have their own case, while 1 and every other value,
	 * such as 0 or 99, fall to the default and give CAR.
	 */
	public static VehicleType fromTypeId(int vehicleType)
	{
		switch (vehicleType)
		{
			case 2:
				return HEAVY_TRUCKS;
			case 3:
				return SCHOOL_BUS;
			case 4:
				return COACH_BUS;
			case 5:
				return LIMOUSINES;
			case 6:
				return VAN;
			case 7:
				return SEDAN;
			case 8:
				return HATCHBACK;
			case 9:
				return LUV;
			case 10:
				return MUV;
			case 11:
				return SUV;
			case 12:
				return BUS;
			case 13:
				return PICKUP_LIGHT_TRUCKS;
			case 14:
				return SPRINTER;
			case 15:
				return HEARSE;
			case 16:
				return WHEEL_LIFT;
			case 17:
				return WRECKER;
			case 18:
				return FLAT_BED;
			case 19:
				return TRANSPORT_VEHICLE;
			case 20:
				return ROADSIDE_ASSISTANCE;
			case 21:
				return SERVICE_TRUCK;
			case 22:
				return ROTATOR;
			default: // Setting default to CAR type.
				return CAR;
		}
	}

	public String getDisplayName()
	{
		return displayName;
	}


	public int getTypeConstant()
	{
		return this.vehicleType;
	}

	@NonNull
	@Override
	public String toString()
	{
		return this.displayName;
	}
}
