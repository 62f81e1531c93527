/*
 * Creates Open Measurement sessions for ads rendered in a WebView, exposed through one shared
 * instance. createSession activates the SDK with the application context, builds an HTML ad
 * session whose creative type, impression type and event ownership are all left to JavaScript in
 * the page, registers the WebView as the measured view, and returns the session wrapped in a
 * state-guarding decorator. If activation leaves the SDK inactive, or any step throws, a no-op
 * adapter is returned instead, so callers always receive an adapter rather than an exception.
 */
package co.galvodex.omid;

import android.webkit.WebView;

import com.iab.omid.library.pradoco.Omid;
import com.iab.omid.library.pradoco.adsession.AdSession;
import com.iab.omid.library.pradoco.adsession.AdSessionConfiguration;
import com.iab.omid.library.pradoco.adsession.AdSessionContext;
import com.iab.omid.library.pradoco.adsession.CreativeType;
import com.iab.omid.library.pradoco.adsession.ImpressionType;
import com.iab.omid.library.pradoco.adsession.Owner;
import com.iab.omid.library.pradoco.adsession.Partner;
import com.kpadplayer.general.utils.KPLogger;
import com.kpadplayer.sdk.omid.OMService;
import com.kpadplayer.sdk.omid.OMSessionAdapter;
import com.kpadplayer.sdk.omid.OMSessionAdapterNoopImpl;
import com.kpadplayer.sdk.omid.OMSessionAdapterSafeStateDecorator;

public class PradoOMService implements OMService {

    public static final String PARTNER_NAME = "pradoco";

    public static final String TAG = "PradoOMService";

    /**
     * Eager singleton; the private constructor below keeps this the only instance.
     */
    public static final OMService instance = new PradoOMService();

    private PradoOMService() {
    }

    @Override
    public OMSessionAdapter createSession(WebView webView) {
        KPLogger.d(TAG, "createSession");

        try {
            Omid.activate(webView.getContext().getApplicationContext());
            if (!Omid.isActive()) {
                KPLogger.e(TAG, "Could not activate Omid SDK, silently ignoring further calls for this omid session");
                return new OMSessionAdapterNoopImpl();
            }
            // Impression and media events are both owned by JavaScript, so the page's own script
            // reports them rather than native code.
            AdSessionConfiguration sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.DEFINED_BY_JAVASCRIPT, ImpressionType.DEFINED_BY_JAVASCRIPT, Owner.JAVASCRIPT, Owner.JAVASCRIPT, false);
            Partner partner = Partner.createPartner(PARTNER_NAME, "10.1.6");
            AdSessionContext adSessionContext = AdSessionContext.createHtmlAdSessionContext(partner, webView, null, "");
            AdSession adSession = AdSession.createAdSession(sessionConfiguration, adSessionContext);

            adSession.registerAdView(webView);

            return
                new OMSessionAdapterSafeStateDecorator(new PradoOMSessionAdapter(adSession));
        } catch (Throwable e) {
            // Catching Throwable also covers Errors raised by the SDK, so any failure falls back
            // to the no-op adapter instead of reaching the caller.
            KPLogger.e(TAG, "OMService.createSession failed");
            e.printStackTrace();
            return new OMSessionAdapterNoopImpl();
        }
    }
}
