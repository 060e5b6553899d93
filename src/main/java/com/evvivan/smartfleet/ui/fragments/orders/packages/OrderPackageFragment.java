/*
 * Lets the user pick quantities of service packages, review the packages with a quantity above
 * zero, and submit them as a service order. The package list is fetched once through
 * OrdersRequest.fetchPackages and kept in packageList, so a recreated view reuses it instead of
 * asking the server again. The edit, review and no-data views are switched by visibility to show
 * the current step. The review button builds selectedPackages from packageList, and submit sends
 * exactly that list, so review has to run before submit. A successful order opens the confirmation
 * screen at once, or stores the order number in pendingOrderNumber for onResume to show.
 */
package com.evvivan.smartfleet.ui.fragments.orders.packages;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.OrdersRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.fragments.orders.OrderConfirmationFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;

import java.util.ArrayList;
import java.util.List;

import order.OrderPackageAdapter;

public class OrderPackageFragment extends FleetBaseFragment implements View.OnClickListener {

    private View editContainer;
    private View reviewContainer;
    private ListView reviewList;

    private EmptyDataLayout noDataView;
    private OrderPackageAdapter adapter;

    /**
     * Order number of a successful submit that arrived while the fragment was not resumed;
     * non-null means a confirmation is still owed, and showConfirmation sets it back to null.
     */
    private String pendingOrderNumber;

    /**
     * Packages from the server: null means not fetched yet and empty means the server returned
     * none, and onViewCreated treats the two cases differently. Quantities are read from these
     * same objects when review is pressed.
     */
    private List<OrdersRequest.ServicePackage> packageList = null;
    /**
     * Packages with a quantity above zero, built on each review press and sent on submit; null
     * until review is first pressed.
     */
    private List<OrdersRequest.ServicePackage> selectedPackages = null;

    @Override
    public void initViews() {

    }

    @Override
    public String getFragmentTag() {
        return "OrderPackageFragment";
    }

    @Override
    public String getAnalyticsScreen() {
        return "BuyMore";
    }

    @Override
    public void onClick(View v) {

        AppNavigator.getInstance().hideKeyboard();

        if (v.getId() == R.id.order_package_btn_review) {
            // Rebuilt on every review press, so quantities changed after going back to edit are
            // picked up. For example, quantities 2, 0 and 1 give a two-item list.
            selectedPackages = new ArrayList<>();

            for (OrdersRequest.ServicePackage pkg : packageList) {
                if (pkg.getQuantity() > 0) {
                    selectedPackages.add(pkg);
                }
            }

            // An all-zero selection stops here with an alert, leaving the edit view shown and the
            // review list unchanged.
            if (selectedPackages.isEmpty()) {
                AppNavigator.getInstance().showAlert(R.string.error, R.string.order_package_none_selected);
                return;
            }

            reviewList.setAdapter(new ReviewAdapter(selectedPackages));
            editContainer.setVisibility(View.GONE);
            reviewContainer.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.order_package_review_edit) {
            reviewContainer.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.order_package_btn_submit) {
            AppNavigator.getInstance().showProgress(R.string.order_device_progress_msg);

            // Sends the selection built by the last review press, not a fresh read of the
            // quantities.
            new OrdersRequest().placeServiceOrder(selectedPackages, new VolleyCallback() {
                @Override
                public void onError(VolleyError error) {
                    AppNavigator.getInstance().hideProgress();
                    AppNavigator.getInstance().showTextAlert(BaseApplication.getAppContext().getString(R.string.error), error.getMessage());
                }

                @Override
                public void onResponse(final Object response) {
                    // The result is handled on the UI thread because it hides the progress
                    // indicator, touches fragment state and may start a fragment transaction.
                    AppNavigator.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppNavigator.getInstance().hideProgress();

                            // Once the fragment is detached, the progress indicator is still
                            // hidden but the order number is dropped and no confirmation is shown.
                            if (getActivity() == null) {
                                return;
                            }

                            if (isResumed()) {
                                showConfirmation((String) response);
                            } else {
                                // Shown from onResume once the fragment is visible again.
                                pendingOrderNumber = (String) response;
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // A newly created fragment starts with no confirmation owed.
        pendingOrderNumber = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_package, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingOrderNumber != null) {
            // The confirmation is posted 100 ms later instead of being opened inside onResume.
            // pendingOrderNumber is read when the runnable runs, and showConfirmation then clears
            // it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showConfirmation(pendingOrderNumber);
                }
            }, 100);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        noDataView = view.findViewById(R.id.order_package_no_data_view);
        editContainer = view.findViewById(R.id.order_package_edit_container);
        reviewContainer = view.findViewById(R.id.order_package_review_container);
        reviewList = view.findViewById(R.id.order_package_review_list);

        RecyclerView list = view.findViewById(R.id.order_package_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addItemDecoration(new DividerItemDecoration(AppNavigator.getInstance().getContext(),
                DividerItemDecoration.VERTICAL));
        adapter = new OrderPackageAdapter();
        list.setAdapter(adapter);

        view.findViewById(R.id.order_package_btn_review).setOnClickListener(this);
        view.findViewById(R.id.order_package_review_edit).setOnClickListener(this);
        view.findViewById(R.id.order_package_btn_submit).setOnClickListener(this);

        noDataView.setup(R.drawable.nodata_ic_err, R.string.order_package_empty_msg);

        // Three cases: null fetches the list, empty shows the no-data message without another
        // request, and a non-empty list goes straight to the edit view using the saved objects.
        if (packageList == null) {
            loadPackages();
        } else if (packageList.isEmpty()) {
            editContainer.setVisibility(View.GONE);
            reviewContainer.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            noDataView.setMessage(R.string.order_package_empty_msg);
        } else {
            noDataView.setVisibility(View.GONE);
            reviewContainer.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);
            adapter.setOrders(packageList);
        }
    }

    @Override
    public boolean isFullScreen() {
        return reviewContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.order_package_title);
    }

    @Override
    public void onReturnedToForeground() {
        // Coming back to the foreground closes an open review and returns to the edit view, so the
        // user passes through review again before submitting.
        if (reviewContainer.getVisibility() == View.VISIBLE) {
            reviewContainer.setVisibility(View.GONE);
            editContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the confirmation arguments with the package-order title, ORDER_IS_REPLACEMENT false
     * and the order number, then opens OrderConfirmationFragment.
     */
    private void showConfirmation(String orderNumber) {
        Bundle bundle = new Bundle();
        bundle.putInt("ORDER_CONFIRMATION_TITLE", R.string.order_package_title);
        bundle.putBoolean("ORDER_IS_REPLACEMENT", false);
        bundle.putString("ORDER_NUMBER", orderNumber);

        OrderConfirmationFragment fragment = new OrderConfirmationFragment();
        fragment.setArguments(bundle);

        AppNavigator.getInstance().showFragment(fragment);

        // Cleared so that a later onResume does not open the same confirmation a second time.
        pendingOrderNumber = null;
    }

    /**
     * Shows the loading state in noDataView with both the edit and review views hidden, then
     * requests the package list.
     */
    private void loadPackages() {
        editContainer.setVisibility(View.GONE);
        reviewContainer.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        noDataView.showLoading(R.string.order_package_loading_msg);

        new OrdersRequest().fetchPackages(new VolleyCallback() {
            @Override
            public void onError(VolleyError error) {
                FileLogger.error("OrderPackageFragment", "Error while requesting package list from server.");

                // On failure the server's error message replaces the loading indicator;
                // packageList stays null, so the next onViewCreated fetches again.
                noDataView.hideLoading();
                noDataView.setMessage(error.getMessage());
            }

            @Override
            public void onResponse(final Object response) {
                AppNavigator.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        // Any List is accepted as the package list. Any other response type shows
                        // the generic error, and packageList stays null.
                        if (response instanceof List) {
                            packageList = (List<OrdersRequest.ServicePackage>) response;

                            // An empty list is still stored in packageList, so later views show
                            // the empty message without fetching again.
                            if (!packageList.isEmpty()) {
                                noDataView.setVisibility(View.GONE);
                                reviewContainer.setVisibility(View.GONE);
                                editContainer.setVisibility(View.VISIBLE);
                                adapter.setOrders(packageList);
                            } else {
                                FileLogger.error("OrderPackageFragment", "Received empty package list.");
                                noDataView.hideLoading();
                                noDataView.setMessage(R.string.order_package_empty_msg);
                            }

                        } else {
                            FileLogger.error("OrderPackageFragment", "Got invalid response.");
                            noDataView.hideLoading();
                            noDataView.setMessage(R.string.unexpected_error_msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Read-only adapter for the review screen: one row per selected package, showing its title and
     * quantity, with the row position used as its id.
     */
    private class ReviewAdapter extends BaseAdapter {

        private final List<OrdersRequest.ServicePackage> packages;

        ReviewAdapter(List<OrdersRequest.ServicePackage> packages) {
            this.packages = packages;
        }

        @Override
        public OrdersRequest.ServicePackage getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // A null list is treated as zero rows.
            return packages == null ? 0 : packages.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given, and a new one is inflated only when
            // convertView is null. Both texts are set every time, so a reused row never keeps an
            // earlier package's values.
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.order_package_review_list_cell, parent, false);
            }

            OrdersRequest.ServicePackage pkg = getItem(position);

            ((TextView) view.findViewById(R.id.order_package_review_name)).setText(pkg.getTitle());
            ((TextView) view.findViewById(R.id.order_package_review_quantity)).setText(Integer.toString(pkg.getQuantity()));

            return view;
        }
    }
}
