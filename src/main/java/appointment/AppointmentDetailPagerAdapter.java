/*
 * Pages one service appointment across two tabs. The page count comes from the two titles loaded
 * from string resources. Position 0 builds the service detail fragment and any other position
 * builds the service center detail fragment. Each fragment receives the same appointment as a
 * serializable argument.
 */
package appointment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ServiceAppointmentCenterDetailTabFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ServiceAppointmentDetailTabFragment;

import app.BaseApplication;

import java.util.ArrayList;

public class AppointmentDetailPagerAdapter extends FragmentStateAdapter
{

    /**
     * Drives getItemCount, so titles and pages stay one-to-one; adding a title here adds a page.
     */
    private final ArrayList<String> tabTitles = new ArrayList<>();
    private final ServiceAppointment appointment;

    public AppointmentDetailPagerAdapter(Fragment fragment, ServiceAppointment appointment)
    {
        super(fragment);

        tabTitles.add(BaseApplication.getAppContext().getString(R.string.ss_service_details_tab));
        tabTitles.add(BaseApplication.getAppContext().getString(R.string.ss_service_center_details_tab));

        this.appointment = appointment;
    }

    @Override
    public int getItemCount()
    {
        return tabTitles.size();
    }

    @Override
    public Fragment createFragment(int position)
    {
        Fragment tabFrag;
        // Every position other than 0 gets the center detail fragment.
        if (position == 0)
        {
            tabFrag = new ServiceAppointmentDetailTabFragment();
        }
        else
        {
            tabFrag = new ServiceAppointmentCenterDetailTabFragment();
        }
        Bundle args = new Bundle();
        // Both tabs read the appointment under this key, so it must match what the tab fragments
        // expect.
        args.putSerializable("SERVICE_DETAIL_BEAN", appointment);
        tabFrag.setArguments(args);

        return tabFrag;
    }

    public ArrayList<String> getTabTitles()
    {
        // Returns the live list, so changes to it also change getItemCount.
        return tabTitles;
    }
}
