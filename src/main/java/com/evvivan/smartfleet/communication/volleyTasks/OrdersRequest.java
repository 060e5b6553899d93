/*
 * Wraps the fleet web service's order endpoints: reading one order, reading the current user's
 * order history, listing service packages, placing cable, device, service and replacement orders,
 * and checking a replacement device's serial number. Each public method builds a URL from the
 * fleet web service base address, an endpoint path and a staging flag added by appendStagingParam.
 * It then queues an AuthJsonRequest on the shared request queue and reports back through
 * VolleyCallback, either onResponse with a parsed value or onError with a VolleyError holding a
 * localized message. Every response body is read as a JSON object whose "buyMore" member must be
 * an array, and Gson maps that array onto the nested types. The four order-placing methods build
 * their payload and hand it to postOrder, which performs the connectivity check, sends the POST
 * and returns the first element's orderId.
 */
package com.evvivan.smartfleet.communication.volleyTasks;

import app.BaseApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Declares no fields, so an instance carries no state between calls and the same one can serve any
 * number of requests; all results arrive asynchronously through the callback passed to each
 * method.
 */
public class OrdersRequest {
    /**
     * Address record used in both directions: Gson fills it from the "shippingDetails" member of
     * an Order, and buildShippingDetails copies it field by field into outgoing order payloads.
     * Serializable lets it be stored in an Order, which is also Serializable.
     */
    public static class ShippingDetails implements Serializable {
        @SerializedName("name")
        private String name;
        @SerializedName("phone")
        private String phone;
        @SerializedName("address")
        private String address;
        @SerializedName("city")
        private String city;
        @SerializedName("state")
        private String state;
        @SerializedName("zip")
        private String zip;
        @SerializedName("country")
        private String country;

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        /**
         * Joins the non-blank parts in the fixed order address, city, state, zip, country; parts
         * that AppUtils.isBlankString rejects are skipped entirely. A delimiter follows each of
         * the first four parts that is present, but never follows the country. For example,
         * address "12 Main", blank city, state "CA", zip "9", blank country and delimiter ", "
         * give "12 Main, CA, 9, ". A null delimiter concatenates the parts with no separator, and
         * if every part is blank the result is "".
         */
        public String joinAddress(String delimiter) {
            StringBuilder path = new StringBuilder();

            if (!AppUtils.isBlankString(address)) {
                path.append(address);

                if (delimiter != null) {
                    path.append(delimiter);
                }
            }

            if (!AppUtils.isBlankString(city)) {
                path.append(city);

                if (delimiter != null) {
                    path.append(delimiter);
                }
            }

            if (!AppUtils.isBlankString(state)) {
                path.append(state);

                if (delimiter != null) {
                    path.append(delimiter);
                }
            }

            if (!AppUtils.isBlankString(zip)) {
                path.append(zip);

                if (delimiter != null) {
                    path.append(delimiter);
                }
            }

            // The country comes last, so no delimiter is appended after it.
            if (!AppUtils.isBlankString(country)) {
                path.append(country);
            }

            return path.toString();
        }

        public String getCountry() {
            return country;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }
    }

    /**
     * A package offered by the service. Gson fills packageId, title and description from the
     * "buyMore" array in fetchPackages. quantity starts at 0 and is set through setQuantity;
     * placeServiceOrder then sends it keyed by packageId.
     */
    public static class ServicePackage {
        @SerializedName("packageId")
        private int packageId;
        @SerializedName("title")
        private String title;
        @SerializedName("description")
        private String description;

        private int quantity = 0;

        public String getDescription() {
            return description;
        }

        public String getTitle() {
            return title;
        }

        public int getQuantity() {
            return quantity;
        }

        /**
         * Equality depends only on packageId, so two instances with the same id but different
         * titles or quantities are equal. In a HashSet or as a HashMap key they count as one
         * entry.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ServicePackage that = (ServicePackage) o;
            return packageId == that.packageId;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        /**
         * Returns packageId itself as the hash, which keeps the hash consistent with equals.
         */
        @Override
        public int hashCode() {
            return packageId;
        }
    }

    /**
     * Read-only view of an order record from the server. It has no setters, so only Gson's
     * reflective mapping fills its fields. fetchOrderDetails returns one Order and
     * fetchOrderHistory returns a list of them.
     */
    public static class Order implements Serializable {
        @SerializedName("deviceTypeId")
        private int deviceTypeId;
        @SerializedName("defectiveSerialNum")
        private String defectiveSerialNum;
        @SerializedName("orderTime")
        private long orderTime;
        @SerializedName("updatedAt")
        private long updatedAt;
        @SerializedName("requestTypeId")
        private int requestTypeId;
        @SerializedName("quantity")
        private int quantity;
        @SerializedName("shippingDetails")
        private ShippingDetails shippingDetails;
        @SerializedName("orderId")
        private String orderId;
        @SerializedName("orderStatus")
        private String orderStatus;
        /**
         * Kept as a raw String-to-String map. getPackages returns it as an untyped HashMap, so
         * callers must cast its keys and values themselves.
         */
        @SerializedName("packages")
        private HashMap<String, String> packages;
        @SerializedName("packageCount")
        private int packageCount;
        @SerializedName("trackingLink")
        private String trackingLink;

        public long getOrderTime() {
            return orderTime;
        }

        public int getDeviceTypeId() {
            return deviceTypeId;
        }

        public String getOrderId() {
            return orderId;
        }

        public int getPackageCount() {
            return packageCount;
        }

        public HashMap getPackages() {
            return packages;
        }

        public int getQuantity() {
            return quantity;
        }

        public int getRequestTypeId() {
            return requestTypeId;
        }

        public ShippingDetails getShippingDetails() {
            return shippingDetails;
        }

        public String getOrderStatus() {
            return orderStatus;
        }

        public String getTrackingLink() {
            return trackingLink;
        }
    }

    /**
     * Result of validateReplacementDevice, mapped from the single element of the "buyMore" array.
     * The device type arrives as a JSON string and is converted on read.
     */
    public static class DeviceValidation {
        @SerializedName("deviceTypeId")
        private String deviceTypeId;
        @SerializedName("serialNum")
        private String serialNum;
        @SerializedName("isValid")
        private boolean isValid;

        /**
         * Converts the string type id to an int; for example "7" gives 7. Non-numeric text and a
         * null field both make Integer.parseInt throw NumberFormatException, and both give -1.
         */
        public int getDeviceTypeId() {
            try {
                return Integer.parseInt(deviceTypeId);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

        public boolean isValid() {
            return isValid;
        }
    }

    /**
     * Appends the flag with no separator of its own, so every caller must end the URL with "?" or
     * "&". For example, ".../packages/?" becomes ".../packages/?isStaging=0" in production and
     * ".../packages/?isStaging=1" otherwise.
     */
    private String appendStagingParam(String url) {
        if (AppUtils.isProdEnvironment()) {
            return url + "isStaging=0";
        } else {
            return url + "isStaging=1";
        }
    }

    /**
     * Copies the seven address fields into a new JsonObject under the same keys Gson reads them
     * from. A null shippingDetails throws NullPointerException on the first getter; every caller
     * runs this inside a try block, so the exception ends in onError.
     */
    private JsonObject buildShippingDetails(ShippingDetails shippingDetails) {
        JsonObject shipping = new JsonObject();
        shipping.addProperty("name", shippingDetails.getName());
        shipping.addProperty("phone", shippingDetails.getPhone());
        shipping.addProperty("address", shippingDetails.getAddress());
        shipping.addProperty("city", shippingDetails.getCity());
        shipping.addProperty("state", shippingDetails.getState());
        shipping.addProperty("zip", shippingDetails.getZip());
        shipping.addProperty("country", shippingDetails.getCountry());
        return shipping;
    }

    /**
     * Fetches one order by id and delivers it as an Order through onResponse; every failure path
     * calls onError with a generic message instead. The orderId is concatenated into the query
     * string as given.
     */
    public void fetchOrderDetails(String orderId, final VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        // The path ends in "&" so the staging flag becomes a second query parameter, for example
        // "...order-detail/?orderId=A1&isStaging=1".
        final String url = appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/order-detail/?orderId=" + orderId + "&");

        try {
            AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            FileLogger.debug("GetOrderDetails", "Response : " + response);
                            try {
                                // A top-level value that is not a JSON object makes
                                // getAsJsonObject throw, and the catch below turns that into
                                // onError.
                                JsonObject returnObj = JsonParser.parseString(response).getAsJsonObject();
                                // The guard requires "buyMore" to be present, non-null and an
                                // array before Gson maps it; without it, getAsJsonArray would
                                // throw on a missing or mistyped member.
                                if (returnObj == null || !returnObj.has("buyMore")
                                        || returnObj.get("buyMore").isJsonNull()
                                        || !returnObj.get("buyMore").isJsonArray()) {
                                    FileLogger.error("GetOrderDetails", "Json seems to be incomplete.");
                                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                    return;
                                }
                                Gson gson = new Gson();
                                Type listType = new TypeToken<ArrayList<Order>>() {
                                }.getType();
                                List<Order> orders = gson.fromJson(returnObj.get("buyMore").getAsJsonArray(), listType);
                                // Both an empty array and an array with several elements are
                                // rejected, so onResponse only ever receives a single Order.
                                if (orders.size() != 1) {
                                    FileLogger.error("GetOrderDetails", "Received more than one order details.");
                                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                    return;
                                }
                                callback.onResponse(orders.get(0));
                            } catch (Exception ex) {
                                FileLogger.error("GetOrderDetails", "Error parsing response", ex);
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            FileLogger.error("GetOrderDetails", "Error while submitting device order", error);
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            AnalyticsUtils.getInstance().logError(url, error);
                        }
                    });

            // Queueing only schedules the request; one of the listeners above later calls the
            // callback.
            AppUtils.getRequestQueue().add(request);
        } catch (Exception ex) {
            FileLogger.error("GetOrderDetails", "Error in placing device order.", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }

    /**
     * Lists every order of the signed-in user; the user id comes from UserManager.getCurrentUser()
     * when the URL is built.
     */
    public void fetchOrderHistory(final VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        final String url = appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/order-status/?userId=" + UserManager.getCurrentUser().userId + "&");

        try {
            AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            FileLogger.debug("GetOrderHistory", "session request" + response);
                            try {
                                // A blank body counts as "no past orders" and succeeds with an
                                // empty list, unlike fetchOrderDetails, where a blank body fails
                                // in the parser and ends in onError.
                                if (AppUtils.isBlankString(response)) {
                                    FileLogger.error("GetOrderHistory", "No data returned assuming no past order.");
                                    callback.onResponse(new ArrayList<Order>());
                                    return;
                                }

                                JsonObject returnObj = JsonParser.parseString(response).getAsJsonObject();
                                if (returnObj == null || !returnObj.has("buyMore")
                                        || returnObj.get("buyMore").isJsonNull()
                                        || !returnObj.get("buyMore").isJsonArray()) {
                                    FileLogger.error("GetOrderHistory", "Json seems to be incomplete.");
                                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                    return;
                                }

                                Gson gson = new Gson();
                                Type listType = new TypeToken<ArrayList<Order>>() {
                                }.getType();
                                // The list is passed on unsorted and unchecked, so it may hold any
                                // number of orders, including none.
                                List<Order> orders = gson.fromJson(returnObj.get("buyMore").getAsJsonArray(), listType);
                                callback.onResponse(orders);
                            } catch (Exception ex) {
                                FileLogger.error("GetOrderHistory", "Error parsing response", ex);
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            FileLogger.error("GetOrderHistory", "Error while submitting device order", error);
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            AnalyticsUtils.getInstance().logError(url, error);
                        }
                    });

            AppUtils.getRequestQueue().add(request);
        } catch (Exception ex) {
            FileLogger.error("GetOrderHistory", "Error in placing device order.", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }

    /**
     * Lists the purchasable service packages. The result is a List of ServicePackage sorted by
     * title, each with quantity still at its default of 0 unless the JSON supplies one.
     */
    public void fetchPackages(final VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        final String url = appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/packages/?");

        try {
            AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // This blank check runs before the try block; a blank body succeeds
                            // with an empty list, meaning no packages are available.
                            if (AppUtils.isBlankString(response)) {
                                FileLogger.error("GetPackages", "No data returned assuming no active service to subscribe.");
                                callback.onResponse(new ArrayList<ServicePackage>());
                                return;
                            }

                            try {
                                JsonObject returnObj = JsonParser.parseString(response).getAsJsonObject();
                                if (returnObj == null || !returnObj.has("buyMore")
                                        || returnObj.get("buyMore").isJsonNull()
                                        || !returnObj.get("buyMore").isJsonArray()) {
                                    FileLogger.error("GetPackages", "Json seems to be incomplete.");
                                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                    return;
                                }

                                Gson gson = new Gson();
                                Type listType = new TypeToken<ArrayList<ServicePackage>>() {
                                }.getType();
                                List<ServicePackage> packages = gson.fromJson(returnObj.get("buyMore").getAsJsonArray(), listType);

                                // Sorts in place by title using String.compareTo, which is
                                // case-sensitive, so "Zeta" sorts before "alpha". A package with a
                                // null title makes the comparator throw, and the catch below turns
                                // that into onError.
                                Collections.sort(packages, new Comparator<ServicePackage>() {
                                    @Override
                                    public int compare(ServicePackage o1, ServicePackage o2) {
                                        return o1.title.compareTo(o2.title);
                                    }
                                });

                                callback.onResponse(packages);
                            } catch (Exception ex) {
                                FileLogger.error("GetPackages", "Error parsing response", ex);
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            FileLogger.error("GetPackages", "Error while submitting device order", error);
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            AnalyticsUtils.getInstance().logError(url, error);
                        }
                    });

            AppUtils.getRequestQueue().add(request);
        } catch (Exception ex) {
            FileLogger.error("GetPackages", "Error in placing device order.", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }

    /**
     * Shared send step for the four place*Order methods. It checks connectivity first, then POSTs
     * the given JSON and reports the new order's id as a String through onResponse. It has no try
     * block of its own: anything thrown while building or queueing the request reaches the
     * caller's try block, which each caller has.
     */
    private void postOrder(final String url, final JsonObject json, final VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        AuthJsonRequest request = new AuthJsonRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        FileLogger.debug("placeOrderCommon", "session response " + response);
                        try {
                            JsonObject returnObj = JsonParser.parseString(response).getAsJsonObject();

                            if (returnObj == null || !returnObj.has("buyMore") || returnObj.get("buyMore").isJsonNull() || !returnObj.get("buyMore").isJsonArray()) {
                                FileLogger.error("placeOrderCommon", "Json seems to be incomplete.");
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                return;
                            }

                            JsonArray buyMoreInfo = returnObj.get("buyMore").getAsJsonArray();
                            // An empty array means the server sent no order record back, and it is
                            // reported as an error instead of a success with no id.
                            if (buyMoreInfo.isEmpty()) {
                                FileLogger.error("placeOrderCommon", "Order ID is not present in response.");
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                return;
                            }

                            // Only the first element is read and any others are ignored. If that
                            // element has no "orderId", get returns null and the dereference
                            // throws, which ends in onError.
                            callback.onResponse(buyMoreInfo.get(0).getAsJsonObject().get("orderId").getAsString());
                        } catch (Exception ex) {
                            FileLogger.error("placeOrderCommon", "Error parsing response", ex);
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLogger.error("placeOrderCommon", "Error while submitting device order", error);
                        callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                        AnalyticsUtils.getInstance().logError(url, error);
                    }
                }) {
            // Supplies the request body: the captured payload serialized to its JSON text and
            // encoded with the platform default charset.
            @Override
            public byte[] getBody() {
                return json.toString().getBytes();
            }
        };

        AppUtils.getRequestQueue().add(request);
    }

    /**
     * Orders cables of the given device type and quantity. orderTime is the device clock in epoch
     * milliseconds, taken when the payload is built. The network check happens inside postOrder,
     * so the payload is built, and a failing user or shipping lookup is reported, even when there
     * is no connection.
     */
    public void placeCablesOrder(int typeId, int quantity,
                                 OrdersRequest.ShippingDetails shippingDetails, final VolleyCallback callback) {
        final String url = appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/cables/?");
        try {
            JsonObject json = new JsonObject();
            json.addProperty("deviceTypeId", typeId);
            json.addProperty("quantity", quantity);
            json.addProperty("orderTime", System.currentTimeMillis());
            json.addProperty("phoneModel", AppUtils.getDeviceName());
            json.addProperty("userId", UserManager.getCurrentUser().userId);
            json.add("shippingDetails", buildShippingDetails(shippingDetails));

            // Logs the full payload before sending; it includes the shipping details.
            FileLogger.error("PlaceCablesOrder", "json :" + json);
            postOrder(url, json, callback);
        } catch (Exception ex) {
            FileLogger.error("PlaceCablesOrder", "Error in placing device order.", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }

    /**
     * Same payload as placeCablesOrder, but sent to the devices endpoint. The network is checked
     * here before the payload is built and again inside postOrder.
     */
    public void placeDeviceOrder(int typeId, int quantity,
                                 OrdersRequest.ShippingDetails shippingDetails, final VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        final String url = appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/devices/?");

        try {
            JsonObject deviceRequest = new JsonObject();
            deviceRequest.addProperty("deviceTypeId", typeId);
            deviceRequest.addProperty("quantity", quantity);
            deviceRequest.addProperty("orderTime", System.currentTimeMillis());
            deviceRequest.addProperty("phoneModel", AppUtils.getDeviceName());
            deviceRequest.addProperty("userId", UserManager.getCurrentUser().userId);
            deviceRequest.add("shippingDetails", buildShippingDetails(shippingDetails));

            FileLogger.error("PlaceDeviceOrder", "json :" + deviceRequest);
            postOrder(url, deviceRequest, callback);
        } catch (Exception ex) {
            FileLogger.error("PlaceDeviceOrder", "Error in placing device order.", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }

    /**
     * Orders service packages by POSTing to the same path that fetchPackages reads with GET.
     */
    public void placeServiceOrder(List<ServicePackage> packages, final VolleyCallback callback) {
        final String url = appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/packages/?");

        try {
            JsonObject json = new JsonObject();
            json.addProperty("orderTime", System.currentTimeMillis());
            json.addProperty("phoneModel", AppUtils.getDeviceName());
            json.addProperty("userId", UserManager.getCurrentUser().userId);

            JsonObject packageRequest = new JsonObject();
            // Builds a map from packageId to quantity. For example, packages 3 with quantity 2 and
            // 5 with quantity 0 give {"3":2,"5":0}; zero quantities are still sent. Packages
            // sharing an id overwrite one another, so the last one wins, and an empty list sends
            // {}.
            for (ServicePackage aPackage : packages) {
                packageRequest.addProperty(Integer.toString(aPackage.packageId), aPackage.getQuantity());
            }

            json.add("packages", packageRequest);
            postOrder(url, json, callback);
        } catch (Exception ex) {
            FileLogger.error("PlaceServiceOrder", "Error in placing service order.", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }

    /**
     * Requests a replacement for one defective unit. The payload carries its serial number under
     * "defectiveSerialNum" where the other orders carry a quantity. The URL is built inside the
     * try block, so a failure while building it also ends in onError.
     */
    public void placeReplacementRequest(int typeId, String serialNo, OrdersRequest.ShippingDetails shippingDetails,
                                        final VolleyCallback callback) {
        try {
            JsonObject deviceRequest = new JsonObject();
            deviceRequest.addProperty("deviceTypeId", typeId);
            deviceRequest.addProperty("defectiveSerialNum", serialNo);
            deviceRequest.addProperty("orderTime", System.currentTimeMillis());
            deviceRequest.addProperty("phoneModel", AppUtils.getDeviceName());
            deviceRequest.addProperty("userId", UserManager.getCurrentUser().userId);
            deviceRequest.add("shippingDetails", buildShippingDetails(shippingDetails));

            FileLogger.debug("PlaceReplacementRequest", "json :" + deviceRequest);
            postOrder(appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/replace/?"), deviceRequest, callback);
        } catch (Exception ex) {
            FileLogger.error("PlaceReplacementRequest", "Error in placing device order.", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }

    /**
     * Asks the server whether a serial number can be used as a replacement. A single
     * DeviceValidation goes to onResponse, and the serial number goes into the query string as
     * given.
     */
    public void validateReplacementDevice(String deviceSerialNumber, final VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        final String url = appendStagingParam(com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/buy-more/devices/validate/?serialNum=" + deviceSerialNumber + "&");

        try {
            AuthJsonRequest request = new AuthJsonRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                FileLogger.error("ValidateReplacementDeice", "Response : " + response);
                                // A blank body succeeds with a null result, not an error, so
                                // callers of onResponse must treat null as an invalid device.
                                if (AppUtils.isBlankString(response)) {
                                    FileLogger.error("ValidateReplacementDeice", "Received empty device response. Marking device invalid.");
                                    callback.onResponse(null);
                                    return;
                                }

                                JsonObject returnObj = JsonParser.parseString(response).getAsJsonObject();

                                if (returnObj == null || !returnObj.has("buyMore") || returnObj.get("buyMore").isJsonNull() || !returnObj.get("buyMore").isJsonArray()) {
                                    FileLogger.error("ValidateReplacementDeice", "Json seems to be incomplete.");
                                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                    return;
                                }

                                Gson gson = new Gson();
                                Type listType = new TypeToken<ArrayList<DeviceValidation>>() {
                                }.getType();
                                List<DeviceValidation> validation = gson.fromJson(returnObj.get("buyMore").getAsJsonArray(), listType);
                                // Exactly one record is accepted; an empty array or several
                                // records fail with onError.
                                if (validation.size() != 1) {
                                    FileLogger.error("ValidateReplacementDeice", "Number of records are not correct : " + validation.size());
                                    callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                                    return;
                                }

                                callback.onResponse(validation.get(0));
                            } catch (Exception ex) {
                                FileLogger.error("ValidateReplacementDeice", "Error parsing response", ex);
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            FileLogger.error("ValidateReplacementDeice", "Error response while validating the device", error);
                            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
                            AnalyticsUtils.getInstance().logError(url, error);
                        }
                    });

            AppUtils.getRequestQueue().add(request);
        } catch (Exception ex) {
            FileLogger.error("ValidateReplacementDeice", "Error while validating the device", ex);
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg)));
        }
    }
}
