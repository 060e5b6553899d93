/*
 * Shows each RuleSet of the list it is given as a row with the service name and one line per
 * condition type, turning stored values back into display units. It forwards each row's edit and
 * delete taps to a RuleActionListener along with the row position. The list is read directly, so
 * the caller changes it and then calls notifyDataSetChanged.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderAlert.RuleCondition;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderAlert.RuleSet;

import java.util.List;
import java.util.Locale;

class ReminderRulesAdapter extends BaseAdapter
{
	/**
	 * Held as given, not copied; ReminderDetailsFragment passes entryData's rule-set list so its
	 * adds and removes show after a refresh.
	 */
	private final List rules;
	private final String distanceUnit;
	/**
	 * Optional; while it is null, the edit and delete buttons do nothing.
	 */
	private RuleActionListener listener;

	public ReminderRulesAdapter(List rules, String distanceUnit)
	{
		this.rules = rules;
		this.distanceUnit = distanceUnit;
	}

	public void setListener(RuleActionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int getCount()
	{
		// A null list counts as zero rows.
		return rules == null ? 0 : rules.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rules == null ? null : rules.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			view = LayoutInflater.from(AppNavigator.getInstance().getContext())
					.inflate(R.layout.maintenance_reminder_rule_list_item, parent, false);
		}

		// Unchecked cast: the list must hold only RuleSet objects.
		RuleSet ruleSet = (RuleSet) rules.get(position);

		TextView serviceName = (TextView) view.findViewById(R.id.se_reminder_rule_service_name);

		View suggestedMiles = view.findViewById(R.id.se_reminder_rule_miles);
		TextView suggestedMilesValue = (TextView) view.findViewById(R.id.se_reminder_rule_miles_val);

		View suggestedTime = view.findViewById(R.id.se_reminder_rule_time);
		TextView suggestedTimeValue = (TextView) view.findViewById(R.id.se_reminder_rule_time_val);

		View suggestedEngine = view.findViewById(R.id.se_reminder_rule_engine_hours);
		TextView suggestedEngineValue = (TextView) view.findViewById(R.id.se_reminder_rule_engine_hours_val);

		ImageView removeServiceType = (ImageView) view.findViewById(R.id.se_reminder_rule_delete);
		ImageView editServiceType = (ImageView) view.findViewById(R.id.se_reminder_rule_edit);

		// Listeners are set again on every bind so that a reused row reports its current position,
		// not the one it was first inflated for.
		editServiceType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.editRule(position);
				}
			}
		});

		removeServiceType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.removeRule(position);
				}
			}
		});

		serviceName.setText(ruleSet.getName());

		// A reused row still shows the lines of the rule it showed before: hidden here, and only
		// this rule's own shown below.
		suggestedMiles.setVisibility(View.GONE);
		suggestedTime.setVisibility(View.GONE);
		suggestedEngine.setVisibility(View.GONE);

		// A second condition of the same type would overwrite the first one's text.
		for (RuleCondition condition : (List<RuleCondition>) ruleSet.getRuleConditions())
		{
			try
			{
				// A value that fails to parse is caught below before its line is made visible, so
				// only that condition is left out.
				double requiredValue = Double.parseDouble(condition.getRequiredValue());

				if (condition.getConditionType() == ReminderBase.CONDITION_DISTANCE)
				{
					suggestedMiles.setVisibility(View.VISIBLE);

					// miles
					if ("MILES".equalsIgnoreCase(distanceUnit))
					{
						suggestedMilesValue
								.setText(String.format(Locale.US, "%d Miles", Math.round(requiredValue * 0.62137119223733D)));
					}
					else
					{
						suggestedMilesValue
								.setText(String.format(Locale.US, "%d KMs", (int) requiredValue));
					}
				}
				else if (condition.getConditionType() == ReminderBase.CONDITION_DATE)
				{
					suggestedTime.setVisibility(View.VISIBLE);
					// days

					if (requiredValue % 365 == 0)
					{
						// years
						suggestedTimeValue.setText(String
								.format(Locale.US, "%d " + BaseApplication
										.getAppContext().getString(R.string.se_year),
										(int)requiredValue / 365));
					}
					else if (requiredValue % 30 == 0)
					{
						suggestedTimeValue.setText(String.format(Locale.US, "%d " + BaseApplication
										.getAppContext().getString(R.string.se_month),
								(int) requiredValue / 30));
					}
					else
					{
						suggestedTimeValue.setText(String.format(Locale.US, "%d " + BaseApplication
										.getAppContext().getString(R.string.se_day),
								(int) requiredValue));
					}
				}
				else if (condition.getConditionType() == ReminderBase.CONDITION_ENGINE_HOURS)
				{
					suggestedEngine.setVisibility(View.VISIBLE);
					// engine hours

					suggestedEngineValue.setText(String.format(Locale.US, "%d Hr(s)", (int) requiredValue));
				}
			}
			catch (Exception e)
			{
				// The error is logged and the loop moves on to the next condition.
				FileLogger.error("ReminderRulesAdapter",  "Error while setting rule conditions", e);
			}
		}

		return view;
	}

	/**
	 * The fragment implements this; positions index the adapter's list as it was when the row was
	 * bound.
	 */
	interface RuleActionListener
	{
		void removeRule(int position);

		void editRule(int position);
	}
}
