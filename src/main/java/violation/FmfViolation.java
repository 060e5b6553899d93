/*
 * A Violation of type FMF with no type-specific fields; fromJson ignores its input.
 */
package violation;

import com.evvivan.smartfleet.utility.ViolationType;

public class FmfViolation extends Violation implements ViolationParams {

    public FmfViolation() {
        super(ViolationType.FMF);
    }

    @Override
    public void fromJson(String json) {

    }

    @Override
    public String toJson() {
        return null;
    }

}
