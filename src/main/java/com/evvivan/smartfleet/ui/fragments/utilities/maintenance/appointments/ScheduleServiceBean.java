/*
 * Gathers the data for one service appointment as the scheduling screens fill it in: account
 * contact, vehicle, service location, driver, drop-off preference, chosen time slot and chosen
 * services. Serializable lets it travel in a Bundle from fragment to fragment, and @SerializedName
 * fixes the JSON key for each field. applyVehicle and applyServiceLocation copy whole groups of
 * fields from a record, while the individual setters cover the rest. Getters expose only part of
 * the fields, along with two helpers that build display names.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetFirestoneServiceLocationsCommTask;
import com.evvivan.smartfleet.dbobjects.FirestoneService;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import appointment.AppointmentSlot;

/**
 * Serializing this bean through a Bundle needs AppointmentSlot and the list's elements to be
 * Serializable as well.
 */
public class ScheduleServiceBean implements Serializable, EscapeObfuscation
{
	@SerializedName("email")
	private String email;

	@SerializedName("firstName")
	private String firstName;

	@SerializedName("lastName")
	private String lastName;

	@SerializedName("cellPhone")
	private String cellPhone;

	@SerializedName("vehicleId")
	private String vehicleId;

	@SerializedName("deviceId")
	private String deviceId;

	@SerializedName("vehicleName")
	private String vehicleName;

	@SerializedName("vehicleMake")
	private String vehicleMake;

	@SerializedName("vehicleModel")
	private String vehicleModel;

	@SerializedName("vehicleYear")
	private String vehicleYear;

	@SerializedName("vehicleTypeId")
	private Integer vehicleTypeId;

	@SerializedName("vehicleWeight")
	private Integer vehicleWeight;

	/**
	 * Stored as a whole number by applyVehicle; set directly through setOdometer, it keeps any
	 * fraction.
	 */
	@SerializedName("odometer")
	private Double odometer;

	@SerializedName("vin")
	private String vin;

	@SerializedName("groupId")
	private String groupId;

	@SerializedName("groupName")
	private String groupName;

	@SerializedName("locationId")
	private String locationId;

	@SerializedName("locationAddress")
	private String locationAddress;

	@SerializedName("locationEmail")
	private String locationEmail;

	@SerializedName("locationPhone")
	private String locationPhone;

	@SerializedName("locationFax")
	private String locationFax;

	@SerializedName("locationContactPerson")
	private String locationContactPerson;

	/**
	 * Boxed, so a location record without coordinates leaves these null.
	 */
	@SerializedName("locationLat")
	private Double locationLat;

	@SerializedName("locationLon")
	private Double locationLon;

	@SerializedName("driverFirstName")
	private String driverFirstName;

	@SerializedName("driverLastName")
	private String driverLastName;

	@SerializedName("driverEmail")
	private String driverEmail;

	@SerializedName("driverPhoneNumber")
	private String driverPhoneNumber;

	@SerializedName("preferenceForCarDropOff")
	private String preferenceForCarDropOff;

	@SerializedName("code")
	private String code;

	@SerializedName("description")
	private String description;

	@SerializedName("comments")
	private String comments;

	@SerializedName("openSlot")
	private AppointmentSlot openSlot;

	/**
	 * Stored by reference with no copy. The add-services step puts the selected services in order
	 * here, with only the first one flagged primary.
	 */
	@SerializedName("fireStoneServices")
	private List<FirestoneService> fireStoneServices;

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setDriverEmail(String driverEmail)
	{
		this.driverEmail = driverEmail;
	}

	public void setDriverFirstName(String driverFirstName)
	{
		this.driverFirstName = driverFirstName;
	}

	public void setDriverLastName(String driverLastName)
	{
		this.driverLastName = driverLastName;
	}

	public void setDriverPhoneNumber(String driverPhoneNumber)
	{
		this.driverPhoneNumber = driverPhoneNumber;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setFireStoneServices(List<FirestoneService> fireStoneServices)
	{
		this.fireStoneServices = fireStoneServices;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public void setLocationAddress(String locationAddress)
	{
		this.locationAddress = locationAddress;
	}

	public void setLocationContactPerson(String locationContactPerson)
	{
		this.locationContactPerson = locationContactPerson;
	}

	public void setLocationEmail(String locationEmail)
	{
		this.locationEmail = locationEmail;
	}

	public void setLocationFax(String locationFax)
	{
		this.locationFax = locationFax;
	}

	public void setLocationId(String locationId)
	{
		this.locationId = locationId;
	}

	public void setLocationLat(Double locationLat)
	{
		this.locationLat = locationLat;
	}

	public void setLocationLon(Double locationLon)
	{
		this.locationLon = locationLon;
	}

	public void setLocationPhone(String locationPhone)
	{
		this.locationPhone = locationPhone;
	}

	public void setOdometer(Double odometer)
	{
		this.odometer = odometer;
	}

	public void setOpenSlot(AppointmentSlot openSlot)
	{
		this.openSlot = openSlot;
	}

	public void setPreferenceForCarDropOff(String preferenceForCarDropOff)
	{
		this.preferenceForCarDropOff = preferenceForCarDropOff;
	}

	/**
	 * Overwrites all eight location fields, nulls included, so applying a second location fully
	 * replaces the first.
	 */
	public void applyServiceLocation(GetFirestoneServiceLocationsCommTask.ServiceLocation serviceLocation)
	{
		setLocationId(serviceLocation.getLocationId());
		setLocationAddress(serviceLocation.getAddress());
		setLocationEmail(serviceLocation.getEmail());
		setLocationFax(serviceLocation.getFax());
		setLocationLat(serviceLocation.getLat());
		setLocationLon(serviceLocation.getLon());
		setLocationContactPerson(serviceLocation.getContactPerson());
		setLocationPhone(serviceLocation.getPhone());
	}

	/**
	 * Copies vehicle identity, group and odometer data; vin and vehicleWeight are read from public
	 * fields and the rest through getters.
	 */
	public void applyVehicle(VehicleRecord vehicle)
	{
		setDeviceId(vehicle.getDeviceId());

		setVehicleId(vehicle.getVehicleId());

		setVehicleTypeId(vehicle.getVehicleTypeId());
		setVehicleName(vehicle.getVehicleName());
		setVehicleMake(vehicle.getMake());
		setVehicleModel(vehicle.getModel());
		setVehicleYear(vehicle.getYear());
		// Odometer is rounded down to whole units; missing readings become 0.
		setOdometer((vehicle.getOdometerReading() != null) ? Math.floor(vehicle.getOdometerReading()) : 0.0);

		setVin(vehicle.vin);

		setGroupId(vehicle.getGroupId());
		setGroupName(vehicle.getGroupName());
		setVehicleWeight(vehicle.vehicleWeight);
	}

	public void setVehicleId(String vehicleId)
	{
		this.vehicleId = vehicleId;
	}

	public void setVehicleMake(String vehicleMake)
	{
		this.vehicleMake = vehicleMake;
	}

	public void setVehicleModel(String vehicleModel)
	{
		this.vehicleModel = vehicleModel;
	}

	public void setVehicleName(String vehicleName)
	{
		this.vehicleName = vehicleName;
	}

	public void setVehicleTypeId(Integer vehicleTypeId)
	{
		this.vehicleTypeId = vehicleTypeId;
	}

	public void setVehicleWeight(Integer vehicleWeight)
	{
		this.vehicleWeight = vehicleWeight;
	}

	public void setVehicleYear(String vehicleYear)
	{
		this.vehicleYear = vehicleYear;
	}

	public void setVin(String vin)
	{
		this.vin = vin;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getCellPhone()
	{
		return cellPhone;
	}

	public String getComments()
	{
		return comments;
	}

	public String getDriverEmail()
	{
		return driverEmail;
	}

	public String getDriverPhoneNumber()
	{
		return driverPhoneNumber;
	}

	public String getEmail()
	{
		return email;
	}

	/**
	 * Returns a raw List that is the same reference passed to setFireStoneServices.
	 */
	public List getFireStoneServices()
	{
		return fireStoneServices;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getDriverName()
	{
		// Null parts become empty strings before trimming, so first "A" with last null gives "A",
		// and both null give "".
		return ((driverFirstName != null ? driverFirstName : "") + " " + (driverLastName != null ? driverLastName : "")).trim();
	}

	public String getFullName()
	{
		// Uses the same null and trim rule as getDriverName, applied to the account holder's first
		// and last name.
		return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getLocationId()
	{
		return locationId;
	}

	public Double getOdometer()
	{
		return odometer;
	}

	public AppointmentSlot getOpenSlot()
	{
		return openSlot;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setComments(String comments)
	{
		this.comments = comments;
	}

	public void setCellPhone(String cellPhone)
	{
		this.cellPhone = cellPhone;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getVehicleId()
	{
		return vehicleId;
	}

	public String getVehicleMake()
	{
		return vehicleMake;
	}

	public String getVehicleModel()
	{
		return vehicleModel;
	}

	public String getVehicleName()
	{
		return vehicleName;
	}

	public Integer getVehicleTypeId()
	{
		return vehicleTypeId;
	}

	public Integer getVehicleWeight()
	{
		return vehicleWeight;
	}

	public String getVehicleYear()
	{
		return vehicleYear;
	}

}
