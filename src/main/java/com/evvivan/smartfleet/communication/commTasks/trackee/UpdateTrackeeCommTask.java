/*
 * Sends edited vehicle fields to the fleet service as a raw JSON body, and the reply is not read.
 * getPayload turns the map into a JSON object by each value's runtime type. Null becomes JSON
 * null, and strings, booleans, characters and numbers become primitives. Lists become arrays, and
 * anything else becomes its Gson JSON text stored as a string. The path carries the vehicle id and
 * fixed query parameters.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.framework.util.FileLogger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

public class UpdateTrackeeCommTask extends CommunicationTask
{
	/**
	 * Keys become JSON property names exactly as given. The map is held by reference, so changes
	 * made to it before getPayload runs are sent.
	 */
	private final HashMap<String, Object> editedValues;
	private final String vehicleId;

	public UpdateTrackeeCommTask(String vehicleId, HashMap editedValues, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.vehicleId = vehicleId;
		this.editedValues = editedValues;
	}

	@Override
	public ServiceType getResponseType()
	{
		return ServiceType.v3;
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 5;
	}

	@Override
	public String getPath()
	{
		// With id "v7" the path is "v3/trackees/v7?fromMobile=true&pairingTypeId=8".
		return getResponseType().name() + "/trackees/" + vehicleId + "?fromMobile=true&pairingTypeId=8";
	}

	@Override
	public boolean usesRawBody()
	{
		return true;
	}

	@Override
	public String getPayload()
	{
		JsonObject object = new JsonObject();
		for (String key : editedValues.keySet())
		{
			Object obj = editedValues.get(key);
			if (obj == null)
			{
				object.add(key, JsonNull.INSTANCE);
			}
			else if (obj instanceof String)
			{
				object.addProperty(key, (String) obj);
			}
			else if (obj instanceof Boolean)
			{
				object.addProperty(key, (Boolean) obj);
			}
			else if (obj instanceof Character)
			{
				object.addProperty(key, (Character) obj);
			}
			else if (obj instanceof Number)
			{
				object.addProperty(key, (Number) obj);
			}
			else if (obj instanceof List)
			{
				Gson gson = new Gson();
				JsonArray array = new JsonArray(((List) obj).size());
				for (Object o : ((List) obj))
				{
					// Each element is converted to a JSON element and kept as-is. A number 5
					// stays 5, and an object stays an object.
					array.add(gson.toJsonTree(o));
				}
				object.add(key, array);
			}
			else
			{
				// Other objects are serialized to JSON text and then stored as a string value. So
				// a map holding a=1 arrives as the text {"a":1} inside a string, not as a nested
				// object.
				object.addProperty(key, new Gson().toJson(obj));
			}
		}
		// Property order follows the HashMap's iteration order, not the order in which the values
		// were put.
		return object.toString();
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		FileLogger.error("", "");
	}
}
