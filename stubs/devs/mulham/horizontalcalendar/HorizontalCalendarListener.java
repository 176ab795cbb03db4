// Stand-in for Horizontal-Calendar's listener, HorizontalCalendarListener, which no registry
// serves.
package devs.mulham.horizontalcalendar;

import java.util.Date;

public interface HorizontalCalendarListener {

    /** A date was picked; position is its index from the start date. */
    void a(Date date, int position);
}
