// Stand-in for Horizontal-Calendar's layout manager (obfuscated as e), which no registry serves: a
// horizontal LinearLayoutManager.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class e_2 extends LinearLayoutManager {

    public e_2(Context context) {
        super(context, HORIZONTAL, false);
    }
}
