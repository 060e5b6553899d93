/*
 * A label and a floating action button, inflated from one layout into this linear layout and set
 * up the same way by all three constructors. Tapping the label pauses the map and tapping the
 * button resumes it, both through the manager singleton. The label is hidden whenever its text is
 * empty and shown otherwise; setTag is the only public way to change it.
 */
package com.evvivan.smartfleet.garleVio.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.garlevio.ui.GarleVioManager;

/**
 * Wraps a label and a floating button. The button's clicks go to the shared GarleVioManager,
 * not to this view.
 */
public class GarleVioButton extends LinearLayout
{
	private TextView tagView;
	private FloatingActionButton floatingButton;
	
	public GarleVioButton(Context context)
	{
		super(context);
		initView();
	}
	
	private void initView() 
	{
		// Attaches the layout's children to this view, so it must run before the findViewById
		// lookups below, which would otherwise return null.
		inflate(getContext(), R.layout.smart_assist_button, this);

		tagView = findViewById(R.id.sa_tag);
		floatingButton = findViewById(R.id.sa_floating_btn);
		
		// Starting from empty text means the label begins hidden until setTag supplies something.
		tagView.setText("");
		updateTagVisibility();
		
		// Both handlers are static and ignore the clicked view, so every instance drives the same
		// shared manager.
		tagView.setOnClickListener(GarleVioButton::onTagClicked);
		
		floatingButton.setOnClickListener(GarleVioButton::onFloatingButtonClicked);
	}
	
	private static void onTagClicked(View v)
	{
		GarleVioManager.getInstance().pauseMap();
	}
	
	private static void onFloatingButtonClicked(View v)
	{
		GarleVioManager.getInstance().resumeMap();
	}
	
	private void updateTagVisibility()
	{
		// TextUtils.isEmpty treats null and "" alike, so setTag(null) or setTag("") hides the
		// label.
		if(TextUtils.isEmpty(tagView.getText()))
		{
			tagView.setVisibility(GONE);
		}
		else
		{
			tagView.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Overloads View.setTag(Object) for String arguments. A String passed through a GarleVioButton
	 * reference therefore changes the label text, not the view's tag object.
	 */
	public void setTag(String tag) 
	{
		tagView.setText(tag);
		updateTagVisibility();
	}

	public GarleVioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public GarleVioButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView();
	}
}
