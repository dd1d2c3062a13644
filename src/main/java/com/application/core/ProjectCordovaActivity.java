/*
 * Hosts one stored project in a Cordova web view and runs its loading chain: configuration first,
 * then an optional database download, then an optional suite download, and finally the project
 * URL. The activity passes itself to each BaseProject load call, and each callback picks the next
 * step or ends the activity with an error or cancel result. A loading flag stops loads from
 * overlapping; it is cleared once a URL goes to the web view or a dialog restarts the chain. It
 * also runs a fading toolbar menu, a progress overlay, reloads driven by connectivity changes, and
 * certificate prompts that arrive over EventBus.
 */
package com.application.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.application.core.database.DatabaseHelper;
import com.application.core.dialogs.AboutDialogFragment;
import com.application.core.events.ShowSSLDialogEvent;
import com.application.core.objects.BaseProject;
import com.application.core.objects.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProjectCordovaActivity extends CordovaActivity
		implements BaseProject.LoadConfigurationHandler, BaseProject.LoadDatabaseHandler, BaseProject.LoadSuiteHandler, View.OnTouchListener {

	private static final String TAG = "ProjectCordovaActivity";
	
	/**
	 * RESULT_ERROR intents carry the text in the "message" extra; RESULT_RELOAD carries
	 * "project_id" so the caller can reopen the same project after a clear.
	 */
	public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;
	public static final int RESULT_RELOAD = Activity.RESULT_FIRST_USER+1;
	
	/**
	 * Milliseconds of the last back press that showed the exit warning; starting at 0 makes the
	 * first press always count as the first of a pair.
	 */
	private long lastBackPressTime = 0;

	private BaseProject project;
	private View progressContainer;
	private Toolbar toolbar;
	private boolean toolbarShown;
	/**
	 * True from loadProject until a URL is handed to the web view; while it is true, loadProject
	 * does nothing.
	 */
	private boolean loading;

	/**
	 * Last connectivity status handled; null until the first callback, so the first status is
	 * always processed.
	 */
	private ConnectivityBroadcastReceiver.Status connectivityStatus;
	private ConnectivityBroadcastReceiver connectivityChange = new ConnectivityBroadcastReceiver(this,
		new ConnectivityBroadcastReceiver.ConnectivityChangeListener() {

			@Override
			public void connectivityChanged(ConnectivityBroadcastReceiver.Status status) {

				// Repeated broadcasts with the same status are ignored, so one network change
				// triggers at most one action.
				if (connectivityStatus == status) {
					return;
				}

				connectivityStatus = status;

				Configuration configuration = project.getConfiguration();

				// With no configuration loaded yet there is nothing to notify; the load that is
				// running decides what happens.
				if (configuration == null) {
					return;
				}

				// A theme that supports JavaScript reloads gets the status ordinal through
				// themeManager; otherwise any non-disconnected status starts a full reload, and a
				// disconnect does nothing.
				if (configuration.isJsReloadSupported()) {
					appView.loadUrl("javascript:themeManager.changeNetworkStatus(" + status.ordinal() + ")");
				} else if (status != ConnectivityBroadcastReceiver.Status.DISCONNECTED) {
					loadProject();
				}

			}

		}
	);

	@Override
	public void onStart() {

		super.onStart();

		// The subscriber is registered only between onStart and onStop, so SSL dialog events reach
		// this activity only while it is started.
		EventBus.getDefault().register(this);

	}

	@Override
	public void onStop() {

		EventBus.getDefault().unregister(this);

		super.onStop();

	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Any touch on the web view hides the toolbar; returning false leaves the touch for the
		// web view to handle.
		setToolbarShown(false);
		view.performClick();
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		doRequestedOrientation(this);

		// Saved state wins over the launch intent; -1 stays only when neither bundle exists, while
		// a bundle without the key gives getLong's default of 0.
		long projectId = -1;

		if (savedInstanceState != null) {
			projectId = savedInstanceState.getLong("project_id");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				projectId = extras.getLong("project_id");
			}
		}

		// The project is read before init because createViews, which init calls, sets the toolbar
		// title from its label.
		project = DatabaseHelper.getInstance(this).getProject(projectId);

		if (appView == null) {
			// init runs only when no web view exists yet; the client is then replaced so
			// certificate errors go through CertificatesCordovaWebViewClient.
			init();
			((SystemWebView)appView.getView()).setWebViewClient(new CertificatesCordovaWebViewClient((SystemWebViewEngine)appView.getEngine()));
		}

		appView.getView().setOnTouchListener(this);

		// Cookies are set before loadProject so the first request to the host already carries the
		// credentials.
		injectLoginCookies();
		loadProject();
		
	}

	@Override
	public void onDestroy() {
		// When leaving we make sure there are no remaining http request...
		project.cancelAllRequests();
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onShowSSLDialogEvent(ShowSSLDialogEvent event) {
		// A local-content project whose certificate the project trusts continues without asking;
		// every other case prompts the user.
		if (project.usingLocalContent() && isTrusted(event.error)) {
			event.handler.proceed();
		} else {
			showInstallCADialog(event.handler, event.error);
		}
	}

	/**
	 * Phones without a setting are locked to portrait; tablets rotate freely when canRotate
	 * allows, and are otherwise locked to landscape.
	 */
	public static void doRequestedOrientation(Activity activity) {

		// Setting orientation as configured

		switch (SettingsFragment.getOrientation(activity)) {
			case "portrait":
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case "landscape":
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				if (!MainApplication.isTablet()) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (MainApplication.canRotate()) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
		}
	}

	@Override
	protected void createViews() {

		super.createViews();

		// The custom layout is inflated into the web view's parent so the toolbar and progress
		// overlay sit beside the web view in the same container.
		ViewGroup parent = (ViewGroup)appView.getView().getParent();
		View root = getLayoutInflater().inflate(R.layout.view_custom, parent);

		progressContainer = root.findViewById(R.id.progressContainer);
		toolbar = (Toolbar) root.findViewById(R.id.toolbar);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.menu_about: {
						AboutDialogFragment.newInstance().show(getFragmentManager(), "tag_about");
						return true;
					}
					// Clears cache, history, cookies and web storage, records RESULT_RELOAD with
					// the project id for when the activity finishes, blanks the page and clears
					// loading so a later load can start.
					case R.id.menu_clear: {
						// Clearing
						appView.clearCache();
						appView.clearHistory();
						removeAllCookies();
						WebStorage.getInstance().deleteAllData();
						// Reloading
						Intent intent = new Intent();
						intent.putExtra("project_id", project.getId());
						setResult(RESULT_RELOAD, intent);
						loadUrl("about:blank");
						loading = false;
						return true;
					}
					case R.id.menu_favorite:
						appView.loadUrl("javascript:themeManager.favouriteLoad();");
						setToolbarShown(false);
						return true;
					case R.id.menu_home:
						appView.loadUrl("javascript:themeManager.homeLoad();");
						setToolbarShown(false);
						return true;
					case R.id.menu_refresh:
						loadProject();
						setToolbarShown(false);
						return true;
				}
				return false;
			}
		});

		Menu menu = toolbar.getMenu();
		// Items are cleared before inflating so a second createViews does not duplicate the menu.
		menu.clear();

		MenuInflater inflater = new SupportMenuInflater(toolbar.getContext());
		inflater.inflate(R.menu.toolbar, menu);

		toolbar.setTitle(project.getLabel());
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The keep-screen-on setting is applied both ways, so turning it off also removes an
		// earlier flag.
		if (SettingsFragment.getKeepScreenOn(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The project id is saved next to the web view state so onCreate reopens the same project
		// after recreation.
		outState.putLong("project_id", project.getId());
		((WebView)appView.getView()).saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		((WebView)appView.getView()).restoreState(savedInstanceState);
	}

	@Override
	protected void loadConfig() {
		super.loadConfig();
		// Fullscreen from the app settings overrides what the Cordova config loaded before Cordova
		// applies its preferences.
		preferences.set("Fullscreen", SettingsFragment.getFullscreen(this));
	}

	@Override
	protected void onPause() {
		// The receiver is registered in onResume and removed here, so registrations stay paired.
		unregisterReceiver(connectivityChange);
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		registerReceiver(connectivityChange, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// On resume, the page re-enables object change requests and idle scheduling on objM if
		// present; if objM is undefined, the page reloads itself.
		appView.loadUrl("javascript:" +
				"if(typeof(objM) != 'undefined'){" +
				"if(objM && objM.setEnableRequestChanges4Objects){" +
				"objM.setEnableRequestChanges4Objects(true,true);" +
				"}if(objM && objM.requestGESAScheduleIdle){" +
				"objM.requestGESAScheduleIdle();" +
				"}}else{" +
				"console.error('onResume: objM is undefined... we need to reload!!');" +
				"location.reload();" +
				"}");

	}

	// Every database name resolves to the project's own database file.
	@Override
	public File getDatabasePath(String name) {
		return project.getDatabaseFile();
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {

		// The friendly text replaces the raw description before super runs, so both Cordova and
		// the error result see it.
		description = humanFriendlyDescription(errorCode, description);

		super.onReceivedError(errorCode, description, failingUrl);

		Intent intent = new Intent();
		intent.putExtra("message", description);
		setResult(RESULT_ERROR, intent);
		finish();

	}

	/**
	 * Four known codes map to fixed strings, and any other code puts the raw description into the
	 * generic message. It uses the toolbar context, so createViews must have run.
	 */
	private String humanFriendlyDescription(int errorCode, String description) {
		switch (errorCode) {
			case WebViewClient.ERROR_HOST_LOOKUP:
				return toolbar.getContext().getString(R.string.net_error_host_lookup);
			case WebViewClient.ERROR_CONNECT:
				return toolbar.getContext().getString(R.string.net_error_connect);
			case WebViewClient.ERROR_FILE_NOT_FOUND:
				return toolbar.getContext().getString(R.string.net_error_file_not_found);
			case WebViewClient.ERROR_TIMEOUT:
				return toolbar.getContext().getString(R.string.net_error_timeout);
			default:
				return String.format(toolbar.getContext().getString(R.string.net_error_generic), description);
		}
	}

	@Override
	public void onConfigurationReady(Configuration configuration) {
		// Chain choice: a required database goes database then suite; local content goes straight
		// to the suite; anything else loads the project URL now.
		toolbar.getMenu().findItem(R.id.menu_favorite).setVisible(configuration.showFavouritesInContextMenu());
		if (configuration.dbIsRequired()) {
			project.loadDatabase(this);
		} else if (project.usingLocalContent()) {
			project.loadSuite(this);
		} else {
			setProgressText(R.string.message_loading_project);
			loadUrl(project.getUrl());
			loading = false;
		}
	}

	@Override
    public void onConfigurationFailed(String message, boolean sslError) {
        // A certificate failure offers to accept the certificate; any other failure ends the
        // activity with the message.
        if (sslError) {
            showAcceptOrDeclineCertificateDialog();
        } else {
			Intent intent = new Intent();
			intent.putExtra("message", message);
            setResult(RESULT_ERROR, intent);
            finish();
        }
    }

	@Override
	public void onDatabaseReady(File file) {

		// With local content the chain goes on to the suite; otherwise the upgrade dialog leads to
		// the host URL.
		if (project.usingLocalContent()) {
			project.loadSuite(this);
		} else {
			showUpgradeServerDialog();
		}

	}

    @Override
    public void onDatabaseProgress(double progress) {
        // The progress fraction becomes a whole percent, for example 0.456 → 46; Locale.US keeps
        // the digits ASCII.
        setProgressText(String.format(Locale.US, getString(R.string.message_downloading_database), Math.round(progress * 100)));
    }

    @Override
    public void onDatabaseFailed(String message, boolean sslError, boolean allowRetry) {
        // Certificate failures come first; retryable failures ask to retry; the rest end the
        // activity with RESULT_ERROR.
        if (sslError) {
            showAcceptOrDeclineCertificateDialog();
		} else if (allowRetry) {
            showRetryDialog();
        } else {
			Intent intent = new Intent();
			intent.putExtra("message", message);
            setResult(RESULT_ERROR, intent);
            finish();
        }
    }

    @Override
    public void onLoadSuiteSucceeded(File file) {
        setProgressText(R.string.message_loading_project);
        loadUrl(project.getUrl());
        // loading is cleared once the URL is handed over, so refresh or a connectivity change can
        // start a new chain.
        loading = false;
    }

    @Override
    public void onLoadSuiteProgress(double progress) {
        setProgressText(String.format(Locale.US, getString(R.string.message_downloading_suite), Math.round(progress * 100)));
    }

    @Override
    public void onLoadSuiteFailed(int code, boolean sslError, boolean allowRetry, String message) {
        if (sslError) {
            showAcceptOrDeclineCertificateDialog();
        } else if (allowRetry) {
            showRetryDialog();
        } else {
            // A failure that is neither a certificate error nor retryable offers loading the host
            // URL instead of the suite.
            showRegenerateSuiteDialog();
        }
    }

    @Override
    public void onExtractSuiteProgress(int files) {
        setProgressText(String.format(Locale.US, getString(R.string.message_unarchiving_suite), files));
    }
	
	private void removeAllCookies() {
		
		CookieManager cookieManager = CookieManager.getInstance();
		
		// Before Lollipop a CookieSyncManager instance must exist before the cookie calls, and
		// removeAllCookie is the only API there; newer versions take a callback, passed as null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
			cookieManager.removeAllCookie();
		} else {
			cookieManager.removeAllCookies(null);
		}
		
	}
	
	/* Leaving needs a second back press within two seconds; the first one
	 * shows a warning and the toolbar.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// Example: warned at t=10000; a press at 11500 tests 10000 < 9500, which is false, so
			// it leaves; a press at 12500 tests 10000 < 10500, which is true, so it warns again.
			if (lastBackPressTime < System.currentTimeMillis() - 2000) {
				lastBackPressTime = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.warn_exit), Toast.LENGTH_SHORT).show();
				setToolbarShown(true);
			} else {
				onBackPressed();
			}
			// The back key-up event is consumed here in both branches, so super never receives it.
			return true;
		}
		
		return super.dispatchKeyEvent(event);
		
	}
	
	public void setProgressShown(boolean value) {
		// progressContainer exists only after createViews, so this cannot be called earlier.
		progressContainer.setVisibility(value ? View.VISIBLE : View.GONE);
	}
	
	public void setProgressText(CharSequence text) {
		((TextView)progressContainer.findViewById(R.id.progressText)).setText(text);
	}
	
	public void setProgressText(int resid) {
		((TextView)progressContainer.findViewById(R.id.progressText)).setText(resid);
	}
	
	private void setToolbarShown(boolean shown) {
		// Asking for the state already shown returns early, so touches do not replay the fade
		// animation.
		if (toolbarShown == shown) {
			return;
		}
		toolbarShown = shown;
		if (shown) {
			toolbar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			toolbar.setVisibility(View.VISIBLE);
		} else {
			toolbar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			toolbar.setVisibility(View.GONE);
		}
	}

	private void loadProject() {
		// Calls made while a chain is running are dropped, so callers that want a restart clear
		// loading first.
		if (!loading) {
			loading = true;
			setProgressShown(true);
			setProgressText(R.string.message_downloading_configuration);
			project.loadConfiguration(this);
		}
	}
	
	public void reload() {
		// This loads project reusing the same database or suite.
		loadUrl(project.getUrl());
	}
	
	public void showRetryDialog() {

		// No dialog is shown on an activity that is already finishing.
		if (isFinishing()) {
			return;
		}

		new AlertDialog.Builder(ProjectCordovaActivity.this)
				.setTitle(R.string.error_retry_title)
				.setMessage(R.string.error_retry_message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// loading must be cleared first, or loadProject would ignore the retry.
						loading = false;
						loadProject();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				})
				.create()
				.show();
	}
	
	public void showRegenerateSuiteDialog() {

		if (isFinishing()) {
			return;
		}

		new AlertDialog.Builder(ProjectCordovaActivity.this)
				.setTitle(R.string.error_suite_title)
				.setMessage(R.string.error_suite_message)
				.setNeutralButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setProgressText(R.string.message_loading_project);
						// Falls back to the host URL, not the project URL; the dialog cannot be
						// cancelled, so the user must continue.
						loadUrl(project.getHostUrl());
						loading = false;
					}
				})
				.setCancelable(false)
				.create()
				.show();
	}
	
	public void showUpgradeServerDialog() {

		if (isFinishing()) {
			return;
		}

		new AlertDialog.Builder(ProjectCordovaActivity.this)
				.setTitle(R.string.warning_title)
				.setMessage(R.string.warning_upgrade_message)
				.setNeutralButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setProgressText(R.string.message_loading_project);
						loadUrl(project.getHostUrl());
						loading = false;
					}
				})
				.setCancelable(false)
				.create()
				.show();
		
	}
	
	public void showAcceptOrDeclineCertificateDialog() {

        new AlertDialog.Builder(ProjectCordovaActivity.this)
				.setTitle(R.string.ssl_error_dialog_title)
				.setMessage(R.string.ssl_dialog_body_certificate_invalid)
				.setPositiveButton(R.string.ssl_error_dialog_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loading = false;
						// The accepted certificate is recorded before the chain restarts, so the
						// retried configuration request can pass.
						project.trustAcceptedCertificate();
						loadProject();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				})
				.create()
				.show();

    }

	/**
	 * The prompt depends on whether a CA with the configured issuer is installed. Continue still
	 * checks trust through proceedIfTrusted, and declining or cancelling cancels the handler so
	 * the request does not stay pending.
	 */
	public void showInstallCADialog(final SslErrorHandler handler, final SslError error) {
		AlertDialog.Builder     builder     = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.ssl_error_dialog_title));
		if(isRootCAInstalled()){
			builder.setMessage(getResources().getString(R.string.ssl_error_dialog_body_update_server_crt));
			builder.setPositiveButton(getResources().getString(R.string.ssl_error_dialog_continue), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int which) {
					proceedIfTrusted(handler, error);
				}

			});
		}else{
			builder.setMessage(getResources().getString(R.string.ssl_error_dialog_body_install_CA));
			builder.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int which) {
					// installCertificates only launches the system installer; proceedIfTrusted
					// runs right after, without waiting for its result.
					if(!isRootCAInstalled()){
						installCertificates(ProjectCordovaActivity.this);
					}
					proceedIfTrusted(handler, error);
				}

			});
			builder.setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int which) {
					handler.cancel();
				}

			});
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				handler.cancel();
			}

		});
		builder.create().show();
	}

	// Proceeds only with a certificate that the CA signed or the user accepted; others are refused.
	private void proceedIfTrusted(SslErrorHandler handler, SslError error) {
		if (isTrusted(error)) {
			handler.proceed();
		} else {
			handler.cancel();
		}
	}

	private boolean isTrusted(SslError error) {
		try {
			// SslCertificate.getX509Certificate needs API 29; its saved state holds the encoding.
			byte[] encoded = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
			// The parsed certificate goes to project.isTrusted; any exception along the way, such
			// as missing bytes or a parse error, yields false.
			return project.isTrusted((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isRootCAInstalled() {
		try{
			// AndroidCAStore lists the device's CA certificates; load(null, null) must run before
			// aliases can be read.
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			if (ks != null) {
				String          alias;
				X509Certificate cert;
				ks.load(null, null);
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					cert = (X509Certificate) ks.getCertificate(alias);
					// Matches by substring of the issuer name against the ca_issuer string; any
					// exception leaves the result false.
					if(cert.getIssuerDN().getName().contains(getString(R.string.ca_issuer))) {
						return true;
					}
				}
			}
		}catch(Exception e){}
		return false;
	}

	/**
	 * Reads the raw resource, parses it as X.509 to get its encoding, and starts the KeyChain
	 * install with that certificate and a display name; any failure skips the install without
	 * telling the user.
	 */
	public static void installCertificates(Activity activity){
		Intent i = KeyChain.createInstallIntent();

		try{
			InputStream  inStream = activity.getResources().openRawResource(R.raw.rootca_v2);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while((len = inStream.read(buf)) != -1){
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			inStream.close();
			i.putExtra(KeyChain.EXTRA_CERTIFICATE,CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(out.toByteArray())).getEncoded());
			i.putExtra(KeyChain.EXTRA_NAME,activity.getString(R.string.ca_name));
			activity.startActivityForResult(i, 0);
		} catch(Exception e){}
	}
	
	private void injectLoginCookies() {

		// Before Lollipop a CookieSyncManager instance must exist before CookieManager is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}

		CookieManager cookieManager = CookieManager.getInstance();
		// Both credentials go in as separate cookies on the host URL, and every request to that
		// host then carries them.
		cookieManager.setCookie(project.getHostUrl(), "PASSWORD=" + project.getPassword());
		cookieManager.setCookie(project.getHostUrl(), "USERNAME=" + project.getUsername());

	}

}
