/*
 * Works out at startup which app variation this build is, from an integer in the manifest's
 * application meta-data, and keeps it for the process. It also sends crashes through the app
 * logger before passing them to the handler that was installed before. onCreate resolves the
 * variation once, and getAccVariationStatic does the same lookup for code that only has a Context.
 */
package de.ixmeTor.ACCApp;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.enums.eAccVariation;
import de.ixmeTor.ACCApp.enums.eLogSeverity;
import de.ixmeTor.ACCApp.helper.ACCLogger;

public class ACCApplication extends Application {

	private static final String ACC_APPLICATION = "ACCApplication";
	private ACCApplication instance;
	private eAccVariation accVariation;


	@Override
	public void onCreate() {
		super.onCreate();
		// The variation is resolved once here, so getAccVariation returns null if it is read
		// before onCreate.
		setAccVariation();
		instance = this;
	}

	public eAccVariation getAccVariation() {
		return accVariation;
	}

    public static eAccVariation getAccVariationStatic(Context pContext) {
		eAccVariation eVariation;

		try {
			ApplicationInfo applicationInformation;
			applicationInformation = pContext.getPackageManager()
					.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle and an absent key both give 0, which matches no case and
			// falls through to appStore.
			int variation = applicationInformation.metaData == null ? 0 : applicationInformation.metaData.getInt("accVariation");
			ACCLogger logger = ACCLogger.GetInstance(pContext);
			logger.Log(eLogSeverity.INFO, ACC_APPLICATION, "Found ACC Variation", String.valueOf(variation));
			// The meta-data integer is compared against string resource ids, and any other value
			// gives appStore.
			switch (variation) {
				case R.string.variationDemoLeitzach:
					eVariation = eAccVariation.demoLeitzach;
					break;
				case R.string.variationPSWLeitzach:
					eVariation = eAccVariation.PswLeitzach;
					break;
				case R.string.variationKKL:
					eVariation = eAccVariation.KKL;
					break;
				case R.string.variationHermes:
					eVariation = eAccVariation.Hermes;
					break;
                case R.string.variationGraceSilica:
                    eVariation = eAccVariation.GraceSilica;
                    break;
                default:
					eVariation = eAccVariation.appStore;
					break;
            }

		} catch (PackageManager.NameNotFoundException e) {
			eVariation = eAccVariation.appStore;
		}
		return eVariation;
	}



	public ACCApplication() {
		super ();

		// Field initializers have already run at this point, so defaultUEH holds the handler that
		// was in place before this one replaces it.
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}
	
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
	{
		@Override
		public void uncaughtException(Thread thread, Throwable ex) 
		{		   
		   	ACCLogger logger = ACCLogger.GetInstance(getApplicationContext());
		   	logger.forceLogging(getApplicationContext());
		   	logger.Log(eLogSeverity.SEVERE, ACC_APPLICATION, "uncaughtException", "", ex);
		    // Passes the crash on to the previously captured handler after the severe entry has
		    // been logged.
		    defaultUEH.uncaughtException(thread, ex);
		}
	};

	private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	

	public ACCApplication getInstance()
	{
		return instance;
	}
	
	private void setAccVariation()
	{
		Context context = getApplicationContext();
		ACCLogger logger = ACCLogger.GetInstance(context);

		accVariation = getAccVariationStatic(context);
		logger.Log(eLogSeverity.INFO, ACC_APPLICATION, "setAccVariation", "result: " + accVariation.name());
	}
}
