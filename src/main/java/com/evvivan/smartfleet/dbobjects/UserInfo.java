/*
 * Models a user or driver profile as Gson reads it from JSON: identity, role, vehicle, tags,
 * groups, license, contact and login fields, plus a nested UserDetails object for personal and
 * compliance data. Each detail getter returns null while userDetails is absent, and each detail
 * setter creates the holder on first use, so callers can set a detail without building the holder
 * first. Equality and hashing follow the id alone, and the nested GroupRef does the same with its
 * group id. toString shows the composed full name. A block of alias accessors returns the same
 * fields under other names.
 */
package com.evvivan.smartfleet.dbobjects;

import com.evvivan.smartfleet.utility.Utils;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserInfo implements Serializable
{
	/**
	 * getVal returns each string exactly as given here, including its letter case, which differs
	 * between constants.
	 */
	public enum UserScope
	{

		DRIVER("driver"),
		USER("Users"),
		ALL("all");
		private final String val;

		UserScope(String val)
		{
			this.val = val;
		}

		public String getVal()
		{
			return val;
		}
	}

	@SerializedName("id")
	private String id;
	@SerializedName("fullName")
	private String fullName;
	@SerializedName("firstName")
	private String firstName;
	@SerializedName("lastName")
	private String lastName;
	@SerializedName("roleId")
	private String roleId;
	@SerializedName("roleName")
	private String roleName;
	@SerializedName("vehicleId")
	private String vehicleId;
	@SerializedName("vehicleName")
	private String vehicleName;
	@SerializedName("tags")
	private String tags;
	@SerializedName("userTagsAssociated")
	private ArrayList<String> userTagsAssociated;
	@SerializedName("userTagsNames")
	private ArrayList<String> userTagsNames;
	/**
	 * Public and boxed, so it is null when the JSON omits it; setUserTypeId takes an int and boxes
	 * it.
	 */
	@SerializedName("userTypeId")
	public Integer userTypeId;
	@SerializedName("email")
	private String email;
	@SerializedName("groupIdsAndNames")
	private List<GroupRef> groupIdsAndNames;
	@SerializedName("timeZone")
	private String timeZone;
	@SerializedName("groupIds")
	private List<String> groupIds;
	@SerializedName("profilepicUrl")
	private String profilepicUrl;
	@SerializedName("userName")
	private String userName;
	@SerializedName("password")
	private String password;
	/**
	 * Gson accepts either key spelling when reading and writes "elogDriver"; a missing key leaves
	 * the primitive false.
	 */
	@SerializedName(value = "elogDriver", alternate = {"eLogDriver"})
	private boolean elogDriver;
	@SerializedName("licenseNumber")
	private String licenseNumber;
	@SerializedName("licenseIssuedState")
	private String licenseIssuedState;
	@SerializedName("licenseExpiry")
	private Long licenseExpiry;
	@SerializedName("licenseIssuedDate")
	private Long licenseIssuedDate;
	@SerializedName("primaryContactNumber")
	private String primaryContactNumber;
	@SerializedName("pin")
	private String pin;
	@SerializedName("pairingType")
	private String pairingType;
	@SerializedName("pairingTypeId")
	private Integer pairingTypeId;
	@SerializedName("employeeId")
	private String employeeId;
	@SerializedName("serviceHour")
	private Boolean serviceHour;
	@SerializedName("userDocumentList")
	private ArrayList<String> userDocumentList;
	@SerializedName("userDocs")
	private String userDocs;
	/**
	 * Null until the JSON carries a userDetails object or a detail setter runs; every detail
	 * getter checks for null first.
	 */
	@SerializedName("userDetails")
	private UserDetails userDetails;

	@SuppressWarnings("WeakerAccess")
	public UserInfo()
	{

	}

	@SuppressWarnings("WeakerAccess")
	public Long getResignedDate()
	{
		return userDetails == null ? null : userDetails.resignedDate;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	@SuppressWarnings("WeakerAccess")
	public String getRoleId()
	{
		return roleId;
	}

	@SuppressWarnings("unused")
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@SuppressWarnings("WeakerAccess")
	public String getRoleName()
	{
		return roleName;
	}

	/**
	 * The raw ArrayList parameter lets any list into a field declared as ArrayList<String>,
	 * without a compile-time element check.
	 */
	public void setUserTagsAssociated(ArrayList userTagsAssociated)
	{
		this.userTagsAssociated = userTagsAssociated;
	}

	@SuppressWarnings({"unused"})
	public String getSafetyTrainings()
	{
		return userDetails == null ? null : userDetails.safetyTrainings;
	}

	public void setUserTagsNames(ArrayList userTagsNames)
	{
		this.userTagsNames = userTagsNames;
	}

	/**
	 * Boxed, so null means the JSON carried no serviceHour value; getDotHosEnabled returns this
	 * same field.
	 */
	public Boolean getServiceHour()
	{
		return serviceHour;
	}

	@SuppressWarnings("WeakerAccess")
	public void setUserTypeId(int userTypeId)
	{
		this.userTypeId = userTypeId;
	}

	@SuppressWarnings({"unused"})
	public String getStatus()
	{
		return userDetails == null ? null : userDetails.status;
	}

	public void setVehicleId(String vehicleId)
	{
		this.vehicleId = vehicleId;
	}

	@SuppressWarnings("WeakerAccess")
	public String getTags()
	{
		return tags;
	}

	@SuppressWarnings("unused")
	public void setVehicleName(String vehicleName)
	{
		this.vehicleName = vehicleName;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	public Integer getTotalExperience()
	{
		return userDetails == null ? null : userDetails.totalExperience;
	}

	@SuppressWarnings("WeakerAccess")
	public UserDetails getUserDetails()
	{
		return userDetails;
	}

	@SuppressWarnings({"unused"})
	public String getUserDocs()
	{
		return userDocs;
	}

	public String getId()
	{
		return id;
	}

	@SuppressWarnings("WeakerAccess")
	public String getUserName()
	{
		return userName;
	}

	public ArrayList getUserTagsAssociated()
	{
		return userTagsAssociated;
	}

	@SuppressWarnings("WeakerAccess")
	public ArrayList getUserTagsNames()
	{
		return userTagsNames;
	}

	public Integer getUserTypeId()
	{
		return userTypeId;
	}

	public String getVehicleId()
	{
		return vehicleId;
	}

	@SuppressWarnings("WeakerAccess")
	public String getVehicleName()
	{
		return vehicleName;
	}

	public boolean isElogDriver()
	{
		return elogDriver;
	}

	/**
	 * Creates the holder on first use, so a detail can be set on a user whose JSON had no
	 * userDetails; the other detail setters follow the same pattern.
	 */
	public void setAge(Integer age)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.age = age;
	}

	@SuppressWarnings("unused")
	public void setBadgeNumber(String badgeNumber)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.badgeNumber = badgeNumber;
	}

	@SuppressWarnings("WeakerAccess")
	public void setBadgeValidityDate(Long badgeValidityDate)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.badgeValidityDate = badgeValidityDate;
	}

	public void setBloodGroup(String bloodGroup)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.bloodGroup = bloodGroup;
	}

	@SuppressWarnings("WeakerAccess")
	public void setDateOfBirth(Long dateOfBirth)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.dateOfBirth = dateOfBirth;
	}

	@SuppressWarnings("unused")
	public void setDdcDate(Long ddcDate)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.ddcDate = ddcDate;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	@SuppressWarnings("WeakerAccess")
	public Integer getAge()
	{
		return userDetails == null ? null : userDetails.age;
	}

	public void setEmployeeId(String employeeId)
	{
		this.employeeId = employeeId;
	}

	@SuppressWarnings("unused")
	public String getBadgeNumber()
	{
		return userDetails == null ? null : userDetails.badgeNumber;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public Long getBadgeValidityDate()
	{
		return userDetails == null ? null : userDetails.badgeValidityDate;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	/**
	 * The field is declared List<GroupRef>, but the raw parameter lets any list in unchecked.
	 */
	public void setGroupIdsAndNames(List groupIdsAndNames)
	{
		this.groupIdsAndNames = groupIdsAndNames;
	}

	public String getBloodGroup()
	{
		return userDetails == null ? null : userDetails.bloodGroup;
	}

	public void setGroupIds(List groupIds)
	{
		this.groupIds = groupIds;
	}

	public void setJoinedDate(Long joinedDate)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.joinedDate = joinedDate;
	}

	public Long getDateOfBirth()
	{
		return userDetails == null ? null : userDetails.dateOfBirth;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	@SuppressWarnings("WeakerAccess")
	public Long getDdcDate()
	{
		return userDetails == null ? null : userDetails.ddcDate;
	}

	@SuppressWarnings("WeakerAccess")
	public void setLicenseExpiry(Long licenseExpiry)
	{
		this.licenseExpiry = licenseExpiry;
	}

	@SuppressWarnings("WeakerAccess")
	public String getEmail()
	{
		return email;
	}

	@SuppressWarnings("unused")
	public void setLicenseIssuedDate(Long licenseIssuedDate)
	{
		this.licenseIssuedDate = licenseIssuedDate;
	}

	public String getEmployeeId()
	{
		return employeeId;
	}

	@SuppressWarnings("unused")
	public void setLicenseIssuedState(String licenseIssuedState)
	{
		this.licenseIssuedState = licenseIssuedState;
	}

	public String getFirstName()
	{
		return firstName;
	}

	@SuppressWarnings("unused")
	public void setLicenseNumber(String licenseNumber)
	{
		this.licenseNumber = licenseNumber;
	}

	/**
	 * A non-blank fullName wins; otherwise the name is built from the trimmed parts. Example:
	 * fullName "", firstName "Sam" and lastName null give "Sam " and then "Sam" after the outer
	 * trim; with both parts null the result is "".
	 */
	public String getFullName()
	{
		if(Utils.isBlankString(fullName)){
			return ((firstName == null ? "" : firstName.trim())
					+ " "
					+ (lastName == null ? "" : lastName.trim())).trim();
		}
		else{
			return fullName;
		}
	}

	@SuppressWarnings("unused")
	public void setMedicalTestStatus(Boolean medicalTestStatus)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.medicalTestStatus = medicalTestStatus;
	}

	public List getGroupIdsAndNames()
	{
		return groupIdsAndNames;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public List getGroupIds()
	{
		return groupIds;
	}

	public void setPin(String pin)
	{
		this.pin = pin;
	}

	@SuppressWarnings("unused")
	public Long getJoinedDate()
	{
		return userDetails == null ? null : userDetails.joinedDate;
	}

	public void setPoliceVerifiedDate(Long policeVerifiedDate)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.policeVerifiedDate = policeVerifiedDate;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setPrimaryContactNumber(String primaryContactNumber)
	{
		this.primaryContactNumber = primaryContactNumber;
	}

	@SuppressWarnings("unused")
	public Long getLicenseExpiry()
	{
		return licenseExpiry;
	}

	public void setProfilepicUrl(String profilepicUrl)
	{
		this.profilepicUrl = profilepicUrl;
	}

	@SuppressWarnings("unused")
	public Long getLicenseIssuedDate()
	{
		return licenseIssuedDate;
	}

	public void setResignedDate(Long resignedDate)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.resignedDate = resignedDate;
	}

	public String getLicenseNumber()
	{
		return licenseNumber;
	}

	public void setRoleId(String roleId)
	{
		this.roleId = roleId;
	}

	public String getLicenseIssuedState()
	{
		return licenseIssuedState;
	}

	public void setRoleName(String roleName)
	{
		this.roleName = roleName;
	}

	@SuppressWarnings("unused")
	public Boolean getMedicalTestStatus()
	{
		return userDetails == null ? null : userDetails.medicalTestStatus;
	}

	public void setSafetyTrainings(String safetyTrainings)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.safetyTrainings = safetyTrainings;
	}

	public String getPassword()
	{
		return password;
	}

	public void setServiceHour(Boolean serviceHour)
	{
		this.serviceHour = serviceHour;
	}

	/**
	 * Transient, so it is left out of Java serialization and out of the fields Gson handles by
	 * default; nothing in this class reads or writes it.
	 */
	public transient LicenseIssuedState cache;

	public String getPin()
	{
		return pin;
	}

	@SuppressWarnings({"unused", "WeakerAccess"})
	public void setStatus(String status)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.status = status;
	}

	@SuppressWarnings("unused")
	public Long getPoliceVerifiedDate()
	{
		return userDetails == null ? null : userDetails.policeVerifiedDate;
	}

	@SuppressWarnings("unused")
	public void setTimeZone(String timeZone)
	{
		this.timeZone = timeZone;
	}

	@SuppressWarnings("WeakerAccess")
	public String getPrimaryContactNumber()
	{
		return primaryContactNumber;
	}

	public void setTotalExperience(Integer totalExperience)
	{
		if(userDetails == null){
			userDetails = new UserDetails();
		}
		userDetails.totalExperience = totalExperience;
	}

	public String getProfilepicUrl()
	{
		return profilepicUrl;
	}

	@SuppressWarnings("unused")
	public void setUserDocs(String userDocs)
	{
		this.userDocs = userDocs;
	}

	@Override
	public boolean equals(Object otherObj)
	{
		if(this == otherObj){
			return true;
		}

		if(otherObj == null || getClass() != otherObj.getClass()){
			return false;
		}

		UserInfo other = (UserInfo) otherObj;
		// Only id decides equality; two users with null ids are equal through Objects.equals.
		return Objects.equals(id, other.id);

	}

	@Override
	public int hashCode()
	{
		// Consistent with equals: Objects.hashCode gives 0 for a null id.
		return Objects.hashCode(id);
	}

	/**
	 * Maps the nested userDetails JSON object. Its fields are reached only through the UserInfo
	 * accessors.
	 */
	// The user and driver screens read the user under these names.

	public String getUserId()
	{
		return id;
	}

	public String getUsername()
	{
		// Forwards to getUserName, so both names read the userName field that Gson fills.
		return getUserName();
	}

	public String getTimezone()
	{
		return getTimeZone();
	}

	/**
	 * Forwards to setTimeZone, so both spellings write the one timeZone field.
	 */
	public void setTimezone(String timezone)
	{
		setTimeZone(timezone);
	}

	public String getPhone()
	{
		// getPhone and getPhoneNumber both read primaryContactNumber.
		return primaryContactNumber;
	}

	public String getPhoneNumber()
	{
		return primaryContactNumber;
	}

	/**
	 * Aliases for profilepicUrl; reading or setting through either name uses the one field.
	 */
	public String getProfilePicPath()
	{
		return getProfilepicUrl();
	}

	public void setProfilePicPath(String profilePicPath)
	{
		setProfilepicUrl(profilePicPath);
	}

	/**
	 * The three license aliases forward to the getters named after the JSON fields, so both names
	 * see the same value.
	 */
	public Long getLicenseExpiryDate()
	{
		return getLicenseExpiry();
	}

	public Long getLicenseIssueDate()
	{
		return getLicenseIssuedDate();
	}

	public String getLicenseState()
	{
		return getLicenseIssuedState();
	}

	/**
	 * Whether the driver keeps DOT hours of service.
	 */
	public Boolean getDotHosEnabled()
	{
		return serviceHour;
	}

	/**
	 * Java lets the enclosing UserInfo read and write these private fields directly, which is how
	 * the detail accessors reach them. The class has only the implicit no-argument constructor,
	 * used by the lazy setters.
	 */
	public static class UserDetails implements Serializable
	{
		@SerializedName("bloodGroup")
		private String bloodGroup;
		@SerializedName("status")
		private String status;
		@SerializedName("totalExperience")
		private Integer totalExperience;
		@SerializedName("medicalTestStatus")
		private Boolean medicalTestStatus;
		@SerializedName("ddcDate")
		private Long ddcDate;
		@SerializedName("policeVerifiedDate")
		private Long policeVerifiedDate;
		@SerializedName("dateOfBirth")
		private Long dateOfBirth;
		@SerializedName("joinedDate")
		private Long joinedDate;
		@SerializedName("resignedDate")
		private Long resignedDate;
		@SerializedName("badgeNumber")
		private String badgeNumber;
		@SerializedName("badgeValidityDate")
		private Long badgeValidityDate;
		@SerializedName("age")
		private Integer age;
		@SuppressWarnings({"unused", "CanBeFinal"})
		@SerializedName("safetyTrainings")
		private String safetyTrainings;
	}

	/**
	 * Pairs a group id with its name for the groupIdsAndNames list; the constructor allows
	 * building one in code as well as through Gson.
	 */
	public static class GroupRef implements Serializable
	{
		@SerializedName("groupId")
		private String groupId;
		@SerializedName("name")
		private String name;

		public GroupRef(String groupId, String name)
		{
			this.groupId = groupId;
			this.name = name;
		}

		public String getGroupId()
		{
			return groupId;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public boolean equals(Object otherObj)
		{
			if(this == otherObj){
				return true;
			}

			if(otherObj == null || getClass() != otherObj.getClass()){
				return false;
			}

			GroupRef other = (GroupRef) otherObj;
			// Equality ignores name, so two refs to one group with different names are equal;
			// hashCode uses the same single field.
			return Objects.equals(groupId, other.groupId);

		}

		@Override
		public int hashCode()
		{
			// Objects.hash wraps groupId in an array, so the value differs from
			// Objects.hashCode(groupId) but stays consistent with equals.
			return Objects.hash(groupId);
		}

		@Override
		public String toString()
		{
			// Returns the group name, or null if it is unset.
			return name;
		}
	}

	@Override
	public String toString()
	{
		// Shows the same value as getFullName, so a user with no name parts prints as an empty
		// string.
		return getFullName();
	}
}
