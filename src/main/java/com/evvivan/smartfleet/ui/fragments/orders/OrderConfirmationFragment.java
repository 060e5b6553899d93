/*
 * Shows the result of a completed order or replacement request and offers a way to the order
 * history. onCreate reads the title resource, order number and replacement flag from the
 * arguments. onCreateView then picks the matching message, formats the number into its line, and
 * shows the status view only for non-replacement orders. Both the history button and a return to
 * the foreground pop the entire back stack unless the orders screen is already in it.
 */
package com.evvivan.smartfleet.ui.fragments.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.orders.history.OrderHistoryFragment;

public class OrderConfirmationFragment extends FleetBaseFragment
{

    /**
     * A string resource id, not text; getScreenTitle resolves it through the application context.
     */
    private int title = R.string.orders_request_device_title;

    /**
     * Stays empty when no number was passed, so the formatted line is then shown with an empty
     * order number.
     */
    private String orderNumber = "";
    private boolean isReplacement = false;

    public OrderConfirmationFragment()
    {
    }

    @Override
    public void initViews()
    {
    }

    @Override
    public String getScreenName()
    {
        return "BuyMore";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            // The defaults match the field initialisers, so missing keys leave the same values as
            // having no bundle at all.
            title = bundle.getInt("ORDER_CONFIRMATION_TITLE", R.string.orders_request_device_title);
            orderNumber = bundle.getString("ORDER_NUMBER", "");
            isReplacement = bundle.getBoolean("ORDER_IS_REPLACEMENT", false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View rootView = inflater.inflate(R.layout.fragment_order_confirmation, container, false);
        TextView msg = (TextView) rootView.findViewById(R.id.order_confirmation_msg);
        TextView status = (TextView) rootView.findViewById(R.id.order_confirmation_status);
        TextView orderNo = (TextView) rootView.findViewById(R.id.order_confirmation_number);

        if (isReplacement)
        {
            status.setVisibility(View.GONE);

            msg.setText(R.string.order_replacement_success_msg);
            // String.format places the order number into the resource's format specifier; the
            // non-replacement branch does the same with its own string.
            orderNo.setText(String.format(getString(R.string.order_replacement_number_msg), orderNumber));
        }
        else
        {
            status.setVisibility(View.VISIBLE);

            msg.setText(R.string.order_success_msg);
            orderNo.setText(String.format(getString(R.string.order_success_order_number_msg), orderNumber));
        }

        View viewHistory = rootView.findViewById(R.id.order_confirmation_btn_history);

        viewHistory.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                String tagName = OrdersFragment.class.getName();

                // Unless the orders screen is already in the back stack, pop the whole stack before adding the history
                if (!AppNavigator.getInstance().isInBackStack(tagName))
                {
                    AppNavigator.getInstance().popAllBackStack();
                }

                // The history screen is added on top of whatever remains after the optional pop.
                AppNavigator.getInstance().addFragment(new OrderHistoryFragment());
            }
        });

        return rootView;
    }

    @Override
    public boolean isFullScreen()
    {
        return true;
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(title);
    }

    @Override
    public void onReturnedToForeground()
    {
        // pop the whole stack unless the orders screen is already in it
        String tagName = OrdersFragment.class.getName();
        if (!AppNavigator.getInstance().isInBackStack(tagName))
        {
            AppNavigator.getInstance().popAllBackStack();
        }
    }

	@Override
	public String getFragmentTag()
	{
		return "OrderConfirmationFragment";
	}
}
