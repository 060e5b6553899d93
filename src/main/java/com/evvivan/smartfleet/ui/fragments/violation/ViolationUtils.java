/*
 * Runs SQLite queries over the Violation table to supply a violations screen with totals, chart
 * points and list rows grouped per day, per group or per vehicle. Every query takes the same
 * optional filter: a violation type id plus a list of group ids written into the SQL as quoted
 * literals. getRangeBounds works out a current time window and an earlier window to compare it
 * with. getRangeIndices produces the x-axis keys that getGraphEntries matches against keys
 * computed in SQL, so both must pick the same day, week or month grouping for a period. Failures
 * are logged: counts return -1, the graph returns null, and the list loaders return whatever rows
 * they had already read.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import org.joda.time.Duration;
import org.joda.time.Months;
import android.database.Cursor;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.ViolationPeriod;
import com.evvivan.smartfleet.utility.ViolationType;
import com.evvivan.smartfleet.utility.AppUtils;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import database.DatabaseManager;

/**
 * Only static helpers with no shared state; each query gets its cursor from the DatabaseManager
 * instance and closes it through try-with-resources, even when an exception is thrown.
 */
public class ViolationUtils
{
    /**
     * Counts the distinct vehicles that have at least one matching violation row, for example 10
     * rows from 3 vehicles gives 3; a null type and a null or empty group list count over the
     * whole table.
     */
    static int countDistinctVehicles(ViolationType eventType, List<String> groups)
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT count(DISTINCT(");
        query.append("VEHICLE_ID");
        query.append(")) FROM ");
        query.append("Violation");

        // WHERE is added only when at least one condition follows, so a call with no filters gives
        // plain SQL rather than a dangling WHERE.
        if ((groups != null && !groups.isEmpty()) || eventType != null)
        {
            query.append(" WHERE ");

            if (eventType != null)
            {
                query.append("VIOLATION_TYPE");
                query.append("=");
                query.append(eventType.getEventId());
            }

            if (groups != null && !groups.isEmpty())
            {
                if (eventType != null)
                {
                    // AND is written only when a type condition was already added before the group
                    // list.
                    query.append(" AND ");
                }

                query.append("GROUP_ID");
                query.append(" in (");

                for (int i = 0; i < groups.size(); i++)
                {
                    if (i > 0)
                    {
                        query.append(", ");
                    }
                    query.append("'");
                    // Each group id is wrapped in single quotes and its inner quotes are doubled,
                    // so a'b becomes 'a''b'; a null element becomes the text null and is compared
                    // as that literal string.
                    query.append(String.valueOf(groups.get(i)).replace("'", "''"));
                    query.append("'");
                }

                query.append(")");
            }
        }

        try (Cursor cursor = DatabaseManager.getInstance().rawQuery(query.toString()))
        {
            // An aggregate with no GROUP BY returns exactly one row even when nothing matches, so
            // the moveToFirst result is not checked and an empty match reads as 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationUtils", "Error getting distinct vehicle count", e);
            // -1 lets callers tell a failed query apart from a real count of zero.
            return -1;
        }
    }

    /**
     * Uses the same filter rules as countDistinctVehicles but counts every matching row, so one
     * vehicle with five violations adds 5 here and 1 there.
     */
    static int countViolations(ViolationType eventType, List<String> groups)
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT count(*)");
        query.append("  FROM ");
        query.append("Violation");

        if ((groups != null && !groups.isEmpty()) || eventType != null)
        {
            query.append(" WHERE ");

            if (eventType != null)
            {
                query.append("VIOLATION_TYPE");
                query.append("=");
                query.append(eventType.getEventId());
            }

            if (groups != null && !groups.isEmpty())
            {
                if (eventType != null)
                {
                    query.append(" AND ");
                }

                query.append("GROUP_ID");
                query.append(" in (");

                for (int i = 0; i < groups.size(); i++)
                {
                    if (i > 0)
                    {
                        query.append(", ");
                    }
                    query.append("'");
                    query.append(String.valueOf(groups.get(i)).replace("'", "''"));
                    query.append("'");
                }

                query.append(")");
            }
        }

        try (Cursor cursor = DatabaseManager.getInstance().rawQuery(query.toString()))
        {
            cursor.moveToFirst();

            return cursor.getInt(0);
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationUtils", "Error getting distinct vehicle count", e);
            return -1;
        }
    }


    /**
     * Returns one chart Entry per x_axis_data key, in list order, with x set to the position (0,
     * 1, 2, ...) and y set to the number of matching violations whose SQL key equals that key.
     * daysBetween only matters for CUSTOM, where it decides between day, week and month keys.
     */
    static List<Entry> getGraphEntries(List<Integer> x_axis_data, ViolationPeriod filter, ViolationType violationType,
                                       int daysBetween, ArrayList<String> groups)
    {
        // Step 1 : create query

        String key_value;

        // The thresholds mirror getRangeIndices: up to 7 days groups by day of month, up to 31 by
        // week number, and anything longer (including CURRENT_QUARTER) by month number, so the SQL
        // keys and the x-axis keys have the same meaning.
        if (filter == ViolationPeriod.CURRENT_WEEK || filter == ViolationPeriod.LAST_WEEK ||
            (filter == ViolationPeriod.CUSTOM && daysBetween <= 7))
        {
            // 01, 02, 07, 31
            key_value = "strftime('%d', datetime(VIOLATION_TIME/1000, 'unixepoch', 'localtime'))"; // this will be a day of the month
        }
        else if (filter == ViolationPeriod.CURRENT_MONTH || filter == ViolationPeriod.LAST_MONTH ||
                 (filter == ViolationPeriod.CUSTOM && daysBetween <= 31))
        {
            // 01 02 03 04 05
            key_value = "((strftime('%j', date(datetime(VIOLATION_TIME/1000, 'unixepoch', 'localtime')), '-3 days', 'weekday 4') - 1) / 7 + 1)";
        }
        else
        {
            // 01 02
            key_value = "strftime('%m', datetime(VIOLATION_TIME/1000, 'unixepoch', 'localtime'))"; //this will be a month
        }

        StringBuilder whereClause = new StringBuilder();

        if (violationType != null)
        {
            whereClause.append(" WHERE ");
            whereClause.append("VIOLATION_TYPE");
            whereClause.append("=");
            whereClause.append(violationType.getEventId());
        }

        if (groups != null && !groups.isEmpty())
        {
            // The WHERE clause is built separately here, so the first condition present decides
            // whether WHERE or AND comes before the group list.
            if (whereClause.length() > 0)
            {
                whereClause.append(" AND ");
            }
            else
            {
                whereClause.append(" WHERE ");
            }
            whereClause.append("GROUP_ID");
            whereClause.append(" in (");

            for (int i = 0; i < groups.size(); i++)
            {
                if (i > 0)
                {
                    whereClause.append(", ");
                }
                whereClause.append("'");
                whereClause.append(String.valueOf(groups.get(i)).replace("'", "''"));
                whereClause.append("'");
            }

            whereClause.append(")");
        }

        // VIOLATION_TIME is stored in milliseconds and divided by 1000 for SQLite's unixepoch
        // modifier; the grouping covers only the type and group filters, with no time condition in
        // this query.
        String query = "SELECT " + key_value + " as key, count(*) FROM Violation";

        // The WHERE text is appended only when some filter was built.
        if (!AppUtils.isBlankString(whereClause.toString()))
        {
            query += whereClause.toString();
        }

        query += " group by key;";

        Map<Integer, Integer> val_Map = new HashMap<>();

        // Step 2 : get data
        try (Cursor cursor = DatabaseManager.getInstance().rawQuery(query))
        {
            // Step 3 : parse Cursor and create output map

            if (cursor != null && cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    // Keys come back as text, and parseInt drops the zero padding, so a day key of
                    // 07 becomes 7 and matches getDayOfMonth; a key that is not a number throws
                    // and ends in the catch block.
                    val_Map.put(Integer.parseInt(cursor.getString(0)), cursor.getInt(1));
                    cursor.moveToNext();
                }

                ArrayList<Entry> entries = new ArrayList<>();

                int index = 0;

                // grab values from map (entries from DB) and match them with our full list of dates for this period to create graph entries
                for (Integer x : x_axis_data)
                {
                    // Keys with no rows get 0 rather than being skipped, so the chart always has
                    // exactly one point per x-axis key, and SQL keys not in x_axis_data are
                    // ignored.
                    if (val_Map.containsKey(x))
                    {
                        entries.add(new Entry(index++, val_Map.get(x)));
                    }
                    else
                    {
                        entries.add(new Entry(index++, 0));
                    }
                }

                return entries;
            }

            // An empty result still yields one zero point per key, so the chart keeps its full
            // x-axis.
            ArrayList<Entry> entries = new ArrayList<>();

            for (int index = 0; index < x_axis_data.size(); index++)
            {
                entries.add(new Entry(index, 0));
            }

            return entries;
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationsUtils", "Error while populating graph data.", e);
            // null, not an empty list, signals failure to the caller.
            return null;
        }
    }


    /**
     * Works out the window for the chosen period and the earlier window it is compared with, in
     * the default time zone, with every end set to 23:59:59.999 of its day. Start and end are used
     * only for CUSTOM; every other period is measured from DateTime.now().
     */
    static long[] getRangeBounds(ViolationPeriod filter, long start, long end)
    {
        long[] strtTimeArray = new long[4]; //[current start, current end, compare start, compare end]

        switch (filter)
        {
        case CUSTOM:
            // Widens the custom range to whole days, from midnight of the start day to the last
            // millisecond of the end day.
            strtTimeArray[0] = new DateTime(start).withTimeAtStartOfDay().getMillis(); //get first moment of start day in selected range
            strtTimeArray[1] = new DateTime(end).withTime(23, 59, 59, 999).getMillis();//get last moment of end day in selected range
            // Standard days truncate, so a single-day range (just under 24 hours) gives 0 + 1 = 1,
            // and a range covering three calendar days gives 2 + 1 = 3.
            int days = (int) (new Duration(strtTimeArray[0], strtTimeArray[1]).getStandardDays()) + 1; //get num days in selected range

            // The comparison window is the same number of whole days ending the day before the
            // start, for example the 3 days just before a 3-day selection.
            strtTimeArray[2] = new DateTime(start).minusDays(days).withTimeAtStartOfDay().getMillis(); //first moment of the preceding range of equal length
            strtTimeArray[3] = new DateTime(start).minusDays(1).withTime(23, 59, 59, 999).getMillis();//last moment of the day before the selected range
            break;
        case CURRENT_QUARTER:
            DateTime today = DateTime.now();

            // The current window runs from the first day of the quarter to the end of today, and
            // the comparison window is the whole previous quarter; in January to March that is
            // October to December of the previous year.
            if (today.monthOfYear().get() <= 3) // first quarter, compared with the last quarter of the previous year
            {
                // withMonthOfYear clamps the day of month when the target month is shorter, and
                // the following dayOfMonth minimum or maximum then sets the first or last day
                // anyway.
                strtTimeArray[0] = DateTime.now().withMonthOfYear(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[1] = DateTime.now().withTime(23, 59, 59, 999).getMillis();
                strtTimeArray[2] = DateTime.now().minusYears(1).withMonthOfYear(10).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[3] = DateTime.now().minusYears(1).withMonthOfYear(12).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            }
            else if (today.monthOfYear().get() <= 6) // second quarter, compared with the first quarter
            {
                strtTimeArray[0] = DateTime.now().withMonthOfYear(4).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[1] = DateTime.now().withTime(23, 59, 59, 999).getMillis();
                strtTimeArray[2] = DateTime.now().withMonthOfYear(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[3] = DateTime.now().withMonthOfYear(3).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            }
            else if (today.monthOfYear().get() <= 9) // third quarter, compared with the second quarter
            {
                strtTimeArray[0] = DateTime.now().withMonthOfYear(7).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[1] = DateTime.now().withTime(23, 59, 59, 999).getMillis();
                strtTimeArray[2] = DateTime.now().withMonthOfYear(4).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[3] = DateTime.now().withMonthOfYear(6).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            }
            else // fourth quarter, compared with the third quarter
            {
                strtTimeArray[0] = DateTime.now().withMonthOfYear(10).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[1] = DateTime.now().withTime(23, 59, 59, 999).getMillis();
                strtTimeArray[2] = DateTime.now().withMonthOfYear(7).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                strtTimeArray[3] = DateTime.now().withMonthOfYear(9).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            }
            break;
        // default covers CURRENT_MONTH and any period with no case of its own: month to date,
        // compared with the whole previous month. Its place in the middle of the switch does not
        // change matching, and every branch ends in break.
        default:
            strtTimeArray[0] = DateTime.now().dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
            strtTimeArray[1] = DateTime.now().withTime(23, 59, 59, 999).getMillis();
            strtTimeArray[2] = DateTime.now().minusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
            strtTimeArray[3] = DateTime.now().minusMonths(1).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            break;
        // The whole previous month, compared with the whole month before it.
        case LAST_MONTH:
            strtTimeArray[0] = DateTime.now().minusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
            strtTimeArray[1] = DateTime.now().minusMonths(1).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            strtTimeArray[2] = DateTime.now().minusMonths(2).dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
            strtTimeArray[3] = DateTime.now().minusMonths(2).dayOfMonth().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            break;
        case LAST_WEEK:
            // Joda's ISO weeks run from Monday (minimum) to Sunday (maximum), so this is the
            // previous Monday-to-Sunday week compared with the week before it.
            strtTimeArray[0] = DateTime.now().minusWeeks(1).dayOfWeek().withMinimumValue().withTimeAtStartOfDay().getMillis();
            strtTimeArray[1] = DateTime.now().minusWeeks(1).dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            strtTimeArray[2] = DateTime.now().minusWeeks(2).dayOfWeek().withMinimumValue().withTimeAtStartOfDay().getMillis();
            strtTimeArray[3] = DateTime.now().minusWeeks(2).dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999).getMillis();
            break;
        case CURRENT_WEEK:
            // Unlike LAST_WEEK, the current window ends today rather than on Sunday, while the
            // comparison window is the whole previous week.
            strtTimeArray[0] = DateTime.now().dayOfWeek().withMinimumValue().withTimeAtStartOfDay().getMillis(); //first moment of start day for current week
            strtTimeArray[1] = DateTime.now().withTime(23, 59, 59, 999).getMillis(); //last current moment
            strtTimeArray[2] = DateTime.now().minusWeeks(1).dayOfWeek().withMinimumValue().withTimeAtStartOfDay().getMillis(); //first moment of start day for the week before current week
            strtTimeArray[3] = DateTime.now().minusWeeks(1).dayOfWeek().withMaximumValue().withTime(23, 59, 59, 999).getMillis(); //last moment of the end day for the week before current week
            break;
        }

        return strtTimeArray;
    }

    // returns the x-axis keys for the period: days of the month, weeks of the year or months
    static List<Integer> getRangeIndices(ViolationPeriod filter, long start, long end)
    {
        List<Integer> x_axis_data = new ArrayList<>();

        DateTime startDate = new DateTime(start);
        DateTime endDate = new DateTime(end);
        // Standard days truncate, so a Monday-midnight to Sunday-23:59:59.999 range gives 6, and
        // the day loop then adds 7 keys.
        int daysBetween = (int) (new Duration(start, end).getStandardDays());


        int index = 0;

        // These branch thresholds must stay the same as in getGraphEntries, or the SQL keys will
        // not match these keys.
        if (filter == ViolationPeriod.CURRENT_WEEK ||
            filter == ViolationPeriod.LAST_WEEK ||
            (filter == ViolationPeriod.CUSTOM && daysBetween <= 7))
        {
            //add all the days from the start date to the selected range's end date
            for (; index <= daysBetween; index++)
            {
                DateTime d = startDate.plusDays(index);
                // Keys are day-of-month numbers, so a range that crosses a month end goes, for
                // example, 29, 30, 31, 1, 2.
                x_axis_data.add(d.getDayOfMonth());
            }
        }
        else if (filter == ViolationPeriod.CURRENT_MONTH ||
                 filter == ViolationPeriod.LAST_MONTH ||
                 (filter == ViolationPeriod.CUSTOM && daysBetween <= 31))
        {
            // Despite the names, these hold week numbers, not days.
            int startDay = startDate.weekOfWeekyear().get(); // week of the year
            int endDay = endDate.weekOfWeekyear().get();

            int daysToEndDay = endDay - startDay;
            if (daysToEndDay < 0)
            {
                // When the range crosses into a new week-year the end week is smaller; starting in
                // week 51 of a 52-week year and ending in week 2 gives (52 - 51) + 2 = 3, so the
                // loop adds weeks 51, 52, 1 and 2.
                daysToEndDay = (startDate.weekOfWeekyear().getMaximumValue() - startDate.weekOfWeekyear().get()) + (endDay);
            }

            for (index = 0; index <= daysToEndDay; index++)
            {
                DateTime d = startDate.plusWeeks(index);

                x_axis_data.add(d.weekOfWeekyear().get());
            }
        }
        else if (filter == ViolationPeriod.CURRENT_QUARTER || filter == ViolationPeriod.CUSTOM)
        {
            // monthsBetween counts only whole months, so the first of a quarter's month to the
            // 15th of its third month gives 2 and the loop adds three month numbers.
            int monthsBetween = Months.monthsBetween(startDate, endDate).getMonths();

            for (; index <= monthsBetween; index++)
            {
                DateTime d = startDate.plusMonths(index);
                x_axis_data.add(d.monthOfYear().get());
            }
        }

        // A period that matches no branch returns an empty list, and getGraphEntries then returns
        // an empty entry list.
        return x_axis_data;
    }


    /**
     * Returns one item per local calendar day, newest first. A violationType of 0 or below adds no
     * type condition.
     */
    static List<ViolationListItem> loadDailyCounts(ArrayList<String> groups, int violationType)
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("DATE(");
        query.append("VIOLATION_TIME");
        // DATE gives YYYY-MM-DD text in local time, so grouping by it makes one row per calendar
        // day, and sorting that text descending is the same as newest first.
        query.append("/1000, 'unixepoch', 'localtime') AS Date");
        query.append(", ");
        query.append("count(*) as violationCount, ");
        query.append("count(distinct(");
        query.append("VEHICLE_ID");
        query.append(")) as vehicleCount");
        query.append(" FROM ");
        query.append("Violation");

        // Unlike the count helpers, the type arrives as a raw id, and 0 or a negative value leaves
        // out the type condition.
        if ((groups != null && !groups.isEmpty()) || violationType > 0)
        {
            query.append(" WHERE ");

            if (violationType > 0)
            {
                query.append("VIOLATION_TYPE");
                query.append("=");
                query.append(violationType);
            }

            if (groups != null && !groups.isEmpty())
            {
                if (violationType > 0)
                {
                    query.append(" AND ");
                }

                query.append("GROUP_ID");
                query.append(" in (");

                for (int i = 0; i < groups.size(); i++)
                {
                    if (i > 0)
                    {
                        query.append(", ");
                    }
                    query.append("'");
                    query.append(String.valueOf(groups.get(i)).replace("'", "''"));
                    query.append("'");
                }

                query.append(")");
            }
        }

        query.append(" GROUP BY Date");
        query.append(" ORDER BY Date DESC");

        List<ViolationListItem> listItems = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getInstance().rawQuery(query.toString()))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    ViolationListItem listItem = new ViolationListItem(2);
                    listItem.date = cursor.getString(0);
                    listItem.eventCount = cursor.getInt(1);
                    listItem.vehicleCount = cursor.getInt(2);
                    // The requested type, not a value read from the row, is copied onto each item,
                    // so an unfiltered call stores 0 or the negative value it was given.
                    listItem.violationType = violationType;
                    listItems.add(listItem);

                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationsUtils", "loadAdminDataGroupByVehicle", e);
        }
        // Because the list is created outside the try block, a failure partway through returns the
        // items read so far, or an empty list, never null.
        return listItems;
    }


    /**
     * Builds one list item per GROUP_ID with its violation count and distinct vehicle count, using
     * the same raw-id type rule as loadDailyCounts.
     */
    static List<ViolationListItem> loadGroupCounts(ArrayList<String> groups, int violationType)
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("GROUP_ID");
        query.append(", ");
        // GROUP_NAME is not in the GROUP BY, so SQLite takes it from one of the rows in each
        // group; with one name per id this gives that name.
        query.append("GROUP_NAME");
        query.append(", ");
        query.append("count(*) as violationCount, ");
        query.append("count(distinct(");
        query.append("VEHICLE_ID");
        query.append(")) as vehicleCount");
        query.append(" FROM ");
        query.append("Violation");

        if ((groups != null && !groups.isEmpty()) || violationType > 0)
        {
            query.append(" WHERE ");

            if (violationType > 0)
            {
                query.append("VIOLATION_TYPE");
                query.append("=");
                query.append(violationType);
            }

            if (groups != null && !groups.isEmpty())
            {
                if (violationType > 0)
                {
                    query.append(" AND ");
                }

                query.append("GROUP_ID");
                query.append(" in (");

                for (int i = 0; i < groups.size(); i++)
                {
                    if (i > 0)
                    {
                        query.append(", ");
                    }
                    query.append("'");
                    query.append(String.valueOf(groups.get(i)).replace("'", "''"));
                    query.append("'");
                }

                query.append(")");
            }
        }

        query.append(" GROUP BY ");
        query.append("GROUP_ID");
        query.append(" ORDER BY ");
        query.append("GROUP_NAME");
        // Groups are sorted by name in descending order, not by their counts.
        query.append(" DESC");

        List<ViolationListItem> listItems = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getInstance().rawQuery(query.toString()))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    ViolationListItem listItem = new ViolationListItem(3);
                    listItem.groupId = cursor.getString(0);
                    listItem.groupName = cursor.getString(1);
                    listItem.eventCount = cursor.getInt(2);
                    listItem.vehicleCount = cursor.getInt(3);
                    listItem.violationType = violationType;
                    listItems.add(listItem);

                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationsUtils", "loadAdminDataGroupByVehicle", e);
        }
        return listItems;
    }


    /**
     * Builds one list item per vehicle with its violation count; sortByCount chooses between
     * highest count first and vehicle name descending.
     */
    static List<ViolationListItem> loadVehicleCounts(ArrayList<String> groups, boolean sortByCount, Integer... violationType)
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("VEHICLE_ID");
        query.append(", ");
        query.append("VEHICLE_NAME");
        query.append(", ");
        query.append("GROUP_ID");
        query.append(", ");
        query.append("GROUP_NAME");
        query.append(", ");
        query.append("count(*)");
        query.append(" FROM ");
        query.append("Violation");

        // With varargs, a call that passes no types gets an empty array, not null, so the type
        // condition is still added; only an explicit null array leaves it out.
        if (violationType != null || (groups != null && !groups.isEmpty()))
        {
            query.append(" WHERE ");

            if (violationType != null)
            {
                query.append("VIOLATION_TYPE");
                query.append(" in (");
                for (int i = 0; i < violationType.length; i++)
                {
                    if (i > 0)
                    {
                        query.append(", ");
                    }
                    // Types are Integer values appended as numbers without quotes, so two types 3
                    // and 5 produce VIOLATION_TYPE in (3, 5).
                    query.append(violationType[i]);
                }
                query.append(")");
            }

            if (groups != null && !groups.isEmpty())
            {
                if (violationType != null)
                {
                    query.append(" AND ");
                }

                query.append("GROUP_ID");
                query.append(" in (");

                for (int i = 0; i < groups.size(); i++)
                {
                    if (i > 0)
                    {
                        query.append(", ");
                    }
                    query.append("'");
                    query.append(String.valueOf(groups.get(i)).replace("'", "''"));
                    query.append("'");
                }

                query.append(")");
            }
        }

        query.append(" GROUP BY ");
        query.append("VEHICLE_ID");

        // sort switches between count descending and name descending
        if (sortByCount)
        {
            query.append(" ORDER BY count(*) DESC");
        }
        else
        {
            query.append(" ORDER BY ");
            query.append("VEHICLE_NAME");
            query.append(" DESC");
        }

        List<ViolationListItem> listItems = new ArrayList<>();
        try (Cursor cursor = DatabaseManager.getInstance().rawQuery(query.toString()))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    ViolationListItem listItem = new ViolationListItem(1);
                    listItem.vehicleId = cursor.getString(0);
                    listItem.vehicleName = cursor.getString(1);
                    // Group id and name are bare columns in a query grouped by vehicle, so each
                    // comes from one of that vehicle's rows.
                    listItem.groupId = cursor.getString(2);
                    listItem.groupName = cursor.getString(3);
                    listItem.eventCount = cursor.getInt(4);
                    // An item keeps a type only when exactly one was asked for; several types, no
                    // types or a null array all store -1.
                    if (violationType != null && violationType.length == 1)
                    {
                        listItem.violationType = violationType[0];
                    }
                    else
                    {
                        listItem.violationType = -1;
                    }
                    listItems.add(listItem);

                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e)
        {
            FileLogger.error("ViolationsUtils", "loadAdminDataGroupByVehicle", e);
        }
        // As in the other loaders, a failure returns the items read so far rather than null.
        return listItems;
    }
}
