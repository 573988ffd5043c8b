/*
 * Passes results from the Google Mobile Ads query-info callback to a QueryInfoListener. A success
 * is reported with the ad unit id that was stored at construction.
 */
package ads.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import signals.QueryInfoListener;

public class QueryInfoAdapter extends QueryInfoGenerationCallback {

  private String adUnitId;
  private QueryInfoListener callback;

  public QueryInfoAdapter(String adUnitId, QueryInfoListener callback) {
    this.adUnitId = adUnitId;
    this.callback = callback;
  }

  @Override
  public void onFailure(String error) {
    callback.onFailure(error);
  }

  @Override
  public void onSuccess(QueryInfo queryInfo) {
    // The query string goes out together with the full QueryInfo, both tagged with the stored ad
    // unit id.
    callback.onSuccess(adUnitId, queryInfo.getQuery(), queryInfo);
  }
}
