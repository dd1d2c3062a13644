/*
 * Edits one project's connection settings as a preference screen backed by the database. onCreate
 * loads the project by the id in its arguments, or from saved state, or creates a new one. It then
 * inflates one of two preference layouts, chosen by whether the device is on Ethernet, and builds
 * text validators for the label, host and port fields. onCreateView fills each summary from the
 * project and routes every change through onPreferenceChange, which updates summaries and the
 * action bar subtitle. Validators are attached in onResume and detached in onPause, and the host
 * must be an AppCompatActivity that implements ProjectFragmentListener.
 */
package com.application.core;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.util.PatternsCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.application.core.database.DatabaseHelper;
import com.application.core.objects.BaseProject;
import com.application.core.objects.Project;
import com.application.core.preferences.DatabaseCheckBoxPreference;
import com.application.core.preferences.DatabaseEditTextPreference;
import com.application.core.preferences.DatabaseSSIDPreference;
import com.application.core.preferences.TextValidator;

public class ProjectFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
  /**
   * Argument and saved-state key holding the database id of the project being edited.
   */
  public static final String PROJECT_ID = "project_id";
  public static final String TAG_PROJECT = "tag_project";
  /**
   * Preference keys must match the keys in the preference XML, since findPreference looks
   * preferences up by these strings and onPreferenceChange switches on them.
   */
  public static final String KEY_PREF_LABEL = "label";
  public static final String KEY_PREF_USERNAME = "username";
  public static final String KEY_PREF_PASSWORD = "password";
  public static final String KEY_PREF_HOST = "host";
  public static final String KEY_PREF_PORT = "port";
  public static final String KEY_PREF_HTTPS = "https";
  public static final String KEY_PREF_SSID = "ssid";
  public static final String KEY_PREF_REMOTE_HOST = "remoteHost";
  public static final String KEY_PREF_REMOTE_PORT = "remotePort";
  public static final String KEY_PREF_REMOTE_HTTPS = "remoteHttps";
  private static final String TAG = "ProjectFragment";
  /**
   * Chosen in onCreate: the edit title when the fragment has arguments, the new-project title
   * otherwise.
   */
  private String title;
  private ProjectFragmentListener listener;
  /**
   * Loaded or created in onCreate, then read for summaries, the subtitle and the id saved on
   * recreation.
   */
  private BaseProject project;
  /**
   * Edit views and their validators; the port and remote ones stay null when the inflated layout
   * has no such preference, so every later use checks for null.
   */
  private EditText mPrefLabelEdit;
  private TextValidator mPrefLabelEditTextValidator;
  private EditText mPrefHostEdit;
  private TextValidator mPrefHostEditTextValidator;
  private EditText mPrefPortEdit;
  private TextValidator mPrefPortEditTextValidator;
  private EditText mPrefRemoteHostEdit;
  private TextValidator mPrefRemoteHostEditTextValidator;
  private EditText mPrefRemotePortEdit;
  private TextValidator mPrefRemotePortEditTextValidator;

  /**
   * Opens an existing project: the id travels in the arguments, so onCreate takes the edit branch,
   * and arguments survive recreation.
   */
  public static ProjectFragment newInstance(long projectId) {
    ProjectFragment projectFragment = new ProjectFragment();

    Bundle bundle = new Bundle();
    bundle.putLong(PROJECT_ID, projectId);
    projectFragment.setArguments(bundle);

    return projectFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    // Arguments take priority over saved state. Without arguments the fragment edits a new
    // project, and the saved id stops a recreated fragment from creating a second row.
    if (getArguments() != null) {
      long projectId = getArguments().getLong(PROJECT_ID);
      project = DatabaseHelper.getInstance(getActivity()).getProject(projectId);
      title = getString(R.string.project_edit);
    } else {
      if (savedInstanceState != null) {
        long projectId = savedInstanceState.getLong(PROJECT_ID);
        project = DatabaseHelper.getInstance(getActivity()).getProject(projectId);
      } else {
        project = DatabaseHelper.getInstance(getActivity()).createProject();
      }
      title = getString(R.string.project_new);
    }

    // findPreference returns null for keys absent from the inflated layout, which is why the
    // optional keys below are null-checked.
    if (ConnectivityBroadcastReceiver.isEthernet(getActivity())) {
      addPreferencesFromResource(R.xml.project_ethernet);
    } else {
      addPreferencesFromResource(R.xml.project);
    }

    // Label and host are cast and used without a null check, so both layouts must define them.
    mPrefLabelEdit = ((DatabaseEditTextPreference) findPreference(KEY_PREF_LABEL)).getEditText();
    mPrefLabelEditTextValidator = new TextValidator(mPrefLabelEdit) {
      @Override
      public void validate(TextView textView, String text) {
        // Only an empty label is flagged; any other text passes.
        if (text.isEmpty()) {
          textView.setError(getString(R.string.error_invalid_label));
        }
      }
    };
    mPrefHostEdit = ((DatabaseEditTextPreference) findPreference(KEY_PREF_HOST)).getEditText();
    mPrefHostEditTextValidator = new TextValidator(mPrefHostEdit) {
      @Override
      public void validate(TextView textView, String text) {
        // The whole text must match the domain-name pattern, a host name or IP address, so an
        // empty host is flagged too.
        if (!PatternsCompat.DOMAIN_NAME.matcher(text).matches()) {
          textView.setError(getString(R.string.error_invalid_host));
        }
      }
    };
    DatabaseEditTextPreference portPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_PORT);
    if (portPreference != null) {
      mPrefPortEdit = portPreference.getEditText();
      mPrefPortEditTextValidator = new TextValidator(mPrefPortEdit) {
        @Override
        public void validate(TextView textView, String text) {
          // An empty port is allowed because the summary then falls back to 80 or 443. For
          // example, "8080" passes, "70000" parses but fails the range check, and "abc" throws and
          // is flagged.
          if (!text.isEmpty()) {
            int port;
            try {
              port = Integer.parseInt(text);
            } catch (NumberFormatException e) {
              textView.setError(getString(R.string.error_invalid_port));
              // Returning here stops the range check from running on a value that never parsed.
              return;
            }
            if (port < 1 || port > 65535) {
              textView.setError(getString(R.string.error_invalid_port));
            }
          }
        }
      };
    }
    DatabaseEditTextPreference remoteHostPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_HOST);
    if (remoteHostPreference != null) {
      mPrefRemoteHostEdit = remoteHostPreference.getEditText();
      mPrefRemoteHostEditTextValidator = new TextValidator(mPrefRemoteHostEdit) {
        @Override
        public void validate(TextView textView, String text) {
          // Same host rule as the local host field.
          if (!PatternsCompat.DOMAIN_NAME.matcher(text).matches()) {
            textView.setError(getString(R.string.error_invalid_host));
          }
        }
      };
    }
    DatabaseEditTextPreference remotePortPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_PORT);
    if (remotePortPreference != null) {
      mPrefRemotePortEdit = remotePortPreference.getEditText();
      mPrefRemotePortEditTextValidator = new TextValidator(mPrefRemotePortEdit) {
        @Override
        public void validate(TextView textView, String text) {
          // Same rule as the local port: empty is allowed, otherwise an integer from 1 to 65535.
          if (!text.isEmpty()) {
            int port;
            try {
              port = Integer.parseInt(text);
            } catch (NumberFormatException e) {
              textView.setError(getString(R.string.error_invalid_port));
              return;
            }
            if (port < 1 || port > 65535) {
              textView.setError(getString(R.string.error_invalid_port));
            }
          }
        }
      };
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Summaries start from the stored values, and registering this fragment on each preference
    // makes onPreferenceChange the one place where summaries follow edits.
    DatabaseEditTextPreference labelPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_LABEL);
    labelPreference.setSummary(project.getLabel());
    labelPreference.setOnPreferenceChangeListener(this);
    DatabaseEditTextPreference usernamePreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_USERNAME);
    usernamePreference.setSummary(project.getUsername());
    usernamePreference.setOnPreferenceChangeListener(this);
    findPreference(KEY_PREF_PASSWORD).setOnPreferenceChangeListener(this);
    DatabaseEditTextPreference hostPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_HOST);
    hostPreference.setSummary(project.getLocalHost());
    hostPreference.setOnPreferenceChangeListener(this);
    DatabaseEditTextPreference portPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_PORT);
    if (portPreference != null) {
      portPreference.setSummary(getPortSummary());
      portPreference.setOnPreferenceChangeListener(this);
    }
    // HTTPS checkboxes have no summary of their own; they are listened to because they change the
    // default shown in the port summaries.
    DatabaseCheckBoxPreference httpsPreference = (DatabaseCheckBoxPreference) findPreference(KEY_PREF_HTTPS);
    if (httpsPreference != null) {
      httpsPreference.setOnPreferenceChangeListener(this);
    }
    DatabaseSSIDPreference ssidPreference = (DatabaseSSIDPreference) findPreference(KEY_PREF_SSID);
    if (ssidPreference != null) {
      // Stored SSIDs are formatted with Project.printableSSIDs; onPreferenceChange uses the same
      // formatter, so the text looks the same before and after an edit.
      ssidPreference.setSummary(Project.printableSSIDs(project.getSSIDs()));
      ssidPreference.setOnPreferenceChangeListener(this);
    }
    DatabaseEditTextPreference remoteHostPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_HOST);
    if (remoteHostPreference != null) {
      remoteHostPreference.setSummary(project.getRemoteHost());
      remoteHostPreference.setOnPreferenceChangeListener(this);
    }
    DatabaseEditTextPreference remotePortPreference = (DatabaseEditTextPreference) findPreference(KEY_PREF_REMOTE_PORT);
    if (remotePortPreference != null) {
      remotePortPreference.setSummary(getRemotePortSummary());
      remotePortPreference.setOnPreferenceChangeListener(this);
    }
    DatabaseCheckBoxPreference remoteHttpsPreference = (DatabaseCheckBoxPreference) findPreference(KEY_PREF_REMOTE_HTTPS);
    if (remoteHttpsPreference != null) {
      remoteHttpsPreference.setOnPreferenceChangeListener(this);
    }

    // Summaries and listeners are set on preferences that onCreate already inflated, before super
    // builds the list view from them.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle saveBundle) {
    // Saves the id so the saved-state branch of onCreate reloads this same project instead of
    // creating another.
    saveBundle.putLong(PROJECT_ID, project.getId());
    super.onSaveInstanceState(saveBundle);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.project, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Title and subtitle are set here and cleared in onStop, so they show only while this fragment
    // is started.
    if (getActionBar() != null) {
      getActionBar().setTitle(title);
      getActionBar().setSubtitle(project.getLabel());
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (getActionBar() != null) {
      getActionBar().setTitle(null);
      getActionBar().setSubtitle(null);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast fails at attach time with a message naming the activity, not later at the first
    // menu click.
    try {
      listener = (ProjectFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement ProjectFragmentListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment keeps no reference to an activity it has left.
    listener = null;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_search:
        listener.onSearchSelected();

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPreferenceChange(final Preference preference, final Object newValue) {
    // The new value stays out of the log: it may be the password.
    Log.d(TAG, "onPreferenceChange(" + preference.getKey() + ")");
    switch (preference.getKey()) {
      // There is no break here: a label change sets the subtitle, then falls through so its
      // summary is updated too.
      case KEY_PREF_LABEL:
        getActionBar().setSubtitle((String) newValue);
      case KEY_PREF_USERNAME:
      case KEY_PREF_HOST:
      case KEY_PREF_REMOTE_HOST:
        preference.setSummary((String) newValue);
        break;
      case KEY_PREF_PORT:
        preference.setSummary(getPortSummary((String) newValue));
        break;
      // Toggling HTTPS changes the port's default display. With the stored port 0, a checked box
      // shows "443" and an unchecked one "80"; a nonzero stored port is shown as is.
      case KEY_PREF_HTTPS:
        findPreference(KEY_PREF_PORT).setSummary(getPortSummary((boolean) newValue));
        break;
      case KEY_PREF_REMOTE_PORT:
        preference.setSummary(getRemotePortSummary((String) newValue));
        break;
      case KEY_PREF_REMOTE_HTTPS:
        findPreference(KEY_PREF_REMOTE_PORT).setSummary(getRemotePortSummary((boolean) newValue));
        break;
      case KEY_PREF_SSID:
        // The new SSID value arrives as a string, so it is parsed with Project.toSSIDs before
        // being formatted like the initial summary.
        preference.setSummary(Project.printableSSIDs(Project.toSSIDs((String) newValue)));
        break;
    }
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Added on resume and removed on pause, so each edit view carries at most one copy of its
    // validator at a time.
    mPrefLabelEdit.addTextChangedListener(mPrefLabelEditTextValidator);
    mPrefHostEdit.addTextChangedListener(mPrefHostEditTextValidator);
    if (mPrefPortEdit != null) {
      mPrefPortEdit.addTextChangedListener(mPrefPortEditTextValidator);
    }
    if (mPrefRemoteHostEdit != null) {
      mPrefRemoteHostEdit.addTextChangedListener(mPrefRemoteHostEditTextValidator);
    }
    if (mPrefRemotePortEdit != null) {
      mPrefRemotePortEdit.addTextChangedListener(mPrefRemotePortEditTextValidator);
    }
  }

  @Override
  public void onPause() {
    mPrefLabelEdit.removeTextChangedListener(mPrefLabelEditTextValidator);
    mPrefHostEdit.removeTextChangedListener(mPrefHostEditTextValidator);
    if (mPrefPortEdit != null) {
      mPrefPortEdit.removeTextChangedListener(mPrefPortEditTextValidator);
    }
    if (mPrefRemoteHostEdit != null) {
      mPrefRemoteHostEdit.removeTextChangedListener(mPrefRemoteHostEditTextValidator);
    }
    if (mPrefRemotePortEdit != null) {
      mPrefRemotePortEdit.removeTextChangedListener(mPrefRemotePortEditTextValidator);
    }
    // The listeners are removed before super.onPause runs.
    super.onPause();
  }

  /**
   * Casts the host to AppCompatActivity; this returns null when the activity has no support action
   * bar, which onStart and onStop check.
   */
  private ActionBar getActionBar() {
    return ((AppCompatActivity) getActivity()).getSupportActionBar();
  }

  /**
   * The single-argument overloads fill in the missing piece from the project. A stored port of 0
   * means unset and becomes an empty string.
   */
  private String getPortSummary() {
    return getPortSummary(project.getLocalPort() == 0 ? "" : String.valueOf(project.getLocalPort()),
        project.isLocalHttps());
  }

  private String getPortSummary(String port) {
    return getPortSummary(port, project.isLocalHttps());
  }

  private String getPortSummary(boolean https) {
    return getPortSummary(project.getLocalPort() == 0 ? "" : String.valueOf(project.getLocalPort()), https);
  }

  /**
   * An empty port shows the scheme default: ("", true) gives "443", ("", false) gives "80", and
   * ("8080", either) gives "8080". The text itself is not validated here.
   */
  private String getPortSummary(String port, boolean https) {
    if (port.isEmpty()) {
      return https ? "443" : "80";
    } else {
      return port;
    }
  }

  /**
   * Same scheme as the local port summary, using the project's remote port and remote HTTPS flag.
   */
  private String getRemotePortSummary() {
    return getRemotePortSummary(project.getRemotePort() == 0 ? "" : String.valueOf(project.getRemotePort()),
        project.isRemoteHttps());
  }

  private String getRemotePortSummary(String port) {
    return getRemotePortSummary(port, project.isRemoteHttps());
  }

  private String getRemotePortSummary(boolean https) {
    return getRemotePortSummary(project.getRemotePort() == 0 ? "" : String.valueOf(project.getRemotePort()), https);
  }

  private String getRemotePortSummary(String port, boolean https) {
    if (port.isEmpty()) {
      return https ? "443" : "80";
    } else {
      return port;
    }
  }

  /**
   * Implemented by the host activity, which receives the search menu click.
   */
  interface ProjectFragmentListener {
    void onSearchSelected();
  }
}
