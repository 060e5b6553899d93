/*
 * Shows live OBD readings in a RecyclerView, drawing each PID as a dial, a scale bar, text lines
 * or a boolean grid, chosen by the number ObdPidUtils.getViewType returns. The constructor fixes
 * the display order once and seeds every PID's value as null. updateValues then stores incoming
 * readings in a shared map and rebinds every row. getItemViewType feeds the type number to
 * onCreateViewHolder, which picks a layout. onBindViewHolder switches on the holder class and
 * draws a "no data" state whenever a PID's value is still null.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.engineMonitor;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.AppServices;
import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.ScaleBar;
import com.evvivan.smartfleet.ui.widget.Speedometer;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.ObdPidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.telematics2.ObdPid;
import app.telematics2.PidProperties;
import nordeno.PidValue;

public class EngineDataAdapter extends RecyclerView.Adapter {
    /**
     * Latest reading per PID. Depending on the PID this is a scalar, a primitive array or a
     * boolean[][]. A null entry means no reading has arrived yet.
     */
    private final Map<ObdPid, Object> values;
    /**
     * Display order, built once in the constructor and never changed afterwards.
     */
    private final List<ObdPid> items;

    EngineDataAdapter(List<ObdPid> pids) {
        this.values = new EnumMap<>(ObdPid.class);
        this.items = new ArrayList<>();
        // index counts speedometers placed so far; scaleIndex counts speedometers plus temperature
        // scales, so it marks where the other scales begin.
        int index = 0;
        int scaleIndex = 0;
        // Each insert goes to the front of its group, so types 1 to 3 end up in reverse input
        // order within their group, and everything else keeps input order at the end. Example:
        // A(3), B(1), C(2), D(1) gives [A], then [B,A], then [B,C,A], then [D,B,C,A].
        for(ObdPid obdPid : pids) {
            switch(ObdPidUtils.getViewType(obdPid)) {
                case 1:
                    /*Speedometers will be on top and then others*/
                    items.add(0, obdPid);
                    index++;
                    scaleIndex++;
                    break;
                case 2:
                    /*Temperature scales will be after speedometers
                    and before others if any*/
                    items.add(index, obdPid);
                    scaleIndex++;
                    break;
                case 3:
                    /*Other scales follow the temperature scales*/
                    items.add(scaleIndex, obdPid);
                    break;
                default:
                    /*Added at end*/
                    items.add(obdPid);
                   break;
            }
            // Seeding null makes every listed PID render its placeholder until updateValues
            // supplies a reading.
            values.put(obdPid, null);
        }
    }

    /**
     * Readings for PIDs that are not in items are still stored but never shown. A null list
     * returns without triggering a refresh.
     */
    public void updateValues(List<PidValue> pidValues) {
        if (pidValues==null) {
            return;
        }

        for (PidValue pidData: pidValues){
            values.put(pidData.getPid(), pidData.getValue());
        }

        // A full refresh rebinds every visible row, because any PID in the batch may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 for a position past the end. onCreateViewHolder treats -1 like any unknown
        // type and falls back to the text layout.
        if (items == null || items.size() <= position) {
            return -1;
        }


        return ObdPidUtils.getViewType(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v;
        RecyclerView.ViewHolder holder;

        // Types 2 and 3 share one layout and differ only in the temperature flag given to
        // ScaleViewHolder. Type 4 and everything else fall through to their own layouts.
        switch(viewType) {
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_speedometer_view, parent, false);
                holder = new SpeedometerViewHolder(v);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_scale_view, parent, false);
                holder = new ScaleViewHolder(v, true);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_scale_view, parent, false);
                holder = new ScaleViewHolder(v, false);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_table_view, parent, false);
                holder = new TableViewHolder(v);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_general_text_view, parent, false);
                holder = new TextViewHolder(v);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScaleViewHolder) {
            ScaleViewHolder scaleViewHolder = (ScaleViewHolder)holder;

            ObdPid obdPid = items.get(position);
            // Only the first range is used, so a scale PID needs at least one range or get(0)
            // throws.
            PidProperties.PidRange pidRange = obdPid.getPidProperties().getRanges().get(0);
            scaleViewHolder.title.setText(obdPid.getPidProperties().getName());
            scaleViewHolder.scaleBar.setValueUnit(" "+pidRange.getUnit());

            Object value = this.values.get(obdPid);
            // With no reading, the bar is parked at the range minimum and flagged unavailable
            // rather than left showing a recycled row's old value.
            if (value == null)
            {
                // Value not available
                scaleViewHolder.scaleBar.setIsDataAvailable(false);
                scaleViewHolder.scaleBar.setValue((float) pidRange.getMinValue());
            }
            else {
                scaleViewHolder.scaleBar.setIsDataAvailable(true);
                // The reading goes through toString and Float.parseFloat, so it must print as a
                // decimal number, for example "87.5".
                scaleViewHolder.scaleBar.setValue(Float.parseFloat(value.toString()));
            }

            scaleViewHolder.scaleBar.setRange((float) pidRange.getMinValue(), (float) pidRange.getMaxValue());
        }
        else if (holder instanceof SpeedometerViewHolder) {
            SpeedometerViewHolder speedometerViewHolder = (SpeedometerViewHolder)holder;

            ObdPid obdPid = items.get(position);
            PidProperties.PidRange pidRange = obdPid.getPidProperties().getRanges().get(0);
            speedometerViewHolder.title.setText(obdPid.getPidProperties().getName());
            // Double.toString prints the bounds with a decimal part, for example 0 and 8000 become
            // "0.0" and "8000.0".
            speedometerViewHolder.minValue.setText(Double.toString(pidRange.getMinValue()));
            speedometerViewHolder.maxValue.setText(Double.toString(pidRange.getMaxValue()));
            speedometerViewHolder.speedometer.setValueUnit(" "+pidRange.getUnit());
            speedometerViewHolder.speedometer.setRange((float) pidRange.getMinValue(), (float) pidRange.getMaxValue());

            Object value = this.values.get(obdPid);
            if (value == null)
            {
                // Value not available
                speedometerViewHolder.speedometer.setIsDataAvailable(false);
                speedometerViewHolder.speedometer.setProgress((int) pidRange.getMinValue());
            }
            else {
                // Integer.parseInt requires the reading to print as a whole number. For example,
                // "2500" parses, while "2500.0" throws NumberFormatException.
                speedometerViewHolder.speedometer.setProgress(Integer.parseInt(value.toString()));
                speedometerViewHolder.speedometer.setIsDataAvailable(true);
            }
        }
        else if (holder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder)holder;

            ObdPid obdPid = items.get(position);
            List<PidProperties.PidRange> pidRanges = obdPid.getPidProperties().getRanges();
            textViewHolder.title.setText(obdPid.getPidProperties().getName());

            // A null range list counts as zero ranges, which sends the row down the single-value
            // path.
            int valueCounts = pidRanges!=null?pidRanges.size():0;
            Object value = this.values.get(obdPid);

            // show single value
            if (valueCounts < 2) {
                textViewHolder.singleValue.setVisibility(View.VISIBLE);
                textViewHolder.multipleValueLayout.setVisibility(View.GONE);

                if (value == null) {
                    textViewHolder.singleValue.setText("--");
                }
                else {
                    String unit = "";
                    // The unit comes from the first range and gets a leading space. For example,
                    // value 42 with unit "km" shows "42 km"; a null unit or no ranges shows just
                    // "42".
                    if (pidRanges != null && !pidRanges.isEmpty())
                    {
                        unit = obdPid.getPidProperties().getRanges().get(0).getUnit();
                        if (unit!=null)
                        {
                            unit = " "+unit;
                        }
                        else {
                            unit = "";
                        }
                    }

                    textViewHolder.singleValue.setText(value+unit);
                }
            }
            else {
                // more than one ranges
                textViewHolder.singleValue.setVisibility(View.GONE);
                textViewHolder.multipleValueLayout.setVisibility(View.VISIBLE);
                // Weights 0.8 and 0.2 give the label about four fifths of each row and the value
                // the rest. Both params objects are shared by every row built below.
                LinearLayout.LayoutParams lableParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        .8f);

                LinearLayout.LayoutParams valueParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        .2f);

                String[] valueItems = null;
                if (value != null)
                {
                    // Arrays.toString output has its brackets stripped and is split on commas. For
                    // example, int[]{1,2} becomes "[1, 2]", then "1, 2", then "1" and " 2", so
                    // later items keep a leading space. Any other value type leaves valueItems
                    // null and every row shows "--".
                    if (value instanceof int[])
                    {
                        String temp = Arrays.toString((int[])value);
                        valueItems = temp.substring(1, temp.length()-1).split(",");
                    }
                    else if (value instanceof double[])
                    {
                        String temp = Arrays.toString((double[])value);
                        valueItems = temp.substring(1, temp.length()-1).split(",");
                    }
                    else if (value instanceof boolean[])
                    {
                        String temp = Arrays.toString((boolean[])value);
                        valueItems = temp.substring(1, temp.length()-1).split(",");
                    }
                }

                // A recycled holder still holds rows from its previous binding, so they are
                // cleared before rebuilding.
                textViewHolder.multipleValueLayout.removeAllViews();
                // Builds one label/value row per range. When a value array is present, it must
                // have at least valueCounts elements, since valueItems[i] is read for each range.
                for (int i = 0; i < valueCounts; i++)
                {
                    TextViewWithCustomFont lable = new TextViewWithCustomFont(AppServices.getInstance().getContext());
                    lable.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.vh_scale_bar_range));
                    lable.setTextSize(12);
                    lable.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
                    lable.setLayoutParams(lableParam);
                    lable.setGravity(Gravity.LEFT);
                    lable.setText(pidRanges.get(i).getLabel());

                    TextViewWithCustomFont valueTextView = new TextViewWithCustomFont(AppServices.getInstance().getContext());
                    valueTextView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.vh_value_color));
                    valueTextView.setTextSize(12);
                    valueTextView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
                    valueTextView.setLayoutParams(valueParam);
                    valueTextView.setGravity(Gravity.RIGHT);

                    if (valueItems == null)
                    {
                        valueTextView.setText("--");
                    }
                    else {
                        // Each item is paired with the unit of the range at the same index.
                        valueTextView.setText(valueItems[i]+" "+obdPid.getPidProperties().getRanges().get(i).getUnit());
                    }

                    LinearLayout rowLayout = new LinearLayout(AppServices.getInstance().getContext());
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowLayout.setLayoutParams(rowParam);


                    rowLayout.addView(lable);
                    rowLayout.addView(valueTextView);

                    textViewHolder.multipleValueLayout.addView(rowLayout);
                }
            }
        }
        else if (holder instanceof TableViewHolder) {
            TableViewHolder tableViewHolder = (TableViewHolder)holder;

            ObdPid obdPid = items.get(position);
            tableViewHolder.title.setText(obdPid.getPidProperties().getName());

            TableLayout tableData  = tableViewHolder.tableLayout;
            // The reading must be a boolean[][] or null; any other type fails this cast.
            boolean[][] values = (boolean[][]) this.values.get(obdPid);

            tableData.removeAllViews();

            String[] horizontal= null;
            String[] vertical = null;

            // Rows are banks and columns are sensors. OXYGEN_SENSORS_PRESENT gives a 2×4 grid and
            // OXYGEN_SENSORS_PRESENT1 a 4×2 grid, and values must be at least that size. Any other
            // PID leaves both arrays null, so only an empty header row is added.
            if (obdPid == ObdPid.OXYGEN_SENSORS_PRESENT) {
                horizontal = new String[] {"Bank1", "Bank2"};
                vertical = new String[]{"S1", "S2","S3", "S4"};
            }
            else if (obdPid == ObdPid.OXYGEN_SENSORS_PRESENT1) {
                horizontal = new String[] {"Bank1", "Bank2","Bank3","Bank4"};
                vertical = new String[]{"S1", "S2"};
            }

            TableRow headerRow = new TableRow(AppServices.getInstance().getContext());
            TableRow.LayoutParams tableCellParam = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tableCellParam.weight = 1.0f;

            if (vertical != null)
            {
                // Starting at -1 adds a blank corner cell, so sensor headings line up above the
                // data columns that follow each row's bank label.
                for (int i = -1; i < vertical.length; i++)
                {
                    TextView cell = new TextViewWithCustomFont(AppServices.getInstance().getContext());
                    cell.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
                    if (i == -1)
                    {
                        cell.setText("");
                    }
                    else {
                        cell.setText(vertical[i]);
                    }
                    headerRow.addView(cell,tableCellParam);
                }
            }

            tableData.addView(headerRow);

            if (horizontal != null)
            {
                for (int i = 0; i < horizontal.length; i++)
                {
                    TableRow row = new TableRow(AppServices.getInstance().getContext());
                    for (int j = -1; j< vertical.length; j++)
                    {
                        String text;
                        // -1 means keep the default text colour. It applies only to bank-label
                        // cells.
                        int textColor = -1;
                        if (j == -1)
                        {
                            text = horizontal[i];
                        }
                        else {
                            if (values == null)
                            {
                                text = "--";
                                textColor = R.color.vh_value_color;
                            }
                            else {
                                // The value is indexed [bank][sensor]: true shows a check mark,
                                // false a cross.
                                if (values[i][j])
                                {
                                    text = "\u2713";
                                    textColor = R.color.vh_tableview_check_mark;
                                }
                                else {
                                    text = "\u2717";
                                    textColor = R.color.vh_tableview_cross_mark;
                                }
                            }
                        }

                        TextView cell = new TextViewWithCustomFont(AppServices.getInstance().getContext());
                        cell.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
                        cell.setText(text);
                        if (textColor!=-1)
                        {
                            cell.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), textColor));
                        }

                        row.addView(cell,tableCellParam);
                    }

                    tableData.addView(row);
                }
            }
        }

    }

    /**
     * Holds the title and scale bar for types 2 and 3.
     */
    static public class ScaleViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView title;
        private final ScaleBar scaleBar;

        public ScaleViewHolder(@NonNull View itemView, boolean isTemperatureScale) {
            super(itemView);
            this.title = itemView.findViewById(R.id.vh_scale_title);
            this.scaleBar = itemView.findViewById(R.id.obd_scale_bar);
            // The temperature flag is set once here. This works because types 2 and 3 are separate
            // view types, so a holder is only ever recycled into rows of its own kind.
            this.scaleBar.setIsTemperatureScale(isTemperatureScale);
        }
    }

    /**
     * Holds the title, min/max labels and dial for type 1. All are filled in on every bind.
     */
    static public class SpeedometerViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView title;
        private final TextView minValue;
        private final TextView maxValue;
        private final Speedometer speedometer;


        public SpeedometerViewHolder(@NonNull View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.obd_speedometer_title);
            this.minValue = itemView.findViewById(R.id.obd_speedometer_min_value);
            this.maxValue = itemView.findViewById(R.id.obd_speedometer_max_value);
            this.speedometer = itemView.findViewById(R.id.obd_speedometer);

        }
    }

    /**
     * Holds one view for a single value and one container for multi-range rows. Binding makes
     * exactly one of them visible.
     */
    static public class TextViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView title;
        private final TextView singleValue;
        private final LinearLayout multipleValueLayout;


        public TextViewHolder(@NonNull View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.obd_general_text_title);
            this.singleValue = itemView.findViewById(R.id.obd_single_text_value);
            this.multipleValueLayout = itemView.findViewById(R.id.obd_multiple_text_data_layout);

        }
    }

    /**
     * Holds the title and the grid that binding clears and rebuilds each time.
     */
    static public class TableViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView title;
        private final TableLayout tableLayout;

        public TableViewHolder(@NonNull View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.obd_table_view_title);
            this.tableLayout = itemView.findViewById(R.id.obd_table_data_layout);
        }
    }
}
