/*
 * Requests signal query info from the Google Mobile Ads SDK for an ad type. Each request builds a
 * fresh AdRequest from the provider. It wraps both listeners in a QueryInfoResultHandler inside a
 * QueryInfoAdapter and passes that adapter to QueryInfo.generate, whose callback later reports
 * success or failure. The format-only entry point looks up the ad unit id and then reuses the
 * explicit-id path.
 */
package ads.query;

import format.AdType;

import signals.QueryInfoCollector;
import signals.QueryInfoCollectorBase;
import signals.QueryInfoResultHandler;
import signals.QueryInfoResultListener;

import request.AdRequestProvider;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.a_2;

public class QueryInfoGenerator extends QueryInfoCollectorBase implements QueryInfoCollector {

  private AdRequestProvider requestProvider;

  public QueryInfoGenerator(AdRequestProvider requestProvider) {
    this.requestProvider = requestProvider;
  }

  @Override
  public void generateQueryInfo(
      Context context,
      String adUnitId,
      AdType adFormat,
      a_2 poidAdapterKeyListener,
      QueryInfoResultListener queryInfoGeneratorListener) {
    AdRequest adRequest = requestProvider.createAdRequest();

    QueryInfoAdapter adapter =
        new QueryInfoAdapter(
            adUnitId, new QueryInfoResultHandler(poidAdapterKeyListener, queryInfoGeneratorListener));
    QueryInfo.generate(context, toAdFormat(adFormat), adRequest, adapter);
  }

  @Override
  public void generateQueryInfoWithFormat(
      Context context,
      AdType adFormat,
      a_2 poidAdapterKeyListener,
      QueryInfoResultListener queryInfoGeneratorListener) {
    // The inherited getAdUnitId chooses the ad unit id from the format alone.
    String adUnitId = getAdUnitId(adFormat);
    generateQueryInfo(context, adUnitId, adFormat, poidAdapterKeyListener, queryInfoGeneratorListener);
  }

  public AdFormat toAdFormat(AdType adFormat) {
    // A null adFormat makes this switch throw NullPointerException.
    switch (adFormat) {
      case BANNER:
        return AdFormat.BANNER;
      case REWARDED:
        return AdFormat.REWARDED;
      // Every other AdType value, INTERSTITIAL included, maps to AdFormat.INTERSTITIAL.
      default:
        return AdFormat.INTERSTITIAL;
    }
  }
}
