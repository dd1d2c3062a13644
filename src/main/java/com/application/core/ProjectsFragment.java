/*
 * Lists the projects stored in the database and lets the user select one to act on. The list is
 * single-choice, and the selection drives both the options menu, through onPrepareOptionsMenu, and
 * the row look in ProjectsCursorAdapter. Most menu actions go to the host activity through
 * ProjectsFragmentListener; share and clear act on the selected project here. While started, the
 * fragment is registered on the EventBus and redraws after a StartProjectEvent.
 */
package com.application.core;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.application.core.database.DatabaseHelper;
import com.application.core.events.StartProjectEvent;
import com.application.core.objects.BaseProject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProjectsFragment extends ListFragment {
  public static final String TAG_PROJECTS_FRAGMENT = "tag_projects_fragment";

  private ShareActionProvider shareActionProvider;
  private Intent shareIntent;

  private Cursor cursor;
  private ProjectsCursorAdapter adapter;
  private ProjectsFragmentListener listener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The label column is mapped to the row's label view; the cursor must also carry an "_id"
    // column, which CursorAdapter needs and the adapter reads.
    cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
    adapter = new ProjectsCursorAdapter(getActivity(), R.layout.project_list_item, cursor,
        new String[]{"label"}, new int[]{R.id.label}, 0);

    // Single choice makes the checked ids the selection used everywhere; CursorAdapter supplies
    // stable ids, which getCheckedItemIds needs.
    getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    setListAdapter(adapter);
    setEmptyText(getString(R.string.projects_empty_text));
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registered here and unregistered in onStop, so events arrive only while the fragment is
    // started.
    EventBus.getDefault().register(this);
    getActionBar().setDisplayShowTitleEnabled(true);
    getActionBar().setTitle(R.string.projects_title);

    // Reloads the list so changes made on other screens appear. changeCursor closes the previous
    // cursor, and the selection and menu are reset to match.
    cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
    adapter.changeCursor(cursor);
    getListView().clearChoices();
    getActivity().invalidateOptionsMenu();
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);

    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // A new view opens its own cursor in onActivityCreated; this one is closed with its view.
    adapter.changeCursor(null);
    super.onDestroyView();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (ProjectsFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement ProjectsFragmentListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onListItemClick(final ListView listView, final View view, int position, long id) {
    // Rebuilding the menu re-runs onPrepareOptionsMenu for the new selection; notifying the
    // adapter rebinds rows, so the activated row shows its start button.
    getActivity().invalidateOptionsMenu();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.projects, menu);

    /* Set up share action provider */
    MenuItem shareItem = menu.findItem(R.id.share);
    shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
    // Starts without a stream; the file URI is added when the share item is selected.
    shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("application/octet-stream");
    shareActionProvider.setShareIntent(shareIntent);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    // getListView needs the content view, so this returns before it exists.
    if (getView() == null) {
      return;
    }

    // Item visibility changes only when exactly one row is checked; editing, deleting, downloading
    // and sharing then follow whether the project is writeable.
    if (getListView().getCheckedItemCount() == 1) {
      menu.findItem(R.id.clear).setVisible(true);
      BaseProject selectedProject = getSelectedProject();
      if (selectedProject != null) {
        menu.findItem(R.id.edit).setVisible(selectedProject.isWriteable());
        menu.findItem(R.id.delete).setVisible(selectedProject.isWriteable());
        menu.findItem(R.id.download).setVisible(selectedProject.isWriteable());
        menu.findItem(R.id.share).setVisible(selectedProject.isWriteable());
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.projects_add:
        listener.onProjectAdd();

        return true;
      case R.id.edit:
        // Edit uses only the first checked id and does nothing when none is checked.
        long[] checked = getListView().getCheckedItemIds();
        if (checked.length > 0) {
          listener.onProjectEdit(checked[0]);
        }

        return true;
      case R.id.delete:
        checked = getListView().getCheckedItemIds();
        // All checked ids are passed, which may be an empty array.
        listener.onProjectsDelete(checked);

        return true;
      case R.id.download:
        listener.onProjectDownload();

        return true;
      case R.id.share:
        BaseProject selectedProject = getSelectedProject();
        if (selectedProject != null) {
          Uri fileUri = selectedProject.getFileUri();
          shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
          shareActionProvider.setShareIntent(shareIntent);
        }

        return true;
      case R.id.projects_qrcode:
        // The QR code request always passes 0.
        listener.onProjectQrCode(0);

        return true;
      case R.id.clear:
        BaseProject project = getSelectedProject();
        if (project != null) {
          // Clear acts directly on a project freshly loaded from the database.
          project.clear();
        }

        return true;
      // Home is consumed with no action, so it is not passed on to super.
      case android.R.id.home:

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private ActionBar getActionBar() {
    // The host must be MainActivity for this cast to succeed.
    return ((MainActivity) getActivity()).getSupportActionBar();
  }

  public SharedPreferences getPreferences() {
    return getActivity().getSharedPreferences("ClientPrefs", Context.MODE_PRIVATE);
  }

  public BaseProject getSelectedProject() {
    // Loads the project from the database by the first checked id on every call, and returns null
    // when nothing is selected.
    long[] checkedItemIds = getListView().getCheckedItemIds();
    if (checkedItemIds.length > 0) {
      return DatabaseHelper.getInstance(getActivity()).getProject(checkedItemIds[0]);
    } else {
      return null;
    }
  }

  /**
   * Repeats the reload steps from onStart for callers outside the lifecycle.
   */
  public void refresh() {
    cursor = DatabaseHelper.getInstance(getActivity()).getProjects();
    adapter.changeCursor(cursor);
    getListView().clearChoices();
    getActivity().invalidateOptionsMenu();
  }

  @Subscribe
  public void onStartProjectEvent(StartProjectEvent event) {
    getActivity().invalidateOptionsMenu();
    adapter.notifyDataSetChanged();
  }

  /**
   * Implemented by the host activity; onAttach enforces this.
   */
  public interface ProjectsFragmentListener {
    void onProjectAdd();

    void onProjectEdit(long projectId);

    void onProjectsDelete(long[] projectIds);

    void onProjectDownload();

    void onProjectQrCode(int share);
  }
}
