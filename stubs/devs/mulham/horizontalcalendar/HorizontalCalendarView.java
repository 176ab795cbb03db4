// Stand-in for Horizontal-Calendar's HorizontalCalendarView (devs.mulham.horizontalcalendar), which
// no registry serves: the horizontal RecyclerView that HorizontalCalendar fills with dates.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class HorizontalCalendarView extends RecyclerView {

    public HorizontalCalendarView(Context context) {
        super(context);
        setLayoutManager(new HorizontalLayoutManager(context));
    }

    @Override
    public HorizontalLayoutManager getLayoutManager() {
        return (HorizontalLayoutManager) super.getLayoutManager();
    }
}
