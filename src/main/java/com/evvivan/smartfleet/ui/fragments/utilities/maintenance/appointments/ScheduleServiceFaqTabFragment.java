/*
 * Shows the scheduling FAQ tab. Answer text views are filled with bulleted lists built from string
 * resources, and two phone number views dial on tap. The service center number comes from the
 * arguments and is both shown and dialed, while the other number is fixed in code.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;

public class ScheduleServiceFaqTabFragment extends FleetBaseFragment implements View.OnClickListener {

  /**
   * Read from the arguments in onCreate; it stays null if no arguments were passed.
   */
  private String serviceCenterPhone;

  /**
   * Wraps each resource string in an li element inside one ul, then UiUtils turns the HTML into
   * bulleted text in the given color. Items appear in argument order, and the view's text is
   * replaced rather than added to.
   */
  private void appendBulletList(TextView view, int... resIds) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("<ul>");
    for (int resId : resIds) {
      stringBuilder.append("<li>");
      stringBuilder.append(BaseApplication.getAppContext().getString(resId));
      stringBuilder.append("</li>");
    }
    stringBuilder.append("</ul>");

    CharSequence html = UiUtils.htmlToBulletedText(stringBuilder.toString(), Color.parseColor("#676E75"));
    view.setText(html);
  }

  /**
   * Works the same as appendBulletList but takes strings that are already resolved.
   */
  private void appendBulletListText(TextView view, String... items) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("<ul>");
    for (String item : items) {
      stringBuilder.append("<li>");
      stringBuilder.append(item);
      stringBuilder.append("</li>");
    }
    stringBuilder.append("</ul>");

    CharSequence html = UiUtils.htmlToBulletedText(stringBuilder.toString(), Color.parseColor("#676E75"));
    view.setText(html);
  }

  @Override
  public void initViews() {

  }

  @Override
  public String getScreenName() {
    return "ScheduleServiceFaqTabFragment";
  }

  @Override
  public String getScreenGroup() {
    return "ScheduleService";
  }

  @Override
  public void onClick(View v) {
    // Dispatches by view id; both number views get this fragment as their listener in
    // onViewCreated.
    if (v.getId() == R.id.ss_faq_store_phone_no) {
      Utils.dialNumber(serviceCenterPhone);
    } else if (v.getId() == R.id.ss_faq_toll_free_no) {
      Utils.dialNumber("18005550100");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      serviceCenterPhone = getArguments().getString("KEY_SERVICE_CENTER_PHONE");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.ss_faq_tab, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Each call fills one answer view with two or more bullets, and the resource ids are listed in
    // display order.
    appendBulletList((TextView)view.findViewById(R.id.ss_faq_ans_one_textview), R.string.ss_faq_ans_1_1, R.string.ss_faq_ans_1_2);
    appendBulletList((TextView)view.findViewById(R.id.ss_faq_ans_two_textview), R.string.ss_faq_ans_2_1, R.string.ss_faq_ans_2_2);
    appendBulletList((TextView)view.findViewById(R.id.ss_faq_ans_four_textview), R.string.ss_faq_ans_4_1, R.string.ss_faq_ans_4_2);
    appendBulletList((TextView)view.findViewById(R.id.ss_faq_ans_five_textview), R.string.ss_faq_ans_5_1, R.string.ss_faq_ans_5_2, R.string.ss_faq_ans_5_3,
        R.string.ss_faq_ans_5_4);
    // The seventh answer passes resolved strings, which gives the same result as passing their ids
    // to appendBulletList.
    appendBulletListText((TextView)view.findViewById(R.id.ss_faq_ans_seven_textview), BaseApplication.getAppContext().getString(R.string.ss_faq_ans_7_1),
        BaseApplication.getAppContext().getString(R.string.ss_faq_ans_7_2));
    ((TextView)view.findViewById(R.id.ss_faq_store_phone_no)).setText(serviceCenterPhone);
    // The service center number is set as the view text above and dialed from the same field on
    // tap.
    view.findViewById(R.id.ss_faq_store_phone_no).setOnClickListener(this);
    view.findViewById(R.id.ss_faq_toll_free_no).setOnClickListener(this);
  }

  @Override
  protected String getScreenTitle() {
    return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
  }
}
