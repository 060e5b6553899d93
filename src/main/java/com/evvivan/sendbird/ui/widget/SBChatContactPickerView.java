/*
 * Picks contacts using three collections: every offered contact sorted by name, the ones matching
 * the search text, and the picks in the order they were made. setup fills the offered contacts and
 * the picks, filter rebuilds the visible subset, and toggle flips one pick and then redraws both
 * the chips and the list. The positive button hands the listener a copy of the picks, and cancel
 * calls onCancel. Until setup runs there is no listener and no activity, so the buttons do nothing
 * and avatars show the placeholder.
 */
package com.evvivan.sendbird.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.sendbird.utils.UserNameComparator;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.sendbird.android.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks chat contacts: a search field, the picked contacts as chips (tap one to drop it), the
 * contact list with check boxes, and the positive / cancel buttons that report to the listener.
 */
public class SBChatContactPickerView extends LinearLayout
{
	public interface ContactPickerListener
	{
		/**
		 * The raw set holds the picked User objects in pick order.
		 */
		void onContactsSelected(Set contacts);

		void onCancel();
	}

	/**
	 * Pick order decides the order of the chips and of the set handed to the listener.
	 */
	private final Set<User> selected = new LinkedHashSet<>();
	private final List<User> contacts = new ArrayList<>();
	/**
	 * The visible subset of contacts, rebuilt by filter; the adapter reads its rows from here.
	 */
	private final List<User> shown = new ArrayList<>();
	private ContactPickerListener listener;
	private Activity activity;
	private EditText searchText;
	private SBFlowLayout selectedLayout;
	private TextView positiveButton;
	private final ContactAdapter adapter = new ContactAdapter();

	public SBChatContactPickerView(Context context)
	{
		super(context);
		init(context);
	}

	public SBChatContactPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.sb_view_contact_picker, this, true);
		searchText = findViewById(R.id.contact_picker_search_text);
		selectedLayout = findViewById(R.id.contact_picker_selected_layout);
		ListViewFullyExpanded listView = findViewById(R.id.contact_picker_list);
		positiveButton = findViewById(R.id.contact_picker_positive_btn);
		TextView cancelButton = findViewById(R.id.contact_picker_cancel_btn);
		listView.setAdapter(adapter);

		searchText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The list is filtered again on every change to the search text.
				filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		positiveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// A copy is handed over, so later taps do not change what the listener
					// received.
					listener.onContactsSelected(new LinkedHashSet<>(selected));
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					listener.onCancel();
				}
			}
		});
	}

	/**
	 * Shows the contacts of contactMap (by user id), with those of selectedMembers ticked.
	 */
	public void setup(Activity activity, ContactPickerListener listener, Set selectedMembers, Map contactMap)
	{
		this.activity = activity;
		this.listener = listener;
		contacts.clear();
		contacts.addAll((java.util.Collection<User>) contactMap.values());
		Collections.sort(contacts, new UserNameComparator());
		selected.clear();
		if (selectedMembers != null)
		{
			for (User user : (Set<User>) selectedMembers)
			{
				// Members picked before are kept only while they are still offered.
				if (contactMap.containsKey(user.getUserId()))
				{
					// The map's own User object is stored, so the contains checks against list
					// rows match the same objects.
					selected.add((User) contactMap.get(user.getUserId()));
				}
			}
		}
		// The search text already typed is applied again to the new contacts.
		filter(searchText.getText().toString());
		showSelected();
	}

	public void setPositiveButton(String text)
	{
		positiveButton.setText(text);
	}

	private void filter(String text)
	{
		shown.clear();
		for (User user : contacts)
		{
			// Matching is a case-insensitive substring test on the nickname; for example, "an"
			// matches "Diana". An empty text shows everyone, and contacts without a nickname show
			// only then.
			if (TextUtils.isEmpty(text) || (user.getNickname() != null && user.getNickname().toLowerCase().contains(text.toLowerCase())))
			{
				shown.add(user);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void toggle(User user)
	{
		// remove returns false when the user was not picked, so one call either drops or adds the
		// pick.
		if (!selected.remove(user))
		{
			selected.add(user);
		}
		showSelected();
		adapter.notifyDataSetChanged();
	}

	private void showSelected()
	{
		selectedLayout.removeAllViews();
		for (final User user : selected)
		{
			TextView chip = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.sb_view_contact_picker_chip, selectedLayout, false);
			chip.setText(user.getNickname());
			chip.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggle(user);
				}
			});
			selectedLayout.addView(chip);
		}
		// The chip area takes no space while nothing is picked.
		selectedLayout.setVisibility(selected.isEmpty() ? GONE : VISIBLE);
	}

	private class ContactAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return shown.size();
		}

		@Override
		public Object getItem(int position)
		{
			return shown.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// A recycled row is reused, so every field below is set again.
			if (view == null)
			{
				view = LayoutInflater.from(getContext()).inflate(R.layout.sb_list_item_contact_picker, parent, false);
			}
			final User user = shown.get(position);
			TextView nameText = view.findViewById(R.id.contact_picker_item_name);
			ImageView avatar = view.findViewById(R.id.contact_picker_item_avatar);
			CheckBox checkBox = view.findViewById(R.id.contact_picker_item_check);
			nameText.setText(user.getNickname());
			// The box is set from the picks each time, because a reused row may still show another
			// contact's state.
			checkBox.setChecked(selected.contains(user));
			// The placeholder is used when there is no picture URL or no activity yet to load one
			// with.
			if (TextUtils.isEmpty(user.getProfileUrl()) || activity == null)
			{
				avatar.setImageResource(R.drawable.score_ic_nopic);
			}
			else
			{
				ImageUtils.loadCircularImage(activity, user.getProfileUrl(), avatar);
			}
			view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggle(user);
				}
			});
			// The box and the row both run toggle, which redraws the list, so the box ends up
			// matching the picks.
			checkBox.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggle(user);
				}
			});
			return view;
		}
	}
}
