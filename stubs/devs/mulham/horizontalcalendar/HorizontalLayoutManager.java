// Stand-in for Horizontal-Calendar's layout manager, HorizontalLayoutManager, which no registry
// serves: a horizontal LinearLayoutManager.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class HorizontalLayoutManager extends LinearLayoutManager {

    public HorizontalLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }
}
