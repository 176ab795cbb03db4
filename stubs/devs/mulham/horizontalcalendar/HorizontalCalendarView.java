// Stand-in for Horizontal-Calendar's HorizontalCalendarView (devs.mulham.horizontalcalendar), which
// no registry serves: the horizontal RecyclerView that b_2 fills with dates.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class HorizontalCalendarView extends RecyclerView {

    public HorizontalCalendarView(Context context) {
        super(context);
        setLayoutManager(new e_2(context));
    }

    @Override
    public e_2 getLayoutManager() {
        return (e_2) super.getLayoutManager();
    }
}
