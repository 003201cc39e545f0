/*
 * Empty list screen adding no members to what ListActivity provides.
 */
package cz.peltetix.android.PFM5000;

import android.app.ListActivity;

public class RecordListAct extends ListActivity {
}
