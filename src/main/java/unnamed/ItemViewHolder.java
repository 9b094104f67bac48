/*
 * Looks up a list row's title, subtitle, two icons and edit-query icon once, so later binding
 * skips repeated findViewById calls. A field is null when the row layout lacks that id.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.app.R;

public final class ItemViewHolder {
  public final TextView title;
  public final TextView subtitle;
  public final ImageView icon;
  public final ImageView secondaryIcon;
  public final ImageView editQueryIcon;

  public ItemViewHolder(View itemView) {
    title = (TextView) itemView.findViewById(android.R.id.text1);
    subtitle = (TextView) itemView.findViewById(android.R.id.text2);
    icon = (ImageView) itemView.findViewById(android.R.id.icon1);
    secondaryIcon = (ImageView) itemView.findViewById(android.R.id.icon2);
    editQueryIcon = (ImageView) itemView.findViewById(R.id.edit_query);
  }
}
