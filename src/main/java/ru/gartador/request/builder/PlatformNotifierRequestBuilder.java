/*
 * Base class for requests that report the client platform. The constructor reads the app version,
 * the dashboard and constants versions, the device id and the preinstalled key from the Context
 * once and stores them in fields. It then adds these values as parameters, together with OS type,
 * phone model and OS version. clear() empties the base parameters and adds the same values again
 * from the stored fields, so they survive reuse without asking the Context again. Subclasses
 * supply the operation.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import ru.gartador.Constants;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Format;
import ru.gartador.utils.RequestPerformer;

abstract class PlatformNotifierRequestBuilder extends RequestBuilder {
	public static final int APP_TYPE = 0;
	public static final int PLATFORM_TYPE = 8;

	/**
	 * Maximum length of the version name, passed to Format.trimString.
	 */
	private static final int MAXLEN_VERNAME = 100;
	/**
	 * When true, setOsType also adds dev_client=1.
	 */
	private static final boolean DEV_CLIENT = Constants.DEV_MODE;

	private String clientVersion;
	private String dashboardVersion;
	private String constantsVersion;
	private String imei;
	private String preinstalledKey;

	private void setOsType() {
		addSimpleParameter("os_type", String.valueOf(PLATFORM_TYPE));
		addSimpleParameter("app_type", String.valueOf(APP_TYPE));
		if (DEV_CLIENT) {
			addSimpleParameter("dev_client", "1");
		}
	}

	/**
	 * With a null context, or when the package lookup throws, clientVersion stays null and the
	 * failure is only logged.
	 */
	private void getClientVersion(Context context) {
		if (context != null) {
			PackageManager pkgManager = context.getPackageManager();
			try {
				PackageInfo pi = pkgManager.getPackageInfo(context.getPackageName(), 0);
				clientVersion = Format.trimString(pi.versionName, MAXLEN_VERNAME);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("RequestBuilder", "Cannot get client version", e);
			}
		}
	}

	private void setClientVersion() {
		addSimpleParameter("client_version", clientVersion);
	}

	private void getDashboardConstantsVersion(Context context) {
		dashboardVersion = AppUtils.getInitDashboardVersion(context);
		constantsVersion = AppUtils.getInitConstantsVersion(context);
	}

	private void setDashboardConstantsVersion() {
		addSimpleParameter("dashboard_version_id", dashboardVersion);
		addSimpleParameter("constants_version_id", constantsVersion);
	}

	/**
	 * Needs a non-null context, unlike getClientVersion, because the context is used without a
	 * check.
	 */
	private void getImei(Context context) {
		TelephonyManager teleman = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = teleman.getDeviceId();
	}

	private void setImei() {
		addSimpleParameter("imei", imei);
	}

	private void getPreinstalledKey(Context context) {
		preinstalledKey = AppUtils.getPreinstalledKey(context);
	}

	private void setPreinstalledKey() {
		addSimpleParameter("preinstalled_key", preinstalledKey);
	}

	private void setPhoneModel() {
		addSimpleParameter("phone_model", Build.MODEL);
	}
	
	private void setOsVersion() {
		addSimpleParameter("os_version", Build.VERSION.RELEASE);
	}

	/**
	 * Each get step fills a field before the matching set step adds it as a parameter, so the
	 * pairs must keep this order.
	 */
	public PlatformNotifierRequestBuilder(Context ctx,
			RequestPerformer<?> preformer) {
		super(ctx, preformer);
		setOsType();
		getClientVersion(ctx);
		setClientVersion();
		getDashboardConstantsVersion(ctx);
		setDashboardConstantsVersion();
		getImei(ctx);
		setImei();
		getPreinstalledKey(ctx);
		setPreinstalledKey();
		setPhoneModel();
		setOsVersion();
	}

	@Override
	public void clear() {
		super.clear();
		setOsType();
		setClientVersion();
		setDashboardConstantsVersion();
		setImei();
		setPreinstalledKey();
		setPhoneModel();
		setOsVersion();
	}
}
