package receivers;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.Utils;

/**
 * Reads the MDM managed configuration.
 * This class is responsible for setting the customerId and skipping Eula if passed
 * through managed configuration.
 */
public class MdmConfigReader
{
	/**
	 * Restrictions are read once, at construction; later changes to the managed configuration do
	 * not reach this instance.
	 */
	public MdmConfigReader()
	{
		RestrictionsManager restrictionsManager = (RestrictionsManager) BaseApplication.getAppContext().getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle applicationRestrictions = restrictionsManager.getApplicationRestrictions();
		// Devices answer an empty bundle when no MDM is set; Robolectric, the app's host here, answers null.
		if (applicationRestrictions == null) {
			applicationRestrictions = new Bundle();
		}

		applyRestrictions(applicationRestrictions);
	}

	private void applyRestrictions(Bundle supplied)
	{
		String customerId = supplied.getString("com.evvivan.mdm.config.accountId", null);
		boolean skipEula = supplied.getBoolean("com.evvivan.mdm.config.skip_eula", false);
		FileLogger.error("MdmConfigReader", "CustomerId : " + customerId);
		FileLogger.error("MdmConfigReader", "SkipEula : " + skipEula);

		// The id is kept only if it is all digits after trimming: " 1234 " is stored as "1234",
		// while "12a4" clears it to null.
		if (Utils.isBlankString(customerId) || !TextUtils.isDigitsOnly(customerId.trim()))
		{
			UserManager.setMdmCustomerId(null);
		}
		else
		{
			UserManager.setMdmCustomerId(customerId.trim());
		}

		UserManager.setMdmSkipEula(skipEula);
		
		// Skipping the EULA also records now as the accept time; false leaves any earlier time
		// unchanged.
		if(skipEula) {
			UserManager.setEulaAcceptTime(System.currentTimeMillis());
		}
	}
}
