/*
 * Pages two fixed tabs of scheduling information. The first tab receives the contact name and
 * service center phone as string arguments, and any other position receives only the phone. Each
 * call to createFragment builds a new fragment instance with its own bundle.
 */
package appointment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ScheduleServiceFaqTabFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ScheduleServiceWhatsNextTabFragment;

public class AppointmentInfoPagerAdapter extends FragmentStateAdapter
{

    private final String contactName, serviceCenterPhone;

    public AppointmentInfoPagerAdapter(Fragment fragment, String contactName, String serviceCenterPhone)
    {
        super(fragment);
        this.contactName = contactName;
        this.serviceCenterPhone = serviceCenterPhone;
    }

    @Override
    public int getItemCount()
    {
        // Fixed at two, which matches the two branches of createFragment.
        return 2;
    }

    @Override
    public Fragment createFragment(int position)
    {
        if (position == 0)
        {
            Bundle bundle = new Bundle();
            // These keys must match the ones the tab fragments read.
            bundle.putString("KEY_CONTACT_NAME", contactName);
            bundle.putString("KEY_SERVICE_CENTER_PHONE", serviceCenterPhone);
            ScheduleServiceWhatsNextTabFragment fragment = new ScheduleServiceWhatsNextTabFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
        else
        {
            // Any position other than 0 falls here, so the FAQ tab receives no contact name.
            Bundle bundle = new Bundle();
            bundle.putString("KEY_SERVICE_CENTER_PHONE", serviceCenterPhone);
            ScheduleServiceFaqTabFragment fragment = new ScheduleServiceFaqTabFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
