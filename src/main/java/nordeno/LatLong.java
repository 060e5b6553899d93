/*
 * A serializable latitude and longitude pair that has no getters, so its values are exposed only
 * through toString.
 */
package nordeno;

import java.io.Serializable;

public class LatLong implements Serializable {

	private double latitude;
	private double longitude;

	public LatLong(double lat, double longitude) {
		this.latitude = lat;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "LatLong{" +
						"latitude=" + latitude +
						", longitude=" + longitude +
						'}';
	}
}
