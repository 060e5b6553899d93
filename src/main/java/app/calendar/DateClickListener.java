/*
 * Receives a tapped, selectable day as a Date at local midnight.
 */
package app.calendar;

import java.util.Date;

public interface DateClickListener {

    void onDateSelected(Date selectedDate);

}
