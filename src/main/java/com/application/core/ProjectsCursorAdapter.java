/*
 * Binds rows of the project list. The base adapter fills the mapped label column; each row is then
 * marked as the default project or, when activated, given a start button. That button posts a
 * StartProjectEvent with the row's id on the default EventBus, and ProjectsFragment subscribes to
 * that event.
 */
package com.application.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.application.core.events.StartProjectEvent;

import org.greenrobot.eventbus.EventBus;

class ProjectsCursorAdapter extends SimpleCursorAdapter {

  ProjectsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
    super(context, layout, c, from, to, flags);
  }

  @Override
  public void bindView(View view, final Context context, Cursor cursor) {
    // super fills the mapped columns first; the rest of this method only adjusts visibility,
    // colours and the click listener.
    super.bindView(view, context, cursor);

    // Captured as final so the click listener posts this row's id, whatever the view shows later.
    final long id = cursor.getLong(cursor.getColumnIndex("_id"));

    ImageView isDefault = (ImageView) view.findViewById(R.id.is_default);
    SharedPreferences prefs = context.getSharedPreferences("ClientPrefs", Context.MODE_PRIVATE);
    // Missing preferences read as -1, so the marker appears only when a stored default id equals
    // this row's id.
    isDefault.setVisibility((prefs.getLong("pref_default_project", -1L) == id) ? View.VISIBLE : View.GONE);

    ImageButton action = (ImageButton) view.findViewById(R.id.action);
    TextView label = (TextView) view.findViewById(R.id.label);

    // The list sets the activated state on its checked row. Views are recycled, so each branch
    // resets what the other branch changes, and clearing the listener stops a recycled row from
    // starting a stale project.
    if (view.isActivated()) {
      isDefault.setVisibility(View.GONE);
      action.setVisibility(View.VISIBLE);
      action.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          EventBus.getDefault().post(new StartProjectEvent(id));
        }
      });
      view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.item_activated, null));
      action.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.item_text_activated, null));
      label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.item_text_activated, null));
    } else {
      action.setVisibility(View.GONE);
      action.setOnClickListener(null);
      view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), android.R.color.transparent, null));
      isDefault.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.item_text, null));
      label.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.item_text, null));
    }
  }
}
