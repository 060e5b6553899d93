/*
 * Contract for turning a violation's type-specific fields into JSON and back.
 */
package violation;

public interface ViolationParams {

    void fromJson(String json);

    String toJson();

}
